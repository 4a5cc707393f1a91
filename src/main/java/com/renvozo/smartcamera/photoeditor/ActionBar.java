package com.renvozo.smartcamera.photoeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.renvozo.smartcamera.R;

/**
 * The editor's bar holding the save button (id save_button).
 */
public class ActionBar extends RelativeLayout {

    private View saveButton;

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Found once inflation is done; until then, or if the layout has no save_button, the field
        // is null and each method does nothing.
        saveButton = findViewById(R.id.save_button);
    }

    /**
     * No button counts as nothing to save.
     */
    public boolean canSave() {
        return saveButton != null && saveButton.isEnabled();
    }

    public void clickSave() {
        if (saveButton != null) {
            saveButton.performClick();
        }
    }

    /**
     * Enables the save button while there is something left to save.
     */
    public void updateSave(boolean enabled) {
        if (saveButton != null) {
            saveButton.setEnabled(enabled);
        }
    }
}
