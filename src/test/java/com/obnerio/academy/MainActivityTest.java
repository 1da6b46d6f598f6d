/*
 * Robolectric tests for the launcher screen, plus static helpers that PersonaSplashOverlayViewTest
 * imports. launch builds the activity named by the manifest's launch intent, content returns its
 * content frame, giveSurface hands the splash a fake surface, and idle advances the main looper.
 * The single test here checks the page URL, that the overlay covers the content frame, and that it
 * consumes touches.
 */
package com.obnerio.academy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Starts MainActivity from the launcher intent that the manifest declares. */
    static ActivityController<? extends android.app.Activity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The class is resolved from the launch intent rather than by naming MainActivity, so the
        // test follows the manifest; with no launcher activity declared the intent is null and
        // this line throws.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends android.app.Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class);
        // setup() moves the activity through create, start and resume, so the views are laid out
        // and have sizes when the test reads them.
        return Robolectric.buildActivity(activity, intent).setup();
    }

    static ViewGroup content(ActivityController<?> controller) {
        return controller.get().findViewById(android.R.id.content);
    }

    /** Hands the overlay's TextureView a surface, as the window would on a phone. */
    static TextureView giveSurface(PersonaSplashOverlayView overlay) {
        TextureView textureView = (TextureView) overlay.getChildAt(0);
        // The listener the overlay registered is called directly with a 320x470 size, and the
        // ratio expectations in PersonaSplashOverlayViewTest are computed from that size.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        return textureView;
    }

    static void idle(long millis) {
        // idleFor moves the main looper's clock forward by millis and runs every task that falls
        // due in that time, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Also the README's start command: prints what the screen holds after the launch. */
    @Test
    public void launcherOpensPageUnderFullScreenSplash() throws Exception {
        ActivityController<?> controller = launch();
        print(controller.get().getWindow().getDecorView(), "");

        ViewGroup content = content(controller);
        // Child 0 is the layout's WebView and child 1 is the overlay, because addContentView
        // appends after the view from setContentView.
        WebView webView = (WebView) content.getChildAt(0);
        View overlay = content.getChildAt(1);
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(overlay instanceof PersonaSplashOverlayView);
        assertEquals(content.getWidth(), overlay.getWidth());
        assertEquals(content.getHeight(), overlay.getHeight());

        long now = SystemClock.uptimeMillis();
        assertTrue("the splash takes the touches",
                content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0)));
    }

    /**
     * Walks the view tree depth-first, indenting two spaces per level and adding the URL for a
     * WebView.
     */
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view instanceof WebView ? " " + ((WebView) view).getUrl() : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
