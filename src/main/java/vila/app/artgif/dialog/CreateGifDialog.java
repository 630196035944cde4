/*
 * Gathers the settings for a new GIF: type preview, background source (image or colour), width,
 * height and a transparent-colour toggle. Width and height start from Preferences, and each edit
 * is checked through CommonUtil, keeping the last valid value and enabling or disabling the
 * positive button. The spinner switches between image mode, where size comes from a bitmap and the
 * fields are locked, and colour mode, where size is typed. Colour and transparency are read from
 * and written to the static DrawView.pickedColor, with Color.TRANSPARENT meaning a transparent
 * background. The positive button reports the values with cancelled false and copies sourceMode
 * into DrawMainActivity.backgroundMode; the negative button reports them with cancelled true.
 */
package vila.app.artgif.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.garvonia.androidpermissions.PermissionManager;
import com.vila.app.artgif.R;

import java.util.Collections;

import vila.app.artgif.DrawMainActivity;
import vila.app.artgif.DrawView;
import vila.app.artgif.colorpicker.ColorPickerDialog;
import vila.app.artgif.util.BitmapUtil;
import vila.app.artgif.util.CommonUtil;
import vila.app.artgif.util.Preferences;

/**
 * Dùng để hiển thị dialog khi tạo mới hoặc mở 1 gif
 */
public class CreateGifDialog extends AlertDialog {
  // UI element
  ImageView backImage;
  Spinner backSpinner;
  LinearLayout colorBackLayout;
  LinearLayout imageBackLayout;
  EditText heightEdit;
  EditText widthEdit;
  Switch transparentSwitch;
  Button colorButton;
  ImageView preview1;
  ImageView preview2;

  /**
   * Last accepted size; rejected text leaves it unchanged. Example: width is 300, the user types
   * text the checks reject, width stays 300 while the positive button is disabled.
   */
  int width;
  int height;
  /**
   * Colour restored when the transparent switch is turned off; a picker choice overwrites it,
   * transparent included.
   */
  int color;
  /**
   * 1 means a colour background, 2 an image background; it reaches DrawMainActivity.backgroundMode
   * only when the positive button is pressed.
   */
  int sourceMode = 1;

  AlertDialog dialog;
  Context context;
  OnCreateListener listener;


  public CreateGifDialog(final Context context, int type, OnCreateListener listener) {
    super(context);
    this.context = context;
    this.dialog = this;
    this.listener = listener;

    // inflate view from created layout
    LayoutInflater inflater = LayoutInflater.from(context);
    View v = inflater.inflate(R.layout.create_gif_dialog, null);


    preview1 = (ImageView) v.findViewById(R.id.create_gif_im_preview_1);
    preview2 = (ImageView) v.findViewById(R.id.create_gif_im_preview_2);
    // Type 1 shows and starts the first preview, type 2 the second; any other value leaves both as
    // the layout defines them. The preview backgrounds must be AnimationDrawable, or the cast
    // throws.
    if (type == 1){
      preview1.setVisibility(View.VISIBLE);
      preview2.setVisibility(View.GONE);
      ((AnimationDrawable)preview1.getBackground()).start();
    }
    else if (type == 2){
      preview1.setVisibility(View.GONE);
      preview2.setVisibility(View.VISIBLE);
      ((AnimationDrawable)preview2.getBackground()).start();
    }

    colorBackLayout = (LinearLayout) v.findViewById(R.id.create_gif_ln_color_back);
    imageBackLayout = (LinearLayout) v.findViewById(R.id.create_gif_ln_image_back);
    // The image layout is shown first, until the spinner reports a selection and sets the real
    // mode.
    colorBackLayout.setVisibility(View.GONE);
    imageBackLayout.setVisibility(View.VISIBLE);
    backImage = (ImageView) v.findViewById(R.id.create_gif_im_back);
    backSpinner = (Spinner) v.findViewById(R.id.create_gif_sp_back);
    widthEdit = (EditText) v.findViewById(R.id.create_gif_ed_width);
    heightEdit = (EditText) v.findViewById(R.id.create_gif_ed_height);
    // The width field's parent is the tap target for the locked-size toast in image mode; it must
    // be a LinearLayout or the cast throws.
    final LinearLayout widthLayout = (LinearLayout) widthEdit.getParent();
    width = Preferences.getWidthSize(this.context);
    height = Preferences.getHeightSize(this.context);
    // These setText calls run before the text watchers are attached, so the stored sizes are not
    // rechecked and no toast appears.
    widthEdit.setText(width + "");
    heightEdit.setText(height + "");
    colorButton = (Button) v.findViewById(R.id.create_gif_bt_back);

    // set color
    color = DrawView.pickedColor == Color.TRANSPARENT?Color.WHITE:DrawView.pickedColor;
    // From API 21 the button background is tinted with SRC_ATOP; on older versions the text colour
    // carries the colour instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      colorButton.getBackground()
              .setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    } else {
      colorButton.setTextColor(color);
    }
    if (DrawView.pickedColor == Color.TRANSPARENT) {
      colorButton.setVisibility(View.INVISIBLE);
      colorButton.setEnabled(false);
    } else {
      colorButton.setVisibility(View.VISIBLE);
      colorButton.setEnabled(true);
    }

    // select sourceMode
    backSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        // Spinner position 0 is the image source and sets sourceMode to 2; any other position is
        // colour and sets 1. On OK, sourceMode is copied into DrawMainActivity.backgroundMode.
        if (position == 0) {
          // on mode 0 ; mode image
          colorBackLayout.setVisibility(View.GONE);
          imageBackLayout.setVisibility(View.VISIBLE);
          // remove thay doi size
          heightEdit.setEnabled(false);
          widthEdit.setEnabled(false);
          widthEdit.setClickable(false);
          heightEdit.setClickable(false);
          widthLayout.setClickable(true);
          // A new listener replaces the previous one each time image mode is chosen.
          widthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              Toast.makeText(context, CreateGifDialog.this.context.getResources().getString(R.string.can_not_change), Toast.LENGTH_SHORT)
                      .show();
            }
          });

          // The context must be a DrawMainActivity. The positive button stays disabled until the
          // activity holds a bitmap BitmapUtil accepts; when it does, setBitmap copies its size
          // into the fields.
          if (!BitmapUtil.isValidBitmap(((DrawMainActivity) context).sourceBitmap)) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
          } else {
            setBitmap(((DrawMainActivity) context).sourceBitmap);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
          }
          sourceMode = 2;
        } else {
          // mode 1 ; mode color
          dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
          colorBackLayout.setVisibility(View.VISIBLE);
          imageBackLayout.setVisibility(View.GONE);
          heightEdit.setEnabled(true);
          widthEdit.setEnabled(true);
          widthEdit.setClickable(true);
          heightEdit.setClickable(true);
          // Turning clickability off stops taps on the width row from reaching the toast listener
          // set in image mode.
          widthLayout.setClickable(false);
          sourceMode = 1;

        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {

      }
    });

    // add listener
    backImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Same permission gate as the background dialog: the picker opens only on grant, and a
        // denial does nothing.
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
    colorButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ColorPickerDialog chooser = new ColorPickerDialog(context, DrawView.pickedColor, new ColorPickerDialog.ColorSelectedListener() {
          @Override
          public void onColorSelected(int selectedColor) {
            // The choice goes to both the field and the shared static, so the transparent switch
            // can later restore it.
            color = selectedColor;
            DrawView.pickedColor = selectedColor;
            if (color != Color.TRANSPARENT) {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                colorButton.getBackground()
                        .setColorFilter(DrawView.pickedColor, PorterDuff.Mode.SRC_ATOP);
              } else {
                colorButton.setTextColor(color);
              }
            } else {
              // A transparent choice swaps the button background to a transparent drawable instead
              // of tinting it.
              colorButton.setBackgroundResource(R.drawable.transparent_2);
            }
          }
        },false);
        chooser.show();
      }
    });
    // set transparent check on
    transparentSwitch = (Switch) v.findViewById(R.id.create_gif_sw_back);
    // set on click action
    transparentSwitch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // create transparent back ground
        if (transparentSwitch.isChecked()) {
          colorButton.setVisibility(View.INVISIBLE);
          colorButton.setEnabled(false);
          // Example: color is red; switching on sets pickedColor to TRANSPARENT, switching off
          // restores red.
          DrawView.pickedColor = Color.TRANSPARENT;
        }
        // back to color back ground
        else {
          colorButton.setVisibility(View.VISIBLE);
          colorButton.setEnabled(true);
          DrawView.pickedColor = color;
        }
      }
    });
    // Only syncs the switch with pickedColor; the button's visibility was already set above.
    transparentSwitch.setChecked(DrawView.pickedColor == Color.TRANSPARENT);


    // add text vaue change listener
    widthEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        // Text must pass CommonUtil.isInteger and then CommonUtil.isValidSize; only then is width
        // updated and the positive button enabled, otherwise a toast names the problem and the
        // button is disabled.
        String val = editable.toString();

        if (CommonUtil.isInteger(val)) {
          if (CommonUtil.isValidSize(Integer.parseInt(val))) {
            width = Integer.parseInt(val);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
          }
          // invalid range
          else {
            Toast.makeText(CreateGifDialog.this.context, CreateGifDialog.this.context.getResources().getString(R.string.message_not_in_range_number), Toast.LENGTH_SHORT)
                    .show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
          }
        }
        // invalid input
        else {
          Toast.makeText(CreateGifDialog.this.context, CreateGifDialog.this.context.getResources().getString(R.string.message_invalid_number), Toast.LENGTH_SHORT).show();
          dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }

      }
    });
    heightEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void afterTextChanged(Editable editable) {
        // Same checks as the width watcher, applied to height.
        String val = editable.toString();

        if (CommonUtil.isInteger(val)) {
          if (CommonUtil.isValidSize(Integer.parseInt(val))) {
            height = Integer.parseInt(val);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
          }
          // invalid range
          else {
            Toast.makeText(CreateGifDialog.this.context, CreateGifDialog.this.context.getResources().getString(R.string.message_not_in_range_number), Toast.LENGTH_SHORT)
                    .show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
          }
        }
        // invalid input
        else {
          Toast.makeText(CreateGifDialog.this.context, CreateGifDialog.this.context.getResources().getString(R.string.message_invalid_number), Toast.LENGTH_SHORT).show();
          dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
      }
    });

    // set button
    setButton(DialogInterface.BUTTON_POSITIVE, this.context.getResources().getString(R.string.gif_menu_button_new), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int i) {
        // The listener is called before backgroundMode is updated, so during onCreate that static
        // still holds the previous mode.
        CreateGifDialog.this.listener.onCreate(width, height, type, false);
        // set mode for save draw view
        DrawMainActivity.backgroundMode = sourceMode;
        CreateGifDialog.this.dialog.dismiss();
      }
    });
    setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        // Cancel still reports the current width, height and type, with cancelled true.
        CreateGifDialog.this.listener.onCreate(width, height, type, true);
        CreateGifDialog.this.dialog.dismiss();
      }
    });
    setView(v);
    // Any type other than 1 gets the type 2 title.
    setTitle(type == 1 ? R.string.choose_type_1 : R.string.choose_type_2);
    setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        CommonUtil.applyDialogBackground(dialog);
      }
    });
    try {
      setCanceledOnTouchOutside(false);
    } catch (Exception e) {

    }

  }

  /**
   * Chon anh tu he thong dưa vào onActivityForResult
   */
  public void pickImage() {
    //  create intent to start gallery
    Intent intent = new Intent();
    // Same launch as in BackgroundDialog, with request code 2; pickImageMode 1 marks this caller.
    // The context must be a DrawMainActivity.
    intent.setType("image/*");
    intent.setAction(Intent.ACTION_GET_CONTENT);

    // start gally on new action
    ((DrawMainActivity)context).startActivityForResult(intent,2);

    //  cho ket qua tra ve biet la chon mo anh
    ((DrawMainActivity)context).pickImageMode = 1;


  }

  /**
   * Bitmap chon
   * @param bitmap Anh chon
   */
  public void setBitmap(Bitmap bitmap) {
    // A null bitmap only disables the positive button. Otherwise the bitmap becomes the activity's
    // sourceBitmap and its size replaces width and height. Example: a 640 by 480 bitmap sets width
    // 640 and height 480, and the fields show "640" and "480".
    if (bitmap != null) {
      ((DrawMainActivity) context).sourceBitmap = bitmap;
      backImage.setImageBitmap(bitmap);
      // set size by image size
      height = bitmap.getHeight();
      width = bitmap.getWidth();
      // These setText calls run the text watchers, which may disable the positive button; the
      // enable that follows runs last and leaves it enabled.
      heightEdit.setText(height + "");
      widthEdit.setText(width + "");
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
    } else {
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }
  }

  /**
   * Callback khi dong dialog
   */
  public interface OnCreateListener {
    /**
     * cancelled is false from the positive button and true from the negative one.
     */
    void onCreate(int width, int height, int type, boolean cancelled);
  }
}
