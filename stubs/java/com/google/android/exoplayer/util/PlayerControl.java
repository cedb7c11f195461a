// Stand-in for ExoPlayer r1 (a renderer: plain stand-in): media controls over a player.
package com.google.android.exoplayer.util;

import com.google.android.exoplayer.ExoPlayer;

public class PlayerControl {

    public PlayerControl(ExoPlayer exoPlayer) {
    }
}
