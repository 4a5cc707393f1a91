/*
 * Static helpers for a camera and gallery app: downsampled bitmap decoding, date section labels
 * for MediaInfo items, deleting downloaded files, version checks and APK install, MediaStore
 * insertion with EXIF writing, and device or task queries. Most methods hold no state. The two
 * static date formats are rebuilt from string resources at the start of each convert...ToMediaInfo
 * call and read only within that call. Those two convert methods also read resources through
 * ContextUtils.getApplicationContext(), which must already return a usable context. The file
 * delete helpers tie the file system to DownloadManager by removing a media key once the source
 * file is gone.
 */
package com.renvozo.smartcamera.utils;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.renvozo.smartcamera.BaseActivity;
import com.renvozo.smartcamera.HomeActivity;
import com.renvozo.smartcamera.MainActivity;
import com.renvozo.smartcamera.R;
import com.renvozo.smartcamera.controller.CameraController;
import com.renvozo.smartcamera.data.MediaInfo;
import com.renvozo.smartcamera.data.helper.DownloadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CommonUtils {

	/**
	 * Log tag passed to Logger and Log in this class.
	 */
	private final static String TAG = "CommonUtils";
	
	/**
	 * Full-date pattern from a string resource, reassigned on every convert...ToMediaInfo call
	 * before its first use there.
	 */
	private static SimpleDateFormat dateFormat = null;
	/**
	 * Shorter display pattern, used for section labels when the media date falls in the current
	 * year.
	 */
	private static SimpleDateFormat dateShowFormat = null;

	/**
	 * Keeps one fractional digit with the default locale's symbols, so 12.345f formats as "12.3".
	 */
	private static DecimalFormat decimalFormat = new DecimalFormat("0.0");

	public static String roundFloat(float pValue) {

		return decimalFormat.format(pValue);
	}

	/**
	 * Returns null when the file is missing or when any step throws, because the outer catch
	 * swallows everything. The result is decoded at a power-of-two sample size that keeps both
	 * sides at least pSize where the image allows it.
	 */
	public static Bitmap getBitmapFromFile(File pFile, int pSize) {

		Bitmap bitmap = null;
		try {
			if (!pFile.exists()) {
				bitmap = null;
			} else {
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				// Bounds-only pass: only outWidth/outHeight are filled and no pixels are
				// allocated. Any failure in this method is swallowed so the result is null.
				FileInputStream boundsStream = new FileInputStream(pFile);
				BitmapFactory.decodeStream(boundsStream, null, o);
				boundsStream.close();
				int width_tmp = o.outWidth, height_tmp = o.outHeight;
				int scale = 1;

				// Halves both sides while each half stays at least pSize, so the smaller side
				// decides. For 4000x3000 with pSize 500: 2000x1500 gives scale 2, then 1000x750
				// gives scale 4, then 375 < 500 stops the loop, so the decode is about 1000x750.
				while (true) {
					if (width_tmp / 2 < pSize || height_tmp / 2 < pSize) {
						break;
					}
					width_tmp /= 2;
					height_tmp /= 2;
					scale *= 2;
				}

				BitmapFactory.Options o2 = new BitmapFactory.Options();
				// Sample size 1 decodes at full size, which happens when the image is already
				// smaller than twice pSize on either side.
				o2.inSampleSize = scale;
				FileInputStream inputStream = new FileInputStream(pFile);
				bitmap = BitmapFactory.decodeStream(inputStream, null, o2);
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

		} catch (Exception e) {

		}

		return bitmap;
	}

	public static String buildTransaction(final String pType) {

		// Appends the current time in milliseconds to the type, so "img" gives "img" followed by
		// those digits, and null gives the digits alone.
		return pType == null ? String.valueOf(System.currentTimeMillis()) : new StringBuilder(pType).append(
				System.currentTimeMillis()).toString();
	}

	public static byte[] bmpToByteArray(final Bitmap pBmp,
			final boolean pNeedRecycle) {

		ByteArrayOutputStream output = new ByteArrayOutputStream();

		// PNG is lossless, so the quality value 100 has no effect on the bytes.
		pBmp.compress(Bitmap.CompressFormat.PNG, 100, output);

		// Recycling happens after compress has written the bytes, so the caller must not draw the
		// bitmap again when pNeedRecycle is true.
		if (pNeedRecycle) {
			pBmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {

			e.printStackTrace();
		}
		return result;
	}

	public static int strConvertToMinutes(String pRemainTime) {
		// Expects the form "<hours>h<minutes>m" with h before m, e.g. "2h30m" gives 2 * 60 + 30 =
		// 150. A missing "h" makes indexOf return -1, and substring(0, -1) then throws.
		int hPos = pRemainTime.indexOf("h");
		int mPos = pRemainTime.indexOf("m");
		int h = Integer.parseInt(pRemainTime.substring(0, hPos));
		int m = Integer.parseInt(pRemainTime.substring(hPos + 1, mPos));
		return h * 60 + m;
	}

	public static String paserTimeToYMD(SimpleDateFormat pFormat, long pTime) {

		// Formats in the format's own time zone, which is the default zone unless the caller set
		// another.
		return pFormat.format(new Date(pTime));
	}
	
	/**
	 * Fills the media date, its millisecond value and the full-date string. It then picks the
	 * section label by comparing with the current local date: today, yesterday or two days ago
	 * within the same month, the short display format for other dates in the current year, and the
	 * full format otherwise.
	 */
	public static void convertTimeToMediaInfo(long pCreateTime, MediaInfo pInfo) {
		
		final String dateFormatString = ContextUtils.getApplicationContext()
				.getResources().getString(R.string.act_gallery_date_format);
		
		Logger.i(TAG, "dateFormatString : " + dateFormatString);
		
		dateFormat = new SimpleDateFormat(dateFormatString);
		
		final String dateShowFormatString = ContextUtils
				.getApplicationContext().getResources()
				.getString(R.string.act_gallery_date_show_format);

		dateShowFormat = new SimpleDateFormat(dateShowFormatString);
		
		Calendar calendar = Calendar.getInstance();
		Time time = new Time();
		time.setToNow();

		int year = time.year;
		// Time.month is zero-based, so 1 is added to match the one-based mediaMonth below.
		int month = time.month + 1;
		int day = time.monthDay;

		int mediaYear = 0;
		int mediaMonth = 0;
		int mediaDay = 0;

		Date mediaDate = new Date(pCreateTime);
		calendar.setTime(mediaDate);

		mediaYear = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is also zero-based; both sides get +1 so the comparison stays aligned.
		mediaMonth = calendar.get(Calendar.MONTH) + 1;
		mediaDay = calendar.get(Calendar.DAY_OF_MONTH);
		
		pInfo.setMediaDate(mediaDate);
		pInfo.setMediaCreateDateValue(pCreateTime);

		// The full-date string is stored whatever label is chosen, so it remains available even
		// when the section shows "today".
		String mediaCreateDateString = CommonUtils.paserTimeToYMD(dateFormat, pInfo.getMediaDate().getTime());
		pInfo.setMediaCreateDateString(mediaCreateDateString);
		
		// If the year differs, mediaCreateDateString still holds the full pattern and becomes the
		// section label in the last else.
		if (mediaYear == year) {

			mediaCreateDateString = CommonUtils.paserTimeToYMD(dateShowFormat,
					pInfo.getMediaDate().getTime());

			if (mediaMonth == month) {

				// For example, with today on day 10 of the same month, media from day 9 gets the
				// yesterday label and day 7 gets the short format. A later day, which gives a
				// negative difference, also gets the short format.
				if (day - mediaDay == 0)
					pInfo.setMediaSectionDateString(ContextUtils.getApplicationContext()
							.getResources().getString(R.string.act_gallery_date_today_format));
				else if (day - mediaDay == 1)
					pInfo.setMediaSectionDateString(ContextUtils.getApplicationContext()
							.getResources().getString(R.string.act_gallery_date_yesterday_format));
				else if (day - mediaDay == 2)
					pInfo.setMediaSectionDateString(ContextUtils.getApplicationContext()
							.getResources().getString(R.string.act_gallery_date_lasttwoday_format));
				else
					pInfo.setMediaSectionDateString(mediaCreateDateString);
			}else{
				
				pInfo.setMediaSectionDateString(mediaCreateDateString);
			}
		} else {

			pInfo.setMediaSectionDateString(mediaCreateDateString);
		}
		
	}

	/**
	 * Same labelling as convertTimeToMediaInfo, but the date comes from a twelve-digit name stamp
	 * laid out as year(4) month(2) day(2) hour(2) minute(2). When the stamp is null or not 12
	 * characters long, pInfo keeps its existing media date and mediaYear stays 0, so the full-date
	 * string becomes the section label.
	 */
	public static void convertFileNameTimeToMediaInfo(String pFileNameCreateTime, MediaInfo pInfo) {
		
		final String dateFormatString = ContextUtils.getApplicationContext()
				.getResources().getString(R.string.act_gallery_date_format);
		
		dateFormat = new SimpleDateFormat(dateFormatString);
		
		final String dateShowFormatString = ContextUtils
				.getApplicationContext().getResources()
				.getString(R.string.act_gallery_date_show_format);

		dateShowFormat = new SimpleDateFormat(dateShowFormatString);
		
		Time time = new Time();
		time.setToNow();

		int year = time.year;
		int month = time.month + 1;
		int day = time.monthDay;

		int mediaYear = 0;
		int mediaMonth = 0;
		int mediaDay = 0;
		
		Logger.i(TAG, "pFileNameCreateTime : " + pFileNameCreateTime);
		
		if (pFileNameCreateTime != null && pFileNameCreateTime.length() == 12) {

			String yearString = pFileNameCreateTime.substring(0, 4);

			String monthString = pFileNameCreateTime.substring(4, 6);

			String dayString = pFileNameCreateTime.substring(6, 8);
			
			pFileNameCreateTime.substring(8, 10);
			
			pFileNameCreateTime.substring(10, 12);

			// Non-digit characters make parseInt throw NumberFormatException here, before the
			// parse below and outside its ParseException catch.
			mediaYear = Integer.parseInt(yearString);
			mediaMonth = Integer.parseInt(monthString);
			mediaDay = Integer.parseInt(dayString);

			try {

				// The default SimpleDateFormat is lenient, so out-of-range fields roll over, e.g.
				// a month of 13 moves into the next year.
				Date mediaDate = new SimpleDateFormat("yyyyMMddHHmm")
						.parse(pFileNameCreateTime);

				pInfo.setMediaDate(mediaDate);
				
				Logger.i(TAG, "mediaDate.getTime() : " + mediaDate.getTime());

				pInfo.setMediaCreateDateValue(mediaDate.getTime());

			} catch (ParseException e) {

				// On a parse failure the media date and value are left as they were, while the
				// year, month and day parsed above still drive the label.
				e.printStackTrace();
			}

		}

		// Uses whichever media date pInfo now holds: the parsed one, or the one it had before the
		// call.
		String mediaCreateDateString = CommonUtils.paserTimeToYMD(dateFormat,
				pInfo.getMediaDate().getTime());
		
		Logger.i(TAG, "mediaCreateDateString : " + mediaCreateDateString);
		
		pInfo.setMediaCreateDateString(mediaCreateDateString);

		if (mediaYear == year) {

			mediaCreateDateString = CommonUtils.paserTimeToYMD(dateShowFormat,
					pInfo.getMediaDate().getTime());

			if (mediaMonth == month) {

				if (day - mediaDay == 0)
					pInfo.setMediaSectionDateString(ContextUtils.getApplicationContext()
							.getResources().getString(R.string.act_gallery_date_today_format));
				else if (day - mediaDay == 1)
					pInfo.setMediaSectionDateString(ContextUtils.getApplicationContext()
							.getResources().getString(R.string.act_gallery_date_yesterday_format));
				else if (day - mediaDay == 2)
					pInfo.setMediaSectionDateString(ContextUtils.getApplicationContext()
							.getResources().getString(R.string.act_gallery_date_lasttwoday_format));
				else
					pInfo.setMediaSectionDateString(mediaCreateDateString);
			}else{
				
				pInfo.setMediaSectionDateString(mediaCreateDateString);
			}
		} else {

			pInfo.setMediaSectionDateString(mediaCreateDateString);
		}
	}

	public static void mediaInfoSort(List<MediaInfo> pUpdateDataList) {

		// Sorts the list in place in the order given by MediaInfo.compareTo; Collections.sort is
		// stable, so equal items keep their relative order.
		Collections.sort(pUpdateDataList, new Comparator<MediaInfo>() {

			public int compare(MediaInfo b1, MediaInfo b2) {
				return b1.compareTo(b2);
			}
		});

	}

	public static void showToast(Context pContext, String pMsg) {

		// Must run on a thread with a Looper, as Toast requires.
		Toast.makeText(pContext, pMsg, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context pContext, int pMsg) {

		// Resolves pMsg as a string resource id before showing it.
		Toast.makeText(pContext, pContext.getResources().getString(pMsg),
				Toast.LENGTH_SHORT).show();
	}

	/*
	 * get uuid string
	 */
	public String generateUUIDFileName() {

		// Random type-4 UUID in its 36-character hyphenated form. Unlike the other helpers this is
		// an instance method.
		return UUID.randomUUID().toString();
	}

	public static boolean fileIsExits(String mediaFolder, String mediaFileNameSaved) {

		// Inserts the platform separator, so mediaFolder should not already end with one.
		File file = new File(mediaFolder + java.io.File.separator
				+ mediaFileNameSaved);

		return file.exists();
	}

	/**
	 * Order matters: pending camera requests are cancelled while the session stays open,
	 * activity-paused tracking is recorded, and then HomeActivity is started. CLEAR_TOP removes
	 * any activities above an existing HomeActivity before the current one is finished.
	 */
	public static void toHomeAct(BaseActivity pActivity) {
		CameraController.getSharedCameraController()
				.cancelAllRequestWithoutCloseSession();
		AppActiveUtils.onActivityPause("CommonUtils");
		Intent intent = new Intent(pActivity, HomeActivity.class);

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pActivity.startActivity(intent);
		pActivity.finishActivity();
	}

	public static void toMainAct(BaseActivity pActivity) {
		// Same navigation as toHomeAct, but the camera requests and pause tracking are left
		// untouched.
		Intent intent = new Intent(pActivity, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pActivity.startActivity(intent);
		pActivity.finishActivity();
	}

	public static void delPhotoFileByFileName(String pFileThumbName,String pFileSaveName,String pMediaKey) {
		
		// A null thumbnail name skips both deletions, including the source photo.
		if(pFileThumbName != null) {
			
			String mThumbPath = Constant.THUMB_DOWNLOAD_DIR
					+ File.separator + pFileThumbName;

			File mThumbFile = new File(mThumbPath);
			if (mThumbFile.exists()){
				mThumbFile.delete();
			}
			
			String mSrcPath = Constant.PHOTO_DOWNLOAD_DIR
					+ File.separator
					+ pFileSaveName;

			File mSrcFile = new File(mSrcPath);
			if (mSrcFile.exists()){
				// 从当前下载管理器中删除该文件对象的下载Key-Value
				if(mSrcFile.delete())
					DownloadManager.getInstance().removeKey(pMediaKey);
			}
		}
		
	}
	
	/**
	 * Unlike the photo variant there is no null check. A null thumbnail name concatenates as the
	 * text "null", so that path is simply looked up and the source video is still handled.
	 */
	public static void delVideoFileByFileName(String pFileThumbName,String pFileSaveName,String pMediaKey) {
		
		String mThumbPath = Constant.THUMB_DOWNLOAD_DIR
				+ File.separator + pFileThumbName;

		File mThumbFile = new File(mThumbPath);
		if (mThumbFile.exists()){
			mThumbFile.delete();
		}
		
		String mSrcPath = Constant.VIDEO_DOWNLOAD_DIR
				+ File.separator
				+ pFileSaveName;

		File mSrcFile = new File(mSrcPath);
		if (mSrcFile.exists()){
			// 从当前下载管理器中删除该文件对象的下载Key-Value
			if(mSrcFile.delete())
				DownloadManager.getInstance().removeKey(pMediaKey);
		}
		
	}

	public static void notifyMediaScanner(Context pContext,File pFile) {
		
		if (pFile != null) {
			
			// Scans a single absolute path with no MIME type and no completion callback; a null
			// file does nothing.
			MediaScannerConnection.scanFile(pContext, new String[] { pFile.getAbsolutePath() },
					null, null);
		}
	}
	
	/**
	 * Display width where each char in the blocks that isChinese tests counts 2 and every other
	 * char counts 1, so "ab" plus one CJK ideograph gives 4.
	 */
	public static int getTextLength(String pStr) {
	    int txtLength = 0;
	    char[] charArr = pStr.toCharArray();
	    for (int i = 0; i < charArr.length; i++) {
	         if(isChinese(charArr[i]))
	        	  txtLength+=2;
	         else
	        	  txtLength++;
	    }
		return txtLength;
	}
	
	public static  boolean isChinese(char pChar) {
        boolean flag = false;
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(pChar);
        // Besides CJK ideographs this also accepts general punctuation and half-width/full-width
        // forms, so for example an em dash counts as wide.
        if ((ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS)
                || (ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS)
                || (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A)
                || (ub == Character.UnicodeBlock.GENERAL_PUNCTUATION)
                || (ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION)
                || (ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS)) {
            flag = true;
        }
        return flag;
}
	
	/**
	 * 定义一个将dp转换为px 的压缩
	 * @param context
	 * @param dpValue
	 * @return
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds half up for positive values: at density 3.0, 10.2dp
		// gives 30.6 + 0.5, truncated to 31.
		return (int) (dpValue * scale + 0.5f);
	}

	
	/**
	 * 定义一个将px转换为dp 的方法
	 *
	 * @param context
	 * @param pxValue
	 * @return
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// At density 3.0, 46px gives 15.33 + 0.5, truncated to 15.
		return (int) (pxValue / scale + 0.5f);
	}

	
	/**
	 * 获取当前版本名称
	 */
	public static String getVersion(Context pContext) {
		String versionName;
		try {
			// Flag 0 requests only the basic package info, which is enough for versionName.
			PackageInfo pi = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Falls back to a localized "unknown" string instead of returning null.
			versionName = pContext.getString(R.string.version_unknown);
		}
		return versionName;
	}

	/**
	 * 获取当前版本号
	 */
	public static int getVersionCode(Context pContext) {
		int versionCode;
		try {
			PackageInfo pi = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// -1 marks a missing package, since real version codes are not negative.
			versionCode = -1;
		}
		return versionCode;
	}

	/**
	 * 判断网络是否建立成功
	 * @param pContext
	 * @return
	 */
	public static boolean isNetConnected(Context pContext) {
		ConnectivityManager mConnectManager = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Looks only at the active network; with no active network the result is null and the
		// method returns false.
		NetworkInfo networkInfo = mConnectManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * 使用默认的安装程序进行安装
	 * @param pContext
	 * @param pFilePath
	 */
	public static void installApk(Context pContext, String pFilePath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(pFilePath)), "application/vnd.android.package-archive");
		// NEW_TASK is required when pContext is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		pContext.startActivity(intent);
	}

	public static String constructApkUpdateName(String pVersion) {
		// Fixed prefix, then the version, then a trailing underscore, e.g. "1.2" ends in "1.2_".
		return "SmartCamera_" + pVersion + "_";
	}

	public static String constructApkUpdatePath(String pFileName) {
		// Appends ".apk" to the name and places it in the APK download folder.
		return Constant.APK_FW_DOWNLOAD_DIR
				+ File.separator
				+ pFileName + ".apk";
	}

	/**
	 * Compares the dot-separated parts as integers from the left, a missing part counting as 0,
	 * so "1.2.10" is newer than "1.2.2" and "1.3" newer than "1.2.10". A part that is not a
	 * number throws NumberFormatException.
	 */
	public static boolean isUpdateVersion(String pCurrentVersion, String pUpdateVersion) {
		boolean isUpdate = false;
		// An empty or null version on either side returns false without comparing.
		if (!TextUtils.isEmpty(pCurrentVersion) && !TextUtils.isEmpty(pUpdateVersion)) {
			String[] currentParts = pCurrentVersion.split("\\.");
			String[] updateParts = pUpdateVersion.split("\\.");
			Logger.v(TAG, " currentVersion :" + pCurrentVersion + " ; updateVersion :" + pUpdateVersion);
			// Equal versions never set isUpdate, so "1.2" against "1.2.0" returns false, because
			// the missing third part counts as 0.
			for (int i = 0; i < Math.max(currentParts.length, updateParts.length); i++) {
				int currentNum = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
				int updateNum = i < updateParts.length ? Integer.parseInt(updateParts[i]) : 0;
				if (currentNum != updateNum) {
					isUpdate = currentNum < updateNum;
					break;
				}
			}
		}
		return isUpdate;
	}

	public static void notifyMediaScanDeleteFile(Context ctx, String filePath) {

	}

	/**
	 * Writes EXIF first and then registers pFile in MediaStore external images. Date taken and
	 * location are copied from the first row of pSourceUri when one is found; otherwise the date
	 * taken is now and no location is stored. Returns the Uri that insert gives back.
	 */
	public static Uri insertContent(Context pContext, Uri pSourceUri, File pFile, String pFileName) {
		long now = System.currentTimeMillis();
		long dateTaken = now;
		double latitude = 0;
		double longitude = 0;

		try {
			// An EXIF write failure is only logged; the insert still goes ahead.
			writeExif(pFile.getAbsolutePath(), now);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		ContentResolver contentResolver = pContext.getContentResolver();
		Cursor cursor = null;
		try {
			// Any query failure is swallowed, leaving the defaults set above.
			cursor = contentResolver.query(pSourceUri, new String[]{Images.ImageColumns.DATE_TAKEN,
							Images.ImageColumns.LATITUDE, Images.ImageColumns.LONGITUDE},
					null, null, null);

			if (cursor != null && cursor.moveToNext()) {
				dateTaken = cursor.getLong(cursor.getColumnIndexOrThrow(Images.ImageColumns.DATE_TAKEN));
				latitude = cursor.getDouble(cursor.getColumnIndexOrThrow(Images.ImageColumns.LATITUDE));
				longitude = cursor.getDouble(cursor.getColumnIndexOrThrow(Images.ImageColumns.LONGITUDE));
			}
		} catch (Exception e) {

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		final ContentValues values = new ContentValues();
		values.put(Images.ImageColumns.TITLE, pFileName);
		values.put(Images.ImageColumns.DISPLAY_NAME, pFile.getName());
		values.put(Images.ImageColumns.MIME_TYPE, "image/jpeg");
		// DATE_TAKEN is in milliseconds, while DATE_MODIFIED and DATE_ADDED below are in seconds,
		// hence now / 1000.
		values.put(Images.ImageColumns.DATE_TAKEN, dateTaken);
		values.put(Images.ImageColumns.DATE_MODIFIED, now / 1000);
		values.put(Images.ImageColumns.DATE_ADDED, now / 1000);
		values.put(Images.ImageColumns.ORIENTATION, 0);
		values.put(Images.ImageColumns.DATA, pFile.getAbsolutePath());
		values.put(Images.ImageColumns.SIZE, pFile.length());

		// A position of exactly 0,0 is treated as having no location, so no columns are written.
		if (latitude != 0 || longitude != 0) {
			values.put(Images.ImageColumns.LATITUDE, latitude);
			values.put(Images.ImageColumns.LONGITUDE, longitude);
		}

		return contentResolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	public static void writeExif(String bmpFilePath, long dataTime) throws IOException {

		// Sets fixed make and model strings plus DateTime, then rewrites the file in place through
		// saveAttributes.
		ExifInterface exif = new ExifInterface(bmpFilePath);
		exif.setAttribute(ExifInterface.TAG_MAKE, "Meitu");
		exif.setAttribute(ExifInterface.TAG_MODEL, "Meigo");
		exif.setAttribute(ExifInterface.TAG_DATETIME, getNowExifDate(dataTime));
		exif.saveAttributes();
	}

	public static void writeExif(String bmpFilePath, int rotation) throws IOException {

		ExifInterface exif = new ExifInterface(bmpFilePath);
		// Stores the int as its decimal text; callers pass an EXIF orientation code such as
		// ORIENTATION_ROTATE_90, not degrees.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION,rotation+"");
		exif.saveAttributes();
	}

	public static int readExifRotation(String bmpFilePath) {
		String orientation = null;
		try {
			ExifInterface exif = new ExifInterface(bmpFilePath);
			orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

			if (!TextUtils.isEmpty(orientation)) {
				// Returns the raw EXIF code, not degrees; readAngle converts it. A non-numeric tag
				// makes parseInt throw, and only IOException is caught here.
				return Integer.parseInt(orientation);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returns NORMAL when the tag is missing or unreadable, the same as an unrotated image.
		return ExifInterface.ORIENTATION_NORMAL;
	}


	/**
	 * Maps the three rotate codes to 90, 180 and 270 degrees. Every other code, including normal
	 * and the flip or transpose codes, gives 0.
	 */
	public static int readAngle(int rotation) {
		int angle = 0;
		switch (rotation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				angle = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				angle = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				angle = 270;
				break;
			default:
				break;
		}
		return angle;
	}

	public static String getNowExifDate(long time){
		Date currentTime = new Date(time);
		// EXIF DateTime uses colons in the date part and has no time zone, so the local zone is
		// used.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
		return formatter.format(currentTime);
	}

	/**
	 *
	 * @param fileDirPath
	 * @param fileHopeName
	 * @param fileMediaType
	 * @return
	 * @desc   此方法传进文件信息，输出可以用的文件
	 */
	public static String generateSaveFileName(String fileDirPath, String fileHopeName, int fileMediaType) {

		// Splits at the last dot, so "a.b.mov" gives base "a.b" and extension "mov". A name with
		// no dot makes substring(0, -1) throw.
		final int pointIndex = fileHopeName.lastIndexOf(".");
		String beginFileName = fileHopeName.substring(0,pointIndex);
		String endFileType = fileHopeName.substring(pointIndex+1,fileHopeName.length());

		String targetFileName = beginFileName;
		int count = 1;

		// A MOV extension, or any extension when fileMediaType is TYPE_VIDEO_DELAY, is saved as
		// MP4. The case of other extensions is kept.
		if(!TextUtils.isEmpty(endFileType) && endFileType.equalsIgnoreCase("MOV")){
			endFileType = "MP4";
		}else if(!TextUtils.isEmpty(endFileType) && fileMediaType == MediaInfo.TYPE_VIDEO_DELAY){
			endFileType = "MP4";
		}

		// 已存在同名文件时依次尝试 name(1).ext、name(2).ext ...
		while(true){
			// fileDirPath is joined without a separator, so it must end with one. Only the file
			// name is returned, not the full path.
			final String path = fileDirPath+targetFileName+"."+endFileType;
			File file = new File(path);
			if(!file.exists()){
				return targetFileName+"."+endFileType;
			}

			// For example, when "IMG.jpg" and "IMG(1).jpg" both exist, the third check finds
			// "IMG(2).jpg" free and returns it.
			targetFileName = beginFileName+"("+count+")";
			count++;
		}
	}

	/**
	 * 检测SDCard是否存在
	 * @return
	 */
	public static boolean isSDCardUnmounted(Context pContext) {
		boolean isNotSDCard = false;
		// Returns true when storage is not mounted, and shows a toast in that case.
		if(!Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)){
			showToast(pContext, R.string.act_gallery_nosdcard);
			isNotSDCard = true;
		}
		return isNotSDCard;
	}

	/**
	 * 当前运行的包名是否是该应用
	 * @param pContext
	 * @return
	 */
	public static boolean isClientRunTop(Context pContext) {
		boolean isTopActivity = false;
		try {
			// Returns false while the keyguard restricts input, so a locked screen counts as not
			// on top.
			if (isInKeyguardRestrictedInputMode(pContext)) {
				return isTopActivity;
			}
			ActivityManager activityManager = (ActivityManager) pContext.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the first entry, the most recent task, is checked; the cap of 20 does not
			// affect the result.
			List<ActivityManager.RunningTaskInfo> task_info = activityManager.getRunningTasks(20);
			if (task_info != null && task_info.size() > 0) {
				// 获取最近启动的一个Activity任务，ComponentName就是存储的Activity相关信息
				ComponentName cname = task_info.get(0).topActivity;
				// The top activity's package name, trimmed, must equal the fixed package string
				// exactly. Any exception in this block leaves the result false.
				if (cname != null
						&& "com.renvozo.smartcamera".equals(cname.getPackageName().trim()))
					isTopActivity = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isTopActivity;
	}

	public static boolean isInKeyguardRestrictedInputMode(Context pContext) {
		KeyguardManager mKeyguardManager = (KeyguardManager) pContext.getSystemService(Context.KEYGUARD_SERVICE);
		// True while the keyguard is showing or input is otherwise restricted.
		return mKeyguardManager.inKeyguardRestrictedInputMode();
	}

	/**
	 * 获取默认的启动Intent
	 * @param pContext
	 * @return
	 */
	public static Intent getLaunchIntent(Context pContext){
		Intent appIntent = new Intent(Intent.ACTION_MAIN);
		appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The class name is the package name plus HomeActivity's simple name, so the component
		// resolves only if HomeActivity sits directly in the app's root package.
		String clsName = pContext.getPackageName() + "." + HomeActivity.class.getSimpleName();
		ComponentName cn = new ComponentName(pContext.getPackageName(),clsName);
		appIntent.setComponent(cn);
		// NEW_TASK with RESET_TASK_IF_NEEDED brings an existing task forward the way a launcher
		// tap does, instead of stacking a new copy.
		appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		return appIntent;
	}

	public static void playCameraRing(Context pContext){

		AudioManager mAudioManager = (AudioManager) pContext.getSystemService(Context.AUDIO_SERVICE);
		// A system stream volume of zero means silent mode is honoured and no sound is played.
		if(mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) != 0){
			// Plays only when system volume is not zero and transient focus is granted. The
			// descriptor is closed once the player has it, and the player released when it ends.
			boolean isSucc = mAudioManager.requestAudioFocus(null,AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_FAILED;
			if(isSucc){
				try {
					MediaPlayer player = new MediaPlayer();
					// An asset descriptor can point into the packed APK, so its start offset and
					// length must be passed along with the descriptor.
					AssetFileDescriptor afd = pContext.getAssets().openFd("msg.mp3");
					player.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
					afd.close();
					player.setLooping(false);
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
					player.prepare();
					player.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				Log.v(TAG," playCameraRing requestAudioFocus fail ");
			}
		}
	}

	public static void initNoMediaFolder(){
		// A .nomedia file tells the media scanner to skip this folder, so thumbnails stay out of
		// the gallery. createNewFile throws IOException when the folder does not exist, and that
		// is only logged here.
		String nomedia = Constant.THUMB_DOWNLOAD_DIR + File.separator + ".nomedia";
		File fileNoMedia = new File(nomedia);
		if(!fileNoMedia.exists()){
			try {
				fileNoMedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true if the system codec list names any MediaCodec component starting with "OMX."
	 * but not "OMX.google.". A missing file gives false. A parse error ends the scan but keeps any
	 * match already found.
	 */
	public static boolean isSupportMediaCodecHardDecoder () {

		boolean isHardcode = false;
		File file = new File("/system/etc/media_codecs.xml");
		InputStream inFile = null;
		try {
			inFile = new FileInputStream(file);
		} catch (Exception e) {

		}
		try {
			if (inFile != null) {
				XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
				XmlPullParser xmlPullParser = pullFactory.newPullParser();
				xmlPullParser.setInput(inFile, "UTF-8");

				int eventType = xmlPullParser.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {

					// getName is null for non-tag events; it is only read in the START_TAG case.
					String tagName = xmlPullParser.getName();
					switch (eventType) {
						case XmlPullParser.END_TAG:
							break;
						case XmlPullParser.START_TAG:
							if ("MediaCodec".equals(tagName)) {
								// Takes the first attribute by index, so the component name must
								// come first in each MediaCodec element.
								String componentName = xmlPullParser.getAttributeValue(0);
								if (componentName.startsWith("OMX.")) {

									if (!componentName.startsWith("OMX.google.")) {
										// The scan does not stop at the first match and keeps
										// reading to the end of the document.
										isHardcode = true;
									}

								}
							}
							break;
					}
					eventType = xmlPullParser.next();
				}
			}
		} catch (Exception e) {

		}
		return isHardcode;
	}

	public static boolean isMeituM4(){
		// Exact, case-sensitive match on both the manufacturer and model strings.
		return Build.MANUFACTURER.equals("Meitu") && Build.MODEL.equals("Meitu M4");
	}

	public static boolean isNotSupprt4K() {
		String manufacturer = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;

		// Same device check as isMeituM4, but case-insensitive.
		return manufacturer.equalsIgnoreCase("Meitu") && model.equalsIgnoreCase("Meitu M4");
	}

	public static boolean isTopActivy(Context pContext,String pActName) {

		ActivityManager manager = (ActivityManager) pContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first task, the most recent, is read; the class name compared is fully
		// qualified, so pActName must be too.
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(Integer.MAX_VALUE);
		String cmpNameTemp = null;

		if (runningTaskInfos != null) {
			cmpNameTemp = (runningTaskInfos.get(0).topActivity).getClassName().toString();
		}
		if (cmpNameTemp == null) {
			return false;
		}
		return cmpNameTemp.equals(pActName);
	}
}
