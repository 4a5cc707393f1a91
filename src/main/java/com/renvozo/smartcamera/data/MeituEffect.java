/*
 * A public-field holder for an effect name, a filter number, and an alpha that defaults to 100.
 */
package com.renvozo.smartcamera.data;

public class MeituEffect {
	public String mEffectName;
	public int mEffectFilterNumber;
	public int mAlpha = 100;
}
