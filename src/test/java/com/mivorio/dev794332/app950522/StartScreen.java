/*
 * Starts one app screen under Robolectric with native graphics, prints the visible text of its
 * view tree and saves a PNG of its window under target/. The -Dscreen system property names an
 * Activity class in this package, and that name also names the image file.
 */
package com.mivorio.dev794332.app950522;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
 * The README's start: under Robolectric, the Android host here, it starts the screen named by
 * -Dscreen (Audio509782 when none is named) from its launcher intent and plays the host's part
 * while the screen runs (Screen and Host): it runs and binds the services the app starts, and
 * tells the shadow MediaPlayer what each data source holds. It prints what the screen
 * shows and writes a PNG of its window to target/. The tracks' http URLs need the media host
 * stand-in (see README) only when they are played or downloaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio509782");
        // Class.forName throws ClassNotFoundException when -Dscreen names no class in this
        // package. The cast is unchecked, so a class that is not an Activity is not caught here.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screen);
        Activity activity = Screen.start(type);

        View window = activity.getWindow().getDecorView();
        System.out.println(activity.getTitle());
        print(window);
        // The bitmap takes the window's laid-out size, and a window 0 wide or high makes
        // createBitmap throw. With NATIVE graphics mode the Canvas really rasterizes, so the PNG
        // holds real pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target folder must already exist, because FileOutputStream does not create missing
        // directories.
        File png = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth-first and prints the text of each non-empty TextView, Buttons included.
     * An invisible or gone view is skipped together with all its children, so hidden text never
     * prints.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
