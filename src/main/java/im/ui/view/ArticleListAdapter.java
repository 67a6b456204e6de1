/*
 * Shows a list of article messages followed by a footer row whose text reflects a loading state.
 * The footer is one shared placeholder ArticleMsgInfo that refreshData and addData append after
 * the real items, and getItemViewType treats the last position as the footer. refreshData replaces
 * the contents and redraws every row. addData appends a page by removing the footer, adding the
 * items and appending the footer again. notifyLoadStatusChanged stores the state and rebinds only
 * the last row.
 */
package im.ui.view;

import ak.im.R;
import ak.im.module.IMMessage;
import ak.im.sdk.manager.GlideImageManager;
import app.im.utils.Log;
import app.im.utils.ServerTimeUtil;
import app.im.utils.StringUtils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ArticleListAdapter extends RecyclerView.Adapter{
    private static final String TAG = "ArticleListAdapter";
    /**
     * This can be the caller's own list: refreshData and addData assign it directly when nothing
     * is held yet, and the footer is then appended to that list.
     */
    private ArrayList<IMMessage.ArticleMsgInfo> articles;
    private View.OnClickListener clickListener;
    private Context context;
    private  IMMessage.ArticleMsgInfo footer;
    private LayoutInflater inflater;
    /**
     * -1 shows an empty footer, 1 shows loading and 2 shows complete. Any other value leaves the
     * footer text as it was last bound.
     */
    private int loadStatus = -1;

    public static class ArticleViewHolder extends RecyclerView.ViewHolder{
        TextView title;
        ImageView articleImage;
        TextView time;
        View root;

        public ArticleViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_title);
            articleImage = itemView.findViewById(R.id.iv_article_img);
            time = itemView.findViewById(R.id.tv_time);
            this.root = itemView;
        }
    }
    public static class FooterViewHolder extends  RecyclerView.ViewHolder{
        TextView footerText;
        public FooterViewHolder(View itemView) {
            super(itemView);
            footerText = itemView.findViewById(R.id.tv_footer);
        }
    }
    public ArticleListAdapter(Context context, ArrayList<IMMessage.ArticleMsgInfo> articleMsgInfos){
        this.context = context;
        inflater = LayoutInflater.from(context);
        refreshData(articleMsgInfos);
    }
    @Override
    public int getItemCount() {
        if(articles == null){
            return 0;
        }else {
            return articles.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // 2: footer, 1: article
        if (position == getItemCount() - 1) {
            return 2;
        } else {
            return 1;
        }
    }
    public void notifyLoadStatusChanged(int loadStatus) {
        this.loadStatus = loadStatus;
        // Rebinds just the footer row, so the status text changes without redrawing the articles.
        notifyItemChanged(getItemCount() - 1);
    }
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (1 == getItemViewType(position)) {
            ArticleViewHolder viewHolder = (ArticleViewHolder) holder;
            IMMessage.ArticleMsgInfo articleMsgInfo = articles.get(position);
            viewHolder.title.setText(articleMsgInfo.articleTitle);
            // An article with a channel nickname shows that nickname where the time would be.
            // Otherwise the timestamp goes to ServerTimeUtil as a decimal string.
            if (TextUtils.isEmpty(articleMsgInfo.channelNick)){
                viewHolder.time.setText(ServerTimeUtil.getDisplayTime(context,Long.toString(articleMsgInfo.timestamp)));
            }else {
                viewHolder.time.setText(articleMsgInfo.channelNick);
            }
            GlideImageManager.getInstance().displayImage(articleMsgInfo.articleImgKey, R.color.image_loading,viewHolder.articleImage);
            // The tag lets the shared click listener tell which article was tapped.
            viewHolder.root.setTag(articleMsgInfo);
            viewHolder.root.setOnClickListener(clickListener);
        } else {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            if (loadStatus == -1) {
                footerViewHolder.footerText.setText("");
            } else if (1 == loadStatus) {//开始加载
                footerViewHolder.footerText.setText(StringUtils.getString(context,R.string.loading));
            } else if (2 == loadStatus){//加载完成
                footerViewHolder.footerText.setText(StringUtils.getString(context,R.string.load_complete));
            }
        }
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (1 == viewType) {
            return new ArticleViewHolder(inflater.inflate(R.layout.article_list_item, null));
        } else {
            return new FooterViewHolder(inflater.inflate(R.layout.recycler_view_footer, null));
        }
    }

    public void refreshData(ArrayList<IMMessage.ArticleMsgInfo> datas){
        // A null list is ignored with a warning and the current contents stay. The first call
        // takes the given list itself, and later calls copy its items into the held list. Then the
        // footer is appended and every row is redrawn.
        if(datas == null){
            Log.w(TAG, "channel is null cancel update");
            return;
        }
        if(articles == null){
            articles = datas;
        }else {
            articles.clear();
            articles.addAll(datas);
        }
        addFooter();
        notifyDataSetChanged();
    }

    private void addFooter() {
        // The footer object is created once and reused, so addData can find it by identity.
        if (footer == null) {
            footer = new IMMessage.ArticleMsgInfo();
        }
        // An empty list gets no footer, so the row count stays at zero.
        if (articles.size() == 0){
            Log.w(TAG, "empty do not add footer");
            return;
        }
        // A last item whose articleId is null counts as a footer already, so repeated calls don't
        // stack footers.
        if (null == articles.get(articles.size()-1).articleId) {
            Log.w(TAG, "had bottom do not add repeat");
            return;
        }
        articles.add(footer);
    }

    public void addData(ArrayList<IMMessage.ArticleMsgInfo> datas){
        if(datas == null){
            Log.w(TAG, "channel is null cancel update");
            return;
        }
        if(articles == null){
            articles = datas;
            addFooter();
            notifyDataSetChanged();
        }else {
            int count =getItemCount();
            int pos = count-1;
            // The footer must come off first so new items land before it, not after it. An empty
            // first load got no footer, so there is nothing to remove then.
            if (count > 0 && articles.get(pos) == footer) {
                articles.remove(pos);//先移除footer
                notifyItemRemoved(pos);
            }
            // Example: five articles plus the footer make six rows. The footer at 5 is removed,
            // three new items take 5 to 7 and the footer goes to 8. The range reported is start 5,
            // count 4.
            int start = articles.size();
            articles.addAll(datas);
            addFooter();
            notifyItemRangeInserted(start, articles.size() - start);//新增的数据和footer
        }
    }

    public void setClickListener(View.OnClickListener listener){
        clickListener = listener;
    }
}
