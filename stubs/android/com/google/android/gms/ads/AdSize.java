// Stand-in for the Google Mobile Ads AdSize: a width and height in dp; `o` is the one size the
// app asks for, taken here as a 728x90 leaderboard.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize o = new AdSize(728, 90);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
