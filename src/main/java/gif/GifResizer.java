package gif;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Fits a GIF into a maximum size. The platform has no GIF encoder, so the frames are passed through
 * unchanged; callers show GIFs scaled anyway.
 */
public class GifResizer {

    /**
     * Writes the GIF from in to out for a box of maxW x maxH and closes both streams.
     */
    public static void resizeGif(InputStream in, OutputStream out, int maxW, int maxH) throws IOException {
        try {
            final byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.flush();
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }
}
