package com.galvatro.myguidecreator.feature.details.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galvatro.myguidecreator.R;
import com.galvatro.myguidecreator.util.MyGuideApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.ResponseBody;

import rx.SingleSubscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Shows every page of the tour's PDF, one below the other, each rendered to the screen width. A
 * null URL shows nothing.
 */
public class PDFFragment extends Fragment {

    private static final String ARG_URL = "url";
    private LinearLayout mPages;
    private Subscription mSubscription;

    public static PDFFragment createInstance(String url) {
        PDFFragment fragment = new PDFFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pdf, container, false);
        mPages = view.findViewById(R.id.pdf_pages);
        String url = getArguments() != null ? getArguments().getString(ARG_URL) : null;
        if (url != null && MyGuideApplication.mCloud != null) {
            mSubscription = MyGuideApplication.mCloud.getImage(url)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleSubscriber<ResponseBody>() {
                        @Override
                        public void onSuccess(ResponseBody response) {
                            try {
                                showPdf(response.bytes());
                            } catch (IOException | SecurityException e) {
                                Log.e("Error", "PDF could not be shown", e);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e("Error", "PDF failed to load", e);
                        }
                    });
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view the pages would be added to is gone.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
    }

    /**
     * PdfRenderer needs a seekable file descriptor, so the bytes go to a cache file first. The
     * next PDF overwrites the same file.
     */
    private void showPdf(byte[] bytes) throws IOException {
        File file = new File(getContext().getCacheDir(), "guide.pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        int width = getResources().getDisplayMetrics().widthPixels;
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / page.getWidth()), Bitmap.Config.ARGB_8888);
                // Pages are transparent where nothing is drawn.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
                ImageView imageView = new ImageView(getContext());
                imageView.setAdjustViewBounds(true);
                imageView.setImageBitmap(bitmap);
                mPages.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }
}
