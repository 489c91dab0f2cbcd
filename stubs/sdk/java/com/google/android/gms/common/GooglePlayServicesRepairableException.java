// Stand-in for Google Play services: the checked exception for services the user could repair.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
