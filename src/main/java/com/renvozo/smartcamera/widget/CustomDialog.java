/*
 * Holds a Dialog subclass and its nested Builder. The Builder stores a title, a message, an
 * optional custom content view and up to two buttons with their listeners. Setters only record
 * values; nothing is built until create(). A later call to the same setter overwrites the earlier
 * value. create() inflates widget_dialog, fills it in, and hides each part that was not set.
 * showIme is a separate helper that asks the input method to show for a given EditText in this
 * dialog's window.
 */
package com.renvozo.smartcamera.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvozo.smartcamera.R;

public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		// A theme of 0 makes Dialog use the context's default dialog theme.
		this(context, 0);
	}

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * 弹出输入法
	 * 
	 * @param context
	 *            上下文
	 * @param mEtInput
	 *            输入文本
	 */
	public void showIme(Context context, EditText mEtInput) {
		// Sets the window's soft input mode to visible before asking the InputMethodManager
		// directly for the given field.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		InputMethodManager mImm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		mImm.showSoftInput(mEtInput, 0);
		mImm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public static class Builder {

		private Context mContext;
		private String mTitle;
		private String mMessage;
		private String mPositiveButtonText;
		private String mNegativeButtonText;
		private View mContentView;
		/**
		 * Starts true. setNoTitle and both setMessageWithoutTitle overloads set it to false, and
		 * no setter sets it back.
		 */
		private boolean titleVisiable = true;

		/**
		 * These fields are package-visible and are read later by the click handlers that create()
		 * attaches.
		 */
		OnClickListener positiveButtonClickListener, negativeButtonClickListener;

		public Builder(Context pContext) {
			this.mContext = pContext;
		}

		public Builder setMessageWithoutTitle(int message) {
			// The cast requires the resource to be unstyled text, because getText returns a
			// Spanned rather than a String for styled strings. The same applies to every int
			// overload.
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

		public Builder setContentView(View pView) {
			this.mContentView = pView;
			return this;
		}

		public Builder setContentView(Context pContext, int pViewId) {
			// The view is inflated with no parent, so its XML root layout params are dropped;
			// create() gives it MATCH_PARENT width and WRAP_CONTENT height when adding it.
			this.mContentView = View.inflate(pContext, pViewId, null);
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

		public Builder setNegativeButton(int pTextId, final OnClickListener pOnClickListener) {
			this.mNegativeButtonText = (String) mContext.getText(pTextId);
			this.negativeButtonClickListener = pOnClickListener;
			return this;
		}

		public Builder setNegativeButton(String pText, final OnClickListener pOnClickListener) {
			this.mNegativeButtonText = pText;
			this.negativeButtonClickListener = pOnClickListener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(mContext, R.style.Dialog);
			View mMainLayout = View.inflate(mContext, R.layout.widget_dialog, null);
			dialog.addContentView(mMainLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			((TextView) mMainLayout.findViewById(R.id.widget_dialog_titleTxt)).setText(mTitle);

			// The title text is set before this check even when the title ends up hidden.
			if (!titleVisiable) {
				((TextView) mMainLayout.findViewById(R.id.widget_dialog_titleTxt)).setVisibility(View.GONE);
			}

			if (mPositiveButtonText != null) {
				((Button) mMainLayout.findViewById(R.id.widget_dialog_positiveBtn)).setText(mPositiveButtonText);
				// If button text is set without a listener, the button shows but nothing is
				// attached to it here. The handler does not dismiss the dialog, so the listener
				// must do that itself if needed.
				if (positiveButtonClickListener != null) {
					((Button) mMainLayout.findViewById(R.id.widget_dialog_positiveBtn)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					});
				}
			} else {
				mMainLayout.findViewById(R.id.widget_dialog_positiveBtn).setVisibility(View.GONE);
			}

			if (mNegativeButtonText != null) {
				((Button) mMainLayout.findViewById(R.id.widget_dialog_negativeBtn)).setText(mNegativeButtonText);
				if (negativeButtonClickListener != null) {
					((Button) mMainLayout.findViewById(R.id.widget_dialog_negativeBtn)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						}
					});
				}
			} else {
				mMainLayout.findViewById(R.id.widget_dialog_negativeBtn).setVisibility(View.GONE);
			}
			// When neither button has text, viewOne and viewTwo are hidden together with both
			// buttons.
			if (mPositiveButtonText == null && mNegativeButtonText == null) {
				mMainLayout.findViewById(R.id.viewOne).setVisibility(View.GONE);
				mMainLayout.findViewById(R.id.viewTwo).setVisibility(View.GONE);
			}

			// A message takes priority: if both a message and a content view are set, the content
			// view is ignored. If neither is set, the layout's own message text and content area
			// stay as inflated.
			if (mMessage != null) {
				((TextView) mMainLayout.findViewById(R.id.widget_dialog_messageTxt)).setText(mMessage);
			} else if (mContentView != null) {
				((TextView) mMainLayout.findViewById(R.id.widget_dialog_messageTxt)).setVisibility(View.GONE);
				((LinearLayout) mMainLayout.findViewById(R.id.widget_dialog_content)).removeAllViews();
				((LinearLayout) mMainLayout.findViewById(R.id.widget_dialog_content)).addView(mContentView, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			dialog.setContentView(mMainLayout);
			return dialog;
		}
	}

}
