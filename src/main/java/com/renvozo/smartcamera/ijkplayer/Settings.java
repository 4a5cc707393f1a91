package com.renvozo.smartcamera.ijkplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renvozo.smartcamera.R;

/**
 * The player preferences, read from the app's default shared preferences under the
 * R.string.pref_key_* keys. Unset keys give the defaults: surface view rendering and no background
 * play.
 */
public class Settings {

    private Context mAppContext;
    private SharedPreferences mSharedPreferences;

    public Settings(Context pContext) {
        // The application context is kept, so a Settings held by a view does not keep its activity
        // alive.
        mAppContext = pContext.getApplicationContext();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
    }

    /**
     * Whether playback goes on when the video's surface goes away.
     */
    public boolean getEnableBackgroundPlay() {
        // Read on every call, so a changed preference applies at the next loss of the surface.
        String key = mAppContext.getString(R.string.pref_key_enable_background_play);
        return mSharedPreferences.getBoolean(key, false);
    }

    /**
     * Whether the video is drawn on a TextureView instead of a SurfaceView.
     */
    public boolean getEnableTextureView() {
        String key = mAppContext.getString(R.string.pref_key_enable_texture_view);
        return mSharedPreferences.getBoolean(key, false);
    }
}
