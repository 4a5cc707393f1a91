/*
 * Draws two concentric stroked rings that one AnimatorSet animates together; each ValueAnimator
 * writes its alpha, stroke width and radius into fields and invalidates, and onDraw paints the
 * rings while the set's listener holds the state at started. The constructor reads the color,
 * widths, alphas, duration, repeat flag and a start radius of half the view_diam attribute.
 * onSizeChanged is what builds the set, so start() does nothing before the view is first laid out.
 * Calls are expected on the UI thread, where the animator callbacks also run.
 */
package com.renvozo.smartcamera.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.renvozo.smartcamera.R;

/**
 * 声波效果view, 通过动画实现水波扩散效果
 */
public class WavingView extends View {
    /**
     * onDraw switches on these two states; only the animator set's listener changes mState after
     * construction.
     */
    private static final int STATE_START = 0;
    private static final int STATE_STOP = 1;
    //视图直径
    private static final int DEFAULT_VIEW_DIAM = 0;
    //波纹颜色
    private static final int DEFAULT_WAVE_COLOR = 0;
    //波纹起始线宽
    private static final int DEFAULT_WAVE_START_WIDTH = 0;
    //波纹结束线宽
    private static final int DEFAULT_WAVE_END_WIDTH = 0;
    //波纹初始透明度
    private static final int DEFAULT_WAVE_START_ALPHA = 255;
    //波纹结束透明度
    private static final int DEFAULT_WAVE_END_ALPHA = 0;
    //动画时长
    private static final int DEFAULT_DURATION = 0;
    //是否重复
    private static final boolean DEFAULT_REPEAT = false;
    //规定开始画圆的半径, 为视图直径的一半
    private final int START_RADIUS;
    private Paint mPaint;
    //波纹初始透明度
    private int mWaveStartAlpha;
    //波纹结束透明度
    private int mWaveEndAlpha;
    //波纹起始线宽
    private int mWaveStartWidth;
    //波纹结束线宽
    private int mWaveEndWidth;
    //动画总时间
    private int mDuration;
    // 是否无限播放
    private boolean mRepeat;
    private int mViewDiam;
    // 浅波露透明度
    private int mFirstWaveAlpha;
    // 浅波露线宽
    private int mFirstWaveWidth;
    // 浅波露半径
    private int mFirstWaveRadius;
    // 深波露透明度
    private int mSecondWaveAlpha;
    // 深波露线宽
    private int mSecondWaveWidth;
    // 深波露半径
    private int mSecondWaveRadius;
    // 播放状态
    private int mState;
    /**
     * Null until the first onSizeChanged; start() and stop() check for this.
     */
    private AnimatorSet mAnimatorSet;

    public WavingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRepeat = DEFAULT_REPEAT;
        mState = STATE_STOP;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // STROKE style draws rings instead of discs, with thickness taken from the animated stroke
        // width.
        mPaint.setStyle(Paint.Style.STROKE);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WavingView);
        try {
            mViewDiam = a.getDimensionPixelOffset(R.styleable.WavingView_view_diam, DEFAULT_VIEW_DIAM);
            // For example, a view_diam of 200px gives START_RADIUS 100, and the second ring then
            // grows to 160.
            START_RADIUS = mViewDiam / 2;
            int waveColor = a.getColor(R.styleable.WavingView_wave_color, DEFAULT_WAVE_COLOR);
            mWaveStartWidth = a.getDimensionPixelOffset(R.styleable.WavingView_wave_start_width, DEFAULT_WAVE_START_WIDTH);
            mWaveEndWidth = a.getDimensionPixelOffset(R.styleable.WavingView_wave_end_width, DEFAULT_WAVE_END_WIDTH);
            mDuration = a.getInt(R.styleable.WavingView_wave_duration, DEFAULT_DURATION);
            mRepeat = a.getBoolean(R.styleable.WavingView_repeat, DEFAULT_REPEAT);
            mWaveStartAlpha = a.getInt(R.styleable.WavingView_wave_start_alpha, DEFAULT_WAVE_START_ALPHA);
            mWaveEndAlpha = a.getInt(R.styleable.WavingView_wave_end_alpha, DEFAULT_WAVE_END_ALPHA);

            mPaint.setColor(waveColor);
        } finally {
            // Recycled in finally so the TypedArray is returned even if reading an attribute
            // throws.
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        switch (mState) {
            case STATE_START:
                drawWave(canvas);
                break;
            case STATE_STOP:
                // In the stopped state neither ring is drawn.
                clear(canvas);
                break;
        }
    }

    private void clear(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
    }

    private void drawWave(Canvas canvas) {
        int cx = getWidth() / 2;
        int cy = getWidth() / 2;
        // Both rings share one Paint, so alpha and stroke width are set again right before each
        // circle is drawn.
        mPaint.setAlpha(mFirstWaveAlpha);
        mPaint.setStrokeWidth(mFirstWaveWidth);
        canvas.drawCircle(cx, cy, mFirstWaveRadius, mPaint);
        mPaint.setAlpha(mSecondWaveAlpha);
        mPaint.setStrokeWidth(mSecondWaveWidth);
        canvas.drawCircle(cx, cy, mSecondWaveRadius, mPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The animator set is rebuilt on every size change, which drops the previous set. A set
        // that is running is cancelled first and the new one started in its place, so stop()
        // reaches the set that runs.
        boolean lRunning = mAnimatorSet != null && mAnimatorSet.isRunning();
        stop();
        setAnimator(w / 2);
        if (lRunning) {
            start();
        }
    }

    /**
     * 获取测量尺寸
     *
     * @param measureSpec  传入的MeasureSpec信息
     * @param contentWidth 内容本身的最小宽度
     * @return 需要的尺寸
     */
    private int getMeasurement(int measureSpec, int contentWidth) {
        // Example with contentWidth 200: AT_MOST with size 300 gives 200, EXACTLY with size 300
        // gives 300, and UNSPECIFIED gives 200.
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int size = 0;
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                size = contentWidth;
                break;
            case MeasureSpec.AT_MOST:
                size = Math.min(specSize, contentWidth);
                break;
            case MeasureSpec.EXACTLY:
                size = specSize;
                break;
        }
        return size;
    }

    private void setAnimator(final int width) {
        // Each first-ring holder has the same start and end value, so during a run that ring keeps
        // the start alpha, the start width and START_RADIUS.
        PropertyValuesHolder firstWaveAlphaHolder = PropertyValuesHolder.ofInt("firstWaveAlpha", mWaveStartAlpha, mWaveStartAlpha);
        PropertyValuesHolder firstWaveWidthHolder = PropertyValuesHolder.ofInt("firstWaveWidth", mWaveStartWidth, mWaveStartWidth);
        PropertyValuesHolder firstWaveRadiusHolder = PropertyValuesHolder.ofInt("firstWaveRadius", START_RADIUS, START_RADIUS);

        PropertyValuesHolder secondWaveAlphaHolder = PropertyValuesHolder.ofInt("secondWaveAlpha", mWaveStartAlpha, mWaveEndAlpha);
        PropertyValuesHolder secondWaveWidthHolder = PropertyValuesHolder.ofInt("secondWaveWidth", mWaveStartWidth, mWaveEndWidth);
        // The second ring fades from the start alpha to the end alpha and grows to 1.6 times
        // START_RADIUS, truncated by the cast: a radius of 33 ends at 52, because 52.8 is cut
        // down.
        PropertyValuesHolder secondWaveRadiusHolder = PropertyValuesHolder.ofInt("secondWaveRadius", START_RADIUS, (int) (START_RADIUS * 1.6));

        ValueAnimator mFirstWaveAnimator = ValueAnimator.ofPropertyValuesHolder(firstWaveAlphaHolder, firstWaveWidthHolder, firstWaveRadiusHolder);
        mFirstWaveAnimator.setDuration(mDuration);

        ValueAnimator mSecondWaveAnimator = ValueAnimator.ofPropertyValuesHolder(secondWaveAlphaHolder, secondWaveWidthHolder, secondWaveRadiusHolder);
        // Only the second ring decelerates, so its growth slows toward the end; the first keeps
        // the default interpolator.
        mSecondWaveAnimator.setInterpolator(new DecelerateInterpolator());
        mSecondWaveAnimator.setDuration(mDuration);

        // With repeat on, both animators restart forever, so the set never ends by itself and only
        // stop() returns the view to the stopped state; otherwise one run ends it.
        if (mRepeat) {
            mFirstWaveAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mFirstWaveAnimator.setRepeatMode(ValueAnimator.RESTART);

            mSecondWaveAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mSecondWaveAnimator.setRepeatMode(ValueAnimator.RESTART);
        } else {
            mFirstWaveAnimator.setRepeatCount(0);
            mSecondWaveAnimator.setRepeatCount(0);
        }
        mFirstWaveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The holders were built with ofInt, so the boxed animated values unbox to int.
                mFirstWaveAlpha = (int) animation.getAnimatedValue("firstWaveAlpha");
                mFirstWaveWidth = (int) animation.getAnimatedValue("firstWaveWidth");
                mFirstWaveRadius = (int) animation.getAnimatedValue("firstWaveRadius");
                // Each frame invalidates, which makes onDraw paint the values just stored.
                invalidate();
            }
        });
        mSecondWaveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mSecondWaveAlpha = (int) animation.getAnimatedValue("secondWaveAlpha");
                mSecondWaveWidth = (int) animation.getAnimatedValue("secondWaveWidth");
                mSecondWaveRadius = (int) animation.getAnimatedValue("secondWaveRadius");
                invalidate();
            }
        });

        mAnimatorSet = new AnimatorSet();
        // This listener is the only place mState changes once the view is built, so onDraw draws
        // rings exactly while the set runs.
        mAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mState = STATE_START;
                invalidate();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mState = STATE_STOP;
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mState = STATE_STOP;
                invalidate();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

        });
        // play().with() starts both animators at once, and since both use mDuration they finish
        // together.
        mAnimatorSet.play(mFirstWaveAnimator)
                .with(mSecondWaveAnimator);
    }

    /**
     * 停止波纹动画
     */
    public void stop() {
        if (mAnimatorSet != null && mAnimatorSet.isRunning()) {
            // Cancelling fires onAnimationCancel, which sets the stopped state and redraws an
            // empty view.
            mAnimatorSet.cancel();
        }
    }

    /**
     * 开始波纹动画
     */
    public void start() {
        // The running check means a second call does not restart an animation already in progress.
        if (mAnimatorSet != null && !mAnimatorSet.isRunning()) {
            mAnimatorSet.start();
        }
    }
}
