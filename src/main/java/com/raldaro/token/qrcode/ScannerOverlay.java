/*
 * Custom ViewGroup that cuts a transparent scanning window in its centre and animates a horizontal
 * line moving up and down inside it. The box size (in dp), line colour, line width and speed come
 * from XML attributes, with resource values as fallbacks. onSizeChanged centres the window and
 * resets the line to its top. Each onDraw clears the window, moves the line by scanSpeed pixels
 * and calls invalidate, so the view redraws continuously.
 */
package com.raldaro.token.qrcode;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.raldaro.token.R;

public class ScannerOverlay extends ViewGroup {

    /**
     * Kept in dp and converted with dpToPx each time they are used.
     */
    private int boxWidth;
    private int boxHeight;

    private int scanSpeed;
    private int lineColor;
    private int lineWidth;
    /**
     * While true the line's y decreases each frame, so it moves up the screen.
     */
    private boolean scanningDown;
    private float frameLeft;
    private float frameTop ;
    private float scanLineY;

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    public ScannerOverlay(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // CLEAR erases the rectangle to transparent pixels, so whatever lies beneath this view
        // shows through; zero corner radii make it a plain rectangle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        RectF rect = new RectF(frameLeft, frameTop, frameLeft + dpToPx(boxWidth), frameTop + dpToPx(boxHeight));
        canvas.drawRoundRect(rect, 0, 0, paint);

        // Paint for the scan line
        Paint scanLinePaint = new Paint();
        scanLinePaint.setColor(lineColor);
        scanLinePaint.setStrokeWidth(lineWidth);

        // Example with frameTop 100, a 200 px box and speed 5: the line grows from 100 until it
        // reaches 305, turns and shrinks until it is exactly 105, then grows again. The top turn
        // needs that exact value.
        if (scanLineY >= frameTop + dpToPx(boxHeight) + scanSpeed) {
            scanningDown = true;
        } else if (scanLineY == frameTop + scanSpeed) {
            scanningDown = false;
        }
        if (scanningDown) {
            scanLineY -= scanSpeed;
        } else {
            scanLineY += scanSpeed;
        }

        canvas.drawLine(frameLeft, scanLineY, frameLeft + dpToPx(boxWidth), scanLineY,
                scanLinePaint);

        // Invalidating from inside onDraw schedules the next frame, which is what drives the
        // animation.
        invalidate();
    }

    @Override
    protected void onMeasure(int w, int h) {
        setMeasuredDimension(w, h);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {}

    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
        // The integer subtraction and division truncate before the float store: width 1080 with a
        // 601 px box gives 239.
        frameLeft = (width - dpToPx(boxWidth)) / 2;
        frameTop = (height - dpToPx(boxHeight)) / 2;
        scanLineY = frameTop;
        super.onSizeChanged(width, height, oldwidth, oldheight);
    }

    public int dpToPx(int dp) {
        float densityDpi = getResources().getDisplayMetrics().densityDpi;
        // DENSITY_DEFAULT is 160, so at 480 dpi the factor is 3.0 and 200 dp becomes 600 px.
        float temp = (densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        float px = dp * temp;
        return Math.round(px);
    }

    public ScannerOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A ViewGroup skips onDraw unless told otherwise.
        setWillNotDraw(false);
        // The TypedArray must be recycled after reading, as done below.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.scanner_overlay, 0, 0);
        boxWidth = a.getInteger(R.styleable.scanner_overlay_box_width, getResources().getInteger(R.integer.box_width));
        boxHeight = a.getInteger(R.styleable.scanner_overlay_box_height, getResources().getInteger(R.integer.box_height));
        lineColor = a.getColor(R.styleable.scanner_overlay_line_color, ContextCompat.getColor(context, R.color.primary_text));
        lineWidth = a.getInteger(R.styleable.scanner_overlay_line_width, getResources().getInteger(R.integer.scan_line_width));
        scanSpeed = a.getInteger(R.styleable.scanner_overlay_scanner_speed, getResources().getInteger(R.integer.scan_line_width));
        a.recycle();
    }
}
