/*
 * Inflates layout activity_set_group_storage_day and holds its back control, storage-days input,
 * save button and hint view, each found once by id in the private constructor.
 */
package databinding;

import ak.im.R;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

/**
 * View binding of layout activity_set_group_storage_day.
 */
public final class ActivitySetGroupStorageDayBinding {
    private final View rootView;
    /** back */
    public final View tvTitleBack;
    /** storage days input */
    public final EditText etStorageDays;
    /** save */
    public final View btnSave;
    /** hint shown for storage set type 0 */
    public final View tvStorageDayHint;

    /**
     * findViewById returns null for an id that is missing from the layout, so such a field would
     * be null rather than causing a failure here.
     */
    private ActivitySetGroupStorageDayBinding(View root) {
        rootView = root;
        tvTitleBack = root.findViewById(R.id.tv_title_back);
        etStorageDays = root.findViewById(R.id.et_storage_days);
        btnSave = root.findViewById(R.id.btn_save);
        tvStorageDayHint = root.findViewById(R.id.tv_storage_day_hint);
    }

    /**
     * Inflated with no parent and attachToRoot set to false, so callers must attach getRoot()
     * themselves.
     */
    public static ActivitySetGroupStorageDayBinding inflate(LayoutInflater inflater) {
        return new ActivitySetGroupStorageDayBinding(inflater.inflate(R.layout.activity_set_group_storage_day, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
