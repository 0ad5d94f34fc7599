/*
 * Turns the game thread's messages into widget changes on GameView. Each message carries a Bundle.
 * A STATE entry switches between the pause menu and the playing screen, a prediction entry fades
 * in the prediction text, and a floatingText entry shows text with a randomly chosen scale
 * animation. The checks are independent, so one Bundle can trigger several of them, in the order
 * written.
 */
package com.calvidor.guessmyday;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;

final class GameHandler extends Handler
{

    GameHandler(GameView v)
    {
        gameView = v;
    }

    /**
     * Reads keys from the message's Bundle. A key that is absent returns null, and the branch for
     * that key is skipped.
     */
    public final void handleMessage(Message msg)
    {
        if(msg.getData().getString("STATE") == "STATE_PAUSED")
        {
            gameView.showButtons();
            gameView.hideLevelText();
            gameView.predictionText.setVisibility(View.INVISIBLE);
            gameView.loadingText.setVisibility(View.INVISIBLE);
            gameView.requestLayout();
        }
        if(msg.getData().getString("STATE") == "STATE_GAMING")
        {
            gameView.hideButtons();
            gameView.hideLevelText();
            gameView.loadingText.setVisibility(View.INVISIBLE);
            gameView.floatingText.setVisibility(View.INVISIBLE);
            gameView.requestLayout();
        }
        if(msg.getData().getString("prediction") != null)
        {
            gameView.predictionText.setText(msg.getData().getString("prediction"));
            gameView.predictionText.setAnimation(gameView.fadeAnimation);
            gameView.predictionText.startAnimation(gameView.fadeAnimation);
            gameView.predictionText.setVisibility(View.VISIBLE);
            // The buttons are hidden here so a prediction does not appear over the pause menu.
            gameView.hideButtons();
            gameView.requestLayout();
        }
        if(msg.getData().getString("floatingText") != null)
        {
            // With the six-slot array this picks index 0 to 5. Slots 0 and 5 both hold the centre
            // scale, so the centre comes up 2 times in 6.
            Animation scaleAnimation = gameView.scaleAnimations[GameView.randomInt(gameView.scaleAnimations.length - 1)];
            gameView.floatingText.setAnimation(scaleAnimation);
            // The listener fires when this animation ends. It clears the text and may request the
            // next one, which brings a new message back to this branch.
            scaleAnimation.setAnimationListener(new FloatingTextListener(this));
            gameView.floatingText.startAnimation(scaleAnimation);
            gameView.floatingText.setText(msg.getData().getString("floatingText"));
            gameView.floatingText.setVisibility(View.VISIBLE);
            gameView.hideButtons();
            gameView.requestLayout();
        }
    }

    final GameView gameView;
}
