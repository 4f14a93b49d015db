package com.google.android.gms.plus.a.a;

public abstract interface a_2
{
    public abstract String e();

    public abstract String f();
}
