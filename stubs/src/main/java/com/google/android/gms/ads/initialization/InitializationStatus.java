// Stand-in for Google Mobile Ads' InitializationStatus: the status of a completed initialisation.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
