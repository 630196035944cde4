/*
 * Plays a looping frame-by-frame guide for one of two guide types. The frames are drawable
 * resources stepped once a second by a background task, and tapping the frame pauses or resumes
 * it. With "guide_all" set, Next and Back switch between the two types and the checkbox is hidden.
 * Without it, the checkbox shows, and pressing back stores the negation of its state in the
 * preference that belongs to the current type. A dialog offers to open a guide video when the
 * network is connected.
 */
package vila.app.artgif;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vila.app.artgif.R;

import vila.app.artgif.util.CommonUtil;
import vila.app.artgif.util.Preferences;

public class GuideActivity extends AppCompatActivity {

    Context context;
    Activity activity;

    /**
     * These are 25 frames for guide type 1, shown in order and wrapping from the last back to the
     * first.
     */
    public int[] type1Frames = new int[]{R.drawable.f1, R.drawable.f0, R.drawable.f01, R.drawable.f02, R.drawable.f2, R.drawable.f3, R.drawable.f4, R.drawable.f5, R.drawable.f6, R.drawable.f7,
            R.drawable.f8, R.drawable.f9, R.drawable.f10, R.drawable.f11, R.drawable.f12, R.drawable.f13, R.drawable.f14, R.drawable.f14_1, R.drawable.f15, R.drawable.f16,
            R.drawable.f17, R.drawable.f18,
            R.drawable.f19, R.drawable.f20, R.drawable.f22};

    /**
     * These are 19 frames for guide type 2, used whenever the type is anything other than 1.
     */
    public int[] type2Frames = new int[]{R.drawable.t1, R.drawable.t0, R.drawable.t01, R.drawable.t02, R.drawable.t2, R.drawable.t4, R.drawable.t5, R.drawable.t6, R.drawable.t7, R.drawable.t8,
            R.drawable.t10, R.drawable.t15, R.drawable.t16, R.drawable.t17, R.drawable.t18, R.drawable.t19, R.drawable.t20, R.drawable.t21, R.drawable.t22};

    TextView titleView;
    CheckBox doneCheckBox;
    LinearLayout videoLayout;
    boolean doneChecked;
    int guideType;
    ImageView frameView ;
    ImageView pauseIcon ;

    ImageView nextButton ;
    ImageView backButton ;

    /**
     * When true, both guide types can be browsed and no preference is written when going back.
     */
    boolean guideAll ;

    public void updateTitle() {
        if (guideType == 1) {
            titleView.setText(context.getResources().getString(R.string.choose_type_1));
        } else {
            titleView.setText(context.getResources().getString(R.string.choose_type_2));
        }
    }

    /**
     * Builds a cancelable dialog that can't be dismissed by an outside touch. Its positive button
     * closes it and calls openVideo, and its negative button just closes it.
     */
    public void showVideoDialog(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // set title
        alertDialogBuilder.setTitle(context.getResources().getString(R.string.guide_title));

        // set dialog message
        alertDialogBuilder
                .setMessage(context.getResources().getString(R.string.guide_message))
                .setCancelable(true)
                .setPositiveButton(context.getResources().getString(R.string.guide_view_video ), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // if this button is clicked, close
                        // the dialog and open the guide video
                        dialog.cancel();

                        openVideo(null);

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        // The common dialog background is applied from the show listener, after the dialog has
        // been shown.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                CommonUtil.applyDialogBackground(alertDialog);
            }
        });

        // show it
        alertDialog.show();

    }

    @Override
    public void onBackPressed(){
        // Type 1 stores the value through setNeedFrame and any other type through setNeedPath.
        // Both get the opposite of the checkbox state.
        if( guideAll == false ){
            if( guideType == 1 )
                Preferences.setNeedFrame(context , !doneChecked );
            else
                Preferences.setNeedPath(context, !doneChecked );
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        activity = this;

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.guide_layout);

        getSupportActionBar().hide();

        // NeedWell is set to false before the screen is built and set back to true at the end of
        // onCreate.
        Preferences.setNeedWell(context , false);


        frameView = (ImageView)findViewById(R.id.guide_im_view_frame) ;

        // The "guide" extra picks the starting type. Missing extras make getExtras return null and
        // throw.
        guideType = getIntent().getExtras().getInt("guide");

        guideAll = getIntent().getExtras().getBoolean("guide_all");

        // Animation starts before the rest of the views are wired up. Frames are published from
        // the background thread and drawn on the UI thread.
        animationTask = new AnimationTask( guideType ) ;
        animationTask.execute(new String[0]);



        titleView = (TextView)findViewById(R.id.guide_tv_title );

        videoLayout = (LinearLayout)findViewById(R.id.guide_ln_video) ;

        videoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVideoDialog();
            }
        });

        doneCheckBox = (CheckBox)findViewById(R.id.guide_cb_done) ;
        doneChecked = doneCheckBox.isChecked();
        doneCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                doneChecked = b ;
            }
        });

        nextButton = (ImageView)findViewById(R.id.guide_im_next) ;
        backButton = (ImageView)findViewById(R.id.guide_im_back) ;

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between the two types: 1 becomes 2 and 2 becomes 1. An AsyncTask
                // instance runs only once, so the old task is cancelled and a fresh, unpaused one
                // is started for the new type. The pause icon is hidden to match.
                guideType = guideType % 2 + 1;
                updateTitle();
                try {
                    animationTask.cancel(true);
                    animationTask = new AnimationTask(guideType);
                    animationTask.execute(new String[0]);
                    pauseIcon.setVisibility(View.GONE);
                }
                catch (Exception e){}

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 // Back does the same toggle as Next, because there are only two guide types.
                 guideType = guideType % 2 + 1;
                updateTitle();
                try {
                    animationTask.cancel(true);
                    animationTask = new AnimationTask(guideType);
                    animationTask.execute(new String[0]);
                   pauseIcon.setVisibility(View.GONE);
                }
                catch (Exception e){}
            }
        });





        if( guideAll ){

            ((LinearLayout)(doneCheckBox.getParent())).setVisibility(View.INVISIBLE);

            doneCheckBox.setEnabled(false);
            nextButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);

        }
        else {
            ((LinearLayout)(doneCheckBox.getParent())).setVisibility(View.VISIBLE);
            doneCheckBox.setEnabled(true);
            nextButton.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
        }

        pauseIcon = (ImageView)findViewById(R.id.guide_im_pause) ;
        pauseIcon.setVisibility(View.GONE) ;
        // Tapping the frame flips the running task's paused flag and shows or hides the pause icon
        // to match.
        frameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if( animationTask.paused ){
                        animationTask.paused = false  ;
                        pauseIcon.setVisibility(View.GONE);
                    }
                    else {
                        pauseIcon.setVisibility(View.VISIBLE);
                        animationTask.paused = true  ;
                    }
                }
                catch (Exception e){}

            }
        });


        updateTitle();

        Preferences.setNeedWell(context , true);



    }

    @Override
    protected  void onDestroy(){
        super.onDestroy();
        try {
            // Cancelling with interruption stops the frame loop once the activity is destroyed.
            animationTask.cancel(true);
        }
        catch (Exception e){}
    }

    public void openVideo(View view){
        // The video intent is started only when CommonUtil reports a network connection; otherwise
        // a connection-error toast is shown.
        if( CommonUtil.isNetworkConnected(context)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=3hE3lvz1o5U&feature=youtu.be")));
        }
        else {
            Toast.makeText(context, context.getResources().getString(R.string.connection_err), Toast.LENGTH_SHORT ).show() ;

        }

    }

    // Cycles through the guide frames once a second until cancelled.
    class AnimationTask extends AsyncTask{
        /**
         * Each task is fixed to the guide type it was created with, and this field shadows the
         * activity's own type.
         */
        boolean paused = false ;
        int guideType ;
        public AnimationTask(int  pGuideType){
            guideType = pGuideType ;
        }

        /**
         * Starting from -1, each unpaused tick moves the index forward modulo the frame count. For
         * type 2 that gives 0, 1, …, 18, 0. While paused, the same index is published again each
         * second. With 25 or 19 frames the index never reaches 100, so the loop ends only when
         * isCancelled returns true. An interrupt from cancel(true) wakes the sleep, gets logged,
         * and the next pass returns.
         */
        protected String cycleFrames(String ...s) {
            int currentIndex = -1 ;
            while ( currentIndex != 100 ){
                try {
                    if( isCancelled() == true ) return "" ;

                    Log.d("ARTGIF" , "back guide " + currentIndex ) ;
                    if( !paused ) {
                        if (guideType == 1) {
                            currentIndex = (currentIndex + 1) % type1Frames.length;
                        } else {
                            currentIndex = (currentIndex + 1) % type2Frames.length;
                        }
                    }

                    publishProgress(  new Integer[] {currentIndex} ) ;
                    Thread.sleep(1000) ;


                } catch (InterruptedException e) {
                    Log.d("ARTGIF" , "back guide " + e.toString()  ) ;
                    e.printStackTrace();
                }
            }
            return null ;

        }

        protected void  showFrame( Integer ...show )   {
            // This runs on the UI thread through onProgressUpdate, so it may set the image. An
            // out-of-range index is swallowed by the catch.
            super.onProgressUpdate(show) ;
            try {
                Log.d("ARTGIF", "update guide " + show[0]);
                if (guideType == 1)
                    frameView.setImageResource(type1Frames[show[0]]);
                else
                    frameView.setImageResource(type2Frames[show[0]]);
            }
            catch (Exception e) {}
        }

        @Override
        protected Object  doInBackground(Object[] objects) {
            // The casts succeed because execute is given a String[] and publishProgress is given
            // an Integer[]. Those are the runtime types of the arrays passed here.
            return cycleFrames( (String[])objects) ;
        }
        @Override
        protected void  onProgressUpdate(Object[] objects)   {
            showFrame((Integer[])objects) ;
        }


    }
    /**
     * This always refers to the current task. Next, Back, the frame tap and onDestroy all go
     * through it.
     */
    AnimationTask    animationTask ;

}
