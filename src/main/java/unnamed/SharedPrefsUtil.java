/*
 * Saves and reads single values in a private SharedPreferences file, picking the typed accessor
 * from the value's runtime class.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地化存储工具类
 */
public abstract class SharedPrefsUtil {

    public static void putValue(Context context, String pkgName, String key, Object val) {
        // The simple class name selects the branch. A null val throws NullPointerException here,
        // and unsupported types such as Double write nothing.
        String type = val.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences(pkgName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if ("String".equals(type)) {
            editor.putString(key, (String) val);
        } else if ("Integer".equals(type)) {
            editor.putInt(key, (Integer) val);
        } else if ("Boolean".equals(type)) {
            editor.putBoolean(key, (Boolean) val);
        } else if ("Float".equals(type)) {
            editor.putFloat(key, (Float) val);
        } else if ("Long".equals(type)) {
            editor.putLong(key, (Long) val);
        }
        // commit writes synchronously and blocks the calling thread, even when no branch matched.
        editor.commit();
    }

    /**
     * val serves both as the type selector and as the default returned when the key is missing.
     * Unsupported types return null.
     */
    public static Object getValue(Context context, String pkgName, String key, Object val) {
        String type = val.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences(pkgName, Context.MODE_PRIVATE);
        if ("String".equals(type)) {
            return sp.getString(key, (String) val);
        } else if ("Integer".equals(type)) {
            return sp.getInt(key, (Integer) val);
        } else if ("Boolean".equals(type)) {
            return sp.getBoolean(key, (Boolean) val);
        } else if ("Float".equals(type)) {
            return sp.getFloat(key, (Float) val);
        } else if ("Long".equals(type)) {
            return sp.getLong(key, (Long) val);
        }
        return null;
    }
}
