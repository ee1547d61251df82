// Stand-in for the Google Mobile Ads SDK: com.google.ads.mediation.admob.AdMobAdapter, named only
// as the key of a request's network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {}
