/*
 * Shows adapter items in a row that scrolls sideways, with a view only for each item that is on
 * screen. mFirstPosition and mFirstLeft fix where the first child sits in content coordinates, and
 * mNextX is the scroll offset the next layout shows. Drags add to mNextX and flings start
 * mScroller, and both then request a layout. onLayout clamps the offset to 0..mMaxX, removes
 * children that have left the viewport, fills the gaps from the adapter and positions the
 * children. Removed children go into mRecycled and come back to getView as convertView, and mMaxX
 * stays unbounded until the last item has been attached.
 */
package com.renvozo.smartcamera.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.renvozo.smartcamera.R;

import java.util.LinkedList;

/**
 * A list that lays its items out from left to right and scrolls sideways (drag and fling). Only the
 * visible items are views; the ones scrolled out are handed back to the adapter as convertView.
 * From its styleable: android:listSelector is drawn behind the pressed item (over it with
 * android:drawSelectorOnTop), and with android:choiceMode singleChoice the last clicked item is
 * kept activated.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	/**
	 * onScrollStateChanged fires only when the state really changes. onScroll fires at the end of
	 * every layout pass with adapter positions.
	 */
	public interface OnScrollListener {
		int SCROLL_STATE_IDLE = 0;
		int SCROLL_STATE_TOUCH_SCROLL = 1;
		int SCROLL_STATE_FLING = 2;

		void onScrollStateChanged(HorizontalListView view, int scrollState);

		void onScroll(HorizontalListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	/**
	 * Compared with mChoiceMode, the raw integer read from android:choiceMode. Any other value,
	 * including the default 0, leaves every child unactivated.
	 */
	private static final int CHOICE_MODE_SINGLE = 1;

	private ListAdapter mAdapter;
	/** Adapter position of the first child, and its left edge in content coordinates. */
	private int mFirstPosition = 0;
	private int mFirstLeft = 0;
	/** Scroll offset of the content to show at the next layout, and its limit. */
	private int mNextX = 0;
	/**
	 * Stays Integer.MAX_VALUE until a layout has attached the last adapter item, so until then
	 * dragging right is bounded only by the adapter running out of items.
	 */
	private int mMaxX = Integer.MAX_VALUE;
	/**
	 * Set by the data observer and consumed once at the top of onLayout, which then rebinds all
	 * children.
	 */
	private boolean mDataChanged = false;
	/**
	 * FIFO pool. poll returns null when it is empty, so getView then receives a null convertView.
	 */
	private final LinkedList<View> mRecycled = new LinkedList<View>();
	private Scroller mScroller;
	private GestureDetector mGesture;
	private OnScrollListener mOnScrollListener;
	private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

	private Drawable mSelector;
	private boolean mDrawSelectorOnTop;
	private int mChoiceMode;
	/**
	 * Adapter position of the activated item, or INVALID_POSITION. It is dropped by reset and,
	 * after a data change, when it is beyond the new count.
	 */
	private int mCheckedPosition = INVALID_POSITION;
	/**
	 * Child currently shown pressed, around which dispatchDraw places the selector. It is nulled
	 * whenever all children are recycled.
	 */
	private View mPressedChild;
	private final Rect mSelectorRect = new Rect();

	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Only marks the data as changed, so the next layout rebinds from the same first
			// position and the scroll offset is kept.
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			// An invalidated data set starts over at position 0 and offset 0, with no checked
			// item.
			reset();
			requestLayout();
		}
	};

	/**
	 * Posted from onLayout while the scroller runs, so each frame of a fling gets another layout
	 * pass that reads the scroller's next x.
	 */
	private Runnable mRequestLayout = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	public HorizontalListView(Context pContext) {
		this(pContext, null);
	}

	public HorizontalListView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		TypedArray a = pContext.obtainStyledAttributes(pAttrs, R.styleable.HorizontalListView);
		mSelector = a.getDrawable(R.styleable.HorizontalListView_android_listSelector);
		mDrawSelectorOnTop = a.getBoolean(R.styleable.HorizontalListView_android_drawSelectorOnTop, false);
		mChoiceMode = a.getInt(R.styleable.HorizontalListView_android_choiceMode, 0);
		a.recycle();
		if (mSelector != null) {
			// With the callback set, the selector can invalidate this view, and verifyDrawable
			// accepts it as one of its own.
			mSelector.setCallback(this);
		}
		setWillNotDraw(false);
		mScroller = new Scroller(pContext);
		mGesture = new GestureDetector(pContext, mGestureListener);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter pAdapter) {
		// The old adapter's observer is removed so that its later changes no longer trigger
		// layouts here.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = pAdapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		reset();
		// reset has just put the old children into the pool. Clearing the pool keeps the old
		// adapter's views from being passed to the new adapter as convertView.
		mRecycled.clear();
		requestLayout();
	}

	public void setOnScrollListener(OnScrollListener pListener) {
		mOnScrollListener = pListener;
	}

	/**
	 * This list keeps no selected item (the adapter marks its chosen one).
	 */
	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int pPosition) {
	}

	@Override
	public int getFirstVisiblePosition() {
		return mFirstPosition;
	}

	@Override
	public int getLastVisiblePosition() {
		// With no children this gives mFirstPosition - 1, so the fill loop in onLayout asks for
		// mFirstPosition next.
		return mFirstPosition + getChildCount() - 1;
	}

	/**
	 * Also clears mDataChanged so onLayout does not rebind a second time, and stops any fling so
	 * it cannot move the offset away from 0.
	 */
	private void reset() {
		recycleChildren();
		mFirstPosition = 0;
		mFirstLeft = 0;
		mNextX = 0;
		mMaxX = Integer.MAX_VALUE;
		mCheckedPosition = INVALID_POSITION;
		mDataChanged = false;
		mScroller.forceFinished(true);
	}

	/**
	 * Pools children in index order, then detaches them all without requesting another layout.
	 */
	private void recycleChildren() {
		for (int i = 0; i < getChildCount(); i++) {
			mRecycled.offer(getChildAt(i));
		}
		removeAllViewsInLayout();
		mPressedChild = null;
	}

	/**
	 * Repeated calls with the same state notify nothing, so a drag gives a single TOUCH_SCROLL
	 * callback.
	 */
	private void reportScrollState(int pState) {
		if (pState != mScrollState) {
			mScrollState = pState;
			if (mOnScrollListener != null) {
				mOnScrollListener.onScrollStateChanged(this, pState);
			}
		}
	}

	/**
	 * Without an exact height the list is as high as its first item.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// Binds position 0 into a pooled view and measures it with pHeight -1, then returns the
		// view to the pool for the layout to reuse. For example, a 48 px item with 4 px padding
		// above and below gives 56, cut to 50 under AT_MOST 50.
		if (heightMode != MeasureSpec.EXACTLY && mAdapter != null && mAdapter.getCount() > 0) {
			View child = mAdapter.getView(0, mRecycled.poll(), this);
			measureItem(child, getItemParams(child), -1);
			mRecycled.offer(child);
			int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
			setMeasuredDimension(getMeasuredWidth(), height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			return;
		}
		int count = mAdapter.getCount();
		if (mDataChanged) {
			// The items are bound again from the same first position, where it still exists.
			recycleChildren();
			// The rebound items may have other widths, so the old limit no longer holds until the
			// last item is seen again.
			mMaxX = Integer.MAX_VALUE;
			if (mFirstPosition >= count) {
				mFirstPosition = 0;
				mFirstLeft = 0;
			}
			if (mCheckedPosition >= count) {
				mCheckedPosition = INVALID_POSITION;
			}
			mDataChanged = false;
		}

		if (mScroller.computeScrollOffset()) {
			// While a fling runs, its position replaces whatever offset drags left in mNextX.
			mNextX = mScroller.getCurrX();
		}
		if (mNextX < 0) {
			mNextX = 0;
			// Stopping the scroller at either end ends the fling, so the FLING state turns IDLE at
			// the bottom of this pass.
			mScroller.forceFinished(true);
		}
		if (mNextX > mMaxX) {
			mNextX = mMaxX;
			mScroller.forceFinished(true);
		}

		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewLeft = mNextX;
		int viewRight = mNextX + width;

		// Drop the children scrolled out on either side.
		while (getChildCount() > 0 && mFirstLeft + getChildAt(0).getMeasuredWidth() <= viewLeft) {
			View child = getChildAt(0);
			// Advancing the anchor by the removed width keeps mFirstLeft at the left edge of
			// whichever child is now first. For example, with mFirstLeft 0, 100 px children and
			// viewLeft 250, two children go, mFirstLeft becomes 200 and mFirstPosition grows by 2.
			mFirstLeft += child.getMeasuredWidth();
			mFirstPosition++;
			removeViewInLayout(child);
			mRecycled.offer(child);
		}
		while (getChildCount() > 0 && contentRight() - getChildAt(getChildCount() - 1).getMeasuredWidth() >= viewRight) {
			// The last child is off screen when its left edge, contentRight minus its width, is at
			// or past viewRight. mFirstLeft stays as it is because it tracks only the left end.
			View child = getChildAt(getChildCount() - 1);
			removeViewInLayout(child);
			mRecycled.offer(child);
		}

		// After a rebind, or when every child has scrolled out, the row restarts with one child
		// for mFirstPosition placed at mFirstLeft.
		if (getChildCount() == 0 && mFirstPosition < count) {
			addChild(mFirstPosition, -1);
		}
		// Fill to the left, then to the right.
		while (getChildCount() > 0 && mFirstLeft > viewLeft && mFirstPosition > 0) {
			// Each step prepends at index 0 and moves mFirstLeft left by the new child's measured
			// width. It stops at position 0.
			mFirstPosition--;
			View child = addChild(mFirstPosition, 0);
			mFirstLeft -= child.getMeasuredWidth();
		}
		while (getChildCount() > 0 && contentRight() < viewRight && getLastVisiblePosition() < count - 1) {
			// Appends until the content reaches the viewport's right edge or the adapter has no
			// more items.
			addChild(getLastVisiblePosition() + 1, -1);
		}
		// A far jump to the right can leave added children wholly on the left.
		while (getChildCount() > 1 && mFirstLeft + getChildAt(0).getMeasuredWidth() <= viewLeft) {
			View child = getChildAt(0);
			// Unlike the first removal loop this one leaves the last child attached, so the row is
			// never emptied here.
			mFirstLeft += child.getMeasuredWidth();
			mFirstPosition++;
			removeViewInLayout(child);
			mRecycled.offer(child);
		}
		if (getChildCount() > 0 && getLastVisiblePosition() == count - 1) {
			// For example, content ending at 1000 with a 300 px inner width gives mMaxX 700, and
			// content narrower than the viewport gives 0. The clamp above uses the new limit from
			// the next pass on.
			mMaxX = Math.max(0, contentRight() - width);
		}

		// Content x maps to view x through the offset and the left padding. For example, padding
		// 10, mFirstLeft 200 and mNextX 250 put the first child at -40.
		int childLeft = getPaddingLeft() + mFirstLeft - mNextX;
		int childTop = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int childWidth = child.getMeasuredWidth();
			child.layout(childLeft, childTop, childLeft + childWidth, childTop + child.getMeasuredHeight());
			// Applied on every pass because a recycled view may carry the activated state from the
			// position it showed before.
			child.setActivated(mChoiceMode == CHOICE_MODE_SINGLE && mFirstPosition + i == mCheckedPosition);
			childLeft += childWidth;
		}

		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(this, mFirstPosition, getChildCount(), count);
		}
		if (!mScroller.isFinished()) {
			// Keeps the fling moving one frame per layout. Once the scroller is done, a FLING
			// state is reported as IDLE.
			post(mRequestLayout);
		} else if (mScrollState == OnScrollListener.SCROLL_STATE_FLING) {
			reportScrollState(OnScrollListener.SCROLL_STATE_IDLE);
		}
	}

	/**
	 * Sums the children's measured widths on each call, and the fill and removal loops call it in
	 * their conditions.
	 */
	private int contentRight() {
		int right = mFirstLeft;
		for (int i = 0; i < getChildCount(); i++) {
			right += getChildAt(i).getMeasuredWidth();
		}
		return right;
	}

	private View addChild(int pPosition, int pIndex) {
		View child = mAdapter.getView(pPosition, mRecycled.poll(), this);
		ViewGroup.LayoutParams params = getItemParams(child);
		// pIndex -1 appends and 0 prepends. The child is then measured against the current inner
		// height, so a match_parent item gets exactly the list's height.
		addViewInLayout(child, pIndex, params, true);
		measureItem(child, params, Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom()));
		return child;
	}

	private ViewGroup.LayoutParams getItemParams(View pChild) {
		ViewGroup.LayoutParams params = pChild.getLayoutParams();
		if (params == null) {
			// Items without params wrap their width and fill the list's height.
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		return params;
	}

	/**
	 * An item takes its own width; its height is its set one, else the list's (pHeight, -1 while
	 * the list is measured) for match_parent, or at most that.
	 */
	private void measureItem(View pChild, ViewGroup.LayoutParams pParams, int pHeight) {
		// wrap_content and match_parent widths alike fall to UNSPECIFIED, so each item takes its
		// own width.
		int widthSpec = pParams.width > 0 ? MeasureSpec.makeMeasureSpec(pParams.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec;
		if (pParams.height > 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(pParams.height, MeasureSpec.EXACTLY);
		} else if (pHeight < 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		} else {
			heightSpec = MeasureSpec.makeMeasureSpec(pHeight, pParams.height == ViewGroup.LayoutParams.MATCH_PARENT
					? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
		}
		pChild.measure(widthSpec, heightSpec);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		boolean drawSelector = mSelector != null && mPressedChild != null;
		if (drawSelector) {
			// Bounds follow the pressed child's current frame on every draw, so the selector moves
			// with it while scrolling.
			mSelectorRect.set(mPressedChild.getLeft(), mPressedChild.getTop(), mPressedChild.getRight(),
					mPressedChild.getBottom());
			mSelector.setBounds(mSelectorRect);
			mSelector.setState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled });
		}
		// Drawn before the children it appears behind them, and drawn after them it appears on
		// top.
		if (drawSelector && !mDrawSelectorOnTop) {
			mSelector.draw(canvas);
		}
		super.dispatchDraw(canvas);
		if (drawSelector && mDrawSelectorOnTop) {
			mSelector.draw(canvas);
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == mSelector || super.verifyDrawable(who);
	}

	private void setPressedChild(View pChild) {
		if (mPressedChild != null) {
			// The previous child is unpressed first, so at most one child shows pressed.
			mPressedChild.setPressed(false);
		}
		mPressedChild = pChild;
		if (mPressedChild != null) {
			mPressedChild.setPressed(true);
		}
		invalidate();
	}

	/**
	 * Hit rects and event coordinates are both in this view's coordinates. Padding and space past
	 * the last child give -1.
	 */
	private int childIndexAt(float pX, float pY) {
		Rect rect = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).getHitRect(rect);
			if (rect.contains((int) pX, (int) pY)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returns the detector's result. Because onDown returns true, the rest of each gesture
		// keeps coming here.
		boolean handled = mGesture.onTouchEvent(ev);
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			setPressedChild(null);
			// While a fling is still running, the IDLE report is left to the layout pass in which
			// the fling ends.
			if (mScroller.isFinished()) {
				reportScrollState(OnScrollListener.SCROLL_STATE_IDLE);
			}
		}
		return handled;
	}

	private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// Stops a running fling so that a touch catches the list where it is.
			mScroller.forceFinished(true);
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			// Fires after a short hold that has not moved, and marks the child under the finger
			// pressed.
			int index = childIndexAt(e.getX(), e.getY());
			if (index >= 0) {
				setPressedChild(getChildAt(index));
			}
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			setPressedChild(null);
			reportScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
			// distanceX is the previous x minus the current x, so moving the finger left raises
			// the offset and shows items further right. onLayout clamps the result.
			mNextX += (int) distanceX;
			requestLayout();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The velocity is negated so that a leftward fling raises the offset, with the
			// scroller bounded to 0..mMaxX.
			mScroller.fling(mNextX, 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
			reportScrollState(OnScrollListener.SCROLL_STATE_FLING);
			requestLayout();
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			int index = childIndexAt(e.getX(), e.getY());
			if (index >= 0) {
				View child = getChildAt(index);
				// Child indices count from the first visible child, so the adapter position is
				// mFirstPosition plus the index.
				int position = mFirstPosition + index;
				if (mChoiceMode == CHOICE_MODE_SINGLE) {
					// Records the tap for later layouts and activates only the tapped child right
					// away.
					mCheckedPosition = position;
					for (int i = 0; i < getChildCount(); i++) {
						getChildAt(i).setActivated(i == index);
					}
				}
				performItemClick(child, position, mAdapter.getItemId(position));
			}
			return true;
		}
	};
}
