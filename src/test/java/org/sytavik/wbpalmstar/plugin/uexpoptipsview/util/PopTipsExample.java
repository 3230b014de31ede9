/*
 * Builds a 320x200 screen in an activity, with a PopTipsBgLinearLayout bubble holding a text view
 * and a TriangleView under it. It lays the screen out at that exact size and draws it into a white
 * bitmap, which drawToPng saves as PNG. PopTipsViewsTest calls draw and checks the pixels, so the
 * positions set here are the ones it tests. NATIVE graphics mode makes Robolectric draw real
 * pixels.
 */
package org.sytavik.wbpalmstar.plugin.uexpoptipsview.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The PopTips views in use: a tip bubble with its triangle under it, laid out in an activity away
 * from the top-left corner and drawn into target/poptips.png.
 * Run: mvn -q test -Dtest=PopTipsExample -Dmaven.test.redirectTestOutputToFile=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PopTipsExample {

    static final int WIDTH = 320;
    static final int HEIGHT = 200;

    /** The screen with the bubble at (40, 30), 200x80, and a radius-10 triangle at (130, 110). */
    static Bitmap draw() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout screen = new FrameLayout(activity);
        PopTipsBgLinearLayout bubble = new PopTipsBgLinearLayout(activity, "#1E5AA8", 16);
        TextView text = new TextView(activity);
        text.setText("你有一条新消息");
        text.setTextColor(Color.WHITE);
        text.setPadding(24, 28, 24, 0);
        bubble.addView(text);
        place(screen, bubble, 40, 30, 200, 80);
        // The triangle's middle, 130 + 20/2 = 140, matches the bubble's, 40 + 200/2 = 140. Its
        // top, 110, equals the bubble's bottom, 30 + 80, so it hangs centred under the bubble.
        place(screen, new TriangleView(activity, "#1E5AA8", 10), 130, 110, 20, 10);
        activity.setContentView(screen);
        // Measure and layout are done by hand at exactly 320x200, because drawing straight to a
        // canvas runs no layout pass.
        screen.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, WIDTH, HEIGHT);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        // A white background makes pixels outside the views differ from the bubble colour in the
        // tests.
        bitmap.eraseColor(Color.WHITE);
        screen.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void place(FrameLayout screen, View view, int left, int top, int width, int height) {
        // A FrameLayout child with no gravity sits at the top-left, so the margins act as its x
        // and y.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        screen.addView(view, params);
    }

    @Test
    public void drawToPng() throws Exception {
        File png = new File("target/poptips.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            draw().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PopTips views drawn to " + png.getAbsolutePath());
    }
}
