/*
 * Writes an OkHttp response body to a file, choosing the vault writer or the plain stream writer
 * from the destination path. A null response, path or body fails with IOException before anything
 * is written.
 */
package app.im.utils;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

import okhttp3.ResponseBody;

abstract class ResponseSaver {

    static void saveResponseBody(Response response, String filePath) throws IOException {
        if (response == null) {
            throw new IOException("response is null");
        }
        if (filePath == null) {
            throw new IOException("filename is null");
        }

        final ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("response body is null");
        }
        final InputStream inStream = body.byteStream();

        if (FileUtil.isVaultPath(filePath)) {
            VaultFileWriter.writeToFile(inStream, filePath);
        } else {
            StreamFileWriter.writeToFile(inStream, filePath);
        }
    }
}
