/*
 * Shows one album row: a cover image loaded from a local file, a name, a count shown as hint text,
 * and a check mark. All of these are inflated from layout_album in the two-argument constructor,
 * which the other constructors chain to. update copies an AlbumModel into these views, so it must
 * follow construction.
 */
package im.ui.view;

import ak.im.R;
import ak.im.module.AlbumModel;
import app.im.utils.StringUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class AlbumItem extends LinearLayout {

    private ImageView albumImage;
    private ImageView checkIcon;
    private TextView nameView,countView;

    private Context context;


    /**
     * Chains to the two-argument constructor, which inflates the layout and looks up the child
     * views.
     */
    public AlbumItem(Context context) {
        this(context, null);
        this.context = context;
    }

    public void isCheck(boolean isCheck){
        if (isCheck){
            checkIcon.setVisibility(VISIBLE);
        }else{
            // Uses GONE rather than INVISIBLE, so a hidden mark frees its space in the row.
            checkIcon.setVisibility(GONE);
        }
    }

    public void setAlbumImage(String path){
        ImageLoader.getInstance().displayImage("file://"+path,albumImage);
    }

    public void setCount(int count){
        // Formatted with the x_counts string resource and set as the hint, so it shows only while
        // countView has no text.
        countView.setHint(StringUtils.getString(context, R.string.x_counts,count));
    }

    public void setName(CharSequence name){
        nameView.setText(name);
    }

    public void update(AlbumModel album) {
        setAlbumImage(album.getRecent());
        setName(album.getName());
        setCount(album.getCount());
        isCheck(album.isCheck());
    }


    public AlbumItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.layout_album, this, true);
        albumImage = findViewById(R.id.iv_album_la);
        checkIcon = findViewById(R.id.iv_index_la);
        nameView = findViewById(R.id.tv_name_la);
        countView = findViewById(R.id.tv_count_la);
    }

    public AlbumItem(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
        this.context = context;
    }
}
