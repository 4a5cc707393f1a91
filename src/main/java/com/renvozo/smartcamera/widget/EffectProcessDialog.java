/*
 * Shows a dialog built from dialog_effect_process, runs a subclass's process() on a new thread,
 * and dismisses the dialog when process() returns or throws.
 */
package com.renvozo.smartcamera.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.smartcamera.R;

/**
 * 特效处理Dialog Dialog->show->processor
 */
public abstract class EffectProcessDialog {

	private Dialog mDialog;
	private Context mContext;

	/**
	 * @param pContex
	 *            上下文
	 * @param pIsCancelable
	 *            是否能点击外部取消
	 */
	public EffectProcessDialog(Context pContex, boolean pIsCancelable) {
		this.mContext = pContex;
		View contentView = View.inflate(mContext, R.layout.dialog_effect_process, null);
		mDialog = new Dialog(pContex, R.style.Dialog);
		mDialog.addContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mDialog.setContentView(contentView);
		// Closing the dialog by an outside touch does not stop the thread that runs process().
		mDialog.setCanceledOnTouchOutside(pIsCancelable);
	}

	/**
	 * 弹出对话框 开启异步线程处理特效
	 * 
	 */
	public void show() {
		// The dialog is shown before the thread starts. Because process() runs off the calling
		// thread, it must not touch views directly.
		mDialog.show();
		new Thread() {
			@Override
			public void run() {
				try {
					process();
				} catch (Exception e) {
					return;
				} finally {
					mDialog.dismiss();
				}
			}
		}.start();
	}

	public abstract void process();
}
