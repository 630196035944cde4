/*
 * Checks the drawing screen through its user interface: the new-GIF dialog's size checks, the
 * drawing tools and colour picker, the frame list, frame playback and the replay of a recorded
 * drawing. Most tests start from Flow.newGif or Flow.twoFrames and then read the shared static
 * DrawMainActivity.drawView, whose frameBitmap holds the current frame's pixels. Time is driven by
 * idling the main looper, and the helpers tap, frameItem, play and screen stand in for a finger, a
 * list item, the play dialog and the screen's redraws. The mode numbers 3 and 4 are compared as
 * the view reports them after stopping and starting playback.
 */
package vila.app.artgif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.vila.app.artgif.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import vila.app.artgif.colorpicker.ColorWheelView;
import vila.app.artgif.util.Preferences;

@RunWith(RobolectricTestRunner.class)
public class DrawMainActivityTest {

    @Test
    public void newGifAsksTypeGuideAndAValidSize() {
        // Robolectric.setupActivity shows the type dialog; accepting its default both opens the
        // create dialog and requests the guide.
        DrawMainActivity activity = Robolectric.setupActivity(DrawMainActivity.class);
        Flow.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        // A new GIF of the default type asks for guide 1 only, not all guides.
        assertEquals(1, guide.getIntExtra("guide", 0));
        assertFalse(guide.getBooleanExtra("guide_all", true));

        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        Flow.idle(10);
        EditText width = (EditText) create.findViewById(R.id.create_gif_ed_width);
        // with the image source the size follows the image: a tap on a size field says so
        tap(width);
        assertEquals(activity.getString(R.string.can_not_change), ShadowToast.getTextOfLatestToast());
        ((Spinner) create.findViewById(R.id.create_gif_sp_back)).setSelection(1);
        Flow.idle(10);
        View ok = create.getButton(DialogInterface.BUTTON_POSITIVE);
        // 1025 is outside the accepted range, so OK is disabled and the range toast shows; "a"
        // fails as a number and shows a different toast.
        width.setText("1025");
        assertFalse(ok.isEnabled());
        assertEquals(activity.getString(R.string.message_not_in_range_number), ShadowToast.getTextOfLatestToast());
        width.setText("a");
        assertFalse(ok.isEnabled());
        assertEquals(activity.getString(R.string.message_invalid_number), ShadowToast.getTextOfLatestToast());
        width.setText("120");
        ((EditText) create.findViewById(R.id.create_gif_ed_height)).setText("90");
        // Only once both fields hold valid numbers is OK enabled again.
        assertTrue(ok.isEnabled());
        ok.performClick();
        // Building the canvas is posted work, so 400 ms of looper time pass before it is read.
        Flow.idle(400);

        DrawView view = DrawMainActivity.drawView;
        assertEquals(120, view.frameBitmap.getWidth());
        assertEquals(90, view.frameBitmap.getHeight());
        assertEquals(1, activity.frameAdapter.getItemCount());
        assertEquals(View.VISIBLE, activity.frameList.getVisibility());
        // The width is stored as a preference, which is why the next create dialog below starts
        // with 120 and 90.
        assertEquals(120, Preferences.getWidthSize(activity));

        activity.onOptionsItemSelected(activity.menu.findItem(R.id.gif_menu_new));
        Flow.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        create = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("120", ((EditText) create.findViewById(R.id.create_gif_ed_width)).getText().toString());
        assertEquals("90", ((EditText) create.findViewById(R.id.create_gif_ed_height)).getText().toString());
    }

    /**
     * A finger tap on the middle of the view, through its window as the screen delivers it.
     */
    static void tap(View view) {
        // getLocationInWindow plus half the view's size gives its centre in window coordinates,
        // the coordinates the root view expects.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View window = view.getRootView();
        // Down at time 0 and up at 10 ms on the same point make a tap rather than a drag.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        Flow.idle(10);
    }

    @Test
    public void toolsDrawEraseUndoRecolourPickAndZoom() {
        DrawMainActivity activity = Flow.newGif(1, 100, 80);
        DrawView view = DrawMainActivity.drawView;
        // The default stroke colour is red; a line from x 10 to 70 at y 10 covers (40, 10).
        Flow.stroke(view, 10, 10, 30, 10, 50, 10, 70, 10);
        assertEquals(Color.RED, view.frameBitmap.getPixel(40, 10));

        // Undo clears the whole stroke and redo brings it back, both checked at the same pixel.
        activity.findViewById(R.id.draw_main_undo).performClick();
        assertEquals(Color.TRANSPARENT, view.frameBitmap.getPixel(40, 10));
        activity.findViewById(R.id.draw_main_redo).performClick();
        assertEquals(Color.RED, view.frameBitmap.getPixel(40, 10));

        ((CompoundButton) activity.findViewById(R.id.draw_main_eraser)).setChecked(true);
        // Erasing from x 30 to 50 clears (40, 10) but leaves (15, 10) of the red line.
        Flow.stroke(view, 30, 10, 40, 10, 50, 10);
        assertEquals(Color.TRANSPARENT, view.frameBitmap.getPixel(40, 10));
        assertEquals(Color.RED, view.frameBitmap.getPixel(15, 10));
        ((CompoundButton) activity.findViewById(R.id.draw_main_eraser)).setChecked(false);

        activity.findViewById(R.id.draw_main_color).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // the wheel keeps its hue through black: disc rim (hue 180), value ring top, then bottom
        ColorWheelView wheel = (ColorWheelView) ((ViewGroup) picker.findViewById(R.id.color_picker_dialog_ln_main)).getChildAt(0);
        // A 500x500 layout puts the centre at (250, 250); (395, 250) lies 145 px to its right on
        // the disc rim, and the two ring points lie 195 px above and below the centre.
        wheel.layout(0, 0, 500, 500);
        for (float[] at : new float[][]{{395, 250}, {250, 55}, {250, 445}}) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        }
        assertEquals(Color.CYAN, wheel.getColor());
        // resized, the rings are drawn at the new size only
        wheel.layout(0, 0, 300, 300);
        assertEquals(Color.TRANSPARENT, Flow.show(wheel).getPixel(55, 250));
        ((EditText) picker.findViewById(R.id.color_picker_dialog_ed_red)).setText("300");
        assertEquals(activity.getString(R.string.toast_invalid_number_color), ShadowToast.getTextOfLatestToast());
        ((EditText) picker.findViewById(R.id.color_picker_dialog_ed_red)).setText("0");
        ((EditText) picker.findViewById(R.id.color_picker_dialog_ed_green)).setText("0");
        ((EditText) picker.findViewById(R.id.color_picker_dialog_ed_blue)).setText("255");
        Flow.press(picker, DialogInterface.BUTTON_POSITIVE);
        ((SeekBar) activity.findViewById(R.id.draw_main_width)).setProgress(6);
        Flow.stroke(view, 10, 50, 40, 50, 70, 50);
        assertEquals(Color.BLUE, view.frameBitmap.getPixel(40, 50));
        assertEquals(Color.TRANSPARENT, view.frameBitmap.getPixel(40, 56));

        ((CompoundButton) activity.findViewById(R.id.draw_main_pick)).setChecked(true);
        // In pick mode a tap reads the colour at (15, 10) into strokeColor and draws nothing, so
        // the blue line stays.
        Flow.stroke(view, 15, 10);
        assertEquals(Color.RED, view.strokeColor);
        assertEquals(Color.BLUE, view.frameBitmap.getPixel(40, 50));
        // a tap where nothing is drawn picks the background colour
        Flow.stroke(view, 90, 70);
        assertNotEquals(Color.TRANSPARENT, view.strokeColor);
        assertEquals(DrawView.pickedColor, view.strokeColor);

        TextView zoom = (TextView) activity.findViewById(R.id.draw_main_zoom);
        activity.findViewById(R.id.draw_main_zoom_in).performClick();
        // From 100%, one zoom in gives 125% and two zoom outs give 75%, so each step is 25 points.
        assertEquals("125%", zoom.getText().toString());
        activity.findViewById(R.id.draw_main_zoom_out).performClick();
        activity.findViewById(R.id.draw_main_zoom_out).performClick();
        assertEquals("75%", zoom.getText().toString());
    }

    static View frameItem(DrawMainActivity activity, int frame) {
        // The list's item views appear only after a layout pass, hence the looper time first; the
        // holder's bitmap view's parent is the clickable item.
        Flow.idle(50);
        return (View) ((FrameAdapter.FrameHolder) activity.frameList.findViewHolderForAdapterPosition(frame)).bitmap.getParent();
    }

    @Test
    public void framesAreAddedSavedSelectedDeletedAndCopied() {
        DrawMainActivity activity = Flow.twoFrames();
        DrawView view = DrawMainActivity.drawView;
        // Both frames exist, the second is current, its save button is off after saving, and it
        // keeps its recorded changes.
        assertEquals(2, activity.frames.strokes.size());
        assertEquals(1, view.currentFrame);
        // the previous frame shows as the ghost
        assertEquals(Color.RED, view.ghostBitmap.getPixel(40, 10));
        assertFalse(activity.saveFrameButton.isEnabled());
        assertFalse(activity.frames.strokes.get(1).changes.isEmpty());

        // Selecting frame 0 shows only its red line; the blue line at y 40 belongs to frame 1.
        frameItem(activity, 0).performClick();
        Flow.idle(50);
        assertEquals(0, view.currentFrame);
        assertEquals(Color.RED, view.frameBitmap.getPixel(40, 10));
        assertEquals(Color.TRANSPARENT, view.frameBitmap.getPixel(40, 40));

        // a modified frame is saved before going to another one
        Flow.stroke(view, 10, 60, 40, 60, 70, 60);
        assertTrue(activity.saveFrameButton.isEnabled());
        frameItem(activity, 1).performClick();
        Flow.idle(50);
        assertEquals(1, view.currentFrame);
        assertEquals(Color.BLUE, view.frameBitmap.getPixel(40, 40));
        assertEquals(Color.TRANSPARENT, view.frameBitmap.getPixel(40, 60));
        frameItem(activity, 0).performClick();
        Flow.idle(50);
        assertEquals(Color.BLUE, view.frameBitmap.getPixel(40, 60));

        // on another frame: copy it into the current one
        frameItem(activity, 1).performClick();
        Flow.idle(50);
        // Long-clicking a frame other than the current one offers copy first; copying frame 0 into
        // frame 1 replaces its pixels, so the blue line at y 40 is gone.
        frameItem(activity, 0).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(activity.getString(R.string.copy_frame), popup.getMenu().getItem(0).getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        assertEquals(Color.BLUE, view.frameBitmap.getPixel(40, 60));
        assertEquals(Color.TRANSPARENT, view.frameBitmap.getPixel(40, 40));

        // on the current frame: delete it
        frameItem(activity, 1).performLongClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(activity.getString(R.string.delete_frame), popup.getMenu().getItem(0).getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        Flow.idle(50);
        assertEquals(1, activity.frames.strokes.size());
        assertEquals(1, activity.frameAdapter.getItemCount());
        assertEquals(0, view.currentFrame);
        assertEquals(Color.BLUE, view.frameBitmap.getPixel(40, 60));
    }

    static void play(DrawMainActivity activity, int rate) {
        // The play item opens a dialog whose seek bar sets the frame rate; OK starts playback.
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.gif_menu_play));
        AlertDialog config = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) config.findViewById(R.id.play_dialog_sk_rate)).setProgress(rate);
        Flow.press(config, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Runs the clock a millisecond at a time for the given time and draws the view whenever it
     * asks to be, as the screen does; returns the times it was drawn.
     */
    static List<Long> screen(View view, int millis) {
        List<Long> draws = new ArrayList<>();
        // Each round advances the clock 1 ms, so a 700 ms call makes about 700 checks. A view is
        // drawn only when it has been invalidated, and drawing clears that, as a screen's redraw
        // pass would.
        for (long end = SystemClock.uptimeMillis() + millis; SystemClock.uptimeMillis() < end; ) {
            Flow.idle(1);
            if (view.isDirty()) {
                draws.add(SystemClock.uptimeMillis());
                Flow.show(view);
            }
        }
        return draws;
    }

    @Test
    public void framesPlayFromTheFirstInTurnAtTheChosenRateAndStop() {
        DrawMainActivity activity = Flow.twoFrames();
        DrawView view = DrawMainActivity.drawView;
        play(activity, 50);
        // The chosen rate is kept as the speed preference, and the menu item turns into stop.
        assertEquals(50, Preferences.getSpeed(activity));
        assertEquals(activity.getString(R.string.stop), activity.menu.findItem(R.id.gif_menu_play).getTitle().toString());
        // Playback starts on frame 0; each draw moves to the next frame, so drawing twice goes 0,
        // 1, 0, with only frame 1 blue at (40, 40).
        for (int frame : new int[]{0, 1, 0}) {
            if (frame != view.currentFrame) Flow.show(view);
            assertEquals(frame, view.currentFrame);
            assertEquals(frame == 1 ? Color.BLUE : Color.TRANSPARENT, view.frameBitmap.getPixel(40, 40));
        }

        activity.onOptionsItemSelected(activity.menu.findItem(R.id.gif_menu_play));
        Flow.idle(50);
        // Stopping sets mode 3 and shows frame 0's red line, and the menu item reads play again.
        assertEquals(3, view.mode);
        assertEquals(Color.RED, view.frameBitmap.getPixel(40, 10));
        assertEquals(activity.getString(R.string.gif_menu_button_play), activity.menu.findItem(R.id.gif_menu_play).getTitle().toString());

        // stopped on the first frame with the second next: delete the first, play again
        frameItem(activity, 0).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        screen(view, 50);
        play(activity, 70);
        // Playing again starts on the frame left, the former second frame, which has the blue
        // line.
        assertEquals(0, view.currentFrame);
        assertEquals(Color.BLUE, view.frameBitmap.getPixel(40, 40));
        // one frame at a time, none shown for less than the rate
        List<Long> draws = screen(view, 700);
        // At a rate of 70, 700 ms leave room for about 10 draws; at least 5 are expected, and no
        // two may come less than 70 ms apart.
        assertTrue(draws.size() >= 5);
        for (int i = 1; i < draws.size(); i++) assertTrue(draws.get(i) - draws.get(i - 1) >= 70);
    }

    @Test
    public void recordedDrawingReplaysAndStopRestoresIt() {
        DrawMainActivity activity = Flow.newGif(2, 100, 80);
        DrawView view = DrawMainActivity.drawView;
        // A GIF of type 2 has no frame list, and play stays disabled until something is drawn.
        assertEquals(View.GONE, activity.frameList.getVisibility());
        assertFalse(activity.menu.findItem(R.id.gif_menu_play).isEnabled());
        Flow.stroke(view, 10, 10, 40, 10, 70, 10);
        Flow.stroke(view, 10, 40, 40, 40, 70, 40);
        assertTrue(activity.menu.findItem(R.id.gif_menu_play).isEnabled());

        activity.onOptionsItemSelected(activity.menu.findItem(R.id.gif_menu_play));
        // Starting the replay sets mode 4 and clears the canvas before the strokes are redrawn.
        assertEquals(4, view.mode);
        assertEquals(Color.TRANSPARENT, view.frameBitmap.getPixel(40, 40));
        // After six draws the first stroke is back but the second is not yet.
        for (int i = 0; i < 6; i++) Flow.show(view);
        assertEquals(Color.RED, view.frameBitmap.getPixel(40, 10));
        assertEquals(Color.TRANSPARENT, view.frameBitmap.getPixel(40, 40));

        activity.onOptionsItemSelected(activity.menu.findItem(R.id.gif_menu_play));
        // Stopping sets mode 3 and restores the full drawing, both lines included.
        assertEquals(3, view.mode);
        assertEquals(Color.RED, view.frameBitmap.getPixel(40, 10));
        assertEquals(Color.RED, view.frameBitmap.getPixel(40, 40));

        // an erasure stays after a replay, and after undoing a later stroke, which keeps the
        // recorded drawing
        ((CompoundButton) activity.findViewById(R.id.draw_main_eraser)).setChecked(true);
        // The erased gap at (40, 10) must survive one replay and stop.
        Flow.stroke(view, 30, 10, 40, 10, 50, 10);
        ((CompoundButton) activity.findViewById(R.id.draw_main_eraser)).setChecked(false);
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.gif_menu_play));
        Flow.show(view);
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.gif_menu_play));
        assertEquals(Color.TRANSPARENT, view.frameBitmap.getPixel(40, 10));
        // A stroke at y 60 is drawn and undone; the replay must still show the first line's
        // remaining red at (15, 10), and after stopping the gap stays and the undone stroke is
        // absent.
        Flow.stroke(view, 10, 60, 40, 60, 70, 60);
        activity.findViewById(R.id.draw_main_undo).performClick();
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.gif_menu_play));
        for (int i = 0; i < 6; i++) Flow.show(view);
        assertEquals(Color.RED, view.frameBitmap.getPixel(15, 10));
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.gif_menu_play));
        assertEquals(Color.TRANSPARENT, view.frameBitmap.getPixel(40, 10));
        assertEquals(Color.RED, view.frameBitmap.getPixel(15, 10));
        assertEquals(Color.TRANSPARENT, view.frameBitmap.getPixel(40, 60));
    }
}
