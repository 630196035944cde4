/*
 * Lets the user pick one of two GIF types before creation, with an animation playing for each.
 * Tapping a preview calls selectType, which stores the type and highlights that preview and its
 * description. The positive button passes the stored type to OnTypeSelected and closes, while the
 * negative button only closes. The type starts at 1, so pressing the positive button without any
 * tap reports 1.
 */
package vila.app.artgif.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vila.app.artgif.R;

import vila.app.artgif.util.CommonUtil;

/**
 * Dialog duoc dung de chon loai gif muon create
 */
public class ChooseTypeDialog extends AlertDialog {
  Context context;
  AlertDialog dialog;
  ImageView type1Image;
  ImageView type2Image;
  TextView infoText;
  ImageView preview1Image;
  ImageView preview2Image;

  /**
   * Current choice, 1 or 2, set only through selectType.
   */
  int type;


  /**
   * Khoi tao ra dialog
   *
   * @param context  Constext
   * @param listener Callback khi chon loai
   */
  public ChooseTypeDialog(final Context context, final OnTypeSelected listener) {
    super(context);
    this.context = context;
    this.dialog = this;

    // dialog view
    LayoutInflater inflater = LayoutInflater.from(context);
    View v = inflater.inflate(R.layout.choose_type_dialog, null);
    type1Image = (ImageView) v.findViewById(R.id.choose_type_dialog_im_1);
    type2Image = (ImageView) v.findViewById(R.id.choose_type_dialog_im_2);
    preview1Image = (ImageView) v.findViewById(R.id.choose_type_dialog_im_pre_1);
    preview2Image = (ImageView) v.findViewById(R.id.choose_type_dialog_im_pre_2);
    infoText = (TextView) v.findViewById(R.id.choose_type_dialog_tv_info);

    // The backgrounds are cast to AnimationDrawable and started just below, so these drawables
    // must be animation drawables or the cast throws.
    type1Image.setBackgroundResource(R.drawable.type_1_back);
    type2Image.setBackgroundResource(R.drawable.type_2_back);
    ((AnimationDrawable) type1Image.getBackground()).start();
    ((AnimationDrawable) type2Image.getBackground()).start();

    // The preview images, not the animated type images, are the tap targets.
    preview1Image.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectType(1);
      }
    });
    preview2Image.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectType(2);
      }
    });

    // add button
    setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.next), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        listener.onTypeSelected(type);
        dismiss();
      }
    });
    setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        dismiss();
      }
    });

    // set mode
    type = 1;
    // Selecting type 1 before the view is attached makes the first display show type 1 highlighted
    // with its text.
    selectType(type);

    setView(v);
    setTitle(R.string.choose_your_gif_title);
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
   * Chon dữ liệu từ types dialog
   *
   * @param type  Kiểu dữ liệu
   */
  public void selectType(int type) {
    this.type = type;
    // A value other than 1 or 2 is still stored in type but changes no view.
    switch (this.type) {
      case 1:
        // The chosen preview is half transparent and the other sits at alpha 0.01, nearly
        // invisible; alpha does not affect touch handling, so the faded preview can still be
        // tapped to switch.
        preview1Image.setAlpha(0.5F);
        preview2Image.setAlpha(0.01F);
        infoText.setText(context.getResources().getString(R.string.choose_type_1));
        break;
      case 2:
        preview1Image.setAlpha(0.01F);
        preview2Image.setAlpha(0.5F);
        infoText.setText(context.getResources().getString(R.string.choose_type_2));
        break;
    }
  }

  /**
   * Dung de thong bao chon job moi
   */
  public interface OnTypeSelected {
    /**
     * Called from the positive button with the current type.
     */
    void onTypeSelected(int type);
  }
}
