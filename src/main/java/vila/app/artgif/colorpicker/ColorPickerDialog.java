/*
 * Shows a colour picker dialog that pairs a ColorWheelView with red, green and blue number fields,
 * plus an alpha field that is hidden, and reports the choice through ColorSelectedListener. A
 * touch on the wheel writes the picked components into the fields. An edit to a field parses and
 * range-checks the number, stores it, and sends the rebuilt colour back to the wheel through
 * updateColor. OK reports the wheel's colour, not the field values, and an optional Transparent
 * button reports Color.TRANSPARENT instead.
 */
package vila.app.artgif.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.vila.app.artgif.R;

public class ColorPickerDialog extends AlertDialog{

	public interface ColorSelectedListener{
		void onColorSelected(int color);
	}
	
	/**
	 * Receives the final choice; it is called only from the OK and Transparent buttons, never
	 * while the user drags on the wheel.
	 */
	private final ColorSelectedListener listener;
	private ColorWheelView colorWheel;
	
	EditText alphaField;
	EditText redField;
	EditText greenField;
	EditText blueField;
	/**
	 * Last accepted component values, each 0 to 255, kept in step with the fields and used by
	 * updateColor to rebuild the colour.
	 */
	int alpha;
	int red;
	int green;
	int blue;
	
	Context context;
	ColorWheelView.ColorChangeListener wheelListener;
	LinearLayout wheelContainer;
	public boolean showTransparent =  false;
		
	public ColorPickerDialog(Context context, int color, ColorSelectedListener listener,
							 boolean showTransparent) {
		super(context);
		this.context = context;
		this.listener = listener;
        this.showTransparent = showTransparent;
		View mainView = LayoutInflater.from(context).inflate(R.layout.color_picker_dialog, null);
	
		// Runs on every wheel touch; setting each field's text re-enters that field's watcher,
		// which stores the same value again and calls updateColor.
		wheelListener = new ColorWheelView.ColorChangeListener() {

            @Override
            public void onColorChanged(int color) {
                alpha = Color.alpha(color);
                red = Color.red(color);
                green = Color.green(color);
                blue = Color.blue(color);
                alphaField.setText("" + alpha);
                redField.setText("" + red);
                greenField.setText("" + green);
                blueField.setText("" + blue);
            }
        };
        colorWheel = new ColorWheelView(context);
        colorWheel.listener = wheelListener;
		// setColor does not call the listener, so the wheel can be seeded here before the text
		// fields have been looked up.
		colorWheel.setColor(color);
		wheelContainer = (LinearLayout) mainView.findViewById(R.id.color_picker_dialog_ln_main);
		wheelContainer.addView(colorWheel);

		
		alphaField = (EditText) mainView.findViewById(R.id.color_picker_dialog_ed_alpha);
		redField = (EditText) mainView.findViewById(R.id.color_picker_dialog_ed_red);
		greenField = (EditText) mainView.findViewById(R.id.color_picker_dialog_ed_green);
		blueField = (EditText) mainView.findViewById(R.id.color_picker_dialog_ed_blue);
		
		alphaField.setVisibility(View.GONE);
		
		alpha = Color.alpha(color);
		red = Color.red(color);
		green = Color.green(color);
		blue = Color.blue(color);
		
		// The fields are filled before any watcher is attached, so this initial text does not
		// reach updateColor.
		alphaField.setText(alpha + "");
		redField.setText(red + "");
		greenField.setText(green + "");
		blueField.setText(blue + "");

		EditText[] txtList = new EditText[]{alphaField, redField, greenField, blueField};
		colorWheel.requestFocus();
		// fieldIdx fixes which component each watcher writes: 0 alpha, 1 red, 2 green, 3 blue, in
		// the order of txtList.
		for (int i = 0; i < txtList.length; i++) {
			final int fieldIdx = i;
			txtList[i].addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Empty or non-numeric text makes parseInt throw and is ignored, keeping the
					// stored component. A number outside 0 to 255, such as 300, shows a toast and
					// is not stored either.
					try {
						int textInt = Integer.parseInt(s.toString());
						if(textInt >= 0 && textInt <= 255){
							if(fieldIdx == 0){
								alpha = textInt;
							} else if (fieldIdx == 1){
								red = textInt;
							} else if (fieldIdx == 2){
								green = textInt;
							} else if(fieldIdx == 3){
								blue = textInt;
							}
							updateColor();
						} else{
							Toast.makeText(ColorPickerDialog.this.context,
									ColorPickerDialog.this.context.getResources().getString(R.string.toast_invalid_number_color),
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
					}
				}
			});
		}

		this.setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), buttonListener);
		this.setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), buttonListener);
        // The neutral button is added only when showTransparent is true, so BUTTON_NEUTRAL reaches
        // onClick only in that case.
        if(this.showTransparent){
            this.setButton(BUTTON_NEUTRAL, this.context.getResources().getString(R.string.transparent), buttonListener);
        }
        this.setView(mainView);
	}
    public void updateColor(){
        // The wheel converts to HSV and discards alpha. A colour it already shows is not set
        // again, so its own change coming back through the fields keeps the hue of black or grey.
        if (Color.rgb(red, green, blue) != colorWheel.getColor()) colorWheel.setColor(Color.argb(alpha, red, green, blue));
        // setColor only rewrites the wheel's HSV values, so this invalidate is what makes an
        // accepted edit appear.
        colorWheel.invalidate();
    }
	private DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case BUTTON_POSITIVE:{
				// getColor rebuilds the colour from HSV with full alpha, so a value in the hidden
				// alpha field never reaches the listener.
				int color = colorWheel.getColor();
				listener.onColorSelected(color);
				break;
			}
			case BUTTON_NEGATIVE:{
				dialog.dismiss();
				break;
			}
            case BUTTON_NEUTRAL:{
                dialog.dismiss();
                listener.onColorSelected(Color.TRANSPARENT);
                break;
            }
			default:
				break;
			}
            
		}
	};
}
