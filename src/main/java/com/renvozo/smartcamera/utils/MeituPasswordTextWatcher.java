package com.renvozo.smartcamera.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import com.renvozo.smartcamera.R;

/**
 * Keeps the camera's Wi-Fi name and password fields to ASCII letters and digits: any other
 * character typed or pasted is taken out again, with a hint. Subclasses override the callbacks and
 * call super.
 */
public class MeituPasswordTextWatcher implements TextWatcher {

    private final EditText mEditText;

    private boolean mFiltering = false;

    /**
     * pEditText is used only for the hint's context.
     */
    public MeituPasswordTextWatcher(EditText pEditText) {
        mEditText = pEditText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each delete below calls the watchers again; those nested calls leave the text alone.
        if (mFiltering) {
            return;
        }
        mFiltering = true;
        boolean removed = false;
        // Walks from the end, so a delete does not shift the characters still to check: "ab!c"
        // loses only index 2.
        for (int i = s.length() - 1; i >= 0; i--) {
            if (!isAllowed(s.charAt(i))) {
                s.delete(i, i + 1);
                removed = true;
            }
        }
        mFiltering = false;
        // One hint per edit, however many characters were taken out.
        if (removed) {
            Toast.makeText(mEditText.getContext(), R.string.setting_wifi_security_num_or_letter,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean isAllowed(char pChar) {
        // Plain ASCII ranges only: accented letters and full-width digits are taken out too.
        return (pChar >= '0' && pChar <= '9') || (pChar >= 'a' && pChar <= 'z') || (pChar >= 'A' && pChar <= 'Z');
    }
}
