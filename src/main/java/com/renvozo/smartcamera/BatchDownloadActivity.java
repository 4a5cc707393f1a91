/*
 * Progress screen for downloading a list of chosen media. initView, run from setContentView, reads
 * the list from the intent, passes it to a BatchDownloadHelper, registers this activity as its
 * listener and starts the download at once. The helper reports back through three callbacks that
 * update the counter title, size text, progress bar and file name, and the completion callback
 * closes the screen. The back key asks for confirmation before cancelling, the Cancel button
 * cancels at once, and a camera exception cancels through needDealCodeBlock before the base class
 * shows its alert.
 */
package com.renvozo.smartcamera;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvozo.smartcamera.data.helper.BatchDownloadHelper;
import com.renvozo.smartcamera.utils.CommonUtils;
import com.renvozo.smartcamera.widget.CustomDialog;

import java.util.List;

public class BatchDownloadActivity extends BaseActivity implements BatchDownloadHelper.BatchDownloadNotify, View.OnClickListener {

    private final String TAG = "BatchDownloadActivity";
    private List<String> mCheckPosList;

    private TextView mCurrentFileNameTxt, mLoaingSizeScaleTxt, mTitleTxt, mLoadingPercentageTxt;
    private ProgressBar mDownloadPrgBar;
    private BatchDownloadHelper mBatchDownloadHelper;
    private Button mCancelBtn;
    private Dialog mCancelConfirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_batch_download);
    }

    @Override
    public void initView() {
        // Passed to the helper as is; if the extra is missing this is null.
        mCheckPosList = getIntent().getStringArrayListExtra("intent_key_choose_media_pos");
        mTitleTxt = (TextView) findViewById(R.id.act_batch_download_titleTxt);
        mCurrentFileNameTxt = (TextView) findViewById(R.id.act_batch_download_fileNameTxt);
        mDownloadPrgBar = (ProgressBar) findViewById(R.id.act_batch_download_prgBar);
        mLoaingSizeScaleTxt = (TextView) findViewById(R.id.act_batch_download_sizeScaleTxt);
        mLoadingPercentageTxt = (TextView) findViewById(R.id.act_batch_download_percentTxt);
        mCancelBtn = (Button) findViewById(R.id.act_batch_download_cancelBtn);
        mCancelBtn.setOnClickListener(this);

        // Created after the views are bound, so its first callbacks can update them.
        mBatchDownloadHelper = new BatchDownloadHelper(this);
        mBatchDownloadHelper.addDataList(mCheckPosList);
        mBatchDownloadHelper.setNotifyListener(this);
        mBatchDownloadHelper.startDownload();
    }

    @Override
    protected void onDestroy() {
        // Detached before the base teardown so the helper no longer calls back into this finished
        // screen.
        mBatchDownloadHelper.setNotifyListener(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so the back key never leaves directly; only the confirm dialog's
        // positive button does.
        showCancelCofirmDialog();
    }

    @Override
    public boolean hasTitleBar() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void notifyLoadingDataChange(final float pLoadingSize, final float pTotalSize, final int pLoadingPercent, final int pCurrentIndex, final int pTotalNum) {
        // Views are set directly, so the helper must call this on the main thread. Example: index
        // 2 of 5 at 37 percent fills the title with 2 and 5, sets the bar to 37 and shows "37%".
        mTitleTxt.setText(getString(R.string.batch_download_title, pCurrentIndex, pTotalNum));
        String loadingSize = CommonUtils.roundFloat(pLoadingSize);
        String totalSize = CommonUtils.roundFloat(pTotalSize);
        mLoaingSizeScaleTxt.setText(getString(R.string.batch_download_item_scale_hint, loadingSize, totalSize));
        mDownloadPrgBar.setProgress(pLoadingPercent);
        mLoadingPercentageTxt.setText(pLoadingPercent + "%");
    }


    @Override
    public void notifyCurrentFile(String pFileName) {
        mCurrentFileNameTxt.setText(pFileName);
    }

    @Override
    public void notifyComplete(boolean pIsAllFileExist) {
        Log.v(TAG, " notifyComplete ");
        // True shows a toast that the chosen files are already downloaded; either way the screen
        // closes.
        if (pIsAllFileExist) {
            CommonUtils.showToast(getApplicationContext(), R.string.choose_file_is_downloaded);
        }
        finish();
    }

    private void showCancelCofirmDialog() {
        // Built once and reused on later back presses; the negative button only closes it.
        if (mCancelConfirmDialog == null) {
            mCancelConfirmDialog = new CustomDialog.Builder(this)
                    .setMessageWithoutTitle(R.string.cancel_batch_download)
                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Cancels before finishing, using the back animation.
                            mBatchDownloadHelper.cancelDownload();
                            finishActivity();
                        }
                    }).create();
        }
        mCancelConfirmDialog.setCanceledOnTouchOutside(true);
        mCancelConfirmDialog.show();
    }

    @Override
    public void onClick(View pView) {
        switch (pView.getId()) {
            case R.id.act_batch_download_cancelBtn:
                // No confirmation here, and plain finish skips the back animation.
                mBatchDownloadHelper.cancelDownload();
                finish();
                break;
            default:
                break;
        }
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
        // True, so camera exceptions reach needDealCodeBlock and the alert.
        return true;
    }

    @Override
    protected boolean needDealCodeBlock() {
        // Guards against an event arriving before initView has created the helper; the false
        // result is not used.
        if (mBatchDownloadHelper != null) {
            mBatchDownloadHelper.cancelDownload();
        }
        return false;
    }
}
