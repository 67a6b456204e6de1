package ak.im.sdk.manager;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import ak.im.R;
import ak.im.module.Group;
import ak.im.module.User;
import app.im.utils.Log;

/**
 * Loads images and avatars into ImageViews over Universal-Image-Loader. The placeholder is shown
 * first and stays when there is nothing to load or loading fails. Users and groups carry no
 * avatar URL, so avatars show the default picture.
 */
public class GlideImageManager {

    private static final String TAG = "GlideImageManager";

    private static final GlideImageManager INSTANCE = new GlideImageManager();

    private GlideImageManager() {
    }

    public static GlideImageManager getInstance() {
        return INSTANCE;
    }

    /**
     * @param keyOrUrl       an image URL (http, https, file, content, assets, drawable) or a
     *                       local path; a bare image key has no file service here, so it keeps
     *                       the placeholder
     * @param placeholderRes drawable or colour resource shown until the image is there
     */
    public void displayImage(String keyOrUrl, int placeholderRes, ImageView view) {
        if (view == null) {
            return;
        }
        Drawable placeholder = placeholderRes == 0 ? null : ContextCompat.getDrawable(view.getContext(), placeholderRes);
        view.setImageDrawable(placeholder);
        if (TextUtils.isEmpty(keyOrUrl)) {
            return;
        }
        String url = toUrl(keyOrUrl);
        if (url == null) {
            return;
        }
        if (!ImageLoader.getInstance().isInited()) {
            Log.w(TAG, "image loader not initialised, placeholder only");
            return;
        }
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(placeholder)
                .showImageForEmptyUri(placeholder)
                .showImageOnFail(placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().displayImage(url, view, options);
    }

    private static String toUrl(String keyOrUrl) {
        if (keyOrUrl.contains("://")) {
            return keyOrUrl;
        }
        if (keyOrUrl.startsWith("/")) {
            return "file://" + keyOrUrl;
        }
        return null;
    }

    public void displayUserAvatar(String userName, ImageView view) {
        loadImageFromResource(view, R.drawable.ic_default_male);
    }

    public void displayUserAvatar(User user, ImageView view) {
        displayUserAvatar(user == null ? null : user.getName(), view);
    }

    public void displayGroupAvatar(Group group, ImageView view) {
        loadImageFromResource(view, R.drawable.ic_default_male);
    }

    public void loadImageFromResource(ImageView view, int drawableRes) {
        if (view == null) {
            return;
        }
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().cancelDisplayTask(view);
        }
        view.setImageResource(drawableRes);
    }
}
