// Stand-in adapter for the protobuf 2 lite runtime's scrambled name com.google.a.k (MessageLite, Builder = a_2).
package com.google.a;

import java.io.IOException;

public interface k {
    void a(d o) throws IOException;
    int b();

    interface a_2 {
        a_2 b(c in, e r) throws IOException;
    }
}
