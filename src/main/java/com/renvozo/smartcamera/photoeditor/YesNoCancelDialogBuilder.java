/*
 * Builds an AlertDialog that asks the messageId question, with its three buttons wired in the
 * constructor; the caller still creates and shows the dialog.
 */
package com.renvozo.smartcamera.photoeditor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.renvozo.smartcamera.R;

/**
 * A question with three answers: yes and no run their Runnables, cancel only closes the dialog.
 */
public class YesNoCancelDialogBuilder extends AlertDialog.Builder {

    public YesNoCancelDialogBuilder(Context context, final Runnable yes, final Runnable no, int messageId) {
        super(context);
        setMessage(messageId);
        // yes and no are called as given, so each must be non-null before its button is pressed.
        setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                yes.run();
            }
        });
        // The negative answer's button is labelled with the close string.
        setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                no.run();
            }
        });
        setNeutralButton(R.string.dialog_cancel, null);
    }
}
