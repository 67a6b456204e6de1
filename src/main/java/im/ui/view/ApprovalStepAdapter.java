/*
 * Renders an approval workflow's operation records as a vertical timeline, with one row per
 * record. When the last record names a next operator, getItemCount reports one extra row, and
 * onBindViewHolder fills it with a made-up "processing" record for that operator, so the pending
 * approver appears at the end. Each row shows an avatar, a display name, an optional signature
 * image, an operation label and colour from applyOperateStyle, a formatted time and a reason. The
 * docApprovalAndSignature flag is read only while binding and changes the label for accepted
 * steps. The avatar click listener gets the row's record through the view tag.
 */
package im.ui.view;

import ak.im.R;
import ak.im.module.ApprovalDetailsBean;
import ak.im.module.User;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;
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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ApprovalStepAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * refreshData replaces this list with the caller's list by reference. The initial empty list
     * only means the first clear in refreshData has no effect.
     */
    private List<ApprovalDetailsBean.WorkflowBean.OpRecordBean> records = new ArrayList<>();
    private Context context;
    private View.OnClickListener commentCheckListener;
    private View.OnClickListener avatarClickListener;
    private LayoutInflater inflater;
    /**
     * Read only during binding, so a change through the setter shows on a row only when that row
     * is bound again.
     */
    private boolean docApprovalAndSignature = false;

    public ApprovalStepAdapter(Context context, List<ApprovalDetailsBean.WorkflowBean.OpRecordBean> records, boolean docApprovalAndSignature){
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.docApprovalAndSignature = docApprovalAndSignature;
        refreshData(records);
    }



    /**
     * Maps an operation code to a text colour and a label and sets both on textView. "processing"
     * and any unknown code get the yellow under-approval label. "accept" gets the signed label
     * only when docApprovalAndSignature is set. "create" gets the grey colour with no text. A null
     * code throws NullPointerException from the String switch.
     */
    private void applyOperateStyle(String operate, final TextView textView) {
        Context c = textView.getContext();
        String title = "";

        switch (operate) {
            case "processing":
                textView.setTextColor(ContextCompat.getColor(c, R.color.yellow_64));
                title = StringUtils.getString(c, R.string.under_approval);
                break;
            case "reject":
                    textView.setTextColor(ContextCompat.getColor(context, R.color.red_f4));
                title = StringUtils.getString(textView.getContext(), R.string.operate_reject);
                break;
            case "forward":
                textView.setTextColor(ContextCompat.getColor(c, R.color.green_68));
                title = StringUtils.getString(textView.getContext(), R.string.operate_agree);
                break;
            case "accept":
                    textView.setTextColor(ContextCompat.getColor(c, R.color.green_68));
                if (docApprovalAndSignature){
                    title = StringUtils.getString(textView.getContext(), R.string.operate_had_sign);
                }else {
                    title = StringUtils.getString(textView.getContext(), R.string.operate_agree);
                }
                break;
            case "cancel":
            case "create":
                    textView.setTextColor(ContextCompat.getColor(context, R.color.gray_99));
                if (operate.equals("cancel")){  ///撤回操作
                    title = StringUtils.getString(textView.getContext(), R.string.opeate_undo);
                }else {  //发起操作为空
                    title  = "";
                }
                break;
            default:
                textView.setTextColor(ContextCompat.getColor(c, R.color.yellow_64));
                title = StringUtils.getString(c, R.string.under_approval);
                break;
        }

        // An empty title clears any label that a reused view showed before.
        textView.setText(title);
    }


    @Override
    public int getItemCount() {
        // Only the last record's next operator decides whether an extra row is added. Example:
        // three records whose last has a non-empty next operator give four rows, and the fourth is
        // the pending row. With an empty or null next operator they give three rows. An empty list
        // gives zero without reading any record.
        int count = 0;
        if (records.size()>0) {
            String nextoperator = records.get(records.size() - 1).getNextoperator();
            if (!TextUtils.isEmpty(nextoperator)) {
                count = records.size() + 1; //加上最后一个被操作的人。
            } else {
                count = records.size();
            }
        }
        return count;
    }

    public void initCommentCheckListener(View.OnClickListener listener) {
        commentCheckListener = listener;
    }

    public boolean isDocApprovalAndSignature() {
        return docApprovalAndSignature;
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast always holds because onCreateViewHolder creates no other holder type.
        ApprovalStepViewHolder viewHolder= (ApprovalStepViewHolder) holder;
        // The connector above the first row and the one below the last row are hidden, so the
        // timeline has open ends. A reused holder shows them again on every other row.
        if (position == 0) {
            viewHolder.topLine.setVisibility(View.GONE);
        } else {
            viewHolder.topLine.setVisibility(View.VISIBLE);
        }
        if (position == getItemCount()-1) {
            viewHolder.bottomLine.setVisibility(View.GONE);
        } else {
            viewHolder.bottomLine.setVisibility(View.VISIBLE);
        }
        ApprovalDetailsBean.WorkflowBean.OpRecordBean opRecordBean;
        // position equals records.size() only on the extra row that getItemCount adds. That row
        // exists only when records is non-empty, so position-1 is the last real record.
        if (position == records.size()){  //最后一个被操作的人
            opRecordBean = new ApprovalDetailsBean.WorkflowBean.OpRecordBean();
            //上一个节点的被操作人作为当前发起人
            opRecordBean.setOperator(records.get(position-1).getNextoperator());
            opRecordBean.setNextoperator("");//被操作人没有再次被操作的
            opRecordBean.setOperate("processing");
            opRecordBean.setReason("");
            // The empty fields make this row show no reason and a cleared time, and "processing"
            // gives it the under-approval label.
            opRecordBean.setOperatetime("");
        }else {
            opRecordBean = records.get(position);
        }

        //加载头像
        GlideImageManager.getInstance().displayUserAvatar(opRecordBean.getOperator(), viewHolder.avatar);

        //显示昵称，当前用户显示为“我”
        User user = UserManager.getInstance().getUserInfoByName(opRecordBean.getOperator(), false, false);
        viewHolder.avatar.setOnClickListener(avatarClickListener);
        // The tag holds the record shown, even a made-up pending one, so the avatar listener can
        // read its operator.
        viewHolder.avatar.setTag(opRecordBean);
        // The name stays empty when UserManager has no entry for the operator. For the signed-in
        // user it is replaced by the operate_me string.
        String nick = "";
        if (user != null){
            nick = user.getNickName();
            if (TextUtils.equals(UserManager.getInstance().getUserMe().getName(), user.getName())) {
                nick = StringUtils.getString(context, R.string.operate_me);
            }
        }

        // Only the first row, the initiator, passes the name through the operate_title format
        // string. The nickname or the me label fills its placeholder.
        if (position == 0){//修改发起人的简介
            nick = String.format(StringUtils.getString(context, R.string.operate_title),nick);
            viewHolder.operatorName.setText(nick);
        }else {
            viewHolder.operatorName.setText(nick);
        }

        // Hiding the image when there is no key stops a reused holder from keeping the previous
        // row's signature.
        String signatureImgKey = opRecordBean.getSignatureImgKey();
        if (!TextUtils.isEmpty(signatureImgKey)){
            viewHolder.signatureImage.setVisibility(View.VISIBLE);
            GlideImageManager.getInstance().displayImage(signatureImgKey, R.color.image_loading, viewHolder.signatureImage);
        }else {
            viewHolder.signatureImage.setVisibility(View.GONE);
        }
        applyOperateStyle(opRecordBean.getOperate(), viewHolder.operateView);

        // The operate time is a numeric string parsed as a long. An empty string clears the time. A
        // non-numeric string throws NumberFormatException.
        if (!TextUtils.isEmpty(opRecordBean.getOperatetime())){
            viewHolder.operateTime.setText(ServerTimeUtil.getMDHM(Long.parseLong(opRecordBean.getOperatetime())));
        }else {
            viewHolder.operateTime.setText("");
        }
        viewHolder.reasonView.setText(opRecordBean.getReason());
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false, so RecyclerView adds the view itself, while the parent still
        // supplies the layout params.
        return new ApprovalStepViewHolder(inflater.inflate(R.layout.item_oprator_step,parent,false));
    }


    /**
     * Keeps the passed list by reference, not as a copy. When a different list comes in, the old
     * one is cleared first. No notify call is made here, so callers must refresh the view
     * themselves.
     */
    public void refreshData(List<ApprovalDetailsBean.WorkflowBean.OpRecordBean> records) {
        if (this.records != records) this.records.clear();
        this.records = records;
    }

    public void setAvatarOnClickListenter(View.OnClickListener listener) {
        avatarClickListener = listener;
    }

    /**
     * Visible rows show the new label only after they are bound again.
     */
    public void setDocApprovalAndSignature(boolean docApprovalAndSignature) {
        this.docApprovalAndSignature = docApprovalAndSignature;
    }


    /**
     * Holds a row's child views, found once per inflated layout, so each bind only sets values on
     * them.
     */
    public static class ApprovalStepViewHolder extends RecyclerView.ViewHolder {
        View root;
        CircleImageView avatar;
        ImageView signatureImage;
        TextView operateView;
        TextView operatorName;
        TextView operateTime;
        TextView reasonView;
        View topLine;
        View bottomLine;

        ApprovalStepViewHolder(View root) {
            super(root);
            this.root = root;

            avatar = root.findViewById(R.id.img_apply_avatar);
            signatureImage = root.findViewById(R.id.ivSignature);
            operateView = root.findViewById(R.id.tv_operate);
            operatorName = root.findViewById(R.id.tv_operate_name);
            operateTime = root.findViewById(R.id.tv_apply_time);
            reasonView = root.findViewById(R.id.tv_reason);
            topLine = root.findViewById(R.id.line_top);
            bottomLine = root.findViewById(R.id.line_bottom);
            topLine.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
            bottomLine.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        }
    }

}
