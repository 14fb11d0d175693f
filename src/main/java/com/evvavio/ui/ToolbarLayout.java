package com.evvavio.ui;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A strip whose children are placed by hand with layout(l, t, r, b).
 */
public class ToolbarLayout extends LinearLayout
{
	public ToolbarLayout(Context context)
	{
		super(context);
	}

	// Children are positioned manually; no layout pass here.
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
	}
}
