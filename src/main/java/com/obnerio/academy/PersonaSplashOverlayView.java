/*
 * A full-screen opaque overlay that plays a bundled, muted intro video and then removes itself.
 * Playback starts once the TextureView's surface becomes available: a MediaPlayer is prepared
 * asynchronously and started when prepared, and its completion and error listeners feed the
 * dismissal logic. The overlay dismisses once the video has ended and the host has called
 * notifyWebReady, or after a short grace period if that call has not come. Every dismissal goes
 * through startFadeOut, which fades the view, detaches it from its parent and then calls
 * destroyNow to release the player and surface. The isDismissing and isDestroyed flags make the
 * fade and the teardown each run at most once.
 */
package com.obnerio.academy;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

public class PersonaSplashOverlayView extends FrameLayout implements TextureView.SurfaceTextureListener {
    /**
     * Used only for the post-video grace delay; destroyNow clears everything queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextureView textureView;

    private MediaPlayer mediaPlayer;
    private Surface videoSurface;

    // Default portrait size used until the real video size is reported.
    private int videoWidth = 720;
    private int videoHeight = 1440;

    private boolean webReady = false;
    private boolean videoFinished = false;
    private boolean isDismissing = false;
    private boolean isDestroyed = false;

    /**
     * Kept in a field so removeCallbacks can cancel this exact instance; a fresh lambda at each
     * post could not be removed.
     */
    private final Runnable postVideoGraceRunnable = this::startFadeOut;

    public PersonaSplashOverlayView(Context context) {
        super(context);

        // Opaque cream background covers whatever lies beneath while the splash is shown
        setBackgroundColor(Color.parseColor("#FAF8F5"));
        // Clickable so the overlay consumes touches instead of letting them reach views
        // underneath.
        setClickable(true);
        setFocusable(true);

        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);

        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL
        );
        addView(textureView, params);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyAspectFitLayout(w, h);
    }

    private void applyAspectFitLayout(int parentWidth, int parentHeight) {
        // Skips the fit before measurement and avoids dividing by a zero height.
        if (parentWidth <= 0 || parentHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) return;

        // Fit the video inside the parent without cropping or stretching.
        float videoRatio = (float) videoWidth / videoHeight;
        float viewRatio = (float) parentWidth / parentHeight;

        int computedWidth;
        int computedHeight;

        // With the default 720x1440 video (ratio 0.5) on a 1080x1920 parent (0.5625), this branch
        // gives height 1920 and width 960, leaving 60 px of cream on each side. On a 1080x2400
        // parent (0.45), the else branch gives 1080x2160, and the 240 px remainder sits below the
        // video because of TOP gravity.
        if (viewRatio > videoRatio) {
            // Parent is wider than video -> Letterbox left/right (Cream sides)
            computedHeight = parentHeight;
            computedWidth = Math.round(computedHeight * videoRatio);
        } else {
            // Parent is taller than video -> Letterbox top/bottom (Cream top/bottom)
            computedWidth = parentWidth;
            computedHeight = Math.round(computedWidth / videoRatio);
        }

        LayoutParams lp = (LayoutParams) textureView.getLayoutParams();
        if (lp == null) {
            lp = new LayoutParams(computedWidth, computedHeight, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            textureView.setLayoutParams(lp);
            return;
        }

        // Only reassigns when the size differs, so repeated calls don't trigger needless relayout
        // passes.
        if (lp.width != computedWidth || lp.height != computedHeight) {
            lp.width = computedWidth;
            lp.height = computedHeight;
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            textureView.setLayoutParams(lp);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The surface can arrive after destroyNow, and then no player should be created.
        if (isDestroyed) return;

        // Fall back to the surface size if layout hasn't happened yet
        int safeParentWidth = getWidth() > 0 ? getWidth() : width;
        int safeParentHeight = getHeight() > 0 ? getHeight() : height;
        applyAspectFitLayout(safeParentWidth, safeParentHeight);

        // Wraps the SurfaceTexture for MediaPlayer; releasePlayer frees it.
        videoSurface = new Surface(surface);

        AssetFileDescriptor afd = null;
        try {
            afd = getResources().openRawResourceFd(R.raw.persona_intro);
            if (afd == null) {
                forceDismissNow();
                return;
            }

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(
                    afd.getFileDescriptor(),
                    afd.getStartOffset(),
                    afd.getLength()
            );
            mediaPlayer.setSurface(videoSurface);

            // Muted and played once, so completion fires exactly at the video's end.
            mediaPlayer.setVolume(0f, 0f);
            mediaPlayer.setLooping(false);

            // Refit once the real video size is known
            mediaPlayer.setOnVideoSizeChangedListener((mp, reportedWidth, reportedHeight) -> {
                if (reportedWidth > 0 && reportedHeight > 0) {
                    videoWidth = reportedWidth;
                    videoHeight = reportedHeight;
                    // The view may still be 0x0 here, in which case the guard skips the fit and
                    // onSizeChanged refits later.
                    applyAspectFitLayout(getWidth(), getHeight());
                }
            });

            mediaPlayer.setOnPreparedListener(mp -> {
                // Preparation can finish after a fade-out has begun; playback must not start then.
                if (isDestroyed || isDismissing) return;
                try {
                    mp.start();
                } catch (Throwable ignored) {
                    forceDismissNow();
                }
            });

            mediaPlayer.setOnCompletionListener(mp -> {
                videoFinished = true;
                tryDismissIfReady();
            });

            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                videoFinished = true;
                forceDismissNow();
                return true;
            });

            // Returns at once; playback begins in the prepared listener.
            mediaPlayer.prepareAsync();

        } catch (Throwable ignored) {
            forceDismissNow();
        } finally {
            // Runs on success and on every exception path; afd is null on the early-return path.
            if (afd != null) {
                try { afd.close(); } catch (Throwable ignored) {}
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        applyAspectFitLayout(getWidth(), getHeight());
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture; the player is released
        // first so it stops rendering into it.
        releasePlayer();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {}

    public void notifyWebReady() {
        webReady = true;
        tryDismissIfReady();
    }

    /**
     * Usable by the host at any time; it has no effect once a fade or destroy is already under
     * way.
     */
    public void forceDismissNow() {
        handler.removeCallbacks(postVideoGraceRunnable);
        startFadeOut();
    }

    private void tryDismissIfReady() {
        // The video end is required, so an earlier notifyWebReady only records the flag until
        // completion.
        if (videoFinished && !isDismissing && !isDestroyed) {
            handler.removeCallbacks(postVideoGraceRunnable);
            // If the web app is already ready, fade out right away
            if (webReady) {
                startFadeOut();
            } else {
                // Otherwise, wait a short grace period for the web app
                handler.postDelayed(postVideoGraceRunnable, 600L);
            }
        }
    }

    private void startFadeOut() {
        // Ensures a single fade even if completion, the grace timer and forceDismissNow all fire.
        if (isDismissing || isDestroyed) return;
        isDismissing = true;
        handler.removeCallbacks(postVideoGraceRunnable);

        animate()
                .alpha(0f)
                .setDuration(300L)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> {
                    // Detaches first so the faded, transparent view no longer blocks touches, then
                    // releases resources.
                    if (getParent() instanceof ViewGroup) {
                        ((ViewGroup) getParent()).removeView(this);
                    }
                    destroyNow();
                })
                .start();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            // Each step has its own try, so a failure in stop or reset still lets release and the
            // surface cleanup run.
            try { if (mediaPlayer.isPlaying()) mediaPlayer.stop(); } catch (Throwable ignored) {}
            try { mediaPlayer.reset(); } catch (Throwable ignored) {}
            try { mediaPlayer.release(); } catch (Throwable ignored) {}
            mediaPlayer = null;
        }

        if (videoSurface != null) {
            try { videoSurface.release(); } catch (Throwable ignored) {}
            videoSurface = null;
        }
    }

    public void destroyNow() {
        if (isDestroyed) return;
        isDestroyed = true;
        // A null token removes every pending callback and message, including the grace runnable.
        handler.removeCallbacksAndMessages(null);
        // Stops any fade in progress; ViewPropertyAnimator does not run the end action on cancel.
        animate().cancel();
        releasePlayer();
    }
}
