/*
 * Builds a palette of swatches from COLORS, laid out in rows of COLUMNS inside a vertical
 * LinearLayout, when the dialog is created. A tap on a swatch passes that swatch's colour to the
 * listener and then closes the dialog.
 */
package com.evvavio.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.evvavio.common.VigilClientApp;

/**
 * Class:ColorPickerDialog
 * 
 * Overview:A palette of colour swatches; the current colour's swatch is drawn larger.
 * Tapping a swatch reports its colour and closes the dialog.
 */
public class ColorPickerDialog extends Dialog
{
	/**
	 * Receives the tapped colour once per tap, before the dialog is dismissed.
	 */
	public interface OnColorChangedListener
	{
		void colorChanged(int color);
	}

	/**
	 * Twelve colours with COLUMNS at 4 give exactly three full rows.
	 */
	private static final int[] COLORS = {Color.WHITE, Color.LTGRAY, Color.GRAY, Color.BLACK, Color.RED, 0xFFFF8000,
		Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, 0xFF800080};
	private static final int COLUMNS = 4;

	private VigilClientApp _app;
	private int _initialColor;
	private OnColorChangedListener _listener;

	public ColorPickerDialog(VigilClientApp app, Context context, int initialColor, OnColorChangedListener listener)
	{
		super(context);
		_app = app;
		_initialColor = initialColor;
		_listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Swatches are one toolbar height square.
		int size = _app.getToolBarHeight();
		LinearLayout palette = new LinearLayout(getContext());
		palette.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row = null;
		for (int i = 0; i < COLORS.length; i++)
		{
			// A new row starts at indexes 0, 4 and 8; since i starts at 0, row is set before its
			// first use at the addView below.
			if (i % COLUMNS == 0)
			{
				row = new LinearLayout(getContext());
				palette.addView(row);
			}
			final int color = COLORS[i];
			View swatch = new View(getContext());
			swatch.setBackgroundColor(color);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			// Only an exact int match with _initialColor, alpha included, gets the thin margin.
			// For example, size 60 gives other swatches a margin of 6 on each side and this one 1;
			// below size 10, size / 10 is 0, which is thinner than 1.
			int margin = (color == _initialColor) ? 1 : size / 10;
			params.setMargins(margin, margin, margin, margin);
			swatch.setLayoutParams(params);
			swatch.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Each listener holds its own final copy of color, so every swatch reports its
					// own entry and not the loop's last one.
					_listener.colorChanged(color);
					dismiss();
				}
			});
			row.addView(swatch);
		}
		setContentView(palette);
	}
}
