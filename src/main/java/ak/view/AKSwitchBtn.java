/*
 * Remembers the listener it is given, so that setCheckedImmediatelyNoEvent can detach it, change
 * the state, skip the thumb animation and attach it again.
 */
package ak.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

/**
 * A switch that can also be set from code without animation and without telling its listener.
 */
public class AKSwitchBtn extends SwitchCompat {
    private CompoundButton.OnCheckedChangeListener listener;

    public AKSwitchBtn(Context context) {
        super(context);
    }

    public AKSwitchBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener l) {
        listener = l;
        super.setOnCheckedChangeListener(l);
    }

    public void setCheckedImmediatelyNoEvent(boolean checked) {
        // Without detaching the listener, setChecked would fire it, and a refresh from code would
        // look like a user toggle.
        super.setOnCheckedChangeListener(null);
        setChecked(checked);
        jumpDrawablesToCurrentState();
        super.setOnCheckedChangeListener(listener);
    }
}
