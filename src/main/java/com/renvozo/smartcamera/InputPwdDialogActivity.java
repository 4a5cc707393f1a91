/*
 * Shows a password prompt for the Wi-Fi network named in the launching intent's wifi_ssid extra
 * and hands the typed password back to the caller. onCreate reads the SSID, and initView then
 * wires the views. It also fills the field with the value stored in SharedPreferences under that
 * SSID and asks for the keyboard half a second later. Every text change re-runs the length check
 * that enables the confirm button. Confirm returns RESULT_OK with the trimmed text, and cancel
 * returns RESULT_CANCELED.
 */
package com.renvozo.smartcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.renvozo.smartcamera.utils.CommonUtils;
import com.renvozo.smartcamera.utils.MeituPasswordTextWatcher;
import com.renvozo.smartcamera.utils.SharedPreferencesUtils;

public class InputPwdDialogActivity extends Activity implements View.OnClickListener {

	public static final String BUNDLE_WIFI_SSID = "wifi_ssid";

	private Handler mHandler = new Handler();
	private InputMethodManager mInputMManager;
	private String mWifiSsid = "";

	private EditText mDialogInputPwdEdtTxt;
	private ImageView mDialogInputDelImgVi;
	private CheckBox mDialogInputChkBoxVisibility;
	private Button mDialogInputBtnNegative, mDialogInputbtnPositive;

	/**
	 * Posted from initView with a delay rather than run at once, so the keyboard request is made
	 * after the window has been set up.
	 */
	private Runnable mShowSoftInputRunnable = new Runnable() {
		@Override
		public void run() {
			mInputMManager.showSoftInput(mDialogInputPwdEdtTxt, 0);
		}
	};

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_home_pwd_input);

		// Fetched before initView posts the keyboard runnable, which calls this manager when it
		// runs.
		mInputMManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);

		if (getIntent() != null) {
			mWifiSsid = getIntent().getStringExtra(BUNDLE_WIFI_SSID);
		}

		initView();
	}

	private void initView() {
		mDialogInputPwdEdtTxt = (EditText) findViewById(R.id.dialog_home_pwd_input_edttxt_edtTxt);
		mDialogInputDelImgVi = (ImageView) findViewById(R.id.dialog_home_pwd_input_edttxt_imgviDel);
		mDialogInputChkBoxVisibility = (CheckBox) findViewById(R.id.dialog_home_pwd_input_edttxt_chkboxVisibility);
		mDialogInputBtnNegative = (Button) findViewById(R.id.dialog_home_pwd_input_edttxt_btnNegative);
		mDialogInputbtnPositive = (Button) findViewById(R.id.dialog_home_pwd_input_edttxt_btnPositive);

		mDialogInputDelImgVi.setOnClickListener(this);
		mDialogInputBtnNegative.setOnClickListener(this);
		mDialogInputChkBoxVisibility.setOnCheckedChangeListener(mDialogInputPwdVisibilityListener);
		mDialogInputbtnPositive.setOnClickListener(this);

		// Only afterTextChanged adds behaviour: it lets the superclass handle the change first,
		// then recomputes the confirm button. Programmatic setText calls, such as the prefill and
		// the delete icon, go through it too.
		mDialogInputPwdEdtTxt.addTextChangedListener(new MeituPasswordTextWatcher(mDialogInputPwdEdtTxt) {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				super.onTextChanged(s, start, before, count);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				super.beforeTextChanged(s, start, count, after);
			}

			@Override
			public void afterTextChanged(Editable s) {
				super.afterTextChanged(s);
				checkInputDialogBtn();
			}

		});

		// The field starts masked; the visibility checkbox switches between this and the
		// visible-password variation.
		mDialogInputPwdEdtTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// 设置密码长度限制
		mDialogInputPwdEdtTxt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });

		// The SSID string itself is the preference key, and the default is an empty string, so a
		// network with no saved password prefills an empty field.
		String ssidPassword = (String) SharedPreferencesUtils.getParam(getApplicationContext(), mWifiSsid, "");
		mDialogInputPwdEdtTxt.setText(ssidPassword);
		// Puts the cursor after the prefilled text, measured on its trimmed length.
		mDialogInputPwdEdtTxt.setSelection(ssidPassword.trim().length());

		mHandler.postDelayed(mShowSoftInputRunnable, 500);
	}

	/**
	 * Setting a new input type can move the cursor, so after each toggle it is put back at the end
	 * of the text.
	 */
	private CompoundButton.OnCheckedChangeListener mDialogInputPwdVisibilityListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean pIsChecked) {
			if (pIsChecked) {
				mDialogInputPwdEdtTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			} else {
				mDialogInputPwdEdtTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}

			mDialogInputPwdEdtTxt.setSelection(mDialogInputPwdEdtTxt.getText().length());
		}
	};

	/**
	 * Confirm is enabled only for lengths 8 to 15, as counted by CommonUtils.getTextLength. For
	 * example, 7 disables it and 12 enables it. A count above 15 first shows the length-limit
	 * toast and then disables it.
	 */
	private void checkInputDialogBtn() {
		int textLength = CommonUtils.getTextLength(mDialogInputPwdEdtTxt.getText().toString());
		if (textLength >= 8 && textLength <= 15) {
			mDialogInputbtnPositive.setEnabled(true);
		} else {
			if (textLength > 15) {
				CommonUtils.showToast(getApplicationContext(), R.string.password_limit_length);
			}
			mDialogInputbtnPositive.setEnabled(false);
		}
	}

	@Override
	public void onClick(View pView) {
		switch (pView.getId()) {
		case R.id.dialog_home_pwd_input_edttxt_imgviDel:
			// Clearing the text goes through the text watcher, so it also disables confirm.
			mDialogInputPwdEdtTxt.setText("");
			break;
		case R.id.dialog_home_pwd_input_edttxt_btnNegative:
			resultCancel();
			break;
		case R.id.dialog_home_pwd_input_edttxt_btnPositive:
			resultOK(mDialogInputPwdEdtTxt.getText().toString().trim());
			break;
		}
	}

	/**
	 * The caller reads the password from the dialog_pwd_input_value extra; this dialog does not
	 * write it back to preferences.
	 */
	private void resultOK(String pValue) {
		Intent intent = new Intent();
		intent.putExtra("dialog_pwd_input_value", pValue);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void resultCancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

}
