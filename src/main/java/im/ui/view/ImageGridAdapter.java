package im.ui.view;

import ak.im.R;
import ak.im.ui.activity.ImageGridViewActivity;
import app.im.utils.Log;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Grid of pictures and videos to pick from. Items are full paths, or bare file names inside dir
 * when isFullPath is false. Items found in videoMap are videos: they show the video thumbnail and
 * its duration. A click toggles the item in the selection, which holds full paths and survives
 * refreshData; every change posts a RefreshEvent on the default EventBus.
 */
public class ImageGridAdapter extends BaseAdapter {

    private static final String TAG = "ImageGridAdapter";

    /** Posted on the default EventBus whenever the selection changes. */
    public static class RefreshEvent {
    }

    private Context context;
    private List<String> items;
    private int layoutId;
    private String dir;
    private boolean isFullPath;
    private int maxSelect;
    private HashMap<String, ImageGridViewActivity.VideoInfo> videoMap;
    private final ArrayList<String> selectedImagePathList = new ArrayList<>();

    public ImageGridAdapter(Context context, List<String> items, int layoutId, String dir, boolean isFullPath,
                            int maxSelect) {
        this(context, items, layoutId, dir, isFullPath, maxSelect, null);
    }

    public ImageGridAdapter(Context context, List<String> items, int layoutId, String dir, boolean isFullPath,
                            int maxSelect, HashMap<String, ImageGridViewActivity.VideoInfo> videoMap) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
        this.dir = dir;
        this.isFullPath = isFullPath;
        this.maxSelect = maxSelect;
        this.videoMap = videoMap;
    }

    /** Full paths of the selected items, in selection order. */
    public List<String> getSelectedImagePathList() {
        return selectedImagePathList;
    }

    /** Shows other items; the selection is kept. */
    public void refreshData(String dir, List<String> items, boolean isFullPath,
                            HashMap<String, ImageGridViewActivity.VideoInfo> videoMap) {
        this.dir = dir;
        this.items = items;
        this.isFullPath = isFullPath;
        this.videoMap = videoMap;
        notifyDataSetChanged();
    }

    /** Replaces the selection by the given full paths (null clears it). */
    public void setSelectedImage(ArrayList<String> fullPaths) {
        selectedImagePathList.clear();
        if (fullPaths != null) {
            for (String path : fullPaths) {
                if (!selectedImagePathList.contains(path)) {
                    selectedImagePathList.add(path);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private String fullPath(int position) {
        String item = items.get(position);
        if (isFullPath || TextUtils.isEmpty(dir)) {
            return item;
        }
        return dir + "/" + item;
    }

    /** A limit of 0 or less still allows one item. */
    private int selectLimit() {
        return maxSelect > 0 ? maxSelect : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            holder = new ViewHolder();
            holder.image = convertView.findViewById(R.id.iv_grid_image);
            holder.check = convertView.findViewById(R.id.iv_grid_check);
            holder.duration = convertView.findViewById(R.id.tv_video_duration);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final String path = fullPath(position);
        ImageGridViewActivity.VideoInfo video = videoMap == null ? null : videoMap.get(path);
        String uri;
        if (video != null) {
            holder.duration.setVisibility(View.VISIBLE);
            holder.duration.setText(video.getDuration());
            Uri videoUri = video.getUri();
            // Without a stored thumbnail, the image loader reads the video's own thumbnail.
            if (!TextUtils.isEmpty(video.getThumbPath())) {
                uri = "file://" + video.getThumbPath();
            } else {
                uri = videoUri != null ? videoUri.toString() : null;
            }
        } else {
            holder.duration.setVisibility(View.GONE);
            uri = "file://" + path;
        }
        holder.image.setImageDrawable(null);
        if (uri != null && ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().displayImage(uri, holder.image);
        }
        holder.check.setImageResource(selectedImagePathList.contains(path)
                ? R.drawable.ic_user_selected : R.drawable.ic_user_unselect);
        convertView.setOnClickListener(v -> toggle(path));
        return convertView;
    }

    private void toggle(String path) {
        if (selectedImagePathList.contains(path)) {
            selectedImagePathList.remove(path);
        } else {
            int limit = selectLimit();
            if (limit == 1) {
                // With a single pick, a new item replaces the old one.
                selectedImagePathList.clear();
            } else if (selectedImagePathList.size() >= limit) {
                Log.i(TAG, "selection is full: " + limit);
                Toast.makeText(context, context.getString(R.string.image_select_max, limit), Toast.LENGTH_SHORT).show();
                return;
            }
            selectedImagePathList.add(path);
        }
        notifyDataSetChanged();
        EventBus.getDefault().post(new RefreshEvent());
    }

    static class ViewHolder {
        ImageView image;
        ImageView check;
        TextView duration;
    }
}
