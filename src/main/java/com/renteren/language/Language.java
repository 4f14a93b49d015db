/*
 * Immutable language entry with an index, a code, a name and a native name; toString returns only
 * the name.
 */
package com.renteren.language;

public class Language {
    public final int index;
    public final String code;
    public final String name;
    public final String nativeName;

    public Language(int index, String code, String name, String nativeName) {
        this.index = index;
        this.code = code;
        this.name = name;
        this.nativeName = nativeName;
    }

    @Override
    public String toString() {
        return name;
    }
}
