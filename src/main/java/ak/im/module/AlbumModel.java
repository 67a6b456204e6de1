package ak.im.module;

/**
 * What an album row shows: cover path, name, item count and whether it is the chosen album.
 */
public class AlbumModel {

    private String name;
    private int count;
    private String recent;
    private boolean check;

    public AlbumModel() {
    }

    public AlbumModel(String name, int count, String recent, boolean check) {
        this.name = name;
        this.count = count;
        this.recent = recent;
        this.check = check;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Path of the cover image (a file path, without "file://").
     */
    public String getRecent() {
        return recent;
    }

    public void setRecent(String recent) {
        this.recent = recent;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
