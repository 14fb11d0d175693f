/*
 * Handles the system broadcast sent when system dialogs close, and reacts only when its reason
 * extra is the home key. On a home press it sets the app's quit flag, saves the current live view,
 * settings and POS settings, and starts a repeating one-minute timer. Each timer tick posts an
 * empty message to a handler. If the quit flag has been cleared by then, the handler cancels the
 * timer; otherwise it finishes the activity held in _context and exits the process. The timer, its
 * task and the handler are shared between onReceive and the handler, so a later home press
 * replaces any pending countdown.
 */
package com.evvavio.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.evvavio.live.FullSizeLiveViewActivity;
import com.evvavio.live.LayoutSettingsActivity;
import com.evvavio.live.MainActivity;
import com.evvavio.setting.DatabaseHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Class:HomeKeyEventBroadCastReceiver
 * 
 * Overview:A broadcast receiver proxy
 * 
 */
public class HomeKeyEventBroadCastReceiver extends BroadcastReceiver 
{ 
	static final String SYSTEM_REASON = "reason";
	static final String SYSTEM_HOME_KEY = "homekey";
	static final String SYSTEM_RECENT_APPS = "recentapps";
	private DatabaseHelper _helper = null; 
	private VigilClientApp _app = null;
	public Context _context = null;
	private Timer _timer = null;
	private TimerTask _timerTask = null;
	private Handler _hMainHandler = null;
	public  HomeKeyEventBroadCastReceiver(VigilClientApp app, Context ctx)
	{
		_app = app;
		_context = ctx;
		// The no-argument Handler binds to the looper of the thread running this constructor, so
		// the quit work below runs on that thread rather than on the timer's thread.
		_hMainHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				//stop the timer job
				if(!_app.getSettings()._toQuit)
				{
					if (_timerTask != null)
					{
						_timerTask.cancel();
						_timerTask = null;
					}
					if (_timer != null)
					{
						_timer.cancel();
						_timer.purge();
						_timer = null;
					}
					return;
				}
				else
				{
					_app._isRunThread = false;
					
					// Only the three activity types checked here are finished; any other context
					// is left as is before the process exits.
					if(_context instanceof MainActivity){
						//stop the Thread
						((MainActivity)_context).stopShowImageThread(true);
						((MainActivity)_context).finish();
					}
					if(_context instanceof FullSizeLiveViewActivity)
					{
						((FullSizeLiveViewActivity)_context).clearImage();
						((FullSizeLiveViewActivity)_context).finish();
					}
					if(_context instanceof LayoutSettingsActivity)
					{
						((LayoutSettingsActivity)_context).finish();
					}
					// The back key is sent to the playback dialog until settings no longer report
					// playback showing; with no dialog there is nothing to close, so the loop
					// stops.
					while (_app.getSettings().isShowingPlayback())
					{
						if (_app._playbackDialog != null)
							_app._playbackDialog.onKeyDown(KeyEvent.KEYCODE_BACK, null);
						else
							break;
					}
					System.exit(0);
				}
			}
		};
	}
	@Override 
	public void onReceive(Context context, Intent intent) { 
		String action = intent.getAction(); 
		if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) { 
			String reason = intent.getStringExtra(SYSTEM_REASON); 
			if (reason != null) { 
				if (reason.equals(SYSTEM_HOME_KEY)) { 
					_app.getSettings()._toQuit = true;
					_helper = new DatabaseHelper(_app, _app.getApplicationContext());
					_helper.saveCurrentLiveView();
					_helper.saveSettingInfo();
					_helper.savePosSettingInfo();
					startQuitTimer();
				} 
				else if (reason.equals(SYSTEM_RECENT_APPS)) { 

				} 
			} 
		} 
	} 

	private  void startQuitTimer()
	{
		// Milliseconds: the first tick comes 60 s after the home press, then every 60 s until
		// cancelled or the process exits.
		int period = 60000;
		// Any earlier countdown is cancelled first, so each home press restarts the full 60 s and
		// only one timer is ever pending.
		if(_timerTask != null)
		{
			_timerTask.cancel();
			_timerTask = null;
		}
		if (_timer != null)
		{
			_timer.cancel();
			_timer.purge();
			_timer = null;
		}
		_timer = new Timer();  
		_timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				// The message carries no data; the handler decides what to do from the quit flag
				// alone.
				Message toMain = new Message();
				_hMainHandler.sendMessage(toMain);
			}
		};
		_timer.schedule(_timerTask, period, period);
	}
}
