package com.evvavio.ui;

import android.content.Context;
import android.widget.HorizontalScrollView;

/**
 * Scrollable strip (camera thumbnails, layout picker, POS table) whose content is placed by hand.
 */
public class HorizontalScrollLayout extends HorizontalScrollView
{
	public HorizontalScrollLayout(Context context)
	{
		super(context);
	}

	// Children are positioned manually; no layout pass here.
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
	}
}
