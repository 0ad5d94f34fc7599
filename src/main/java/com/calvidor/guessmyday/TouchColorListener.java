/*
 * Gives buttons press feedback by changing the text colour on touch. It casts the view to
 * TextView, so it suits TextView subclasses such as the buttons styled in MainActivity.
 */
package com.calvidor.guessmyday;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public final class TouchColorListener implements View.OnTouchListener
{

    /**
     * Darkens text on press and restores the styled colour on up or cancel.
     */
    public final boolean onTouch(View v, MotionEvent event)
    {
        switch(event.getAction())
        {
        default:
            break;

        case MotionEvent.ACTION_DOWN:
            ((TextView)v).setTextColor(0xff8b0000);
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            ((TextView)v).setTextColor(0xffffe4e1);
            break;
        }
        // Returning false leaves the event unconsumed, so the view's own handling still runs and
        // clicks reach MainActivity.onClick.
        return false;
    }

}
