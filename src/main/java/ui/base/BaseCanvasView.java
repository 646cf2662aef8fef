package ui.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the views that draw on their own canvas: keeps the context and clears a canvas between
 * frames.
 */
public class BaseCanvasView extends View {
    public Context mContext;

    public BaseCanvasView(Context context) {
        this(context, null);
    }

    public BaseCanvasView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseCanvasView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    /**
     * Erases every pixel of the canvas to transparent.
     */
    public void clearCanvas(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }
}
