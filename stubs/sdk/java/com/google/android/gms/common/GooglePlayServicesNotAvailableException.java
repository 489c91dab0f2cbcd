// Stand-in for Google Play services: the checked exception for services that are not available.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
