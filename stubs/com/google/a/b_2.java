// Stand-in adapter for the protobuf 2 lite runtime's scrambled name com.google.a.b_2 (ByteString); hands each call on to protobuf-java 2.6.1.
package com.google.a;

import com.google.protobuf.ByteString;

public final class b_2 {
    public static final b_2 a = new b_2(ByteString.EMPTY);
    final ByteString x;

    b_2(ByteString x) { this.x = x; }

    public static b_2 a(String s) { return new b_2(ByteString.copyFromUtf8(s)); }
    public static b_2 a(byte[] b) { return new b_2(ByteString.copyFrom(b)); }
    public String c() { return x.toStringUtf8(); }
    public byte[] b() { return x.toByteArray(); }
}
