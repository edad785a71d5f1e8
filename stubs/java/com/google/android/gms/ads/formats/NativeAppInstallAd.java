package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoController;

import java.util.List;

/**
 * Stand-in for the Google Mobile Ads class, not the SDK: only the members the app reads. No ad
 * server is reached here, so nothing ever creates one.
 */
public abstract class NativeAppInstallAd extends NativeAd {

    public abstract VideoController getVideoController();

    public abstract CharSequence getHeadline();

    public abstract CharSequence getBody();

    public abstract CharSequence getCallToAction();

    public abstract NativeAd.Image getIcon();

    public abstract List<NativeAd.Image> getImages();

    public abstract CharSequence getPrice();

    public abstract CharSequence getStore();

    public abstract Double getStarRating();
}
