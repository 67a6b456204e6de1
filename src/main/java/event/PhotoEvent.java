package event;

import java.util.ArrayList;
import java.util.List;

/**
 * The picture selection after it was edited in the preview screen.
 */
public class PhotoEvent {

    private final List<Photo> photos;

    public PhotoEvent(List<Photo> photos) {
        this.photos = photos == null ? new ArrayList<>() : photos;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public static class Photo {

        private final String originalPath;
        private final boolean checked;
        private final boolean source;

        /**
         * @param source true when the original is to be sent
         */
        public Photo(String originalPath, boolean checked, boolean source) {
            this.originalPath = originalPath == null ? "" : originalPath;
            this.checked = checked;
            this.source = source;
        }

        public boolean isChecked() {
            return checked;
        }

        public String getOriginalPath() {
            return originalPath;
        }

        public boolean isSource() {
            return source;
        }
    }
}
