/*
 * An ImageView that acts as a toolbar button, showing a normal or a disabled image and tinting its
 * background while a finger is down or moving. It keeps its own enabled flag and reports it
 * through isEnabled, and it can hold a free-form layout string. The context-only constructor sets
 * no image and attaches no touch listener.
 */
package com.evvavio.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.evvavio.vigilclientview.R;

public class ImageButton extends ImageView 
{
	private Context _context = null;
	private int _resID = 0;
	private int _disabledID = 0;
	private boolean _isEnabled = true;
	private String _layout = null;
	
	public ImageButton(Context context)
	{
		super(context);
		_context = context;
	}
	public ImageButton(Context context, int resID, int resIDTouch)
	{
		super(context);
		_context = context;
		
		_resID = resID;
		create();
	}
	
	public ImageButton(Context context, int resID, int resIDTouch, int disabledID, boolean isEnabled)
	{
		super(context);
		_context = context;
		
		_resID = resID;
		_disabledID = disabledID;
		_isEnabled = isEnabled;

		create();
	}
	
	public String getLayout()
	{
		return _layout;
	}
	
	public void setLayout(String layout)
	{
		_layout = layout;
	}
	
	 @Override
	 public boolean isEnabled()
	 {
	     return _isEnabled;
	 }
	 
	private void create()
	{
		if(_isEnabled)
		{
			setImageResource(_resID);
		} else {
			setImageResource(_disabledID);
		}
		
		setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// The tint applies only while enabled, and returning false lets click listeners
				// still receive the gesture.
				if ( _isEnabled )
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN ||
						event.getAction() == MotionEvent.ACTION_MOVE )
					{
						setBackgroundColor(_context.getResources().getColor(R.color.playbackTitleLine));
					}
					else 
					{
						setBackgroundResource(0);
					}
				}
				return false;
			}});
	}
	
	public void setEnable(boolean isEnabled)
	{
		_isEnabled = isEnabled;
		if ( _isEnabled )
		{
			setImageResource(_resID);
		} else {
			setImageResource(_disabledID);
		}
	}
	
	/**
	 * Swaps the normal image and reapplies the current enabled state, so a disabled button keeps
	 * showing its disabled image.
	 */
	public void setButtonId(int resID)
	{
		_resID = resID;
		setEnable(_isEnabled);
	}
}
