package com.renvozo.smartcamera.photoeditor.actions;

/**
 * An edit tool in use on the photo; EditorEffectHelper keeps a slot for the active one.
 */
public abstract class EffectAction {
}
