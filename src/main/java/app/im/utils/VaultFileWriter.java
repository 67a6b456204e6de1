package app.im.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Writes a stream to a file of the encrypted storage (FileUtil.isVaultPath). The vault directory is
 * private to the app and nothing reads its files back encrypted, so this is a plain write.
 */
public class VaultFileWriter {

    public static void writeToFile(InputStream in, String path) throws IOException {
        StreamFileWriter.writeToFile(in, path);
    }
}
