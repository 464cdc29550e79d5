package pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers;

import android.graphics.Bitmap;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.File;
import java.io.IOException;

/**
 * Writes bitmaps as the frames of an H.264 MP4 file through jcodec.
 */
public class ALSHDVPR_VideoEncoder {
    private final SequenceEncoder encoder;
    private final int width;
    private final int height;
    private final int[] pixels;

    public ALSHDVPR_VideoEncoder(File file, int width, int height, float fps, int durationMs) throws IOException {
        this.encoder = SequenceEncoder.createSequenceEncoder(file, Math.round(fps));
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /**
     * The bitmap must be width x height. Its pixels go into an RGB picture, each byte minus 128.
     */
    public void addFrame(Bitmap bitmap) throws IOException {
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Picture picture = Picture.create(width, height, ColorSpace.RGB);
        byte[] rgb = picture.getPlaneData(0);
        for (int i = 0, j = 0; i < pixels.length; i++) {
            int c = pixels[i];
            rgb[j++] = (byte) (((c >> 16) & 0xff) - 128);
            rgb[j++] = (byte) (((c >> 8) & 0xff) - 128);
            rgb[j++] = (byte) ((c & 0xff) - 128);
        }
        encoder.encodeNativeFrame(picture);
    }

    public void finish() throws IOException {
        encoder.finish();
    }
}
