// Stand-in for Play services Plus.AccountApi's type Account: getAccountName.
package com.google.android.gms.plus;

public interface Account {
    String getAccountName(com.google.android.gms.common.api.GoogleApiClient client);
}
