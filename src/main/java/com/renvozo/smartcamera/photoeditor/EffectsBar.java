package com.renvozo.smartcamera.photoeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Bar of the editor's effect tools. The editor's crop, rotate and filter tools live in the
 * activity's own panels, so no effect is ever left open in this bar.
 */
public class EffectsBar extends LinearLayout {

    public EffectsBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs runnableOnDone (if any) once no effect is open; returns whether an effect had to be
     * closed first.
     */
    public boolean exit(Runnable runnableOnDone) {
        if (runnableOnDone != null) {
            runnableOnDone.run();
        }
        // No effect is ever open in this bar, so nothing was closed and runnableOnDone has already
        // run.
        return false;
    }
}
