// Stand-in for the ad service's banner view (com.google.ads.AdView): an ad service is not rebuilt
// here, so this is a plain empty View that layout inflation can build. It shows and loads no ads.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View
{
    public AdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
