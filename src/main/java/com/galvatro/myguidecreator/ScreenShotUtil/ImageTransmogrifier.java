package com.galvatro.myguidecreator.ScreenShotUtil;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.Image;
import android.media.ImageReader;
import android.view.Display;
import android.view.Surface;

import com.galvatro.myguidecreator.OverlayViewService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Receives the mirrored screen through an ImageReader sized to the real display and hands each
 * frame to the service as PNG bytes. Frames arrive on the service's background handler.
 */
public class ImageTransmogrifier implements ImageReader.OnImageAvailableListener {

    private final int width;
    private final int height;
    private final ImageReader imageReader;
    private final OverlayViewService svc;

    public ImageTransmogrifier(OverlayViewService svc) {
        this.svc = svc;
        Display display = svc.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        width = size.x;
        height = size.y;
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(this, svc.getHandler());
    }

    /**
     * Takes every frame in turn with acquireNextImage.
     */
    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireNextImage();
        if (image == null) {
            return;
        }
        try {
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int pixelStride = plane.getPixelStride();
            int rowStride = plane.getRowStride();
            // Rows may be padded past width pixels (and the last row need not be), so each row's
            // first width pixels are copied into a packed buffer.
            byte[] row = new byte[width * pixelStride];
            ByteBuffer packed = ByteBuffer.allocate(row.length * height);
            for (int y = 0; y < height; y++) {
                buffer.position(y * rowStride);
                buffer.get(row);
                packed.put(row);
            }
            packed.rewind();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(packed);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            svc.processImage(stream.toByteArray());
        } finally {
            image.close();
        }
    }

    public Surface getSurface() {
        return imageReader.getSurface();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void close() {
        imageReader.close();
    }
}
