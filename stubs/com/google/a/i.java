// Stand-in adapter for the protobuf 2 lite runtime's scrambled name com.google.a.i (LazyStringArrayList); extends protobuf-java 2.6.1's.
package com.google.a;

import com.google.protobuf.LazyStringArrayList;

public class i extends LazyStringArrayList implements j {
    public static final j a = new m(new i());

    public i() { }
    public i(j l) { super(l); }
}
