// Stand-in for Play services Plus.AccountApi (obfuscated): c(client) = getAccountName.
package com.google.android.gms.plus;

public interface b {
    String c(com.google.android.gms.common.api.c client);
}
