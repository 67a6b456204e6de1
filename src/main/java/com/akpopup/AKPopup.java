/*
 * Builds a PopupWindow from a layout resource in a fluent style: the setters only record options,
 * apply() inflates the content and creates the window, and showAtLocation() shows it, calling
 * apply() itself if that has not run yet. Setters called after apply() do not change the window
 * already created. When dimming is on, showAtLocation() adds a tinted ColorDrawable to the overlay
 * of the parent's root view, and clearDim() removes it, both from the window's dismiss listener
 * and from dismiss().
 */
package com.akpopup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Small builder over PopupWindow. With the background dim on, a colour layer is put over the
 * parent window's root view while the popup shows.
 */
public class AKPopup {
    private final Context context;
    private int layoutRes;
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Takes effect only together with focusAndOutsideEnable, because apply() passes the logical
     * AND of the two.
     */
    private boolean outsideTouchable = true;
    /**
     * Passed as the focusable argument of the PopupWindow constructor, and also gates outside
     * touch.
     */
    private boolean focusAndOutsideEnable = true;
    private boolean dimEnable;
    private int dimColor = Color.BLACK;
    /**
     * Opacity of the dim layer, from 0 to 1, scaled to an alpha from 0 to 255; the default 0.7
     * gives (int)(255*0.7) = 178.
     */
    private float dimValue = 0.7f;
    private PopupWindow popupWindow;
    private View contentView;
    /**
     * Set only while a dimmed popup shows; clearDim() sets this and dimDrawable to null, so a
     * later clear finds nothing to remove.
     */
    private ViewGroup dimRoot;
    private ColorDrawable dimDrawable;

    private AKPopup(Context context) {
        this.context = context;
    }

    public static AKPopup create(Context context) {
        return new AKPopup(context);
    }

    public AKPopup setContentView(int layoutRes) {
        this.layoutRes = layoutRes;
        return this;
    }

    public AKPopup setWidth(int px) {
        this.width = px;
        return this;
    }

    public AKPopup setOutsideTouchable(boolean touchable) {
        this.outsideTouchable = touchable;
        return this;
    }

    public AKPopup setFocusAndOutsideEnable(boolean enable) {
        this.focusAndOutsideEnable = enable;
        return this;
    }

    public AKPopup setBackgroundDimEnable(boolean enable) {
        this.dimEnable = enable;
        return this;
    }

    public AKPopup setDimColor(int color) {
        this.dimColor = color;
        return this;
    }

    public AKPopup setDimValue(float value) {
        this.dimValue = value;
        return this;
    }

    public AKPopup apply() {
        // Inflated with no parent, so the layout root gets no layout params from a container; the
        // window height is always WRAP_CONTENT.
        contentView = LayoutInflater.from(context).inflate(layoutRes, null);
        popupWindow = new PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT, focusAndOutsideEnable);
        popupWindow.setOutsideTouchable(outsideTouchable && focusAndOutsideEnable);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Any dismissal, whether by outside touch, back or code, takes the dim layer off.
        popupWindow.setOnDismissListener(this::clearDim);
        return this;
    }

    public View getContentView() {
        return contentView;
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        if (popupWindow == null) {
            apply();
        }
        // The overlay must be hosted by a ViewGroup root; otherwise the popup shows without
        // dimming.
        if (dimEnable && parent.getRootView() instanceof ViewGroup) {
            dimRoot = (ViewGroup) parent.getRootView();
            dimDrawable = new ColorDrawable(dimColor);
            // Bounds come from the root's current size, so the root must already be laid out; a
            // root of size 0 gives an invisible layer.
            dimDrawable.setBounds(0, 0, dimRoot.getWidth(), dimRoot.getHeight());
            dimDrawable.setAlpha((int) (255 * dimValue));
            dimRoot.getOverlay().add(dimDrawable);
        }
        popupWindow.showAtLocation(parent, gravity, x, y);
    }

    private void clearDim() {
        if (dimRoot != null && dimDrawable != null) {
            dimRoot.getOverlay().remove(dimDrawable);
        }
        dimRoot = null;
        dimDrawable = null;
    }

    /**
     * clearDim() runs even when the window is not showing, and runs a second time through the
     * dismiss listener when it is; that second call finds both fields null and only resets them.
     */
    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        clearDim();
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }
}
