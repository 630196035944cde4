/*
 * A bare activity that only stores itself as context and activity and supplies an options menu. It
 * sets no content view.
 */
package vila.app.artgif;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

import com.vila.app.artgif.R;

public class GifMainActivity extends AppCompatActivity{
    Context context;
    Activity activity;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        context = this;

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true after inflating gif_menu is what makes the menu show.
        MenuInflater menuInflater = new MenuInflater(getApplication());
        menuInflater.inflate( R.menu.gif_menu, menu);

        return true;
    }

}
