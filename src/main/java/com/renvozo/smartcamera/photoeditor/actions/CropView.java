/*
 * Draws a crop rectangle over the photo shown by a PhotoView and lets a drag change it, keeping
 * the rectangle in cropBounds as fractions of the photo and turning it into view pixels on every
 * draw and touch through getPhotoRect and getCropRect. On a touch down, edgesAt picks the edges to
 * move. Each move turns the finger's pixel delta into fractions, applies it in moveEdges, redraws
 * and reports the bounds with updateCropFilter false. Lifting or cancelling after a move reports
 * them once more with true. Until setPhotoView gives a photo, the view draws nothing and takes no
 * touches.
 */
package com.renvozo.smartcamera.photoeditor.actions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renvozo.smartcamera.R;
import com.renvozo.smartcamera.photoeditor.PhotoView;

/**
 * Crop rectangle drawn over the PhotoView. Dragging near an edge or corner moves that edge or
 * corner, dragging inside moves the whole rectangle. Bounds are fractions of the photo.
 */
public class CropView extends View {

    public interface OnCropChangeListener {

        /**
         * updateCropFilter is false while a drag goes on and true once it ends with a change.
         */
        void onCropChanged(RectF cropBounds, boolean updateCropFilter);
    }

    /**
     * Bit flags combined in movingEdges: a corner grab sets one horizontal and one vertical bit,
     * e.g. top-left is MOVE_LEFT | MOVE_TOP = 3, while MOVE_BLOCK is only ever set alone.
     */
    private static final int MOVE_LEFT = 1;
    private static final int MOVE_TOP = 2;
    private static final int MOVE_RIGHT = 4;
    private static final int MOVE_BOTTOM = 8;
    private static final int MOVE_BLOCK = 16;

    /**
     * Starts as the whole photo; drawing, touch handling and the listener all read this one
     * object.
     */
    private final RectF cropBounds = new RectF(0, 0, 1, 1);

    /**
     * Serves three roles: the grab distance around an edge, the smallest crop size in pixels, and
     * twice the side of a corner handle.
     */
    private final float indicatorSize;

    private final Paint shadePaint = new Paint();

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint indicatorPaint = new Paint();

    private PhotoView photoView;

    private OnCropChangeListener listener;

    /**
     * Fixed at touch down for the whole gesture; 0 means the gesture grabbed nothing.
     */
    private int movingEdges;

    /**
     * Lets a tap that never moved end without a final notification.
     */
    private boolean moved;

    private float lastX, lastY;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        indicatorSize = getResources().getDimension(R.dimen.crop_indicator_size);
        // Translucent black laid over the photo outside the crop.
        shadePaint.setColor(0x99000000);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        // At least 2 px; e.g. indicatorSize 36 gives a 3 px stroke.
        borderPaint.setStrokeWidth(Math.max(2, indicatorSize / 12));
        indicatorPaint.setColor(Color.WHITE);
    }

    public void setPhotoView(PhotoView photoView) {
        this.photoView = photoView;
        invalidate();
    }

    public void setOnCropChangeListener(OnCropChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the rectangle without telling the listener.
     */
    public void setCropBounds(RectF bounds) {
        // The values are taken as given; clamping happens only while dragging.
        cropBounds.set(bounds);
        invalidate();
    }

    /**
     * The photo's place in this view; the PhotoView may sit at another offset in the same parent.
     */
    private RectF getPhotoRect() {
        if (photoView == null) {
            // An empty rectangle makes onDraw draw nothing and onTouchEvent refuse the touch.
            return new RectF();
        }
        RectF rect = photoView.getPhotoBounds();
        // E.g. PhotoView at left 0 and this view at left 20 moves the rectangle 20 px left, into
        // this view's coordinates.
        rect.offset(photoView.getLeft() - getLeft(), photoView.getTop() - getTop());
        return rect;
    }

    private RectF getCropRect(RectF photo) {
        // E.g. photo from x 100 to 500 (400 wide) and cropBounds.left 0.25 gives a crop left of
        // 200.
        return new RectF(photo.left + cropBounds.left * photo.width(),
                photo.top + cropBounds.top * photo.height(),
                photo.left + cropBounds.right * photo.width(),
                photo.top + cropBounds.bottom * photo.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF photo = getPhotoRect();
        if (photo.isEmpty()) {
            return;
        }
        RectF crop = getCropRect(photo);
        // Top and bottom bands span the photo's full width, side bands only the crop's height, so
        // no area is shaded twice.
        canvas.drawRect(photo.left, photo.top, photo.right, crop.top, shadePaint);
        canvas.drawRect(photo.left, crop.bottom, photo.right, photo.bottom, shadePaint);
        canvas.drawRect(photo.left, crop.top, crop.left, crop.bottom, shadePaint);
        canvas.drawRect(crop.right, crop.top, photo.right, crop.bottom, shadePaint);
        // Border after the shade so it lies on top of it.
        canvas.drawRect(crop, borderPaint);

        float half = indicatorSize / 4;
        float[] xs = {crop.left, crop.right};
        float[] ys = {crop.top, crop.bottom};
        for (float x : xs) {
            for (float y : ys) {
                canvas.drawRect(x - half, y - half, x + half, y + half, indicatorPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        RectF photo = getPhotoRect();
        if (photo.isEmpty()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            movingEdges = edgesAt(getCropRect(photo), x, y);
            moved = false;
            lastX = x;
            lastY = y;
            // Returning false leaves the rest of this gesture to other views, so touches outside
            // the crop don't reach this view.
            return movingEdges != 0;
        case MotionEvent.ACTION_MOVE:
            if (movingEdges != 0) {
                // Pixel deltas become fractions: on a 400 px wide photo, a 40 px move gives dx
                // 0.1, and the minimum width is indicatorSize / 400.
                moveEdges((x - lastX) / photo.width(), (y - lastY) / photo.height(),
                        indicatorSize / photo.width(), indicatorSize / photo.height());
                // Updated only after applying, so each move uses the delta since the previous
                // event.
                lastX = x;
                lastY = y;
                moved = true;
                invalidate();
                notifyChanged(false);
            }
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (movingEdges != 0 && moved) {
                notifyChanged(true);
            }
            // Cleared so moves arriving after the gesture ends change nothing.
            movingEdges = 0;
            return true;
        default:
            return true;
        }
    }

    /**
     * An edge within indicatorSize of the touch is grabbed (the nearer one of each pair); a touch
     * inside the rectangle away from the edges grabs it whole.
     */
    private int edgesAt(RectF crop, float x, float y) {
        int edges = 0;
        // The touch must lie along an edge's length, widened by indicatorSize, for that edge to be
        // grabbed.
        boolean besideY = y >= crop.top - indicatorSize && y <= crop.bottom + indicatorSize;
        boolean besideX = x >= crop.left - indicatorSize && x <= crop.right + indicatorSize;
        float toLeft = Math.abs(x - crop.left);
        float toRight = Math.abs(x - crop.right);
        float toTop = Math.abs(y - crop.top);
        float toBottom = Math.abs(y - crop.bottom);
        if (besideY && Math.min(toLeft, toRight) <= indicatorSize) {
            // On a tie, e.g. a very narrow crop, the left edge wins.
            edges |= (toLeft <= toRight) ? MOVE_LEFT : MOVE_RIGHT;
        }
        if (besideX && Math.min(toTop, toBottom) <= indicatorSize) {
            edges |= (toTop <= toBottom) ? MOVE_TOP : MOVE_BOTTOM;
        }
        // Edges take priority over moving the whole rectangle.
        if (edges == 0 && crop.contains(x, y)) {
            edges = MOVE_BLOCK;
        }
        return edges;
    }

    /**
     * Keeps the rectangle inside the photo and at least minWidth by minHeight.
     */
    private void moveEdges(float dx, float dy, float minWidth, float minHeight) {
        RectF b = cropBounds;
        if (movingEdges == MOVE_BLOCK) {
            // The offset is clamped so the rectangle keeps its size and stays within 0..1; e.g.
            // left 0.1 with dx -0.3 moves by -0.1.
            b.offset(clamp(dx, -b.left, 1 - b.right), clamp(dy, -b.top, 1 - b.bottom));
            return;
        }
        if ((movingEdges & MOVE_LEFT) != 0) {
            // E.g. right 0.5, minWidth 0.09, left + dx 0.45 ends at 0.41.
            b.left = clamp(b.left + dx, 0, b.right - minWidth);
        }
        if ((movingEdges & MOVE_RIGHT) != 0) {
            // edgesAt sets only one of left and right, so these two clamps never both apply.
            b.right = clamp(b.right + dx, b.left + minWidth, 1);
        }
        if ((movingEdges & MOVE_TOP) != 0) {
            b.top = clamp(b.top + dy, 0, b.bottom - minHeight);
        }
        if ((movingEdges & MOVE_BOTTOM) != 0) {
            b.bottom = clamp(b.bottom + dy, b.top + minHeight, 1);
        }
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private void notifyChanged(boolean updateCropFilter) {
        if (listener != null) {
            // A copy, so later drags don't change a rectangle the listener keeps.
            listener.onCropChanged(new RectF(cropBounds), updateCropFilter);
        }
    }
}
