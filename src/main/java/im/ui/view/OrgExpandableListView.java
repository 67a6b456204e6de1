/*
 * Adds nothing to ExpandableListView. Its three constructors only pass their arguments on, so it
 * can be built from code, from layout XML, or with a default style attribute.
 */
package im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * Expandable list of the organization screens (rows come from SecondLevelOrgAdapter).
 */
public class OrgExpandableListView extends ExpandableListView {

    public OrgExpandableListView(Context context) {
        super(context);
    }

    public OrgExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrgExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
