/*
 * Stateless helpers for dialog styling, screen density, storage permission, numeric input checks
 * and network state. Each method gets its answer from the passed object or the platform at call
 * time and caches nothing.
 */
package vila.app.artgif.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.vila.app.artgif.R;

public class CommonUtil {

    public static int defaultValue = 1;

    public static float getDensity(Activity activity) {
        Log.d("VINH", "density " + activity.getResources().getDisplayMetrics().density);
        return activity.getResources().getDisplayMetrics().density;
    }

    public static void applyDialogBackground(AlertDialog dialog) {
        // The custom dialog background is applied only from Lollipop on; older versions keep the
        // default window background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.common_dialog_back);
        }
    }

    public static boolean isWriteStoragePermissionGranted(Context context) {
        Log.d("VINH", "common util isWriteStoragePermisionGranted ");
        // From Marshmallow on, this permission is granted at runtime, so the result follows the
        // current grant state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.d("VINH", "common util Manifest.permission.WRITE_EXTERNAL_STORAGE");
                return true;
            } else {
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.d("VINH", "common util isWriteStoragePermisionGranted < M");
            return true;
        }
    }

    public static boolean isInteger(String value) {
        // Any parse failure is caught and reported as false. This includes null and text outside
        // the int range, such as "3000000000".
        try {
            Integer.parseInt(value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void applyDialogBackgroundAlt(AlertDialog dialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.common_dialog_back);
        }
    }

    public static boolean isValidSize(int value) {
        // Accepts sizes from 1 to 1024 inclusive; 0 and negative values fail.
        return value > 0 && value <= 1024;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no active network the result is false. A connection that is still being set up
        // already counts as connected.
        return activeNetwork != null
                && activeNetwork.isConnectedOrConnecting();
    }

    public static boolean isEmptyString(String value) {
        return value == null || value.isEmpty();
    }
}
