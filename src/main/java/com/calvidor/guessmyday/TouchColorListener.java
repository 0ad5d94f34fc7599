package com.calvidor.guessmyday;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public final class TouchColorListener implements View.OnTouchListener
{

    /**
     * Darkens text on press (0, down) and restores the styled colour on up or cancel (1, 3).
     */
    public final boolean onTouch(View v, MotionEvent event)
    {
        switch(event.getAction())
        {
        default:
            break;

        case 0:
            ((TextView)v).setTextColor(0xff8b0000);
            break;

        case 1:
        case 3:
            ((TextView)v).setTextColor(0xffffe4e1);
            break;
        }
        // False keeps the click listener working.
        return false;
    }

}
