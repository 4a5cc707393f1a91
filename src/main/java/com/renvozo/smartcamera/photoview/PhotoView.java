package com.renvozo.smartcamera.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.OverScroller;

/**
 * An ImageView whose picture can be zoomed (pinch, double tap) and, when zoomed, moved (drag,
 * fling). The picture starts fitted into the view and centred (whatever scaleType is set) and never
 * leaves an edge gap while it is larger than the view. While the picture's edge is reached the
 * parent (the gallery's ViewPager) gets the drag, so a swipe goes to the next page.
 */
public class PhotoView extends ImageView implements OnGestureListener {

	/**
	 * Zoom is measured against the fitted picture. A pinch stays between MIN and MAX; a double tap
	 * switches between MID and MIN.
	 */
	private static final float MIN_SCALE = 1.0f;
	private static final float MID_SCALE = 2.0f;
	private static final float MAX_SCALE = 3.0f;

	/**
	 * Records which horizontal edges of the picture touch the view's. EDGE_BOTH is also used when
	 * the picture is no wider than the view, or when there is no picture.
	 */
	private static final int EDGE_NONE = -1;
	private static final int EDGE_LEFT = 0;
	private static final int EDGE_RIGHT = 1;
	private static final int EDGE_BOTH = 2;

	/** The picture fitted and centred in the view. */
	private Matrix mBaseMatrix;
	/** The user's zoom and move on top of it. */
	private Matrix mSuppMatrix;
	/**
	 * The base matrix followed by the supplementary one; reused for every draw.
	 */
	private Matrix mDrawMatrix;
	/**
	 * getDisplayRect returns this shared object, so a caller must not keep it across calls.
	 */
	private RectF mDisplayRect;
	private final float[] mMatrixValues = new float[9];
	/**
	 * Starting at EDGE_BOTH lets the parent take a drag before any layout.
	 */
	private int mScrollEdge = EDGE_BOTH;

	private GestureDetector mScaleDragDetector;
	private android.view.GestureDetector mTapDetector;
	private FlingRunnable mCurrentFling;

	public PhotoView(Context pContext) {
		this(pContext, null);
	}

	public PhotoView(Context pContext, AttributeSet pAttrs) {
		this(pContext, pAttrs, 0);
	}

	public PhotoView(Context pContext, AttributeSet pAttrs, int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);
		mBaseMatrix = new Matrix();
		mSuppMatrix = new Matrix();
		mDrawMatrix = new Matrix();
		mDisplayRect = new RectF();
		super.setScaleType(ScaleType.MATRIX);
		mScaleDragDetector = new ScaleDragDetector(pContext);
		mScaleDragDetector.setOnGestureListener(this);
		mTapDetector = new android.view.GestureDetector(pContext, new android.view.GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Zoom in on the tapped point, or back to the fitted picture.
				if (getScale() < MID_SCALE) {
					// Touch points count from the view's corner, but the matrices count from the
					// content area inside the padding, hence the subtraction.
					setScale(MID_SCALE, e.getX() - getPaddingLeft(), e.getY() - getPaddingTop());
				} else {
					setScale(MIN_SCALE, getContentWidth() / 2f, getContentHeight() / 2f);
				}
				return true;
			}
		});
		// The fields exist now, so a picture set during the ImageView constructor is fitted here.
		updateBaseMatrix();
	}

	/**
	 * The view draws through its own matrix; other scale types are not taken.
	 */
	@Override
	public void setScaleType(ScaleType pScaleType) {
		super.setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageDrawable(Drawable pDrawable) {
		super.setImageDrawable(pDrawable);
		// Any new picture is fitted again and the zoom is dropped.
		updateBaseMatrix();
	}

	@Override
	public void setImageResource(int pResId) {
		super.setImageResource(pResId);
		updateBaseMatrix();
	}

	@Override
	public void setImageURI(Uri pUri) {
		super.setImageURI(pUri);
		updateBaseMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateBaseMatrix();
	}

	private int getContentWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int getContentHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	/**
	 * Fits the picture into the view again and drops the user's zoom.
	 */
	private void updateBaseMatrix() {
		// ImageView's constructor sets the drawable before this class's fields exist.
		if (mBaseMatrix == null) {
			return;
		}
		cancelFling();
		// Cancelling the fling first keeps it from moving the new picture.
		mBaseMatrix.reset();
		mSuppMatrix.reset();
		Drawable drawable = getDrawable();
		int drawableWidth = drawable != null ? drawable.getIntrinsicWidth() : 0;
		int drawableHeight = drawable != null ? drawable.getIntrinsicHeight() : 0;
		// Without a picture size or a laid-out view, the base stays the identity. Example: a 4000
		// by 3000 picture in 1000 by 1000 content is scaled by 0.25 to 1000 by 750 and placed 125
		// from the top.
		if (drawableWidth > 0 && drawableHeight > 0 && getContentWidth() > 0 && getContentHeight() > 0) {
			mBaseMatrix.setRectToRect(new RectF(0, 0, drawableWidth, drawableHeight),
					new RectF(0, 0, getContentWidth(), getContentHeight()), Matrix.ScaleToFit.CENTER);
		}
		applyMatrix();
	}

	private void applyMatrix() {
		// The supplementary matrix is corrected before the two are combined, so no drawn frame
		// shows a gap.
		checkBounds();
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		setImageMatrix(mDrawMatrix);
	}

	/**
	 * The user's zoom: 1 is the fitted picture.
	 */
	public float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		// MSCALE_X holds the scale only while the supplementary matrix gets nothing but scales and
		// translations, as it does here.
		return mMatrixValues[Matrix.MSCALE_X];
	}

	private void setScale(float pScale, float pFocusX, float pFocusY) {
		// The factor is relative. Example: going from 1.5 to 2 gives a factor of about 1.33.
		float factor = pScale / getScale();
		mSuppMatrix.postScale(factor, factor, pFocusX, pFocusY);
		applyMatrix();
	}

	/**
	 * Where the picture is drawn, in the view's content area, or null without a picture.
	 */
	private RectF getDisplayRect(Matrix pMatrix) {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return null;
		}
		mDisplayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		pMatrix.mapRect(mDisplayRect);
		return mDisplayRect;
	}

	/**
	 * Moves the picture back so that a picture smaller than the view is centred and a larger one
	 * leaves no gap at its edges; records which edges are reached.
	 */
	private void checkBounds() {
		Matrix matrix = new Matrix(mBaseMatrix);
		matrix.postConcat(mSuppMatrix);
		RectF rect = getDisplayRect(matrix);
		if (rect == null) {
			mScrollEdge = EDGE_BOTH;
			return;
		}
		float height = rect.height();
		float width = rect.width();
		int viewHeight = getContentHeight();
		int viewWidth = getContentWidth();
		float deltaX = 0;
		float deltaY = 0;

		if (height <= viewHeight) {
			// A picture no taller than the view is centred, whatever the drag did.
			deltaY = (viewHeight - height) / 2 - rect.top;
		} else if (rect.top > 0) {
			deltaY = -rect.top;
		} else if (rect.bottom < viewHeight) {
			deltaY = viewHeight - rect.bottom;
		}

		// Only horizontal edges are recorded, since the parent pages sideways.
		if (width <= viewWidth) {
			deltaX = (viewWidth - width) / 2 - rect.left;
			mScrollEdge = EDGE_BOTH;
		} else if (rect.left >= 0) {
			deltaX = -rect.left;
			mScrollEdge = EDGE_LEFT;
		} else if (rect.right <= viewWidth) {
			deltaX = viewWidth - rect.right;
			mScrollEdge = EDGE_RIGHT;
		} else {
			mScrollEdge = EDGE_NONE;
		}
		// The correction is posted into the supplementary matrix, so it stays for later moves.
		mSuppMatrix.postTranslate(deltaX, deltaY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getDrawable() == null) {
			// Without a picture, the plain ImageView handles the touch.
			return super.onTouchEvent(ev);
		}
		ViewParent parent = getParent();
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// The parent gets the drag back in onDrag once the picture's edge is reached.
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
			cancelFling();
		}
		mScaleDragDetector.onTouchEvent(ev);
		mTapDetector.onTouchEvent(ev);
		// Both detectors see every event; returning true keeps the rest of the gesture here.
		return true;
	}

	@Override
	public void onDrag(float dx, float dy) {
		if (mScaleDragDetector.isScaling()) {
			return;
		}
		// The move is then limited by checkBounds inside applyMatrix.
		mSuppMatrix.postTranslate(dx, dy);
		applyMatrix();

		ViewParent parent = getParent();
		if (parent != null) {
			// The finger must move at least a pixel toward the reached edge, so jitter does not
			// hand the drag over. Once the parent takes the drag, this view gets a cancel.
			boolean atEdge = mScrollEdge == EDGE_BOTH || (mScrollEdge == EDGE_LEFT && dx >= 1f)
					|| (mScrollEdge == EDGE_RIGHT && dx <= -1f);
			parent.requestDisallowInterceptTouchEvent(!atEdge);
		}
	}

	@Override
	public void onFling(float startX, float startY, float velocityX, float velocityY) {
		mCurrentFling = new FlingRunnable(getContext());
		// The velocity is cut to whole pixels a second.
		mCurrentFling.fling(getContentWidth(), getContentHeight(), (int) velocityX, (int) velocityY);
		postOnAnimation(mCurrentFling);
	}

	@Override
	public void onScale(float scaleFactor, float focusX, float focusY) {
		float scale = getScale();
		// At a limit the target equals the current scale, and nothing is applied.
		float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * scaleFactor));
		if (target != scale) {
			setScale(target, focusX - getPaddingLeft(), focusY - getPaddingTop());
		}
	}

	private void cancelFling() {
		if (mCurrentFling != null) {
			mCurrentFling.cancel();
			mCurrentFling = null;
		}
	}

	/**
	 * Moves a zoomed picture on after the finger leaves, slowing down, within its edges.
	 */
	private class FlingRunnable implements Runnable {
		private final OverScroller mScroller;
		private int mCurrentX;
		private int mCurrentY;

		FlingRunnable(Context pContext) {
			mScroller = new OverScroller(pContext);
		}

		void cancel() {
			mScroller.forceFinished(true);
		}

		/**
		 * Scroll positions count from the picture's left and top edge to the view's; the finger's
		 * velocity moves them the other way.
		 */
		void fling(int pViewWidth, int pViewHeight, int pVelocityX, int pVelocityY) {
			Matrix matrix = new Matrix(mBaseMatrix);
			matrix.postConcat(mSuppMatrix);
			RectF rect = getDisplayRect(matrix);
			if (rect == null) {
				return;
			}
			// The scroll position is how far the picture's left edge lies left of the view's.
			// Example: left -200, width 1600 and view 1000 give a start of 200 and a range of 0 to
			// 600.
			int startX = Math.round(-rect.left);
			int startY = Math.round(-rect.top);
			int minX = startX;
			int maxX = startX;
			int minY = startY;
			int maxY = startY;
			// On an axis where the picture fits, min and max stay at the start, so that axis does
			// not move.
			if (pViewWidth < rect.width()) {
				minX = 0;
				maxX = Math.round(rect.width() - pViewWidth);
			}
			if (pViewHeight < rect.height()) {
				minY = 0;
				maxY = Math.round(rect.height() - pViewHeight);
			}
			mCurrentX = startX;
			mCurrentY = startY;
			// If neither axis can move, no fling is started.
			if (minX != maxX || minY != maxY) {
				// The velocity is negated: a finger moving right moves the picture right, which
				// lowers the scroll position.
				mScroller.fling(startX, startY, -pVelocityX, -pVelocityY, minX, maxX, minY, maxY);
			}
		}

		@Override
		public void run() {
			if (mScroller.isFinished() || !mScroller.computeScrollOffset()) {
				return;
			}
			int newX = mScroller.getCurrX();
			int newY = mScroller.getCurrY();
			// The scroll delta moves the picture the opposite way, and applyMatrix keeps it inside
			// the edges.
			mSuppMatrix.postTranslate(mCurrentX - newX, mCurrentY - newY);
			applyMatrix();
			mCurrentX = newX;
			mCurrentY = newY;
			// Reposts itself each frame until the scroller finishes or cancel stops it.
			postOnAnimation(this);
		}
	}

	/**
	 * This view's GestureDetector: a drag past the touch slop, a fling when the finger leaves fast
	 * enough (with the finger's velocity in pixels a second), and the pinch through
	 * ScaleGestureDetector. A drag is not reported while a pinch goes on.
	 */
	private static class ScaleDragDetector implements GestureDetector {
		private static final int INVALID_POINTER_ID = -1;

		private final ScaleGestureDetector mScaleDetector;
		private final float mTouchSlop;
		private final float mMinimumVelocity;
		private OnGestureListener mListener;
		private VelocityTracker mVelocityTracker;
		private boolean mIsDragging;
		private float mLastTouchX;
		private float mLastTouchY;
		private int mActivePointerId = INVALID_POINTER_ID;

		ScaleDragDetector(Context pContext) {
			ViewConfiguration configuration = ViewConfiguration.get(pContext);
			mTouchSlop = configuration.getScaledTouchSlop();
			mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
			mScaleDetector = new ScaleGestureDetector(pContext, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					float scaleFactor = detector.getScaleFactor();
					// Returning false tells the detector to keep accumulating movement until a
					// factor is handled.
					if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor)) {
						return false;
					}
					if (mListener != null) {
						mListener.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
					}
					return true;
				}
			});
		}

		@Override
		public boolean isScaling() {
			return mScaleDetector.isInProgress();
		}

		@Override
		public boolean isDragging() {
			return mIsDragging;
		}

		@Override
		public void setOnGestureListener(OnGestureListener listener) {
			mListener = listener;
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			mScaleDetector.onTouchEvent(ev);
			switch (ev.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					mActivePointerId = ev.getPointerId(0);
					mVelocityTracker = VelocityTracker.obtain();
					mVelocityTracker.addMovement(ev);
					mLastTouchX = ev.getX();
					mLastTouchY = ev.getY();
					mIsDragging = false;
					break;
				case MotionEvent.ACTION_MOVE: {
					int index = ev.findPointerIndex(mActivePointerId);
					// The followed pointer may be absent from this event.
					if (index < 0) {
						break;
					}
					float x = ev.getX(index);
					float y = ev.getY(index);
					float dx = x - mLastTouchX;
					float dy = y - mLastTouchY;
					if (!mIsDragging) {
						// Dragging starts once the finger is a touch slop away from the down
						// point; the first dx and dy then include that whole distance.
						mIsDragging = Math.sqrt(dx * dx + dy * dy) >= mTouchSlop;
					}
					if (mIsDragging) {
						if (mListener != null) {
							mListener.onDrag(dx, dy);
						}
						mLastTouchX = x;
						mLastTouchY = y;
					}
					if (mVelocityTracker != null) {
						mVelocityTracker.addMovement(ev);
					}
					break;
				}
				case MotionEvent.ACTION_POINTER_UP: {
					// When the finger followed goes up, the other one is followed.
					int pointerIndex = ev.getActionIndex();
					if (ev.getPointerId(pointerIndex) == mActivePointerId) {
						// The other of the first two pointers becomes the followed one.
						int newIndex = (pointerIndex == 0) ? 1 : 0;
						mActivePointerId = ev.getPointerId(newIndex);
						mLastTouchX = ev.getX(newIndex);
						mLastTouchY = ev.getY(newIndex);
					}
					break;
				}
				case MotionEvent.ACTION_UP:
					if (mIsDragging && mVelocityTracker != null) {
						int index = ev.findPointerIndex(mActivePointerId);
						if (index >= 0) {
							mLastTouchX = ev.getX(index);
							mLastTouchY = ev.getY(index);
						}
						mVelocityTracker.addMovement(ev);
						// 1000 gives velocities in pixels a second.
						mVelocityTracker.computeCurrentVelocity(1000);
						float vX = mVelocityTracker.getXVelocity();
						float vY = mVelocityTracker.getYVelocity();
						// A fling needs either axis to reach the minimum fling velocity.
						if (Math.max(Math.abs(vX), Math.abs(vY)) >= mMinimumVelocity && mListener != null) {
							mListener.onFling(mLastTouchX, mLastTouchY, vX, vY);
						}
					}
					// The tracker is obtained at each down and released at up or cancel.
					recycle();
					break;
				case MotionEvent.ACTION_CANCEL:
					recycle();
					break;
				default:
					break;
			}
			return true;
		}

		private void recycle() {
			mActivePointerId = INVALID_POINTER_ID;
			mIsDragging = false;
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
		}
	}
}
