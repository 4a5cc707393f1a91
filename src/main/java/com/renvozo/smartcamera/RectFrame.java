/*
 * Draws a movable focus rectangle over a video preview, sizing itself to the video's aspect ratio,
 * and turns touches into focus positions on a 15-by-7 grid laid over a 16-by-16 tile raster. A
 * GestureDetector feeds taps, flings and drags into moveRectangle, which snaps the rectangle
 * center to tile lines and stores a grid index. The tap, fling and delayed drag-release paths then
 * send a confirm to OnPositionChangeListener and, if the index moved, a bit mask built by
 * findTileForIndex. findIndexForTiles and updateRectangleByIndex run the reverse path when a
 * caller sets the position. The view also draws scaled face rectangles and a mask of focused
 * tiles, and tints its paints red or green for a focus result; outside edit mode, tile sizes stay
 * zero until onMeasure runs.
 */
package com.renvozo.smartcamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RectFrame extends View implements
		View.OnTouchListener {
	private static final String TAG = "RectFrame";

	/**
	 * Measured view size in pixels, set in onMeasure; zero before the first measure outside edit
	 * mode.
	 */
	private float mWidth;
	private float mHeight;
	
	/**
	 * One sixteenth of the view size; zero until measured, which the tile callbacks test before
	 * building a mask.
	 */
	private float mAfTileSizeWidth;
	private float mAfTileSizeHeight;
	
	/**
	 * Only onScroll writes this, always as ACTION_UP, so the delayed runnable replays a drag as a
	 * release.
	 */
	private int mLastAction;
	

	private final int ANIMATION_DELAY = 500;
	/**
	 * Horizontal drag length in pixels that counts as a mode switch.
	 */
	private float MIN_SCROLL_DISTANCE = 110F;

	private int kAFTileNum = 16;
	/**
	 * Zero-based grid index row * 15 + column, written by moveRectangle and findIndexForTiles and
	 * read by findTileForIndex and updateRectangleByIndex.
	 */
	private int mAFTileIndex = 0x0003000F;

	/**
	 * Set when moveRectangle snaps to a new position and cleared after each confirm, so
	 * onTileChanged fires at most once per move.
	 */
	private boolean mAFTileIndexChanged = false;

	/**
	 * The rectangle is two tiles wide and four tiles high, matching the one-tile column step and
	 * two-tile row step of moveRectangle.
	 */
	private float mTouchFocusWidth;
	private float mTouchFocusHeight;
	private float mTouchFocusWidthHalf;
	private float mTouchFocusHeightHalf;
	/**
	 * Rectangle center in view pixels; -1 until first placed.
	 */
	private float mTouchCenterX;
	private float mTouchCenterY;

	/**
	 * Video size used for the aspect ratio in onMeasure and the face scale in setFaces; zero means
	 * not set.
	 */
	private float mReferenceVideoWidth;
	private float mReferenceVideoHeight;
	
	private float mHalfWidth;
	private float mHalfHeight;

	private final float mStokeWidth = 4;
	/**
	 * Bit mask of up to 37 focused tiles drawn by drawNormalFocusTile.
	 */
	private long mNormalFocusTiles = 0;
	
	/**
	 * Milliseconds a drag must pause before its last point is replayed as a release.
	 */
	private long mDelayClickTimeout = 500;
	private boolean DEBUG_GRID_ENABLE = false;
	private boolean mIsScrollToSwitchEnable=true;

	private GestureDetector.OnDoubleTapListener mGestureDoubleTapListener = new GestureDetector.OnDoubleTapListener(){
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Disarms any pending drag replay so the runnable only resets state when it runs.
			invalidateDelayClick();
			
			moveRectangle(e.getX(), e.getY());
			
			if (mOnPositionChangeListener!=null){
				if (mInteractEnabled){
					mOnPositionChangeListener.onPositionConfirm(RectFrame.this, 0);
				}
				// Zero tile sizes mean the view has not been measured; the confirm above still
				// goes out, but no tile mask is built.
				if(mAfTileSizeWidth == 0f || mAfTileSizeHeight == 0f){
					return false;
				}
				int tiles = findTileForIndex(mAFTileIndex);
				if(mSingleTapEnabled){
					if(mAFTileIndexChanged){
						mOnPositionChangeListener.onTileChanged(RectFrame.this, tiles);
					}
				}
				// Cleared even when single tap is disabled, so a move made then is never reported
				// later.
				mAFTileIndexChanged=false;
			}
			
			return false;//ignored
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// A double tap only cancels the pending drag replay and leaves the rectangle where it
			// is.
			invalidateDelayClick();
			return true;
		}

	};
	private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener(){
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		@Override
		public void onShowPress(MotionEvent e) {}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Stored so mDelayClickTimeoutRunnable can replay this point through _onTouch as a
			// release.
			mLastAction = MotionEvent.ACTION_UP;
			mLastEventX = e2.getX();
			mLastEventY = e2.getY();
			// A horizontal drag of more than MIN_SCROLL_DISTANCE px switches mode instead of
			// moving the frame. With no mode listener set, it moves the frame as any drag does.
			if(e1!=null&&e2!=null&&mIsScrollToSwitchEnable&&mOnModeChangeListener!=null){
				if(e1.getX() - e2.getX() > MIN_SCROLL_DISTANCE){
					mOnModeChangeListener.onModeChanged(OnModeChangeListener.LEFT);
					return false;
				}else if(e2.getX()- e1.getX() > MIN_SCROLL_DISTANCE){
					mOnModeChangeListener.onModeChanged(OnModeChangeListener.RIGHT);
					return false;
				}
			}
			// A drag ending within 10 px of the current center changes nothing.
			if (Math.abs(e2.getX()-mTouchCenterX) <= 10 &&
					Math.abs(e2.getY()-mTouchCenterY) <= 10 ){
				return false;
			}
			float eventX = e2.getX();
			float eventY = e2.getY();
			
			moveRectangle(eventX, eventY);
			if (mOnPositionChangeListener!=null){
				// Rates run from 0 to 1 across the allowed center range; with width 1600, center
				// 100 gives 0 and 1500 gives 1.
				float xRate = calcTouchRateX(mTouchCenterX);
				float yRate = calcTouchRateY(mTouchCenterY);
				if(mSingleTapEnabled){
					mOnPositionChangeListener.onPositionChanged(RectFrame.this, xRate, yRate);
					// Reposting on every scroll event restarts the timer, so only a drag that
					// pauses for mDelayClickTimeout ms is confirmed.
					RectFrame.this.removeCallbacks(mDelayClickTimeoutRunnable);
					mDelayClickBeginTesting=true;
					RectFrame.this.postDelayed(mDelayClickTimeoutRunnable, mDelayClickTimeout);
				}
				
				
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// A fling is handled like a single tap at its end point.
			invalidateDelayClick();
			
			float eventX = e2.getX();
			float eventY = e2.getY();
			
			moveRectangle(eventX, eventY);
			
			if (mOnPositionChangeListener!=null){
				if (mInteractEnabled){
					mOnPositionChangeListener.onPositionConfirm(RectFrame.this, 0);
				}
				if(mAfTileSizeWidth == 0f || mAfTileSizeHeight == 0f){
					return false;
				}
				int tiles = findTileForIndex(mAFTileIndex);
				if(mSingleTapEnabled){
					if(mAFTileIndexChanged){
						mOnPositionChangeListener.onTileChanged(RectFrame.this, tiles);
					}
				}
				mAFTileIndexChanged=false;
			}
			
			return false;
		}
		@Override
		public boolean onDown(MotionEvent e) {
			// Kept as the event argument for the delayed replay, whose fields _onTouch ignores
			// when replaying.
			mLastUpDownEvent = e;
			// Returning true lets the view keep receiving the rest of the gesture.
			return true;//do not ignore
		}
	};
	private boolean mInteractEnabled;
	private GestureDetector mGestureDetector;
	
	private Paint mPaintBg;
	private Paint mPaintFocusRect;
	private Paint mPaintFace;
	private float mLastEventX;
	private int mDelayClickEvenCounter;
	private float mLastEventY;
	private boolean mGlobalEnableDrawing;

	private boolean mIsRotated;
	private MotionEvent mLastUpDownEvent;
	private boolean mDelayClickBeginTesting;
	/**
	 * Replays the last drag point as ACTION_UP only while a drag test is armed, then disarms it.
	 */
	private Runnable mDelayClickTimeoutRunnable = new Runnable(){
		@Override
		public void run() {
			if(mDelayClickBeginTesting){
				_onTouch(RectFrame.this, mLastUpDownEvent, true );
			}
			invalidateDelayClick();
		}
	};
	private boolean mSingleTapEnabled;
	private boolean mShowFrame;
	private OnPositionChangeListener mOnPositionChangeListener;
	private OnModeChangeListener mOnModeChangeListener;
	private Rect mFrame;
	private Rect mInvalidate;
	private Rect[] mFaceRectsOfVideo;
	private Rect[] mFaceRectsDrawing;

	public RectFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPaintFace = new Paint();
		mPaintFace.setColor(0xffffffff);
		mPaintFace.setStrokeWidth(mStokeWidth);
		mPaintFace.setStyle(Paint.Style.STROKE);
		
		mPaintBg = new Paint();
		mPaintBg.setColor(0xff888888);
		mPaintBg.setStrokeWidth(mStokeWidth);
		mPaintBg.setStyle(Paint.Style.FILL);

		mPaintFocusRect = new Paint();
		mPaintFocusRect.setColor(0xffffffff);
		mPaintFocusRect.setStrokeWidth(mStokeWidth);
		mPaintFocusRect.setStyle(Paint.Style.STROKE);
		
		
		// In the layout editor no detector is built.
		if (!isInEditMode()) {
			mGestureDetector = new GestureDetector(getContext(), mGestureListener);
			mGestureDetector.setOnDoubleTapListener(mGestureDoubleTapListener);
		}
		
		mGlobalEnableDrawing = true;
		mIsRotated = false;
		mReferenceVideoHeight = 0f;
		mReferenceVideoWidth = 0f;
		mTouchCenterY = -1;
		mTouchCenterX = -1;
		// In edit mode the size comes from resources and a 4:3 video size is assumed, so the frame
		// can be previewed.
		if (isInEditMode()) {
			mWidth = getResources().getDimensionPixelSize(
					R.dimen.widget_rect_frame_size_width);
			mHeight = getResources().getDimensionPixelSize(
					R.dimen.widget_rect_frame_size_height);

			setVideoSize(
					(int) mWidth,
					(int)(mWidth*3f/4f));
		}

		// Outside edit mode mWidth and mHeight are still zero here, so tile sizes start at zero.
		updateTouchFocusRect(mWidth, mHeight);
		mSingleTapEnabled = false;
		mShowFrame = false;
		mFrame= new Rect();
		mInvalidate= new Rect();
		setOnTouchListener(this);

	}

	public RectFrame(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RectFrame(Context context) {
		this(context, null);
	}

	/**
	 * Reads mWidth and mHeight rather than its arguments. With 1600x900 a tile is 100x56.25, the
	 * rectangle 200x225 and its halves 100x112.5.
	 */
	private void updateTouchFocusRect(float width, float height) {
		mAfTileSizeWidth = mWidth / kAFTileNum;
		mAfTileSizeHeight = mHeight / kAFTileNum;
		
		// 1/16 *2,  1/16*4
		mTouchFocusWidth = mAfTileSizeWidth * 2f;
		mTouchFocusHeight = mAfTileSizeHeight * 4f;
		//half
		mTouchFocusWidthHalf = mAfTileSizeWidth;
		mTouchFocusHeightHalf = mAfTileSizeHeight * 2F;
	}
	
	public void setOnPositionChangeListener(OnPositionChangeListener listener){
		mOnPositionChangeListener = listener;
	}
	
	public void setOnModeChangeListener(OnModeChangeListener listener){
		mOnModeChangeListener = listener;
	}
	
	private void showTouchFrame(boolean show){
		mShowFrame = show;
		invalidate();
	}
	
	public void enableInteract(boolean enable){
		mInteractEnabled = enable;
	}
	
	/**
	 * Also shows or hides the rectangle, so tap reporting and the visible frame switch together.
	 */
	public void enableSingleTap(boolean enable){
		mSingleTapEnabled = enable;
		showTouchFrame(enable);
	}

	/**
	 * requestLayout makes onMeasure fit the view to the new aspect ratio.
	 */
	public void setVideoSize(final int width, final int height) {
		mReferenceVideoWidth = width;
		mReferenceVideoHeight = height;
		requestLayout();
	}

	public float getRectFrameWidth() {
		return mWidth;
	}

	public float getRectFrameHeight() {
		return mHeight;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);

		// Without a video size or a usable spec size the default measure is kept.
		if (mReferenceVideoWidth == 0f || mReferenceVideoHeight == 0f
				|| w == 0 || h == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {

			float aps_video = mReferenceVideoWidth / mReferenceVideoHeight;
			float aps_view = w / (float) h;

			int width = 16, height = 16;
			// Fits the video ratio inside the given size: a 16:9 video in 1000x1000 is wider than
			// the view, so width 1000 and height 562.
			if (aps_video > aps_view) {
				width = w;
				height = (int) (w / aps_video);
			} else {
				width = (int) (h * aps_video);
				height = h;
			}

			setMeasuredDimension(width, height);
			w = width;
			h = height;
		}

		// The tile raster follows the measured size, and the center is recomputed from the stored
		// index so the position survives a resize.
		mWidth = w;
		mHeight = h;
		mHalfWidth = mWidth/2f;
		mHalfHeight = mHeight/2f;

		updateTouchFocusRect(mWidth, mHeight);
		updateRectangleByIndex();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(!mGlobalEnableDrawing){
			return;
		}
		if( DEBUG_GRID_ENABLE ){
			mPaintBg.setColor(0xff888888);
			canvas.drawRect(0, 0, mWidth, mHeight, mPaintBg);
			mPaintBg.setColor(0xff00ff00);
			for(int i=0;i<kAFTileNum;i++){
				canvas.drawLine(0, mAfTileSizeHeight*i, mWidth, mAfTileSizeHeight*i, mPaintBg);
			}
			for(int i=0;i<kAFTileNum;i++){
				canvas.drawLine(mAfTileSizeWidth*i, 0, mAfTileSizeWidth*i, mHeight, mPaintBg);
			}
		}

		if (mShowFrame) {
			// The outline spans half sizes around the center, so it always covers two columns and
			// four rows of tiles.
			canvas.drawRect(mTouchCenterX-mTouchFocusWidthHalf, mTouchCenterY-mTouchFocusHeightHalf, mTouchCenterX + mTouchFocusWidthHalf, mTouchCenterY + mTouchFocusHeightHalf, mPaintFocusRect);
		}
		
		drawNormalFocusTile(mNormalFocusTiles, canvas);
		
		
		if( mFaceRectsDrawing != null ){
			for(int i = 0;i<mFaceRectsDrawing.length;i++ ){
				canvas.drawRect(mFaceRectsDrawing[i].left,mFaceRectsDrawing[i].top,mFaceRectsDrawing[i].right,mFaceRectsDrawing[i].bottom, mPaintFace);
			}
		}
		
	}
	
	/**
	 * Clamps the center one tile from the side edges and two tiles from the top and bottom, which
	 * equals the rectangle's half sizes.
	 */
	private void correctTouchFocusCenter() {
		if (mTouchCenterX < mAfTileSizeWidth) {
			mTouchCenterX = mAfTileSizeWidth;
		}
		if (mTouchCenterX > mWidth - mAfTileSizeWidth) {
			mTouchCenterX = mWidth - mAfTileSizeWidth;
		}
		
		float edgeMargin = mAfTileSizeHeight * 2f;
		if (mTouchCenterY < edgeMargin) {
			mTouchCenterY = edgeMargin;
		}
		if (mTouchCenterY > mHeight - edgeMargin) {
			mTouchCenterY = mHeight - edgeMargin;
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// While interaction is off every event is consumed and the detector never sees it.
		if(!mInteractEnabled){
			return true;//eat event
		}else{
			return mGestureDetector.onTouchEvent(event);
		}
	}
	private void invalidateDelayClick(){
		// The counter is reset here but not read in this class.
		mDelayClickBeginTesting=false;
		mDelayClickEvenCounter=0;
	}


	/**
	 * With ignoreEven the event is not read; the stored action and coordinates from the last
	 * scroll are used instead.
	 */
	private boolean _onTouch(View v, MotionEvent event, boolean ignoreEven){
		int action;
		float eventX;
		float eventY;
		if( ignoreEven ){
			action = mLastAction;
			eventX = mLastEventX;
			eventY = mLastEventY;
		}else{
			action = event.getAction();
			eventX = event.getX();
			eventY = event.getY();
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		{
			moveRectangle(eventX, eventY);
		}
			break;
		case MotionEvent.ACTION_MOVE:
		{
			// Moves under 10 px in both axes are ignored as jitter.
			if (Math.abs(eventX-mTouchCenterX) > 10 ||
					Math.abs(eventY-mTouchCenterY) > 10 ){
				moveRectangle(eventX, eventY);
				
				if (mOnPositionChangeListener!=null){
					float xRate = calcTouchRateX(mTouchCenterX);
					float yRate = calcTouchRateY(mTouchCenterY);
					if(mSingleTapEnabled){
						mOnPositionChangeListener.onPositionChanged(v, xRate, yRate);
					}
				}
				
			}
		}
			break;
		case MotionEvent.ACTION_UP:{
			moveRectangle(eventX, eventY);
			if (mOnPositionChangeListener!=null){
				if (mInteractEnabled){
					mOnPositionChangeListener.onPositionConfirm(RectFrame.this, 0);
				}
				// Confirm is sent first; without a measured tile size no mask is built.
				if(mAfTileSizeWidth == 0f || mAfTileSizeHeight == 0f){
					return true;
				}
				int tiles = findTileForIndex(mAFTileIndex);
				if(mSingleTapEnabled){
					if(mAFTileIndexChanged){
						mOnPositionChangeListener.onTileChanged(RectFrame.this, tiles);
					}
				}
				mAFTileIndexChanged=false;
			}
		}
			break;
		}
		return true;
	}



	/**
	 * Keeps the rectangle inside the view: with width 1600 and half width 100, x is held in
	 * 100..1500.
	 */
	private float correctRectangleX(float x) {
		float x_ = x;
		
		if (x_ < mTouchFocusWidthHalf) {
			x_ = mTouchFocusWidthHalf;
		}
		if (x_ > mWidth - mTouchFocusWidthHalf) {
			x_ = mWidth - mTouchFocusWidthHalf;
		}
		return x_;
	}
	private float correctRectangleY(float y) {
		float y_ = y;
		
		
		if (y_ < mTouchFocusHeightHalf) {
			y_ = mTouchFocusHeightHalf;
		}
		if (y_ > mHeight - mTouchFocusHeightHalf) {
			y_ = mHeight - mTouchFocusHeightHalf;
		}
		return y_;
	}

	/**
	 * Maps the clamped center range to 0..1; a center of 800 in a 1600 view gives 700 / 1400 =
	 * 0.5.
	 */
	private float calcTouchRateX(float x) {
		return (x - mTouchFocusWidthHalf) / (mWidth  - mTouchFocusWidth);
	}

	private float calcTouchRateY(float y) {
		return (y - mTouchFocusHeightHalf) / (mHeight - mTouchFocusHeight);
	}


	/**
	 * Clamps the target, then snaps only when it moves at least half a tile sideways or a full
	 * tile vertically, so small moves leave the index and flag as they are.
	 */
	private void moveRectangle(float toX, float toY) {
		float x = correctRectangleX(toX);
		float y = correctRectangleY(toY);
		
		final float diffX = Math.abs(mTouchCenterX-x);
		final float diffY = Math.abs(mTouchCenterY-y);
		
		if (diffX >= mAfTileSizeWidth / 2f || diffY >= mAfTileSizeHeight) {
			// Rounds to the nearest column line: with tile width 100, x = 260 gives div 2 and mod
			// 60, 120 > 100, so the center lands at 300.
			int divX = (int) (x / mAfTileSizeWidth);
			float mod = x % mAfTileSizeWidth;
			if( 2 * mod > mAfTileSizeWidth ){
				divX++;
			}
			
			mTouchCenterX = (divX) * mAfTileSizeWidth;
			
			
			// rows snap to every second tile
			int divY = (int) (y / (mAfTileSizeHeight * 2F));
			mod = y % (mAfTileSizeHeight * 2F);
			// As for columns, the round-up is at half the two-tile step, so the nearest row line
			// is taken. With a tile height of 10, y = 31 gives mod 11 and 2*11 > 20, so divY goes
			// from 1 to 2 and the center lands at 40.
			if( 2 * mod > mAfTileSizeHeight * 2F ){
				divY++;
			}
			mTouchCenterY = (divY) *  mAfTileSizeHeight * 2F;
			invalidate();
			
			// grid position of the center -> zero-based tile index
			if( divX >= 1 ){
				// Clamping keeps divX in 1..15 and divY in 1..7, so the index runs 0..104 across
				// 105 positions.
				divX = divX-1;
			}
			if( divY >=1 ){
				divY = divY-1;
			}
			mAFTileIndex = divY * 15 + divX;
			
			mAFTileIndexChanged = true;
		}
	}

	/**
	 * Builds a mask with two adjacent column bits in the upper 16 bits and four adjacent row bits
	 * in the lower 16. Index 16 gives row 1, column 1, so 0x6 shifted up and 0xF0 below:
	 * 0x000600F0.
	 */
	private int findTileForIndex(int index) {
		long umin_tile_x = 3;
		long umin_tile_y = 15;
		long x_offset = 0;
		long nr_per_row = 15;
		long x_step = 1;
		long y_step = 2;
		long row = (index / nr_per_row);
		long col = (index % nr_per_row);
		long tile_x = umin_tile_x << (int) (col * x_step + x_offset );
		long tile_y = umin_tile_y << (int) (row * y_step);
		return (int) ( (tile_x <<16) | (tile_y) );
	}
	
	
	/**
	 * When rotated, 104 minus the index mirrors both axes, since 104 - (r*15 + c) = (6 - r)*15 +
	 * (14 - c).
	 */
	public void setFocusTilesRotatedCheck( int tile ){
		mAFTileIndex = findIndexForTiles(tile);
		if( mIsRotated ){
			mAFTileIndex = 105-mAFTileIndex-1;
		}
		updateRectangleByIndex();
		invalidate();
	}
	
	/**
	 * Sets the position without raising the changed flag or calling any listener.
	 */
	public void setFocusTiles( int tile ){
		mAFTileIndex = findIndexForTiles(tile);
		Log.d(TAG, "mLastAFTileIndex:" + mAFTileIndex);
		updateRectangleByIndex();
		invalidate();
	}
	

	/**
	 * Reverse of the snapping in moveRectangle: index 16 with tiles 100x56.25 puts the center at
	 * (200, 225).
	 */
	private void updateRectangleByIndex(){

		int y = mAFTileIndex/15;
		int x = mAFTileIndex%15;
		
		
		mTouchCenterX = mAfTileSizeWidth*1.0f*x + mAfTileSizeWidth;
		mTouchCenterY = mAfTileSizeHeight*2f*y + mAfTileSizeHeight*2f;
	}
	
	
	public int findIndexForTiles(int tile){

		int y;
		int x;
		
		int tile_x = (tile>> 16) & 0xffff;
		int tile_y = (tile) & 0xffff;
		
		// The lowest set upper bit gives the column; with no bit set the loop ends at 16 and is
		// capped to 14.
		for (x = 0; x < 16; x++) {
			if (((tile_x >> x) & 0x01) > 0) {
				break;
			}
		}
		if( x >=14 ){
			x = 14;
		}
		
		// Only even row bits are scanned, then halved and capped at 6. 0x000600F0 gives column 1
		// and bit 4, so row 2 / 2 = 1 and index 16, undoing findTileForIndex.
		for (y = 0; y < 16; y+=2) {
			if (((tile_y >> y) & 0x01) > 0) {
				break;
			}
		}
		
		y/=2;
		
		if( y>=6 ){
			y = 6;
		}
		
		return y*15+x;
	}
	
	/**
	 * onPositionChanged gets 0..1 rates, onPositionConfirm a code of 0, and onTileChanged the mask
	 * from findTileForIndex.
	 */
	public static interface OnPositionChangeListener{
		public void onPositionChanged(View v, float x, float y);
		public void onPositionDoubleClick(View v, float x, float y);
		public void onPositionConfirm(View v, int keycode);
		public void onTileChanged(View v, int tile);
	}
	
	public static interface OnModeChangeListener{
		/**
		 * LEFT is sent for a right-to-left drag, RIGHT for left-to-right.
		 */
		public static final int LEFT = 0;
		public static final int RIGHT = 1;
		public void onModeChanged(int which);
	}

	/**
	 * Each setFocusTiles call replaces the previous position, so only the last one remains drawn.
	 */
	public void _TestSetFocusTile() {
		DEBUG_GRID_ENABLE = true;
		enableInteract(true);
		enableSingleTap(true);
		setVideoSize(16, 9);
		setFocusTiles(0x3000F);
		setFocusTiles(0x30000F);
		setFocusTiles(0x300000F);
		setFocusTiles(0x3000000F);
		setFocusTiles(0x3F000);
		setFocusTiles(0xC000F000);
	}

	/**
	 * Tints the rectangle and faces, then after ANIMATION_DELAY ms mFocusFinishRunnable restores
	 * white and clears the focused-tile mask.
	 */
	public void postFocusResultAnimation(boolean red){
		final int color = red ? 0xffff0000 : 0xff00ff00;
		
		mPaintFocusRect.setColor(color);
		mPaintFace.setColor(color);
        invalidate();
        postDelayed(mFocusFinishRunnable , ANIMATION_DELAY);
	}

	private Runnable mFocusFinishRunnable = new Runnable(){
		@Override
		public void run() {
			mPaintFocusRect.setColor(0xffffffff);
			mPaintFace.setColor(0xffffffff);
			mNormalFocusTiles=0;//hide focus tiles when focused
	        invalidate();
		}
	};



	/**
	 * Scales video coordinates to view pixels, so setVideoSize must have set a nonzero size. With
	 * view 800x450 and video 1600x900 the rate is 0.5: face (100,100,300,300) becomes
	 * (50,50,150,150), or (650,300,750,400) when rotated.
	 */
	public void setFaces(Rect[] rects) {
		mFaceRectsOfVideo = rects;
		float xRate;
		float yRate;
		if( rects != null ){
			xRate = mWidth/mReferenceVideoWidth;
			yRate = mHeight/mReferenceVideoHeight;
			mFaceRectsDrawing = new Rect[rects.length];
			for(int i = 0;i<rects.length;i++ ){
				Rect oneFace = rects[i];
				int left, top ,right, bottom;
				if( mIsRotated ){
					left = (int) ( mWidth - oneFace.right*xRate);
					top = (int) ( mHeight - oneFace.bottom*yRate);
					right = (int) ( mWidth - (int) (oneFace.left*xRate));
					bottom = (int) ( mHeight - (int) (oneFace.top*yRate));
				}else{
					left = (int) ( oneFace.left*xRate );
					top = (int) ( oneFace.top*yRate );
					right = (int) ( oneFace.right*xRate );
					bottom = (int) ( oneFace.bottom*yRate );
				}
				mFaceRectsDrawing[i] = new Rect( left,top,right,bottom);
			}
			invalidate();
		}else{
			mFaceRectsDrawing = null;
			invalidate();
		}
		
	}

	public void setNormalFocusedTiles(long tiles) {
		mNormalFocusTiles = tiles;
		invalidate();
	}
	/**
	 * Bits 0..36 fill seven rows of 3, 5, 7, 7, 7, 5 and 3 cells, each row starting at an offset
	 * that centers it.
	 */
	private void drawNormalFocusTile(long tiles, Canvas canvas) {
		int i,j;
		final int x_offset_tile_f = 1;
		final int y_offset_tile_f = 1;
		final int x_offset_tile_c = 2;
		final int y_offset_tile_c = 2;
		
		Rect rect = new Rect();
		for(int index= 0;index<37;index++){
			long mask = 1l<<index;
			if( (mask&tiles) > 0 ){
				Log.d(TAG, String.format("get one 0x%s 0x%s %d",Long.toHexString(tiles),Long.toHexString(mask),index));
				
				if( index <= 2 ){
					i = index+0+2; j = 0;
				}else if( index > 2 && index <=7 ){
					i = index-3+1; j = 1;
				}else if( index > 7 && index <=14 ){
					i = index-8; j = 2;
				}else if( index > 14 && index <=21 ){
					i = index-15; j = 3;
				}else if( index > 21 && index <=28 ){
					i = index-22; j = 4;
				}else if( index > 28 && index <=33 ){
					i = index-29+1; j = 5;
				}else if( index > 33 && index <=36 ){
					i = index-34+2; j = 6;
				}else{
					continue;
				}
				// Cell (i, j) covers tiles 2i+1..2i+2 and 2j+1..2j+2, offset by 2 px; bit 0 gives
				// i = 2, so left = tile width * 5 + 2.
				rect.left=(int) (mAfTileSizeWidth*(x_offset_tile_c*i+x_offset_tile_f)+2.0);
				rect.top=(int) (mAfTileSizeHeight*(y_offset_tile_c*j+y_offset_tile_f)+2.0);
				rect.right=rect.left+(int) (2F*mAfTileSizeWidth);
				rect.bottom=rect.top+(int) (2F*mAfTileSizeHeight);
				
				canvas.drawRect(rect, mPaintFocusRect);
			}
		}
	}

	public void setRotation(boolean _fromGimbleToFaceRectangle) {
		// Drawn faces use the old mirroring, so they are dropped when the rotation flag changes.
		if( mIsRotated != _fromGimbleToFaceRectangle ){
			setFaces(null);
		}
		
		mIsRotated = _fromGimbleToFaceRectangle;
	}

	public void enableDrawing(boolean enableDrawing) {
		// Only a real change triggers a redraw; while off, onDraw draws nothing.
		if( mGlobalEnableDrawing != enableDrawing ){
			mGlobalEnableDrawing = enableDrawing;
			invalidate();
		}
	}

	/**
	 * When false, horizontal drags move the rectangle like any other drag.
	 */
	public void setScrollToSwitchEnable(boolean pValue){
		this.mIsScrollToSwitchEnable = pValue;
	}
}
