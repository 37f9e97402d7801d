/*
 * Inflates a layout holding one ImageView and has MediaFileFragment fetch the file. When the bytes
 * arrive on the main thread, show decodes them and sets a drawable on that view. A decode error
 * surfaces as IOException and is logged by the caller, leaving the view empty.
 */
package com.galvatro.myguidecreator.feature.details.fragment;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galvatro.myguidecreator.R;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Shows the tour's animated GIF. A null URL shows nothing.
 */
public class GIFFragment extends MediaFileFragment {

    private ImageView mGifImage;

    /**
     * The URL goes into the fragment's arguments, so it survives recreation of the fragment.
     */
    public static GIFFragment createInstance(String url) {
        return withUrl(new GIFFragment(), url);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // mGifImage must be set before load, since show writes to it when the download finishes.
        View view = inflater.inflate(R.layout.fragment_gif, container, false);
        mGifImage = view.findViewById(R.id.gif_image);
        load();
        return view;
    }

    /**
     * API 28+ decodes to an AnimatedImageDrawable. Older versions play the bytes with Movie.
     */
    @SuppressWarnings("deprecation")
    @Override
    void show(byte[] bytes) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)));
            mGifImage.setImageDrawable(drawable);
            // A still image decodes to a plain drawable, which is shown without starting anything.
            if (drawable instanceof AnimatedImageDrawable) {
                ((AnimatedImageDrawable) drawable).start();
            }
        } else {
            Movie movie = Movie.decodeByteArray(bytes, 0, bytes.length);
            // decodeByteArray gives null for bytes it cannot read; the view then stays empty.
            if (movie != null) {
                // Movie does not draw on a hardware canvas on every version.
                mGifImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                mGifImage.setImageDrawable(new MovieDrawable(movie));
            }
        }
    }

    /**
     * Draws the Movie frame for the current time and keeps invalidating itself while the movie
     * has more than one frame.
     */
    @SuppressWarnings("deprecation")
    private static class MovieDrawable extends Drawable {

        private final Movie mMovie;
        /**
         * Zero means not started yet; the first draw records its time as the start.
         */
        private long mStartTime;

        MovieDrawable(Movie movie) {
            mMovie = movie;
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            long now = SystemClock.uptimeMillis();
            if (mStartTime == 0) {
                mStartTime = now;
            }
            int duration = mMovie.duration();
            // Elapsed time modulo the duration loops playback: with a 1200 ms movie and 2500 ms
            // elapsed, the frame time is 100 ms. A zero duration pins frame 0.
            mMovie.setTime(duration > 0 ? (int) ((now - mStartTime) % duration) : 0);
            // Drawn unscaled at the top-left corner of the bounds.
            mMovie.draw(canvas, getBounds().left, getBounds().top);
            if (duration > 0) {
                // Requesting the next draw keeps the animation running; a movie of zero duration
                // is drawn once and then stops.
                invalidateSelf();
            }
        }

        @Override
        public int getIntrinsicWidth() {
            // The intrinsic size is the movie's, so the ImageView can measure it.
            return mMovie.width();
        }

        @Override
        public int getIntrinsicHeight() {
            return mMovie.height();
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
