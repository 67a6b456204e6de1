/*
 * Lists organizations, and each row shows either a checkbox or a member count depending on mode. A
 * boolean array holds the selection for each position. setSelected keeps at most one flag set,
 * records its index in selectedPosition and redraws, and getSelectedOrg returns the organization
 * at that index. Row taps and checkbox taps go to listeners supplied by the caller, which read the
 * organization from the view tag. The checkbox listener can also read the row position from the
 * keyed tag. setData replaces the list and clears the selection.
 */
package im.ui.view;

import ak.im.R;
import ak.im.module.OrganizationBean;
import ak.im.sdk.manager.OrganizationManager;
import app.im.utils.Log;
import app.im.utils.StringUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class OrganizationSelectAdapter extends RecyclerView.Adapter<OrganizationSelectAdapter.OrganizationViewHolder>{
    private String TAG = "OrganizationSelectAdapter";
    /**
     * The constructor and setData copy the given items into this list, so later changes to the
     * caller's list don't show here.
     */
    private ArrayList<OrganizationBean> organizations  =new ArrayList<>();
    private Context context;
    /**
     * 0 shows checkboxes; any other value shows member counts instead.
     */
    private  int mode;
    /**
     * Its length must equal the list size, because onBindViewHolder indexes it by position without
     * a bounds check. The constructor and setData always size it together with the list.
     */
    private boolean[] selectedFlags;//保存选中状态
    private View.OnClickListener itemClickListener;
    private int selectedPosition = -1;//选中状态的位置, -1: 未选中
    private View.OnClickListener checkBoxListener;
    private LayoutInflater inflater;
    public static class OrganizationViewHolder extends RecyclerView.ViewHolder{
        View root;
        TextView name;
        TextView count;
        ImageView checkBox;

        public OrganizationViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            name = itemView.findViewById(R.id.name);
            count = itemView.findViewById(R.id.count);
            checkBox = itemView.findViewById(R.id.checkbox_img);
        }
    }

    public OrganizationSelectAdapter(ArrayList<OrganizationBean> data, Context context, int mode) {
        organizations.addAll(data);
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.mode = mode;
        selectedFlags = new boolean[data.size()];
    }

    @Override
    public int getItemCount() {
        if(organizations == null){
            return 0;
        }else {
            return organizations.size();
        }
    }

    public OrganizationBean getSelectedOrg() {
        // -1 means nothing is selected.
        if(selectedPosition == -1 || organizations == null|| organizations.size() <= selectedPosition){
            Log.w(TAG, "illegal p:"+selectedPosition);
            return null;
        }
        return organizations.get(selectedPosition);
    }

    public boolean isSelected(int position) {
        if(selectedFlags == null){
            Log.w(TAG, "ic_user_selected array is null");
            return false;
        }
        // A position outside the array returns false with a warning instead of throwing.
        if (position >= selectedFlags.length || position < 0) {
            Log.w(TAG, "out the length of ic_user_selected array:"+position);
            return false;
        }else {
            return selectedFlags[position];
        }

    }

    public void setCheckBoxListener(View.OnClickListener l){
        checkBoxListener = l;
    }
    @Override
    public void onBindViewHolder(@NonNull OrganizationViewHolder holder, int position) {
        OrganizationBean organization = organizations.get(position);
        holder.root.setOnClickListener(itemClickListener);
        holder.root.setTag(organization);
        holder.name.setText(organization.mDepartment);
        // The checkbox carries both the organization, as its default tag, and its position under
        // the R.id.checkbox_img key, so its listener can recover the row index.
        holder.checkBox.setTag(organization);
        holder.checkBox.setTag(R.id.checkbox_img,position);

        // 0: 多选模式
        if(mode == 0) {
            holder.count.setText("");
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setOnClickListener(checkBoxListener);
            if(selectedFlags[position]){
                holder.checkBox.setImageResource(R.drawable.content_checkbox_focused);
            }else {
                holder.checkBox.setImageResource(R.drawable.content_checkbox_default);
            }

            // In checkbox mode the count view keeps its space, but it is hidden when
            // OrganizationManager reports no child organizations. Its text was already cleared
            // above, so only its visibility changes here.
            if(OrganizationManager.getInstance().getChildOrgCount(organization.getmId()) == 0){
                holder.count.setVisibility(View.INVISIBLE);
            }else {
                holder.count.setVisibility(View.VISIBLE);
            }
        }else {
            // Any mode other than 0 shows the member count through the x_member format string.
            holder.count.setText(String.format(StringUtils.getString(context,R.string.x_member),organization.mCount));
            //非多选则不显示选中框
            holder.checkBox.setVisibility(View.GONE);
        }
    }
    @NonNull
    @Override
    public OrganizationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.select_org_item,null);
        return  new OrganizationViewHolder(view);
    }

    public void setmItemClickListener(View.OnClickListener l) {
        itemClickListener = l;
    }

    public void setData(ArrayList<OrganizationBean> organizations){
        this.organizations.clear();
        // Selection flags reset to all false, and selectedPosition with them. No notify is issued
        // here.
        selectedFlags = new boolean[organizations.size()];
        selectedPosition = -1;
        this.organizations.addAll(organizations);
    }
    //设置选中状态
    public void setSelected(int pos, boolean selected) {
        if(selectedFlags == null){
            Log.w(TAG, "ic_user_selected array is null");
            return;
        }
        // An out-of-range position is ignored with a warning, and no redraw happens.
        if (pos >= selectedFlags.length || pos < 0) {
            Log.w(TAG, "out the length of ic_user_selected array:"+pos);
            return;
        }else {
            // Selecting one position clears every other flag, so at most one flag is true.
            // Deselecting clears every flag, so selectedPosition goes back to -1.
            int size = selectedFlags.length;
            // Example: flags [true, false, false] become [false, false, true] after setSelected(2,
            // true), with selectedPosition 2. A following setSelected(2, false) gives all false
            // and -1.
            for (int i = 0; i < size; i++) {
                if(i == pos){
                    selectedFlags[i] = selected;
                    selectedPosition = selected ? i : -1;
                }else {
                    selectedFlags[i] = false;
                }

            }
            // Every row rebinds, so cleared checkboxes update as well as the one chosen.
            notifyDataSetChanged();
        }
    }


}
