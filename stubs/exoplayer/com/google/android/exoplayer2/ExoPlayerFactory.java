/*
 * Stand-in for ExoPlayer's ExoPlayerFactory (ExoPlayer 2.9 to 2.11), which VideoActivity calls.
 * Only ExoPlayer 2.14.2 is served here and it no longer has this class, so this one hands on to
 * 2.14.2's SimpleExoPlayer.Builder.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
        return new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
    }
}
