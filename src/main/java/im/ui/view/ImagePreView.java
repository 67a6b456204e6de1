package im.ui.view;

import app.im.utils.ScreenUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Full-screen picture that can be dragged and pinched. The picture is an ImageBackground, which
 * scales the bitmap by {@link #scale} (the factor that fits its width to the screen) times the
 * current zoom.
 */
public class ImagePreView extends View {

    /**
     * Base fit factor of the shown bitmap: screen width / bitmap width, set by setImageBitmap.
     */
    public static float scale = 1f;

    private ImageBackground background;
    private boolean needInit = true;
    private float lastX;
    private float lastY;
    private float dragX;
    private float dragY;
    private float zoom = 1f;
    private float zoomNow = 1f;
    private boolean zoomChanged;
    private float startDistance;

    public ImagePreView(Context context) {
        super(context);
    }

    public ImagePreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImagePreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows bitmap fitted to the screen width and centred; null clears the view.
     */
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() <= 0) {
            background = null;
        } else {
            int screenWidth = ScreenUtil.screenWidth();
            scale = screenWidth > 0 ? (float) screenWidth / bitmap.getWidth() : 1f;
            background = new ImageBackground(getContext(), bitmap);
        }
        needInit = true;
        zoom = 1f;
        zoomNow = 1f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (background == null) {
            return;
        }
        if (zoomChanged) {
            zoomChanged = false;
            background.zoom(canvas, zoomNow);
        } else {
            // The background offset is the bitmap pixel at the view's corner, so it moves
            // against the finger.
            background.drawSelf(canvas, -dragX, -dragY, needInit);
        }
        needInit = false;
        dragX = 0;
        dragY = 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = distance(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2 && startDistance > 0) {
                    float newZoom = zoom * distance(event) / startDistance;
                    zoomNow = Math.max(1f, Math.min(4f, newZoom));
                    zoomChanged = true;
                } else {
                    dragX += event.getX() - lastX;
                    dragY += event.getY() - lastY;
                    lastX = event.getX();
                    lastY = event.getY();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                zoom = zoomNow;
                startDistance = 0;
                // Dragging goes on with the finger that stays down.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private static float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
