package com.google.android.gms.plus;

public interface c
{
    @Deprecated
    public abstract com.google.android.gms.plus.a.a.a_2 a(com.google.android.gms.common.api.c apiClient);
}
