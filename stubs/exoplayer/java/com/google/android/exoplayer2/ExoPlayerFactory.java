/*
 * Stand-in for ExoPlayer's ExoPlayerFactory, which ExoPlayer 2.14.2 (the 2.x release served here)
 * no longer holds. Only the member that VideoFragment calls, handing on to SimpleExoPlayer.Builder.
 */
package com.google.android.exoplayer2;

import android.content.Context;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer.Builder(context).build();
    }
}
