// Stand-in adapter for the protobuf 2 lite runtime's scrambled name com.google.a.h (InvalidProtocolBufferException); extends protobuf-java 2.6.1's.
package com.google.a;

import com.google.protobuf.InvalidProtocolBufferException;

public class h extends InvalidProtocolBufferException {
    public h(String s) { super(s); }
}
