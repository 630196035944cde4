package vila.app.artgif;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.vila.app.artgif.R;

import java.io.FileOutputStream;

/**
 * Hosts one DrawView inside the content layout and routes each toolbar button to a DrawView call.
 * Button names do not always match the call: "new" appends, "insert" stores, "delete" reloads.
 */
public class MainActivity extends DrawMainActivity {
    Activity activity;
    DrawView drawView;
    Button newButton, eraserButton, saveButton, playButton, stopButton, clearButton, gifButton, deleteButton, insertButton;
    Spinner frameSpinner;
    LinearLayout contentLayout;
    ArrayAdapter<String> frameAdapter;
    String frameNames[];
    Context context;
    boolean spinnerReady = false;

    /**
     * Returns whatever drawView.encodeGif produces; makeGif writes these bytes to disk unchanged.
     */
    public byte[] getGifBytes() {
            return drawView.encodeGif();

    }
    /**
     * Writes to a fixed path, so each export replaces the previous test.gif. Any exception is
     * logged and told in a toast. The view argument is not used.
     */
    public void makeGif(View view) {
        try (FileOutputStream fileStream = new FileOutputStream("/sdcard/test.gif")) {
            Log.d("VINH", "vao generate");
            fileStream.write(getGifBytes());
            Log.d("VINH", "OK");
        }  catch (Exception e) {
            e.printStackTrace();
            Log.d("VINH", e.toString());
            Toast.makeText(this, R.string.gif_save_err, Toast.LENGTH_SHORT).show();
        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        eraserButton = (Button) findViewById(R.id.activity_main_eraser);
        newButton = (Button) findViewById(R.id.activity_main_new);
        saveButton = (Button) findViewById(R.id.activity_main_save);
        playButton = (Button) findViewById(R.id.activity_main_play);
        stopButton = (Button) findViewById(R.id.activity_main_stop);
        clearButton = (Button) findViewById(R.id.activity_main_clear);
        gifButton = (Button) findViewById(R.id.activity_main_gif);
        deleteButton = (Button) findViewById(R.id.activity_main_delete);
        insertButton = (Button) findViewById(R.id.activity_main_insert);

        frameSpinner = (Spinner) findViewById(R.id.activity_main_sp_frame);
        //create a list of items for the spinner.
        frameNames = new String[] {
                "f1"
        };
        //create an adapter to describe how the items are displayed, adapters are used in several places in android.
        //There are multiple variations of this, but this is the basic variant.
        frameAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, frameNames);
        //set the spinners adapter to the previously created one.
        frameSpinner.setAdapter(frameAdapter);
        frameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("VINH", "setOnItemSelectedListener " + position);
                // the first selection is fired by the spinner itself and is ignored
                if (spinnerReady)
                    drawView.goToFrame(position);
                // The flag is set after the check, so the first callback only arms it. It is never
                // cleared, so every later selection, including a reselection, reaches goToFrame.
                spinnerReady = true;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });



        // Both fields alias this activity.
        activity = this;
        context = this;
            // The spinner listener above reads drawView only from the second selection on, and by
            // then onCreate has assigned it. The new-GIF flow sizes and initializes this view.
            drawView = DrawMainActivity.drawView = new DrawView(context, frames);
        contentLayout = (LinearLayout) findViewById(R.id.activity_main_content);
        contentLayout.addView(drawView);

        eraserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.toggleEraser();
            }
        });
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.appendFrame();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.saveCurrentFrame();
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wipes every pixel of the frame canvas, whatever its colour, so playback starts
                // from an empty canvas.
                drawView.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                drawView.playFrame(1);
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.resumeEditing();
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.clearStrokes();
            }
        });
        gifButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeGif(v);
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.reloadFrames();
            }
        });
        insertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.recordCurrentFrame();
            }
        });

    }
}
