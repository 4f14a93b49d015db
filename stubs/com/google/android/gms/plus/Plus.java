// Stand-in for Play services Plus: API, SCOPE_PLUS_LOGIN, PeopleApi and AccountApi answer the
// Google account the connected client signed in with.
package com.google.android.gms.plus;

public class Plus {
    /**
     * API is a plain string in this stub, unlike Play services, where it is an Api object.
     */
    public static final Object API = "Plus.API", SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";

    public static final People PeopleApi = new People() {
        public com.google.android.gms.plus.model.people.Person getCurrentPerson(final com.google.android.gms.common.api.GoogleApiClient client) {
            return !client.isConnected() ? null : new com.google.android.gms.plus.model.people.Person() {
                public String getDisplayName() { return com.google.android.gms.common.api.GoogleApiClient.account[2]; }
                public String getId() { return com.google.android.gms.common.api.GoogleApiClient.account[1]; }
            };
        }
    };

    public static final Account AccountApi = new Account() {
        public String getAccountName(com.google.android.gms.common.api.GoogleApiClient client) {
            return client.isConnected() ? com.google.android.gms.common.api.GoogleApiClient.account[0] : null;
        }
    };
}
