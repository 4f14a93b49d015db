// Stand-in adapter for the protobuf 2 lite runtime's scrambled name com.google.a.j (LazyStringList); hands each call on to protobuf-java 2.6.1.
package com.google.a;

import com.google.protobuf.LazyStringList;

public interface j extends LazyStringList {
    default b_2 c(int n) { return new b_2(getByteString(n)); }
    default void a(b_2 s) { add(s.x); }
}
