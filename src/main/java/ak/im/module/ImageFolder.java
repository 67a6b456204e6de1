package ak.im.module;

/**
 * A folder of the image picker: its path, shown name, first image and image count.
 */
public class ImageFolder {

    private String dir;
    private String name;
    private String firstImagePath;
    private int count;

    public ImageFolder() {
    }

    public String getDir() {
        return dir;
    }

    /**
     * Sets the path only; the name is set separately.
     */
    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstImagePath() {
        return firstImagePath;
    }

    public void setFirstImagePath(String firstImagePath) {
        this.firstImagePath = firstImagePath;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
