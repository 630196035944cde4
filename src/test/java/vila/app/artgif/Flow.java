package vila.app.artgif;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.vila.app.artgif.R;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

/**
 * Test helper: the app's start and new-GIF flow as a user goes through it, touches on the canvas.
 */
class Flow {

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The next activity started for the given action or class, past the others started before it.
     */
    static ShadowActivity.IntentForResult started(Activity activity, String what) {
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (what.equals(next.intent.getAction())
                    || next.intent.getComponent() != null && what.equals(next.intent.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /**
     * Presses a dialog button; its click arrives as a message.
     */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle(10);
    }

    /**
     * Starts the app, chooses the type and a colour background of the given size, and waits until
     * the canvas is ready. Frame tasks run inline.
     */
    static DrawMainActivity newGif(int type, int width, int height) {
        return newGif(DrawMainActivity.class, type, width, height);
    }

    static <T extends DrawMainActivity> T newGif(Class<T> screen, int type, int width, int height) {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        T activity = Robolectric.setupActivity(screen);
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        choose.findViewById(type == 1 ? R.id.choose_type_dialog_im_pre_1 : R.id.choose_type_dialog_im_pre_2).performClick();
        press(choose, DialogInterface.BUTTON_POSITIVE);
        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) create.findViewById(R.id.create_gif_sp_back)).setSelection(1);
        idle(10);
        ((EditText) create.findViewById(R.id.create_gif_ed_width)).setText("" + width);
        ((EditText) create.findViewById(R.id.create_gif_ed_height)).setText("" + height);
        press(create, DialogInterface.BUTTON_POSITIVE);
        idle(400);
        return activity;
    }

    /**
     * A frame-by-frame GIF of 100x80, both frames saved: the first a red line at y 10, the second
     * that and a blue line at y 40.
     */
    static DrawMainActivity twoFrames() {
        DrawMainActivity activity = newGif(1, 100, 80);
        DrawView view = DrawMainActivity.drawView;
        stroke(view, 10, 10, 40, 10, 70, 10);
        activity.findViewById(R.id.draw_main_new_frame).performClick();
        idle(50);
        view.setStrokeColor(Color.BLUE);
        stroke(view, 10, 40, 40, 40, 70, 40);
        activity.saveFrameButton.performClick();
        idle(50);
        return activity;
    }

    /**
     * One finger stroke through the given bitmap points (x, y pairs), then a redraw.
     */
    static void stroke(DrawView view, float... points) {
        float[] p = points.clone();
        view.viewMatrix.mapPoints(p);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        for (int i = 2; i < p.length; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, p[i], p[i + 1], 0));
        }
        show(view);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * p.length, MotionEvent.ACTION_UP, p[p.length - 2], p[p.length - 1], 0));
        idle(500);
    }

    /**
     * Draws the view as the screen would (Robolectric runs no drawing pass of its own) and returns
     * what shows.
     */
    static Bitmap show(View view) {
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen;
    }
}
