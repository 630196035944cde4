/*
 * Loads an image from the "url" extra into a ZoomCanvasView, where the user first rotates it (mode
 * 1) and then fits it (mode 2). The result is written into static state on DrawMainActivity. For
 * type 1, Done in rotate mode sets the drawing view's background straight from the rotated source
 * and closes. For any other type, the width and height come from the extras, Next switches to edit
 * mode, and Done renders the source through the view's matrix into a shared bitmap of that size.
 * The Done control stays unclickable until the image has loaded.
 */
package vila.app.artgif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.vila.app.artgif.R;

public class AdjustBackgroundActivity extends AppCompatActivity{
    Context context;
    Activity activity;

    LinearLayout mainLayout ;
    LinearLayout editLayout ;
    LinearLayout rotateLayout ;
    LinearLayout rotateLeftLayout ;
    LinearLayout rotateRightLayout;
    LinearLayout doneLayout ;

    ImageView doneImage;
    Button    doneButton;
    TextView  titleView;

    LinearLayout     fitHeightLayout ;
    LinearLayout     fitWidthLayout ;
    LinearLayout     fitAllLayout ;
    LinearLayout     fitOriginalLayout ;

    ZoomCanvasView adjustView  ;
    Bitmap bitmap ;
    public ProgressDialog progressDialog;
    String url;
    /**
     * These defaults of 1000 are kept when type is not 2. For type 2, onCreate overwrites them
     * with the "width" and "height" extras.
     */
    int  imageWidth = 1000;
    int  imageHeight  = 1000;
    /**
     * A type of 1 is a single rotate step. Any other value adds the edit step before the result is
     * saved.
     */
    int  type  ;

    /**
     * Mode 1 shows the rotate controls and mode 2 shows the edit controls. setMode keeps this
     * field and adjustView.mode in step.
     */
    int mode = 1 ; // rotate mode

    /**
     * Returns a new bitmap turned by angle degrees. A 90-degree turn swaps the sides, so 800x600
     * becomes 600x800. Returns the original when the rotation runs out of memory.
     */
    private Bitmap rotateBitmap(Bitmap original, int angle)
    {
        Log.d("ARTGIF", "rotateImage " +  angle + " " + original.getWidth() + " " + original.getHeight());
        Bitmap result = original ;
        try {
            android.graphics.Matrix m = new android.graphics.Matrix();

            m.postRotate(angle);

            result = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), m, true);
            Log.d("ARTGIF","result image " + result.getWidth()  + " " +  result.getHeight());

        }
        catch (OutOfMemoryError e){
            Log.d( "ARTGIF", "rotateImage " +   e.toString());
        }

        return result ;
    }

	public void showProgress(String message , boolean cancelable  ) {
		// Each call makes a new dialog and replaces the reference. The load callbacks dismiss
		// whichever dialog was created last.
		progressDialog = new ProgressDialog(activity) ;
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The message is wrapped in an HTML font tag so that it shows in a fixed colour.
        progressDialog.setMessage(Html.fromHtml("<font color = '#e67e22'>" + message + "</font>"));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        progressDialog.setCancelable(cancelable);

	}

    /**
     * Switches between rotate and edit mode by swapping which control row is visible and updating
     * the title and the Done label and icon. It needs all those views to be looked up already.
     */
    public void setMode(  int  pMode ){
        mode =  pMode ;
        adjustView.mode = pMode ;
        if( pMode == 1 ){
            // In rotate mode, a type-1 flow ends at this step, so the control reads Done. Other
            // types read Next because the edit step follows.
            if( type == 1 )  {
                doneImage.setImageResource(R.drawable.done_back);
                doneButton.setText(context.getResources().getString(R.string.done));

            }
            else {
                doneImage.setImageResource(R.drawable.next);
                doneButton.setText(context.getResources().getString(R.string.next));

            }
            titleView.setText(context.getResources().getString(R.string.rotate_title));
            rotateLayout.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.GONE);

        }
        else {
            doneImage.setImageResource(R.drawable.done_back);
            doneButton.setText(context.getResources().getString(R.string.done));
            titleView.setText(context.getResources().getString(R.string.edit_title));
            rotateLayout.setVisibility(View.GONE);
            editLayout.setVisibility(View.VISIBLE);

        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this ;
        activity = this;

        // The no-title feature is requested before setContentView, because window features can't
        // be requested after content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.adjust_back);

        getSupportActionBar().hide() ;


        // The image loader is initialised here with a default configuration before it loads
        // anything.
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(this) ;
        ImageLoaderConfiguration configuration = configBuilder.build() ;

        ImageLoader imageLoader = ImageLoader.getInstance() ;
        imageLoader.init(configuration);

        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder()
                .postProcessor(new BitmapProcessor() {
                    @Override
                    public Bitmap process(Bitmap bitmap) {
                        Log.d("ARTGIF", "bitmap return " + bitmap);
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();

                        int size = Math.max(width, height);
                        if (size > 1024) {
                            float scale = (float) 1024 / width;
                            float scaleHeight = scale * (float) height;
                            if (scaleHeight > (float) 1024) {
                                scale = (float) 1024 / height;
                            }
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (scale * (float)width), (int) (scale * (float)height), true);
                        }
                        return bitmap;
                    }
                });

        DisplayImageOptions loadOption = optionsBuilder.build() ;


        // The intent has to carry extras; without them getExtras returns null and this line
        // throws.
        url  = getIntent().getExtras().getString("url");
        type = getIntent().getExtras().getInt("type");
        if( type == 2 ) {
            imageWidth  = getIntent().getExtras().getInt("width");
            imageHeight = getIntent().getExtras().getInt("height");
        }
        Log.d("ARTGIF", "adjust activity " + imageWidth + " " + imageHeight ) ;
        // A 10x10 placeholder gives the canvas view a source before loading ends. The Done handler
        // checks for this size to know that nothing has loaded yet.
        bitmap = Bitmap.createBitmap(10 ,10 , Bitmap.Config.ARGB_8888) ;
        mainLayout = (LinearLayout)findViewById(R.id.adjust_view_ln_main) ;
        adjustView = new ZoomCanvasView( context , imageWidth, imageHeight , bitmap ) ;

        mainLayout.addView(adjustView);

        doneLayout = (LinearLayout)findViewById(R.id.adjust_ln_done);
        // Done stays unclickable until loading completes, and it is set back to unclickable again
        // if loading fails.
        doneLayout.setClickable(false);
        imageLoader.loadImage( url , null , loadOption , new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                Log.d("ARTGIF", "Load bitmap start " + s);

                doneLayout.setClickable(false);
                showProgress(context.getResources().getString(R.string.loading), true );
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap1) {
                Log.d("ARTGIF", "Load bitmap onLoadingComplete " + s + " " + bitmap1 );
                try {
                    progressDialog.dismiss();
                    doneLayout.setClickable(true);
                    bitmap = bitmap1 ;
                    adjustView.source = bitmap;
                    adjustView.layoutImage();
                }
                catch (Exception e) {}
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                try {
                    Log.d("ARTGIF", "Load bitmap failed " + s + " " + failReason.getType());
                 if (failReason.getType() == FailReason.FailType.IO_ERROR)
                {
                    Toast.makeText(context, context.getResources().getString(R.string.network_err), Toast.LENGTH_SHORT).show();
                } else if (failReason.getType() == FailReason.FailType.DECODING_ERROR) {
                    Toast.makeText(context, context.getResources().getString(R.string.decode_err), Toast.LENGTH_SHORT).show();
                } else if (failReason.getType() == FailReason.FailType.NETWORK_DENIED) {
                    Toast.makeText(context, context.getResources().getString(R.string.network_denied), Toast.LENGTH_SHORT).show();
                } else if (failReason.getType() == FailReason.FailType.OUT_OF_MEMORY) {
                    Toast.makeText(context, context.getResources().getString(R.string.out_of_memory), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.unknow_err), Toast.LENGTH_SHORT).show();
                }
                }
                 catch (Exception e) {
                    Toast.makeText(context, context.getResources().getString(R.string.unknow_err), Toast.LENGTH_SHORT).show();
                }

                try{ progressDialog.dismiss(); }
                catch (Exception e) {}
                doneLayout.setClickable(false);
            }



            @Override
            public void onLoadingCancelled(String s, View view) {
                Log.d("ARTGIF", "Load bitmap onLoadingCancelled " + s);
                try{ progressDialog.dismiss(); }
                catch (Exception e) {}

            }
        }, new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String s, View view, int i, int i2) {
                Log.d("ARTGIF", "Load bitmap onProgressUpdate " + s + " " + i + " " + i2);
             }
        });


        editLayout = (LinearLayout)findViewById(R.id.adjust_ln_edit) ;

        rotateLayout = (LinearLayout)findViewById(R.id.adjust_ln_rotate) ;
        rotateLeftLayout = (LinearLayout)findViewById(R.id.adjust_ln_rotate_left) ;
        rotateRightLayout = (LinearLayout)findViewById(R.id.adjust_ln_rotate_right) ;

        rotateLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("ARTGIF", "click left") ;
                // Rotation replaces only the view's source with a turned copy and then refits it.
                // The bitmap field keeps the loaded image, which is only used for the placeholder
                // check.
                adjustView.source = rotateBitmap(adjustView.source ,-90 );
                adjustView.fitInside();

            }
        });
        rotateRightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustView.source = rotateBitmap(adjustView.source ,90 );
                adjustView.fitInside();
            }
        });

        titleView = (TextView)findViewById(R.id.adjust_tv_title) ;


        doneImage = (ImageView)findViewById(R.id.adjust_back_im_done);
        doneButton = (Button)findViewById(R.id.adjust_back_bt_done);

        doneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // the 10x10 placeholder means no image has been loaded yet
                try {
                    if (bitmap.getWidth() == 10 && bitmap.getHeight() == 10) return ;
                }
                catch (Exception e) {}

                if( mode  == 1 )   {

                    // Type 1 hands the rotated source straight to the drawing view as its
                    // background and ends the activity.
                    if( type == 1 ){
                        DrawMainActivity.drawView.setBackgroundBitmap(adjustView.source);
                        finish();
                    }
                    else {
                        // Otherwise Done in rotate mode acts as Next: it enters edit mode and lays
                        // the rotated image out again.
                        setMode(2);
                        adjustView.layoutImage();
                    }
                }
                else {
                    // The shared background bitmap is reused only if it exists and is mutable,
                    // because a Canvas can't draw into an immutable bitmap. Otherwise a new one is
                    // made at imageWidth x imageHeight.
                    if( DrawMainActivity.backgroundBitmap == null || !DrawMainActivity.backgroundBitmap.isMutable() )
                        DrawMainActivity.backgroundBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(DrawMainActivity.backgroundBitmap);

                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);


                    // clear the bitmap
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                    // The source is drawn through the view's current matrix, so the saved bitmap
                    // matches the placement shown on screen. The transparent clear just before
                    // this removes any earlier content from a reused bitmap.
                    canvas.drawBitmap(adjustView.source, adjustView.bitmapMatrix, paint );          // Draw a bitmap with the paint
                    // Sets the drawing screen's background mode to 2 and closes its background
                    // dialog before this activity finishes.
                    DrawMainActivity.backgroundMode = 2 ;
                    DrawMainActivity.backgroundDialog.dismiss();
                    finish();
                }
            }
        });
        // This must run after the title, done and layout views are found, because setMode uses
        // them.
        setMode(1);


        fitHeightLayout = (LinearLayout)findViewById(R.id.adjust_ln_fit_height);
        fitWidthLayout  = (LinearLayout)findViewById(R.id.adjust_ln_fit_width);
        fitAllLayout = (LinearLayout)findViewById(R.id.adjust_ln_fit_all);
        fitOriginalLayout = (LinearLayout)findViewById(R.id.adjust_ln_fit_original);

        fitHeightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("ARTGIF", "fit height "  ) ;
                adjustView.fitHeight();
            }
        });
        fitWidthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("ARTGIF", "fit width "  ) ;
                adjustView.fitWidth();
            }
        });
        // Fit-all calls fitStretch, and fit-original calls centerImage on the canvas view.
        fitAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("ARTGIF", "fit width "  ) ;
                adjustView.fitStretch();
            }
        });

        fitOriginalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("ARTGIF", "fit width "  ) ;
                adjustView.centerImage();
            }
        });




    }

}
