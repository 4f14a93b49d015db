// Stand-in adapter for the protobuf 2 lite runtime's scrambled name com.google.a.l (UninitializedMessageException); extends protobuf-java 2.6.1's.
package com.google.a;

import com.google.protobuf.UninitializedMessageException;
import java.util.Collections;

public class l extends UninitializedMessageException {
    public l(k m) { super(Collections.<String>emptyList()); }

    public h a() { return new h(getMessage()); }
}
