package cn.com.evvarix.handerstarbms.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's settings (language, log and sound switches, log interval, Bluetooth
 * status) in one private SharedPreferences file. Each call takes the key first, then the value or
 * default, then the context.
 */
public class PrefUtils {
    private static final String PREF_NAME = "config";

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue, Context context) {
        return getPreferences(context).getString(key, defValue);
    }

    public static void putString(String key, String value, Context context) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defValue, Context context) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue, Context context) {
        return getPreferences(context).getBoolean(key, defValue);
    }
}
