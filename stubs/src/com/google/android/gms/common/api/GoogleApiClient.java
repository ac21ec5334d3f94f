/* Stand-in for Play services' GoogleApiClient (not served): the app only declares a field of it. */
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
