/*
 * Drives the app under Robolectric to check that a picked colour or gallery image becomes the
 * canvas background, that a picked image sets a new GIF's size, and how the guide screen plays and
 * is dismissed. The helpers work as a pair: image() writes a two-colour PNG to the cache
 * directory, and adjust() returns it as the gallery's result and then builds the
 * AdjustBackgroundActivity the app asked for, because Robolectric does not launch started
 * activities itself. Tests read the drawing screen's static fields (drawView, backgroundMode,
 * backgroundBitmap). stopImageLoader destroys the image loader singleton after each test.
 */
package vila.app.artgif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.vila.app.artgif.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import vila.app.artgif.util.Preferences;

/**
 * The background colour or image, a new GIF from an image, and the guide.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @After
    public void stopImageLoader() {
        // The loader is a process-wide singleton, so it is destroyed after every test that
        // initialised it; the isInited check skips tests that never loaded an image.
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
    }

    /**
     * A 60x40 image, red on the left half and blue on the right.
     */
    static Uri image() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        // Columns 0 to 29 are red and 30 to 59 are blue, so a rotation can be checked by which
        // colour ends up on which side.
        for (int x = 0; x < 60; x++) for (int y = 0; y < 40; y++) bitmap.setPixel(x, y, x < 30 ? Color.RED : Color.BLUE);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file);
    }

    /**
     * Answers the gallery with the picked image and opens AdjustBackgroundActivity as the app asks,
     * once the image has loaded or failed.
     */
    static AdjustBackgroundActivity adjust(DrawMainActivity activity, Uri picked) throws Exception {
        // Flow.started skips intents started earlier and returns the picker; receiveResult hands
        // it RESULT_OK with the file Uri, which leads the app to request AdjustBackgroundActivity.
        Intent picker = Flow.started(activity, Intent.ACTION_GET_CONTENT).intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        Intent intent = Flow.started(activity, AdjustBackgroundActivity.class.getName()).intent;
        // The requested intent is replayed by hand, because Robolectric records started activities
        // but does not create them.
        AdjustBackgroundActivity adjust = Robolectric.buildActivity(AdjustBackgroundActivity.class, intent).setup().get();
        // Polls up to 300 rounds of 10 ms of looper time plus 10 ms of real time, about 3 s at
        // most. It stops once the loaded bitmap's width is no longer 10 or a toast has appeared,
        // which is how the failed-load case ends. The sleep lets work that runs off the main
        // looper progress, because idling only advances the main looper's clock.
        for (int i = 0; i < 300 && adjust.bitmap.getWidth() == 10 && ShadowToast.getLatestToast() == null; i++) {
            Flow.idle(10);
            Thread.sleep(10);
        }
        // Extra looper time for the messages that follow the load, so callers see the finished
        // state.
        Flow.idle(300);
        return adjust;
    }

    @Test
    public void backgroundColourFillsCanvasAndThumbnails() {
        DrawMainActivity activity = Flow.newGif(1, 100, 80);
        // The menu item opens the background dialog, and the colour row in it opens the colour
        // picker dialog.
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.gif_menu_background));
        DrawMainActivity.backgroundDialog.findViewById(R.id.choose_back_ln_color).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, picker.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        ((EditText) picker.findViewById(R.id.color_picker_dialog_ed_red)).setText("0");
        ((EditText) picker.findViewById(R.id.color_picker_dialog_ed_green)).setText("255");
        ((EditText) picker.findViewById(R.id.color_picker_dialog_ed_blue)).setText("0");
        Flow.press(picker, DialogInterface.BUTTON_POSITIVE);

        assertFalse(DrawMainActivity.backgroundDialog.isShowing());
        assertEquals(1, DrawMainActivity.backgroundMode);
        // The centre pixel is read from the view as drawn, so this checks what the canvas shows,
        // not a field.
        Bitmap screen = Flow.show(DrawMainActivity.drawView);
        assertEquals(Color.GREEN, screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2));
        // The first frame's thumbnail must take the same colour as a ColorDrawable background.
        assertEquals(Color.GREEN, ((ColorDrawable) DrawMainActivityTest.frameItem(activity, 0).getBackground()).getColor());
    }

    @Test
    public void galleryImageBecomesTheFittedBackground() throws Exception {
        // Granting the permission up front lets the gallery open without stopping at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DrawMainActivity activity = PermissionManagerTest.openGallery();
        AdjustBackgroundActivity adjust = adjust(activity, image());
        assertEquals(2, adjust.type);
        // 100 is not the picked image's 60 px width; it matches the 100 px background checked
        // below.
        assertEquals(100, adjust.imageWidth);

        adjust.findViewById(R.id.adjust_ln_rotate_right).performClick();
        // Turning the 60x40 source right swaps its sides, so the width becomes 40.
        assertEquals(40, adjust.adjustView.source.getWidth());
        adjust.findViewById(R.id.adjust_ln_done).performClick();
        // The first done does not finish the activity; it moves to mode 2, where fit all is chosen
        // and a second done applies it.
        assertEquals(2, adjust.mode);
        adjust.findViewById(R.id.adjust_ln_fit_all).performClick();
        adjust.findViewById(R.id.adjust_ln_done).performClick();

        assertTrue(adjust.isFinishing());
        assertEquals(2, DrawMainActivity.backgroundMode);
        assertFalse(DrawMainActivity.backgroundDialog.isShowing());
        Bitmap background = DrawMainActivity.backgroundBitmap;
        assertEquals(100, background.getWidth());
        assertEquals(80, background.getHeight());
        // turned right, the left (red) half is on top
        assertEquals(Color.RED, background.getPixel(50, 10));
        assertEquals(Color.BLUE, background.getPixel(50, 70));
        DrawView view = DrawMainActivity.drawView;
        // A bitmap point is mapped through viewMatrix to find where it lands in the drawn view.
        float[] top = {50, 10};
        view.viewMatrix.mapPoints(top);
        assertEquals(Color.RED, Flow.show(view).getPixel((int) top[0], (int) top[1]));
        // back on the drawing screen
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        assertTrue(DrawMainActivityTest.frameItem(activity, 0).getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void unreadableImageShowsItsErrorAndDoneDoesNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DrawMainActivity activity = PermissionManagerTest.openGallery();
        AdjustBackgroundActivity adjust = adjust(activity, Uri.parse("file:///no/such/image.png"));
        // The missing file ends adjust()'s wait through this toast instead of through a loaded
        // bitmap.
        assertEquals(activity.getString(R.string.network_err), ShadowToast.getTextOfLatestToast());
        adjust.findViewById(R.id.adjust_ln_done).performClick();
        // With nothing loaded, done neither advances the mode nor finishes, and the background
        // mode stays at 1.
        assertEquals(1, adjust.mode);
        assertFalse(adjust.isFinishing());
        assertEquals(1, DrawMainActivity.backgroundMode);
    }

    @Test
    public void newGifTakesTheSizeOfAPickedImage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DrawMainActivity activity = Robolectric.setupActivity(DrawMainActivity.class);
        // Accepts the type dialog with its default choice, which opens the create dialog.
        Flow.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        Flow.idle(10);
        // With an image source and no image yet, OK stays disabled.
        assertFalse(create.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        create.findViewById(R.id.create_gif_im_back).performClick();
        // Tapping the image sets pickImageMode to 1, so the adjust result goes to the create
        // dialog, not to the background.
        assertEquals(1, activity.pickImageMode);
        AdjustBackgroundActivity adjust = adjust(activity, image());
        // Turned left, the 60x40 image becomes 40x60, which becomes the GIF's width and height.
        adjust.findViewById(R.id.adjust_ln_rotate_left).performClick();
        adjust.findViewById(R.id.adjust_ln_done).performClick();
        assertTrue(adjust.isFinishing());

        assertEquals("40", ((EditText) create.findViewById(R.id.create_gif_ed_width)).getText().toString());
        assertEquals("60", ((EditText) create.findViewById(R.id.create_gif_ed_height)).getText().toString());
        assertTrue(((ImageView) create.findViewById(R.id.create_gif_im_back)).getDrawable() instanceof BitmapDrawable);
        Flow.press(create, DialogInterface.BUTTON_POSITIVE);
        // Pressing OK builds the canvas through posted work, so looper time must pass before
        // drawView is read.
        Flow.idle(400);

        DrawView view = DrawMainActivity.drawView;
        assertEquals(40, view.frameBitmap.getWidth());
        assertEquals(60, view.frameBitmap.getHeight());
        assertEquals(2, DrawMainActivity.backgroundMode);
        // turned left, the left (red) half is at the bottom
        float[] bottom = {20, 50};
        view.viewMatrix.mapPoints(bottom);
        assertEquals(Color.RED, Flow.show(view).getPixel((int) bottom[0], (int) bottom[1]));
    }

    @Test
    public void guideShowsItsFramesUntilTickedAway() throws Exception {
        DrawMainActivity activity = Robolectric.setupActivity(DrawMainActivity.class);
        // Accepting the default type makes the app request the guide, whose intent is then built
        // here.
        Flow.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        ActivityController<GuideActivity> controller = Robolectric.buildActivity(GuideActivity.class,
                Flow.started(activity, GuideActivity.class.getName()).intent).setup();
        GuideActivity guide = controller.get();
        ImageView frame = (ImageView) guide.findViewById(R.id.guide_im_view_frame);
        int first = waitForFrame(frame, 0);
        int second = waitForFrame(frame, first);
        // Two distinct frames must have been shown, the second being the type-1 sequence's second
        // frame, since the default type was kept.
        assertEquals(guide.type1Frames[1], second);
        // A click on the frame pauses playback and shows the pause icon.
        frame.performClick();
        assertEquals(View.VISIBLE, guide.findViewById(R.id.guide_im_pause).getVisibility());
        // The frames advance on their own thread, so real time must pass; after 1.2 s the paused
        // frame must still be the same resource.
        Thread.sleep(1200);
        Flow.idle(10);
        assertEquals(second, shadowOf(frame.getDrawable()).getCreatedFromResId());

        ((android.widget.CheckBox) guide.findViewById(R.id.guide_cb_done)).setChecked(true);
        guide.onBackPressed();
        controller.destroy();
        // Ticking done and leaving turns off only the frame guide's preference; the path guide's
        // stays on.
        assertFalse(Preferences.getNeedFrame(activity));
        assertTrue(Preferences.getNeedPath(activity));
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.gif_menu_new));
        Flow.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // With the preference off, a new GIF of the same type starts no guide.
        assertNull(Flow.started(activity, GuideActivity.class.getName()));
    }

    /**
     * Polls up to 300 rounds of 10 ms looper time and 10 ms real time, and returns the resource id
     * of the shown drawable once it differs from previous. Passing 0 accepts the first frame
     * shown, since resource ids are not 0. It throws an AssertionError after all the rounds pass
     * with no new frame.
     */
    static int waitForFrame(ImageView frame, int previous) throws Exception {
        for (int i = 0; i < 300; i++) {
            Flow.idle(10);
            if (frame.getDrawable() != null && shadowOf(frame.getDrawable()).getCreatedFromResId() != previous) {
                return shadowOf(frame.getDrawable()).getCreatedFromResId();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no new frame");
    }

    @Test
    public void guideFromTheMenuShowsBothTypesAndTheVideo() {
        DrawMainActivity activity = Flow.newGif(2, 100, 80);
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.gif_menu_guide));
        Intent intent = Flow.started(activity, GuideActivity.class.getName()).intent;
        // Opened from the menu, the guide is asked to show every type.
        assertTrue(intent.getBooleanExtra("guide_all", false));
        // the guide's frames run on a thread of their own
        ShadowPausedAsyncTask.reset();
        ActivityController<GuideActivity> controller = Robolectric.buildActivity(GuideActivity.class, intent).setup();
        GuideActivity guide = controller.get();
        TextView title = (TextView) guide.findViewById(R.id.guide_tv_title);
        // The guide opens on the page for the GIF's own type, here type 2.
        assertEquals(guide.getString(R.string.choose_type_2), title.getText().toString());
        // The done checkbox's row is hidden when the guide is opened from the menu.
        assertEquals(View.INVISIBLE, ((View) guide.findViewById(R.id.guide_cb_done).getParent()).getVisibility());
        guide.findViewById(R.id.guide_im_next).performClick();
        assertEquals(guide.getString(R.string.choose_type_1), title.getText().toString());
        guide.findViewById(R.id.guide_im_back).performClick();
        assertEquals(guide.getString(R.string.choose_type_2), title.getText().toString());

        guide.findViewById(R.id.guide_ln_video).performClick();
        // The video row asks for confirmation first; with a network, OK starts a view intent.
        Flow.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNotNull(Flow.started(guide, Intent.ACTION_VIEW));
        ConnectivityManager network = (ConnectivityManager) guide.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the same confirmation starts nothing and shows the connection
        // error toast instead.
        shadowOf(network).setActiveNetworkInfo(null);
        guide.findViewById(R.id.guide_ln_video).performClick();
        Flow.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(Flow.started(guide, Intent.ACTION_VIEW));
        assertEquals(guide.getString(R.string.connection_err), ShadowToast.getTextOfLatestToast());
        controller.destroy();
    }
}
