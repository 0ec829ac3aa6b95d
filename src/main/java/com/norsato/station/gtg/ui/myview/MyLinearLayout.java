/*
 * Works as a LinearLayout built from XML attributes only, since its one constructor needs an
 * AttributeSet. The override below keeps its children out of its pressed state.
 */
package com.norsato.station.gtg.ui.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MyLinearLayout extends LinearLayout
{

	public MyLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/*
	 * 不将按下状态分发给子视图
	 */
	@Override
	protected void dispatchSetPressed(boolean pressed)
	{

	}
}
