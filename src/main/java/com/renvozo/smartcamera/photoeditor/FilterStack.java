package com.renvozo.smartcamera.photoeditor;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.renvozo.smartcamera.photoeditor.filters.Filter;

import java.util.ArrayList;

/**
 * The photo being edited: a source bitmap, the filters applied to it in order and the filters
 * undone (for redo). The output, the source run through every applied filter, is shown in the
 * PhotoView. Work runs on the calling thread, so each callback has run when the call returns.
 */
public class FilterStack {

    public interface StackListener {

        void onStackChanged(boolean canUndo, boolean canRedo);
    }

    private static final String APPLIED_STACK_KEY = "applied_stack";

    private static final String REDO_STACK_KEY = "redo_stack";

    private final ArrayList<Filter> appliedStack = new ArrayList<Filter>();

    private final ArrayList<Filter> redoStack = new ArrayList<Filter>();

    private final PhotoView photoView;

    private final StackListener stackListener;

    private Photo source;

    private Photo output;

    /**
     * Filters kept by saveStacks in savedState are restored and apply to the next source.
     */
    public FilterStack(PhotoView photoView, StackListener stackListener, Bundle savedState) {
        this.photoView = photoView;
        this.stackListener = stackListener;
        if (savedState != null) {
            // Without the filters' class loader, the Bundle could not rebuild the Parcelable
            // Filter subclasses.
            savedState.setClassLoader(Filter.class.getClassLoader());
            ArrayList<Filter> applied = savedState.getParcelableArrayList(APPLIED_STACK_KEY);
            ArrayList<Filter> redo = savedState.getParcelableArrayList(REDO_STACK_KEY);
            if (applied != null) {
                appliedStack.addAll(applied);
            }
            if (redo != null) {
                redoStack.addAll(redo);
            }
            // Updates the undo and redo buttons at once; nothing is drawn until a source is set.
            notifyStackChanged();
        }
    }

    public void saveStacks(Bundle outState) {
        // Copies, so stack changes after this call do not reach the Bundle before it is written.
        outState.putParcelableArrayList(APPLIED_STACK_KEY, new ArrayList<Filter>(appliedStack));
        outState.putParcelableArrayList(REDO_STACK_KEY, new ArrayList<Filter>(redoStack));
    }

    /**
     * The applied filters run again on the new source; a null bitmap clears the view.
     */
    public void setPhotoSource(Bitmap bitmap, OnDoneCallback callback) {
        source = (bitmap != null) ? Photo.create(bitmap) : null;
        render();
        done(callback);
    }

    /**
     * The filter is only shown once topFilterChanged runs.
     */
    public void pushFilter(Filter filter) {
        appliedStack.add(filter);
        // A new filter ends the redo history.
        redoStack.clear();
        notifyStackChanged();
    }

    /**
     * Runs the stack again, so a change made to the top filter since it was pushed shows.
     */
    public void topFilterChanged(OnDoneCallback callback) {
        render();
        done(callback);
    }

    public Filter fetchApplyStackTopFilter() {
        return appliedStack.isEmpty() ? null : appliedStack.get(appliedStack.size() - 1);
    }

    /**
     * The output is not redrawn until the next topFilterChanged or setPhotoSource.
     */
    public void popApplyStackTopFilter() {
        // Does nothing when empty; the removed filter does not go onto the redo stack.
        if (!appliedStack.isEmpty()) {
            appliedStack.remove(appliedStack.size() - 1);
            notifyStackChanged();
        }
    }

    public void undo(OnDoneCallback callback) {
        if (!appliedStack.isEmpty()) {
            // Applied [A, B] with nothing to redo becomes applied [A], redo [B]; redo then gives
            // back [A, B].
            redoStack.add(appliedStack.remove(appliedStack.size() - 1));
            render();
            notifyStackChanged();
        }
        // The callback runs even when there was nothing to undo.
        done(callback);
    }

    public void redo(OnDoneCallback callback) {
        if (!redoStack.isEmpty()) {
            appliedStack.add(redoStack.remove(redoStack.size() - 1));
            render();
            notifyStackChanged();
        }
        done(callback);
    }

    /**
     * Drops the last count applied filters (they cannot be redone) and shows the rest.
     */
    public void resetAction(int count, OnDoneCallback callback) {
        // A count above the stack size stops once it is empty; a count of 0 or less drops nothing
        // but still redraws.
        for (int i = 0; i < count && !appliedStack.isEmpty(); i++) {
            appliedStack.remove(appliedStack.size() - 1);
        }
        render();
        notifyStackChanged();
        done(callback);
    }

    /**
     * Hands over the output bitmap (null when there is no photo); it is not changed afterwards.
     */
    public void getOutputBitmap(OnDoneBitmapCallback callback) {
        // The output's own bitmap; with no filters it is the source bitmap itself.
        callback.onDone(output != null ? output.save() : null);
    }

    /**
     * Drops every filter; the view shows the source again.
     */
    public void clearFilterStack() {
        appliedStack.clear();
        redoStack.clear();
        render();
        notifyStackChanged();
    }

    /**
     * Keeps the output as the new source and drops the filters, which are now part of it.
     */
    public void saveAndClear() {
        // With no filters, output is the source photo itself; with no source, both become null.
        source = output;
        appliedStack.clear();
        redoStack.clear();
        notifyStackChanged();
    }

    private void render() {
        if (source == null) {
            output = null;
        } else if (appliedStack.isEmpty()) {
            // Shares the source photo, so no copy is made when nothing is applied.
            output = source;
        } else {
            // Filters may work in place, so they start from a copy and the source stays as it is.
            Photo current = Photo.create(source.save().copy(Bitmap.Config.ARGB_8888, true));
            for (Filter filter : appliedStack) {
                Photo out = Photo.create(null);
                filter.process(current, out);
                // A filter that sets no bitmap on out leaves the result as it was, so the next
                // filter reads the previous one.
                if (out.save() != null) {
                    current = out;
                }
            }
            output = current;
        }
        // The stack also works with no view to draw into.
        if (photoView != null) {
            photoView.setImageBitmap(output != null ? output.save() : null);
        }
    }

    private void notifyStackChanged() {
        if (stackListener != null) {
            stackListener.onStackChanged(!appliedStack.isEmpty(), !redoStack.isEmpty());
        }
    }

    private static void done(OnDoneCallback callback) {
        if (callback != null) {
            callback.onDone();
        }
    }
}
