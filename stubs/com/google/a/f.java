// Stand-in adapter for the protobuf 2 lite runtime's scrambled name com.google.a.f (GeneratedMessageLite, Builder = a_2); hands each call on to protobuf-java 2.6.1.
package com.google.a;

import java.io.IOException;
import java.io.UncheckedIOException;

public abstract class f extends com.google.a.a_2 {
    protected f() { }
    protected f(a_2 b) { }

    public static abstract class a_2 extends com.google.a.a_2.a_3 {
        public abstract a_2 b();

        protected boolean a(c in, e r, int tag) {
            try { return in.x.skipField(tag); } catch (IOException x) { throw new UncheckedIOException(x); }
        }
    }
}
