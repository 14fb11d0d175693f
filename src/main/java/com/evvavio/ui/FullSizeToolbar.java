/*
 * Builds and runs the full-size view's toolbar, with POS, POS settings, quality, eagle-eye, send
 * and save buttons, plus a centred quality readout and seek-bar menu placed over the main
 * container. getToolbar lazily builds the buttons and wires their click handlers, adjustToolbar
 * places them in one row, and adjustUI shrinks the live view by one toolbar height. doKeyDown
 * closes the quality menu first and otherwise tears the toolbar down. Image quality and the
 * eagle-eye and POS-info flags live in the app settings, so clicks change them there directly.
 */
package com.evvavio.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvavio.common.Utils;
import com.evvavio.common.VigilClientApp;
import com.evvavio.listener.PosSettingsButtonListener;
import com.evvavio.live.FullSizeView;
import com.evvavio.live.Snapshot;
import com.evvavio.playback.PlaybackToolbar;
import com.evvavio.vigilclientview.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FullSizeToolbar
{
	public ToolbarLayout _toolBar = null;
	/**
	 * Cleared by doKeyDown and handed to the live view's adjustUI and resetLayout, so those size
	 * the view as if no toolbar were present.
	 */
	public boolean _hasToolbar = true;
	/**
	 * Fixed at construction; it decides whether getToolbar builds the two POS buttons and whether
	 * adjustToolbar gives them slots.
	 */
	private boolean _hasPos = false;
	/**
	 * Toggled by the quality button's click handler and reset to false whenever the menu is
	 * closed, so the next click opens it again.
	 */
	private boolean _isShowQuality = false;
	private boolean _isVisible = true;
	
	private VigilClientApp _app = null;
	private MainContainer _mainContainer = null;
	private FullSizeView _liveView = null;
	public PlaybackToolbar _playbackToolbar = null;
	
	private ImageButton _toolBarSave = null;
	private ImageButton _toolBarSend = null;
	private ImageButton _toolBarQuality = null;
	private ImageButton _toolBarEagleEye = null;
	private ImageButton _toolBarPos = null;
	private ImageButton _toolBarPosSettings =  null;
	
	private Snapshot _snapshot = null;
	private TextView _txtQuality = null;
	private LinearLayout _qualityMenu = null;
	private SeekBar _seekBar = null;
	private TextView _imageQuality;
	private Context _context = null;

	public FullSizeToolbar(VigilClientApp app, Context context, MainContainer mainContainer, FullSizeView liveView, PlaybackToolbar toolbar)
	{
		_app = app;
		_context = context;
		_mainContainer = mainContainer;
		_liveView = liveView;
		_playbackToolbar = toolbar;
		// POS buttons appear only for a POS camera and only when the app is not free.
		_hasPos = _liveView.getCamera().isPos() && !_app.isFree();
		
		_snapshot = new Snapshot(_app, _context, _liveView, 0);
		_txtQuality = new TextView(_context);
		_imageQuality = new TextView(_context);
		
		// Places the readout in a square centred on the screen, two toolbar heights per side;
		// showQuality sets the same bounds again when it opens.
		_imageQuality.layout(_app.getScreenWidth()/2 - _app.getToolBarHeight(), 
				_app.getScreenHeight()/2 - _app.getToolBarHeight(), 
				_app.getScreenWidth()/2 + _app.getToolBarHeight(), 
				_app.getScreenHeight()/2 + _app.getToolBarHeight());
		
		// The caption box starts half a toolbar height higher than the readout but ends at the
		// same bottom.
		_txtQuality.layout(_app.getScreenWidth()/2 - _app.getToolBarHeight(), 
				_app.getScreenHeight()/2 - _app.getToolBarHeight()*3/2, 
				_app.getScreenWidth()/2 + _app.getToolBarHeight(), 
				_app.getScreenHeight()/2 + _app.getToolBarHeight());
		
		_imageQuality.setSingleLine();
		_imageQuality.setTextColor(_context.getResources().getColor(R.color.playbackTitleLine));
		_txtQuality.setTextColor(_context.getResources().getColor(R.color.playbackTitleLine));
		
		int textSize = _app.getToolBarHeight()*3/2;
		Paint paint = new Paint();
		paint.setTextSize(textSize);
		SpannableString spannableString = new SpannableString(""+_app.getSettings().getImageQuality()); 
		// The span covers exactly two characters, which fits the seek bar's two-digit values of 10
		// to 80.
		spannableString.setSpan(new AbsoluteSizeSpan(textSize), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
		_imageQuality.setText(spannableString);
		
		// Both labels stay hidden until showQuality(true) makes them visible.
		_txtQuality.setVisibility(View.INVISIBLE);
		_txtQuality.setText(R.string.Quality);
		_imageQuality.setVisibility(View.INVISIBLE);
		
		_mainContainer.addView(_imageQuality);
		_mainContainer.addView(_txtQuality);
	}
	
	public void setEnabledSaveButton()
	{
		if (_toolBarSave != null)
			_toolBarSave.setEnable(true);
	}
	
	/**
	 * Returns true when the key was consumed. A first call with the quality menu open only closes
	 * the menu; the next call removes the toolbar; it returns false once there is no toolbar or no
	 * image has been shown yet.
	 */
	public boolean doKeyDown()
	{
		boolean result = true;
		
		if ( _qualityMenu != null )
		{
			showQuality(false);
		} else {
			if ( _liveView.hasFirstImageShown() && _toolBar != null )
			{
				_toolBar.removeAllViews();
				_toolBar.setBackgroundResource(0);
				_mainContainer.removeView(_toolBar);
				_toolBar = null;
				
				_toolBarSave = null;
				_toolBarSend = null;
				
				_toolBarPos = null;
				_toolBarQuality = null;
				
				// Both the live view's flag and this one are cleared before adjustUI, so the live
				// view is resized to the full screen.
				_liveView._hasToolbar = false;
				_hasToolbar = false;
				
				adjustUI();
			} else {
				result = false;
			}
		}
		
		return result;
	}
	
	@SuppressLint("NewApi")
	public void adjustUI()
	{
		if ( _liveView.hasFirstImageShown() )
		{			
			_liveView.adjustUI(_hasToolbar);
		}
		
		int toolbarHeight = 0;
		if ( _toolBar != null )
			toolbarHeight = _app.getToolBarHeight();
		
		// Portrait puts the toolbar along the bottom and landscape along the right edge. On a
		// 1080×1920 screen with a toolbar height of 120, the live view becomes 1080×1800.
		if ( _app.getScreenHeight() > _app.getScreenWidth() )
		{
			_liveView.layout(0, 0, _app.getScreenWidth(), _app.getScreenHeight() - toolbarHeight);
			_liveView.getLiveView().layout(0, 0, _app.getScreenWidth(), _app.getScreenHeight() - toolbarHeight);
		} else {
			_liveView.layout(0, 0, _app.getScreenWidth() - toolbarHeight, _app.getScreenHeight());
			_liveView.getLiveView().layout(0, 0, _app.getScreenWidth() - toolbarHeight, _app.getScreenHeight());
		}
		_liveView.resetLayout(_hasToolbar);
	}

	/**
	 * Needs getToolbar to have run, since every button is dereferenced. Each button gets a slot of
	 * offset pixels with a one-pixel gap on each side; with offset 100 and no POS, quality spans
	 * 1–99, eagle eye 101–199, send 201–299 and save 301–399.
	 */
	public void adjustToolbar(int offset)
	{
		int w = _app.getToolBarButtonWidth();
		int cnt = 0;
		if ( _hasPos )
		{
			_toolBarPos.layout(cnt*offset+1, 0, (cnt+1)*offset-1, w);
			cnt++;
			_toolBarPosSettings.layout(cnt*offset+1, 0, (cnt+1)*offset-1, w);
			cnt++;
		}
		
		_toolBarQuality.layout(cnt*offset+1, 0, (cnt+1)*offset-1, w);
		cnt++;
		
		_toolBarEagleEye.layout(cnt*offset+1, 0, (cnt+1)*offset-1, w);
		cnt++;
		
		_toolBarSend.layout(cnt*offset+1, 0, (cnt+1)*offset-1, w);
		cnt++;
		_toolBarSave.layout(cnt*offset+1, 0, (cnt+1)*offset-1, w);
	}
	
	/**
	 * Closing removes the seek bar and the menu, hides both labels and restores the quality
	 * button's icon. Opening builds a new menu each time, so calls with true should alternate with
	 * calls with false.
	 */
	public void showQuality(boolean isShow)
	{
		if( !isShow ) 
		{
			if ( _qualityMenu != null )
			{
				_qualityMenu.removeView(_seekBar);
				_mainContainer.removeView(_qualityMenu);
				_seekBar = null;
	        	_qualityMenu = null;
	        	_imageQuality.setVisibility(View.INVISIBLE);
	        	_txtQuality.setVisibility(View.INVISIBLE);
			}
			if ( _toolBarQuality != null )
			{
				_toolBarQuality.setImageResource(R.drawable.toolbar_quality);
				_toolBarQuality.setBackgroundResource(0);
			}
			_isShowQuality = false;
		} else {
			_imageQuality.setVisibility(View.VISIBLE);
			_imageQuality.layout(_app.getScreenWidth()/2 - _app.getToolBarHeight(), 
	    			_app.getScreenHeight()/2 - _app.getToolBarHeight(), 
	    			_app.getScreenWidth()/2 + _app.getToolBarHeight(), 
	    			_app.getScreenHeight()/2 + _app.getToolBarHeight());
	    	_txtQuality.setVisibility(View.VISIBLE);
	    	
	    	_qualityMenu = new LinearLayout(_context);
		    _seekBar = new SeekBar(_context);
		    // The bar runs from 0 to 70 and is offset by 10, giving a quality of 10 to 80; a
		    // stored quality of 50 sets progress 40.
		    _seekBar.setMax(70);
		    _seekBar.setProgress(_app.getSettings().getImageQuality() - 10);
		    // The listener is attached after setProgress, so the initial position does not write
		    // the setting back.
		    _seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

		      @Override
		      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		      {  
		    	  // Every move updates both the readout and the stored setting right away; no
		    	  // separate confirm step exists.
		    	  String value = String.valueOf(progress + 10);
		    	  int textSize = _app.getToolBarHeight()*3 / 2;
		    	  SpannableString spannableString = new SpannableString(value); 
		    	  spannableString.setSpan(new AbsoluteSizeSpan(textSize), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
		    	  _imageQuality.setText(spannableString);
		    	  _app.getSettings().setImageQuality(progress + 10);
		      }

		      public void onStartTrackingTouch(SeekBar seekBar)  {}
		      public void onStopTrackingTouch(SeekBar seekBar)   {}
		    });
		    
		    // The menu is added before it is laid out, and its bounds are set before the seek bar
		    // is sized from getWidth, so the bar spans the whole menu width.
		    _mainContainer.addView(_qualityMenu);
			_qualityMenu.setBackgroundResource(R.drawable.ptz_menu1);
			_qualityMenu.layout(_app.getScreenWidth()/2 - _app.getToolBarButtonWidth()*2,
					_app.getScreenHeight()/2 + _app.getToolBarHeight(), 
					_app.getScreenWidth()/2 + _app.getToolBarButtonWidth()*2, 
					_app.getScreenHeight()/2 + _app.getToolBarHeight()*2);
			_seekBar.layout(0, (int) (_app.getToolBarHeight()*0.17f), _qualityMenu.getWidth(),(int) (_app.getToolBarHeight()*0.82f));
			_txtQuality.layout(_qualityMenu.getLeft(), _imageQuality.getTop(), _imageQuality.getRight(), _imageQuality.getBottom());
			_qualityMenu.addView(_seekBar);
			// Relies on the quality button existing, which holds because only its own click
			// handler opens the menu.
			_toolBarQuality.setBackgroundColor(_context.getResources().getColor(R.color.playbackTitleLine));
		}
			
	}
	
	/**
	 * Save, send and quality are built once and reused, while eagle eye and POS are rebuilt on
	 * every call so their highlight matches the current settings. A stale instance is removed
	 * first so it does not appear twice.
	 */
	public ToolbarLayout getToolbar()
    {
		if (_toolBar == null)
			_toolBar = new ToolbarLayout(_context);
	    
		_isVisible = true;
		_isShowQuality = false;
    	
    	if ( _toolBarSave == null ) 
    	{
    		_toolBarSave = new ImageButton(_app.getApplicationContext(), R.drawable.toolbar_save, 0);
    		_toolBar.addView(_toolBarSave);
    		_toolBarSave.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					// Save, send, quality and POS clicks all need a DVR with an IP and a shown
					// image, and all reject rapid repeat taps.
					if ( !Utils.isFastDoubleClick() && 
							_liveView.getDvr() != null && 
							_liveView.getDvr().getIP() != null && 
							_liveView.hasFirstImageShown() )
					{
						_snapshot.savePicToFile(true);
					}
				}});
    	}
    	
    	if ( _toolBarSend == null )
    	{
    		_toolBarSend = new ImageButton(_app.getApplicationContext(), R.drawable.toolbar_send, 0);
    		_toolBar.addView(_toolBarSend);
    		_toolBarSend.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					if ( !Utils.isFastDoubleClick() && 
							_liveView.getDvr() != null && 
							_liveView.getDvr().getIP() != null && 
							_liveView.hasFirstImageShown() && 
							!_app._isSending )
					{
						_snapshot.sendImage();
					}
				}});
    	}
    	
    	if ( _toolBarQuality == null )
    	{
    		_toolBarQuality = new ImageButton(_app.getApplicationContext(), R.drawable.toolbar_quality, 0);
    		_toolBar.addView(_toolBarQuality);
    		_toolBarQuality.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					if ( !Utils.isFastDoubleClick() && 
							_liveView.getDvr() != null && 
							_liveView.getDvr().getIP() != null && 
							_liveView.hasFirstImageShown() )
					{
						_isShowQuality = !_isShowQuality;
						showQuality(_isShowQuality);
					}
						
				}});
    	}
    	
    	if (_toolBarEagleEye != null)
    	{
			_toolBar.removeView(_toolBarEagleEye);
    	}
    	
		if ( _app.getSettings().isShowEagleEye() )
		{
			_toolBarEagleEye = new ImageButton(_app.getApplicationContext(), R.drawable.toolbar_hawkeye, 0);
			_toolBarEagleEye.setBackgroundColor(_context.getResources().getColor(R.color.playbackTitleLine));
		} else {
			_toolBarEagleEye = new ImageButton(_app.getApplicationContext(), R.drawable.toolbar_hawkeye, 0);
			_toolBarEagleEye.setBackgroundResource(0);
		}
		_toolBar.addView(_toolBarEagleEye);
		_toolBarEagleEye.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				if ( !Utils.isFastDoubleClick() )
				{
					// Toggles the stored eagle-eye setting first and then redraws or hides the
					// overlay based on its new value.
					_app.getSettings().setShowEagleEye(!_app.getSettings().isShowEagleEye());
					if ( _app.getSettings().isShowEagleEye() )
					{
						_toolBarEagleEye.setBackgroundColor(_context.getResources().getColor(R.color.playbackTitleLine));
						_liveView.drawEagleEye();
					} else {
						_toolBarEagleEye.setBackgroundResource(0);
						_liveView._eagleEye.setVisibility(View.INVISIBLE);
					}
			    }
			}});
		
    	if ( _hasPos )
    	{
    		// Creating the settings button for the first time switches POS info on, in the live
    		// setting for a live view and in the playback setting otherwise.
    		if ( _toolBarPosSettings == null )
    		{
    			_toolBarPosSettings = new ImageButton(_app.getApplicationContext(), R.drawable.toolbar_pos_setting, 0);
    			if ( _liveView._isLive )
    				_app.getSettings().setIsShowLivePosInfo(true);
    			else
    				_app.getSettings().setIsShowPosInfo(true);
    		}
    		
    		// A kept button still in this toolbar leaves it before it is added again.
    		_toolBar.removeView(_toolBarPosSettings);
    		_toolBar.addView(_toolBarPosSettings);
			_toolBarPosSettings.setOnClickListener(new PosSettingsButtonListener(_app, _context, this));
			
			if (_toolBarPos != null)
			{
				_toolBar.removeView(_toolBarPos);
			}
			_toolBarPos = new ImageButton(_app.getApplicationContext(), R.drawable.toolbar_pos, 0);
			// The highlight follows the live or the playback flag, depending on the view's mode.
			if ( isShowPos() )
			{
				_toolBarPos.setBackgroundColor(_context.getResources().getColor(R.color.playbackTitleLine));
			} else {
				_toolBarPos.setBackgroundResource(0);
			}
				
			_toolBar.addView(_toolBarPos);
			_toolBarPos.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v)
				{
					if ( !Utils.isFastDoubleClick() && 
							_liveView.getDvr() != null && 
							_liveView.getDvr().getIP() != null && 
							_liveView.hasFirstImageShown() )
					{
						// The flag is read before toggling. Turning POS info on reuses info the
						// live view has already shown and fetches only on the first show; the flag
						// for the current mode is then inverted.
						boolean isShow = _liveView._isLive ? _app.getSettings().isShowLivePosInfo() : _app.getSettings().isShowPosInfo();

					    if ( isShow )
					    {	
					    	v.setBackgroundResource(0);
					    	_liveView.showHidePosInfo(false);
					    } 
					    else 
					    {
					    	v.setBackgroundColor(_context.getResources().getColor(R.color.playbackTitleLine));
					    	_liveView.resetLayout(false);
					    	
					    	if ( _liveView._posHasBeenShowed )
					    	{
					    		_liveView.showHidePosInfo(true);
					    	} else {
					    		startGetPosThread();
					    	}
					    }
					    if ( _liveView._isLive )
					     _app.getSettings().setIsShowLivePosInfo( !isShow );
					    else
						 _app.getSettings().setIsShowPosInfo( !isShow );
					}
				}});
    	}
		return _toolBar;
    }
	
	public boolean isVisible()
	{
		return _isVisible;
	}
	
	@SuppressLint("SimpleDateFormat")
	public void startGetPosThread()
	{
		// With no playback toolbar the query runs from now, shifted by the DVR's time difference,
		// to a far-future end, in yyyy-MM-dd HH:mm:ss format.
		if ( _playbackToolbar == null )
		{
			Calendar c = Calendar.getInstance();
			c.add(Calendar.MILLISECOND, (int)_liveView.getDvr().getTimeDifference());
			String timeCurrent = String.format( "%tY-%tm-%td %tH:%tM:%tS",
	    			c.getTime(), c.getTime(), c.getTime(), c.getTime(), c.getTime(), c.getTime() );
			
			_liveView.startGetPosInfoThread(timeCurrent, "2199-12-31 12:12:12");
		} else {
			// Playback takes its window from the time text shown on the live view.
			String timeRemote = _liveView._timeText.getText().toString();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String fromTime = timeRemote;
			String toTime = timeRemote;
			Date begin = new Date();
			try
			{
				// If the text is empty or fails to parse, both window ends stay equal to the raw
				// text.
				if ( !timeRemote.isEmpty() )
				{
					Date end = df.parse(timeRemote);
					long endTime = end.getTime();
					// Playback: the window takes the displayed second too (the DVR leaves out the
					// second that `to` names) and starts dwell-time seconds earlier. With a dwell
					// time of 30, a display of 10:00:30 gives 10:00:00 up to 10:00:31.
					begin.setTime(endTime - _app.getSettings().getDwelltime() * 1000);
					fromTime = df.format(begin);
					toTime = df.format(new Date(endTime + 1000));
				}
			} catch (ParseException e){}
			
			_liveView.startGetPosInfoThread(fromTime, toTime);
		}
	}
	
	public void clearPosinfo()
	{
		_liveView.clearPosinfo();
	}
	 
	/**
	 * Picks the live or the playback POS flag, so the two modes keep separate on/off states.
	 */
	public boolean isShowPos()
	{
		return _liveView._isLive ? _app.getSettings().isShowLivePosInfo() : _app.getSettings().isShowPosInfo(); 
	}
}
