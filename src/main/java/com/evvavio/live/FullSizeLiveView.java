/*
 * Shows a camera's full-size live image and turns touches into PTZ commands sent to the DVR over
 * HTTP. The toolbar's show mode picks the gesture handler. Digital mode passes touches to the
 * inherited full-size handling. Direction mode maps a finger's offset from the image centre to pan
 * and tilt while drawing a line overlay, and zoom, focus and iris modes map a two-finger pinch to
 * a signed speed while drawing a ring overlay. Each command runs on its own short-lived thread,
 * and a sending flag in the app settings stops a second gated command from starting until the
 * running one ends. The toolbar must be set before touch events arrive, since every touch reads
 * its show mode.
 */
package com.evvavio.live;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.evvavio.common.Base64;
import com.evvavio.common.VigilClientApp;
import com.evvavio.common.VigilDvr;
import com.evvavio.ui.FullSizeLiveToolbar;
import com.evvavio.vigilclientview.R;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FullSizeLiveView extends FullSizeView
{
	
	/**
	 * True until the first bitmap arrives; setImageBitmap uses it to fit the image, show the
	 * toolbar and possibly start the position thread, then clears it so this happens once.
	 */
	public boolean 					_isFirstTime = true;

	/**
	 * Set by the owning activity; PresetThread reads its resources for the toast text, so it must
	 * be non-null before a preset command finishes.
	 */
	public FullSizeLiveViewActivity _activity = null;

	private FullSizeLiveToolbar		_mainToolbar;
	private VigilClientApp						_app;
	/**
	 * _line is the direction overlay and _ring the zoom overlay; both use the MATRIX scale type so
	 * gestures can place them with an explicit transform.
	 */
	private ImageView				_line;
	private ImageView				_ring;
	/**
	 * Created on the constructing thread, so toasts posted from PresetThread are handled on that
	 * thread's looper.
	 */
	private FullSizeLiveViewHandler _hMainHandler;

	public void setToolbar(FullSizeLiveToolbar toolbar)
	{
		_mainToolbar = toolbar;
	}

	public FullSizeLiveView(VigilClientApp app, 
		Context context, 
		FullSizeLiveToolbar mainToolbar)
	{
		super(app, context, true);
   		_app = app;
   		_mainToolbar = mainToolbar;
		_line= new ImageView(context);
		_ring= new ImageView(context);
		_hasMoved = false;
		_hMainHandler = new FullSizeLiveViewHandler();
		_line.layout(0, 0, _app.getScreenHeightMax(), _app.getScreenHeightMax());
		_ring.layout(0, 0, _app.getScreenHeightMax(), _app.getScreenHeightMax());
		_line.setScaleType(ImageView.ScaleType.MATRIX);
		_ring.setScaleType(ImageView.ScaleType.MATRIX);
   		addView(_ring);
   		addView(_line);

		// Digital mode returns whatever the inherited handler returns; every other mode consumes
		// the event by returning true.
		setOnTouchListener(new OnTouchListener()
   		{
   			@Override
			public boolean onTouch(View v, MotionEvent event)
   			{
				switch(_mainToolbar._showMode)
				{
					case _SHOW_MODE_DIGITAL:

						switch (event.getAction() & MotionEvent.ACTION_MASK)
						{
							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_POINTER_UP:
								// A plain tap brings the toolbar back: no drag, no scroll toolbar
								// showing and a first frame already on screen.
								if (	(_mainToolbar._scrollToolBar == null ||
										_mainToolbar._scrollToolBar.getVisibility() == View.INVISIBLE) &&
										!_hasMoved &&
										hasFirstImageShown())
								{
									_mainToolbar.show();
									_mainToolbar.adjustUI();
								}
								break;
						}
						return onFullSizeTouch(event);

					case _SHOW_MODE_DIRECTION:
						doDirectionMode(event);
						break;

					case _SHOW_MODE_ZOOM:
					case _SHOW_MODE_FOCUS:
					case _SHOW_MODE_IRIS:
						doZoomMode(event);
						break;
				}
   				return true;
			}
		});
   	}

	@SuppressLint("NewApi")
	public void setImageBitmap(Bitmap bmp)
	{
		super.setImageBitmap(bmp);
		// The image matrix is recomputed only on the first frame or when the frame size changes,
		// so steady frames keep the current fit.
		if (_isFirstTime || _imageSizeChanged)
		{
			getLiveView().setImageMatrix(getMatrix(_app.isVertical(), _hasToolbar, bmp));
			if (_isFirstTime)
			{
				_mainToolbar.show();
    			if (_app.getSettings().isShowLivePosInfo() &&
    				!_app.isFree() &&
    				getCamera().isPos())
    			{
    				_mainToolbar.startLivePosThread();
    			}
			}
			if (_imageSizeChanged)
			{
				resetLayout(_hasToolbar);
			}
			_isFirstTime = false;
		}
		// Overlays are laid out to the largest screen dimension and given an all-zero matrix on
		// every frame, which leaves the drawables no visible area until a gesture sets a real
		// transform.
		_line.layout(0, 0, _app.getScreenHeightMax(), _app.getScreenHeightMax());
		_line.setImageResource(R.drawable.ptz_line);
		_ring.layout(0, 0, _app.getScreenHeightMax(), _app.getScreenHeightMax());
		_ring.setImageResource(R.drawable.ptz_ring);
		Matrix matrixTmp = new Matrix();
		matrixTmp.setValues(new float[]
		{0,  0, 	0, 
		0,  0,  	0, 
		0,  0,  	0});
		_line.setImageMatrix(matrixTmp);
		_ring.setImageMatrix(matrixTmp);
	}

	public ImageView getRing()
	{
		return _ring;
	}

	public ImageView getLine()
	{
		return _line;
	}

	private static final int _SHOW_MODE_DIGITAL 	= 1;
	private static final int _SHOW_MODE_DIRECTION 	= 2;
	private static final int _SHOW_MODE_ZOOM 	  	= 3;
	private static final int _SHOW_MODE_FOCUS 	  	= 4;
	private static final int _SHOW_MODE_IRIS 	  	= 5;

	/**
	 * Pan and tilt are clamped to -100..100; zoom, iris and focus pass through unchanged. While
	 * the settings flag shows a command in flight the call is dropped, and the thread clears the
	 * flag when it ends, including after a failed request.
	 */
	public void sendPtzCommand(String threadName, int pan, int tilt, int zoom, int iris, int focus)
	{
		if (!_app.getSettings().isSendingPtzCommand())
		{
			_app.getSettings().setSendingPtzCommand(true);
			if (pan > 100)
			{
				pan = 100;
			}
			if (pan < -100)
			{
				pan = -100;
			}			
			if (tilt > 100)
			{
				tilt = 100;
			}
			if (tilt < -100)
			{
				tilt = -100;
			}
			PTZThread ptzThread = 
			new PTZThread(threadName,	pan, tilt, zoom,	iris, focus);
			ptzThread.start();
		}
	}

	public void sendPtzPresetCommand(String threadName, String command, int presetID)
	{
		if (!_app.getSettings().isSendingPtzCommand())
		{
			_app.getSettings().setSendingPtzCommand(true);
			PresetThread presetThread = 
			new PresetThread(threadName, command, presetID);
			presetThread.start();
		}
	}

	/**
	 * Sends an all-zero command that stops motion; it skips the in-flight flag check, so a stop is
	 * not dropped while another command runs.
	 */
	public void sendPtzCommand(String name)
	{
		PTZThread ptzThread = new PTZThread(name, 0, 0, 0, 0, 0);
		ptzThread.start();
	}

	/**
	 * Clamps the touch to the image bounds, then scales its offset from the centre to -20..20.
	 * Example: centre y 400, bottom 800, touch y 200 gives (200-400)/400*20 = -10, negated to tilt
	 * 10, so touches above the centre give positive tilt; a touch on the right edge gives pan 20.
	 */
	private void sendPtzCommand(float x, float y)
	{
	   	if (x < getFullSizeLeft())
	   	{
	   		x = getFullSizeLeft();
	   	}
	   	if (x > getFullSizeRight())
	   	{
	   		x = getFullSizeRight();
	   	}
	   	if (y < getFullSizeTop())
	   	{
	   		y = getFullSizeTop();
	   	}
	   	if (y > getFullSizeBottom())
	   	{
	   		y = getFullSizeBottom();
	   	}
		int pan,tilt;
		pan = (int)((x - _centerPoint.x) / ((float)getFullSizeRight() - _centerPoint.x) * 20); // range:-20 ~ 20
        tilt= -(int)((y - _centerPoint.y) / ((float)getFullSizeBottom() - _centerPoint.y) * 20);
		sendPtzCommand("name", pan, tilt, 0, 0, 0);
	}

	private void doDirectionMode(MotionEvent event)
	{
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				// Down starts a drag: the line overlay is reset to the identity matrix and the
				// start point recorded.
				doFirstTouch();
				getLine().setImageMatrix(new Matrix());
				_hasMoved = false;
				_startPoint.set((int) event.getX(0), (int) event.getY(0));
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// Releasing clears the flag and sends a stop, then hides the line; a tap without a
				// drag also reopens the toolbar.
				_app.getSettings().setSendingPtzCommand(false);
				sendPtzCommand("name");
				Matrix matrixTmp = new Matrix();
				matrixTmp.setValues(new float[]
				{0,  0, 0, 
				0,  0,  0, 
				0,  0,  0});
				getLine().setImageMatrix(matrixTmp);
				if ((_mainToolbar._scrollToolBar == null ||
					_mainToolbar._scrollToolBar.getVisibility() == View.INVISIBLE) &&
					!_hasMoved)
				{
					_mainToolbar.show();
					_mainToolbar.adjustUI();
				}
				break;

			case MotionEvent.ACTION_MOVE:
				// The spacing is compared with 10 pixels to tell a drag from a tap.
				float newDist = spacing(event);
				if (newDist > 10f)
				{
					_hasMoved = true;
				}	   				
				sendPtzCommand(event.getX(), event.getY());
				matrixTmp = new Matrix();
				// The line is stretched along x by the finger's distance from the centre over
				// density*10, moved to the centre, then rotated to point at the finger.
				matrixTmp.setScale(distance(_centerPoint, 
					new Point((int) event.getX(), (int) event.getY())) / 
					(_app.getDensity() * 10),
					1);
				matrixTmp.postTranslate(_centerPoint.x, _centerPoint.y);
				// atan only covers -90..90 degrees, so touches left of the centre add 180 to turn
				// the line into the left half.
				float degree = (float) (Math.atan((event.getY() - _centerPoint.y) / 
					(event.getX() - _centerPoint.x)) / Math.PI * 180);
				if (event.getX() < _centerPoint.x)
				{
					degree = degree + 180;
				}
				matrixTmp.postRotate(degree, _centerPoint.x, _centerPoint.y);
				getLine().setImageMatrix(matrixTmp);
				break;
		}
	}

	private void doZoomMode(MotionEvent event)
	{
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				_hasMoved = false;
				_startPoint.set((int) event.getX(0), (int) event.getY(0));
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				sendPtzCommand("name");
				Matrix matrixTmp = new Matrix();
				matrixTmp.setValues(new float[]
				{0,  0, 0, 
				0,  0,  0, 
				0,  0,  0});
				getRing().setImageMatrix(matrixTmp);
				if ((_mainToolbar._scrollToolBar == null ||
					_mainToolbar._scrollToolBar.getVisibility() == View.INVISIBLE) &&
					!_hasMoved)
				{
					_mainToolbar.show();
					_mainToolbar.adjustUI();
				}
				break;

			// A second finger starts the pinch: the image matrix and centre are refreshed, the
			// ring is hidden and the starting finger spacing is stored in _oldDist.
			case MotionEvent.ACTION_POINTER_DOWN:
				_matrix.set(getMatrix(_app.isVertical(), _hasToolbar, getCurrentImage()));
		   		_centerPoint.x = getFullSizeLeft() + (getFullSizeRight() - getFullSizeLeft()) / 2;
		   		_centerPoint.y = getFullSizeTop()  + (getFullSizeBottom()- getFullSizeTop())  / 2;
				matrixTmp = new Matrix();
				matrixTmp.setValues(new float[]
				{0,  0, 0, 
				0,  0,  0, 
				0,  0,  0});
				getRing().setImageMatrix(matrixTmp);
				_oldDist = spacing(event);
				break;

			case MotionEvent.ACTION_MOVE:
				if (event.getPointerCount() >= 2)
				{
					float newDist = spacing(event);
					if (newDist > 10f)
					{
						float		ringScale;
						_hasMoved = true;
						int x1, y1, x2, y2;
						float r1, r2;
						x1 = (int)event.getX(0);
						y1 = (int)event.getY(0);
						r1 = distance(new Point(x1, y1), _centerPoint);						
						x2 = (int)event.getX(1);
						y2 = (int)event.getY(1);
						r2 = distance(new Point(x2, y2), _centerPoint);						
						int width = getRing().getDrawable().getMinimumWidth();
						// The ring scale is the summed finger distances from the centre over the
						// drawable width, so the ring's diameter follows the fingers; it is first
						// centred, then scaled about the centre.
						ringScale = (r1 + r2) / width;
						matrixTmp = new Matrix();

						matrixTmp.setTranslate(
							_centerPoint.x - (width / 2),
							_centerPoint.y - (width / 2));

						matrixTmp.postScale(ringScale, ringScale,
							_centerPoint.x,
							_centerPoint.y);

						getRing().setImageMatrix(matrixTmp);
						// The ratio is at least 1, is multiplied by 10 and capped at 100, and
						// becomes negative when the fingers close. Example: _oldDist 150 and
						// newDist 100 give 1.5, so 15, then -15; a tenfold spread or more hits the
						// cap.
						float scale = newDist / _oldDist;
						if (_oldDist > newDist)
						{
							scale = _oldDist / newDist;
						}
						scale *= 10.0f;
						if (scale > 100.0f)  // range 100.0f
						{
							scale = 100.0f;
						}
						int zoom=0 ,iris=0, focus=0;
						// Only the value for the current mode is set; the other two stay 0.
						switch(_mainToolbar._showMode)
						{
							case _SHOW_MODE_ZOOM:
								zoom = (int) scale;
								break;

							case _SHOW_MODE_FOCUS:
								focus = (int) scale;
								break;

							case _SHOW_MODE_IRIS:
								iris = (int) scale;
								break;

							default:
								break;
						}
						if (newDist < _oldDist)
						{
							zoom *= -1;
							iris *= -1;
							focus *= -1;
						}
						sendPtzCommand("name", 0, 0, zoom, iris, focus);
					}
				}
				break;
    	}
	}

	public void show264Image()
	{
		showImage(true);
	}
	
	/**
	 * Puts the string from a message whose what is 0 into the time text; other message codes are
	 * ignored.
	 */
	@SuppressLint("HandlerLeak")
	private class LiveViewHandler extends Handler
	{
		@SuppressLint("ResourceAsColor")
		public void handleMessage(Message msg)
		{
			if (msg.what == 0)
			{
				_timeText.setText((String)msg.obj);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private class FullSizeLiveViewHandler extends Handler
	{
		@SuppressLint("ResourceAsColor")
		public void handleMessage(Message msg)
		{
			_app.ToastMessage((String)msg.obj);
		}
	}	

	/**
	 * run is overridden, so the thread makes one request and ends without running a message loop.
	 */
	class PresetThread extends HandlerThread
	{
		private int    _presetID  = 0;
		private String _command   = "";

		public PresetThread(String name,
					String command,
					int presetID)
		{
			super(name);
			_presetID = presetID;
			_command = command;
		}

		public void run()
		{
			try
			{
				// The command text is placed right before "preset=", so "goto" with preset 5 gives
				// the parameter "&gotopreset=5".
				VigilDvr dvr = getDvr();
				// Each command thread keeps its own URL and request, so overlapping threads don't
				// send or abort each other's.
    			String urldisplay = "http://" + dvr.getIP() + ":" + 
					dvr.getPort() + "/ptz?camera=" + 
					getCamera().getNumber() + "&" + _command + "preset=" + _presetID;
        		// The destination MAC and port are appended only when both are non-null and
        		// non-empty.
        		if (dvr.getDstMac() != null &&
        			!dvr.getDstMac().isEmpty() &&
        			dvr.getDstPort() != null &&
        			!dvr.getDstPort().isEmpty())
        		{
            		urldisplay += "&dstmac=" + dvr.getDstMac() + "&dstport=" + 
						dvr.getDstPort();
				}
				HttpGet httpRequest = new HttpGet(urldisplay);
				String userName=dvr.getUserName();
				String password=dvr.getPassword();
				// A Basic Authorization header is added when either the user name or the password
				// is non-empty.
				if(!userName.equals("")||!password.equals(""))
				{
					String userNamePassword=userName+":"+password;
					String encoding=Base64.encode(userNamePassword).trim();
					httpRequest.addHeader("Authorization", "Basic "+encoding);
				}
				DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
				// The response is not read; the request is aborted and the connection manager shut
				// down right after execute.
				defaultHttpClient.execute(httpRequest);
				httpRequest.abort();
				defaultHttpClient.getConnectionManager().shutdown();
				Message toMain = new Message();
				// Any command other than "goto" gets the preset-set toast text.
				if (_command.equals("goto"))
				{
					toMain.obj = _activity.getResources().getString(R.string.messagePresetGoto) +
						"  " + _presetID;
				}
				else
				{
					toMain.obj = _activity.getResources().getString(R.string.messagePresetSet) +
						"  " + _presetID;
				}
    			_hMainHandler.sendMessage(toMain);
			}
			catch (Exception e)
			{
			}

			// Reached after success or any caught Exception, so the gate reopens for the next
			// command.
			_app.getSettings().setSendingPtzCommand(false);
		}
	};

	/**
	 * Carries one pan, tilt, zoom, iris and focus request; the values go into the URL as given.
	 */
	class PTZThread extends HandlerThread
	{
		private int    _pan  = 0;
		private int    _tilt = 0;                  
		private int    _zoom = 0;                  
		private int    _iris = 0;                  
		private int    _focus= 0;                  

		public PTZThread(String name,
					int pan,
					int tilt,
					int zoom,
					int iris,
					int focus)
		{
			super(name);
			_pan   = pan;
			_tilt  = tilt;
			_zoom  = zoom;
			_iris  = iris;
			_focus = focus;
		}

		public void run()
		{
			try
			{
				VigilDvr dvr = getDvr();
    			String urldisplay = "http://" + dvr.getIP() + ":" + 
					dvr.getPort() + "/ptz?camera=" + 
					getCamera().getNumber() + "&pan=" + _pan + "&tilt=" + _tilt + "&zoom=" + _zoom +
					"&iris=" + _iris + "&focus=" + _focus;
        		if (dvr.getDstMac() != null &&
        			!dvr.getDstMac().isEmpty() &&
        			dvr.getDstPort() != null &&
        			!dvr.getDstPort().isEmpty())
        		{
            		urldisplay += "&dstmac=" + dvr.getDstMac() + "&dstport=" + dvr.getDstPort();
				}
				HttpGet httpRequest = new HttpGet(urldisplay);
				String userName=dvr.getUserName();
				String password=dvr.getPassword();
				if(!userName.equals("")||!password.equals(""))
				{
					String userNamePassword=userName+":"+password;
					String encoding=Base64.encode(userNamePassword).trim();
					httpRequest.addHeader("Authorization", "Basic "+encoding);
				}
				DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
				defaultHttpClient.execute(httpRequest);
				httpRequest.abort();
				defaultHttpClient.getConnectionManager().shutdown();
			}
			catch (Exception e)
			{
			}
			_app.getSettings().setSendingPtzCommand(false);
		}
	};
}
