/*
 * A Gallery created from XML attributes whose fling gesture is swallowed, so the gallery moves
 * only by other means, such as dragging or selection.
 */
package com.norsato.station.gtg.ui.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class OptionsGallery extends Gallery
{
	public OptionsGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// Returning false without calling super means the Gallery's own fling scroll never starts.
		return false;
	}

}
