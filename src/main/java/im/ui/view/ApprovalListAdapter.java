/*
 * Feeds a RecyclerView with approval workflow entries, followed by one footer row that shows the
 * paging load state. Once the backing list holds any entries, it ends with a shared footer bean,
 * so the last position is always bound as the footer type. refreshData replaces the contents;
 * addData removes the footer, appends a page and re-appends the footer; notifyLoadStatusChanged
 * rebinds only that last row. Each normal row builds its title from the author's nickname and the
 * workflow definition's name and shows a coloured status label. It also nests a detail list whose
 * clicks are forwarded to the row's own click listener.
 */
package im.ui.view;

import ak.im.R;
import ak.im.module.ApprovalListBean;
import ak.im.module.BaseWorkflow;
import ak.im.module.User;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.ManagerHolder;
import app.im.utils.Log;
import app.im.utils.StringUtils;
import app.im.utils.ServerTimeUtil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.internal.LinkedTreeMap;

import java.util.List;

public class ApprovalListAdapter extends RecyclerView.Adapter {

    /**
     * Holds WorkflowlistBean entries plus the footer bean at the end. On first load the caller's
     * list object itself becomes this store, so later removals and appends here also change that
     * list.
     */
    private List            items;
    private Context         context;
    /**
     * Only compared with "processing" in bindStatusText, where it selects between the two
     * waiting-for-approval wordings.
     */
    private String          filterType;
    private LayoutInflater  inflater;
    private static final int TYPE_FOOTER = 2;
    private static final int TYPE_NORMAL = 1;
    private static final String TAG=ApprovalListAdapter.class.getSimpleName();
    /**
     * Footer state read in onBindViewHolder: -1 shows empty text, 1 shows the loading text, 2
     * shows the load-complete text. Any other value leaves the footer text as it was.
     */
    private int             loadStatus = -1;
    /**
     * A single footer instance, created on first use and reused for every page, so the footer is
     * always the same object.
     */
    private ApprovalListBean.WorkflowlistBean footerBean;
    private View.OnClickListener clickListener;
    public ApprovalListAdapter(Context context, String type, List<ApprovalListBean.WorkflowlistBean> dataList) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.filterType = type;
        // With a null list, refreshData returns early, so items stays null and getItemCount
        // reports 0.
        refreshData(dataList);
    }


    /**
     * Appends the footer after the current entries, so that getItemViewType's last-position rule
     * finds it. Nothing is added when the list is empty or when its last element is null. The
     * callers notify the RecyclerView themselves.
     */
    private void addFooter() {
        if (footerBean == null) {
            footerBean = new ApprovalListBean.WorkflowlistBean();
        }
        if (items.size() == 0) {
            Log.w(TAG, "empty do not add footer");
            return;
        }
        ApprovalListBean.WorkflowlistBean lastItem = (ApprovalListBean.WorkflowlistBean) items.get(items.size() - 1);
        if (lastItem == null) {
            Log.w(TAG, "had bottom do not add repeat");
            return;
        }
        items.add(footerBean);
    }

    private static void triggerItemClick(ApprovalItemViewHolder holder, View arrow) {
        // Clicking the nested detail list acts like clicking the row, so the listener on itemRoot
        // receives the bean stored in its tag.
        holder.itemRoot.performClick();
    }

    /**
     * 根据审批状态，设置审批状态的提示
     *
     * @param status     审批状态
     * @param statusView 审批状态的控件
     */
    private void bindStatusText(String status, TextView statusView) {
        // Maps a status code to a colour and a localized label. A code outside the four cases
        // keeps the view's current colour and shows the raw code as text. The status must be
        // non-null, because a switch on a null String throws.
        Context ctx = statusView.getContext();
        switch (status) {
            case "processing":
                statusView.setTextColor(ContextCompat.getColor(ctx, R.color.yellow_64));
                // In the "processing" filter the label reads as waiting for my approval; in every
                // other filter it reads as a generic waiting-for-approval label.
                if ("processing".equals(filterType)) {
                    status = StringUtils.getString(ctx, R.string.workflow_list_wait_my_approval);
                } else {
                    status = StringUtils.getString(ctx, R.string.workflow_list_wait_for_approval);
                }
                break;
            case "accepted":
                statusView.setTextColor(ContextCompat.getColor(ctx, R.color.green_68));
                status = StringUtils.getString(statusView.getContext(), R.string.workflow_list_accepted);
                break;
            case "rejected":
                statusView.setTextColor(ContextCompat.getColor(context, R.color.red_f4));
                status = StringUtils.getString(statusView.getContext(), R.string.workflow_list_reject);
                break;
            case "canceled":
                statusView.setTextColor(ContextCompat.getColor(context, R.color.gray_99));
                status = StringUtils.getString(statusView.getContext(), R.string.workflow_list_withdraw);
                break;
        }
        statusView.setText(status);
    }

    public void addData(List<ApprovalListBean.WorkflowlistBean> dataList) {
        // A null page is ignored and the list is left untouched.
        if (dataList == null) {
            Log.w(TAG, "ApprovalList is null cancel update");
            return;
        }
        // First load: the given list is adopted and gets a footer, as in refreshData.
        if (items == null) {
            items = dataList;
            addFooter();
            notifyDataSetChanged();
        } else {
            // 当增加了数据后，需要remove底部的footer，并通知底部加载状态改变我们在刷新一条数据
            // 在刷新一条数据后在加上新的footer
            int count = getItemCount();
            int idx = count - 1;
            // An empty first page got no footer, so there is nothing to remove then.
            if (count > 0 && items.get(idx) == footerBean) {
                items.remove(idx);
                notifyItemRemoved(idx);
                notifyItemChanged(count - 2);
            }
            int start = items.size();
            items.addAll(dataList);
            addFooter();
            notifyItemRangeInserted(start, items.size() - start);
        }
    }


    /**
     * Linear scan by workflow id that removes matching entries and reports each removal at its
     * index. The footer bean is compared too, using its own workflow id.
     */
    public void deleteItemById(String id) {
        for (int i = 0; i < items.size(); i++) {
            ApprovalListBean.WorkflowlistBean workflow = (ApprovalListBean.WorkflowlistBean) items.get(i);
            if (TextUtils.equals(workflow.getWorkflowid(), id)) {
                items.remove(i);
                notifyItemRemoved(i);
            }
        }
    }


    @Override
    public int getItemCount() {
        // Includes the footer row, so a loaded page of n entries reports n + 1.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Position alone decides the type, so the last row is a footer only if addFooter has run
        // after the last data change.
        if (position == getItemCount() - 1) {
            return TYPE_FOOTER;
        } else {
            return TYPE_NORMAL;
        }
    }

    public void notifyLoadStatusChanged(int status) {
        this.loadStatus = status;
        // Rebinds only the footer row, which then reads the new loadStatus in onBindViewHolder.
        notifyItemChanged(getItemCount() - 1);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int cur_view_type = getItemViewType(position);
        if (TYPE_NORMAL == cur_view_type) {
            ApprovalItemViewHolder process_holder = (ApprovalItemViewHolder) holder;
            ApprovalListBean.WorkflowlistBean bean = (ApprovalListBean.WorkflowlistBean) items.get(position);
            GlideImageManager.getInstance().displayUserAvatar(bean.getAuthor(), process_holder.avatarView);
            // The workflow definition is looked up by its definition id. If it is unknown, the
            // title uses an empty workflow name.
            BaseWorkflow baseWorkflow = ManagerHolder.Companion.getInstance().getBaseWorkflowById(bean.getWorkflowdefineid());
            String workFlowName = "";
            if (baseWorkflow != null) {
                workFlowName = baseWorkflow.getName();
            }
            // Author lookup by name with both flags false. An unknown user gives an empty nickname
            // rather than skipping the title.
            User user = UserManager.getInstance().getUserInfoByName(bean.getAuthor(), false, false);
            String nickName = "";
            if (user != null) {
                nickName = user.getNickName();
            }
            // The title format string is filled with the nickname first and the workflow name
            // second.
            String strOperate = String.format(StringUtils.getString(context, R.string.workflow_list_title), nickName, workFlowName);
            process_holder.titleView.setText(strOperate);
            process_holder.timeView.setText(ServerTimeUtil.getDisplayTime(context, bean.getUpdateTime()));
            bindStatusText(bean.getStatus(), process_holder.statusView);

            // Every bind creates a fresh layout manager and detail adapter, so a recycled row
            // never shows the previous entry's details.
            process_holder.detailsList.setLayoutManager(new LinearLayoutManager(context));
            String workflowdefineid = bean.getWorkflowdefineid();
            LinkedTreeMap data = (LinkedTreeMap) bean.getData();
            ApprovalDetailAdapter adapter = new ApprovalDetailAdapter(context, data, workflowdefineid);
            process_holder.detailsList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            adapter.setClickListener(view -> triggerItemClick(process_holder, view));
            // The shared clickListener can read the bound bean from the tag on the row root.
            process_holder.itemRoot.setTag(bean);
            process_holder.itemRoot.setOnClickListener(clickListener);

        } else {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            // Footer branch. The text depends only on loadStatus, not on the footer bean.
            switch (loadStatus) {
                case -1:
                    footerViewHolder.footerText.setText("");
                    break;
                case 1:
                    footerViewHolder.footerText.setText(StringUtils.getString(context, R.string.loading));
                    break;
                case 2:
                    footerViewHolder.footerText.setText(StringUtils.getString(context, R.string.load_complete));
                    break;
            }
        }
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Normal rows inflate against the parent without attaching, so their layout params come
        // from the parent. The footer inflates with no parent.
        if (TYPE_NORMAL == viewType) {
            return new ApprovalItemViewHolder(inflater.inflate(R.layout.item_oa_approval, parent, false));
        }
        return new FooterViewHolder(inflater.inflate(R.layout.recycler_view_footer, null));
    }

    /**
     * A null list is ignored. Otherwise the existing list object is cleared and refilled rather
     * than replaced, so the list adopted on first load stays the backing store. The footer is then
     * re-appended and the whole view refreshed.
     */
    public void refreshData(List<ApprovalListBean.WorkflowlistBean> dataList) {
        if (dataList == null) {
            Log.w(TAG, "ApprovalList is null cancel update");
            return;
        }
        if (items == null) {
            items = dataList;
        } else {
            items.clear();
            items.addAll(dataList);
        }
        addFooter();
        notifyDataSetChanged();
    }

    /**
     * Caches the row's views. itemRoot is the inflated row itself, which carries the click
     * listener and the bean tag.
     */
    public static class ApprovalItemViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatarView;
        TextView        timeView;
        TextView        statusView;
        TextView        titleView;
        RecyclerView    detailsList;
        View            itemRoot;

        ApprovalItemViewHolder(View itemView) {
            super(itemView);
            itemRoot = itemView;
            avatarView = itemView.findViewById(R.id.img_apply_avatar);
            titleView = itemView.findViewById(R.id.tv_operate);
            timeView = itemView.findViewById(R.id.tv_apply_time);
            detailsList = itemView.findViewById(R.id.rvApprovalDetails);
            statusView = itemView.findViewById(R.id.tv_approval_status);
        }
    }

    /**
     * Holds the single text view the footer state is written to.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView footerText;

        FooterViewHolder(View itemView) {
            super(itemView);
            footerText = itemView.findViewById(R.id.tv_footer);
        }
    }


}
