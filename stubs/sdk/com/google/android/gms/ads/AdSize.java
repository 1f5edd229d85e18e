// Stand-in for the Google Mobile Ads SDK's AdSize: the width and height, in dp, of a banner.
package com.google.android.gms.ads;

public class AdSize {
    private int width;
    private int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
