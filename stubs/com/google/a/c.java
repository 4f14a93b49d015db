// Stand-in adapter for the protobuf 2 lite runtime's scrambled name com.google.a.c (CodedInputStream); hands each call on to protobuf-java 2.6.1.
package com.google.a;

import com.google.protobuf.CodedInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public final class c {
    final CodedInputStream x;

    c(CodedInputStream x) { this.x = x; }

    public int a() { try { return x.readTag(); } catch (IOException e) { throw new UncheckedIOException(e); } }
    public float c() { try { return x.readFloat(); } catch (IOException e) { throw new UncheckedIOException(e); } }
    public int d() { try { return x.readInt32(); } catch (IOException e) { throw new UncheckedIOException(e); } }
    public boolean e() { try { return x.readBool(); } catch (IOException e) { throw new UncheckedIOException(e); } }
    public b_2 f() { try { return new b_2(x.readBytes()); } catch (IOException e) { throw new UncheckedIOException(e); } }
    public int g() { try { return x.readEnum(); } catch (IOException e) { throw new UncheckedIOException(e); } }
    public int h() { try { return x.readRawVarint32(); } catch (IOException e) { throw new UncheckedIOException(e); } }
    public int k() { return x.getBytesUntilLimit(); }
    public int c(int n) { try { return x.pushLimit(n); } catch (IOException e) { throw new UncheckedIOException(e); } }
    public void d(int old) { x.popLimit(old); }

    public void a(k.a_2 b, e r) {
        int old = c(h());
        try { b.b(this, r); x.checkLastTagWas(0); } catch (IOException e) { throw new UncheckedIOException(e); }
        d(old);
    }
}
