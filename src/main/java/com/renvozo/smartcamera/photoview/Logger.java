/*
 * Declares a logging contract of five method pairs, each taking a tag and message, plus an
 * overload accepting a Throwable.
 */
package com.renvozo.smartcamera.photoview;

public interface Logger {

	int v(String tag, String msg);

	int v(String tag, String msg, Throwable th);

	int d(String tag, String msg);

	int d(String tag, String msg, Throwable th);

	int i(String tag, String msg);

	int i(String tag, String msg, Throwable th);

	int w(String tag, String msg);

	int w(String tag, String msg, Throwable th);

	int e(String tag, String msg);

	int e(String tag, String msg, Throwable th);
}
