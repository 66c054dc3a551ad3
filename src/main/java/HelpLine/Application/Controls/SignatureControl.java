/*
 * A touch-drawn signature view. onTouchEvent adds each finger position, including the points
 * batched into a move event, to a single Path. onDraw strokes that path with a round, black paint.
 * getBase64Image renders the view to a PNG. isEmpty tracks whether anything has been drawn, and
 * the listener hears only two things: the first touch after the view was empty, and every call to
 * clear.
 */
package HelpLine.Application.Controls;

import HelpLine.Application.Events.SignatureTouchListener;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;

/**
 * A view the user draws a signature on with a finger or stylus. The line width scales with the
 * screen density.
 */
public class SignatureControl extends View {

    /**
     * The width is in dp; the constructor multiplies it by the density it is given, so a density
     * of 2.0 gives a 6 px line.
     */
    private static final float STROKE_WIDTH_DP = 3f;

    private final Paint paint = new Paint();
    private final Path path = new Path();
    /**
     * Starts true and turns false on the first handled touch; only clear sets it back to true.
     * While it is true, getBase64Image returns null.
     */
    private boolean isEmpty = true;
    private SignatureTouchListener listener;

    public SignatureControl(Context context, AttributeSet attrs, float density) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(STROKE_WIDTH_DP * density);
    }

    public void setOnSignatureTouchListener(SignatureTouchListener listener) {
        this.listener = listener;
    }

    public void clear() {
        path.reset();
        isEmpty = true;
        // Redraws the now blank view; the listener is then told with isEmpty true.
        invalidate();
        notifyListener();
    }

    /**
     * Renders the drawing at the container's size as a PNG and returns it in base64 (no line
     * breaks). Returns null when nothing is drawn.
     */
    public String getBase64Image(ViewGroup container) {
        if (isEmpty) {
            return null;
        }

        int width = container.getWidth();
        int height = container.getHeight();
        // A container that has not been laid out yet reports a zero size, and Bitmap.createBitmap
        // throws on a zero width or height.
        if (width <= 0 || height <= 0) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Draws this view, background and path, into a bitmap the size of the container, not the
        // size of this view.
        draw(canvas);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        // The PNG bytes are already in the stream, so the bitmap's pixels can be freed before
        // encoding.
        bitmap.recycle();
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                // A tap without moving still leaves a dot.
                path.lineTo(x + 0.1f, y + 0.1f);
                break;
            case MotionEvent.ACTION_MOVE:
                // A move event can carry several earlier positions; adding them keeps fast strokes
                // smooth rather than joining only the reported points.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                break;
            default:
                // Any other action, such as a cancel, is not consumed and leaves isEmpty and the
                // path unchanged.
                return false;
        }

        // The listener is told only on the switch from empty to drawn, not on every stroke.
        boolean wasEmpty = isEmpty;
        isEmpty = false;
        invalidate();
        if (wasEmpty) {
            notifyListener();
        }
        // Returning true for the down event makes the view receive the move and up events that
        // follow.
        return true;
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onSignaturePathUpdated(isEmpty);
        }
    }
}
