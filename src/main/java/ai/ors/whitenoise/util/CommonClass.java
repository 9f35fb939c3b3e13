/*
 * Sets an activity window to full screen, paints the status bar, navigation bar and action bar in
 * the colour R.color.dark2, and then hides the action bar.
 */
package ai.ors.whitenoise.util;

import ai.ors.whitenoise.R;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;

public class CommonClass {

    public static void customizeStatusBar(Context context, Window window, ActionBar actionBar){
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // The colour resource is read as a string and parsed, so its text must be a form that
        // Color.parseColor accepts.
        int colorInt = Color.parseColor(context.getString(R.color.dark2));
        window.setStatusBarColor(colorInt);
        window.setNavigationBarColor(colorInt);

        actionBar.setBackgroundDrawable(new ColorDrawable(colorInt));
        actionBar.hide();

    }

}
