/*
 * Callbacks for the prepared and completed events of playAudio.
 */
package com.galvatro.myguidecreator.util;

import android.media.MediaPlayer;

public interface MGMediaPlayerListener {

    public void onPreparedListener(MediaPlayer mp);
    public void onCompletionListener(MediaPlayer mp);
}
