/*
 * Describes a person by a display name string and an id string.
 */
package com.google.android.gms.plus.model.people;

public abstract interface Person
{
    public abstract String getDisplayName();

    public abstract String getId();
}
