package com.evvavio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * The screen's canvas (main.xml's cLayout): the grid, toolbars and menus are placed on it by hand
 * with layout(l, t, r, b).
 */
public class MainContainer extends ViewGroup
{
	public MainContainer(Context context)
	{
		super(context);
	}

	public MainContainer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	// Children are positioned manually; no layout pass here.
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
	}
}
