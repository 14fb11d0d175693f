package com.evvavio.playback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.evvavio.common.Base64;
import com.evvavio.common.NetInformation;
import com.evvavio.common.VigilClientApp;
import com.evvavio.common.VigilDvr;
import com.evvavio.live.FullSizeView;
import com.evvavio.live.LiveView;
import com.evvavio.ui.MainContainer;
import com.evvavio.vigilclientview.R;

import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Class:PlaybackDialog
 * 
 * Overview:The playback screen of one DVR session: the recorded frames in a FullSizeView, the live
 * picture of the same camera in a corner, and the PlaybackToolbar, which steers the fields below.
 * Each frame is one request, /playback?cmd=getframe&session=S&frame=N, answered with the frame's
 * JPEG and its recorded time in the Frame-Time header; cmd=endsession closes the session.
 */
public class PlaybackDialog extends Dialog
{
	public int _startFrame = 1;
	public int _endFrame = 1;
	public int _step = 1;
	public int _toPlayFrame = 0;
	public boolean _isPlaying = false;
	public boolean _isChanged = false;

	/** Recorded frames are one second apart; 1X plays them at that pace. */
	private static final int FRAME_INTERVAL = 1000;

	private Context _context;
	private VigilClientApp _app;
	private NetInformation _netInfo;
	private int _session;
	private MainContainer _mainContainer;
	private FullSizeView _playbackView;
	private LiveView _liveView;
	private PlaybackToolbar _toolbar;
	private volatile int _generation = 0;
	private boolean _hasShownFrame = false;
	private Handler _handler;

	@SuppressLint("HandlerLeak")
	public PlaybackDialog(Context context, NetInformation netInfo, int session, int total, int frameNum, String idx)
	{
		super(context, R.style.Transparent1);
		_context = context;
		_netInfo = netInfo;
		_session = session;
		_app = (VigilClientApp) context.getApplicationContext();
		_app.initialize((Activity) context);
		if (_app.getSettings().isFullScreen())
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		_mainContainer = new MainContainer(context);
		_mainContainer.setBackgroundColor(Color.BLACK);
		_playbackView = new FullSizeView(_app, context, false);
		_playbackView.setFullSize(true);
		_playbackView.setNetInfo(netInfo.getCloudIndex(), netInfo.getDvrIndex(), netInfo.getCamera());
		_mainContainer.addView(_playbackView);

		// The live picture is not stopped by the playback flag that stops the other live views.
		_liveView = new LiveView(_app, context, false, false);
		_liveView.setIndexKey("Live");
		_liveView.setNetInfo(netInfo.getCloudIndex(), netInfo.getDvrIndex(), netInfo.getCamera());
		_liveView.setBackgroundResource(R.drawable.viewnoimage);
		_mainContainer.addView(_liveView);

		_toolbar = new PlaybackToolbar(context, this, _mainContainer, _playbackView, _liveView, total);
		setContentView(_mainContainer);

		_handler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.arg2 != _generation && msg.what != R.string.messagePlaybackExpired)
				{
					return;
				}
				if (msg.what == 0)
				{
					showFrame(msg.arg1, (Object[]) msg.obj);
				}
				else
				{
					_isPlaying = false;
					_toolbar.showPauseStatus();
					_app.ToastMessage(msg.what);
				}
			}
		};

		adjustUI();
		_startFrame = frameNum > 0 ? frameNum : 1;
		_endFrame = _startFrame;
		_toPlayFrame = _startFrame;
		_isPlaying = true;
		startPlaybackThread(0);
	}

	private void showFrame(int frame, Object[] picture)
	{
		_playbackView.setImageBitmap((Bitmap) picture[0]);
		_playbackView._timeText.setText((String) picture[1]);
		if (!_hasShownFrame)
		{
			_hasShownFrame = true;
			_playbackView.adjustUI(_toolbar._toolBar != null);
			_playbackView.resetLayout(_toolbar._toolBar != null);
			// A POS camera's POS button starts lit: its transactions come up with the first frame.
			if (_netInfo.getCamera().isPos() && !_app.isFree())
			{
				_toolbar.startPlaybackPosThread();
			}
		}
		_toolbar._currentIndex = frame;
		_toolbar.showProgress();
	}

	/**
	 * Lays the screen out for the current orientation.
	 */
	public void adjustUI()
	{
		_app.initialize((Activity) _context);
		int width = _app.getScreenWidth();
		int height = _app.getScreenHeight();
		_mainContainer.layout(0, 0, width, height);
		_playbackView.layout(0, 0, width, height);
		_playbackView.getLiveView().layout(0, 0, width, height);
		_liveView.layout(width * 2 / 3, height / 3, width, height / 3 + height / 3);
		// The Live button only shows or hides it, so its images keep coming either way.
		_liveView.setVisibility(_app.getSettings().isShowLive() ? View.VISIBLE : View.INVISIBLE);
		_liveView.showImage(true);
		_toolbar.show();
		// The frame's time sits above the transport bar, as the progress label does.
		_playbackView._timeTextOffset = (int) (_app.getToolBarHeight() * 1.8f);
		_playbackView.adjustUI(_toolbar._toolBar != null);
	}

	/**
	 * 0 plays from _startFrame towards _endFrame by _step while _isPlaying; 1 stops and ends the
	 * session on the DVR.
	 */
	public void startPlaybackThread(int mode)
	{
		final int generation = ++_generation;
		if (mode == 1)
		{
			_liveView.setShowImage(false);
			new Thread()
			{
				public void run()
				{
					request("cmd=endsession&session=" + _session);
				}
			}.start();
			return;
		}
		new Thread()
		{
			public void run()
			{
				int frame = _startFrame;
				while (_isPlaying && generation == _generation)
				{
					if (_isChanged)
					{
						_isChanged = false;
						// A jump to one frame (First, Previous, Next, Last, the seek bar): that frame
						// is played and playback stops there.
						if (_toPlayFrame > 0)
						{
							frame = _endFrame = _toPlayFrame;
						}
					}
					long begin = System.currentTimeMillis();
					HttpResponse response = request("cmd=getframe&session=" + _session + "&frame=" + frame);
					Message msg = _handler.obtainMessage(0, frame, generation);
					try
					{
						if (response == null || response.getStatusLine().getStatusCode() != 200)
						{
							msg.what = response == null ? R.string.messageSearchFailed : R.string.messagePlaybackExpired;
							_handler.sendMessage(msg);
							return;
						}
						Header time = response.getFirstHeader("Frame-Time");
						InputStream is = response.getEntity().getContent();
						msg.obj = new Object[] {BitmapFactory.decodeStream(is), time == null ? "" : time.getValue()};
						is.close();
					}
					catch (Exception e)
					{
						msg.what = R.string.messageSearchFailed;
						_handler.sendMessage(msg);
						return;
					}
					_handler.sendMessage(msg);
					int step = _step;
					int end = _endFrame;
					if (frame == end || (step > 0 && frame > end) || (step < 0 && frame < end))
					{
						return;
					}
					frame = step > 0 ? Math.min(frame + step, end) : Math.max(frame + step, end);
					try
					{
						sleep(Math.max(0, FRAME_INTERVAL - (System.currentTimeMillis() - begin)));
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
			}
		}.start();
	}

	private HttpResponse request(String command)
	{
		VigilDvr dvr = _netInfo.getDvr();
		String url = "http://" + dvr.getIP() + ":" + dvr.getPort() + "/playback?" + command;
		if (dvr.getDstMac() != null && !dvr.getDstMac().isEmpty() && dvr.getDstPort() != null && !dvr.getDstPort().isEmpty())
		{
			url += "&dstmac=" + dvr.getDstMac() + "&dstport=" + dvr.getDstPort();
		}
		try
		{
			HttpGet httpRequest = new HttpGet(url);
			if (!dvr.getUserName().equals("") || !dvr.getPassword().equals(""))
			{
				httpRequest.addHeader("Authorization", "Basic " + Base64.encode(dvr.getUserName() + ":" + dvr.getPassword()).trim());
			}
			BasicHttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 30000);
			HttpConnectionParams.setSoTimeout(params, 30000);
			return new DefaultHttpClient(params).execute(httpRequest);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Back closes the playback one stage at a time; a null event is accepted.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			_toolbar.onKeyDown(keyCode, event);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
