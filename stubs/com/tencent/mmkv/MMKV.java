// Stand-in for Tencent MMKV (its native core cannot load under Robolectric): each store is a SharedPreferences file.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

public class MMKV {
    private static Context appContext;
    private final SharedPreferences prefs;

    private MMKV(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static String initialize(Context context) {
        appContext = context.getApplicationContext();
        return appContext.getFilesDir().getPath() + "/mmkv";
    }

    public static MMKV mmkvWithID(String mmapID, int mode) {
        // The mode argument is ignored here, unlike MMKV, where it selects single- or
        // multi-process access.
        return new MMKV(appContext.getSharedPreferences("mmkv." + mmapID, Context.MODE_PRIVATE));
    }

    /**
     * Returns an already committed SharedPreferences editor, unlike MMKV, whose put methods return
     * the MMKV instance itself.
     */
    public SharedPreferences.Editor putString(String key, String value) {
        return commit(prefs.edit().putString(key, value));
    }

    public SharedPreferences.Editor putInt(String key, int value) {
        return commit(prefs.edit().putInt(key, value));
    }

    public SharedPreferences.Editor putFloat(String key, float value) {
        return commit(prefs.edit().putFloat(key, value));
    }

    public SharedPreferences.Editor putBoolean(String key, boolean value) {
        return commit(prefs.edit().putBoolean(key, value));
    }

    public SharedPreferences.Editor clear() {
        return commit(prefs.edit().clear());
    }

    // A value stored under another type reads as the default, as in MMKV, instead of throwing.
    public String getString(String key, String defValue) {
        try {
            return prefs.getString(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public int getInt(String key, int defValue) {
        try {
            return prefs.getInt(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public float getFloat(String key, float defValue) {
        try {
            return prefs.getFloat(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public boolean getBoolean(String key, boolean defValue) {
        try {
            return prefs.getBoolean(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    private static SharedPreferences.Editor commit(SharedPreferences.Editor editor) {
        editor.commit();
        return editor;
    }
}
