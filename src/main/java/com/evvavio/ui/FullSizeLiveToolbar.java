/*
 * Builds the control strip along the bottom of a full-screen live camera view and manages the
 * pop-ups that open from it. The strip holds optional PTZ and DIO buttons, a playback button and a
 * shared toolbar, in a horizontally scrolling row. show() creates these views the first time and
 * lays them out again on every call. adjustUI() switches between the visible strip and a small
 * mode icon in the corner. The PTZ button opens a vertical menu of camera modes and preset
 * actions, and the preset actions open a numbered preset strip. _showMode, _ptzMenu, _presetMenu
 * and _isGo are shared by show(), doKeyDown(), adjustUI() and the click listeners, and each path
 * that opens one pop-up first closes the other.
 */
package com.evvavio.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.evvavio.common.NetInformation;
import com.evvavio.common.Utils;
import com.evvavio.common.VigilClientApp;
import com.evvavio.listener.DioButtonListener;
import com.evvavio.live.FullSizeLiveView;
import com.evvavio.live.FullSizeLiveViewActivity;
import com.evvavio.vigilclientview.R;

public class FullSizeLiveToolbar {

	/**
	 * Current PTZ mode, always one of the five constants below. It decides the icon on the PTZ
	 * button and on the corner flag, and only a PtzListener built with a mode changes it.
	 */
	public int _showMode = _SHOW_MODE_DIGITAL;
	private static final int _SHOW_MODE_DIGITAL = 1;
	private static final int _SHOW_MODE_DIRECTION = 2;
	private static final int _SHOW_MODE_ZOOM = 3;
	private static final int _SHOW_MODE_FOCUS = 4;
	private static final int _SHOW_MODE_IRIS = 5;
	/**
	 * _top and _bottom are the vertical bounds of every button inside the strip: from 0 to one
	 * toolbar height.
	 */
	private int _top = 0;
	private int _bottom = 0;
	private boolean _hasDio = false;
	/**
	 * When true, a preset click sends "goto"; when false, it sends "set". PtzListener sets it just
	 * before the preset strip opens.
	 */
	private boolean _isGo = true;
	private VigilClientApp _app = null;
	private FullSizeLiveViewActivity _mainActivity = null;
	private MainContainer _mainContainer = null;
	private FullSizeLiveView _liveView = null;
	private ImageButton _toolBarPTZ = null;
	private ImageButton _toolBarDio = null;
	private ImageButton _toolBarPlayback = null;
	private LinearLayout _ptzMenu = null;
	/**
	 * Corner icon showing the current PTZ mode. It is visible only while the strip is hidden.
	 */
	private ImageView _modeFlag = null;
	private HorizontalScrollView _presetMenu = null;
	public HorizontalScrollView _scrollToolBar = null;
	private FullSizeToolbar _fullSizeToolbar = null;
	private ToolbarLayout _commonToolbar = null;
	private ToolbarLayout _toolBarAll = null;
	
	public FullSizeLiveToolbar(VigilClientApp app, 
			                   FullSizeLiveViewActivity mainActivity,
			                   MainContainer mainContainer,
			                   FullSizeLiveView liveView)
	{
		_app = app;
		_mainActivity = mainActivity;
		_mainContainer = mainContainer;
		_liveView = liveView;
		// DIO support is read once here, so show() uses the camera's state at construction time.
		_hasDio = _liveView.getCamera().isDio();
		_top = 0;
		_bottom = _app.getToolBarHeight();
		// The flag is attached at once but kept invisible until adjustUI() finds the strip hidden.
		_modeFlag = new ImageView(_app.getApplicationContext());
		_mainContainer.addView(_modeFlag);
		_modeFlag.setVisibility(View.INVISIBLE);
	}
	
	@SuppressLint("NewApi")
	public void show() 
	{
		_modeFlag.setVisibility(View.INVISIBLE);
		// Views are built only on the first call; later calls reuse them and only recompute their
		// bounds.
		if (_toolBarAll == null)
		{
			_toolBarAll = new ToolbarLayout(_app.getApplicationContext());
			_toolBarAll.setBackgroundResource(R.drawable.ptz_menu1);
			_toolBarAll.setOrientation(LinearLayout.HORIZONTAL);
			
			_scrollToolBar = new HorizontalScrollView(_mainActivity);
			_mainContainer.addView(_scrollToolBar);
			_scrollToolBar.setHorizontalScrollBarEnabled(true);
			LayoutParams fillParent = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			_scrollToolBar.setLayoutParams(fillParent);
			_scrollToolBar.addView(_toolBarAll);
			_toolBarAll.layout(0, 0, _app.getScreenWidth(), _app.getToolBarHeight());
			// A touch on the strip closes whichever pop-up is open. Closing the preset strip also
			// restores the PTZ icon, which the preset entry had replaced. It returns false so that
			// scrolling still receives the touch.
			_scrollToolBar.setOnTouchListener(new OnTouchListener() 
    		{

				public boolean onTouch(View v, MotionEvent event) {
					if (_ptzMenu != null)
					{
						_mainContainer.removeView(_ptzMenu);
						_ptzMenu = null;
						
					}
					else if (_presetMenu != null)
					{
						hidePresetMenu();
						showPtzToolbar();
					}
					return false;
				}
    		});
		}
		
		_scrollToolBar.setVisibility(View.VISIBLE);
		// The strip takes the last toolbar-height row of the screen.
		_scrollToolBar.layout(0, _app.getScreenHeight() - _app.getToolBarHeight(), _app.getScreenWidth(), _app.getScreenHeight());
		// The five base slots are playback plus the four of the shared toolbar. PTZ, DIO and POS
		// add one, one and two more slots.
		int buttonNumber = 5;
		if (_liveView.getCamera().isPTZ())
		{
			buttonNumber ++;
			if (_toolBarPTZ == null)
			{
				_toolBarPTZ = new ImageButton(_app.getApplicationContext(), R.drawable.menu_ptz_digital, 0);
				_toolBarAll.addView(_toolBarPTZ);
			}
			showPtzToolbar();
			// The click listener is set again on every show() and replaces the earlier one.
			_toolBarPTZ.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					if (!Utils.isFastDoubleClick())
					{
						doPTZClick();
					}
				}
			});
		}
		// DIO needs both camera support and a non-free app.
		if (_hasDio && !_app.isFree())
		{
			buttonNumber ++;
			if (_toolBarDio == null)
			{
				_toolBarDio = new ImageButton(_app.getApplicationContext(), R.drawable.toolbar_dio, 0);
				_toolBarDio.setOnClickListener(new DioButtonListener(_app,
						_mainActivity, 
						_liveView.getCloudIndex(),
						_liveView.getDvrIndex(), _liveView.getCamera().getNumber()));
				_toolBarAll.addView(_toolBarDio);
			}
		}
		// Slots given to the shared toolbar; POS widens it by two.
		int fullSizeNumber = 4;
		if (_liveView.getCamera().isPos() && !_app.isFree())
		{
			buttonNumber += 2;
			fullSizeNumber += 2;
		}
		
		int cnt = 0;
		// offset is the width of one slot. With toolbar height 100 and 6 slots on a 1080-wide
		// screen, 1080 > 600, so offset = 180 and the row fills the screen. On a 480-wide screen,
		// offset stays 100 and the row is 600 wide, so it scrolls.
		int offset = _app.getToolBarHeight();
		_toolBarAll.layout(0, 0, _app.getToolBarHeight() * buttonNumber, _app.getToolBarHeight());
		
		if (_app.getScreenWidth() > _app.getToolBarHeight() * buttonNumber)
		{
			offset = _app.getScreenWidth() / buttonNumber;
			_toolBarAll.layout(0, 0, _app.getScreenWidth(), _app.getToolBarHeight());
		}
		
		// Buttons are placed left to right as PTZ, DIO, playback, then the shared toolbar. cnt
		// counts the slots used so far, and a button is skipped only when its field is still null.
		if (_toolBarPTZ != null)
		{
			_toolBarPTZ.layout(cnt * offset, _top, offset * (cnt + 1), _bottom);
			cnt ++;
		}
		if (_toolBarDio != null)
		{
			_toolBarDio.layout(cnt * offset, _top, offset * (cnt + 1), _bottom);
			cnt ++;
		}
		if (_toolBarPlayback == null)
		{
			_toolBarPlayback = new ImageButton(_app.getApplicationContext(), R.drawable.toolbar_playback, 0);
			_toolBarAll.addView(_toolBarPlayback);
			_toolBarPlayback.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// Ignored on a fast double click or while a period dialog is already showing.
					// Otherwise it builds network details from the live view's cloud and DVR
					// indices and its camera.
					if (!Utils.isFastDoubleClick() && !_app._isShowingSelectPeriodDialog)
					{
						NetInformation netInfo = new NetInformation();
						netInfo.setLiveViewNetInfo(_app, _liveView.getCloudIndex(), 
								                         _liveView.getDvrIndex(), _liveView.getCamera());
						_app.showSelectPeriodDialog(_mainActivity, netInfo, _liveView.getCloudIndex(), 
								                   _liveView.getDvrIndex());
						_app.getSettings()._liveView = _liveView;
					}
				}
			});
		}
		_toolBarPlayback.layout(cnt * offset, _top, offset * (cnt + 1), _bottom);
		cnt ++;
		if (_fullSizeToolbar == null)
		{
			_fullSizeToolbar = new FullSizeToolbar(_app, _mainActivity, _mainContainer, _liveView, null);
			_commonToolbar = _fullSizeToolbar.getToolbar();
			_toolBarAll.addView(_commonToolbar);
		}
		// The shared toolbar is told the slot width, then spans fullSizeNumber slots. With offset
		// 180, cnt 2 and 4 slots, it covers x = 360 to 1080.
		_fullSizeToolbar.adjustToolbar(offset);
		_commonToolbar.layout(offset * cnt, _top, offset * (cnt + fullSizeNumber), _bottom);
		cnt += fullSizeNumber;
	}
	
	/**
	 * Puts the icon for _showMode back on the PTZ button. This undoes the preset icon set by
	 * drawPresetMenu or PtzListener.
	 */
	private void showPtzToolbar()
	{
		if (_toolBarPTZ != null)
		{
			switch(_showMode)
			{
			case _SHOW_MODE_DIGITAL:
				_toolBarPTZ.setImageResource(R.drawable.menu_ptz_digital);
				break;
			case _SHOW_MODE_DIRECTION:
				_toolBarPTZ.setImageResource(R.drawable.menu_ptz_direction);
				break;
			case _SHOW_MODE_ZOOM:
				_toolBarPTZ.setImageResource(R.drawable.menu_ptz_zoom);
				break;
			case _SHOW_MODE_FOCUS:
				_toolBarPTZ.setImageResource(R.drawable.menu_ptz_focus);
				break;
			case _SHOW_MODE_IRIS:
				_toolBarPTZ.setImageResource(R.drawable.menu_ptz_iris);
				break;
			}
		}
	}
	
	/**
	 * Builds one toolbar-height square per preset, numbered 1 to maxPresetNums, in a scroll row
	 * one row above the strip. For example, 8 presets at height 100 give an 800-wide row. A
	 * non-zero iconId marks the PTZ button with the goto or set icon.
	 */
	private void drawPresetMenu(int iconId)
	{
		LinearLayout ll = new LinearLayout(_mainActivity);
		int layoutButtonRange = _app.getToolBarHeight();
		int maxPresetNums = _app.getSettings().getMaxPresetNums();
		ll.setOrientation(LinearLayout.HORIZONTAL);
		if (iconId != 0)
		{
			_toolBarPTZ.setImageResource(iconId);
		}
		ll.layout(0, 0, layoutButtonRange * maxPresetNums, layoutButtonRange);
		
		// The label is 60% of the toolbar height, so a height of 100 gives 60-pixel text.
		int textSize = (int)(_app.getToolBarHeight() * 0.6f);
		for (int i = 0; i < _app.getSettings().getMaxPresetNums(); i ++)
		{
			TextView tv = new TextView(_mainActivity);
		    tv.setTextColor(Color.WHITE);
		    // Labels are 1-based preset numbers, and the click handler parses the label back into
		    // the number sent, so the label must stay a plain integer.
		    final String str = String.valueOf(i + 1);
		    final SpannableString spannableString = new SpannableString(str);
		    spannableString.setSpan(new AbsoluteSizeSpan(textSize), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    tv.setText(spannableString);
		    tv.setGravity(Gravity.CENTER);
        	tv.setBackgroundResource(R.drawable.ptz_menu1);
		    tv.layout(layoutButtonRange * i, 0, layoutButtonRange * (i + 1), layoutButtonRange);
		    tv.setOnTouchListener(new OnTouchListener() 
		    {
		    	public boolean onTouch(View view, MotionEvent event) 
		    	{
		           	// Highlights the square while it is pressed or dragged and restores it on any
		           	// other action. It returns false so the click still fires.
		           	if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
		           	{
		           		view.setBackgroundColor(_mainActivity.getResources().getColor(R.color.playbackTitleLine));
		           	}
		           	else
		           	{
		           		view.setBackgroundResource(R.drawable.ptz_menu1);
		           	}
		        	return false;
		        }
		      });
    		tv.setOnClickListener(new View.OnClickListener() 
    		{    			
    			public void onClick(View v) 
    			{
    				if (!Utils.isFastDoubleClick())
    				{
	    				TextView tv = (TextView)v;
	    				int num = Integer.parseInt(tv.getText().toString());
	    				// After sending goto or set for the preset, the strip closes and the PTZ
	    				// icon returns to the mode icon.
	    				if (_isGo)
	    				{
	    					_liveView.sendPtzPresetCommand("name", "goto", num);
	    				}
	    				else
	    				{
	    					_liveView.sendPtzPresetCommand("name", "set", num);
	    				}
						hidePresetMenu();
						showPtzToolbar();
    				}
    			}
    		});	
		    ll.addView(tv);
		}
		
		final LayoutParams fillParent = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// The scroll view is created and attached only when no preset strip exists.
		if (_presetMenu == null)
		{
			_presetMenu = new HorizontalScrollView(_mainActivity);
			_presetMenu.setHorizontalScrollBarEnabled(false);
			_presetMenu.setLayoutParams(fillParent);
			_presetMenu.layout(0, _app.getScreenHeight() - _app.getToolBarHeight() * 2, 
                    _app.getScreenWidth(), _app.getScreenHeight() - _app.getToolBarHeight());
			_presetMenu.addView(ll);
			_mainContainer.addView(_presetMenu);
		}
	}
	
	/**
	 * Clears the children, detaches the view and nulls the field, so the next open builds a new
	 * strip.
	 */
	private void hidePresetMenu()
	{
		if (_presetMenu != null)
		{
			_presetMenu.removeAllViews();
			_mainContainer.removeView(_presetMenu);
			_presetMenu = null;
		}
	}
	
	/**
	 * Closes one layer per call in this order: the PTZ menu, then the preset strip, then the
	 * toolbar strip. It returns false when nothing was open, so the caller can handle the key
	 * itself.
	 */
	public boolean doKeyDown()
	{
		boolean handled = true;
		if (_ptzMenu != null)
		{
			_mainContainer.removeView(_ptzMenu);
			_ptzMenu = null;
		}
		else if (_presetMenu != null)
		{
			hidePresetMenu();
			showPtzToolbar();
		}
		else if (_scrollToolBar != null && _scrollToolBar.getVisibility() == View.VISIBLE)
		{
			_scrollToolBar.setVisibility(View.INVISIBLE);
			if (_fullSizeToolbar != null)
			{
				_fullSizeToolbar.showQuality(false);
			}
			// Now that the strip is hidden, adjustUI() shows the corner mode flag.
			adjustUI();
		}
		else
		{
			handled = false;
		}
		return handled;
	}
	
	@SuppressLint("NewApi")
	public void adjustUI()
	{
		// The offset is reset first and raised again only when the strip is visible.
		_liveView._timeTextOffset = 0; 
		if (_scrollToolBar != null && _scrollToolBar.getVisibility() == View.VISIBLE)
		{
			_modeFlag.setVisibility(View.INVISIBLE);
			_fullSizeToolbar.showQuality(false);
			
			show();
			_liveView._timeTextOffset = _app.getToolBarHeight(); 
		}
		else
		{
			_modeFlag.setVisibility(View.VISIBLE);
			_modeFlag.layout(_app.getScreenWidth() - _app.getToolBarHeight(), 
					_app.getScreenHeight() - _app.getToolBarHeight(),
					_app.getScreenWidth(), _app.getScreenHeight());
			switch(_showMode)
			{
			case _SHOW_MODE_DIGITAL:
				_modeFlag.setBackgroundResource(R.drawable.menu_ptz_digital);
				break;
			case _SHOW_MODE_DIRECTION:
				_modeFlag.setBackgroundResource(R.drawable.menu_ptz_direction);
				break;
			case _SHOW_MODE_ZOOM:
				_modeFlag.setBackgroundResource(R.drawable.menu_ptz_zoom);
				break;
			case _SHOW_MODE_FOCUS:
				_modeFlag.setBackgroundResource(R.drawable.menu_ptz_focus);
				break;
			case _SHOW_MODE_IRIS:
				_modeFlag.setBackgroundResource(R.drawable.menu_ptz_iris);
				break;
			}
		}
		
		// The live view adjusts itself only once its first image has been shown.
		if (_liveView.hasFirstImageShown())
		{
			_liveView.adjustUI(false);
		}
		
		// Both orientations get the same full-screen bounds.
		if (_app.getScreenHeight() > _app.getScreenWidth())
		{
			_liveView.layout(0, 0, _app.getScreenWidth(), _app.getScreenHeight());
			_liveView.getLiveView().layout(0, 0, _app.getScreenWidth(), _app.getScreenHeight());
		}
		else
		{
			_liveView.layout(0, 0, _app.getScreenWidth(), _app.getScreenHeight());
			_liveView.getLiveView().layout(0, 0, _app.getScreenWidth(), _app.getScreenHeight());
		}
		
		// Pop-ups are dropped because their bounds were computed for the previous layout.
		if (_ptzMenu != null)
		{
			_mainContainer.removeView(_ptzMenu);
			_ptzMenu = null;
		}
		if (_presetMenu != null)
		{
			_mainContainer.removeView(_presetMenu);
			_presetMenu = null;
		}
		
		_liveView.resetLayout(false);
	}
	
	/**
	 * Does nothing without a DVR address, a first image or PTZ support. Otherwise it closes the
	 * preset strip, closes the PTZ menu, or opens the PTZ menu, whichever applies first.
	 */
	private void doPTZClick()
	{
		if (_liveView.getDvr() == null ||_liveView.getDvr().getIP() == null)
		{
			return;
		}
		
		if (!_liveView.hasFirstImageShown())
		{
			return;
		}
		
		if (!_liveView.getCamera().isPTZ())
		{
			return;
		}
		
		_liveView.doFirstTouch();
		_liveView.sendPtzCommand("name");
		
		if (_presetMenu != null)
		{
			hidePresetMenu();
			showPtzToolbar();
		}
		else if (_ptzMenu != null)
		{
			_mainContainer.removeView(_ptzMenu);
			_ptzMenu = null;
			// Closing the menu outside digital mode also resets the live view layout.
			if (_showMode != _SHOW_MODE_DIGITAL)
			{
				_liveView.resetLayout(false);
			}
		}
		else
		{
			_ptzMenu = new LinearLayout(_mainActivity);
			_ptzMenu.setBackgroundResource(R.drawable.ptz_menu1);
			_mainContainer.addView(_ptzMenu);
			
			// w is the row height used for each entry in the menu column.
			int w = _app.getToolBarButtonWidth();
			int cnt = 0;
			// blank centres the column over the PTZ button: a 180-wide button with height 100
			// gives blank = 40.
			int blank = (_toolBarPTZ.getWidth() - _app.getToolBarHeight()) / 2;
			
			// The column runs from seven toolbar heights above the bottom of the screen down to
			// the top of the strip, which is six rows. These are the four modes other than the
			// current one, plus goto and set.
			_ptzMenu.layout(_toolBarPTZ.getLeft() + blank, _app.getScreenHeight() - _app.getToolBarHeight() * 7,
                                        _toolBarPTZ.getLeft() + blank + _app.getToolBarHeight(), _app.getScreenHeight() - _app.getToolBarHeight());
			
			// The current mode is left out, so the other mode entries pack into rows 0 to 3.
			if (_showMode != _SHOW_MODE_DIGITAL)
			{
				ImageButton digitalMode = new ImageButton(_mainActivity, R.drawable.menu_ptz_digital, 0);
				digitalMode.setImageResource(R.drawable.menu_ptz_digital);
				digitalMode.setOnClickListener(new PtzListener(_SHOW_MODE_DIGITAL, R.drawable.menu_ptz_digital));
				digitalMode.layout(0, w * cnt, _app.getToolBarHeight(), w * (cnt + 1));
				_ptzMenu.addView(digitalMode);
				cnt ++;
			}
			if (_showMode != _SHOW_MODE_DIRECTION)
			{
				ImageButton directionMode = new ImageButton(_mainActivity, R.drawable.menu_ptz_direction, 0);
				directionMode.setOnClickListener(new PtzListener(_SHOW_MODE_DIRECTION, R.drawable.menu_ptz_direction));
				directionMode.layout(0, w * cnt, _app.getToolBarHeight(), w * (cnt + 1));
				_ptzMenu.addView(directionMode);
				cnt ++;
			}
			if (_showMode != _SHOW_MODE_ZOOM)
			{
				ImageButton zoomMode = new ImageButton(_mainActivity, R.drawable.menu_ptz_zoom, 0);
				zoomMode.setOnClickListener(new PtzListener(_SHOW_MODE_ZOOM, R.drawable.menu_ptz_zoom));
				zoomMode.layout(0, w * cnt, _app.getToolBarHeight(), w * (cnt + 1));
				_ptzMenu.addView(zoomMode);
				cnt ++;
			}
			if (_showMode != _SHOW_MODE_FOCUS)
			{
				ImageButton focusMode = new ImageButton(_mainActivity, R.drawable.menu_ptz_focus, 0);
				focusMode.setOnClickListener(new PtzListener(_SHOW_MODE_FOCUS, R.drawable.menu_ptz_focus));
				focusMode.layout(0, w * cnt, _app.getToolBarHeight(), w * (cnt + 1));
				_ptzMenu.addView(focusMode);
				cnt ++;
			}
			if (_showMode != _SHOW_MODE_IRIS)
			{
				ImageButton irisMode = new ImageButton(_mainActivity, R.drawable.menu_ptz_iris, 0);
				irisMode.setOnClickListener(new PtzListener(_SHOW_MODE_IRIS, R.drawable.menu_ptz_iris));
				irisMode.layout(0, w * cnt, _app.getToolBarHeight(), w * (cnt + 1));
				_ptzMenu.addView(irisMode);
				cnt ++;
			}
			
			// The goto and set entries always take the last two rows, cnt and cnt + 1, where cnt
			// is 4 here.
			ImageButton gotoPreset = new ImageButton(_mainActivity, R.drawable.menu_ptz_gotopreset, 0);
			gotoPreset.setOnClickListener(new PtzListener(true, R.drawable.menu_ptz_gotopreset));
			ImageButton setPreset = new ImageButton(_mainActivity, R.drawable.menu_ptz_setpreset, 0);
			setPreset.setOnClickListener(new PtzListener(false, R.drawable.menu_ptz_setpreset));
			gotoPreset.layout(0, w * cnt, _app.getToolBarHeight(), w * (cnt + 1));
			setPreset.layout(0, w * (cnt + 1), _app.getToolBarHeight(), w * (1 + cnt + 1));
			_ptzMenu.addView(gotoPreset);
			_ptzMenu.addView(setPreset);
		}
	}
	
	/**
	 * Needs show() to have run first, because that is where _fullSizeToolbar is created.
	 */
	public void startLivePosThread()
	{
		_fullSizeToolbar.startGetPosThread();
	}
	
	/**
	 * Handles both the mode entries and the preset entries of the PTZ menu. _mode of -1 marks a
	 * preset entry.
	 */
	private class PtzListener implements View.OnClickListener
	{		
		private int _mode;
		private int _iconId;
		private boolean _isGoto = false;
		
		public PtzListener(int mode, int iconId)
		{
			_mode = mode;
			_iconId = iconId;
		}
		
		// mode -1 marks a preset (goto/set) entry instead of a PTZ mode
		public PtzListener(boolean isGo, int iconId)
		{
			_mode = -1;
			_isGoto = isGo;
			_iconId = iconId;
		}
		
		/**
		 * Any entry sends the PTZ command, resets the layout, puts its own icon on the PTZ button
		 * and closes the menu. A preset entry then records goto or set and opens or closes the
		 * preset strip. A mode entry stores its mode.
		 */
		public void onClick(View v) 
		{
        	if (!Utils.isFastDoubleClick())
        	{
	        	_liveView.sendPtzCommand("name");
	        	_liveView.resetLayout(false);
				_toolBarPTZ.setImageResource(_iconId);
				_mainContainer.removeView(_ptzMenu);
				_ptzMenu = null;
				if (_mode == -1)
				{
					_isGo = _isGoto;
					// The entry's icon is passed on, so the PTZ button keeps the goto or set icon
					// while the strip is open.
					if (_presetMenu == null)
					{
						drawPresetMenu(_iconId);
					}
					else
					{
						hidePresetMenu();
					}
				}
				else
				{
					_showMode = _mode;
				}
        	}
		}
	}
}
