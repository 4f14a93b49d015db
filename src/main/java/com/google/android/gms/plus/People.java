/*
 * Declares a deprecated lookup of the current person for a Google API client.
 */
package com.google.android.gms.plus;

public interface People
{
    @Deprecated
    public abstract com.google.android.gms.plus.model.people.Person getCurrentPerson(com.google.android.gms.common.api.GoogleApiClient apiClient);
}
