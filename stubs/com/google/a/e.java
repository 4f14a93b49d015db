// Stand-in adapter for the protobuf 2 lite runtime's scrambled name com.google.a.e (ExtensionRegistryLite); a type only, no extensions are used.
package com.google.a;

public class e {
}
