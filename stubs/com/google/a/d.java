// Stand-in adapter for the protobuf 2 lite runtime's scrambled name com.google.a.d (CodedOutputStream); hands each call on to protobuf-java 2.6.1.
package com.google.a;

import com.google.protobuf.CodedOutputStream;
import java.io.IOException;

public final class d {
    final CodedOutputStream x;

    d(CodedOutputStream x) { this.x = x; }

    public void a(int n, b_2 v) throws IOException { x.writeBytes(n, v.x); }
    public void a(int n, float v) throws IOException { x.writeFloat(n, v); }
    public void a(int n, int v) throws IOException { x.writeInt32(n, v); }
    public void a(int n, boolean v) throws IOException { x.writeBool(n, v); }
    public void b(int n, int v) throws IOException { x.writeEnum(n, v); }
    public void a(int n, k m) throws IOException { x.writeTag(n, 2); x.writeRawVarint32(m.b()); m.a(this); }

    public static int b(int n, b_2 v) { return CodedOutputStream.computeBytesSize(n, v.x); }
    public static int b(int n, float v) { return CodedOutputStream.computeFloatSize(n, v); }
    public static int c(int n, int v) { return CodedOutputStream.computeInt32Size(n, v); }
    public static int d(int n, int v) { return CodedOutputStream.computeEnumSize(n, v); }
    public static int b(int n, boolean v) { return CodedOutputStream.computeBoolSize(n, v); }
    public static int b(int n, k m) { int s = m.b(); return CodedOutputStream.computeTagSize(n) + CodedOutputStream.computeRawVarint32Size(s) + s; }
    public static int b(b_2 v) { return CodedOutputStream.computeBytesSizeNoTag(v.x); }
}
