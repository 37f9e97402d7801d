/*
 * Plays one guide video inside the detail tabs. createInstance stores the URL in a static field;
 * onCreateView creates or reuses the player and attaches it to the player view. When a URL is set,
 * it also prepares the player with auto-play and registers the fragment for state callbacks. Those
 * callbacks show the spinner while buffering and set the ready flag that allows resuming when the
 * tab becomes visible again.
 */
package com.galvatro.myguidecreator.feature.details.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvatro.myguidecreator.R;
import com.galvatro.myguidecreator.feature.details.activity.MGGuideDetailActivity;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

/**
 * Plays the tour video with ExoPlayer. Playback starts when the view is created, pauses when the
 * fragment is paused or its tab hidden, goes on when its tab is shown again, and the player is
 * released on destroy.
 */
public class VideoFragment extends Fragment implements Player.EventListener, View.OnClickListener, View.OnTouchListener {

    /**
     * Static, so the URL from the latest createInstance call is the one every instance plays.
     */
    private static String mVideoURL;
    private TextView mTitleVideo;
    private PlayerView videoFullScreenPlayer;
    MediaController mediaController;
    private ProgressBar spinnerVideoDetails;
    private ImageView imageViewExit;
    String videoUri;
    int mPosition = -1;
    /**
     * Set at the first READY state and never cleared in this class; setUserVisibleHint resumes
     * only once it is true.
     */
    private boolean isPlayerReady = false;

    public static VideoFragment createInstance(String videoURL) {
        VideoFragment fragment = new VideoFragment();
        mVideoURL = videoURL;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_video_sample, container, false);
        videoFullScreenPlayer = view.findViewById(R.id.videoFullScreenPlayer);
        // The previous and next buttons are hidden because only a single video is loaded.
        view.findViewById(R.id.exo_prev).setVisibility(View.GONE);
        view.findViewById(R.id.exo_next).setVisibility(View.GONE);
        spinnerVideoDetails = view.findViewById(R.id.spinnerVideoDetails);
        imageViewExit = view.findViewById(R.id.imageViewExit);
        imageViewExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        playVideo(view);


        return view;
    }

    /**
     * One player per fragment, created on the first view and released and nulled in onDestroy.
     */
    private SimpleExoPlayer player;

    /**
     * A guide without a video gets the player with nothing to play.
     */
    private void playVideo(View view) {
        initializePlayer();
        if (mVideoURL != null) {
            buildMediaSource(Uri.parse(mVideoURL));
        }
    }

    private void initializePlayer() {

        // Reuses an existing player, so creating the view again does not build a second instance;
        // the new view is attached to it.
        if (player == null) {
            // Create the player
            player = ExoPlayerFactory.newSimpleInstance(getActivity());

        }
        videoFullScreenPlayer.setPlayer(player);
        // Each time the controls appear or hide, the host's action bar is toggled when the host is
        // MGGuideDetailActivity.
        videoFullScreenPlayer.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                if (getActivity() instanceof MGGuideDetailActivity) {
                    ((MGGuideDetailActivity) getActivity()).hideShowActionBar();
                }

            }
        });


    }

    /**
     * Builds an extractor source, which reads a plain media file from the URI, using a user agent
     * built from the app name; playback then starts on its own once enough is buffered.
     */
    private void buildMediaSource(Uri uri) {
        // Measures bandwidth during playback.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
// Produces DataSource instances through which media data is loaded.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(getActivity(),
                Util.getUserAgent(getActivity(), getString(R.string.app_name)), bandwidthMeter);
// This is the MediaSource representing the media to be played.
        MediaSource videoSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
// Prepare the player with the source.
        player.prepare(videoSource);
        player.setPlayWhenReady(true); //run file/link when ready to play.
        player.addListener(this);
    }


    /**
     * Nulling the field turns later pause and resume calls into no-ops.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Stopping with setPlayWhenReady keeps the position and buffered data, unlike releasePlayer.
     */
    private void pausePlayer() {
        if (player != null) {
            player.setPlayWhenReady(false);
            player.addListener(this);
            player.getPlaybackState();
        }
    }

    /**
     * Playback continues from the kept position, and state callbacks keep coming.
     */
    private void resumePlayer() {
        if (player != null) {
            player.setPlayWhenReady(true);
            player.getPlaybackState();
            player.addListener(this);

        }
    }


    @Override
    public void onPause() {
        super.onPause();
        pausePlayer();
    }

    /**
     * When called with true the player resumes only once it has been ready; with false it pauses.
     * The call can come before onCreateView, while the player is still null, and then does
     * nothing.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (isPlayerReady)
                resumePlayer();
        } else {
            pausePlayer();
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes every event it receives.
        return true;
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    /**
     * Buffering shows the spinner and ready hides it; ended and idle leave it as it is.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case Player.STATE_BUFFERING:

                spinnerVideoDetails.setVisibility(View.VISIBLE);
                break;

            case Player.STATE_ENDED:

                break;

            case Player.STATE_IDLE:

                break;

            case Player.STATE_READY:

                spinnerVideoDetails.setVisibility(View.GONE);
                isPlayerReady = true;
                break;

            default:
                break;
        }

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {

    }

    /**
     * The player is released only here, not when the view is destroyed, so it outlives a rebuilt
     * view and initializePlayer attaches it to the new one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }
}
