/*
 * Puts PersonaSplashOverlayView through a fresh MainActivity launch for each scenario, with
 * Robolectric's ShadowMediaPlayer simulating playback. A create listener captures the player, and
 * a private field is read by reflection. Timings follow the setUp media info: prepared at 100 ms,
 * ended at 1100 ms. The tests cover muted single playback, aspect fit, dismissal conditions, and
 * release on teardown.
 */
package com.obnerio.academy;

import static com.obnerio.academy.MainActivityTest.content;
import static com.obnerio.academy.MainActivityTest.giveSurface;
import static com.obnerio.academy.MainActivityTest.idle;
import static com.obnerio.academy.MainActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PersonaSplashOverlayViewTest {
    private MediaPlayer player;
    private ActivityController<?> controller;
    private ViewGroup content;
    private PersonaSplashOverlayView overlay;

    @Before
    public void setUp() throws Exception {
        // A 1 s video that is prepared 100 ms after prepareAsync; its file descriptor is named by its offset.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 100));
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        // The most recently created MediaPlayer is kept in player, so after a relaunch it refers
        // to the new overlay's player, and it stays unchanged if none is created.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        relaunch();
    }

    private void relaunch() throws Exception {
        controller = launch();
        content = content(controller);
        overlay = (PersonaSplashOverlayView) content.getChildAt(1);
    }

    private ShadowMediaPlayer player() {
        return shadowOf(player);
    }

    private void pageFinished() {
        WebView webView = (WebView) content.getChildAt(0);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
    }

    private boolean shown() {
        return overlay.getParent() == content;
    }

    private Surface surface() {
        // Reflection ties this to the private field name videoSurface, so renaming that field
        // makes the lookup throw.
        return ReflectionHelpers.getField(overlay, "videoSurface");
    }

    private void assertTornDown(Surface surface) {
        assertEquals(State.END, player().getState());
        assertFalse(surface.isValid());
    }

    @Test
    public void surfacePlaysBundledVideoMutedOnce() throws Exception {
        giveSurface(overlay);
        AssetFileDescriptor raw = RuntimeEnvironment.getApplication().getResources().openRawResourceFd(R.raw.persona_intro);
        // The expected source is the raw resource's file descriptor at its start offset, matched
        // through the fd@offset naming set in setUp.
        assertEquals(DataSource.toDataSource("fd@" + raw.getStartOffset()), player().getDataSource());
        assertEquals(0f, player().getLeftVolume(), 0f);
        assertEquals(0f, player().getRightVolume(), 0f);
        assertFalse(player.isLooping());
        assertEquals(State.PREPARING, player().getState());
        // The player is still PREPARING until the 100 ms prepare delay passes, and the overlay is
        // then expected to start it without further calls.
        idle(100);
        assertEquals(State.STARTED, player().getState());
    }

    @Test
    public void videoKeepsItsRatio() {
        TextureView textureView = giveSurface(overlay);
        // 320x470 screen is wider than the 720x1440 default: full height, sides left cream.
        assertEquals(235, textureView.getLayoutParams().width);
        assertEquals(470, textureView.getLayoutParams().height);

        MediaPlayer.OnVideoSizeChangedListener sizeListener =
                ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
        sizeListener.onVideoSizeChanged(player, 1280, 720);
        // The screen is taller than 16:9: full width, the rest below.
        assertEquals(320, textureView.getLayoutParams().width);
        assertEquals(180, textureView.getLayoutParams().height);

        overlay.layout(0, 0, 1000, 500);
        // 1000x500 is wider than 16:9, so the video takes the full height, and its width is 500 x
        // 1280 / 720 = 888.9, rounded to 889.
        assertEquals(889, textureView.getLayoutParams().width);
        assertEquals(500, textureView.getLayoutParams().height);
    }

    @Test
    public void videoEndAndPageReadyDismissInEitherOrder() throws Exception {
        giveSurface(overlay);
        pageFinished();
        // At 1000 ms the video, prepared at 100 ms, still has 100 ms to play, so a loaded page
        // alone must not dismiss the splash.
        idle(1000);
        assertTrue("page ready alone keeps the splash", shown());
        Surface surface = surface();
        player().invokeCompletionListener();
        // 300 ms is the longest this test allows between the dismissal starting and the overlay
        // being detached.
        idle(300);
        assertFalse(shown());
        assertTornDown(surface);

        relaunch();
        giveSurface(overlay);
        // At 1100 ms playback has just ended, inside the grace period, so here it is the page load
        // that triggers the dismissal.
        idle(1100);
        assertTrue(shown());
        pageFinished();
        idle(300);
        assertFalse(shown());
        assertEquals(0f, overlay.getAlpha(), 0f);
    }

    @Test
    public void videoEndWithoutPageDismissesAfterGrace() {
        giveSurface(overlay);
        // The video ends at 1100 ms and the overlay is still shown 599 ms later; 1 ms more
        // completes a 600 ms grace, and removal then follows within 300 ms.
        idle(1100 + 599);
        assertTrue(shown());
        idle(1 + 300);
        assertFalse(shown());
    }

    @Test
    public void errorsDismissAtOnce() throws Exception {
        giveSurface(overlay);
        player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle(300);
        assertFalse(shown());

        relaunch();
        giveSurface(overlay);
        // The dismissal starts while the player is still preparing, and the later prepared
        // callback must then leave the player unstarted.
        overlay.forceDismissNow();
        player().invokePreparedListener();
        assertEquals("no playback once a dismiss began", State.PREPARED, player().getState());

        // With no media info for the source, the video cannot be opened, and the overlay is
        // expected to dismiss within 300 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        relaunch();
        giveSurface(overlay);
        idle(300);
        assertFalse("a video that cannot be opened", shown());
    }

    @Test
    public void teardownReleasesPlayerAndSurface() throws Exception {
        TextureView textureView = giveSurface(overlay);
        Surface surface = surface();
        controller.pause().stop().destroy();
        assertTornDown(surface);
        // Clearing player lets the create listener reveal whether a destroyed overlay builds a new
        // player when it gets another surface.
        player = null;
        giveSurface(overlay);
        assertNull("no player after destroyNow", player);

        relaunch();
        textureView = giveSurface(overlay);
        surface = surface();
        // Losing the surface alone, with the activity still alive, must also end the player and
        // invalidate the surface.
        textureView.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0));
        assertTornDown(surface);
    }
}
