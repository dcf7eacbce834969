/*
 * Robolectric tests of the launch splash. The entry activity gets a full-screen popup whose image
 * is loading through Glide, and the popup goes away three seconds after it appears, while a plain
 * Activity gets no popup.
 */
package com.mivivex.audi.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.bumptech.glide.request.Request;
import com.mivivex.audi.R;

import io.dcloud.PandoraEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LaunchPopWindowTest {

    @Test
    public void entryActivityShowsTheSplashForThreeSeconds() {
        // setup() runs the looper: the splash shows between start and shown.
        long start = SystemClock.uptimeMillis();
        Activity activity = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        long shown = SystemClock.uptimeMillis();
        PopupWindow splash = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        assertTrue(splash.isShowing());
        assertEquals(metrics.widthPixels, splash.getWidth());
        assertEquals(metrics.heightPixels + ScreenUtils.getStatusBarSize(activity), splash.getHeight());
        ImageView image = splash.getContentView().findViewById(R.id.launch);
        // Glide stores its Request as the target view's tag, so a Request here shows that a Glide
        // load into the image has started.
        assertTrue(image.getTag() instanceof Request);

        // idleMainLooper advances by a relative duration, so subtracting the current uptime turns
        // the absolute targets into deltas. The popup must still show at start+2999 and be gone by
        // shown+3000.
        ShadowLooper.idleMainLooper(start + 2999 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        assertTrue(splash.isShowing());
        ShadowLooper.idleMainLooper(shown + 3000 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        assertFalse(splash.isShowing());
    }

    @Test
    public void otherActivityShowsNoSplash() {
        Robolectric.buildActivity(Activity.class).setup();
        ShadowLooper.idleMainLooper();
        // getLatestPopupWindow stays null only if no popup was shown at all during this test.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }
}
