/*
 * Draws a bitmap as a background that can be panned and zoomed, clipped to the screen. The
 * constructor and zoom both build a scaled copy of the source bitmap. Each derives the largest pan
 * offsets by comparing the scaled size with the screen width and with seven eighths of the screen
 * height. drawSelf adds drag deltas to offsetX and offsetY, clamps them to the allowed range and
 * draws a screen-sized window of the scaled bitmap at those offsets.
 */
package im.ui.view;

import app.im.utils.Log;
import app.im.utils.ScreenUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;

/**
 * 背景界面
 */
public class ImageBackground {
    private int offsetY = 0;       //  偏移量
    private int offsetX = 0;
    /**
     * These are negative when the scaled image is narrower or shorter than the viewport. drawSelf
     * then allows offsets between this value and zero.
     */
    private int maxOffsetX = 0;    // 背景能移动的最大X
    private int maxOffsetY = 0;    // 背景能移动的最大Y

    private Bitmap sourceBitmap;
    private Bitmap scaledBitmap;

    public ImageBackground(@NonNull Context context, Bitmap bitmap) {
        sourceBitmap = bitmap;
        Matrix matrix = new Matrix();
        matrix.postScale(ImagePreView.scale, ImagePreView.scale);     //固定倍率
        scaledBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(),
                sourceBitmap.getHeight(), matrix, true);
        //由图片宽高 和 屏幕宽高得出能移动最大距离
        maxOffsetY = scaledBitmap.getHeight() - ScreenUtil.screenHeight() * 7 / 8;
        maxOffsetX = scaledBitmap.getWidth() - ScreenUtil.screenWidth();
    }


    /**
     * 绘画
     */
    public void drawSelf(Canvas canvas, float offX, float offY, boolean isInit) {
        // Adding the float deltas to the int offsets truncates the sum toward zero. Example:
        // offsetY 10 plus 0.7 stays 10.
        offsetY += offY;
        offsetX += offX;
        // Fills the whole screen with a default Paint, which is opaque black, before the image is
        // drawn.
        canvas.drawRect(0, 0, ScreenUtil.screenWidth(), ScreenUtil.screenHeight(), new Paint());

        //防止移动过界
        // 当图片的宽度比本身屏幕大的情况
        if (ScreenUtil.screenWidth() < scaledBitmap.getWidth()) {
            if (offsetX < 0) {
                offsetX = 0;
            }
            if (offsetX > maxOffsetX) {
                offsetX = maxOffsetX;
            }
        } else {
            if (offsetX > 0) {
                offsetX = 0;
            }
            if (offsetX < maxOffsetX) {
                offsetX = maxOffsetX;
            }
            if (isInit) {
                // Centring overrides the clamp for this draw. Example: screen width 1080 and image
                // width 800 give maxOffsetX -280 and offsetX -140. The source window then starts
                // 140 pixels left of the image, which places the image in the middle.
                offsetX = -(ScreenUtil.screenWidth() - scaledBitmap.getWidth()) / 2;       //让背景在水平方向得以居中
            }
        }

        // 当图片的高度比本身屏幕大的情况
        if (ScreenUtil.screenHeight() * 7 / 8 < scaledBitmap.getHeight()) {
            if (offsetY < 0) {
                offsetY = 0;
            }
            if (offsetY > maxOffsetY) {
                offsetY = maxOffsetY;
            }
        } else {
            if (offsetY > 0) {
                offsetY = 0;
            }
            if (offsetY < maxOffsetY) {
                offsetY = maxOffsetY;
            }
            if (isInit) {
                offsetY = -(ScreenUtil.screenHeight() - scaledBitmap.getHeight()) / 2;     //  让背景在竖直方向得以居中
            }
        }

        Rect src = new Rect(offsetX, offsetY, offsetX + ScreenUtil.screenWidth(), offsetY + ScreenUtil.screenHeight());
        RectF dst = new RectF(0, 0, ScreenUtil.screenWidth(), ScreenUtil.screenHeight());

        canvas.drawBitmap(scaledBitmap, src, dst, null);
    }

    /**
     * Rebuilds the scaled copy at s times the base scale, always from the unchanged source, so
     * repeated zooms don't compound. It then redraws with no pan delta and centres any axis
     * smaller than the viewport. If createBitmap runs out of memory, the error is logged and the
     * previous scaled bitmap and limits stay in use.
     */
    public void zoom(Canvas canvas, float s) {

        Matrix matrix = new Matrix();
        matrix.postScale(s * ImagePreView.scale, s * ImagePreView.scale);
        try {
            Log.d("ImageBackGround", "width :" + sourceBitmap.getWidth() +
                    " hight :" + sourceBitmap.getHeight() +
                    " matrix :" + matrix);
            scaledBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(),
                    sourceBitmap.getHeight(), matrix, true);
            maxOffsetY = scaledBitmap.getHeight() - ScreenUtil.screenHeight() * 7 / 8;
            maxOffsetX = scaledBitmap.getWidth() - ScreenUtil.screenWidth();
            drawSelf(canvas, 0, 0, true);
        } catch (OutOfMemoryError e) {
            Log.d("ImageBackGround", "OutOfMemoryError :", e);

        } catch (Exception ex){

        }


    }
}
