package com.google.android.gms.common;

/** Stand-in for Google Play services' exception (Play services are not served). */
public class GooglePlayServicesRepairableException extends Exception
{
}
