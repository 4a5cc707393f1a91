/*
 * Runs the home screen with two tabs: a connection panel that scans for camera Wi-Fi networks,
 * joins one and probes the camera before opening MainActivity, and a local gallery grid with a
 * select mode and batch delete. On the connection side, WifiRefreshHandler reloads mWifiResultList
 * in a loop and may call reconnectLastWifi. An item click or a password result starts
 * ConnectWifiTask, and a successful join leads to ConnectedHandler, which retries the camera info
 * request and then either shows a toast, opens the rename dialog or calls enterMainAct. On the
 * gallery side, LocalMediaHelper fills mAllFiles. A delete snapshots mAllFiles into mDeleteFiles,
 * removes one file per mDelHandler message, and updateFileList rebuilds mAllFiles in place.
 */
package com.renvozo.smartcamera;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvozo.smartcamera.adapter.LocalGalleryMediaAdapter;
import com.renvozo.smartcamera.adapter.WifiResultAdapter;
import com.renvozo.smartcamera.controller.CameraController;
import com.renvozo.smartcamera.controller.CameraController.CameraRequestListener;
import com.renvozo.smartcamera.controller.CameraInfo;
import com.renvozo.smartcamera.data.MediaInfo;
import com.renvozo.smartcamera.data.WifiConnection;
import com.renvozo.smartcamera.data.helper.GalleryDataHelper;
import com.renvozo.smartcamera.data.helper.LocalMediaHelper;
import com.renvozo.smartcamera.data.helper.LocalMediaHelper.LocalGalleryDataListener;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.renvozo.smartcamera.utils.CommonUtils;
import com.renvozo.smartcamera.utils.Logger;
import com.renvozo.smartcamera.utils.MeituPasswordTextWatcher;
import com.renvozo.smartcamera.utils.SharedPreferencesUtils;
import com.renvozo.smartcamera.widget.CustomDialog;
import com.renvozo.smartcamera.widget.CustomSingleBtnDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class HomeActivity extends BaseActivity implements OnClickListener,
        OnItemClickListener, OnItemLongClickListener {

    /**
     * The only message code mDelHandler acts on; each such message processes exactly one selected
     * entry through delFileSequent.
     */
    private static final int MSG_DEL = 1;

    /**
     * Time of the last accepted gallery item click, read by isFastDoubleClick(false). It is
     * static, so every instance of this activity shares it.
     */
    private static long lastClickTime = 0;

    // ----------- CONNECT BEGIN ----------------
    // ========= COMPONENT BEGIN ========
    private ImageView mConnectLoadingPrgBar, mRefreshImgVi;

    /**
     * Carries the endless pulse: mScaleAnimBig and mScaleAnimSmall restart each other from their
     * end callbacks.
     */
    private View mHearBeatView;

    /**
     * Spin played on mConnectLoadingPrgBar during the one-second wait after the connect button is
     * pressed.
     */
    private Animation mPrgbarAnimation;

    private ImageView mConnectImgVi;

    private TextView mNotFindDeviceTxt;

    private RadioButton mConnectionRdoBtn, mLocalGalleryRdoBtn;

    private View mTabTotalView;

    private View mLocalGalleryTotalView;

    /**
     * mConnectTotalView holds the connect button and mConnectSuccessTotalView holds the scan
     * result list; each show*Status method and showConnectView makes one of them visible and hides
     * the other.
     */
    private View mConnectionTotalView, mConnectTotalView,
            mConnectSuccessTotalView;

    /**
     * Bar shown in place of the tab bar while the result list is up and the gallery panel is
     * hidden.
     */
    private View mNotFindDeviceView;

    private ListView mLvDevices;

    private ImageButton mBackToConnectImgBtn;

    private TextView mNoDeviceTxt;

    private Dialog mDialogDevicePwd;

    private View mDialogDevicePwdView;

    private EditText mDialogDevicePwdEdtTxtDevice, mDialogDevicePwdEdtTxtPwd;

    private ImageView mDialogDevicePwdEdtDelImgVi;

    private CheckBox mDialogDevicePwdChkBoxVisibility;

    private Button mDialogDevicePwdBtnNegative, mDialogDevicePwdBtnPositive;

    /**
     * Used only to raise the soft keyboard for the device rename field, 500 ms after that dialog
     * is shown.
     */
    private InputMethodManager mInputMManager;

    // ========= COMPONENT END ==========

    // ========= VARIABLE BEGIN ==========
    private final String TAG = "HomeActivity";

    /**
     * Rebuilt on every showWifiNotOpenStatus call on the connection tab; mIsDialogCancel records
     * which of its buttons was pressed.
     */
    private CustomDialog mWifiConnectionDialog = null;

    private Dialog mInputPwdDialog = null;

    /**
     * Backing list of mWifiResultAdapter. It is only cleared and refilled, never reassigned, so
     * the adapter keeps seeing the same list. Whether it is empty decides between the list and the
     * no-device text, and which state follows a scan.
     */
    private List<ScanResult> mWifiResultList = new ArrayList<ScanResult>();

    /**
     * Most recent connect task. resetConnectInfo cancels it, and a new one is started only while
     * mConnectingWifiTask is false.
     */
    private ConnectWifiTask mConnectWifiTask = null;

    private WifiResultAdapter mWifiResultAdapter = null;

    /**
     * Created lazily by refreshWifiListView and set back to null in onPause, so every resume
     * starts a new rescan loop.
     */
    private WifiRefreshHandler mWifiRefreshHandler = null;

    private AnimationSet mScaleAnimBig, mScaleAnimSmall;

    /**
     * Created on the first camera probe; resetConnectInfo drops any retries it still has queued.
     */
    private ConnectedHandler mConnectedHandler;

    private boolean mWifiListIsShowed = false;

    /**
     * Outcome of the current connect attempt. It is written by ConnectWifiTask, the Wi-Fi item
     * click and ConnectedHandler, and read by ConnectWifiTask.onPostExecute and
     * ConnectedHandler.stop to pick the next step.
     */
    private final int STATE_WIFI_ERROR = 0, STATE_CAMERA_ERROR = 1,
            STATE_CONNECT_SUCCESSED = 2;

    // 1.WIFI网络关闭 2.已打开WIFI，但是未连接上相机 3.已打开WIFI并连接上了相机
    private int mWifiState = STATE_WIFI_ERROR;

    /**
     * Password typed in InputPwdDialogActivity for the current attempt. resetConnectInfo clears
     * it, so a password that was only read back from preferences is not written again by
     * enterMainActivity.
     */
    private String mDevicePwd = null;
    // ========= VARIABLE END ==========

    // ----------- CONNECT END ----------------

    // =========== VARIABLE BEGIN ==========
    private ArrayList<MediaInfo> mAllFiles = null;

    /**
     * Snapshot of mAllFiles taken when a batch delete starts. Positions in mSelectList index into
     * it, so they stay valid while entries are blanked one by one.
     */
    private ArrayList<MediaInfo> mDeleteFiles = new ArrayList<MediaInfo>();

    /**
     * Selected grid positions in edit mode, also handed to the adapter. This class only ever puts
     * true, and unchecking removes the key, so size() is the number of selected items that the
     * title and the delete buttons use.
     */
    private SparseBooleanArray mCheckStates = null;

    private LocalGalleryMediaAdapter mAdapter = null;

    /**
     * 0 means the connection tab and 1 means the gallery tab. Wi-Fi item clicks act only on 0, and
     * reconnectLastWifi returns early on 1.
     */
    private AtomicInteger mCurrentTabIndex = new AtomicInteger(0);

    private TextView mTxtSummary = null;

    private View mLoadingLayout = null;

    private LinearLayout mControllerLayout = null;

    private View mBottomViewDelete;

    private ImageView mBottomImgViDelete = null;

    private TextView mBottomTxtDelete = null;

    private StickyGridHeadersGridView mGridView = null;

    private View mBottomMenuTotalView = null;

    /**
     * What the right title button does next in edit mode: EDIT_SELECT_ALL selects everything,
     * EDIT_UNSELECT_ALL clears the selection.
     */
    private final int EDIT_SELECT_ALL = 0, EDIT_UNSELECT_ALL = 1;

    private int mEditStatus = EDIT_SELECT_ALL;

    private LocalMediaHelper mLocalMediaHelper = null;

    private GalleryDataHelper mDataHelper = null;

    /**
     * Distinguish the two activity results handled in onActivityResult.
     */
    private final int REQUEST_CODE_GALLERY_ITEM = 0, REQUEST_CODE_INPUTPWD = 2;

    private LinearLayout mBottomLayout;

    // =========== VARIABLE END ==========
    private int mDelFileCount = 0;

    /**
     * Number of selected entries in the current batch. mDelFileCount counts the entries processed
     * so far, including those whose file was missing or could not be deleted, so the two meet when
     * the batch ends.
     */
    private int mDelTotalSize = 0;

    /**
     * Set when the progress dialog is dismissed before the batch ends. delFileSequent then stops
     * queuing the next message, and continueDelConfirm decides whether to resume.
     */
    private volatile boolean mIsBulkDelBreak = false; // 标志删除过程是否中断

    /**
     * Progress dialog for a batch delete; its dismiss listener sets this back to null.
     */
    private Dialog mDelDialog = null;

    private View mDelDialogView;

    private CustomDialog mContinueDelConfirmDialog = null;

    private TextView mDelDialogTxtHint;

    /**
     * Written by the continue-delete dialog's buttons. In its dismiss listener, true resumes the
     * batch and false ends it with the files removed so far.
     */
    private boolean mIsDelCancel = true;

    /**
     * Lets freshAdapter set the grid's scroll behaviour once. It is set again before a delete and
     * on entering MainActivity, so the next refresh applies it afresh.
     */
    private boolean isFirstLoad = true;

    /**
     * Set after a finished delete so that the next first-load refresh does not switch the grid to
     * stack-from-bottom.
     */
    private boolean mIsDelFileRefresh = false;

    /**
     * Makes enterMainActivity start MainActivity at most once until onResume clears the flag.
     */
    private boolean mLockEnterActivity = false;

    private Animation mAnimationRefresh = null;

    /**
     * Time of the last accepted refresh click; clicks within 1000 ms of it are ignored.
     */
    private long mPreRefreshClick = 0;

    private CustomDialog mDelConfirDialog = null;

    /**
     * Tells the rename dialog's dismiss listener that a button already called enterMainAct, so
     * that a dismissal after a button press does not call it a second time.
     */
    private boolean mIsDialogBtnClick = false;

    /**
     * Set by delGalleryFile and cleared by resetDelData.
     */
    private AtomicBoolean mDeleting = new AtomicBoolean(false); // 记录是否处于批量删除过程中  true：处于删除过程中 false：未处于删除过程中

    private AtomicBoolean mNeedQuery = new AtomicBoolean(true);

    /**
     * True between onPause and onResume. While it is set, enterMainAct does nothing and
     * onFreshData skips the adapter refresh.
     */
    private boolean mActivityOnPause = false;

    /**
     * Adapter positions that were checked when the batch started, in the order getCheckedItemsList
     * returned them. mDelFileCount is the index of the next one to process.
     */
    private ArrayList<Integer> mSelectList = new ArrayList<Integer>();

    /**
     * Time of the last accepted Wi-Fi item click, kept apart from lastClickTime so a gallery click
     * does not block a connect click.
     */
    private static long connectClickTime = 0;

    @Override
    public boolean hasTitleBar() {
        return true;
    }

    @Override
    protected boolean isDealBackgroundWhenOnResume() {
        return false;
    }

    @Override
    protected boolean isDealBackgroundWhenOnPause() {
        return false;
    }

    /**
     * Sets up only the gallery part and the refresh spin; the connection views are bound in
     * initView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);
        Logger.d("test_loading","Home onCreate ");
        // Calls findViewById, so it must come after setContentView. It also wires base-class views
        // such as mBackImgBtn and mTitleBarRightTxt.
        initLocalGalleryComponent();

        mAnimationRefresh = AnimationUtils.loadAnimation(this,
                R.anim.refresh_rotate);

        mAnimationRefresh.setInterpolator(new AccelerateInterpolator());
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
     * Binds the connection tab, the device password dialog and the Wi-Fi result list, and starts
     * the heartbeat pulse. onResume uses mHearBeatView and mScaleAnimBig, so this must have run
     * before it.
     */
    @Override
    public void initView() {
        // ----------- CONNECT BEGIN -----------
        setTitleBarTitle(R.string.action_bar_local_gallery);
        mTitleBarRightTxt.setVisibility(View.VISIBLE);

        mInputMManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // =========== INIT DEVICE PWD BEGIN ==========
        mDialogDevicePwdView = View.inflate(this,
                R.layout.dialog_home_pwd_account_modify, null);

        mDialogDevicePwdEdtTxtDevice = (EditText) mDialogDevicePwdView
                .findViewById(R.id.dialog_home_pwd_account_modify_edtTxtDevice);
        mDialogDevicePwdEdtTxtPwd = (EditText) mDialogDevicePwdView
                .findViewById(R.id.dialog_home_pwd_account_modify_edtTxtPwd);
        mDialogDevicePwdEdtDelImgVi = (ImageView) mDialogDevicePwdView
                .findViewById(R.id.dialog_home_pwd_account_modify_imgviDel);
        mDialogDevicePwdChkBoxVisibility = (CheckBox) mDialogDevicePwdView
                .findViewById(R.id.dialog_home_pwd_account_modify_chkboxVisibility);
        mDialogDevicePwdBtnNegative = (Button) mDialogDevicePwdView
                .findViewById(R.id.dialog_home_pwd_account_modify_btnNegative);
        mDialogDevicePwdBtnPositive = (Button) mDialogDevicePwdView
                .findViewById(R.id.dialog_home_pwd_account_modify_btnPositive);
        // =========== INIT DEVICE PWD END ==========

        // =========== INIT VIEW BEGIN ==========
        mConnectLoadingPrgBar = (ImageView) findViewById(R.id.act_home_connect_prgbar_loading);//加载中进度条

        mHearBeatView = findViewById(R.id.act_home_connect_imgvi_hearbeat);

        mHearBeatView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);//开启软件辅助加速

        // Builds both pulse animation sets; the startAnimation below would receive null without
        // this step.
        initHeartbeatAnimation();

        mHearBeatView.startAnimation(mScaleAnimBig);

        mPrgbarAnimation = AnimationUtils.loadAnimation(this,
                R.anim.anim_home_prgbar_rotate);
        mPrgbarAnimation.setInterpolator(new LinearInterpolator());

        mBackToConnectImgBtn = (ImageButton) findViewById(R.id.act_home_connection_backImgBtn); //图片

        mNotFindDeviceView = findViewById(R.id.act_home_bottom_notfindDeviceLay);

        mNotFindDeviceTxt = (TextView) findViewById(R.id.act_home_bottom_notfindDevice_txt);//提醒

        mTabTotalView = findViewById(R.id.act_home_bottom_tab_totalLay);

        mConnectTotalView = findViewById(R.id.act_home_connect_totalLay);

        mConnectSuccessTotalView = findViewById(R.id.act_home_connect_success_totalLay); //连接成功wifi列表

        mConnectImgVi = (ImageView) findViewById(R.id.act_home_connect_imgvi_equipment);

        mRefreshImgVi = (ImageView) findViewById(R.id.act_home_imgvi_refresh);

        mConnectionTotalView = findViewById(R.id.act_home_connection_totalRel);

        mLocalGalleryTotalView = findViewById(R.id.act_home_local_gallery_totalRel);

        mConnectionRdoBtn = (RadioButton) findViewById(R.id.act_home_tabConnection_rdobtn);//首页按钮

        mLocalGalleryRdoBtn = (RadioButton) findViewById(R.id.act_home_tabLocalGallery_rdobtn);

        mConnectionRdoBtn.setOnCheckedChangeListener(mBottomRdoBtnCheckListener); //首页

        mLocalGalleryRdoBtn.setOnCheckedChangeListener(mBottomRdoBtnCheckListener);

        mLvDevices = (ListView) findViewById(R.id.act_home_connect_success_deviceLv);

        mNoDeviceTxt = (TextView) findViewById(R.id.act_home_connect_success_txt_nodevice);

        // =========== INIT VIEW END ==========

        // =========== INIT LISTENER BEGIN ==========
        mDialogDevicePwdEdtTxtDevice.addTextChangedListener(mDevicePwdDialogDeviceTxtWatcher);

        mDialogDevicePwdEdtTxtPwd.addTextChangedListener(mDevicePwdDialogPwdTxtWatcher);

        // The password starts masked; mDialogDevicePwdVisibilityListener switches between masked
        // and visible.
        mDialogDevicePwdEdtTxtPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        mDialogDevicePwdChkBoxVisibility.setOnCheckedChangeListener(mDialogDevicePwdVisibilityListener);

        mDialogDevicePwdEdtDelImgVi.setOnClickListener(this);

        mDialogDevicePwdBtnNegative.setOnClickListener(this);

        mDialogDevicePwdBtnPositive.setOnClickListener(this);

        mBackToConnectImgBtn.setOnClickListener(this);

        mNotFindDeviceTxt.setOnClickListener(this);

        mConnectImgVi.setOnClickListener(this);

        mRefreshImgVi.setOnClickListener(this);

        // =========== INIT LISTENER END ==========

        mWifiResultAdapter = new WifiResultAdapter(mWifiResultList,
                getApplicationContext());
        // The adapter is built over mWifiResultList, which the scan methods refill before calling
        // notifyDataSetChanged.
        mLvDevices.setAdapter(mWifiResultAdapter);
        mLvDevices.setOnItemClickListener(mWifiOnItemClickListener);
        mWifiState = STATE_WIFI_ERROR;

        // ----------- CONNECT END -----------
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the pulse while the activity is not visible; onResume starts it again from
        // mScaleAnimBig.
        mHearBeatView.clearAnimation();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Binds the gallery views and builds the adapter over mAllFiles and mCheckStates. It also
     * passes mAllFiles to GalleryDataHelper, which is why the rest of the class only clears and
     * refills that list and never replaces it.
     */
    private void initLocalGalleryComponent() {
        mCheckStates = new SparseBooleanArray();

        mBackImgBtn.setOnClickListener(this);
        mLoadingLayout = findViewById(R.id.act_gallery_pb_load_view);
        mTxtSummary = (TextView) findViewById(R.id.act_gallery_summary_tvMedia);
        mControllerLayout = (LinearLayout) findViewById(R.id.act_gallery_controller_media);

        //跳转
        mBottomLayout = (LinearLayout) findViewById(R.id.act_home_bottom_toabout_totalLay);
        //最下面删除
        mBottomViewDelete = findViewById(R.id.act_home_bottombar_LinearDelClick);
        mBottomImgViDelete = (ImageView) findViewById(R.id.act_home_bottombar_ivDelete);
        mBottomTxtDelete = (TextView) findViewById(R.id.act_home_bottombar_txtDelete);

        // The delete controls stay disabled until checkBtnState finds at least one selected item.
        mBottomImgViDelete.setEnabled(false);
        mBottomTxtDelete.setEnabled(false);

        mBottomViewDelete.setOnClickListener(this);//最下面删除
        mBottomImgViDelete.setOnClickListener(this);//最下面删除

        mBottomMenuTotalView = findViewById(R.id.act_gallery_summary_media);

        mDelDialogView = View.inflate(this, R.layout.dialog_gallery_delhint,
                null);
        mDelDialogTxtHint = (TextView) mDelDialogView
                .findViewById(R.id.dialog_gallery_delhint_txtMsg);

        // The edit button stays disabled until switchToMode or showLoadingLayout sees an adapter
        // with items.
        mTitleBarRightTxt.setEnabled(false);

        mTitleBarRightTxt.setOnClickListener(this);
        mTitleBarLeftTxt.setOnClickListener(this);

        // =========== init VARIABLE BEGIN ==========
        mAllFiles = new ArrayList<MediaInfo>();

        mAdapter = new LocalGalleryMediaAdapter(mImageLoader,
                getApplicationContext(), mAllFiles, mCheckStates);

        mGridView = (StickyGridHeadersGridView) findViewById(R.id.act_gallery_gvMedia);
        mGridView.setAdapter(mAdapter);
        // A fully transparent ARGB colour as selector, so no press highlight is drawn over the
        // tiles.
        mGridView.setSelector(new ColorDrawable(0));
        // This listener turns off auto-scroll on the first touch and then removes itself;
        // freshAdapter may register it again.
        mGridView.setOnTouchListener(mGridViewTouchListener);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);

        mLocalMediaHelper = LocalMediaHelper.getInstance();

        mDataHelper = GalleryDataHelper.getInstance(this);
        // GalleryDataHelper.getInstance is checked for null here, but freshAdapter calls
        // mDataHelper without a check.
        if (mDataHelper != null) {
            mDataHelper.setLocalList(mAllFiles);
        }
        // =========== init VARIABLE END ==========
    }

    /**
     * Shows one of the two panels. Choosing the connection panel also returns it to the
     * connect-button view. The tab bar is shown and the not-found bar and back button are hidden
     * whichever panel is chosen.
     */
    private void switchPanel(boolean pIsConnection, boolean pIsGallery) {
        // 0.展示Tab 1.初始化Wifi信息 2.展示正确的Wifi视图
        mConnectionTotalView.setVisibility(pIsConnection ? View.VISIBLE : View.GONE);
        mLocalGalleryTotalView.setVisibility(pIsGallery ? View.VISIBLE : View.GONE);

        if (pIsConnection) {
            mConnectTotalView.setVisibility(View.VISIBLE);
            mConnectSuccessTotalView.setVisibility(View.GONE);
        }

        mTabTotalView.setVisibility(View.VISIBLE);
        mNotFindDeviceView.setVisibility(View.GONE);
        mBackToConnectImgBtn.setVisibility(View.GONE);
    }

    /**
     * The positive button is enabled only when CommonUtils.getTextLength reports at least 8 for
     * the typed password; the password watcher calls this on every change.
     */
    private void checkDevicePwdDialogBtn() {
        if (CommonUtils.getTextLength(mDialogDevicePwdEdtTxtPwd.getText()
                .toString()) >= 8) {
            mDialogDevicePwdBtnPositive.setEnabled(true);
        } else {
            mDialogDevicePwdBtnPositive.setEnabled(false);
        }
    }

    private TextWatcher mDevicePwdDialogDeviceTxtWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    private TextWatcher mDevicePwdDialogPwdTxtWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            checkDevicePwdDialogBtn();
        }
    };

    // 切换密码明文/密文显示
    private CompoundButton.OnCheckedChangeListener mDialogDevicePwdVisibilityListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean pIsChecked) {
            if (pIsChecked) {
                mDialogDevicePwdEdtTxtPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                mDialogDevicePwdEdtTxtPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            // Changing the input type can move the caret, so it is put back at the end of the
            // current text.
            mDialogDevicePwdEdtTxtPwd.setSelection(mDialogDevicePwdEdtTxtPwd.getText().length());
        }
    };

    private BottomRdoBtnCheckListener mBottomRdoBtnCheckListener = new BottomRdoBtnCheckListener();

    /**
     * Handles only the checked event. The unchecking callback does nothing, so each tab switch
     * runs once, for the newly checked button.
     */
    private class BottomRdoBtnCheckListener implements
            CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton pCompBtn,
                                     boolean pIsChecked) {
            if (pIsChecked) {
                switch (pCompBtn.getId()) {
                    case R.id.act_home_tabConnection_rdobtn:
                        mCurrentTabIndex.set(0);
                        switchPanel(true, false);
                        break;

                    case R.id.act_home_tabLocalGallery_rdobtn:
                        mCurrentTabIndex.set(1);
                        switchPanel(false,true);

                        // The bottom tab bar is hidden while the gallery is in edit mode, because
                        // the delete controls take its place.
                        if (mAdapter.getCurrentMode() == LocalGalleryMediaAdapter.MODE_NORMAL) {
                            showBottomRadioButton(true);
                        } else {
                            showBottomRadioButton(false);
                        }
                        // Loads or reloads local media each time the gallery tab is selected.
                        updateLocalData();
                        break;
                }
            }
        }

    }

    /**
     * Labels are read from resources again on every resume.
     */
    private void refreshRdoBtnTxtShow() {
        mConnectionRdoBtn.setText(getResources().getText(R.string.act_home_home));
        mLocalGalleryRdoBtn.setText(getResources().getText(R.string.act_home_local_gallery));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume: restarts the pulse, clears the MainActivity lock and, if Wi-Fi is
        // on, starts the rescan loop with no delay. If Wi-Fi is off, checkWifiState moves the
        // state to STATE_NOT_OPEN_WIFI, which may show the enable-Wi-Fi prompt.
        refreshRdoBtnTxtShow();

        mActivityOnPause = false;
        // Redraws the grid in case selection or data changed while another activity was on top.
        mAdapter.notifyDataSetChanged();
        Logger.i("HomeActivity", "HomeActivity onResume");
        mHearBeatView.startAnimation(mScaleAnimBig);

        mLockEnterActivity = false;

        boolean isOpen = checkWifiState();
        if (isOpen) {
            refreshWifiListView(0);
        }
        if(mCurrentTabIndex.get() != 0){
            Logger.d("test_loading","mDeleting : " + mDeleting.get()+ " , mNeedQuery : " + mNeedQuery.get());
        }

    }

    /**
     * Shows the loading layout only when the list is still empty. If the helper does not report
     * isLoading, a query starts and mLocalGalleryDataListener later hides the loading layout.
     * Otherwise the current contents are shown at once and no second query is started.
     */
    private void updateLocalData() {
        Logger.i("test_loading", "updateLocalData begin");
        if (mAllFiles != null && mAllFiles.size() == 0) {
            showLoadingLayout(true);
        }
        Logger.i("test_loading", "mLocalMediaHelper.isLoading() : "
                + mLocalMediaHelper.isLoading());
        if (!mLocalMediaHelper.isLoading()) { //没有完成
            Logger.i(TAG, "--------onResume here");
            Logger.i("test_loading", "query begin");
            mLocalMediaHelper.queryLocalDataAndRefresh(getApplicationContext(),
                    mAllFiles, mLocalGalleryDataListener);
        } else {
            freshAdapter();
            showLoadingLayout(false);
            setTextSummary();
        }
        Logger.i("test_loading", "query end");
    }

    @Override
    protected void onPause() {
        super.onPause();

        Logger.i(TAG, "HomeActivity onPause");
        mActivityOnPause = true;
        // Stops the self-rescheduling scan loop so no scans run while paused.
        stopRefreshWifiListView();
    }

    /**
     * Returns whether Wi-Fi is on; when it is off, it also moves the state to STATE_NOT_OPEN_WIFI,
     * which may raise the prompt.
     */
    private boolean checkWifiState() {
        boolean open = mWifiConnectionUtil.isOpen();
        if (!open) {
            changeState(WifiConnection.STATE_NOT_OPEN_WIFI);
        }
        return open;
    }

    /**
     * Does nothing when the state is unchanged, so repeated checks in the same state do not redraw
     * views or show the Wi-Fi prompt again. mWifiConnection.mCurrentState holds the state across
     * calls.
     */
    private void changeState(int state) {
        if (state != mWifiConnection.mCurrentState) {
            mWifiConnection.mCurrentState = state;
            switch (mWifiConnection.mCurrentState) {
                case WifiConnection.STATE_NOT_OPEN_WIFI: //打开WIFI没打开
                    showWifiNotOpenStatus();
                    break;
                case WifiConnection.STATE_NOT_CONNECT: //未连接上相机
                    showNoConnectedStatus();
                    break;
                case WifiConnection.STATE_CONNECT_SUCCESSED:
                    showConnectSuccessedStatus();  //连接Wifi和相机
                    break;
                case WifiConnection.STATE_CONNECT_FAILED: //wifi连接错误
                    showConnectFailedStatus();
                    break;
                case WifiConnection.STATE_SEARCHING: //正在查询
                    showSearchingStatus();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 提示没有开启WiFi
     */
    private void showWifiNotOpenStatus() {
        if (mLocalGalleryRdoBtn.isChecked()) {
            // On the gallery tab no prompt is shown. The state is set to STATE_NONE directly, so a
            // later changeState(STATE_NOT_OPEN_WIFI) passes the inequality check and can still
            // prompt.
            mWifiConnection.mCurrentState = WifiConnection.STATE_NONE;
        } else {
            mWifiConnectionDialog = new CustomDialog.Builder(this)
                    .setMessageWithoutTitle(R.string.dialog_wifi_not_open_content)
                    .setNegativeButton(R.string.dialog_cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    mIsDialogCancel = true;
                                }
                            })
                    .setPositiveButton(R.string.dialog_confirm,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    mIsDialogCancel = false;
                                }
                            }).create();

            // Cancel resets the state to STATE_NONE so that the prompt can appear again. Confirm
            // calls closeWifiAp and then openWifi, moves to STATE_NOT_CONNECT and starts the
            // rescan loop at once.
            mWifiConnectionDialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (mIsDialogCancel) {
                                mWifiConnection.mCurrentState = WifiConnection.STATE_NONE;
                            } else {
                                mWifiConnectionUtil.closeWifiAp();
                                mWifiConnectionUtil.openWifi();

                                changeState(WifiConnection.STATE_NOT_CONNECT);

                                refreshWifiListView(0);
                            }
                        }
                    });
            // Touching outside cannot close the prompt, so it closes through a button or through
            // back.
            mWifiConnectionDialog.setCanceledOnTouchOutside(false);
            mWifiConnectionDialog.show();
        }

    }

    /**
     * 提示未连接相机
     */
    private void showNoConnectedStatus() {
        // Shows the result area; showWifiDataView then chooses between the list and the no-device
        // text.
        mConnectTotalView.setVisibility(View.GONE);
        mConnectSuccessTotalView.setVisibility(View.VISIBLE);

        showWifiDataView();

        // The tab bar stays only while the gallery panel is visible; otherwise the not-found bar
        // and the back button take over the bottom.
        if (mLocalGalleryTotalView.getVisibility() == View.VISIBLE) {
            mTabTotalView.setVisibility(View.VISIBLE);
            mNotFindDeviceView.setVisibility(View.GONE);
        } else {
            mTabTotalView.setVisibility(View.GONE);
            mNotFindDeviceView.setVisibility(View.VISIBLE);
        }
        mBackToConnectImgBtn.setVisibility(View.VISIBLE);

        mWifiListIsShowed = false;
    }

    /**
     * Chooses by emptiness alone: any entry shows the list, zero entries show the no-device text.
     */
    private void showWifiDataView() {
        if (mWifiResultList.size() > 0) {
            mLvDevices.setVisibility(View.VISIBLE);
            mNoDeviceTxt.setVisibility(View.GONE);
        } else {
            mLvDevices.setVisibility(View.GONE);
            mNoDeviceTxt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Wifi连接前提示
     */
    private void showSearchingStatus() {
        // Same layout as showConnectView: connect button visible, tab bar back, not-found bar and
        // back button hidden.
        mConnectTotalView.setVisibility(View.VISIBLE);
        mConnectSuccessTotalView.setVisibility(View.GONE);
        mTabTotalView.setVisibility(View.VISIBLE);
        mNotFindDeviceView.setVisibility(View.GONE);
        mBackToConnectImgBtn.setVisibility(View.GONE);
    }

    /**
     * 提示WIFI连接失败
     */
    private void showConnectFailedStatus() {
        // Same layout as showNoConnectedStatus, except that showWifiDataView is not called, so the
        // list or the no-device text keeps whatever visibility it had before.
        mConnectTotalView.setVisibility(View.GONE);
        mConnectSuccessTotalView.setVisibility(View.VISIBLE);

        if (mLocalGalleryTotalView.getVisibility() == View.VISIBLE) {
            mTabTotalView.setVisibility(View.VISIBLE);
            mNotFindDeviceView.setVisibility(View.GONE);
        } else {
            mTabTotalView.setVisibility(View.GONE);
            mNotFindDeviceView.setVisibility(View.VISIBLE);
        }
        mBackToConnectImgBtn.setVisibility(View.VISIBLE);

        mWifiListIsShowed = false;
    }

    /**
     * 连接成功 提示
     */
    private void showConnectSuccessedStatus() {
        // Reached when the one-second scan after the connect button finds at least one result, not
        // after joining a network.
        mConnectTotalView.setVisibility(View.GONE);
        mConnectSuccessTotalView.setVisibility(View.VISIBLE);

        showWifiDataView();

        if (mLocalGalleryTotalView.getVisibility() == View.VISIBLE) {
            mTabTotalView.setVisibility(View.VISIBLE);
            mNotFindDeviceView.setVisibility(View.GONE);
        } else {
            mTabTotalView.setVisibility(View.GONE);
            mNotFindDeviceView.setVisibility(View.VISIBLE);
        }
        mBackToConnectImgBtn.setVisibility(View.VISIBLE);

        mWifiListIsShowed = true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_home_bottom_notfindDevice_txt:
                showMsgCofirmDialog(R.string.act_home_wifi_prompt);
                break;
            case R.id.act_home_bottombar_LinearDelClick:
            case R.id.act_home_bottombar_ivDelete:
                showDelConfirDialog(); //删除
                break;

            case R.id.act_home_connection_backImgBtn: //返回查找
                showConnectView();
                break;

            case R.id.act_home_connect_imgvi_equipment: //扫描
                onConnectButtonClicked();
                break;
            case R.id.act_home_imgvi_refresh:
                // The prompt is called directly rather than through changeState, so it appears
                // even when the state is already STATE_NOT_OPEN_WIFI.
                if (!mWifiConnectionUtil.isOpen()) {
                    showWifiNotOpenStatus();
                } else {
                    long time = System.currentTimeMillis();
                    // Debounce of 1000 ms: clicks at 0 ms and 600 ms leave only the first
                    // accepted; a click at 1200 ms is accepted again.
                    if (time - mPreRefreshClick > 1000L) {
                        if (mAnimationRefresh != null) {
                            mRefreshImgVi.startAnimation(mAnimationRefresh);
                        }
                        mPreRefreshClick = time;

                        // The list is emptied first so the user sees it clear, then refilled 800
                        // ms later.
                        clearWifiList();

                        // Drops every pending callback on mHandler, including a scan timeout
                        // queued by onConnectButtonClicked, so at most one delayed refresh is
                        // left.
                        mHandler.removeCallbacksAndMessages(null);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshWifiList();
                            }
                        }, 800L);
                    }
                }
                break;

            // ----------- CONNECT BEGIN -----------
            // DEVICE PWD DIALOG BEGIN
            case R.id.dialog_home_pwd_account_modify_imgviDel:
                mDialogDevicePwdEdtTxtPwd.setText("");
                break;

            case R.id.dialog_home_pwd_account_modify_btnNegative:
                mDialogDevicePwd.dismiss();
                break;

            case R.id.dialog_home_pwd_account_modify_btnPositive:
                mDialogDevicePwd.dismiss();
                break;
            // DEVICE PWD DIALOG END
            // ----------- CONNECT END -----------

            // ----------- LOCAL GALLERY BEGIN -----------
            case R.id.view_titlebar_txt_leftImgBtn:
                // Returning from the gallery shows the bottom bar again and checks the connection
                // tab, whose listener switches the panel.
                showBottomRadioButton(true);
                mConnectionRdoBtn.setChecked(true);
                break;

            case R.id.view_titlebar_txt_leftTxt:
                switchToMode(LocalGalleryMediaAdapter.MODE_NORMAL);
                break;

            case R.id.view_titlebar_rightTxt:
                onClickEditButton();
                break;

            // ----------- LOCAL GALLERY END -----------
        }
    }

    // ---------- CONNECT BEGIN ----------------
    private void refreshWifiList() {
        // Same as loadWifiDatas, but it also notifies the adapter and ignores the count.
        List<ScanResult> resultList = mWifiConnectionUtil.getAllDevice();
        mWifiResultList.clear();
        mWifiResultList.addAll(resultList);
        mWifiResultAdapter.notifyDataSetChanged();

        showWifiDataView();
    }

    private void clearWifiList() {
        mWifiResultList.clear();
        mWifiResultAdapter.notifyDataSetChanged();
    }

    private void showConnectView() {
        mConnectTotalView.setVisibility(View.VISIBLE);
        mConnectSuccessTotalView.setVisibility(View.GONE);
        mTabTotalView.setVisibility(View.VISIBLE);
        mNotFindDeviceView.setVisibility(View.GONE);
        mBackToConnectImgBtn.setVisibility(View.GONE);
    }

    /**
     * If Wi-Fi is off, checkWifiState handles the prompt and nothing else happens. Otherwise it
     * scans at once, shows the spinner, disables the button against repeat presses and, one second
     * later, picks a state from whether any result was found.
     */
    private void onConnectButtonClicked() {

        if (checkWifiState()) {
            changeState(WifiConnection.STATE_SEARCHING);

            loadWifiDatas();
            mWifiResultAdapter.notifyDataSetChanged();

            mConnectLoadingPrgBar.setVisibility(View.VISIBLE);
            mConnectLoadingPrgBar.startAnimation(mPrgbarAnimation);
            mConnectImgVi.setEnabled(false);

            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mConnectLoadingPrgBar.setVisibility(View.GONE);
                    mConnectLoadingPrgBar.clearAnimation();

                    // Three scan results lead to STATE_CONNECT_SUCCESSED and the list is shown;
                    // zero results lead to STATE_NOT_CONNECT and the no-device text.
                    if (mWifiResultList.size() > 0) {
                        changeState(WifiConnection.STATE_CONNECT_SUCCESSED);
                    } else {
                        changeState(WifiConnection.STATE_NOT_CONNECT);
                    }
                    mConnectImgVi.setEnabled(true);
                }
            }, 1000L);
        }
    }

    /**
     * Refills mWifiResultList without notifying the adapter; callers do that. The return value is
     * the number of results.
     */
    private int loadWifiDatas() {
        List<ScanResult> resultList = mWifiConnectionUtil.getAllDevice();
        mWifiResultList.clear();
        mWifiResultList.addAll(resultList);

        showWifiDataView();
        return mWifiResultList.size();
    }

    /**
     * Queues one rescan after delayMs; WifiRefreshHandler then keeps scheduling the next scan
     * itself.
     */
    private void refreshWifiListView(long delayMs) {
        if (mWifiRefreshHandler == null) {
            mWifiRefreshHandler = new WifiRefreshHandler();
        }
        mWifiRefreshHandler.sendEmptyMessageDelayed(0, delayMs);
    }

    /**
     * Removing the queued message ends the loop, because the next scan is only scheduled from
     * inside handleMessage.
     */
    private void stopRefreshWifiListView() {
        if (mWifiRefreshHandler != null) {
            mWifiRefreshHandler.stop();
            mWifiRefreshHandler = null;
        }
    }

    /**
     * Each message scans, refreshes the list, tries reconnectLastWifi when anything was found, and
     * schedules the next scan WIFI_RESCAN_INTERVAL_MS later, until stop() clears the queue.
     */
    private class WifiRefreshHandler extends Handler {
        public void stop() {
            removeCallbacksAndMessages(null);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int size = loadWifiDatas();
            mWifiResultAdapter.notifyDataSetChanged();
            if (size > 0) {
                reconnectLastWifi();
            }
            refreshWifiListView(WifiConnection.WIFI_RESCAN_INTERVAL_MS);
        }
    }

    /**
     * Skipped while a connect task runs or the gallery tab is active, and it acts only while
     * mNeedReconnect is set. If the current network's BSSID is in the scan and isCurrentSsid
     * accepts it, the camera is probed directly. Otherwise the saved last SSID and BSSID are
     * looked up in the scan, and with a non-empty saved password a ConnectWifiTask is started.
     */
    private void reconnectLastWifi() {
        Logger.i(TAG, "reconnectLastWifi begin : mConnectingWifiTask.get()"
                + mConnectingWifiTask.get() + " , mCurrentTabIndex : "
                + mCurrentTabIndex);
        Logger.i(TAG, "mNeedReconnect : " + mNeedReconnect.get());
        if (mConnectingWifiTask.get() || (mCurrentTabIndex.get() == 1)) {
            return;
        }

        if (mNeedReconnect.get()) {
            Logger.i(TAG, "reconnectLastWifi mNeedReconnect : true");
            List<ScanResult> wifiList = new ArrayList<ScanResult>();
            wifiList.addAll(mWifiResultList);

            WifiInfo nowInfo = mWifiConnectionUtil.getCurrentWifiInfo();
            if (nowInfo != null) {
                ScanResult nowResult = null;
                for (ScanResult result : wifiList) {
                    // Matches on BSSID only; isCurrentSsid then decides whether this entry counts
                    // as a camera network.
                    if (result.BSSID.equals(nowInfo.getBSSID())) {
                        nowResult = result;
                        break;
                    }
                }
                if (nowResult != null
                        && mWifiConnectionUtil.isCurrentSsid(nowResult)) {
                    Logger.i(TAG,
                            "reconnectLastWifi has now wifi is camera");
                    mWifiConnection.mWifiResult = nowResult;
                    showLoadingDialog(R.string.dialog_connecting_camera);
                    resetConnectInfo();
                    checkCameraConnect();
                    return;
                }
                Logger.i(TAG,
                        "reconnectLastWifi now wifi isn't camera");
            }

            ScanResult lastResult = readLastWifiConfig(wifiList);
            if (lastResult != null) {
                String pwd = readLastWifiPassword();
                Logger.i(TAG, "reconnectLastWifi last wifi exits");
                // With no saved password, no automatic connect is tried.
                if (!TextUtils.isEmpty(pwd)) {
                    mWifiConnection.mWifiResult = lastResult;
                    resetConnectInfo();
                    if (!mConnectingWifiTask.get()) {
                        mConnectWifiTask = new ConnectWifiTask();
                        mConnectWifiTask.execute(pwd);
                    }
                }
            }
        }
        Logger.i(TAG, "reconnectLastWifi end");
    }

    /**
     * Works only on the connection tab and when the last accepted connect click was more than 1000
     * ms ago. It also checks that the position is still inside mWifiResultList, which the rescan
     * loop may have refilled.
     */
    private OnItemClickListener mWifiOnItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            if ((mCurrentTabIndex.get() == 0) && !isFastDoubleClick(true)) {
                if (mWifiResultList != null
                        && mWifiResultList.size() > position) {
                    mWifiConnection.mWifiResult = mWifiResultList.get(position);

                    // Already on this network: only the camera probe is needed, and mWifiState is
                    // set to STATE_CAMERA_ERROR until a probe succeeds.
                    if (mWifiConnectionUtil.isCurrentSsid(mWifiConnection.mWifiResult)) {
                        mWifiState = STATE_CAMERA_ERROR;
                        showLoadingDialog(R.string.dialog_connecting_camera);
                        resetConnectInfo();
                        checkCameraConnect();
                    } else { //未连接上已经wifi连接
                        // Passwords are stored with the SSID itself as the preference key;
                        // enterMainActivity writes them there.
                        String ssidPassword = (String) SharedPreferencesUtils.getParam(
                                        getApplicationContext(),
                                        mWifiConnection.mWifiResult.SSID, "");

                        if (TextUtils.isEmpty(ssidPassword)) { //密码不存在 输入密码
                            Intent intent = new Intent(HomeActivity.this, InputPwdDialogActivity.class);
                            intent.putExtra("wifi_ssid", mWifiConnection.mWifiResult.SSID);
                            startActivityForResult(intent, REQUEST_CODE_INPUTPWD);
                        } else {
                            resetConnectInfo();
                            if (!mConnectingWifiTask.get()) {
                                mConnectWifiTask = new ConnectWifiTask();
                                mConnectWifiTask.execute(ssidPassword);//连接
                            }
                        }
                    }

                }
            }
        }
    };

    /**
     * Called before each new connect attempt. It clears mDevicePwd, sets mIsContinueConnect,
     * cancels a running task with interruption and drops queued camera probes, so results from an
     * older attempt are not acted on.
     */
    private void resetConnectInfo() {
        mDevicePwd = "";
        mIsContinueConnect.set(true);
        if (mConnectWifiTask != null) {
            mConnectWifiTask.cancel(true);
        }
        if (mConnectedHandler != null) {
            mConnectedHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Synchronised and guarded by mLockEnterActivity so that MainActivity starts once. The
     * password is saved under the SSID and as the last password only when one was typed in this
     * attempt. The last SSID and BSSID are saved every time, and isFirstLoad is reset so the
     * gallery scroll setup runs again on return.
     */
    private void enterMainActivity(String pSsid, String pBssid) {
        synchronized (this) {
            if (!mLockEnterActivity) {
                Logger.i(TAG, "enter MainActivity");
                Intent intent = new Intent(this, MainActivity.class);
                mWifiConnection.setWifiSsid(pSsid);
                if (!TextUtils.isEmpty(mDevicePwd)) {
                    SharedPreferencesUtils.setParam(getApplicationContext(), pSsid, mDevicePwd);
                    saveLastWifiPassword(mDevicePwd);
                }

                saveLastWifiConfig(pSsid);

                startActivity(intent);

                isFirstLoad = true;
                mLockEnterActivity = true;
            }
        }
    }

    /**
     * The BSSID comes from mWifiConnection.mWifiResult rather than from a parameter, so that field
     * must still hold the network being entered.
     */
    private void saveLastWifiConfig(String pSsid) {
        SharedPreferencesUtils.setParam(getApplicationContext(), "last_connect_ssid", pSsid);
        String BSSID = mWifiConnection.mWifiResult.BSSID;
        SharedPreferencesUtils.setParam(getApplicationContext(),
                "last_connect_ssid_network_bssid", BSSID);
        Logger.i(TAG, "save last wifi config: BSSID : " + BSSID
                + " , pSsid : " + pSsid);
    }

    /**
     * Both saved values must be non-empty, and a scan entry matches only when its BSSID and SSID
     * both equal them. The first match is returned, or null if none matches.
     */
    private ScanResult readLastWifiConfig(List<ScanResult> wifiList) {
        String ssid = (String) SharedPreferencesUtils.getParam(getApplicationContext(), "last_connect_ssid", "");
        String bssid = (String) SharedPreferencesUtils.getParam(getApplicationContext(), "last_connect_ssid_network_bssid", "");
        if (!TextUtils.isEmpty(bssid) && !TextUtils.isEmpty(ssid)) {
            for (ScanResult result : wifiList) {
                if (result.BSSID.equals(bssid) && result.SSID.equals(ssid)) {
                    return result;
                }
            }
        }
        return null;
    }

    private void saveLastWifiPassword(String pwd) {
        SharedPreferencesUtils.setParam(getApplicationContext(), "last_connect_ssid_password", pwd);
    }

    private String readLastWifiPassword() {
        return (String) SharedPreferencesUtils.getParam(getApplicationContext(), "last_connect_ssid_password", "");
    }

    /**
     * onPreExecute shows the loading dialog and sets mConnectingWifiTask on the UI thread.
     * connectWifi runs in doInBackground and writes mWifiState, and onPostExecute acts on that
     * state back on the UI thread. A cancelled task runs onCancelled instead of onPostExecute, so
     * the flag is cleared on both paths.
     */
    class ConnectWifiTask extends AsyncTask<String, Integer, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingDialog(R.string.dialog_connecting_camera);
            mConnectingWifiTask.set(true);
        }

        @Override
        protected Void doInBackground(String... params) {

            // With no selected network, mWifiState keeps its previous value and onPostExecute acts
            // on that.
            if (mWifiConnection.mWifiResult != null) {
                mWifiConnectionUtil.saveWifiInfo();

                boolean wifiConnectSucced = mWifiConnectionUtil.connectWifi(mWifiConnection.mWifiResult, params[0]);

                if (wifiConnectSucced) {
                    mWifiState = STATE_CAMERA_ERROR;
                } else {
                    mWifiState = STATE_WIFI_ERROR;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Logger.i(TAG, "ConnectWifiTask onPostExecute begin");

            // A failed join hides the loading dialog and, unless mIsContinueConnect was cleared,
            // shows a toast and opens the password prompt. Its result comes back through
            // REQUEST_CODE_INPUTPWD.
            if (mWifiState == STATE_WIFI_ERROR) { //wifi连接失败  直接到输入框输入密码
                Logger.i(TAG, "ConnectWifiTask onPostExecute wifi connect fail");
                hideLoadingDialog();
                if (mIsContinueConnect.get()) {
                    CommonUtils.showToast(getApplicationContext(), R.string.connect_wifi_failed);
                    Intent intent = new Intent(HomeActivity.this, InputPwdDialogActivity.class);
                    intent.putExtra("wifi_ssid", mWifiConnection.mWifiResult.SSID);
                    startActivityForResult(intent, REQUEST_CODE_INPUTPWD);
                }
            } else {
                Logger.i(TAG, "ConnectWifiTask onPostExecute wifi connect success");
                if (mIsContinueConnect.get()) {
                    checkCameraConnect();
                }
            }
            mConnectingWifiTask.set(false);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mConnectingWifiTask.set(false);
        }
    }

    /**
     * Message what 0 starts a new probe series with 10 tries.
     */
    private void checkCameraConnect() {
        if (mConnectedHandler == null) {
            mConnectedHandler = new ConnectedHandler();
        }
        mConnectedHandler.sendEmptyMessage(0);
    }

    /**
     * Message 0 starts a series and message 1 is a retry. Each getInfo response decrements mRetry;
     * success calls stop, and a failure with tries left queues message 1 after 500 ms. Ten
     * failures give ten requests separated by nine 500 ms waits before stop shows the failure
     * toast.
     */
    class ConnectedHandler extends Handler {

        private int mRetry = 10;
        private final int CAMERA_RECONNECT_INTERVAL_MS = 500;

        /**
         * Sets mRetry to 0 and removes queued retries, then acts on mWifiState. STATE_CAMERA_ERROR
         * shows a toast. STATE_CONNECT_SUCCESSED stores mDevicePwd on WifiConnection and goes to
         * MainActivity, or first to the rename dialog while the preference keyed by CameraInfo.mac
         * is not true.
         */
        void stop() {
            mRetry = 0;
            removeMessages(0);
            hideLoadingDialog();

            if (mWifiState == STATE_CAMERA_ERROR) {
                CommonUtils.showToast(getApplicationContext(), R.string.connect_camera_failed);
            } else if (mWifiState == STATE_CONNECT_SUCCESSED) {
                removeCallbacksAndMessages(null);

                if ((mInputPwdDialog != null) && mInputPwdDialog.isShowing()) {
                    mInputPwdDialog.dismiss();
                }

                WifiConnection.getInstance().setWifiPwd(mDevicePwd);

                if (mWifiConnection.mWifiResult != null) {

                    // The rename dialog's dismiss listener sets this key to true, so after that
                    // the rename step is skipped.
                    boolean hasModify = (Boolean) SharedPreferencesUtils.getParam(getApplicationContext(), CameraInfo.mac, false);

                    if (hasModify) {
                        enterMainAct();
                    } else {
                        Logger.d(TAG, "showDeviceModifyDialog hasModify : " + hasModify);
                        showDeviceModifyDialog();
                    }
                }
            }
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what == 0) {
                mRetry = 10;
            }

            mCameraController.getInfo(new CameraController.CameraRequestListener() {

                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    mRetry--;
                    Logger.i("panghu", "error : " + error + " , statusCode : " + statusCode);
                    // Success needs error 0, HTTP status 200 and a non-null payload; anything else
                    // counts as a failed try.
                    if (error == 0 && statusCode == 200 && data != null) {
                        mWifiState = STATE_CONNECT_SUCCESSED;
                        if (mIsContinueConnect.get()) {
                            stop();
                        }
                    } else {
                        mWifiState = STATE_CAMERA_ERROR;
                        if (mRetry > 0) {
                            sendEmptyMessageDelayed(1, CAMERA_RECONNECT_INTERVAL_MS);
                        } else {
                            if (mIsContinueConnect.get()) {
                                stop();
                            }
                        }
                    }
                }
            });
        }
    }

    // ---------- CONNECT END ----------------

    // --------- LOCAL GALLERY BEGIN ------------

    // 1：浏览模式 0：编辑（选择）模式
    public void switchToMode(int pMode) {
        // Normal mode clears the selection, restores the title, summary and bottom bar, and sets
        // the right button back to edit. Edit mode hides the back button, shows the controller and
        // the selection count, and hides the bottom bar. In both modes the right button is enabled
        // only when the adapter has items, and its label is brought in line with the selection.
        if (pMode == LocalGalleryMediaAdapter.MODE_NORMAL) {
            mBackImgBtn.setVisibility(View.VISIBLE);
            // The selection is cleared before the adapter is switched back, so no tile keeps a
            // checked mark.
            mCheckStates.clear();
            mAdapter.setCurrentMode(LocalGalleryMediaAdapter.MODE_NORMAL);
            mTitleBarRightTxt
                    .setText(R.string.action_bar_gallery_edit);
            mTitleBarLeftTxt.setVisibility(View.GONE);

            setTitleBarTitle(R.string.action_bar_local_gallery);
            mControllerLayout.setVisibility(View.GONE);
            mTxtSummary.setVisibility(View.VISIBLE);

            freshAdapter();

            setTextSummary();
            showBottomRadioButton(true);

        } else if (pMode == LocalGalleryMediaAdapter.MODE_EDIT) {
            mBackImgBtn.setVisibility(View.GONE);
            mAdapter.setCurrentMode(LocalGalleryMediaAdapter.MODE_EDIT);
            mTitleBarLeftTxt.setVisibility(View.VISIBLE);

            mControllerLayout.setVisibility(View.VISIBLE);
            mTxtSummary.setVisibility(View.GONE);
            mTitleBarRightTxt
                    .setText(R.string.action_bar_gallery_select_all);
            updateSelectTitle();
            freshAdapter();

            checkBtnState();
            showBottomRadioButton(false);
        }
        if (mAdapter.getCount() > 0) {
            mTitleBarRightTxt.setEnabled(true);
        } else {
            mTitleBarRightTxt.setEnabled(false);
        }
        updateEditStatus();

    }

    private void showBottomRadioButton(boolean isShow) {
        mBottomLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * While loading, only the loading layout is visible. Afterwards the grid and the summary area
     * return, and either the summary text or, in edit mode, the controller is refreshed.
     */
    private void showLoadingLayout(boolean pIsShow) {
        if (pIsShow) {
            mLoadingLayout.setVisibility(View.VISIBLE);
            mBottomMenuTotalView.setVisibility(View.GONE);
            mGridView.setVisibility(View.GONE);
        } else {
            mLoadingLayout.setVisibility(View.GONE);
            mBottomMenuTotalView.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.VISIBLE);

            if (mAdapter.getCount() > 0) {
                mTitleBarRightTxt.setEnabled(true);
            } else {
                mTitleBarRightTxt.setEnabled(false);
            }
            if (mAdapter.getCurrentMode() == LocalGalleryMediaAdapter.MODE_NORMAL) {
                setTextSummary();
            } else {
                mControllerLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The delete icon, text and click area are enabled when at least one item is selected and
     * disabled when none is; the title count is updated as well.
     */
    private void checkBtnState() {
        if (mCheckStates.size() > 0) {
            mBottomImgViDelete.setEnabled(true);
            mBottomTxtDelete.setEnabled(true);

            mBottomViewDelete.setEnabled(true);

        } else {
            mBottomImgViDelete.setEnabled(false);

            mBottomTxtDelete.setEnabled(false);

            mBottomViewDelete.setEnabled(false);
        }
        updateSelectTitle();
    }

    public void updateSelectTitle() {
        // The resource string is formatted with the selection count, for example 3 checked
        // positions give a title showing 3.
        setTitleBarTitle(String.format(getString(R.string.action_bar_gallery_select_title),
                mCheckStates.size()));
    }

    private void setTextSummary() {
        // Every entry that is not TYPE_VIDEO counts as a photo; 2 videos among 7 entries format
        // the summary with 2 and 5.
        int videoSummary = 0;
        int photoSummary = 0;
        for (MediaInfo info : mAllFiles) {
            if (info.getMediaType() == MediaInfo.TYPE_VIDEO) {
                videoSummary++;
            } else {
                photoSummary++;
            }
        }

        String summary = String.format(
                getResources().getString(R.string.act_gallery_summary),
                videoSummary, photoSummary);

        mTxtSummary.setText(summary);
    }

    private void updateEditStatus() {
        // Only acts in edit mode. When the adapter reports every item selected, the button offers
        // unselect all; otherwise it offers select all.
        if (mAdapter.getCurrentMode() == LocalGalleryMediaAdapter.MODE_EDIT) {
            if (mAdapter.isAllSelect()) {
                mEditStatus = EDIT_UNSELECT_ALL;
                mTitleBarRightTxt
                        .setText(R.string.action_bar_gallery_unselect_all);
            } else {
                mEditStatus = EDIT_SELECT_ALL;
                mTitleBarRightTxt
                        .setText(R.string.action_bar_gallery_select_all);
            }
            checkBtnState();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (position >= 0) {
            // In edit mode the selection toggles by position. The row must contain the checkbox,
            // or the click is ignored.
            if (mAdapter.getCurrentMode() == LocalGalleryMediaAdapter.MODE_EDIT) {
                CheckBox checkBox = (CheckBox) view
                        .findViewById(R.id.gallery_item_chkbox_choose);
                if (checkBox != null) {
                    boolean isChecked = mCheckStates.get(position, false);
                    if (isChecked) {
                        mCheckStates.delete(position);
                    } else {
                        mCheckStates.put(position, true);
                    }
                    checkBox.setChecked(!isChecked);

                    updateEditStatus();

                    updateSelectTitle();
                }

            } else {
                // In normal mode the item opens only if its file still exists on disk and the last
                // accepted gallery click was more than 1000 ms ago.
                if (!isFastDoubleClick(false)) {
                    MediaInfo info = mAllFiles.get(position);
                    Logger.i(TAG, "file path : " + info.getMediaLocalPath());
                    File file = new File(info.getMediaLocalPath());
                    if (!file.exists()) {
                        CommonUtils.showToast(getApplicationContext(), R.string.act_gallery_thumb_damage);
                    } else {
                        enterGalleryItemActivity(info.getMediaLocalPath(), info, position);
                    }
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        boolean ret = false;
        // In normal mode a long press selects the pressed item and enters edit mode. Returning
        // true consumes the event, so no normal click follows it.
        if (mAdapter.getCurrentMode() == LocalGalleryMediaAdapter.MODE_NORMAL) {
            mCheckStates.put(position, true);
            switchToMode(LocalGalleryMediaAdapter.MODE_EDIT);
            ret = true;
        }
        return ret;
    }

    /**
     * Opens the viewer for one phone-side item; the result returns under
     * REQUEST_CODE_GALLERY_ITEM.
     */
    private void enterGalleryItemActivity(String pUrl, MediaInfo pInfo,
                                          int position) {
        Intent intent = new Intent(this, GalleryItemActivity.class);
        intent.putExtra("intent_key_data_url", pUrl);
        intent.putExtra("intent_key_media_info", pInfo);
        intent.putExtra("intent_key_position", position);
        intent.putExtra("intent_key_intent_from", GalleryDataHelper.SOURCE_FROM_PHONE);

        startActivityForResult(intent, REQUEST_CODE_GALLERY_ITEM);

        overridePendingTransition(R.anim.base_activity_fade_in,
                R.anim.base_activity_fade_out);
    }

    private LocalGalleryDataListener mLocalGalleryDataListener = new LocalGalleryDataListener() {

        // Skips the adapter refresh while paused, but still hides the loading layout, updates the
        // summary and calls setLoading(false) on the helper.
        @Override
        public void onFreshData() {

            if (!mActivityOnPause) {
                freshAdapter();
            }
            showLoadingLayout(false);
            setTextSummary();
            mLocalMediaHelper.setLoading(false);
        }
    };

    /**
     * In normal mode this enters edit mode; in edit mode it selects or unselects everything
     * according to mEditStatus and then refreshes the labels.
     */
    private void onClickEditButton() {
        if (mAdapter.getCurrentMode() == LocalGalleryMediaAdapter.MODE_NORMAL) {
            switchToMode(LocalGalleryMediaAdapter.MODE_EDIT);
        } else {
            if (mEditStatus == EDIT_SELECT_ALL) {
                mAdapter.selectAll();
            } else {
                mAdapter.unselectAll();
            }
            freshAdapter();
            updateEditStatus();
            updateSelectTitle();
        }
    }

    /**
     * The dismiss listener sets the field back to null, so the next call builds a new dialog.
     * Confirm dismisses it first and then starts the batch.
     */
    private void showDelConfirDialog() {
        if (mDelConfirDialog == null) {
            mDelConfirDialog = new CustomDialog.Builder(HomeActivity.this)
                    .setMessageWithoutTitle(R.string.del_confirm_msg_hint_gallery)
                    .setNegativeButton(R.string.dialog_cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(R.string.dialog_confirm,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    delGalleryFile();
                                }
                            }).create();
        }
        mDelConfirDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDelConfirDialog = null;
            }

        });
        mDelConfirDialog.setCanceledOnTouchOutside(true);
        mDelConfirDialog.show();
    }

    /**
     * Prepares a batch. mSelectList is filled from the adapter before unselectAll runs below, and
     * mAllFiles is copied under its own lock, the same lock updateFileList takes. The hint starts
     * at 0 of N, and the first MSG_DEL starts the chain of one file per message.
     */
    private void delGalleryFile() {
        isFirstLoad = true;
        mDeleting.set(true);
        mLocalMediaHelper.cancelTask();
        mDelFileCount = 0;
        mIsBulkDelBreak = false;
        mSelectList.clear();
        mSelectList.addAll(mAdapter.getCheckedItemsList());
        mDeleteFiles.clear();
        synchronized (mAllFiles) {
            mDeleteFiles.addAll(mAllFiles);
        }
        mDelTotalSize = mSelectList.size();
        mDelDialogTxtHint.setText(String.format(getResources().getString(R.string.gallery_del_dialog_msg_hint), mDelFileCount, mDelTotalSize));
        showDelDialog();

        mAdapter.unselectAll();
        mDelHandler.removeCallbacksAndMessages(null);
        mDelHandler.sendEmptyMessage(MSG_DEL);
    }

    private void showDelDialog() {
        // mDelDialogView is reused by every progress dialog, and a view can have only one parent,
        // so it is detached from its old parent first.
        if (mDelDialogView.getParent() != null) {
            ViewGroup parent = (ViewGroup) mDelDialogView.getParent();
            parent.removeAllViews();
        }
        if (mDelDialog == null) {
            mDelDialog = new Dialog(this, R.style.Dialog);
            mDelDialog.addContentView(mDelDialogView, new ViewGroup.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
            mDelDialog.setContentView(mDelDialogView);
        }
        mDelDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Logger.i("test_loading", "mDelFileCount : " + mDelFileCount + " , mDelTotalSize : " + mDelTotalSize);
                mDelDialog = null;

                // Five selected and dismissed after two processed gives 2 < 5: the batch is marked
                // interrupted, queued steps are dropped and the user is asked whether to continue.
                // Otherwise the list is rebuilt and the grid returns to normal mode.
                if (mDelFileCount < mDelTotalSize) { //判断删除的数量 小于一开始的

                    mIsBulkDelBreak = true;
                    mDelHandler.removeCallbacksAndMessages(null);
                    continueDelConfirm();
                } else {
                    updateFileList();
                    resetDelData();
                    mIsDelFileRefresh = true;
                    switchToMode(LocalGalleryMediaAdapter.MODE_NORMAL);
                }
            }
        });
        mDelDialog.setCancelable(true);
        mDelDialog.setCanceledOnTouchOutside(false);
        mDelDialog.show();
    }

    /**
     * Created on the UI thread with no looper argument, so every deletion step runs there, one per
     * message, and the progress text updates between files.
     */
    private Handler mDelHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DEL:
                    delFileSequent();
                    break;
            }
        }
    };

    private void delFileSequent() {
        Logger.i("test_loading", "delFileSequent : mDelFileCount : "
                + mDelFileCount + " , mDelTotalSize : " + mDelTotalSize);
        // Takes the next selected index and deletes that entry's file only if the index is inside
        // the snapshot and the file exists. The counter advances either way. The next step is
        // queued unless the batch was interrupted, and after the last one both dialogs are closed
        // and the list is rebuilt. With mSelectList [4, 9], the first call handles entry 4 and the
        // second handles entry 9 and finishes.
        if (mDelFileCount < mDelTotalSize) {
            int index = mSelectList.get(mDelFileCount);
            if (index < mDeleteFiles.size()) {
                MediaInfo info = mDeleteFiles.get(index);
                String path = info.getMediaLocalPath();
                File file = new File(path);
                if (file.exists() && file.delete()) {
                    // Clearing the path marks this entry as deleted. updateFileList later drops
                    // every entry whose path is empty, so this line decides what stays in the
                    // gallery: a file the system did not delete keeps its path and its entry.
                    info.setMediaLocalPath("");
                    // Tells the media scanner about the removed path so other gallery views drop
                    // it.
                    CommonUtils.notifyMediaScanDeleteFile(getApplicationContext(),path);
                }
            }

            mDelFileCount++;
            mDelDialogTxtHint.setText(String.format(getResources().getString(
                    R.string.gallery_del_dialog_msg_hint), mDelFileCount,
                    mDelTotalSize));
            if (mDelFileCount < mDelTotalSize) { //判断当前删除数量是否小于 删除总数量

                if (!mIsBulkDelBreak) {
                    mDelHandler.removeCallbacksAndMessages(null);
                    mDelHandler.sendEmptyMessage(MSG_DEL);
                }
            } else { //删除完 更新数据
                if ((mContinueDelConfirmDialog != null)
                        && mContinueDelConfirmDialog.isShowing()) {
                    mContinueDelConfirmDialog.dismiss();
                    mContinueDelConfirmDialog = null;
                }
                if ((mDelDialog != null) && mDelDialog.isShowing()) {
                    mDelDialog.dismiss();
                    mDelDialog = null;
                }

                updateFileList();
                resetDelData();
                mIsDelFileRefresh = true;
                switchToMode(LocalGalleryMediaAdapter.MODE_NORMAL);
            }
        }
    }

    /**
     * 更新数据源
     */
    private void updateFileList() {
        ArrayList<MediaInfo> tempList = new ArrayList<MediaInfo>();
        for (int i = 0; i < mDeleteFiles.size(); i++) {
            MediaInfo info = mDeleteFiles.get(i);
            String path = info.getMediaLocalPath();
            if (!TextUtils.isEmpty(path)) {
                tempList.add(info);
            }
        }
        Logger.i(TAG, "tempList : " + tempList.size());
        synchronized (mAllFiles) {
            mAllFiles.clear();
            mAllFiles.addAll(tempList);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_GALLERY_ITEM:
                if (data != null) {
                    String dealType = data
                            .getStringExtra("intent_key_media_deal_type");
                    data.getIntExtra("intent_key_position", -1);
                    boolean updateData = data
                            .getBooleanExtra("intent_key_media_update_local",
                                    false);
                    // After a delete in the viewer, only the grid and the summary are refreshed.
                    // After an update with the flag set, local media is queried again.
                    if ("intent_media_deal_type_delete"
                            .equalsIgnoreCase(dealType)) {
                        freshAdapter();
                        setTextSummary();
                    } else if ("intent_media_deal_type_update"
                            .equalsIgnoreCase(dealType) && updateData) {
                        updateLocalData();
                    }
                }

                break;

            case REQUEST_CODE_INPUTPWD:
                // The typed password replaces mDevicePwd after resetConnectInfo clears it, so
                // enterMainActivity can save it. A connect task starts only when none is running.
                if (resultCode == RESULT_OK) {
                    String pwd = data
                            .getStringExtra("dialog_pwd_input_value");
                    resetConnectInfo();
                    mDevicePwd = pwd;
                    if (!mConnectingWifiTask.get()) {
                        mConnectWifiTask = new ConnectWifiTask();
                        mConnectWifiTask.execute(pwd);
                    }
                }
                break;
        }
    }

    // 继续删除确认
    private void continueDelConfirm() {
        // Cancel sets mIsDelCancel and, in the dismiss listener, clears the interrupt flag,
        // reopens the progress dialog and resumes from the current index. Confirm keeps the
        // deletions made so far, rebuilds the list and returns to normal mode.
        if (mContinueDelConfirmDialog == null) {
            mContinueDelConfirmDialog = new CustomDialog.Builder(HomeActivity.this)
                    .setNoTitle()
                    .setMessage(R.string.bulk_delete_break_msg_hint)
                    .setNegativeButton(R.string.dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    mIsDelCancel = true;
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(R.string.dialog_confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    mIsDelCancel = false;
                                    dialog.dismiss();
                                }
                            })
                    .create();
        }
        mContinueDelConfirmDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mContinueDelConfirmDialog = null;
                if (mIsDelCancel) {
                    mIsBulkDelBreak = false;
                    showDelDialog();
                    mDelHandler.removeCallbacksAndMessages(null);
                    mDelHandler.sendEmptyMessage(MSG_DEL);
                } else {
                    updateFileList();
                    resetDelData();
                    switchToMode(LocalGalleryMediaAdapter.MODE_NORMAL);
                }
            }
        });
        mContinueDelConfirmDialog.setCanceledOnTouchOutside(false);
        mContinueDelConfirmDialog.show();
    }

    private void resetDelData() {
        // Drops queued steps and zeroes both counters, so a later dismissal sees 0 of 0 and takes
        // the finished path.
        mDelHandler.removeCallbacksAndMessages(null);
        mDeleting.set(false);
        mDelFileCount = 0;
        mDelTotalSize = 0;
    }

    /*********
     * ------------------LOCAL GALLERY END-----------------
     *************/
    // ------------------ Device Name Modify BEGIN-----------------
    private Dialog mEdtTxtDialog = null;

    private View mEdtTxtDialogTotalView;

    private EditText mEdtTxtDialogEdtTxtInput;

    private Button mEdtTxtDialogNegativeBtn, mEdtTxtDialogPositionBtn;

    private TextView mEdtTxtDialogTxtTitle, mEdtTxtDialogTxtSecTitle;

    boolean mIsDialogCancel = true;

    private void showDeviceModifyDialog() {
        // Inflates new views on each call and prefills the name with the SSID part after its last
        // dash; a made-up SSID "CAM-1234" gives "1234", and an SSID with no dash is used whole.
        // Input is capped at 6 characters, and the keyboard is raised 500 ms later. Closing
        // without a button enters MainActivity, and every dismissal sets the preference keyed by
        // CameraInfo.mac.
        initEdtTxtDialogView();
        mEdtTxtDialogTxtSecTitle.setVisibility(View.VISIBLE);
        mEdtTxtDialogTxtSecTitle.setText(R.string.ssid_limit_range_hint);
        mEdtTxtDialogTxtTitle.setText(R.string.setting_modify_device_name_dialog_title);
        mEdtTxtDialogEdtTxtInput.setInputType(InputType.TYPE_CLASS_TEXT);

        String deviceName = mWifiConnection.mWifiResult.SSID;
        deviceName = deviceName
                .substring(deviceName.lastIndexOf("-") + 1,
                        deviceName.length()); // WIFI名称后面
        // Kept so the positive button can tell whether the name was changed.
        mOriginalSSID = deviceName;
        mEdtTxtDialogEdtTxtInput.setText(deviceName);
        mEdtTxtDialogEdtTxtInput.addTextChangedListener(new MeituPasswordTextWatcher(mEdtTxtDialogEdtTxtInput) {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                super.onTextChanged(s, start, before, count);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                super.beforeTextChanged(s, start, count, after);
            }

            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                checkAccountInputDialogBtn();
            }
        });
        mEdtTxtDialogEdtTxtInput
                .setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                        6)});
        mEdtTxtDialogEdtTxtInput
                .setSelection(mEdtTxtDialogEdtTxtInput.getText().toString()
                        .trim().length());
        mEdtTxtDialogEdtTxtInput.requestFocus();

        if (mEdtTxtDialog == null) {
            mEdtTxtDialog = new Dialog(this, R.style.Dialog);
            mEdtTxtDialog.addContentView(mEdtTxtDialogTotalView,
                    new ViewGroup.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT));
            mEdtTxtDialog.setContentView(mEdtTxtDialogTotalView);
        }
        mEdtTxtDialog
                .setOnDismissListener(new Dialog.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!mIsDialogBtnClick) {
                            enterMainAct();
                        }
                        mIsDialogBtnClick = false;

                        mEdtTxtDialog = null;
                        // From now on ConnectedHandler.stop goes straight to MainActivity for this
                        // key.
                        SharedPreferencesUtils.setParam(getApplicationContext(), CameraInfo.mac, true);
                    }
                });
        mEdtTxtDialog.setCanceledOnTouchOutside(false);
        mEdtTxtDialog.setCancelable(true);
        mEdtTxtDialog.show();

        mHandler.postDelayed(mShowSoftInputRunnable, 500L);
    }

    private Runnable mShowSoftInputRunnable = new Runnable() {
        @Override
        public void run() {
            mInputMManager.showSoftInput(mEdtTxtDialogEdtTxtInput, 0);
        }
    };

    private void initEdtTxtDialogView() {
        mEdtTxtDialogTotalView = View.inflate(this,
                R.layout.dialog_setting_edttxt, null);
        mEdtTxtDialogTxtTitle = (TextView) mEdtTxtDialogTotalView
                .findViewById(R.id.dialog_setting_edttxt_txtTitle);
        mEdtTxtDialogTxtSecTitle = (TextView) mEdtTxtDialogTotalView
                .findViewById(R.id.dialog_setting_edttxt_txt_secondTitle);

        mEdtTxtDialogEdtTxtInput = (EditText) mEdtTxtDialogTotalView
                .findViewById(R.id.dialog_setting_edttxt_edtTxt);
        mEdtTxtDialogNegativeBtn = (Button) mEdtTxtDialogTotalView
                .findViewById(R.id.dialog_setting_edttxt_btnNegative);
        mEdtTxtDialogPositionBtn = (Button) mEdtTxtDialogTotalView
                .findViewById(R.id.dialog_setting_edttxt_btnPositive);
        mEdtTxtDialogNegativeBtn.setOnClickListener(mEdtTxtDialogNegClicklistener);
        mEdtTxtDialogPositionBtn.setOnClickListener(mEdtTxtDialogPosClicklistener);
    }

    private OnClickListener mEdtTxtDialogNegClicklistener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The flag is set before dismiss, so the dismiss listener does not call enterMainAct
            // again.
            mIsDialogBtnClick = true;
            enterMainAct();
            if (mEdtTxtDialog != null) {
                mEdtTxtDialog.dismiss();
                mEdtTxtDialog = null;
            }
        }
    };

    private OnClickListener mEdtTxtDialogPosClicklistener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // An unchanged name goes straight to MainActivity. A changed name is sent to the
            // camera, and modifyDeviceName enters MainActivity once the response arrives.
            mIsDialogBtnClick = true;
            String value = mEdtTxtDialogEdtTxtInput.getText().toString().trim();
            if (mOriginalSSID.equals(value)) {
                enterMainAct();
            } else {
                modifyDeviceName(value);
            }
            if (mEdtTxtDialog != null) {
                mEdtTxtDialog.dismiss();
                mEdtTxtDialog = null;
            }
        }
    };

    private void checkAccountInputDialogBtn() {
        int textLength = CommonUtils
                .getTextLength(mEdtTxtDialogEdtTxtInput.getText().toString()
                        .trim());
        // Lengths 1 to 6 enable the button, a length above 6 also shows a toast, and an empty
        // field disables it.
        if ((textLength > 0) && (textLength <= 6)) {
            mEdtTxtDialogPositionBtn.setEnabled(true);
        } else {
            if (textLength > 6) {
                CommonUtils.showToast(getApplicationContext(),
                        R.string.ssid_limit_length);
            }
            mEdtTxtDialogPositionBtn.setEnabled(false);
        }
    }

    private String mOriginalSSID;

    private void modifyDeviceName(String pValue) {
        // Every outcome ends in MainActivity: result 0 first shows an info dialog whose dismissal
        // enters it, a negative result first shows a failure toast, and any other result or a
        // failed request enters it directly.
        mCameraController.setConfig("ssid", pValue,
                new CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int error, int statusCode,
                                                Object data) {
                        if (error == 0 && statusCode == 200 && data != null) {
                            Logger.i(TAG, "  delay interval setConfig success result:"
                                    + data);
                            // The payload is cast to Integer, so setConfig is expected to deliver
                            // an Integer here.
                            int result = ((Integer) data).intValue();
                            if (result == 0) {
                                showMsgCofirmDialog();
                            } else if (result < 0) {
                                CommonUtils.showToast(getApplicationContext(), R.string.setting_failure);
                                enterMainAct();
                            }else{
                                enterMainAct();
                            }
                        } else {
                            Logger.i(TAG, " delay interval setConfig failed!!!");
                            enterMainAct();
                        }
                    }
                });
    }

    private CustomSingleBtnDialog mMsgDialog;

    private void showMsgCofirmDialog() {
        // Shown only when no such dialog exists; its dismissal sets the field back to null and
        // enters MainActivity.
        if (mMsgDialog == null) {
            CustomSingleBtnDialog.Builder builder = new CustomSingleBtnDialog.Builder(this);
            builder.setNoTitle();
            builder.setMessage(R.string.setting_device_ssid_modify_hint_msg);
            mMsgDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create();

            mMsgDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mMsgDialog = null;
                    enterMainAct();
                }
            });
            mMsgDialog.setCancelable(true);
            mMsgDialog.show();
        }
    }

    private void enterMainAct() {
            // Ignored while paused. Otherwise the gallery data helper is cleared and the selected
            // network's SSID and BSSID are passed to enterMainActivity.
            if (!mActivityOnPause) {
                GalleryDataHelper.getInstance(this).clearAllDatas();
                enterMainActivity(mWifiConnection.mWifiResult.SSID, mWifiConnection.mWifiResult.BSSID);
            }
    }
    // ------------------ Device Name Modify END -----------------
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending camera requests are cancelled, then disconnectCameraWifi is called on the
        // connection utility.
        if (mCameraController != null) {
            mCameraController.cancelAllRequest();
        }
        mWifiConnectionUtil.disconnectCameraWifi();
    }

    @Override
    public void onBackPressed() {

        // In edit mode, back only leaves edit mode. Otherwise mNeedReconnect is set before the
        // activity finishes.
        if (mAdapter != null && mAdapter.getCurrentMode() == LocalGalleryMediaAdapter.MODE_EDIT) {
            switchToMode(LocalGalleryMediaAdapter.MODE_NORMAL);
        } else {
            mNeedReconnect.set(true);
            finish();
        }
    }

    public void freshAdapter() {
        // Notifies the adapter and the data helper on every call; only on the first load after a
        // reset does it also set the grid's scroll behaviour. With fewer than 4 sections and fewer
        // than 21 files the grid stacks from the top and jumps to the last item, so 20 files in 3
        // sections take that branch. Otherwise, unless this follows a delete, it stacks from the
        // bottom and keeps scrolling to the end until the first touch.
        mAdapter.notifyDataSetChanged();
        mDataHelper.notifyChange(true);
        if (isFirstLoad) {
            if (mLocalMediaHelper.getSectionCount() < 4 && mAllFiles.size() < 21) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mGridView.setStackFromBottom(false);
                        mGridView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                        mGridView.setSelection(mAllFiles.size() - 1);
                    }
                });

            } else if (!mIsDelFileRefresh) {
                mGridView.setStackFromBottom(true);
                mGridView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                mGridView.setOnTouchListener(mGridViewTouchListener);
            }
            mIsDelFileRefresh = false;
            isFirstLoad = false;
        }
    }

    private View.OnTouchListener mGridViewTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // The first touch turns off auto-scroll and unregisters the listener. Returning false
            // lets the grid handle the touch as usual.
            mGridView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
            mGridView.setOnTouchListener(null);
            return false;
        }
    };
    //点击事件是否关联
    public static boolean isFastDoubleClick(boolean pIsConnectClick) {
        // Connect clicks and gallery clicks have separate timestamps. A click within 0 to 1000 ms
        // of the last accepted one of its kind returns true, and rejected clicks do not move the
        // timestamp: clicks at 0, 700 and 1100 ms accept the first and the third. A negative
        // difference, from a clock set back, counts as accepted.
        long time = System.currentTimeMillis();
        long timeD = 0;
        if(pIsConnectClick == true){
            timeD = time - connectClickTime;
            if ((timeD >= 0) && (timeD <= 1000L)) {
                return true;
            } else {
                connectClickTime = time;
            }
        }else{
            timeD = time - lastClickTime;
            if ((timeD >= 0) && (timeD <= 1000L)) {
                return true;
            } else {
                lastClickTime = time;
            }
        }

        return false;
    }


    public void initHeartbeatAnimation() {

        // Built once: 1.5 s growing from 0.9 to 1.1 about the view's centre while alpha falls from
        // 1.0 to 0.8. FillAfter holds the end frame so the next set starts from it without a jump.
        if (mScaleAnimBig == null) {
            mScaleAnimBig = new AnimationSet(true);

            ScaleAnimation scaleAnimBig = new ScaleAnimation(0.9f, 1.1f, 0.9f,
                    1.1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            mScaleAnimBig.addAnimation(scaleAnimBig);

            AlphaAnimation alphaAnimBig = new AlphaAnimation(1.0f, 0.8f);
            mScaleAnimBig.addAnimation(alphaAnimBig);

            mScaleAnimBig.setDuration(1500);
            mScaleAnimBig.setInterpolator(new AccelerateInterpolator());
            mScaleAnimBig.setFillAfter(true);
            mScaleAnimBig.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Each set starts the other when it ends, which makes the pulse endless until
                    // onStop clears it.
                    mHearBeatView.startAnimation(mScaleAnimSmall);
                }
            });
        }

        if (mScaleAnimSmall == null) {
            // The mirror of the grow set: 1.1 back to 0.9 while alpha returns from 0.8 to 1.0,
            // also over 1.5 s.
            mScaleAnimSmall = new AnimationSet(true);

            ScaleAnimation scaleAnimSmall = new ScaleAnimation(1.1f, 0.9f,
                    1.1f, 0.9f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            mScaleAnimSmall.addAnimation(scaleAnimSmall);

            AlphaAnimation alphaAnimSmall = new AlphaAnimation(0.8f, 1.0f);
            mScaleAnimSmall.addAnimation(alphaAnimSmall);

            mScaleAnimSmall.setDuration(1500);
            mScaleAnimSmall.setInterpolator(new AccelerateInterpolator());
            mScaleAnimSmall.setFillAfter(true);
            mScaleAnimSmall.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    mHearBeatView.startAnimation(mScaleAnimBig);
                }
            });
        }
    }
}
