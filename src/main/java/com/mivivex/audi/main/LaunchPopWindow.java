/*
 * Covers one entry activity with a full-screen popup that shows a remotely loaded image for three
 * seconds. showLaunch checks the activity, waits for its decor view to be laid out, builds the
 * popup sized to the display plus the status bar, shows it anchored bottom-right and schedules its
 * dismissal.
 */
package com.mivivex.audi.main;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mivivex.audi.R;

public class LaunchPopWindow  extends PopupWindow {

    private static final String TAG = "LaunchPopWindow";
    private ImageView imageView;


    public static void showLaunch(final Activity activity) {
        // Only an activity whose local class name matches exactly gets the popup; for any other
        // activity the call does nothing.
        if (TextUtils.equals(activity.getLocalClassName(),"io.dcloud.PandoraEntryActivity")) {
            // Posting defers the popup until the decor view is attached, since showAtLocation
            // needs an anchor with a window token.
            activity.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    int statusBarHeight = ScreenUtils.getStatusBarSize(activity);
                    final LaunchPopWindow popupWindow = new LaunchPopWindow(activity, activity, statusBarHeight);
                    popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
                    // The Handler binds to the main looper here, because this runnable runs from
                    // the view's post queue.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            popupWindow.dismiss();
                        }
                    }, 3000L);
                }
            });
        }
    }


    public LaunchPopWindow(Context context, Activity activity, int statusBarHeight) {
        super();
        View contentView = LayoutInflater.from(context).inflate(R.layout.kdsplash, null);
        setContentView(contentView);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        setWidth(displayMetrics.widthPixels);
        // With clipping off, the extra height lets the popup also cover the status bar, e.g. 1920
        // + 72 = 1992 px.
        setHeight(displayMetrics.heightPixels + statusBarHeight);
        setFocusable(false);
        setOutsideTouchable(true);
        setClippingEnabled(false);
        imageView = contentView.findViewById(R.id.launch);
        // Caching both source and transformed images on disk lets later launches show the picture
        // without fetching it again.
        Glide.with(activity).load("https://img.zcool.cn/community/01c363554234700000019ae9ff1269.jpg")
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView);
    }

}
