/*
 * Splash screen base that waits for two signals. The icon's one-second fade sets animationDone and
 * sends a local broadcast when it ends. The subclass sets appUpdateDone when its own work reports
 * done and checks canStartMain on each signal, so the main screen opens when the second of the two
 * arrives, in either order.
 */
package com.gn.codebase.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.gn.codebase.R;

/**
 * Splash screen: fades the icon in and broadcasts "com.gn.codebase.anim.done" when that ends. The
 * subclass sets appUpdateDone and starts the main screen once canStartMain is true.
 */
public class BaseSplashActivity extends AppCompatActivity {

    protected ImageView splashIcon;
    protected View splashBackground;
    protected boolean appUpdateDone;
    private boolean animationDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.foundation_activity_splash);
        splashIcon = (ImageView) findViewById(R.id.splash_icon);
        splashBackground = findViewById(R.id.splash_background);

        ObjectAnimator animator = ObjectAnimator.ofFloat(splashIcon, "alpha", 0f, 1f);
        animator.setDuration(1000);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Set before the broadcast, so a receiver that calls canStartMain sees the
                // animation as done.
                animationDone = true;
                LocalBroadcastManager.getInstance(BaseSplashActivity.this)
                        .sendBroadcast(new Intent("com.gn.codebase.anim.done"));
            }
        });
        animator.start();
    }

    protected boolean canStartMain() {
        return animationDone && appUpdateDone;
    }
}
