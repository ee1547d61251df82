// Stand-in for the Google Mobile Ads SDK: com.google.android.gms.ads.MediaContent. Holds nothing.
package com.google.android.gms.ads;

public class MediaContent {
    MediaContent() {}
}
