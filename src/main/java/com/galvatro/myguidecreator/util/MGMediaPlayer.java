/*
 * Plays audio from a URL through one MediaPlayer kept in a static field and shared by every
 * caller. getInstance returns a lazily created singleton. Each playAudio overload creates the
 * player, prepares it asynchronously and starts playback once it is prepared. Completion,
 * stopMediaPlayer or an IOException release the player and clear the field, so the next call
 * builds a fresh one. The listener overload also forwards the prepared and completed events.
 */
package com.galvatro.myguidecreator.util;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

public class MGMediaPlayer {

    public static MediaPlayer mediaPlayer;
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    public static volatile MGMediaPlayer glbMediaPlayer;

    public static MGMediaPlayer getInstance(Context context) {
        if (glbMediaPlayer == null) {
            synchronized (MGMediaPlayer.class) {
                // The second check stops two threads that both passed the outer check from each
                // creating an instance.
                if (glbMediaPlayer == null) {
                    glbMediaPlayer = new MGMediaPlayer();
                }
            }
        }
        return glbMediaPlayer;
    }

    public void playAudio(String soundfile_url) {
        if (soundfile_url == null)
            return;
        try {
            if(mediaPlayer == null) {
                // Code to play the audio file from the URL
                mediaPlayer = new MediaPlayer();

                mediaPlayer.setDataSource(soundfile_url); // Set the URL
                mediaPlayer.prepareAsync(); // Prepare asynchronously
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Media is prepared, start playing
                        mediaPlayer.start();
                    }
                });
                // Optional: Set a callback to listen for playback completion
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Clearing the field here is what sends the next playAudio call into the
                        // creation branch.
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                });
            } else {
                // Only a playing player is replaced. It is stopped, released and cleared, and the
                // recursive call then finds the field null and starts the new URL. If a player
                // exists but is not playing, for example while it is still preparing, the call
                // returns without effect.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    playAudio(soundfile_url);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Releasing and clearing the field lets the next call start over.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Same flow as the one-argument playAudio, but the listener hears both events. A null listener
     * behaves like the one-argument version.
     */
    public void playAudio(String soundfile_url, MGMediaPlayerListener listener) {
        if (soundfile_url == null)
            return;
        try {
            if(mediaPlayer == null) {
                // Code to play the audio file from the URL
                mediaPlayer = new MediaPlayer();

                mediaPlayer.setDataSource(soundfile_url); // Set the URL
                mediaPlayer.prepareAsync(); // Prepare asynchronously
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Media is prepared, start playing
                        mediaPlayer.start();
                        if (listener != null) {
                            listener.onPreparedListener(mp);
                        }
                    }
                });
                // Optional: Set a callback to listen for playback completion
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // The listener is called before release, so the mp it receives is still
                        // usable inside the callback.
                        if (listener != null) {
                            listener.onCompletionListener(mp);
                        }
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                });
            } else {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    playAudio(soundfile_url, listener);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    /**
     * Does nothing unless a player exists and is playing. A player that is still preparing stays
     * in the field.
     */
    public void stopMediaPlayer() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
