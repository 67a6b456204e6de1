package im.ui.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Nested list of an approval row: one "field: value" line per entry of the workflow's form
 * data. A click on any line goes to the listener given by setClickListener.
 */
public class ApprovalDetailAdapter extends RecyclerView.Adapter<ApprovalDetailAdapter.DetailViewHolder> {

    private Context context;
    private String workflowdefineid;
    private List<String> keys = new ArrayList<>();
    private List<String> values = new ArrayList<>();
    private View.OnClickListener clickListener;

    /**
     * data is the workflow's form (a Gson LinkedTreeMap keeps the server's field order); null
     * gives an empty list.
     */
    public ApprovalDetailAdapter(Context context, Map data, String workflowdefineid) {
        this.context = context;
        this.workflowdefineid = workflowdefineid;
        if (data != null) {
            for (Object entryObject : data.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObject;
                keys.add(String.valueOf(entry.getKey()));
                values.add(valueText(entry.getValue()));
            }
        }
    }

    /**
     * Whole numbers parsed by Gson as doubles are shown without ".0"; null shows as empty.
     */
    private static String valueText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Double) {
            double d = (Double) value;
            if (d == Math.rint(d) && !Double.isInfinite(d)) {
                return Long.toString((long) d);
            }
        }
        return String.valueOf(value);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public DetailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                context.getResources().getDisplayMetrics());
        textView.setPadding(0, padding, 0, padding);
        return new DetailViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(@NonNull DetailViewHolder holder, int position) {
        holder.textView.setText(keys.get(position) + ": " + values.get(position));
        holder.textView.setTag(workflowdefineid);
        // The listener is read at click time, so one set after binding still applies.
        holder.textView.setOnClickListener(view -> {
            if (clickListener != null) {
                clickListener.onClick(view);
            }
        });
    }

    @Override
    public int getItemCount() {
        return keys.size();
    }

    static class DetailViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        DetailViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView;
        }
    }
}
