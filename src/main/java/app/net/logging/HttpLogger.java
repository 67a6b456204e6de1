package app.net.logging;

import app.im.utils.JsonUtils;
import app.im.utils.Log;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Buffers the lines of one HTTP exchange, pretty-printing JSON bodies, and
 * writes them as a single log entry when the response ends.
 */
public class HttpLogger implements HttpLoggingInterceptor.Logger {

    private StringBuilder buffer = new StringBuilder();

    @Override
    public void log(String message) {
        // Only POST request lines clear leftovers; other methods rely on the clear after the
        // previous exchange's end line.
        if (message.startsWith("--> POST")) {
            buffer.setLength(0);
        }
        if (message.startsWith("{") && message.endsWith("}")
                || message.startsWith("[") && message.endsWith("]")) {
            message = JsonUtils.formatJson(message);
        }
        buffer.append(message.concat("\n"));
        // Flush once the response end line arrives, so the whole exchange logs as one entry.
        if (message.startsWith("<-- END HTTP")) {
            Log.i("HttpLogger", buffer.toString());
            buffer.setLength(0);
        }
    }
}
