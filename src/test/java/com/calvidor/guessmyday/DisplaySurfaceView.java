package com.calvidor.guessmyday;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's display, for tests only: Robolectric's SurfaceView gives no canvas, so this holder
 * gives one over a screen-sized bitmap, after about one display frame, as a real surface does.
 */
@Implements(SurfaceView.class)
public class DisplaySurfaceView extends ShadowSurfaceView
{
    private final Display display = new Display();

    @Implementation
    @Override
    protected SurfaceHolder getHolder()
    {
        return display;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder()
    {
        return display;
    }

    static class Display extends FakeSurfaceHolder
    {
        private Bitmap screen;
        volatile int frames;
        volatile int locks;
        /** False while the surface is not ready or is going: then the lock gives no canvas. */
        volatile boolean valid = true;

        @Override
        public Canvas lockCanvas(Rect dirty)
        {
            try
            {
                Thread.sleep(16);
            }
            catch(InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            locks++;
            if(!valid)
            {
                return null;
            }
            if(screen == null)
            {
                screen = Bitmap.createBitmap(GameThread.screenWidth, GameThread.screenHeight, Bitmap.Config.ARGB_8888);
            }
            frames++;
            return new Canvas(screen);
        }
    }
}
