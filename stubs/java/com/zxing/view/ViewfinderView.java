// Stand-in for the app's copy of the zxing sample viewfinder view (outside code, not on Maven Central):
// a plain view over the camera preview that redraws on request.
package com.zxing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public final class ViewfinderView extends View {

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void drawViewfinder() {
        // Repaints only; the zxing sample's frame and laser line aren't drawn.
        invalidate();
    }
}
