package com.galvatro.myguidecreator.feature.details.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galvatro.myguidecreator.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows every page of the tour's PDF, one below the other, each rendered to the screen width. A
 * null URL shows nothing.
 */
public class PDFFragment extends MediaFileFragment {

    private LinearLayout mPages;

    public static PDFFragment createInstance(String url) {
        return withUrl(new PDFFragment(), url);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pdf, container, false);
        mPages = view.findViewById(R.id.pdf_pages);
        load();
        return view;
    }

    /**
     * PdfRenderer needs a seekable file descriptor, so the bytes go to a cache file first. The
     * next PDF overwrites the same file.
     */
    @Override
    void show(byte[] bytes) throws IOException {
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
