/*
 * Starts an animation on a view when run, for example after being posted. It holds the view only
 * weakly, so a pending run does not keep it alive, and it does nothing if the view was collected.
 */
package com.mivorio.dev794332.app950522;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {

    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View targetView, Animation animation) {
        this.viewRef = new WeakReference<View>(targetView);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View targetView = viewRef.get();
        Animation targetAnimation = animation;

        if ((targetView != null) && (targetAnimation != null)) {
            // Views marked GONE are skipped; INVISIBLE ones still get the animation.
            if (targetView.getVisibility() != View.GONE) {
                targetView.startAnimation(targetAnimation);
            }
        }
    }
}
