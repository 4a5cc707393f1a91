package com.renvozo.smartcamera.data;

import android.graphics.Bitmap;

/**
 * A public-field holder for a shareable app's package, launcher class name, display name and icon
 * bitmap.
 */
public class ShareAppInfo {
	
	public String mPackageName = null;
	public String mAppLauncherClassName = null;
	public String mAppName = null;
	public Bitmap mAppIcon = null;
}
