/*
 * Shows a title-less dialog whose whole content is one ListView. Callers give it rows and a click
 * handler through setAdapter and setOnItemClickListener, which pass straight to that list. A touch
 * outside the dialog cancels it.
 */
package im.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A dialog holding a one-column menu list.
 */
public class MenuDialog extends Dialog {
    private final ListView listView;

    public MenuDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        listView = new ListView(context);
        setContentView(listView);
        setCanceledOnTouchOutside(true);
    }

    public void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        listView.setOnItemClickListener(l);
    }
}
