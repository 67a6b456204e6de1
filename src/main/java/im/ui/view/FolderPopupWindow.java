/*
 * Popup window listing image folders from a list the caller owns. FolderAdapter builds one
 * AlbumItem per folder and marks the one at selectedIndex. A row click moves selectedIndex,
 * redraws the rows, and hands that folder to the OnImageDirSelected listener if one is set. After
 * changing the list, the caller refreshes the rows through notifyDataSetChanged.
 */
package im.ui.view;

import ak.im.R;
import ak.im.module.ImageFolder;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Drop-down list of the image folders: one AlbumItem row per folder (cover, name, count, and a
 * check mark on the chosen one). Choosing a row reports the folder to OnImageDirSelected.
 */
public class FolderPopupWindow extends PopupWindow {

    public interface OnImageDirSelected {
        void selected(ImageFolder folder);
    }

    /** The caller's list; it is refilled by the caller, who then calls notifyDataSetChanged. */
    private final List<ImageFolder> folders;
    private final FolderAdapter adapter;
    private OnImageDirSelected imageDirSelected;
    /**
     * An index into folders that starts at the first row. It is not reset when the list is
     * refilled, so it then marks whatever folder sits at that position.
     */
    private int selectedIndex = 0;

    public FolderPopupWindow(int width, int height, List<ImageFolder> folders, View contentView) {
        // The last argument makes the popup focusable, so it takes focus while it is shown.
        super(contentView, width, height, true);
        this.folders = folders;
        // A background lets a touch outside the list close the popup.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        setTouchable(true);
        ListView listView = contentView.findViewById(R.id.lv_folder_list);
        adapter = new FolderAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // A position outside the current list is ignored, which can happen if the list shrank
            // before a refresh.
            if (position < 0 || position >= this.folders.size()) {
                return;
            }
            selectedIndex = position;
            adapter.notifyDataSetChanged();
            if (imageDirSelected != null) {
                // Without a listener, a click only moves the check mark.
                imageDirSelected.selected(this.folders.get(position));
            }
        });
    }

    public void setOnImageDirSelected(OnImageDirSelected imageDirSelected) {
        this.imageDirSelected = imageDirSelected;
    }

    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    private class FolderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list shows no rows.
            return folders == null ? 0 : folders.size();
        }

        @Override
        public Object getItem(int position) {
            return folders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AlbumItem item;
            // Only an AlbumItem can be reused; any other recycled view is replaced by a new one.
            if (convertView instanceof AlbumItem) {
                item = (AlbumItem) convertView;
            } else {
                item = new AlbumItem(parent.getContext());
            }
            ImageFolder folder = folders.get(position);
            // The cover is set only once ImageLoader is initialised. Otherwise a reused row keeps
            // its earlier cover.
            if (ImageLoader.getInstance().isInited()) {
                item.setAlbumImage(folder.getFirstImagePath());
            }
            item.setName(folder.getName());
            item.setCount(folder.getCount());
            // Only the row at selectedIndex gets the check mark.
            item.isCheck(position == selectedIndex);
            return item;
        }
    }
}
