package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads class, not the SDK: no ad is ever loaded here, so there is
 * never any video.
 */
public class VideoController {

    public boolean hasVideoContent() {
        return false;
    }

    public float getAspectRatio() {
        return 0;
    }
}
