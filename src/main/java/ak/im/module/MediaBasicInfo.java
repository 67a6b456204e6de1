/*
 * Carries a media file's byte size, pixel width and height, and MIME type; the constructor routes
 * the type through setMimeType so null never gets stored.
 */
package ak.im.module;

/**
 * Size, dimensions and MIME type of an image or video file; mimeType is "" when unknown.
 */
public class MediaBasicInfo {

    private long size;
    private int width;
    private int height;
    private String mimeType = "";

    public MediaBasicInfo() {
    }

    public MediaBasicInfo(long size, int width, int height, String mimeType) {
        this.size = size;
        this.width = width;
        this.height = height;
        // Through the setter so a null type becomes "".
        setMimeType(mimeType);
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType == null ? "" : mimeType;
    }

    @Override
    public String toString() {
        // Gives e.g. "MediaBasicInfo{size=1024, 640x480, mimeType=image/jpeg}".
        return "MediaBasicInfo{size=" + size + ", " + width + "x" + height + ", mimeType=" + mimeType + "}";
    }
}
