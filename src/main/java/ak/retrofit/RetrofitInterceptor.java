/*
 * Swaps each response body for a wrapper whose source counts bytes as the consumer reads them.
 * Progress is reported only while the body is being read, not when the response arrives. The
 * wrapped source is built once and reused.
 */
package ak.retrofit;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import progress.DownloadProgressListener;

/**
 * Wraps each response body so that reading it reports the bytes read so far to the listener
 * (onRecvProgress(read, contentLength, msg)). A listener answering false stops the read with an
 * IOException.
 */
public class RetrofitInterceptor implements Interceptor {

    private final DownloadProgressListener listener;
    private final String msg;

    public RetrofitInterceptor(DownloadProgressListener listener, String msg) {
        this.listener = listener;
        this.msg = msg;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Response response = chain.proceed(chain.request());
        final ResponseBody body = response.body();
        // A response without a body has nothing to count, so it passes through unchanged.
        if (body == null) {
            return response;
        }
        return response.newBuilder().body(new ProgressResponseBody(body)).build();
    }

    private class ProgressResponseBody extends ResponseBody {
        private final ResponseBody body;
        private BufferedSource source;

        ProgressResponseBody(ResponseBody body) {
            this.body = body;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            // Caching matters: a second source() call must return the same stream, or a new
            // counter would restart at zero and bytes already buffered would be lost.
            if (source == null) {
                source = Okio.buffer(countingSource(body.source()));
            }
            return source;
        }

        private Source countingSource(Source delegate) {
            return new ForwardingSource(delegate) {
                // Running total for this body, kept across all its reads.
                private long totalRead;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    final long read = super.read(sink, byteCount);
                    // A read of -1 means end of stream, and a read of 0 adds nothing, so neither
                    // is reported. Example: reads of 8192 and then 4000 bytes report 8192 and then
                    // 12192, with contentLength() as the total, which is -1 when unknown.
                    if (read > 0) {
                        totalRead += read;
                        // Throwing here turns the listener's refusal into an IO failure for
                        // whoever is reading the body, which stops the download.
                        if (!listener.onRecvProgress(totalRead, contentLength(), msg)) {
                            throw new IOException("download stopped by listener");
                        }
                    }
                    return read;
                }
            };
        }
    }
}
