// Stand-in adapter for the protobuf 2 lite runtime's scrambled name com.google.a.m (UnmodifiableLazyStringList); extends protobuf-java 2.6.1's.
package com.google.a;

import com.google.protobuf.UnmodifiableLazyStringList;

public class m extends UnmodifiableLazyStringList implements j {
    public m(j l) { super(l); }
}
