/*
 * Ends the splash phase. When the splash fade animation finishes, it builds the main game screen
 * on the activity it was given. The start and repeat callbacks do nothing.
 */
package com.calvidor.guessmyday;

import android.view.animation.Animation;

final class SplashListener implements Animation.AnimationListener
{

    public final void onAnimationEnd(Animation a)
    {
        MainActivity.showMainScreen(activity);
    }

    public final void onAnimationRepeat(Animation animation)
    {
    }

    public final void onAnimationStart(Animation animation)
    {
    }

    final MainActivity activity;

	SplashListener(MainActivity m)
    {
        activity = m;
    }
}
