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
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galvatro.myguidecreator.R;
import com.galvatro.myguidecreator.util.MyGuideApplication;

import java.io.IOException;
import java.nio.ByteBuffer;

import okhttp3.ResponseBody;

import rx.SingleSubscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Shows the tour's animated GIF. A null URL shows nothing.
 */
public class GIFFragment extends Fragment {

    private static final String ARG_URL = "url";
    private ImageView mGifImage;
    private Subscription mSubscription;

    public static GIFFragment createInstance(String url) {
        GIFFragment fragment = new GIFFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gif, container, false);
        mGifImage = view.findViewById(R.id.gif_image);
        String url = getArguments() != null ? getArguments().getString(ARG_URL) : null;
        if (url != null && MyGuideApplication.mCloud != null) {
            mSubscription = MyGuideApplication.mCloud.getImage(url)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleSubscriber<ResponseBody>() {
                        @Override
                        public void onSuccess(ResponseBody response) {
                            try {
                                showGif(response.bytes());
                            } catch (IOException e) {
                                Log.e("Error", "GIF could not be shown", e);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e("Error", "GIF failed to load", e);
                        }
                    });
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view the response would be shown in is gone.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
    }

    /**
     * API 28+ decodes to an AnimatedImageDrawable. Older versions play the bytes with Movie.
     */
    @SuppressWarnings("deprecation")
    private void showGif(byte[] bytes) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)));
            mGifImage.setImageDrawable(drawable);
            if (drawable instanceof AnimatedImageDrawable) {
                ((AnimatedImageDrawable) drawable).start();
            }
        } else {
            Movie movie = Movie.decodeByteArray(bytes, 0, bytes.length);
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
            mMovie.setTime(duration > 0 ? (int) ((now - mStartTime) % duration) : 0);
            mMovie.draw(canvas, getBounds().left, getBounds().top);
            if (duration > 0) {
                invalidateSelf();
            }
        }

        @Override
        public int getIntrinsicWidth() {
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
