/*
 * Launches the main activity, prints its action bar title, the texts of each laid-out list row and
 * of the music controls, then renders the whole window into target/screen.png. texts() walks a
 * view tree depth-first, so nested labels come out in layout order.
 */
package com.music.HimmatSandhuSongs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): launches the app as Android does and prints what its screen
 * shows, then writes a PNG of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Audio552480 activity = AndroidHost.launch().get();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only the rows attached as children, the ones laid out on screen, are printed, not every
        // item of the adapter.
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("Row " + (i + 1) + ": " + texts(list.getChildAt(i)));
        System.out.println("Controls: " + texts(activity.findViewById(R.id.music_controls)));
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and native graphics mode makes draw()
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);
    }

    /** The texts a view shows, and the labels of its visible buttons, in order. */
    private static String texts(View view) {
        // The checks run in order: a hidden view hides its whole subtree, a TextView (buttons
        // included) ends the walk with its text, and a content description ends it with that
        // label; for example, a group holding the text Play and an icon described as Next gives
        // "[Play](Next)".
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView)
            return "[" + ((TextView) view).getText() + "]";
        if (view.getContentDescription() != null)
            return "(" + view.getContentDescription() + ")";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(texts(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }
}
