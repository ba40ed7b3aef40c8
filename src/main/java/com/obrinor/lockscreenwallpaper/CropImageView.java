/*
 * An image view that lets the user drag a rectangle over the shown bitmap, draws it with a white
 * border and a translucent mask outside it, and returns it in view pixel coordinates. Selection
 * works only when WallpaperBitmaps.isWallpaperSettable was true at construction; otherwise touches
 * fall through and nothing extra is drawn. A non-null bitmap seeds a selection after the next
 * layout, and a null bitmap resets the corners to -1 so getSelectedRect returns null. Touch
 * handling reads a Boolean view tag that the owner must set before any touch arrives.
 */
package com.obrinor.lockscreenwallpaper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.obrinor.lockscreenwallpaper.free.R;

import java.io.FileInputStream;
import java.io.IOException;

public class CropImageView extends AppCompatImageView {
    
    interface OnSelectionListener {
        void onSelectionFinished();
    }
    
    /**
     * Fixed at construction; the paints exist only when this is true, so every drawing path checks
     * it first.
     */
    private boolean wallpaperSupported;
    
    /**
     * Corner coordinates in view pixels, with -1 meaning no selection. Start and end may be in
     * either order, because onDraw and getSelectedRect sort them.
     */
    private int startX = -1;
    private int startY = -1;
    private int endX = -1;
    private int endY = -1;
    private Paint borderPaint;
    private Paint overlayPaint;
    /**
     * Controls whether the rectangle is drawn. It is false from ACTION_DOWN until the first move,
     * and after hideSelection.
     */
    private boolean selecting;
    private OnSelectionListener listener;
    
    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }
    
    private void initPaints() {
        wallpaperSupported = WallpaperBitmaps.isWallpaperSettable(getContext());
        if (wallpaperSupported) {
            borderPaint = new Paint();
            borderPaint.setColor(ContextCompat.getColor(this.getContext(), android.R.color.white));
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(10);
            overlayPaint = new Paint();
            overlayPaint.setStyle(Paint.Style.FILL);
            overlayPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.black_translucent));
        }
    }
    
    /**
     * Decodes to the view's size once it is laid out, and otherwise to the screen size. isLocked
     * false selects the non-lock cache and RGB_565. On IOException the current bitmap is kept and
     * the error is logged, and the stream is left open for the caller.
     */
    public void setImageBitmap(final FileInputStream inputStream) {
        try {
            final int viewHeight = getHeight();
            final int viewWidth = getWidth();
            final boolean hasSize = viewHeight > 0 && viewWidth > 0;
            setImageBitmap(hasSize ? WallpaperBitmaps.decodeSampledStream(inputStream, viewWidth, viewHeight, false)
                    : WallpaperBitmaps.decodeWallpaperStream(getContext(), inputStream, false));
        } catch (IOException e) {
            AnalyticsApplication.logMessage("setImageBitmap - Unable to decode down sampled bitmap");
            AnalyticsApplication.logException(e);
        }
    }
    
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        if (wallpaperSupported) {
            if (bitmap != null) {
                // Start with a centered selection once the view has been laid out
                getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        startX = (int) (getWidth() * 0.1);
                        startY = (int) (getHeight() * 0.1);
                        endX = (int) (getWidth() * 0.9);
                        endY = (int) (getHeight() * 0.9);
                        selecting = true;
                        invalidate();
                    }
                });
            } else {
                startX = -1;
                startY = -1;
                endX = -1;
                endY = -1;
            }
        }
    }
    
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tag must hold a Boolean; true means no image, and touches are then left unhandled.
        boolean noImage = (Boolean) getTag();
        if (wallpaperSupported && !noImage) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Events on or beyond an edge, including x or y exactly 0, return false. The last
            // in-bounds move stays as the end point, and an ACTION_UP outside the view never
            // reaches the listener.
            if (x > 0 && y > 0 && x < getWidth() && y < getHeight()) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Hides the rectangle until the first move supplies an end point. Until
                        // then the end is the start, so a tap selects nothing.
                        selecting = false;
                        startX = x;
                        startY = y;
                        endX = x;
                        endY = y;
                        invalidate();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // After the first move, the end point changes only when the finger is more
                        // than 10 px from it on either axis. With the end at (200,300), a move to
                        // (205,308) is ignored, while a move to (212,300) updates it.
                        if (!selecting || Math.abs(x - endX) > 10 || Math.abs(y - endY) > 10) {
                            endX = x;
                            endY = y;
                            invalidate();
                        }
                        selecting = true;
                        // Keeps the parent from taking over the drag; this is released again on up
                        // or cancel.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        getParent().requestDisallowInterceptTouchEvent(false);
                        invalidate();
                        // Called on every in-bounds up or cancel, even after a plain tap that
                        // leaves a zero-size selection.
                        if (listener!=null) {
                            listener.onSelectionFinished();
                        }
                        return true;
                }
            }
        }
        return false;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (wallpaperSupported && selecting) {
            int startXCorrected = Math.min(startX, endX);
            int startYCorrected = Math.min(startY, endY);
            int endXCorrected = Math.max(endX, startX);
            int endYCorrected = Math.max(endY, startY);
            canvas.drawRect(startXCorrected, startYCorrected, endXCorrected, endYCorrected, borderPaint);
            // The four strips are the top at full width, the left below the top, the bottom from
            // the left edge of the selection, and the right between top and bottom. They cover the
            // area outside the selection without overlapping, so the mask has one even shade.
            canvas.drawRect(0, 0, getWidth(), startYCorrected, overlayPaint);
            canvas.drawRect(0, startYCorrected, startXCorrected, getHeight(), overlayPaint);
            canvas.drawRect(startXCorrected, endYCorrected, getWidth(), getHeight(), overlayPaint);
            canvas.drawRect(endXCorrected, startYCorrected, getWidth(), endYCorrected, overlayPaint);
        }
    }
    
    void setSelectionListener(OnSelectionListener listener) {
        this.listener = listener;
    }
    
    void clearSelectionListener() {
        this.listener = null;
    }
    
    /**
     * Only stops drawing; the corners are kept, so getSelectedRect still returns the last
     * rectangle.
     */
    void hideSelection() {
        if (wallpaperSupported) {
            selecting = false;
            invalidate();
        }
    }
    
    /**
     * Returns null while any corner is -1. Otherwise it returns the sorted rectangle, which may be
     * empty after a tap; for example, start (500,400) and end (100,900) give
     * Rect(100,400,500,900).
     */
    Rect getSelectedRect() {
        Rect selectedRect;
        if (startX == -1 || startY == -1 || endX == -1 || endY == -1) {
            selectedRect = null;
        } else {
            // Allow the user to drag the mask in any direction
            int startXCorrected = Math.min(startX, endX);
            int startYCorrected = Math.min(startY, endY);
            int endXCorrected = Math.max(endX, startX);
            int endYCorrected = Math.max(endY, startY);
            selectedRect = new Rect(startXCorrected, startYCorrected, endXCorrected, endYCorrected);
        }
        return selectedRect;
    }
    
    /**
     * Covers the whole view in the same coordinate space as getSelectedRect.
     */
    Rect getEntireRect() {
        return new Rect(0, 0, getWidth(), getHeight());
    }
}
