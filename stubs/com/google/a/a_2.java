// Stand-in adapter for the protobuf 2 lite runtime's scrambled name com.google.a.a_2 (AbstractMessageLite, Builder = a_3); hands each call on to protobuf-java 2.6.1.
package com.google.a;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;

public abstract class a_2 implements k {
    public byte[] a() {
        try {
            byte[] r = new byte[b()];
            CodedOutputStream o = CodedOutputStream.newInstance(r);
            a(new d(o));
            o.checkNoSpaceLeft();
            return r;
        } catch (IOException x) { throw new RuntimeException(x); }
    }

    public byte[] toByteArray() { return a(); }

    public static abstract class a_3 implements k.a_2 {
        public abstract a_3 a();
        public abstract a_3 a(c in, e r) throws IOException;

        public a_3 a(byte[] data) throws h {
            try {
                c in = new c(CodedInputStream.newInstance(data));
                a(in, null);
                in.x.checkLastTagWas(0);
                return this;
            } catch (UncheckedIOException x) { throw new h(x.getCause().getMessage());
            } catch (IOException x) { throw x instanceof h ? (h) x : new h(x.getMessage()); }
        }

        protected static l a(k m) { return new l(m); }

        protected static <T> void a(Iterable<T> v, Collection<? super T> to) {
            for (T t : v) { if (t == null) throw new NullPointerException(); to.add(t); }
        }
    }
}
