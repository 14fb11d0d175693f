/*
 * Hosts the full-size live view for one camera, picked by an intent extra that indexes the app's
 * network-info list. onCreate builds the view before the toolbar, since the toolbar takes the view
 * as an argument, then hands the toolbar back with setToolbar before starting the image stream.
 * The Back key, unless the toolbar consumes it, stops a PTZ camera, clears the view, returns to
 * MainActivity and unregisters the home-key receiver registered in onCreate.
 */
package com.evvavio.live;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.evvavio.common.Camera;
import com.evvavio.common.HomeKeyEventBroadCastReceiver;
import com.evvavio.common.NetInformation;
import com.evvavio.common.VigilClientApp;
import com.evvavio.ui.FullSizeLiveToolbar;
import com.evvavio.ui.MainContainer;
import com.evvavio.vigilclientview.R;

public class FullSizeLiveViewActivity extends Activity
{
	
	@SuppressWarnings("unused")
	private int							_netInfoVectorIndex = 0;
	private MainContainer				_mainContainer = null;
	private LinearLayout 				_linearLayout = null;
	private VigilClientApp 						_app = null;
	private FullSizeLiveView			_liveView = null;
	private FullSizeLiveToolbar			_mainToolbar = null;
	private HomeKeyEventBroadCastReceiver _receiver =null;

	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState)
	{
    	super.onCreate(savedInstanceState);

    	_app = (VigilClientApp) getApplicationContext();
    	_app.initialize(this);

    	if (_app.getSettings().isFullScreen())
    	{
    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}

		// Listens for ACTION_CLOSE_SYSTEM_DIALOGS; it is unregistered on Back.
		_receiver = new HomeKeyEventBroadCastReceiver(_app, this);
    	registerReceiver(_receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)); 

    	_linearLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.main, null);
    	_mainContainer = (MainContainer)_linearLayout.findViewById(R.id.cLayout);
    	_mainContainer.setBackgroundColor(Color.GRAY);

    	// _mainToolbar is still null here; setToolbar below supplies it before the image stream
    	// starts.
    	_liveView = new FullSizeLiveView(_app, this, _mainToolbar);
    	_liveView.setFullSize(true);
		_liveView._activity = this;
		_liveView._hasToolbar = false;

        Bundle bundle = getIntent().getExtras();
		// Both extras must be present; NetInfoVectorIndex selects the cloud index, DVR index and
		// camera.
		String indexKey = bundle.getString("LiveViewIndex");
		_netInfoVectorIndex = bundle.getInt("NetInfoVectorIndex");
		Camera camera = _app.getSettings().getNetInfoVector().get(_netInfoVectorIndex).getCamera();
		_liveView.setIndexKey(indexKey);
		_liveView.setNetInfo(
			_app.getSettings().getNetInfoVector().get(_netInfoVectorIndex).getCloudIndex(),
			_app.getSettings().getNetInfoVector().get(_netInfoVectorIndex).getDvrIndex(),
			camera);
		if(_app.getScreenHeight() > _app.getScreenWidth())
		{
			_liveView.layout(0, 0, _app.getScreenWidth(), _app.getScreenHeight());
		}
		else
		{
			_liveView.layout(0, 0, _app.getScreenWidth(), _app.getScreenHeight());
		}
		// This replaces the key taken from the intent, so the view keeps the key FullSize.
		_liveView.setIndexKey("FullSize");        		   
		_mainContainer.addView(_liveView);

    	_mainToolbar = new FullSizeLiveToolbar(_app, this, _mainContainer, _liveView);
    	_liveView.setToolbar(_mainToolbar);
		_liveView.show264Image();
		// Offsets the time text by the toolbar height.
		_liveView._timeTextOffset = _app.getToolBarHeight();
		_liveView.adjustUI(false);
    	
    	setContentView(_linearLayout);
	}

	/**
	 * Stops frames, drops the HTTP thread reference and shows the disconnect message;
	 * restartShowImageThread turns frames back on.
	 */
	public void stopShowImage() 
	{
		_liveView.setShowImage(false);
		_liveView._httpThread = null;
		_liveView.showSignalLossText(true, R.string.messageDisconnect);
	}
	
	public void restartShowImageThread()
	{
		_liveView.setShowImage(true);
		_liveView.showImage(true);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        boolean bValue = true;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				// If the toolbar handles Back, the event is consumed and the activity stays.
				if (_mainToolbar.doKeyDown())
	            	return bValue;
				
				if(_liveView.getDvr()!=null && _liveView.getCamera() !=null)
				{
					if (_liveView.getCamera().isPTZ())
			    	{
						// Sends the all-zero stop so a moving PTZ camera halts before leaving.
						_liveView.sendPtzCommand("name");
			    	}
				}
				_liveView.clear();

		   		Intent intent = new Intent(this, MainActivity.class);
		        Bundle bundle = new Bundle();
	        	intent.putExtras(bundle);
	        	startActivity(intent);
	        
        		unregisterReceiver(_receiver);
        		_liveView.setShowImage(false);
				finish();
   				break;

			default:
				bValue = super.onKeyDown(keyCode, event);
				break;
		}

		return bValue;
	}
	public void clearImage()
	{
		_liveView.clear();
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
    	// Screen metrics are re-read after a configuration change so the toolbar and any playback
    	// dialog can re-fit.
    	_app.initialize(this);
    	_mainToolbar.adjustUI();
		if (_app._playbackDialog != null)
		{
			_app._playbackDialog.adjustUI();
		}
    }
	
	@Override
	protected void onDestroy()
	{
		_liveView.clear();
		super.onDestroy();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// Clears the quit flag each time the activity returns to the foreground.
		_app.getSettings()._toQuit = false;

	}
}
