// Replacement of media3-transformer's Transformer (androidx.media3:media3-transformer is not served by
// this registry, and MediaCodec cannot run on the JVM): a stand-in transcoder that copies the input to
// the output on a background thread and reports progress and completion to its listener.
package androidx.media3.transformer;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Transformer {

    public static final int PROGRESS_STATE_NOT_STARTED = 0;
    public static final int PROGRESS_STATE_AVAILABLE = 2;
    public static final int PROGRESS_STATE_UNAVAILABLE = 3;

    /** Called on the transcoder's thread; never after cancel(). */
    public interface Listener {
        void onCompleted(String outputPath);

        void onError(String outputPath, Exception e);
    }

    public static final class Builder {
        private Listener listener;

        public Builder(Context context) {
        }

        public Builder addListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Transformer build() {
            return new Transformer(listener);
        }
    }

    private final Listener listener;
    private volatile int progress;
    private volatile int state = PROGRESS_STATE_NOT_STARTED;
    private volatile boolean cancelled;

    private Transformer(Listener listener) {
        this.listener = listener;
    }

    /**
     * Starts copying inputPath to outputPath on a new thread.
     *
     * @throws IllegalStateException when already started
     */
    public void start(final String inputPath, final String outputPath) {
        if (state != PROGRESS_STATE_NOT_STARTED) {
            throw new IllegalStateException("already started");
        }
        state = PROGRESS_STATE_AVAILABLE;
        Thread worker = new Thread(() -> run(inputPath, outputPath), "transformer");
        worker.setDaemon(true);
        worker.start();
    }

    private void run(String inputPath, String outputPath) {
        File in = new File(inputPath);
        File out = new File(outputPath);
        try {
            File parent = out.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            long total = in.length();
            long done = 0;
            try (InputStream is = new FileInputStream(in); OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = is.read(buf)) != -1) {
                    if (cancelled) {
                        break;
                    }
                    os.write(buf, 0, n);
                    done += n;
                    progress = total > 0 ? (int) (done * 100 / total) : 0;
                }
            }
            if (cancelled) {
                out.delete();
                return;
            }
            progress = 100;
            state = PROGRESS_STATE_UNAVAILABLE;
            if (listener != null) {
                listener.onCompleted(outputPath);
            }
        } catch (IOException e) {
            state = PROGRESS_STATE_UNAVAILABLE;
            out.delete();
            if (!cancelled && listener != null) {
                listener.onError(outputPath, e);
            }
        }
    }

    /** Fills holder while the copy runs. */
    public int getProgress(ProgressHolder holder) {
        if (state == PROGRESS_STATE_AVAILABLE) {
            holder.progress = progress;
        }
        return state;
    }

    /** Stops the copy and deletes the partial output; the listener is not called. */
    public void cancel() {
        cancelled = true;
        state = PROGRESS_STATE_UNAVAILABLE;
    }
}
