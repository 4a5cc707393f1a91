package com.renvozo.smartcamera.photoeditor.actions;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.renvozo.smartcamera.R;
import com.renvozo.smartcamera.photoeditor.PhotoView;

/**
 * Makes the tool views that lie over the editor's PhotoView.
 */
public class EditorEffectFactory {

    private final PhotoView photoView;

    private final LayoutInflater inflater;

    public EditorEffectFactory(PhotoView photoView, LayoutInflater inflater) {
        this.photoView = photoView;
        this.inflater = inflater;
    }

    /**
     * The crop view is added to the PhotoView's parent, on top of the photo.
     */
    public CropView createCropView() {
        ViewGroup parent = (ViewGroup) photoView.getParent();
        // The parent is passed only so the layout's parameters suit it. The view is added below,
        // on top of the parent's existing children; with no parent it is returned unattached.
        CropView cropView = (CropView) inflater.inflate(R.layout.photoeditor_crop_view, parent, false);
        cropView.setPhotoView(photoView);
        if (parent != null) {
            parent.addView(cropView);
        }
        return cropView;
    }
}
