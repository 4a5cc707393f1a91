/*
 * Shows the camera's settings rows, fills them from the shared SettingConfigData singleton, and
 * sends each change to the camera through mCameraController. When the settings data is ready,
 * showResult copies five CameraConfig objects into fields and writes their values onto the rows;
 * until then a loading view hides the panel. Edits go through one of two reusable dialogs: a list
 * dialog for movie format and meter mode, steered by mCurrentPopWinMode, and an edit-text dialog
 * for interval, capture count, device name and password, steered by mCurrentDialogMode. A request
 * whose reply is error 0, status 200 and Integer result 0 updates the cached config and the row; a
 * negative result shows a failure toast. An options-menu entry opens a separate dialog that reads
 * and sets the stream resolution and bitrate.
 */
package com.renvozo.smartcamera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renvozo.smartcamera.adapter.SettingPopwinAdapter;
import com.renvozo.smartcamera.controller.CameraConfig;
import com.renvozo.smartcamera.controller.CameraController;
import com.renvozo.smartcamera.data.SettingConfigData;
import com.renvozo.smartcamera.data.WifiConnection;
import com.renvozo.smartcamera.utils.CommonUtils;
import com.renvozo.smartcamera.utils.Logger;
import com.renvozo.smartcamera.utils.MeituPasswordTextWatcher;
import com.renvozo.smartcamera.utils.SharedPreferencesUtils;
import com.renvozo.smartcamera.widget.CustomDialog;
import com.renvozo.smartcamera.widget.SettingPreference;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The row listeners, the dialog listeners and the camera-request callbacks all share the config
 * fields and the two mode integers below. The dialog code therefore relies on each mode being set
 * before its dialog's listeners can run.
 */
public class SettingActivity extends BaseActivity implements
        View.OnClickListener {

    private Button mBtnDisconnect = null;

    private SettingPreference mMovFmt = null;

    private SettingPreference mMeterMode = null;

    private SettingPreference mDelayInterval = null;

    private SettingPreference mDelayCapNum = null;

    private SettingPreference mCameraSound = null;

    private SettingPreference mAuxiliaryMesh = null;

    private SettingPreference mDeviceUpdate = null;

    private SettingPreference mDeviceName = null;

    private SettingPreference mDevicePassword = null;

    private SettingPreference mAbout = null;

    private View mMainPanel;

    private final String TAG = "SettingActivity";

    /**
     * The display labels for movie format, loaded in initView. Index i here labels entry i of
     * CameraConfig.CONFIG_MOVFMT_MODE, so both arrays must keep the same order and length.
     */
    private String[] mMovFmts = null;

    /**
     * The display labels for meter mode. They are indexed in parallel with
     * CameraConfig.CONFIG_METER_MODE, in the same way as mMovFmts.
     */
    private String[] mMeterModes = null;

    /**
     * The five config fields stay null until showResult reads them from SettingConfigData. A null
     * field means the camera gave no value for that setting, and the row's click listener then
     * opens nothing.
     */
    private CameraConfig mMeterConfig = null;

    private CameraConfig mBeepConfig = null;

    private CameraConfig mMovfmtConfig = null;

    private CameraConfig mDelayIntervalConfig = null;

    private CameraConfig mDelayCapNumConfig = null;

    private InputMethodManager mInputMManager;

    private View mRootView;

    private View mPbLoadingLayout = null;

    /**
     * The device-name part of the SSID as it was when the name dialog opened. The confirm button
     * compares against it so that an unchanged name sends no request.
     */
    private String mOriginalSSID;

    /**
     * Set to null by its dismiss listener and by both buttons. The next call to
     * showModifyEdtTxtDialog therefore builds a new Dialog around the newly inflated view.
     */
    private Dialog mEdtTxtDialog;

    private View mEdtTxtDialogTotalView;

    private View mEdtTxtContentRightView;

    private ImageView mEdtTxtDialogDelImgVi;

    private CheckBox mEdtTxtDialogChkBoxVisibility;

    private TextView mEdtTxtDialogTxtTitle;

    private TextView mEdtTxtDialogTxtSecTitle;

    private EditText mEdtTxtDialogEdtTxtInput;

    private Button mEdtTxtDialogNegativeBtn;

    private Button mEdtTxtDialogPositionBtn;

    private CustomDialog mDisnnectConfirDialog = null;

    private CustomDialog mMovFmtMaxConfirDialog = null;

    /**
     * The two list-dialog modes and the four edit-dialog modes use distinct values 1 to 6. A zero
     * in mCurrentPopWinMode or mCurrentDialogMode matches none of them.
     */
    private final int POPWIN_MODE_MOVFMT = 1;

    private final int POPWIN_MODE_METERMODE = 2;

    private final int DIALOG_MODE_DELAY_INTERVAL = 3;

    private final int DIALOG_MODE_DELAY_CAPNUM = 4;

    private final int DIALOG_MODE_MODIFY_DEVICE_NAME = 5;

    private final int DIALOG_MODE_MODIFY_DEVICE_PWD = 6;

    /**
     * Cleared in its dismiss listener. While it is non-null, showMovFmtSetPopwin reuses the Dialog
     * object instead of building a new one.
     */
    private Dialog mLvDialog;

    private View mDialogLvLayout;

    private ListView mDialogLvLv;

    private SettingPopwinAdapter mDialogLvAdapter;

    private TextView mDialogLvTitleTxt;

    private int mCurrentPopWinMode = 0;

    private int mCurrentDialogMode = 0;

    /**
     * Read from the launching intent in onCreate. When true, initView locks the format row, and
     * showResult leaves that row's label alone. checkSquareMode can later change it from the
     * camera's reply.
     */
    private boolean mIsSquare = false;  //default mode

    /**
     * Built on the first menu selection and kept for the activity's lifetime. Every later
     * selection reshows this same dialog and its views.
     */
    private AlertDialog mMovAlertDialog = null;

    private Spinner mSpinner = null;

    private TextView mTvMovfmt = null;

    private TextView mTvMovMl = null;

    private ProgressBar mPbMovfmt = null;

    private ProgressBar mPbMovMl = null;

    private EditText mEdMovMl = null;

    private ArrayAdapter<String> mSpinAdapter = null;

    /**
     * The three resolution names the spinner offers. A fetched resolution is matched against this
     * list, ignoring case.
     */
    private ArrayList<String> mSpinnerList = null;

    /**
     * Used only by the interval and capture-count modes, which add it to a newly inflated EditText
     * each time. It trims the text, then enables the confirm button only when the number lies in
     * the config's [mMin, mMax].
     */
    private TextWatcher mEdtTxtDialogTxtWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            String editText = mEdtTxtDialogEdtTxtInput.getText().toString();
            String afterTrimString = editText.trim();

            // Calling setText from inside onTextChanged runs this watcher again. The second pass
            // sees text that already equals its trimmed form, so the recursion stops after one
            // level.
            if (!editText.equals(afterTrimString)) {

                // The cursor is moved to the end because setText would otherwise leave it at the
                // start of the new text.
                mEdtTxtDialogEdtTxtInput.setText(afterTrimString);
                mEdtTxtDialogEdtTxtInput.setSelection(mEdtTxtDialogEdtTxtInput
                        .getText().length());
            }

            String strVal = mEdtTxtDialogEdtTxtInput.getText().toString().trim();

            // An empty field always disables the confirm button. This also keeps the number
            // parsing below from ever seeing an empty string.
            if (TextUtils.isEmpty(strVal)) {

                mEdtTxtDialogPositionBtn.setEnabled(false);
            } else {

                if (mCurrentDialogMode == DIALOG_MODE_DELAY_INTERVAL) {

                    // The field's input type is TYPE_CLASS_NUMBER, so the text is expected to be
                    // digits only. A number too long to fit in an int counts as the largest int.
                    int changeValue = digitsToInt(strVal);

                    // Both bounds are inclusive. With mMin 1 and mMax 60, the inputs "1" and "60"
                    // enable the button, while "0" and "61" disable it.
                    if (changeValue >= mDelayIntervalConfig.mMin
                            && changeValue <= mDelayIntervalConfig.mMax) {

                        mEdtTxtDialogPositionBtn.setEnabled(true);
                    } else {
                        mEdtTxtDialogPositionBtn.setEnabled(false);
                        // An out-of-range value that has more digits than mMax is cut to that many
                        // digits. For example, with mMax 3600 the input "36005" becomes "3600",
                        // and the nested watcher pass then enables the button.
                        limitEdtTxtLength();
                    }
                } else if (mCurrentDialogMode == DIALOG_MODE_DELAY_CAPNUM) {

                    int changeValue = digitsToInt(strVal);

                    if (changeValue >= mDelayCapNumConfig.mMin
                            && changeValue <= mDelayCapNumConfig.mMax) {

                        mEdtTxtDialogPositionBtn.setEnabled(true);
                    } else {

                        mEdtTxtDialogPositionBtn.setEnabled(false);
                        limitEdtTxtLength();
                    }
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * The dialog is dismissed after every confirm, whether or not a request was sent. Each request
     * reports its outcome later through its own callback.
     */
    private View.OnClickListener mEdtTxtDialogPosClicklistener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            String strValue = mEdtTxtDialogEdtTxtInput.getText().toString()
                    .trim();

            if (mCurrentDialogMode == DIALOG_MODE_DELAY_INTERVAL) {

                modifyDelayInterval(strValue);
            } else if (mCurrentDialogMode == DIALOG_MODE_DELAY_CAPNUM) {

                modifyDelayCapNum(strValue);
            } else if (mCurrentDialogMode == DIALOG_MODE_MODIFY_DEVICE_NAME) {
                // mOriginalSSID holds only the part after the last '-'. That is also the part the
                // user edits, so the two strings compare like for like.
                if (!mOriginalSSID.equals(strValue)) {
                    modifyDeviceName(strValue);
                }
            } else if (mCurrentDialogMode == DIALOG_MODE_MODIFY_DEVICE_PWD) {

                modifyDevicePwd(strValue);
            }

            // Setting the field to null here duplicates what the dismiss listener does. The
            // reference is gone even if the dismiss listener has not yet run.
            if (mEdtTxtDialog != null) {

                mEdtTxtDialog.dismiss();
                mEdtTxtDialog = null;
            }
        }
    };

    private View.OnClickListener mEdtTxtDialogNegClicklistener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (mEdtTxtDialog != null) {

                mEdtTxtDialog.dismiss();
                mEdtTxtDialog = null;
            }

        }
    };

    /**
     * A row whose config the camera did not give opens nothing: there are no options or range to
     * show, nor a value to update. The same holds for the rows below.
     */
    private View.OnClickListener mMovFmtClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (mMovfmtConfig != null) {
                showMovFmtSetPopwin(POPWIN_MODE_MOVFMT);
            }
        }
    };

    private View.OnClickListener mMeterModeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (mMeterConfig != null) {
                showMovFmtSetPopwin(POPWIN_MODE_METERMODE);
            }
        }
    };

    private View.OnClickListener mBurstClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

        }
    };

    private View.OnClickListener mDelayIntervalClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (mDelayIntervalConfig != null) {
                showModifyEdtTxtDialog(DIALOG_MODE_DELAY_INTERVAL);
            }
        }
    };

    private View.OnClickListener mDelayCapNumClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (mDelayCapNumConfig != null) {
                showModifyEdtTxtDialog(DIALOG_MODE_DELAY_CAPNUM);
            }
        }
    };

    /**
     * The switch only requests the change. The stored value is updated in toggleCameraSound once
     * the camera accepts it.
     */
    private CompoundButton.OnCheckedChangeListener mCameraSoundSwitchListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton pCompBtn, boolean pIsChecked) {

            toggleCameraSound(pIsChecked);
        }
    };

    /**
     * The auxiliary-mesh setting is stored locally through the row itself and no request goes to
     * the camera.
     */
    private CompoundButton.OnCheckedChangeListener mAuxiliaryMeshSwitchListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton pCompBtn, boolean pIsChecked) {
            mAuxiliaryMesh.setSpValue(getApplicationContext(),pIsChecked);
        }
    };


    private View.OnClickListener mDeviceUpdateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent intent = new Intent(SettingActivity.this,
                    DeviceUpdateActivity.class);

            startActivity(intent);

        }
    };

    /**
     * Unlike the config rows, the device-name and password rows open their dialog without a null
     * check. Both take their text from WifiConnection.
     */
    private View.OnClickListener mDeviceNameClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            showModifyEdtTxtDialog(DIALOG_MODE_MODIFY_DEVICE_NAME);
        }
    };

    private View.OnClickListener mDevicePwdClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            showModifyEdtTxtDialog(DIALOG_MODE_MODIFY_DEVICE_PWD);
        }
    };

    private View.OnClickListener mAboutClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent intent = new Intent(SettingActivity.this,
                    AboutActivity.class);

            startActivity(intent);
        }
    };

    /**
     * The checkbox that drives this listener sits in mEdtTxtContentRightView. That view is made
     * visible only in password mode.
     */
    private CompoundButton.OnCheckedChangeListener mDialogInputPwdVisibilityListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean pIsChecked) {

            if (pIsChecked) {

                // When visible, the text class with the visible password variation is set. When
                // hidden, it goes back to the masked text type. Either way the cursor is moved to
                // the end, because changing the input type can reset it.
                mEdtTxtDialogEdtTxtInput
                        .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

            } else {

                mEdtTxtDialogEdtTxtInput
                        .setInputType(InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            }

            mEdtTxtDialogEdtTxtInput.setSelection(mEdtTxtDialogEdtTxtInput
                    .getText().length());
        }
    };

    /**
     * Clearing the field fires the attached text watcher, so the confirm button's state is
     * rechecked against the empty text.
     */
    private View.OnClickListener mClearContentListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            mEdtTxtDialogEdtTxtInput.setText("");
        }
    };

    /**
     * Posted 500 ms after the edit dialog is shown. It opens the soft keyboard for the input
     * field, and only then allows a touch outside to close the dialog.
     */
    private Runnable mShowSoftInputRunnable = new Runnable() {

        @Override
        public void run() {

            mInputMManager.showSoftInput(mEdtTxtDialogEdtTxtInput, 0);

            if (mEdtTxtDialog != null) {

                mEdtTxtDialog.setCanceledOnTouchOutside(true);
            }
        }
    };

    /**
     * Posted 500 ms after the list dialog or the movie-format confirm dialog appears. Until it
     * runs, a touch outside does not close either dialog. Each dialog is null-checked, because it
     * may already have been dismissed by then.
     */
    private Runnable mDelayCancelOnTouchOutside = new Runnable() {

        @Override
        public void run() {

            if (mLvDialog != null) {

                mLvDialog.setCanceledOnTouchOutside(true);
            }

            if (mMovFmtMaxConfirDialog != null) {

                mMovFmtMaxConfirDialog.setCanceledOnTouchOutside(true);
            }
        }
    };

    /**
     * Re-attaches the capture-count row's click listener, which showMovFmtSetPopwin removes. It is
     * posted 500 ms after the list dialog is dismissed, so that row ignores taps while the list is
     * open and for a short time afterwards.
     */
    private Runnable mDelayCapNumClick = new Runnable() {

        @Override
        public void run() {

            mDelayCapNum.setOnItemClickListener(mDelayCapNumClickListener);
        }
    };

    /**
     * The clicked position indexes the CameraConfig value array directly. This works only because
     * the adapter's list is mMovFmts or mMeterModes, in the same order as that array.
     */
    private AdapterView.OnItemClickListener mPopwinItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                final int position, long id) {

            if (mCurrentPopWinMode == POPWIN_MODE_MOVFMT) {

                final String fmtValue = CameraConfig.CONFIG_MOVFMT_MODE[position];

                // The first format entry needs an extra confirmation. The list is closed and the
                // confirm dialog sends the value. Any other position is sent at once, and
                // updateMovFmtValue closes the list itself.
                if (position == 0) {

                    dismissLvDialog();
                    showMovFmtMaxConfirmDialog(fmtValue);
                } else {

                    updateMovFmtValue(fmtValue);
                }
            } else if (mCurrentPopWinMode == POPWIN_MODE_METERMODE) {

                final String meterValue = CameraConfig.CONFIG_METER_MODE[position];
                modifyMeterModeValue(meterValue);
            }
        }
    };

    /**
     * Only a true result shows the rows. A false one leaves the loading view in place until a
     * later callback reports true.
     */
    private SettingConfigData.SettingDataPrepareCallback mPrepareDataListener = new SettingConfigData.SettingDataPrepareCallback() {

        @Override
        public void onPrepareCallback(boolean pValue) {

            if (pValue) {

                showLoadingView(false);
                showResult();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // initView reads mIsSquare, so the extra has to be read before the view is set up. A
            // missing extra or a missing intent leaves it false.
            mIsSquare = intent.getBooleanExtra("intent_key_is_square", false);
        }

        Log.v(TAG, " mIsSquare : " + mIsSquare);

        setContentView(R.layout.activity_settings);
    }

    /**
     * The listener is registered before readiness is checked. Data that is not ready yet still
     * reaches showResult through mPrepareDataListener when it arrives.
     */
    @Override
    public void initView() {

        setTitleBarTitle(R.string.action_bar_settings);

        mInputMManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        mMovFmts = getResources().getStringArray(R.array.setting_movfmt_arrays);
        mMeterModes = getResources().getStringArray(R.array.setting_metermode_arrays);
        mRootView = findViewById(R.id.activity_settings_root);
        mMovFmt = (SettingPreference) findViewById(R.id.setting_sp_mov_fmt);
        mMeterMode = (SettingPreference) findViewById(R.id.setting_sp_meter_mode);
        mDelayInterval = (SettingPreference) findViewById(R.id.setting_sp_delay_cap_interval);
        mDelayCapNum = (SettingPreference) findViewById(R.id.setting_sp_delay_cap_num);
        mCameraSound = (SettingPreference) findViewById(R.id.setting_sp_camera_sound);
        mAuxiliaryMesh = (SettingPreference) findViewById(R.id.setting_sp_auxiliary_mesh);
        mDeviceUpdate = (SettingPreference) findViewById(R.id.setting_sp_device_update);
        mDeviceName = (SettingPreference) findViewById(R.id.setting_sp_device_name);
        mDevicePassword = (SettingPreference) findViewById(R.id.setting_sp_device_password);
        mAbout = (SettingPreference) findViewById(R.id.setting_sp_about);
        mBtnDisconnect = (Button) findViewById(R.id.act_setting_btnDisconnect);
        mMainPanel = findViewById(R.id.act_settings_mainPanel);
        mPbLoadingLayout = findViewById(R.id.act_setting_pb_load_config);

        // The mesh row starts with false as its default. It takes no camera config.
        mAuxiliaryMesh.initData(getApplicationContext(), false);

        // In square mode the format row is fixed to the second label and disabled. It gets no
        // click listener, so showMovFmtSetPopwin cannot open for it.
        if (mIsSquare) {
            mMovFmt.setSpValue(getApplicationContext(), mMovFmts[1]);
            mMovFmt.setContentText(mMovFmts[1]);
            mMovFmt.setEnabled(false);
        } else {
            mMovFmt.setOnItemClickListener(mMovFmtClickListener);
        }

        mMeterMode.setOnItemClickListener(mMeterModeClickListener);
        mDelayInterval.setOnItemClickListener(mDelayIntervalClickListener);
        mDelayCapNum.setOnItemClickListener(mDelayCapNumClickListener);
        mCameraSound.setOnCheckedListener(mCameraSoundSwitchListener);
        mAuxiliaryMesh.setOnCheckedListener(mAuxiliaryMeshSwitchListener);
        mDeviceUpdate.setOnItemClickListener(mDeviceUpdateClickListener);
        mDeviceName.setOnItemClickListener(mDeviceNameClickListener);
        mDevicePassword.setOnItemClickListener(mDevicePwdClickListener);
        mAbout.setOnItemClickListener(mAboutClickListener);
        mBtnDisconnect.setOnClickListener(this);

        // The row shows the full SSID, including any prefix before a '-'. The name dialog edits
        // only the part after that dash.
        mDeviceName.setContentText(WifiConnection.getInstance()
                .getWifiSsid());

        SettingConfigData.getInstance().setListener(mPrepareDataListener);
        if (SettingConfigData.getInstance().isPrepareReady()) {

            showResult();
        } else {

            showLoadingView(true);
        }

    }

    /**
     * The settings data is requested again each time the activity resumes. The result arrives
     * through mPrepareDataListener, which refreshes the rows.
     */
    @Override
    protected void onResume() {

        super.onResume();

        SettingConfigData.getInstance().prepareSettingActData();
    }

    /**
     * Menu.FIRST is the id of the only item added in onCreateOptionsMenu. Any other id goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        boolean menuConsume = false;

        switch (item.getItemId()){

            case Menu.FIRST:

                showSettingMovDialog();
                menuConsume = true;

                break;

            default:
                menuConsume = super.onOptionsItemSelected(item);
                break;
        }
        return menuConsume;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu){

        super.onCreateOptionsMenu(menu);
        menu.add(Menu.FIRST, Menu.FIRST, Menu.FIRST, "设置预览分辨率和码率");
        return true;
    }

    /**
     * The dialog and its views are created once, on the first call. On every show its
     * OnShowListener fetches the current resolution and bitrate again, so the labels reflect the
     * camera rather than the last session.
     */
    private void showSettingMovDialog(){

        if(mMovAlertDialog == null){

            mSpinnerList = new ArrayList<String>();
            mSpinnerList.add("1080P30");
            mSpinnerList.add("720P30");
            mSpinnerList.add("WVGAP30");

            View dialogView = LayoutInflater.from(this).inflate(R.layout.activity_setting_test_setting_dialog, null);

            mSpinner = (Spinner) dialogView.findViewById(R.id.act_setting_spinner_movfmt);

            mTvMovfmt = (TextView)dialogView.findViewById(R.id.tv_setting_movfmt);
            mTvMovMl = (TextView)dialogView.findViewById(R.id.tv_setting_movml);
            mPbMovfmt = (ProgressBar)dialogView.findViewById(R.id.pb_setting_movfmt);
            mPbMovMl = (ProgressBar)dialogView.findViewById(R.id.pb_setting_movml);
            mEdMovMl = (EditText)dialogView.findViewById(R.id.act_setting_ed_movml);

            mSpinAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mSpinnerList);

            mSpinner.setAdapter(mSpinAdapter);
            // The selection is set before the item-selected listener is attached, so this line
            // does not send a resolution to the camera.
            mSpinner.setSelection(0, true);

            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {

                    String value = mSpinnerList.get(position);

                    // A selected resolution is sent to the camera, and the bitrate is then fetched
                    // again. The bitrate label may change along with the resolution.
                    fetchOrSetResolution(1, value);
                    fetchOrSetMl(0, null);

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            mMovAlertDialog = new AlertDialog.Builder(this).setTitle("设置视频流分辨率和码率").setView(dialogView).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mMovAlertDialog.dismiss();
                }
            }).setPositiveButton("设置", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    String bitrateText = mEdMovMl.getText().toString();

                    // Empty input sends nothing. A number too long for an int is taken as the
                    // largest int, which the clamp below brings to 60,000,000.
                    if(!TextUtils.isEmpty(bitrateText)){

                        int value = digitsToInt(bitrateText);
                        // The value is kept between 1,000,000 and 60,000,000 and rounded down to
                        // whole 100,000s. For example, "2345678" becomes 2,345,678 − 45,678 =
                        // 2,300,000, and "500" becomes 1,000,000.
                        if (value < 1000000) { //1M
                            value = 1000000;
                        } else if (value > 60000000) { //60M
                            value = 60000000;
                        } else {
                            value = value - value % 100000; //规整: 0.1M
                        }

                        // The field is rewritten only when the text differs from the number sent.
                        // The user sees the adjusted value, for example "2300000" instead of
                        // "2345678".
                        if (!bitrateText.equals("" + value)) {
                            mEdMovMl.setText("" + value);
                        }

                        fetchOrSetMl(1, value + "");
                    }
                }
            }).create();

            // The fetches run on each show, not only when the dialog is built. This is because the
            // dialog object is reused.
            mMovAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {

                    fetchOrSetResolution(0, null);
                    fetchOrSetMl(0, null);
                }
            });
        }

        mMovAlertDialog.show();

    }

    // type 0 fetches the current value from the camera, any other type sets it
    private void fetchOrSetResolution(final int type, final String value){
        // Both branches show the progress bar and a status text first, then replace them in the
        // request callback.
        if(type == 0){

            mPbMovfmt.setVisibility(View.VISIBLE);
            mTvMovfmt.setText("加载中...");

            mCameraController.fetchSettingMovResolutionOrMl("sec_resolution", new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {

                    mPbMovfmt.setVisibility(View.GONE);

                    // On success the label shows the camera's value, and the spinner moves to the
                    // first list entry that matches it, ignoring case. A value not in the list
                    // leaves the spinner where it is.
                    if(error == 0 && statusCode == 200 && data != null){

                        mTvMovfmt.setText((String)data);
                        for(int i = 0; i<mSpinnerList.size(); i++){
                            String item = mSpinnerList.get(i);
                            if(item.equalsIgnoreCase((String)data)){
                                mSpinner.setSelection(i, true);
                                break;
                            }
                        }
                    }else{
                        // On failure the label becomes a red, underlined retry link. Its click
                        // listener fetches again and removes itself, so one tap starts one retry.
                        mTvMovfmt.setText(android.text.Html.fromHtml("加载失败，<u><font color=\"#FF0000\">点击重试</font></u>"));
                        mTvMovfmt.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                fetchOrSetResolution(0, null);
                                mTvMovfmt.setOnClickListener(null);
                            }
                        });
                    }
                }
            });
        }else{
            mPbMovfmt.setVisibility(View.VISIBLE);
            mTvMovfmt.setText("设置中...");
            // On success the label shows the requested value, not the reply data. A failed set is
            // retried with the same value captured in the closure.
            mCameraController.setSettingMovResolutionOrMl("sec_resolution", value, new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    mPbMovfmt.setVisibility(View.GONE);
                    if(error == 0 && statusCode == 200 && data != null){
                        mTvMovfmt.setText(value);
                    }else{
                        mTvMovfmt.setText(android.text.Html.fromHtml("设置失败，<u><font color=\"#FF0000\">点击重试</font></u>"));
                        mTvMovfmt.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                mTvMovfmt.setOnClickListener(null);
                                fetchOrSetResolution(1, value);

                            }
                        });
                    }
                }
            });
        }
    }

    // type 0 fetches the current bitrate from the camera, any other type sets it
    private void fetchOrSetMl(final int type, final String value){
        if(type == 0){

            mPbMovMl.setVisibility(View.VISIBLE);
            mTvMovMl.setText("加载中...");
            mCameraController.fetchSettingMovResolutionOrMl("sec_bitrate", new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    mPbMovMl.setVisibility(View.GONE);
                    if(error == 0 && statusCode == 200 && data != null){
                        mTvMovMl.setText((String)data);
                        // The fetched bitrate is written into the edit field too. The positive
                        // button then starts from the camera's current value.
                        mEdMovMl.setText((String)data);
                    }else{
                        mTvMovMl.setText(android.text.Html.fromHtml("加载失败，<u><font color=\"#FF0000\">点击重试</font></u>"));
                        mTvMovMl.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                mTvMovMl.setOnClickListener(null);
                                fetchOrSetMl(0, null);
                            }
                        });
                    }
                }
            });
        }else{
            mPbMovMl.setVisibility(View.VISIBLE);
            mTvMovMl.setText("设置中...");
            // A successful set shows the sent value and a toast. A failure turns the label into a
            // retry link that resends the same value.
            mCameraController.setSettingMovResolutionOrMl("sec_bitrate", value, new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {

                    mPbMovMl.setVisibility(View.GONE);
                    if (error == 0 && statusCode == 200 && data != null) {
                        mTvMovMl.setText(value);
                        Toast.makeText(getApplicationContext(), "设置码率成功", Toast.LENGTH_SHORT).show();
                    } else {
                        mTvMovMl.setText(android.text.Html.fromHtml("设置失败，<u><font color=\"#FF0000\">点击重试</font></u>"));
                        mTvMovMl.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                mTvMovMl.setOnClickListener(null);
                                fetchOrSetMl(1, value);
                            }
                        });
                    }
                }
            });
        }
    }

    private void initComponent() {

    }

    /**
     * The loading layout and the main panel are shown one at a time, so the rows are hidden while
     * the config data loads.
     */
    private void showLoadingView(boolean pIsVisible) {

        if (pIsVisible) {

            mPbLoadingLayout.setVisibility(View.VISIBLE);
            mMainPanel.setVisibility(View.GONE);
        } else {

            mPbLoadingLayout.setVisibility(View.GONE);
            mMainPanel.setVisibility(View.VISIBLE);
        }
    }

    private void setPwdTxt(String pPwd) {

        if (!TextUtils.isEmpty(pPwd)) {

            StringBuilder pwdCover = new StringBuilder();
            for (int i = 0; i < pPwd.length(); i++) {

                pwdCover.append("*");
            }

            mDevicePassword.setContentText(pwdCover.toString());
        }
    }

    /**
     * The allowed length is the number of digits in mMax. For example, mMax 3600 gives 4. Only the
     * interval and capture-count modes call this; any other mode would give 0.
     */
    private void limitEdtTxtLength() {

        int maxLength = 0;
        if (mCurrentDialogMode == DIALOG_MODE_DELAY_INTERVAL) {

            maxLength = String.valueOf(mDelayIntervalConfig.mMax)
                    .length();
        } else if (mCurrentDialogMode == DIALOG_MODE_DELAY_CAPNUM) {

            maxLength = String.valueOf(mDelayCapNumConfig.mMax)
                    .length();
        }

        Editable editable = mEdtTxtDialogEdtTxtInput.getText();
        int len = editable.length();

        if (len > maxLength) {

            // The cursor end is saved before the text is replaced, so the cursor can be put back
            // near where the user was typing.
            int selEndIndex = Selection.getSelectionEnd(editable);
            String newStr = editable.toString().substring(0, maxLength);
            // This setText runs the text watcher again on the shortened text. The watcher then
            // enables the button if the shortened number is in range.
            mEdtTxtDialogEdtTxtInput.setText(newStr);
            editable = mEdtTxtDialogEdtTxtInput.getText();

            // 新字符串的长度
            int newLen = editable.length();
            // A cursor past the new end is moved to the end. For example, a cursor at 5 in a text
            // cut to 4 characters ends at 4.
            if (selEndIndex > newLen) {

                selEndIndex = editable.length();
            }

            // 设置新光标所在的位置
            Selection.setSelection(editable, selEndIndex);
        }
    }

    /**
     * The disconnect button is the only view that registers the activity itself as its click
     * listener.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.act_setting_btnDisconnect:

                disconnectConfirm();
                break;

            default:

                break;
		}
	}

    @Override
    public boolean hasTitleBar() {

        return true;
    }

    /**
     * The number a digits-only field holds; one too long for an int counts as the largest int.
     */
    private static int digitsToInt(String pDigits) {
        // Parsing through BigInteger avoids overflow on long digit strings. "99999999999" yields
        // 2147483647, for example. A non-digit or empty string throws NumberFormatException.
        return new BigInteger(pDigits).min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
    }

    /**
     * The mode is stored first, because the text watcher and the confirm listener read it. The
     * views are inflated again on every call, so filters, input types and watchers from an earlier
     * mode do not carry over.
     */
    private void showModifyEdtTxtDialog(int pMode) {

        mCurrentDialogMode = pMode;
        initEdtTxtDialogView();

        if (pMode == DIALOG_MODE_DELAY_INTERVAL) {

            mEdtTxtDialogTxtSecTitle.setVisibility(View.VISIBLE);
            mEdtTxtDialogTxtSecTitle
                    .setText(String
                            .format(getResources()
                                            .getString(R.string.delay_cap_time_range_title),
                                    mDelayIntervalConfig.mMin,
                                    mDelayIntervalConfig.mMax));
            mEdtTxtDialogTxtTitle
                    .setText(R.string.setting_delay_capture_interval_text);
            // The watcher is attached before the current value is set. That setText runs it, so
            // the confirm button's initial state matches the value shown.
            mEdtTxtDialogEdtTxtInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            mEdtTxtDialogEdtTxtInput
                    .addTextChangedListener(mEdtTxtDialogTxtWatcher);

            // The row opens this dialog only once the camera gave the config, so the range text
            // above has its mMin and mMax.
            if (mDelayIntervalConfig != null) {

                mEdtTxtDialogEdtTxtInput
                        .setText(String
                                .valueOf(mDelayIntervalConfig.mCurrentValue));
            }

        } else if (pMode == DIALOG_MODE_DELAY_CAPNUM) {

            mEdtTxtDialogTxtSecTitle.setVisibility(View.VISIBLE);
            mEdtTxtDialogTxtSecTitle
                    .setText(getString(
                            R.string.delay_cap_num_range_title,
                            mDelayCapNumConfig.mMin,
                            mDelayCapNumConfig.mMax));
            mEdtTxtDialogTxtTitle
                    .setText(R.string.setting_delay_capture_num_text);
            mEdtTxtDialogEdtTxtInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            mEdtTxtDialogEdtTxtInput
                    .addTextChangedListener(mEdtTxtDialogTxtWatcher);

            // The capture-count range text above uses this config too. It is set only when the row
            // was clickable, because the row opens this dialog only when the config is non-null.
            if (mDelayCapNumConfig != null) {

                mEdtTxtDialogEdtTxtInput
                        .setText(
                                String.valueOf(mDelayCapNumConfig.mCurrentValue));
            }
        } else if (pMode == DIALOG_MODE_MODIFY_DEVICE_NAME) {

            // The input filter caps the name at 6 characters while typing.
            // checkAccountInputDialogBtn also rejects empty or over-long text.
            mEdtTxtDialogEdtTxtInput
                    .setFilters(new InputFilter[]{
                            new InputFilter.LengthFilter(6)
                    });
            mEdtTxtDialogTxtSecTitle.setVisibility(View.VISIBLE);
            mEdtTxtDialogTxtSecTitle
                    .setText(R.string.ssid_limit_range_hint);
            mEdtTxtDialogTxtTitle
                    .setText(R.string.setting_modify_device_name_dialog_title);
            mEdtTxtDialogEdtTxtInput.setInputType(InputType.TYPE_CLASS_TEXT);
            // The anonymous subclass keeps the parent watcher's behaviour and, after each change,
            // rechecks whether the name's length allows confirming.
            mEdtTxtDialogEdtTxtInput
                    .addTextChangedListener(new MeituPasswordTextWatcher(
                            mEdtTxtDialogEdtTxtInput) {

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {

                            super.onTextChanged(s, start, before, count);
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {

                            super.beforeTextChanged(s, start, count, after);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                            super.afterTextChanged(s);
                            checkAccountInputDialogBtn();
                        }
                    });

            // Only the text after the last '-' is edited. For example, "AB-CD12" gives "CD12". An
            // SSID without a dash gives lastIndexOf −1 + 1 = 0, so the whole SSID is used.
            String deviceName = WifiConnection.getInstance()
                    .getWifiSsid().trim();
            deviceName = deviceName.substring(
                    deviceName.lastIndexOf("-") + 1,
                    deviceName.length());
            mOriginalSSID = deviceName;
            mEdtTxtDialogEdtTxtInput.setText(deviceName);
        } else if (pMode == DIALOG_MODE_MODIFY_DEVICE_PWD) {

            // The password is capped at 15 characters, and the right-hand area with the visibility
            // checkbox and the delete icon is shown only in this mode.
            mEdtTxtDialogEdtTxtInput
                    .setFilters(new InputFilter[]{
                            new InputFilter.LengthFilter(15)
                    });
            mEdtTxtContentRightView.setVisibility(View.VISIBLE);
            mEdtTxtDialogTxtSecTitle.setVisibility(View.VISIBLE);
            mEdtTxtDialogTxtSecTitle
                    .setText(R.string.password_limit_range_hint);
            mEdtTxtDialogTxtTitle
                    .setText(R.string.setting_modify_device_password_dialog_title);
            mEdtTxtDialogEdtTxtInput
                    .setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // After each change the length check for passwords runs. The setText below therefore
            // also sets the button's initial state.
            mEdtTxtDialogEdtTxtInput
                    .addTextChangedListener(new MeituPasswordTextWatcher(
                            mEdtTxtDialogEdtTxtInput) {

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {

                            super.onTextChanged(s, start, before, count);
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {

                            super.beforeTextChanged(s, start, count, after);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                            super.afterTextChanged(s);
                            checkPwdInputDialogBtn();
                        }
                    });

            mEdtTxtDialogEdtTxtInput.setText(WifiConnection.getInstance()
                    .getWifiPwd());
        }

        // The cursor goes to the end of the trimmed text. For the numeric modes the watcher has
        // already trimmed the field, so this is its full length.
        mEdtTxtDialogEdtTxtInput.setSelection(mEdtTxtDialogEdtTxtInput
                .getText().toString().trim().length());
        mEdtTxtDialogEdtTxtInput.requestFocus();

        // The dialog is built only when none is held. Since dismissal clears the field, this
        // normally wraps the view inflated in this call.
        if (mEdtTxtDialog == null) {

            mEdtTxtDialog = new Dialog(SettingActivity.this, R.style.Dialog);
            mEdtTxtDialog.addContentView(mEdtTxtDialogTotalView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            mEdtTxtDialog.setContentView(mEdtTxtDialogTotalView);
        }

        mEdtTxtDialog
                .setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface pDialog) {

                        mEdtTxtDialog = null;
                    }
                });
        // Touching outside cannot close the dialog at first. mShowSoftInputRunnable allows it 500
        // ms later, and the back key can still cancel it.
        mEdtTxtDialog.setCanceledOnTouchOutside(false);
        mEdtTxtDialog.setCancelable(true);
        mEdtTxtDialog.show();

        mHandler.postDelayed(mShowSoftInputRunnable, 500);
    }

    /**
     * Every call inflates a new view tree and rebinds all the dialog fields, so the references
     * always point at the dialog about to be shown.
     */
    private void initEdtTxtDialogView() {

        mEdtTxtDialogTotalView = View.inflate(this,
                R.layout.dialog_setting_edttxt, null);
        mEdtTxtContentRightView = mEdtTxtDialogTotalView
                .findViewById(R.id.dialog_setting_edttxt_contentRightArea);
        mEdtTxtDialogDelImgVi = (ImageView) mEdtTxtDialogTotalView
                .findViewById(R.id.dialog_setting_edttxt_imgviDel);
        mEdtTxtDialogChkBoxVisibility = (CheckBox) mEdtTxtDialogTotalView
                .findViewById(R.id.dialog_setting_edttxt_chkboxVisibility);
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

        mEdtTxtDialogNegativeBtn
                .setOnClickListener(mEdtTxtDialogNegClicklistener);
        mEdtTxtDialogPositionBtn
                .setOnClickListener(mEdtTxtDialogPosClicklistener);
        mEdtTxtDialogDelImgVi.setOnClickListener(mClearContentListener);
        mEdtTxtDialogChkBoxVisibility
                .setOnCheckedChangeListener(mDialogInputPwdVisibilityListener);
    }

    /**
     * The password is checked untrimmed and must be 8 to 15 units as counted by
     * CommonUtils.getTextLength. For example, 7 disables the button silently, while 16 disables it
     * and shows a toast.
     */
    private void checkPwdInputDialogBtn() {

        String content = mEdtTxtDialogEdtTxtInput.getText().toString();

        int textLength = CommonUtils.getTextLength(content);

        if (textLength < 8 || textLength > 15) {

            if (textLength > 15) {

                CommonUtils.showToast(getApplicationContext(),
                        R.string.password_limit_length);
            }

            mEdtTxtDialogPositionBtn.setEnabled(false);
        } else {

            mEdtTxtDialogPositionBtn.setEnabled(true);
        }
    }

    /**
     * The name is trimmed before counting and must be 1 to 6 units long. An empty name disables
     * the button without a toast.
     */
    private void checkAccountInputDialogBtn() {

        String content = mEdtTxtDialogEdtTxtInput.getText().toString()
                .trim();

        int textLength = CommonUtils.getTextLength(content);

        if (textLength <= 0 || textLength > 6) {

            if (textLength > 6) {

                CommonUtils.showToast(getApplicationContext(),
                        R.string.ssid_limit_length);
            }

            mEdtTxtDialogPositionBtn.setEnabled(false);
        } else {

            mEdtTxtDialogPositionBtn.setEnabled(true);
        }
    }

    /**
     * The switch state is mapped to the camera's "On" and "Off" values. Local state changes only
     * after the camera replies with result 0; a positive result changes nothing and shows no
     * message.
     */
    private void toggleCameraSound(final boolean pValue) {

        String soundValue = pValue ? "On" : "Off";
        mCameraController.setConfig("beep", soundValue, new CameraController.CameraRequestListener() {

            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {

                if (error == 0 && statusCode == 200 && data != null) {

                    Logger.i(TAG, "  camera sound setConfig success result:" + data);
                    // The reply data is cast to Integer, so a reply object of another type throws
                    // here. The same cast appears in every setConfig callback below.
                    int result = (Integer) data;
                    if (result == 0) {

                        String soundState = pValue ? "On" : "Off";
                        mBeepConfig.mCurrentValue = soundState;
                        // The checked listener is detached while setSpValue runs and is attached
                        // again afterwards. If that call changes the switch, no second request
                        // goes to the camera.
                        mCameraSound.setOnCheckedListener(null);
                        mCameraSound.setSpValue(getApplicationContext(), pValue);
                        mCameraSound.setOnCheckedListener(mCameraSoundSwitchListener);
                    } else if (result < 0) {

                        CommonUtils.showToast(getApplicationContext(), R.string.setting_failure);
                    }
                } else {

                    //failure
                    Logger.i(TAG, " camera sound setConfig failed!!!");

                    CommonUtils.showToast(getApplicationContext(), R.string.setting_failure);
                }
            }
        });
    }

    /**
     * The list dialog shows the display labels and marks the one whose config value matches the
     * camera's current value, ignoring case. If nothing matches, selectItem stays an empty string.
     */
    private void showMovFmtSetPopwin(int type) {

        mCurrentPopWinMode = type;
        String[] data = null;

        switch (type) {

            case POPWIN_MODE_MOVFMT:

                data = mMovFmts;
                break;

            case POPWIN_MODE_METERMODE:

                data = mMeterModes;
                break;

            default:
                break;
        }
        String selectItem = "";
        if (type == POPWIN_MODE_MOVFMT) {

            for (int i = 0; i < CameraConfig.CONFIG_MOVFMT_MODE.length; i++) {

                if (CameraConfig.CONFIG_MOVFMT_MODE[i].equalsIgnoreCase(mMovfmtConfig.mCurrentValue)) {

                    selectItem = mMovFmts[i];
                    break;
                }
            }
        } else if (type == POPWIN_MODE_METERMODE) {

            for (int i = 0; i < CameraConfig.CONFIG_METER_MODE.length; i++) {

                if (CameraConfig.CONFIG_METER_MODE[i].equalsIgnoreCase(mMeterConfig.mCurrentValue)) {

                    selectItem = mMeterModes[i];
                    break;
                }
            }
        }

        // The layout and adapter are rebuilt each time. An existing mLvDialog is reused, but a
        // dismissed one has already been cleared to null.
        mDialogLvLayout = View.inflate(this, R.layout.dialog_setting_listview, null);
        mDialogLvLv = (ListView) mDialogLvLayout.findViewById(R.id.dialog_setting_listview_lv);
        mDialogLvTitleTxt = (TextView) mDialogLvLayout.findViewById(R.id.dialog_setting_listview_header_txtTitle);
        mDialogLvAdapter = new SettingPopwinAdapter(getApplicationContext(), Arrays.asList(data),
                selectItem);
        mDialogLvLv.setAdapter(mDialogLvAdapter);
        mDialogLvLv.setOnItemClickListener(mPopwinItemClickListener);

        if (type == POPWIN_MODE_MOVFMT) {

            mDialogLvTitleTxt.setText(R.string.setting_mov_fmt_text);
        } else if (type == POPWIN_MODE_METERMODE) {

            mDialogLvTitleTxt.setText(R.string.setting_meter_mode_text);
        }

        if (mLvDialog == null) {

            mLvDialog = new Dialog(SettingActivity.this, R.style.Dialog);
            mLvDialog.addContentView(mDialogLvLayout,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            mLvDialog.setContentView(mDialogLvLayout);
        }

        // The dismiss listener clears the field and restores the capture-count row's click
        // listener after 500 ms.
        mLvDialog
                .setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface pDialog) {

                        mLvDialog = null;
                        mHandler.postDelayed(mDelayCapNumClick, 500);

                    }
                });
        mLvDialog.setCanceledOnTouchOutside(false);
        mLvDialog.setCancelable(true);
        mLvDialog.show();

        // The capture-count row does not respond to clicks while the list dialog is open. The
        // listener is restored by mDelayCapNumClick.
        mDelayCapNum.setOnItemClickListener(null);

        mHandler.postDelayed(mDelayCancelOnTouchOutside, 500);
    }

    /**
     * Dismissing the dialog fires its dismiss listener, which clears mLvDialog and schedules the
     * capture-count listener restore.
     */
    private void dismissLvDialog() {

        if (mLvDialog != null && mLvDialog.isShowing()) {

            mLvDialog.dismiss();
        }
    }

    /**
     * The dismiss listener clears the field, so each call after a dismissal builds a new dialog.
     * That dialog's confirm button then sends this call's pValue, not one captured by an earlier
     * dialog.
     */
    private void showMovFmtMaxConfirmDialog(final String pValue) {

        if (mMovFmtMaxConfirDialog == null) {

            mMovFmtMaxConfirDialog = new CustomDialog.Builder(this)
                    .setMessageWithoutTitle(R.string.setting_movfmt_maxvalue_set_hint)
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

                                    updateMovFmtValue(pValue);
                                }
                            }).create();
        }

        mMovFmtMaxConfirDialog
                .setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface pDialog) {

                        mMovFmtMaxConfirDialog = null;
                    }
                });

        mMovFmtMaxConfirDialog.setCanceledOnTouchOutside(false);
        mMovFmtMaxConfirDialog.show();

        mHandler.postDelayed(mDelayCancelOnTouchOutside, 500);
    }

    /**
     * The list dialog is dismissed right after the request is sent, without waiting for the
     * camera's reply. On result 0 the cached value and the row label are both updated from the
     * matching entry.
     */
    private void updateMovFmtValue(final String pValue) {
        mCameraController.setConfig("movfmt", pValue, new CameraController.CameraRequestListener() {

            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {

                if (error == 0 && statusCode == 200 && data != null) {

                    //success
                    Logger.i(TAG, "  movfmt setConfig success result:" + data);
                    int result = (Integer) data;
                    if (result == 0) {

                        mMovfmtConfig.mCurrentValue = pValue;

                        for (int i = 0; i < CameraConfig.CONFIG_MOVFMT_MODE.length; i++) {

                            if (CameraConfig.CONFIG_MOVFMT_MODE[i].equalsIgnoreCase(mMovfmtConfig.mCurrentValue)) {
                                String content = mMovFmts[i];

                                mMovFmt.setSpValue(getApplicationContext(), content);
                                mMovFmt.setContentText(content);
                                break;
                            }
                        }
                    } else if (result < 0) {

                        // A negative result leads to a square-mode query. That query chooses
                        // between the square-mode message and the generic failure toast.
                        checkSquareMode();
                    }
                } else {
                    //failure
                    Logger.i(TAG, " movfmt setConfig failed!!!");
                    CommonUtils.showToast(getApplicationContext(), R.string.setting_failure);
                }
            }
        });

        dismissLvDialog();
    }

    /**
     * The camera is asked for "sqr_mov_on_rot". A value of 1 sets mIsSquare and shows the
     * square-mode message; any other number clears it and shows the generic failure.
     */
    private void checkSquareMode() {

        mCameraController.getConfig("sqr_mov_on_rot",
                new CameraController.CameraRequestListener() {

                    @Override
                    public void OnRequestFinish(int error, int statusCode, Object data) {

                        if (error == 0
                                && statusCode == 200 && data != null) {

                            Logger.i(TAG, "getConfig meter success!!!");
                            CameraConfig config = (CameraConfig) data;
                            if (Integer.parseInt(config.mCurrentValue) == 1) {

                                mIsSquare = true;
                                CommonUtils.showToast(getApplicationContext(),
                                        R.string.movfmt_set_failed_when_1to1);
                            } else {

                                mIsSquare = false;
                                CommonUtils.showToast(getApplicationContext(), R.string.setting_failure);
                            }
                        } else {

                            Logger.i(TAG, "getConfig meter failed!!!");
                        }
                    }
                });
    }

    /**
     * This follows updateMovFmtValue with the "meter_mode" key. On result 0 the cached value and
     * the label change; the list is dismissed without waiting for the reply.
     */
    private void modifyMeterModeValue(final String pValue) {

        mCameraController.setConfig("meter_mode", pValue, new CameraController.CameraRequestListener() {

            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {

                if (error == 0 && statusCode == 200 && data != null) {

                    Logger.i(TAG, "  modifyMeterModeValue setConfig success result:" + data);
                    int result = (Integer) data;
                    if (result == 0) {

                        mMeterConfig.mCurrentValue = pValue;

                        for (int i = 0; i < CameraConfig.CONFIG_METER_MODE.length; i++) {

                            if (CameraConfig.CONFIG_METER_MODE[i].equalsIgnoreCase(mMeterConfig.mCurrentValue)) {

                                String content = mMeterModes[i];

                                mMeterMode.setSpValue(getApplicationContext(), content);
                                mMeterMode.setContentText(content);
                                break;
                            }
                        }
                    } else if (result < 0) {

                        CommonUtils.showToast(getApplicationContext(), R.string.setting_failure);
                    }
                } else {

                    //failure
                    Logger.i(TAG, " modifyMeterModeValue setConfig failed!!!");
                    CommonUtils.showToast(getApplicationContext(), R.string.setting_failure);
                }
            }
        });

        dismissLvDialog();
    }

    /**
     * The interval is sent as the trimmed digits the user typed. On success the row shows that raw
     * string.
     */
    private void modifyDelayInterval(final String pValue) {

        mCameraController.setConfig("photo_tl_interval", pValue,
                new CameraController.CameraRequestListener() {

                    @Override
                    public void OnRequestFinish(int error, int statusCode, Object data) {

                        if (error == 0
                                && statusCode == 200 && data != null) {

                            //success
                            Logger.i(TAG, "  modifyDelayInterval setConfig success result:" + data);
                            int result = (Integer) data;
                            if (result == 0) {

                                mDelayIntervalConfig.mCurrentValue = pValue;
                                mDelayInterval.setSpValue(getApplicationContext(),
                                        mDelayIntervalConfig.mCurrentValue);
                            } else if (result < 0) {

                                CommonUtils.showToast(getApplicationContext(), R.string.setting_failure);
                            }
                        } else {

                            //failure
                            Logger.i(TAG, " modifyDelayInterval setConfig failed!!!");
                            CommonUtils.showToast(getApplicationContext(), R.string.setting_failure);
                        }
                    }
                });
    }

    /**
     * The count is sent as typed. On success the row shows it through the
     * setting_delay_cap_num_pics format string, as showResult does.
     */
    private void modifyDelayCapNum(final String pValue) {

        mCameraController.setConfig("photo_tl_num", pValue,
                new CameraController.CameraRequestListener() {

                    @Override
                    public void OnRequestFinish(int error, int statusCode, Object data) {

                        if (error == 0
                                && statusCode == 200 && data != null) {

                            //success
                            Logger.i(TAG, "  modifyDelayCapNum setConfig success result:" + data);
                            int result = (Integer) data;
                            if (result == 0) {

                                mDelayCapNumConfig.mCurrentValue = pValue;

                                mDelayCapNum.setSpValue(getApplicationContext(),
                                        getString(R.string.setting_delay_cap_num_pics,
                                                mDelayCapNumConfig.mCurrentValue));

                            } else if (result < 0) {

                                CommonUtils.showToast(getApplicationContext(), R.string.setting_failure);
                            }
                        } else {

                            //failure
                            Logger.i(TAG, " modifyDelayCapNum setConfig failed!!!");
                            CommonUtils.showToast(getApplicationContext(), R.string.setting_failure);
                        }

                    }
                });
    }

    @Override
    protected boolean isDealBackgroundWhenOnResume() {
        return false;
    }

    @Override
    protected boolean isDealBackgroundWhenOnPause() {
        return false;
    }

    @Override
    protected boolean needDealCameraDied() {

        return true;
    }

    @Override
    protected boolean needDealCodeBlock() {
        return false;
    }

    /**
     * The confirm dialog is built once and reused. Confirming clears mNeedReconnect before
     * CommonUtils.toHomeAct leaves for the home activity.
     */
    private void disconnectConfirm() {

        if (mDisnnectConfirDialog == null) {

            mDisnnectConfirDialog = new CustomDialog.Builder(this).
                    setMessageWithoutTitle(R.string.disconnect_device_confirm)
                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            mNeedReconnect.set(false);
                            CommonUtils.toHomeAct(SettingActivity.this);

                        }
                    })
                    .create();
        }

        mDisnnectConfirDialog.setCanceledOnTouchOutside(true);
        mDisnnectConfirDialog.show();
    }

    /**
     * Each row gets its label from the cached config, or an empty value when the config is null.
     * The loading view is hidden at the end.
     */
    private void showResult() {

        mMovfmtConfig = SettingConfigData.getInstance().getMovfmtConfig();
        mMeterConfig = SettingConfigData.getInstance().getMeterConfig();
        mBeepConfig = SettingConfigData.getInstance().getBeepConfig();
        mDelayIntervalConfig = SettingConfigData.getInstance().getDelayIntervalConfig();
        mDelayCapNumConfig = SettingConfigData.getInstance().getDelayCapNumConfig();

        // In square mode the format row keeps the fixed label that initView gave it, and the
        // camera's value is not shown.
        if (!mIsSquare) {
            if (mMovfmtConfig != null) {

                for (int i = 0; i < CameraConfig.CONFIG_MOVFMT_MODE.length; i++) {

                    if (CameraConfig.CONFIG_MOVFMT_MODE[i].equalsIgnoreCase(mMovfmtConfig.mCurrentValue)) {

                        String content = mMovFmts[i];

                        mMovFmt.setSpValue(getApplicationContext(), content);
                        break;
                    }
                }
            } else {

                mMovFmt.setSpValue(getApplicationContext(), "");
            }
        }

        if (mMeterConfig != null) {

            for (int i = 0; i < CameraConfig.CONFIG_METER_MODE.length; i++) {

                if (CameraConfig.CONFIG_METER_MODE[i].equalsIgnoreCase(mMeterConfig.mCurrentValue)) {

                    String content = mMeterModes[i];

                    mMeterMode.setSpValue(getApplicationContext(), content);
                    break;
                }
            }
        } else {

            mMeterMode.setSpValue(getApplicationContext(), "");
        }

        if (mBeepConfig != null) {

            boolean value = false;

            // "On" in any case means checked. "Off", and any other value, leaves it unchecked.
            if ("Off".equalsIgnoreCase(mBeepConfig.mCurrentValue)) {

                value = false;
            } else if ("On".equalsIgnoreCase(mBeepConfig.mCurrentValue)) {

                value = true;
            }

            mCameraSound.setSwitchChecked(value);
            mCameraSound.setSpValue(getApplicationContext(), value);
        } else {

            mCameraSound.setSpValue(getApplicationContext(), false);
        }

        if (mDelayIntervalConfig != null) {

            mDelayInterval.setSpValue(getApplicationContext(),
                    mDelayIntervalConfig.mCurrentValue);
        } else {

            mDelayInterval.setSpValue(getApplicationContext(), "");
        }

        if (mDelayCapNumConfig != null) {

            mDelayCapNum.setSpValue(getApplicationContext(),
                    getString(R.string.setting_delay_cap_num_pics,
                            mDelayCapNumConfig.mCurrentValue));

        } else {

            mDelayCapNum.setSpValue(getApplicationContext(), "");
        }

        showLoadingView(false);
    }

    /**
     * The "ssid" request sends only the edited part after the dash. On result 0 a message dialog
     * is shown and the name row is left as it was.
     */
    private void modifyDeviceName(final String pValue) {

        mCameraController.setConfig("ssid", pValue, new CameraController.CameraRequestListener() {

            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {

                if (error == 0
                        && statusCode == 200 && data != null) {

                    //success
                    Logger.i(TAG, "  modifyDeviceName setConfig success result:" + data);
                    int result = (Integer) data;
                    if (result == 0) {

                        showMsgCofirmDialog(R.string.setting_device_ssid_modify_hint_msg);
                    } else if (result < 0) {

                        CommonUtils.showToast(getApplicationContext(), R.string.setting_failure);
                    }
                } else {

                    //failure
                    Logger.i(TAG, " modifyDeviceName setConfig failed!!!");
                    CommonUtils.showToast(getApplicationContext(), R.string.setting_failure);
                }
            }
        });
    }

    /**
     * The "ap_key" request sends the new password. On result 0 the value stored under the current
     * SSID as the key is set to an empty string before the message dialog is shown.
     */
    private void modifyDevicePwd(final String pValue) {

        mCameraController.setConfig("ap_key", pValue,
                new CameraController.CameraRequestListener() {

                    @Override
                    public void OnRequestFinish(int error, int statusCode, Object data) {

                        if (error == 0 && statusCode == 200 && data != null) {

                            //success
                            Logger.i(TAG, "  modifyDevicePwd setConfig success result:" + data);
                            int result = (Integer) data;
                            if (result == 0) {

                                if (WifiConnection.getInstance() != null) {

                                    String ssid = WifiConnection.getInstance()
                                            .getWifiSsid();
                                    SharedPreferencesUtils.setParam(getApplicationContext(), ssid, "");
                                }

                                showMsgCofirmDialog(R.string.setting_device_password_modify_hint_msg);
                            } else if (result < 0) {

                                CommonUtils.showToast(getApplicationContext(), R.string.setting_failure);
                            }
                        } else {

                            //failure
                            Logger.i(TAG, " modifyDevicePwd setConfig failed!!!");
                            CommonUtils.showToast(getApplicationContext(), R.string.setting_failure);
                        }
                    }
                });
    }
}
