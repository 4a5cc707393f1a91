/*
 * Horizontal mode picker with three labels (delay, capture, video) that slides its inner row so
 * the chosen label sits centred, and gives the chosen label the selected colour and text size.
 * Label widths are taken on each measure, and the first measure after attach computes the centring
 * offset and animates to the capture position. A click or a changeMode call picks a target,
 * slideView animates translationX between the two label positions, and the shared animator
 * listener restyles the mode being left at start and the new mode at the end. changeMode is gated
 * by a class-wide flag that stays set until releaseLock, and it reports the change through a
 * per-mode ModeChange callback.
 */
package com.renvozo.smartcamera.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvozo.smartcamera.R;
import com.renvozo.smartcamera.utils.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public class ModeSwitchController extends LinearLayout implements View.OnClickListener
{

    TextView mTvDelay = null;
    TextView mTvCapture = null;
    TextView mTvVideo = null;
    /**
     * mLayout is the row whose translationX every animator in this class moves; the three labels
     * are its content.
     */
    LinearLayout mLayout = null;

    public final static int MODE_DELAY = 0;
    public final static int MODE_CAPTURE = 1;
    public final static int MODE_VIDEO = 2;

    /**
     * Mode being left by the latest slide; the animator's start callback gives it the unselected
     * styling.
     */
    private int mEverMode = MODE_CAPTURE;
    /**
     * Target of the latest slide, stored as soon as the slide starts, so getCurrentMode already
     * returns the new mode while the animation runs.
     */
    private int mCurrentMode = MODE_CAPTURE;
    /**
     * Lets the first displayMode call apply the selected styling even when the requested mode
     * equals the starting capture mode.
     */
    private boolean mFirstDisplayMode = true;

    private final String TAG = "ModeSwitchController";

    private ObjectAnimator mObjAnim;

    private final int SWITCH_MODE_DURATION = 500;

    private final int SELECTED_MODE_COLOR = R.color.selected_mode_text_color;
    private final int UNSELECTED_MODE_COLOR = R.color.unselected_mode_text_color;

    private final int SELECTED_MODE_TEXT_SIZE = R.dimen.selected_mode_text_size;
    private final int UNSELECTED_MODE_TEXT_SIZE = R.dimen.unselected_mode_text_size;

    private ModeChange mChangeToDelay = null;
    private ModeChange mChangeToCapture = null;
    private ModeChange mChangeToVideo = null;

    /**
     * Guards resetView so the centring animation runs once per attach.
     */
    private boolean mIsInit = false;

    private int mTxtDelayViewWidth;
    private int mTxtCaptureViewWidth;
    private int mTxtVideoViewWidth;

    /**
     * translationX that centres the capture label; the delay and video positions in slideView are
     * measured from it.
     */
    private int mOffsetLength;

    /**
     * Static, so every instance shares one flag: while it is held, changeMode on any instance
     * returns early.
     */
    private static volatile AtomicBoolean mLock = new AtomicBoolean();

    public ModeSwitchController(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // The layout is inflated without a parent and then added as this view's child, so the
        // labels sit one level below it.
        LinearLayout mContainerLayout = (LinearLayout) View.inflate(context, R.layout.widget_switch_mode, null);
        mLayout = (LinearLayout) mContainerLayout.findViewById(R.id.widget_switch_mode_layout);
        mTvDelay = (TextView) mContainerLayout.findViewById(R.id.widget_sm_tvDelay);
        mTvCapture = (TextView) mContainerLayout.findViewById(R.id.widget_sm_tvCapture);
        mTvVideo = (TextView) mContainerLayout.findViewById(R.id.widget_sm_tvVideo);

        mTvVideo.setOnClickListener(this);
        mTvCapture.setOnClickListener(this);
        mTvDelay.setOnClickListener(this);

        addView(mContainerLayout);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Clearing the flag makes the next measure after reattaching recompute the offset and
        // replay the centring animation.
        mIsInit = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Child widths are valid only after super.onMeasure, and resetView needs them for the
        // offset.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mTxtDelayViewWidth = mTvDelay.getMeasuredWidth();
        mTxtCaptureViewWidth = mTvCapture.getMeasuredWidth();
        mTxtVideoViewWidth = mTvVideo.getMeasuredWidth();

        resetView();
    }

    private void resetView()
    {
        if (!mIsInit) {
            // Offset that centres the capture label. Example: widths 100, 120, 80 give half the
            // total as 150 and the capture centre as 100 + 60 = 160, so the offset is 150 - 160
            // = -10. A delay label narrower than the video label gives a positive offset.
            mOffsetLength = (mTxtDelayViewWidth + mTxtCaptureViewWidth + mTxtVideoViewWidth) / 2 - (mTxtDelayViewWidth + mTxtCaptureViewWidth / 2);

            mIsInit = true;
            // The first slide runs from 0 to the offset; mEverMode and mCurrentMode are both still
            // capture, so the listener leaves capture styled as selected at the end.
            if (mObjAnim != null) {
                mObjAnim.cancel();
            }

            mObjAnim = ObjectAnimator.ofFloat(mLayout, "translationX", 0, mOffsetLength).setDuration(SWITCH_MODE_DURATION);
            mObjAnim.addListener(mSlideAnimatorListener);
            mObjAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            mObjAnim.start();
        }
    }

    /**
     * Parameters are (target, current), the reverse of slideView's order; equal modes do nothing,
     * with no animation and no restyling.
     */
    public synchronized void switchModeSlideView(int pMovMode, int pCurrentMode)
    {
        if (pMovMode != pCurrentMode) {
            slideView(pCurrentMode, pMovMode);
        }
    }

    /**
     * slide view
     *
     * @param pCurMode
     * @param pMovMode
     */
    private void slideView(int pCurMode, int pMovMode)
    {
        // Each position shifts the row by half the widths between the capture label centre and the
        // other label's centre. Example with widths 100, 120, 80 and offset -10: delay is
        // (100+120)/2 - 10 = 100, capture is -10, video is -(120+80)/2 - 10 = -110. An unknown
        // mode leaves its position at 0.
        int posFrom = 0, posTo = 0;
        if (pCurMode == MODE_DELAY) {
            posFrom = (mTxtDelayViewWidth + mTxtCaptureViewWidth) / 2 + mOffsetLength;
        } else if (pCurMode == MODE_CAPTURE) {
            posFrom = mOffsetLength;
        } else if (pCurMode == MODE_VIDEO) {
            posFrom = -(mTxtCaptureViewWidth + mTxtVideoViewWidth) / 2 + mOffsetLength;
        }

        if (pMovMode == MODE_DELAY) {
            posTo = (mTxtDelayViewWidth + mTxtCaptureViewWidth) / 2 + mOffsetLength;
        } else if (pMovMode == MODE_CAPTURE) {
            posTo = mOffsetLength;
        } else if (pMovMode == MODE_VIDEO) {
            posTo = -(mTxtCaptureViewWidth + mTxtVideoViewWidth) / 2 + mOffsetLength;
        }

        // Cancelling first stops two animators driving translationX at once, and it runs before
        // the mode fields change, so any end callback the old animator fires still styles the
        // previous target.
        if (mObjAnim != null) {
            mObjAnim.cancel();
        }

        // Stored before start because the listener reads these fields rather than the animator, so
        // it can restyle the right labels.
        mEverMode = pCurMode;
        mCurrentMode = pMovMode;

        // The animation starts from the nominal position of the mode being left, not from the
        // row's current translation, so a slide cut short jumps to posFrom.
        mObjAnim = ObjectAnimator.ofFloat(mLayout, "translationX", posFrom, posTo).setDuration(SWITCH_MODE_DURATION);
        mObjAnim.addListener(mSlideAnimatorListener);
        mObjAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        mObjAnim.start();
    }

    /**
     * Shared by every slide animator: it dims the label being left when the animation starts and
     * highlights the target only when it ends.
     */
    private Animator.AnimatorListener mSlideAnimatorListener = new Animator.AnimatorListener()
    {

        @Override
        public void onAnimationStart(Animator animation)
        {
            setTextColor(mEverMode, UNSELECTED_MODE_COLOR);
            setTextSize(mEverMode, UNSELECTED_MODE_TEXT_SIZE);
        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
            setTextColor(mCurrentMode, SELECTED_MODE_COLOR);
            setTextSize(mCurrentMode, SELECTED_MODE_TEXT_SIZE);
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {
        }
    };

    private void setTextColor(int type, int rColor)
    {
        // The colour resource is resolved on each call; a mode outside 0..2 changes no label.
        int color = getResources().getColor(rColor);

        switch (type) {
            case MODE_DELAY:
                mTvDelay.setTextColor(color);
                break;

            case MODE_CAPTURE:
                mTvCapture.setTextColor(color);
                break;

            case MODE_VIDEO:
                mTvVideo.setTextColor(color);
                break;
        }
    }

    private void setTextSize(int type, int tSize)
    {
        // getDimensionPixelSize already yields whole pixels, so the size is applied with
        // COMPLEX_UNIT_PX to avoid scaling it a second time.
        int size = getResources().getDimensionPixelSize(tSize);

        switch (type) {
            case MODE_DELAY:
                mTvDelay.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                break;

            case MODE_CAPTURE:
                mTvCapture.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                break;

            case MODE_VIDEO:
                mTvVideo.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                break;
        }
    }

   public void displayMode(int selectMode)
   {
       Logger.i(TAG, "selectMode : " + selectMode + " , mCurrentMode : " + mCurrentMode + ", mFirstDisplayMode : " + mFirstDisplayMode);
       // Runs on a changed mode or on the very first call, and it applies the selected style at
       // once instead of waiting for the animation to end.
       if (selectMode != mCurrentMode || mFirstDisplayMode) {
           mFirstDisplayMode = false;
           int previousMode = mCurrentMode;
           switchModeSlideView(selectMode , mCurrentMode);
           setTextColor(selectMode, SELECTED_MODE_COLOR);
           setTextSize(selectMode, SELECTED_MODE_TEXT_SIZE);
           if(selectMode != mCurrentMode) {
               setTextColor(previousMode, UNSELECTED_MODE_COLOR);
               setTextSize(previousMode, UNSELECTED_MODE_TEXT_SIZE);
           }
       }
   }

    @Override
    public void onClick(View v)
    {
        // -1 marks a click on the label that is already selected, or on an unknown view, so no
        // change is requested.
        int selectedMode = -1;

        switch (v.getId()) {
            case R.id.widget_sm_tvDelay:
                if (mCurrentMode != MODE_DELAY) {
                    selectedMode = MODE_DELAY;
                }
                break;

            case R.id.widget_sm_tvCapture:
                if (mCurrentMode != MODE_CAPTURE) {
                    selectedMode = MODE_CAPTURE;
                }
                break;

            case R.id.widget_sm_tvVideo:
                if (mCurrentMode != MODE_VIDEO) {
                    selectedMode = MODE_VIDEO;
                }
                break;
        }
        if(selectedMode != -1) {
            changeMode(selectedMode);
        }
    }
    
    public void changeMode(int selectedMode){
        // The flag is not cleared here; it stays set after this returns, and later calls on any
        // instance are dropped until releaseLock runs.
        if(!acquireLock()) {
            Logger.i("mode_test","--------wait------------");
            return;
        }

        // Mode before the switch, passed as the callback's second argument.
        int failedMode = mCurrentMode;

        // Equal modes skip the slide, but the callback below still fires for the requested mode.
        if(mCurrentMode != selectedMode && selectedMode != -1){
            switchModeSlideView(selectedMode , mCurrentMode);
        }

        // Only the callback registered for the target mode is told; if none is registered, the
        // change is animated and nothing is notified.
        switch (selectedMode) {
            case MODE_DELAY:
                if (mChangeToDelay != null) {
                    mChangeToDelay.onModeChangedEventCallback(MODE_DELAY, failedMode);
                }
                break;
            case MODE_CAPTURE:
                if (mChangeToCapture != null) {
                    mChangeToCapture.onModeChangedEventCallback(MODE_CAPTURE, failedMode);
                }
                break;
            case MODE_VIDEO:
                if (mChangeToVideo != null) {
                    mChangeToVideo.onModeChangedEventCallback(MODE_VIDEO, failedMode);
                }
                break;
        }
    }

    public int getCurrentMode(){
    	return mCurrentMode;
    }

    /**
     * One slot per mode: a later call replaces the earlier callback, null clears it, and an
     * unknown type is ignored.
     */
    public void setModeChangedCallback(int type, ModeChange callBack)
    {
        switch (type) {
            case MODE_DELAY:
                mChangeToDelay = callBack;
                break;

            case MODE_CAPTURE:
                mChangeToCapture = callBack;
                break;

            case MODE_VIDEO:
                mChangeToVideo = callBack;
                break;
        }
    }

    public static interface ModeChange
    {
        void onModeChangedEventCallback(int selectedMode, int previousMode);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // The labels are disabled as well so their own click listeners stop reacting.
        super.setEnabled(enabled);
        mTvDelay.setEnabled(enabled);
        mTvCapture.setEnabled(enabled);
        mTvVideo.setEnabled(enabled);
    }

    public boolean acquireLock()
    {
        // The check and the set happen under one class-level monitor, so two callers cannot both
        // see false and both take the flag.
        synchronized (ModeSwitchController.class) {
            if (mLock.get()) {
                return false;
            } else {
                Logger.i("mode_test", "--------acquire lock------------");
                mLock.set(true);
                return true;
            }
        }
    }

    public void releaseLock()
    {
        // Clears the flag for every instance, whichever one set it.
        synchronized (ModeSwitchController.class) {
            Logger.i("mode_test", "--------releaseLock------------");
            mLock.set(false);
        }
    }
}
