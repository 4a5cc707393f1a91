/*
 * Provides a singleton with three sharing aids: a plain system chooser for an image file, a
 * chooser built from one package-specific intent per app that accepts image/jpeg, and a list of
 * apps accepting ACTION_SEND for a given MIME type. That list, returned as ShareAppInfo entries
 * with label and icon, can feed the app's own picker. Both share methods do nothing when the file
 * path does not exist. The MIME type is fixed at image/jpeg whatever the file's extension.
 */
package com.renvozo.smartcamera.data.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcelable;

import com.renvozo.smartcamera.R;
import com.renvozo.smartcamera.data.ShareAppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 专门用于分享的工具类!
 */
public class ShareMediaHelper {

    private static ShareMediaHelper mInstance = null;

    private ShareMediaHelper() {

    }


    /**
     * Created lazily on the first call; the helper holds no state beyond its tag.
     */
    public static ShareMediaHelper getInstance() {
        if (mInstance == null) {
            mInstance = new ShareMediaHelper();
        }

        return mInstance;
    }

    // intent
    public void shareImageWithIntent(Activity pContext, String pMediaLocalPath) {
        File shareFile = new File(pMediaLocalPath);
        if (shareFile.exists()) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("image/jpeg");
            sharingIntent.putExtra(Intent.EXTRA_STREAM,
                    Uri.fromFile(shareFile));
            pContext.startActivity(Intent.createChooser(sharingIntent,
                    pContext.getResources().getText(R.string.share)));
        }
    }

    /**
     * Builds one package-specific intent per app that can take image/jpeg, each carrying the
     * image, then shows a chooser of the first with the others as its initial intents.
     */
    public void shareImageWithIntentAndFilter(Activity pContext,
                                              String pMediaLocalPath) {
        File shareFile = new File(pMediaLocalPath);
        if (shareFile.exists()) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            List<ResolveInfo> resInfo = pContext.getPackageManager()
                    .queryIntentActivities(shareIntent, 0);
            // If no app can take image/jpeg, nothing is shown and the method returns silently.
            if (!resInfo.isEmpty()) {
                List<Intent> targetedShareIntents = new ArrayList<Intent>();
                for (ResolveInfo info : resInfo) {
                    Intent targeted = new Intent(Intent.ACTION_SEND);
                    targeted.setType("image/jpeg");
                    ActivityInfo activityInfo = info.activityInfo;
                    targeted.setPackage(activityInfo.packageName);
                    targeted.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareFile));
                    targetedShareIntents.add(targeted);
                }
                // The first app becomes the chooser's target and the rest become initial intents,
                // so each app appears once. For example, 3 apps give 1 target plus 2 extra
                // entries.
                Intent chooserIntent = Intent.createChooser(
                        targetedShareIntents.remove(0), "Select app to share");
                if (chooserIntent == null) {
                    return;
                }
                try {
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                            targetedShareIntents.toArray(new Parcelable[0]));
                    pContext.startActivity(chooserIntent);
                } catch (ActivityNotFoundException ex) {
                    // A missing activity is only logged; the caller gets no signal.
                    ex.printStackTrace();

                }
            }
        }
    }

    private final String TAG = "ShareMediaHelper";

    /**
     * Lists the activities that accept ACTION_SEND with the given MIME type.
     */
    private List<ResolveInfo> getShareApps(Context pContext, String pMimeType) {
        // Adding the DEFAULT category limits matches to activities that declare it, which implicit
        // activity starts require.
        Intent mainIntent = new Intent(Intent.ACTION_SEND, null);
        mainIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mainIntent.setType(pMimeType);

        PackageManager pm = pContext.getPackageManager();
        return pm.queryIntentActivities(mainIntent, 0);
    }

    /**
     * Returns the apps in PackageManager order, skipping the NFC package, with each entry carrying
     * its package name, activity class name and label.
     */
    public ArrayList<ShareAppInfo> getShareAppList(Context pContext, String pMimeType) {
        // Get Share App Infos To Show
        ArrayList<ShareAppInfo> shareAppInfoList = new ArrayList<ShareAppInfo>();

        ShareAppInfo appInfo;
        PackageManager pm = pContext.getPackageManager();
        List<ResolveInfo> resolveAppInfos = getShareApps(pContext, pMimeType);
        for (ResolveInfo resolveInfo : resolveAppInfos) {
            appInfo = new ShareAppInfo();
            // Set App Info Value
            appInfo.mPackageName = resolveInfo.activityInfo.packageName;
            appInfo.mAppLauncherClassName = resolveInfo.activityInfo.name;
            // The label is loaded before the NFC check, so even the skipped entry costs one label
            // load.
            appInfo.mAppName = resolveInfo.loadLabel(pm).toString();

            // Skip NFC
            if ("com.android.nfc".equalsIgnoreCase(appInfo.mPackageName)) {
                continue;
            }
            try {
                Drawable appIconDrawable = resolveInfo.loadIcon(pm);
                // If the icon is not a BitmapDrawable, the cast throws and is logged, and the app
                // is still added with a null icon.
                appInfo.mAppIcon = ((BitmapDrawable) appIconDrawable).getBitmap();
            } catch (Exception e) {
                e.printStackTrace();
            }
            shareAppInfoList.add(appInfo);

        }

        return shareAppInfoList;
    }

}
