// Stand-in for Play services Plus (obfuscated name d): API c, scope d_3, PeopleApi g and AccountApi h answer the
// Google account the connected client signed in with.
package com.google.android.gms.plus;

public class d {
    public static final Object c = "Plus.API", d_3 = "https://www.googleapis.com/auth/plus.login";

    public static final c g = new c() {
        public com.google.android.gms.plus.a.a.a_2 a(final com.google.android.gms.common.api.c client) {
            return !client.e() ? null : new com.google.android.gms.plus.a.a.a_2() {
                public String e() { return com.google.android.gms.common.api.c.account[2]; }
                public String f() { return com.google.android.gms.common.api.c.account[1]; }
            };
        }
    };

    public static final b h = new b() {
        public String c(com.google.android.gms.common.api.c client) {
            return client.e() ? com.google.android.gms.common.api.c.account[0] : null;
        }
    };
}
