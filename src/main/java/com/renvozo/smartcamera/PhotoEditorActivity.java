/*
 * Runs a photo editing screen with three tabs (crop, rotate/flip and filter) over a photo loaded
 * from the Intent's data URI. onCreate builds a FilterStack over the photo view, hands it to the
 * EditorEffectHelper singleton and starts loading the photo. When the load yields a bitmap, the
 * controls are enabled and a crop session begins. The crop and rotate tabs send actions through
 * the helper and count them in resetCount, so Reset can roll back that many. The filter tab turns
 * the stack's current output into native bitmaps and applies the chosen filter to a fresh copy on
 * each change. mCanSave and mNeedSave drive the save button, which also decides whether leaving
 * asks for confirmation, and saving returns the written file's path to the caller.
 */
package com.renvozo.smartcamera;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.verticalseekbar.SeekBar;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.smartcamera.adapter.MeituEffectAdapter;
import com.renvozo.smartcamera.data.MeituEffect;
import com.renvozo.smartcamera.data.helper.MeituEffectHelper;
import com.renvozo.smartcamera.photoeditor.ActionBar;
import com.renvozo.smartcamera.photoeditor.EditorEffectHelper;
import com.renvozo.smartcamera.photoeditor.EffectsBar;
import com.renvozo.smartcamera.photoeditor.FilterStack;
import com.renvozo.smartcamera.photoeditor.LoadScreennailTask;
import com.renvozo.smartcamera.photoeditor.OnDoneBitmapCallback;
import com.renvozo.smartcamera.photoeditor.OnDoneCallback;
import com.renvozo.smartcamera.photoeditor.PhotoView;
import com.renvozo.smartcamera.photoeditor.SaveCopyTask;
import com.renvozo.smartcamera.photoeditor.SystemConfig;
import com.renvozo.smartcamera.photoeditor.YesNoCancelDialogBuilder;
import com.renvozo.smartcamera.photoeditor.filters.Filter;
import com.renvozo.smartcamera.utils.FilterImageLoader;
import com.renvozo.smartcamera.utils.ImageUtils;
import com.renvozo.smartcamera.widget.CustomDialog;
import com.renvozo.smartcamera.widget.EffectProcessDialog;
import com.renvozo.smartcamera.widget.HorizontalListView;

import java.util.ArrayList;

/**
 * Handles the cancel, save and text-button clicks itself; the tab radio group, rotate buttons,
 * effect list, seek bar and crop rectangle use the listener fields declared below.
 */
public class PhotoEditorActivity extends BaseActivity implements View.OnClickListener  {

    /**
     * Log tag, used when the filter tab receives no usable bitmap from the stack.
     */
    private final String TAG = PhotoEditorActivity.class.getSimpleName();

    /**
     * Bundle key under which onSaveInstanceState stores the last save URI, next to the state that
     * FilterStack writes.
     */
    private static final String SAVE_URI_KEY = "save_uri";

    /**
     * Message code that processEffect posts so mHandler shows the filtered result.
     */
    private static final int MSG_UPDATE_VIEW = 0;

    private ActionBar actionBar;

    private EffectsBar effectsBar;

    private FilterStack filterStack;

    private Uri sourceUri;

    private Uri tempUri;

    private Uri saveUri;

    private View mRootView;//根布局视图

    private PhotoView mPhotoView;//加载照片的视图

    private ImageView mImgViCancel;//取消按钮

    private ImageView mImgViSave;//保存按钮

    private RadioGroup mModeRdoGrp;//二级编辑模式组

    private RadioButton mRdoBtnModeCut, mRdoBtnModeRotate, mRdoBtnModeEffects;//二级编辑模式选项

    private View mModeCutTotalView, mModeRotateTotalView, mModeEffectsTotalView;//二级模式编辑布局

    private SeekBar mTransparancySkBar;//透明seekBar

    private TextView mModeCutResetTxt, mModeCutConfirmTxt;//图片裁切重置和确认

    private TextView mModeRotateResetTxt;//图片旋转重置

    private ImageView mModeRotateAntiClockImgVi, mModeRotateClockImgVi;//图片旋转逆顺时针按钮

    private ImageView mModeRotateMirrorVerticalImgVi, mModeRotateMirrorHorizonImgVi;//垂直和平行镜相按钮
    private EditorEffectHelper mEditorEffectHelper = null;

    private HorizontalListView mEffectListView = null;

    private MeituEffectAdapter mMeituEffectAdapter = null;

    private MeituEffectHelper mMeituEffectHelper;

    private MeituEffect mFilterEffect;

    /**
     * Set to false after the first load that yields a bitmap, so the initial crop session is
     * started only once per activity instance.
     */
    private boolean isFirstResume = true;

    /**
     * Number of actions applied in the current tab (confirmed crops, rotations, flips). Reset
     * passes it to FilterStack.resetAction. It is cleared on tab change, after Reset and after a
     * save, so it only counts actions made since the last of these.
     */
    private int resetCount = 0;

    /**
     * Latest seek bar progress, recorded while dragging and applied to the filter only when the
     * drag stops.
     */
    private int mCurrentFilterValue = 0;


    private Bitmap mShowImage = null;//特效处理后用于展示的图片

    private Bitmap mOrgShowImage = null;//用来显示原图的bitmap

    /**
     * Recycled and replaced by a fresh copy of mOrginalImageBmp before each filter run while it
     * exists, so one filter result is not layered on another.
     */
    private NativeBitmap mProcBmp = null;//操作的本地Bitmap

    private NativeBitmap mOrginalImageBmp = null; // 原始图片

    private int mShowWidth = 0;//展示用的图片宽度

    private int mShowHeight = 0;//展示用的图片高度

    /**
     * Filled from the filter_types string array; the entry at each index pairs with the
     * mEffectFilterNames entry at the same index.
     */
    private String[] mEffectFilters = null;

    private String[] mEffectFilterNames = null;

    /**
     * Latched to true when a tab is left while mCanSave is set. No code resets it to false, so a
     * change made in an earlier tab keeps the save button enabled.
     */
    private boolean mNeedSave = false;

    /**
     * True while the current tab holds an unsaved change: a confirmed crop, a rotation, a flip, or
     * a filter other than position 0. The Reset texts and every tab change clear it.
     */
    private boolean mCanSave = false;

    private CustomDialog mDelConfirDialog = null;//放弃编辑确认对话框

    private int mCurrentTabIndex = 0;
    private final int TAB_CROP = 0;
    private final int TAB_ROTATE = 1;
    private final int TAB_EFFECT = 2;
    
    /**
     * Time of the last accepted rotate or flip click, used to drop clicks that come less than 250
     * ms after it.
     */
    private long mCurrentTime = 0;

    private View.OnTouchListener mPhotoTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_UP) {//当手指松开时,显示特效后的图
                if (mShowImage != null) {
                    filterStack.popApplyStackTopFilter();
                    filterStack.setPhotoSource(mShowImage, new OnDoneCallback() {

                        public void onDone() {

                        }
                    });
                }
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {//当手指按下时,显示原图
                if (mOrgShowImage != null) {
                    filterStack.popApplyStackTopFilter();
                    filterStack.setPhotoSource(mOrgShowImage, new OnDoneCallback() {

                        public void onDone() {

                        }
                    });
                }
            }

            return false;
        }
    };

    /**
     * Created with the no-argument constructor, so it handles messages on the looper of the thread
     * that builds the activity; processEffect posts MSG_UPDATE_VIEW here.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {
            case MSG_UPDATE_VIEW:
                // Takes the image out of the freshly filtered native bitmap; if mProcBmp is null,
                // the previous mShowImage is shown again.
                if (mProcBmp != null) {
                    mShowImage = mProcBmp.getImage();
                }
                if (mShowImage != null) {
                    filterStack.popApplyStackTopFilter();
                    filterStack.setPhotoSource(mShowImage, new OnDoneCallback() {

                        public void onDone() {

                        }
                    });
                }
                break;
            default:
                break;
            }
        };
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_editor);
        // Controls stay disabled until openPhoto's load finishes with a bitmap.
        setControllerEnabled(false);
        mMeituEffectHelper = MeituEffectHelper.getInstance(this);

        Intent intent = getIntent();
        // The photo to edit comes from the Intent's data URI, which is also the source URI given
        // to SaveCopyTask.
        sourceUri = intent.getData();

        // savedInstanceState goes to FilterStack, the counterpart of saveStacks in
        // onSaveInstanceState.
        filterStack = new FilterStack(mPhotoView, new FilterStack.StackListener() {

            @Override
            public void onStackChanged(boolean canUndo, boolean canRedo) {

            }
        }, savedInstanceState);

        mEditorEffectHelper = EditorEffectHelper.getInstance(getApplicationContext());
        
        // Wired before openPhoto, whose completion calls the helper's startCropAction.
        mEditorEffectHelper.initFilterStack(filterStack, mPhotoView);
        mCurrentTabIndex = TAB_CROP;
        openPhoto();

    }

    @Override
    public void initView() {
        mRootView = findViewById(R.id.act_photo_editor_rootView);
        mPhotoView = (PhotoView)findViewById(R.id.act_photo_editor_photoview);
        mImgViCancel = (ImageView)findViewById(R.id.act_photo_editor_imgVi_cancel);
        mImgViSave = (ImageView)findViewById(R.id.act_photo_editor_imgVi_save);

        mModeRdoGrp = (RadioGroup)findViewById(R.id.act_photo_editor_editmode_rdoGrp);
        mModeRdoGrp.setOnCheckedChangeListener(mModeGrpChangeListener);

        mRdoBtnModeCut = (RadioButton)findViewById(R.id.act_photo_editor_editmode_cut_rdobtn);
        mRdoBtnModeRotate = (RadioButton)findViewById(R.id.act_photo_editor_editmode_rotate_rdobtn);
        mRdoBtnModeEffects = (RadioButton)findViewById(R.id.act_photo_editor_editmode_specEffect_rdobtn);

        mModeCutTotalView = findViewById(R.id.act_photo_editor_bottomPanel_second_modeCut);
        mModeRotateTotalView = findViewById(R.id.act_photo_editor_bottomPanel_second_modeRotate);
        mModeEffectsTotalView = findViewById(R.id.act_photo_editor_bottomPanel_second_modeEffects);

        mTransparancySkBar = (SeekBar)findViewById(R.id.act_photo_editor_skBar_transparency);
        mModeCutResetTxt = (TextView)findViewById(R.id.act_photo_editor_bottomPanel_second_modeCut_txtReset);
        mModeCutConfirmTxt = (TextView)findViewById(R.id.act_photo_editor_bottomPanel_second_modeCut_txtConfir);

        mModeRotateResetTxt = (TextView)findViewById(R.id.act_photo_editor_bottomPanel_second_modeRotate_txtReset);

        mModeRotateAntiClockImgVi = (ImageView)findViewById(R.id.act_photo_editor_bottomPanel_second_modeRotate_antiClock);

        mModeRotateClockImgVi = (ImageView)findViewById(R.id.act_photo_editor_bottomPanel_second_modeRotate_clock);

        mModeRotateMirrorVerticalImgVi = (ImageView)findViewById(R.id.act_photo_editor_bottomPanel_second_modeRotate_verticalMirror);

        mModeRotateMirrorHorizonImgVi = (ImageView)findViewById(R.id.act_photo_editor_bottomPanel_second_modeRotate_horizonMirror);

        mTransparancySkBar.setOnSeekBarChangeListener(mTransparancyChangeListener);

        mImgViCancel.setOnClickListener(this);
        mImgViSave.setOnClickListener(this);
        mImgViSave.setEnabled(false);

        mModeCutResetTxt.setOnClickListener(this);
        mModeCutConfirmTxt.setOnClickListener(this);

        mModeRotateResetTxt.setOnClickListener(this);
        mModeRotateAntiClockImgVi.setOnClickListener(mRotateClickListener);
        mModeRotateClockImgVi.setOnClickListener(mRotateClickListener);
        mModeRotateMirrorVerticalImgVi.setOnClickListener(mRotateClickListener);
        mModeRotateMirrorHorizonImgVi.setOnClickListener(mRotateClickListener);

        // The crop tab is the starting tab; its confirm text stays disabled until the crop
        // rectangle listener enables it.
        mRdoBtnModeCut.setChecked(true);
        updateCutTxtEnabled(false);
        // The effect list data is built before the adapter, and the adapter also serves as the
        // list's scroll listener.
        ArrayList<MeituEffect> lists = initFilterGalleryData();
        mMeituEffectAdapter = new MeituEffectAdapter(getApplicationContext(), lists);
        mEffectListView = (HorizontalListView)findViewById(R.id.act_photo_editor_hlvEffects);
        mEffectListView.setAdapter(mMeituEffectAdapter);
        mEffectListView.setOnScrollListener(mMeituEffectAdapter);
        mEffectListView.setOnItemClickListener(mEffectClickListener);
    }

    @Override
    protected boolean isDealBackgroundWhenOnPause() {

        return false;
    }

    @Override
    public boolean hasTitleBar() {

        return false;
    }

    @Override
    protected boolean isDealBackgroundWhenOnResume() {

        return false;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        FilterImageLoader.getInstance(this).clearCache();
        recycleNativeBmp();
    }

    /**
     * Frees the original and working native bitmaps. The fields keep their references, so callers
     * that go on using them reassign them first, as initGalleryFilter does.
     */
    private void recycleNativeBmp() {

        if (mOrginalImageBmp != null) {
            mOrginalImageBmp.recycle();
        }
        if (mProcBmp != null) {
            mProcBmp.recycle();
        }
    }

    @Override
    protected boolean needDealCameraDied() {

        return false;
    }

    @Override
    protected boolean needDealCodeBlock() {

        return false;
    }

    /**
     * Toggles only the three tab radio buttons, unlike setControllerEnabled; it locks tab
     * switching briefly around rotate and flip clicks.
     */
    private void enableModeRdoBtn(boolean pIsEnable) {

        mRdoBtnModeCut.setEnabled(pIsEnable);
        mRdoBtnModeRotate.setEnabled(pIsEnable);
        mRdoBtnModeEffects.setEnabled(pIsEnable);
    }
    
    /**
     * Applies the selected filter at strength pAlpha, from 0 to 1 (progress 75 becomes 0.75),
     * inside an EffectProcessDialog. Starting from a fresh copy of the original means a new filter
     * or strength replaces the earlier result instead of layering on it. The display update then
     * goes through mHandler as MSG_UPDATE_VIEW.
     */
    private void processEffect(final float pAlpha) {

        new EffectProcessDialog(this, false) {

            @Override
            public void process() {

                if (mProcBmp != null) {
                    // Recycling first releases the old copy's native memory before the field
                    // points at the new copy.
                    mProcBmp.recycle();
                    mProcBmp = mOrginalImageBmp.copy();
                }
                mMeituEffectHelper.filterApply(mProcBmp, mFilterEffect.mEffectFilterNumber, pAlpha);
                Message message = new Message();
                message.what = MSG_UPDATE_VIEW;
                mHandler.sendMessage(message);
            }

        }.show();
    }
    
    /**
     * Builds one MeituEffect per entry of filter_names, paired with the filter_types entry at the
     * same index and parsed as an int. A non-numeric type throws NumberFormatException. A types
     * array shorter than the names array throws ArrayIndexOutOfBoundsException, and extra types
     * are ignored.
     */
    private ArrayList<MeituEffect> initFilterGalleryData() {

        mEffectFilters = getResources().getStringArray(R.array.filter_types);
        mEffectFilterNames = getResources().getStringArray(R.array.filter_names);

        int size = mEffectFilterNames.length;

        ArrayList<MeituEffect> lists = new ArrayList<MeituEffect>();

        for (int i = 0; i < size; i++) {
            MeituEffect effect = new MeituEffect();
            effect.mEffectFilterNumber = Integer.parseInt(mEffectFilters[i]);
            effect.mEffectName = mEffectFilterNames[i];
            initEffectAlpha(effect);
            lists.add(effect);
        }

        return lists;
    }
    
    /**
     * Presets the strength for filter number 101 (75) and 105 (80); every other effect keeps the
     * mAlpha that MeituEffect starts with.
     */
    private void initEffectAlpha(MeituEffect pEffect) {
        if (pEffect.mEffectFilterNumber == 101) {
            pEffect.mAlpha = 75;
        } else if (pEffect.mEffectFilterNumber == 105) {
            pEffect.mAlpha = 80;
        }
    }
    
    
    /**
     * Prepares the filter tab. It takes the bitmap the stack currently outputs, clears the stack
     * and makes that bitmap the new unfiltered base. From it come the native original, the working
     * copy, the bitmap shown for the original, and a sample-sized native thumbnail handed to the
     * adapter as its source. The original is then set as the stack's photo.
     */
    private void initGalleryFilter() {

        filterStack.getOutputBitmap(new OnDoneBitmapCallback() {

            public void onDone(Bitmap bitmap) {

                // A null or recycled bitmap leaves every field unchanged and only logs.
                if (bitmap != null && bitmap.isRecycled() == false) {
                    filterStack.clearFilterStack();
                    int orgBmpWidth = bitmap.getWidth();
                    int orgBmpHeight = bitmap.getHeight();
                    // The bitmaps of an earlier visit to the tab are freed before they are
                    // replaced.
                    recycleNativeBmp();
                    mOrginalImageBmp = NativeBitmap.createBitmap(orgBmpWidth, orgBmpHeight);
                    NativeBitmap.drawBitmap(bitmap, mOrginalImageBmp);
                    mProcBmp = mOrginalImageBmp.copy(); // 本地bitmap
                    
                    // Runs after mProcBmp is assigned, because it reads the working bitmap's size.
                    calculateShowSize();                    
                    mOrgShowImage = mOrginalImageBmp.getImage(orgBmpWidth, orgBmpHeight);
                    
                    // The thumbnail is drawn into a native bitmap sized by the effect sample
                    // dimensions.
                    Bitmap procBitmap = ImageUtils.getPropThumnail(getApplicationContext(), bitmap);
                    int w = getResources().getDimensionPixelOffset(R.dimen.photo_editor_effects_sample_image_width);
                    int h = getResources().getDimensionPixelSize(R.dimen.photo_editor_effects_sample_image_height);
                    
                    NativeBitmap nativeBmp = NativeBitmap.createBitmap(w, h);
                    NativeBitmap.drawBitmap(procBitmap, nativeBmp);
                    
                    mMeituEffectAdapter.setSourceBmp(nativeBmp);
                    filterStack.setPhotoSource(mOrginalImageBmp.getImage(), new OnDoneCallback() {

                        public void onDone() {

                        }
                    });
                } else {
                    Log.v(TAG, " OnDoneBitmapCallback get bitmap is null or recycle");
                }
            }
        });
    }
    
    /**
     * Fits the working bitmap's longer side within SystemConfig.MAX_SHOW_SIZE, keeping the aspect
     * ratio and rounding to the nearest pixel; smaller bitmaps keep their size. For example,
     * 4000x3000 with a limit of 2000 gives a ratio of 2.0 and a display size of 2000x1500.
     */
    private void calculateShowSize() {
        float scaleRatio = Math.max(mProcBmp.getWidth(), mProcBmp.getHeight()) / (float)SystemConfig.MAX_SHOW_SIZE;

        mShowWidth = mProcBmp.getWidth();
        mShowHeight = mProcBmp.getHeight();
        if (scaleRatio > 1) {
            mShowWidth = (int)(mProcBmp.getWidth() / scaleRatio + 0.5f);
            mShowHeight = (int)(mProcBmp.getHeight() / scaleRatio + 0.5f);
        }
    }
    
    /**
     * Shows each bottom panel whose flag is set and hides the rest, and hides the strength seek
     * bar in every case. Entering crop or rotate also moves the effect list selection back to
     * position 0.
     */
    private void showSecondPanel(boolean pIsCut, boolean pIsRotate, boolean pIsEffect) {
        if(pIsCut || pIsRotate) {
            mMeituEffectAdapter.setSelectPos(0);
        }
        mModeCutTotalView.setVisibility(pIsCut ? View.VISIBLE : View.GONE);
        mModeRotateTotalView.setVisibility(pIsRotate ? View.VISIBLE : View.GONE);
        mModeEffectsTotalView.setVisibility(pIsEffect ? View.VISIBLE : View.GONE);
        mTransparancySkBar.setVisibility(View.GONE);
    }
    
    /**
     * Loads the photo at sourceUri with LoadScreennailTask and hands the result to the stack. Once
     * the stack reports done, a non-null bitmap enables the controls. On the first load only, it
     * also disables the reset texts and starts a crop session reporting to mRectChangedListener. A
     * null result keeps the controls disabled.
     */
    private void openPhoto() {

        LoadScreennailTask.Callback c = new LoadScreennailTask.Callback() {

            public void onComplete(final Bitmap result) {

                filterStack.setPhotoSource(result, new OnDoneCallback() {

                    public void onDone() {
                        if (result != null) {
                            setControllerEnabled(true);
                            if (isFirstResume) {
                                isFirstResume = false;
                                updateResetTxtEnabled(false);
                                mEditorEffectHelper.startCropAction(mRectChangedListener);
                            }
                        } else {
                            setControllerEnabled(false);
                        }
                    }

                });
            }

        };

        Uri[] uris = new Uri[1];
        uris[0] = sourceUri;
        new LoadScreennailTask(this, c).execute(uris);
    }

    private Runnable createUndoRedoRunnable(final boolean undo) {

        return new Runnable() {

            public void run() {

                effectsBar.exit(new Runnable() {

                    public void run() {

                        OnDoneCallback callback = new OnDoneCallback() {

                            public void onDone() {

                            }
                        };

                        if (undo) {
                            filterStack.undo(callback);
                        } else {
                            filterStack.redo(callback);
                        }
                    }

                });
            }

        };
    }

    private Runnable createSaveRunnable() {

        return new Runnable() {

            public void run() {

                effectsBar.exit(new Runnable() {

                    public void run() {

                        filterStack.getOutputBitmap(new OnDoneBitmapCallback() {

                            public void onDone(Bitmap bitmap) {

                                SaveCopyTask.Callback c = new SaveCopyTask.Callback() {

                                    public void onComplete(Uri result) {

                                        saveUri = result;
                                        actionBar.updateSave(saveUri == null);
                                    }

                                    public void onFinish(String filePath) {

                                    }

                                    @Override
                                    public void onComplete(String path) {

                                    }
                                };

                                SaveCopyTask task = new SaveCopyTask(PhotoEditorActivity.this, sourceUri, c, true);
                                task.execute(bitmap);

                            }

                        });
                    }

                });
            }

        };
    }
    
    /**
     * Blocks a second save while one is running; either SaveCopyTask completion callback clears
     * it.
     */
    private boolean isSaving = false;
    /**
     * Writes the stack's output bitmap through SaveCopyTask, with sourceUri as the source.
     */
    private void saveBitmapToFile() {
        if(!isSaving) {
            isSaving = true;
            filterStack.getOutputBitmap(new OnDoneBitmapCallback() {

                public void onDone(Bitmap bitmap) {

                    SaveCopyTask.Callback c = new SaveCopyTask.Callback() {

                        public void onComplete(Uri result) {

                            saveUri = result;
                            resetCount = 0;
                            isSaving = false;
                        }

                        // Returns the saved path under editor_path with RESULT_OK, reusing the
                        // Intent that started this activity as the result, then saves and clears
                        // the stack and closes the screen.
                        public void onFinish(String filePath) {
                            Intent intent = getIntent();
                            if(intent != null) {
                                intent.putExtra("editor_path", filePath);
                                setResult(Activity.RESULT_OK, intent);
                            }
                            filterStack.saveAndClear();
                            finishActivity();
                        }

                        @Override
                        public void onComplete(String path) {
                            isSaving = false;
                        }
                    };

                    SaveCopyTask task = new SaveCopyTask(PhotoEditorActivity.this, sourceUri, c, true);
                    task.execute(bitmap);

                }

            });
        }
    }

    /**
     * Commits the current crop rectangle. needRestart selects endCropAction, used by the confirm
     * text, or endCropActionWithoutRestart, used when leaving the crop tab with a pending
     * rectangle. Each commit adds one to resetCount, enables reset and disables confirm until the
     * rectangle listener enables it again.
     */
    private void cropBitmap(boolean needRestart) {
        if (needRestart) {
            mEditorEffectHelper.endCropAction();
        } else {
            mEditorEffectHelper.endCropActionWithoutRestart();
        }
        resetCount++;
        updateResetTxtEnabled(true);
        updateCutTxtEnabled(false);
    }

    private Runnable createBackRunnable() {

        return new Runnable() {

            public void run() {

                if (!effectsBar.exit(null)) {
                    if (actionBar.canSave()) {
                        new YesNoCancelDialogBuilder(PhotoEditorActivity.this, new Runnable() {

                            @Override
                            public void run() {

                                actionBar.clickSave();
                            }
                        }, new Runnable() {

                            @Override
                            public void run() {

                                finish();
                            }
                        }, R.string.photo_editor_save_photo).show();

                    } else {
                        finish();
                    }
                }
            }
        };
    }

    /**
     * Stores the stack state for the FilterStack constructor in onCreate, plus the last save URI
     * under SAVE_URI_KEY.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        filterStack.saveStacks(outState);
        outState.putParcelable(SAVE_URI_KEY, saveUri);
    }

    @Override
    public void onBackPressed() {

        if (!showDiscardConfirDialog()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Release filter context here
        Filter.releaseContext();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onClick(View pView) {

        switch (pView.getId()) {
        case R.id.act_photo_editor_imgVi_cancel:
            if (!showDiscardConfirDialog()) {
                finishActivity();
            }
            break;
        case R.id.act_photo_editor_imgVi_save:
            saveBitmapToFile();
            break;
        // Reset drops the tab's pending change, then rolls back its counted actions.
        case R.id.act_photo_editor_bottomPanel_second_modeCut_txtReset:
            mCanSave = false;
            resetCutMode();
            updateBtnSaveState();
            break;
        // Confirming a crop marks the tab as changed and passes true so the crop session carries
        // on.
        case R.id.act_photo_editor_bottomPanel_second_modeCut_txtConfir:
            mCanSave = true;
            cropBitmap(true);
            updateBtnSaveState();
            break;
        case R.id.act_photo_editor_bottomPanel_second_modeRotate_txtReset:
            mCanSave = false;
            resetRotateMode();
            updateBtnSaveState();
            break;
        default:
            break;
        }
    }

    /**
     * Enables save when the current tab has a change or an earlier tab left one behind.
     */
    public void updateBtnSaveState() {
        if(mCanSave || mNeedSave){
            mImgViSave.setEnabled(true);
        }
        else{
            mImgViSave.setEnabled(false);
        }
    }

    /**
     * Rolls back resetCount actions through the stack. When that finishes, the crop session
     * restarts and the count and reset texts are cleared. With nothing counted, it does nothing.
     */
    private void resetCutMode() {
        if(resetCount>0){
            filterStack.resetAction(resetCount, new OnDoneCallback() {
                public void onDone() {//截图重置
                    mEditorEffectHelper.restartCropAction();
                    resetCount = 0;
                    updateResetTxtEnabled(false);
                }
            });
        }
    }
    
    /**
     * Works like resetCutMode but does not restart a crop session.
     */
    private void resetRotateMode() {
        if (resetCount > 0) {
            filterStack.resetAction(resetCount, new OnDoneCallback() {

                public void onDone() {//旋转重置

                    resetCount = 0;
                    updateResetTxtEnabled(false);
                }
            });
        }
    }
    
    /**
     * Both reset texts share one enabled state because resetCount is shared by the crop and rotate
     * tabs.
     */
    private void updateResetTxtEnabled(boolean pIsEnable) {
        mModeCutResetTxt.setEnabled(pIsEnable);
        mModeRotateResetTxt.setEnabled(pIsEnable);
    }

    private void updateCutTxtEnabled(boolean pIsEnable) {
        mModeCutConfirmTxt.setEnabled(pIsEnable);
    }

    public void delCropViewAndPopFilter() {
        mEditorEffectHelper.destoryCropView();
    }

    /**
     * Toggles the tab buttons, panels, seek bar and rotate/flip buttons together; the save, cancel
     * and crop text views are handled elsewhere.
     */
    private void setControllerEnabled(boolean enabled) {
        mRdoBtnModeCut.setEnabled(enabled);
        mRdoBtnModeRotate.setEnabled(enabled);
        mRdoBtnModeEffects.setEnabled(enabled);
        mModeCutTotalView.setEnabled(enabled);
        mModeRotateTotalView.setEnabled(enabled);
        mModeEffectsTotalView.setEnabled(enabled);
        mTransparancySkBar.setEnabled(enabled);
        mModeRotateAntiClockImgVi.setEnabled(enabled);
        mModeRotateClockImgVi.setEnabled(enabled);
        mModeRotateMirrorVerticalImgVi.setEnabled(enabled);
        mModeRotateMirrorHorizonImgVi.setEnabled(enabled);
    }

    /**
     * Runs the new tab's setup first, then carries any change from the tab being left into
     * mNeedSave and clears mCanSave, so the new tab starts with no pending change.
     */
    private RadioGroup.OnCheckedChangeListener mModeGrpChangeListener = new RadioGroup.OnCheckedChangeListener() {
        
        @Override
        public void onCheckedChanged(RadioGroup group, int pId) {
            switch (pId) {
            case R.id.act_photo_editor_editmode_cut_rdobtn://截图
                changeToCutMode();
                break;
            case R.id.act_photo_editor_editmode_rotate_rdobtn://旋转
                changeToRotateMode();
                break;
            case R.id.act_photo_editor_editmode_specEffect_rdobtn://滤镜
                changeToEffectMode();
                break;
            default:
                break;
            }
            
            if(mCanSave){
                mNeedSave = mCanSave;
            }
            mCanSave = false;
            updateBtnSaveState();
        }
        
        // Clears the count and starts a new crop session that reports to mRectChangedListener.
        private void changeToCutMode() {
            mCurrentTabIndex = TAB_CROP;
            showSecondPanel(true, false, false);
            resetCount  = 0;
            updateResetTxtEnabled(false);
            mEditorEffectHelper.startCropAction(mRectChangedListener);
        }
        
        // An enabled confirm text means a crop rectangle is pending. It is committed before the
        // crop view is removed, so leaving the crop tab keeps it.
        private void changeToRotateMode() {
            mCurrentTabIndex = TAB_ROTATE;
            if (mModeCutConfirmTxt.isEnabled()) {
                cropBitmap(false);
                resetCount = 0;
                updateBtnSaveState();
            }

            showSecondPanel(false, true, false);
            resetCount = 0;
            updateResetTxtEnabled(false);
            delCropViewAndPopFilter();
        }
        
        
        // Commits a pending crop the same way as the rotate switch. initGalleryFilter is called
        // after that commit, so the bitmap it requests from the stack is requested after the crop
        // action ends.
        private void changeToEffectMode() {
            mCurrentTabIndex = TAB_EFFECT;
            if (mModeCutConfirmTxt.isEnabled()) {
                cropBitmap(false);
                resetCount = 0;
                updateBtnSaveState();
            }
            showSecondPanel(false, false, true);
            initGalleryFilter();
            resetCount = 0;
            updateResetTxtEnabled(false);
            delCropViewAndPopFilter();
        }
    };
    
    /**
     * Posted 250 ms after an accepted rotate or flip click to unlock the tab buttons.
     */
    private Runnable mEnableModeRdoBtnRunnable = new Runnable() {
        
        @Override
        public void run() {
            enableModeRdoBtn(true);
        }
    };
    
    /**
     * Selects a filter: the item's stored strength goes to the seek bar and is applied at once.
     * Position 0 counts as no change, hides the seek bar and still runs processEffect with that
     * item's strength. Other positions mark a change and show the seek bar only while the filter
     * tab is checked.
     */
    private AdapterView.OnItemClickListener mEffectClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pPos, long id) {
            mMeituEffectAdapter.setSelectPos(pPos);
            mFilterEffect = mMeituEffectAdapter.getItem(pPos);
            mTransparancySkBar.setProgress(mFilterEffect.mAlpha);
            if (pPos == 0) {
                mCanSave = false;
                mTransparancySkBar.setVisibility(View.GONE);
            } else {
                mCanSave = true;
                // 只有上一个标签选的是滤镜,下面才显示透明seekBar
                if (mRdoBtnModeEffects.isChecked()) {
                    mTransparancySkBar.setVisibility(View.VISIBLE);
                }
            }

            updateBtnSaveState();
            processEffect((float)(mFilterEffect.mAlpha) / 100.0f);
        }
    };
    
    /**
     * Ignores any click that comes less than 250 ms after the last accepted one. Each accepted
     * click counts one action, enables reset, marks a change and locks the tab buttons until 250
     * ms later. For example, with clicks at 0, 100 and 300 ms, the second is dropped and the
     * buttons unlock at 550 ms.
     */
    private View.OnClickListener mRotateClickListener = new View.OnClickListener() {

        public void onClick(View pView) {
            
            // 250ms内的重复点击忽略
            if(System.currentTimeMillis()-mCurrentTime>=250) {
                mCurrentTime = System.currentTimeMillis();
                enableModeRdoBtn(false);
                switch (pView.getId()) {
                case R.id.act_photo_editor_bottomPanel_second_modeRotate_antiClock:
                    resetCount++;
                    updateResetTxtEnabled(true);
                    mEditorEffectHelper.rotateAction(-90.0f);
                    mCanSave = true;
                    updateBtnSaveState();
                    break;
                case R.id.act_photo_editor_bottomPanel_second_modeRotate_clock:
                    resetCount++;
                    updateResetTxtEnabled(true);
                    mEditorEffectHelper.rotateAction(90.0f);
                    mCanSave = true;
                    updateBtnSaveState();
                    break;
                case R.id.act_photo_editor_bottomPanel_second_modeRotate_verticalMirror:
                    resetCount++;
                    updateResetTxtEnabled(true);
                    mEditorEffectHelper.flipAction(true, false);
                    mCanSave = true;
                    updateBtnSaveState();
                    break;
                case R.id.act_photo_editor_bottomPanel_second_modeRotate_horizonMirror:
                    resetCount++;
                    updateResetTxtEnabled(true);
                    mEditorEffectHelper.flipAction(false, true);
                    mCanSave = true;
                    updateBtnSaveState();
                    break;
                default:
                    break;
                }
                // Clearing the handler drops any earlier pending unlock, so the unlock comes 250
                // ms after the latest accepted click.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(mEnableModeRdoBtnRunnable, 250);
            }
        }
    };
    /**
     * A null rectangle changes nothing. The rectangle with every edge equal to 1 disables confirm,
     * and any other rectangle enables it.
     */
    private RectChangedListener mRectChangedListener = new RectChangedListener() {
        @Override
        public void onRectChanged(RectF rect) {
            if (rect != null) {
                if (rect.left == 1 && rect.right == 1 && rect.top == 1 && rect.bottom == 1) {
                    updateCutTxtEnabled(false);
                } else {
                    updateCutTxtEnabled(true);
                }
            }
        }
    };
    
    /**
     * Progress is only recorded while dragging. On release it becomes the effect's stored mAlpha
     * and the filter is applied once, so selecting that item again restores the same strength.
     */
    private SeekBar.OnSeekBarChangeListener mTransparancyChangeListener = new SeekBar.OnSeekBarChangeListener() {
        
        @Override
        public void onStopTrackingTouch(SeekBar pSkBar) {
            mFilterEffect.mAlpha = mCurrentFilterValue;
            processEffect((float)(mFilterEffect.mAlpha) / 100.0f);

        }
        
        @Override
        public void onStartTrackingTouch(SeekBar pSkBar) {
            
        }
        
        @Override
        public void onProgressChanged(SeekBar pSkBar, int pProgress, boolean fromUser) {
            mCurrentFilterValue = pProgress;
        }
    };
    
    /**
     * Asks before discarding only when the save button is enabled, and returns true if the dialog
     * was shown. Confirm finishes the activity, while cancel or an outside touch only closes the
     * dialog. Any dismiss sets the field to null, so the next call builds a fresh dialog.
     */
    private boolean showDiscardConfirDialog() {
        boolean isShowing = false;
        if (mImgViSave.isEnabled()) {
            if(mDelConfirDialog == null) {
                mDelConfirDialog = new CustomDialog.Builder(this).setMessageWithoutTitle(R.string.discard_current_edit_photo)
                        .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finishActivity();
                            }
                        }).create();
            }
            mDelConfirDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mDelConfirDialog = null;
                }
            });
            mDelConfirDialog.setCanceledOnTouchOutside(true);
            mDelConfirDialog.show();
            isShowing = true;
        }
        return isShowing;
    }
    
    /**
     * Receives crop rectangle changes; an implementation is passed to startCropAction.
     */
    public interface RectChangedListener {
        public void onRectChanged(RectF rectF);
    }
}
