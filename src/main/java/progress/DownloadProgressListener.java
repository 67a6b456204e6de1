package progress;

/**
 * Follows a download.
 */
public interface DownloadProgressListener {

    void receiveFileName(String name);

    /**
     * @return false to ask the downloader to stop
     */
    boolean onRecvProgress(long current, long total, String msg);

    void onRecvResult(boolean isSuccess, String info, String msg);
}
