/*
 * Checks how opening the gallery from the background dialog depends on the storage permission:
 * with it the image picker starts at once; without it PermissionsActivity starts, and the test
 * answers it to decide whether the picker follows. When the app's process is reported as in the
 * background, the request shows as a notification whose click opens PermissionsActivity.
 */
package vila.app.artgif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.garvonia.androidpermissions.PermissionsActivity;
import com.vila.app.artgif.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * The storage permission in front of the gallery, as BackgroundDialog asks for it.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Starts a one-frame 100 by 80 GIF, opens the background dialog and clicks the gallery choice;
     * what that starts depends on the permission state the test set up.
     */
    static DrawMainActivity openGallery() {
        DrawMainActivity activity = Flow.newGif(1, 100, 80);
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.gif_menu_background));
        DrawMainActivity.backgroundDialog.findViewById(R.id.choose_back_ln_gallery).performClick();
        return activity;
    }

    /**
     * Builds PermissionsActivity from the intent the activity started and feeds it the given
     * result under request code 1, then idles so the answer can reach the app.
     */
    static void answer(DrawMainActivity activity, int result) {
        Intent request = Flow.started(activity, PermissionsActivity.class.getName()).intent;
        PermissionsActivity asking = Robolectric.buildActivity(PermissionsActivity.class, request).setup().get();
        asking.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{result});
        Flow.idle(10);
    }

    static void assertPickerOpened(DrawMainActivity activity) {
        // The picker is the GET_CONTENT intent started with request code 2, and the activity
        // records pick mode 2.
        assertEquals(2, Flow.started(activity, Intent.ACTION_GET_CONTENT).requestCode);
        assertEquals(2, activity.pickImageMode);
    }

    @Test
    public void grantedPermissionOpensThePickerAtOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        assertPickerOpened(openGallery());
    }

    @Test
    public void askedThenGrantedOpensThePicker() {
        DrawMainActivity activity = openGallery();
        // The shadow grant matches the GRANTED answer given to PermissionsActivity below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertPickerOpened(activity);
    }

    @Test
    public void askedThenDeniedOpensNothing() {
        DrawMainActivity activity = openGallery();
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertNull(Flow.started(activity, Intent.ACTION_GET_CONTENT));
    }

    @Test
    public void inTheBackgroundTheRequestIsANotification() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getApplicationInfo().processName;
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        // Reports the app's own process, by name, at background importance to the ActivityManager
        // shadow.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        DrawMainActivity activity = openGallery();

        // No PermissionsActivity starts; the first posted notification carries the request, and
        // get(0) fails if none was posted.
        assertNull(Flow.started(activity, PermissionsActivity.class.getName()));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        Intent onClick = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PermissionsActivity.class.getName(), onClick.getComponent().getClassName());
    }
}
