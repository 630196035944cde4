/*
 * Offers two ways to change the drawing background: a gallery image or a solid colour. Tapping the
 * gallery row asks PermissionManager for storage permission and, once it is granted, launches the
 * system image picker through the hosting DrawMainActivity; this path neither calls the listener
 * nor dismisses the dialog. Tapping the colour row opens ColorPickerDialog seeded with the shared
 * static DrawView.pickedColor. A choice there updates that static, DrawMainActivity.backgroundMode
 * and the listener, then closes this dialog.
 */
package vila.app.artgif.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.garvonia.androidpermissions.PermissionManager;
import com.vila.app.artgif.R;

import java.util.Collections;

import vila.app.artgif.DrawMainActivity;
import vila.app.artgif.DrawView;
import vila.app.artgif.colorpicker.ColorPickerDialog;
import vila.app.artgif.util.CommonUtil;

public class BackgroundDialog extends AlertDialog {


  public BackgroundDialog (final Context context, final OnBackgroundSelected listener) {
    super(context);
    this.context = context;
    this.dialog = this;

    // dialog view
    LayoutInflater inflater = LayoutInflater.from(context);
    View v = inflater.inflate(R.layout.choose_background, null);
    galleryLayout = (LinearLayout) v.findViewById(R.id.choose_back_ln_gallery);
    colorLayout = (LinearLayout) v.findViewById(R.id.choose_back_ln_color);

    // add listener
    galleryLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // pickImage runs only from the grant callback; a denial leaves the dialog open with
        // nothing changed.
        PermissionManager.getInstance(context).checkPermissions(
            Collections.singleton("android.permission.WRITE_EXTERNAL_STORAGE"),
            new PermissionManager.PermissionRequestListener() {
          @Override
          public void onPermissionGranted() {
            // goto galary
            pickImage();
          }

          @Override
          public void onPermissionDenied() {
          }
        });
      }
    });

    colorLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The picker starts from the current shared colour, so reopening it shows the last choice.
        ColorPickerDialog chooser = new ColorPickerDialog(context, DrawView.pickedColor, new ColorPickerDialog.ColorSelectedListener() {
          @Override
          public void onColorSelected(int color) {
            // The listener runs after DrawView.pickedColor is updated, so it sees the new
            // colour. A colour choice always reports 2 and sets DrawMainActivity.backgroundMode
            // to 1.
            DrawView.pickedColor = color;
            DrawMainActivity.backgroundMode = 1;
            listener.onSelected(2);
            dialog.dismiss();
          }
        },true);
        chooser.show();
      }
    });

    setView(v);
    setTitle(R.string.change_background);
    // Styling is applied in the show callback, so it runs each time the dialog is shown.
    setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        CommonUtil.applyDialogBackground(dialog);
      }
    });
    try {
      // Touches outside the dialog do not close it.
      setCanceledOnTouchOutside(false);
    }
    catch (Exception e) {}
  }

  /**
   * The context must be a DrawMainActivity, or the casts throw ClassCastException. Request code 2
   * is shared with CreateGifDialog.pickImage; only pickImageMode differs, 2 here against 1 there.
   * Setting it right after the launch works because the result is delivered later, not inside
   * startActivityForResult.
   */
  public void pickImage() {
    //  create intent to start gallery
    Intent intent = new Intent();
    intent.setType("image/*");
    intent.setAction(Intent.ACTION_GET_CONTENT);

    // start gally on new action
    ((DrawMainActivity)context).startActivityForResult(intent,2);

    // cho ket qua tra ve biet la chon anh lam back ground
    ((DrawMainActivity)context).pickImageMode = 2;
  }

  // UI element
  Context context;
  LinearLayout galleryLayout;
  LinearLayout colorLayout;

  // controller
  AlertDialog dialog;


  /**
   * In the shown code the only value passed is 2, from the colour choice.
   */
  public interface OnBackgroundSelected{
    void onSelected(int selected);
  }
}
