/*
 * Keeps floating text going while the game thread's spinning1 flag is set and its state is not 10.
 * Each time a floating-text scale animation ends, the listener clears the current text through the
 * game thread and may ask for a new one. GameHandler attaches a fresh instance to every scale
 * animation it starts, so each new text can start another round.
 */
package com.calvidor.guessmyday;

import android.view.animation.Animation;

final class FloatingTextListener implements Animation.AnimationListener
{

    FloatingTextListener(GameHandler gh)
    {
        handler = gh;
    }

    public final void onAnimationEnd(Animation a)
    {
        handler.gameView.gameThread.clearFloatingText();
        if(handler.gameView.gameThread.spinning1 && handler.gameView.gameThread.state != 10)
        {
        	// randomInt(9) yields 0 to 9, so only 0, 1 and 2 pick the positive, negative or
        	// neutral pool: about 3 chances in 10. Any value from 3 to 9 leaves the text cleared
        	// and asks for nothing.
        	int r = GameView.randomInt(9);
            if(r == 0)
            {
                // randomInt(length - 1) gives an index from 0 to length - 1, so any entry of the
                // pool can be chosen. The same holds for the two branches below.
                handler.gameView.gameThread.showFloatingText(handler.gameView.gameThread.positiveOutcomes[GameView.randomInt(handler.gameView.gameThread.positiveOutcomes.length - 1)]);
            }
            if(r == 1)
            {
                handler.gameView.gameThread.showFloatingText(handler.gameView.gameThread.negativeOutcomes[GameView.randomInt(handler.gameView.gameThread.negativeOutcomes.length - 1)]);
            }
            if(r == 2)
            {
                handler.gameView.gameThread.showFloatingText(handler.gameView.gameThread.neutralOutcomes[GameView.randomInt(handler.gameView.gameThread.neutralOutcomes.length - 1)]);
            }
        }
    }

    public final void onAnimationRepeat(Animation animation)
    {
    }

    public final void onAnimationStart(Animation animation)
    {
    }

    final GameHandler handler;
}
