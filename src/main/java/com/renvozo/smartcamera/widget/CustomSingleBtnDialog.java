/*
 * A dialog with one button, built through a nested Builder that stores a title, a message and a
 * single positive button with its listener. create() inflates widget_dialog_single_btn, fills in
 * whatever was set, and hides the title when titleVisiable is false and the button when it has no
 * text. Unlike CustomDialog, it has no custom content view, and clicking its button also closes
 * the dialog.
 */
package com.renvozo.smartcamera.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renvozo.smartcamera.R;

public class CustomSingleBtnDialog extends Dialog {

	public CustomSingleBtnDialog(Context context, int theme) {
		super(context, theme);
	}

	public CustomSingleBtnDialog(Context context) {
		// This constructor uses the context's default dialog theme, while create() always passes
		// R.style.Dialog.
		super(context);
	}

	public static class Builder {

		private Context mContext;
		private String mTitle;
		private String mMessage;
		private String mPositiveButtonText;
		private boolean titleVisiable = true; // 是否显示标题

		/**
		 * Read by the click handler that create() attaches; null means the button gets no handler.
		 */
		OnClickListener positiveButtonClickListener;

		public Builder(Context pContext) {
			this.mContext = pContext;
		}

		public Builder setMessageWithoutTitle(int message) {
			this.mMessage = (String) mContext.getText(message);
			this.titleVisiable = false;
			return this;
		}

		public Builder setMessageWithoutTitle(String message) {
			this.mMessage = message;
			this.titleVisiable = false;
			return this;
		}

		public Builder setNoTitle() {
			this.titleVisiable = false;
			return this;
		}

		public Builder setMessage(String pMessage) {
			this.mMessage = pMessage;
			return this;
		}

		public Builder setMessage(int pMessage) {
			this.mMessage = (String) mContext.getText(pMessage);
			return this;
		}

		public Builder setTitle(int pTitle) {
			this.mTitle = (String) mContext.getText(pTitle);
			return this;
		}

		public Builder setTitle(String pTitle) {
			this.mTitle = pTitle;
			return this;
		}

		public Builder setPositiveButton(int pTextId, final OnClickListener pOnClickListener) {
			this.mPositiveButtonText = (String) mContext.getText(pTextId);
			this.positiveButtonClickListener = pOnClickListener;
			return this;
		}

		public Builder setPositiveButton(String pText, final OnClickListener pOnClickListener) {
			this.mPositiveButtonText = pText;
			this.positiveButtonClickListener = pOnClickListener;
			return this;
		}

		public CustomSingleBtnDialog create() {
			final CustomSingleBtnDialog dialog = new CustomSingleBtnDialog(mContext, R.style.Dialog);
			View mMainLayout = View.inflate(mContext, R.layout.widget_dialog_single_btn, null);
			dialog.addContentView(mMainLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			((TextView) mMainLayout.findViewById(R.id.widget_dialog_single_btn_txtTitle)).setText(mTitle);

			if (!titleVisiable) {
				((TextView) mMainLayout.findViewById(R.id.widget_dialog_single_btn_txtTitle)).setVisibility(View.GONE);
			}
			if (mPositiveButtonText != null) {
				((Button) mMainLayout.findViewById(R.id.widget_dialog_single_btn_btnPositive)).setText(mPositiveButtonText);
				// A click runs the listener first and then dismisses the dialog. If text is set
				// without a listener, no handler is attached, so a click neither calls anything
				// nor closes the dialog.
				if (positiveButtonClickListener != null) {
					((Button) mMainLayout.findViewById(R.id.widget_dialog_single_btn_btnPositive)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
							dialog.dismiss();
						}
					});
				}
			} else {
				mMainLayout.findViewById(R.id.widget_dialog_single_btn_btnPositive).setVisibility(View.GONE);
			}

			// When no message is set, the message view keeps whatever text the layout gives it.
			if (mMessage != null) {
				((TextView) mMainLayout.findViewById(R.id.widget_dialog_single_btn_txtMsg)).setText(mMessage);
			}
			dialog.setContentView(mMainLayout);
			return dialog;
		}
	}

}
