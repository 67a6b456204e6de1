package gif;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.gifencoder.AnimatedGifEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Fits a GIF into a maximum size: the frames are read with Glide's GIF decoder, scaled down keeping
 * the aspect ratio, and written again with their delays and the loop count.
 */
public class GifResizer {

    /**
     * Writes the GIF from in to out, fitted into maxW x maxH, and closes both streams. Data that
     * can't be decoded as a GIF is written as it is.
     */
    public static void resizeGif(InputStream in, OutputStream out, int maxW, int maxH) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
            StandardGifDecoder decoder = new StandardGifDecoder(new Bitmaps());
            if (decoder.read(bytes.toByteArray()) != GifDecoder.STATUS_OK || decoder.getFrameCount() == 0) {
                bytes.writeTo(out);
                out.flush();
                return;
            }
            float scale = Math.min(1f, Math.min((float) maxW / decoder.getWidth(), (float) maxH / decoder.getHeight()));
            int w = Math.max(1, Math.round(decoder.getWidth() * scale));
            int h = Math.max(1, Math.round(decoder.getHeight() * scale));
            AnimatedGifEncoder encoder = new AnimatedGifEncoder();
            encoder.start(out);
            encoder.setRepeat(decoder.getNetscapeLoopCount());
            for (int i = 0; i < decoder.getFrameCount(); i++) {
                decoder.advance();
                Bitmap frame = decoder.getNextFrame();
                encoder.setDelay(decoder.getDelay(i));
                encoder.addFrame(Bitmap.createScaledBitmap(frame, w, h, true));
            }
            encoder.finish();
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    /** Gives the decoder new bitmaps and arrays; nothing is pooled. */
    private static class Bitmaps implements GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    }
}
