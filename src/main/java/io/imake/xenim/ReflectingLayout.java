/*
 * Mirrors a frame layout's drawing into its bottom padding. The gradient mask is rebuilt on every
 * size change. Each draw paints the children normally, then paints them a second time, flipped,
 * into an offscreen layer that the mask fades.
 */
package io.imake.xenim;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Draws its content and, in its bottom padding, a mirrored copy of the content's lower part that
 * fades out.
 */
public class ReflectingLayout extends FrameLayout {

    private final Paint fadePaint = new Paint();

    public ReflectingLayout(Context context) {
        super(context);
        fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    public ReflectingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Alpha runs from 0x80 at the padding's top edge to 0 at the view's bottom, and is clamped
        // outside that range.
        fadePaint.setShader(new LinearGradient(0, h - getPaddingBottom(), 0, h,
                0x80ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int contentBottom = getHeight() - getPaddingBottom();
        if (getPaddingBottom() <= 0 || contentBottom <= 0) {
            return;
        }

        // The layer covers only the padding strip, so the flipped pass is clipped to it. Flipping
        // about contentBottom maps y to 2*contentBottom - y: with height 300 and padding 60,
        // content at y 230 is drawn at y 250.
        int layer = canvas.saveLayer(0, contentBottom, getWidth(), getHeight(), null);
        canvas.save();
        canvas.translate(0, 2 * contentBottom);
        canvas.scale(1, -1);
        super.dispatchDraw(canvas);
        canvas.restore();
        // DST_IN keeps the layer's pixels scaled by the gradient's alpha, which fades the
        // reflection toward the bottom.
        canvas.drawRect(0, contentBottom, getWidth(), getHeight(), fadePaint);
        canvas.restoreToCount(layer);
    }
}
