// Stand-in adapter for the protobuf 2 lite runtime's scrambled name com.google.a.g (Internal, EnumLiteMap = a_2); hands each call on to protobuf-java 2.6.1.
package com.google.a;

import com.google.protobuf.Internal;

public final class g {
    public static boolean a(b_2 s) { return Internal.isValidUtf8(s.x); }

    public interface a_2<T> { }
}
