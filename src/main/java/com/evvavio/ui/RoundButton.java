/*
 * An ImageView button that shows its state through background resources: normal, pressed and
 * disabled. A touch-down switches to the pressed resource, and up or cancel switches back, while
 * moves change nothing. Because the touch listener returns false, clicks still reach any click
 * listener. The enabled flag is its own and is reported through isEnabled.
 */
package com.evvavio.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class RoundButton extends ImageView 
{
	private int _resIDTouch = 0;
	private int _resID = 0;
	private int _disabledID = 0;
	private boolean _isEnabled = true;
	
	public RoundButton(Context context)
	{
		super(context);
	}
	public RoundButton(Context context, int resID, int resIDTouch)
	{
		super(context);
		_resID = resID;
		_resIDTouch = resIDTouch;
		
		create();
	}
	
	public RoundButton(Context context, int resID, int resIDTouch, int disabledID, boolean isEnabled)
	{
		super(context);
		_resID = resID;
		_resIDTouch = resIDTouch;
		_disabledID = disabledID;
		_isEnabled = isEnabled;

		create();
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
			setBackgroundResource(_resID);
		} else {
			setBackgroundResource(_disabledID);
		}
		
		setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// When disabled, touches leave the disabled background in place.
				if ( _isEnabled )
				{
					if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
						setBackgroundResource(_resID);
					if (event.getAction() == MotionEvent.ACTION_DOWN && _isEnabled)
						setBackgroundResource(_resIDTouch);
				}
				return false;
			}});
	}
	
	public void setEnable(boolean isEnabled)
	{
		_isEnabled = isEnabled;
		if ( _isEnabled )
		{
			setBackgroundResource(_resID);
		} else {
			setBackgroundResource(_disabledID);
		}
	}
}
