/*
 * Reads and writes the app's drawing settings in the private shared preferences file "art_gif".
 * Every accessor fetches that file again from the passed context and stores it in the static prefs
 * field before using it, so prefs holds the instance from the latest call. Setters use commit,
 * which writes synchronously on the calling thread. Getters return a default when a key is absent.
 */
package vila.app.artgif.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    public static SharedPreferences prefs;
    public static int cachedValue = 0;

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("art_gif", Context.MODE_PRIVATE);
    }

    public static void setWidthSize(Context context, int width) {
        prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("width_size", width);
        // commit reports whether the write succeeded, but that result is ignored here.
        editor.commit();
    }

    public static int getWidthSize(Context context) {
        prefs = getPrefs(context);
        // Width and height are stored under separate keys, and each defaults to 500 when it was
        // never set.
        return prefs.getInt("width_size", 500);
    }

    public static void setHeightSize(Context context, int height) {
        prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("height_size", height);
        editor.commit();
    }

    public static int getHeightSize(Context context) {
        prefs = getPrefs(context);
        return prefs.getInt("height_size", 500);
    }

    public static void setFrameRate(Context context, int frame) {
        prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("frame_rate", frame);
        editor.commit();
    }

    public static int getFrameRate(Context context) {
        prefs = getPrefs(context);
        // Frame rate defaults to 200 and speed to 4. Stored numbers come back unchanged, with no
        // range check.
        return prefs.getInt("frame_rate", 200);
    }

    public static void setSpeed(Context context, int value) {
        prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("speed", value);
        editor.commit();
    }

    public static int getSpeed(Context context) {
        prefs = getPrefs(context);
        return prefs.getInt("speed", 4);
    }

    public static void setNeedFrame(Context context, boolean value) {
        prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("need_frame", value);
        editor.commit();
    }

    public static boolean getNeedFrame(Context context) {
        prefs = getPrefs(context);
        // The need_frame, need_path and need_well flags all default to true, so each option starts
        // on until it is set.
        return prefs.getBoolean("need_frame", true);
    }

    public static void setNeedPath(Context context, boolean value) {
        prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("need_path", value);
        editor.commit();
    }

    public static boolean getNeedPath(Context context) {
        prefs = getPrefs(context);
        return prefs.getBoolean("need_path", true);
    }

    public static void setNeedWell(Context context, boolean value) {
        prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("need_well", value);
        editor.commit();
    }

    public static boolean getNeedWell(Context context) {
        prefs = getPrefs(context);
        return prefs.getBoolean("need_well", true);
    }
}
