/*
 * Shows one camera's feed from a DVR server in a grid cell or a full-size pane. Overlays on top of
 * the image show the camera name, a timestamp, PTZ/POS/DIO flag icons, a selection marker, a
 * progress spinner and a status message. setNetInfo binds the view to a camera and server.
 * showImage(true) then starts an HttpThread that repeatedly requests a frame over HTTP, decodes it
 * to a Bitmap and posts it, or a string-resource id for an error, to LiveViewHandler on the main
 * thread. The fetch loop and the UI share plain fields such as _camera, _showImage and the
 * requested size. Child views are placed by hand with layout() calls instead of LinearLayout's own
 * arrangement.
 */
package com.evvavio.live;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvavio.common.Base64;
import com.evvavio.common.Camera;
import com.evvavio.common.VigilClientApp;
import com.evvavio.common.VigilDvr;
import com.evvavio.vigilclientview.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class LiveView extends LinearLayout {

	private Camera _camera;
	private String _indexKey;
	public ProgressDialog _progressDialog = null;
	public Bitmap _currentImage = null;
	/**
	 * Pixels the timestamp row is raised above the bottom edge, both in setImageBitmap and in
	 * onLayout.
	 */
	public int _timeTextOffset = 0;
	/**
	 * Set by the fetch loop after each decoded frame: true when its width or height differs from
	 * the previous frame's.
	 */
	public boolean _imageSizeChanged = true;
	/**
	 * In live mode the fetch loop stops while playback or the select-period dialog is showing, and
	 * the timestamp is always refreshed.
	 */
	public boolean _isLive = true;

	private HttpGet _httpRequest;
	private boolean _hasFirstImageShown = false;
	private boolean _isNeedToAdjust = false;
	private boolean _isFullSize = false;
	public boolean _hasLongPressed;
	private int _gridX;
	private int _gridY;
	private int _xNums;
	private int _yNums;
	private float _cameraNameSize;
	/**
	 * Cleared on every onLayout while showing and set after each frame, so adjustRequestImageSize
	 * recomputes the request size only once after each layout pass.
	 */
	private boolean _hasAdjusted = false;
	private boolean _cameraNameVisible = true;
	/**
	 * Dimensions of the last frame as reported by BitmapFactory.Options; zero until the first
	 * frame is decoded.
	 */
	private int _realImageWidth = 0;
	private int _realImageHeight = 0;
	/**
	 * Resolution sent in the request URL; starts at the view size and is then fitted to the
	 * frame's aspect ratio.
	 */
	private int _requestImageWidth = 0;
	private int _requestImageHeight = 0;
	/**
	 * Both indices are -1 while the view is unbound; showFlag and the fetch loop treat -1 as "no
	 * camera".
	 */
	private int _cloudIndex = -1;
	private int _dvrIndex = -1;
	private VigilDvr _vigilServer = null;
	private String _urldisplay;
	public HttpThread _httpThread;
	/**
	 * Suffixes appended to the camera name; the fetch loop fills them only in full-size mode.
	 */
	private String _resolution = "";
	private String _kbps = "";
	private Message _toMain = null;
	private VigilClientApp _app;
	private boolean _isToolBar;
	private int _netInfoVectorIndex;
	private ImageView _liveView;
	public TextView _cameraNameText;
	private ImageView _ptzFlag;
	private ImageView _posFlag;
	private ImageView _dioFlag;
	public ImageView _select;
	private LiveViewHandler _hMainHandler;
	public TextView _timeText;
	/**
	 * Pixel widths of a sample full date-time string and a time-only string at the timestamp's
	 * text size, used to pick the format and to hide the timestamp.
	 */
	private float _dateTextSize;
	private float _timeTextSize;
	public boolean _hasMoved;
	private TextView _signalLoss;
	public ProgressBar _progressBar;
	public boolean _showImage;
	/**
	 * Side of each square flag icon, one third of the app's toolbar height.
	 */
	private int _ptzFlagWidth;

	public LiveView(Context context) {
		super(context);
	}

	/**
	 * Creates every overlay child. The order of the addView calls sets the stacking order: the
	 * image is at the bottom and the selection marker is on top.
	 */
	@SuppressLint("HandlerLeak")
	public LiveView(VigilClientApp app, Context context, boolean isToolBar,
			boolean isLive) {
		super(context);

		this._app = app;
		this._isToolBar = isToolBar;
		this._isLive = isLive;

		this._liveView = new ImageView(context);
		this._ptzFlag = new ImageView(context);
		this._posFlag = new ImageView(context);
		this._dioFlag = new ImageView(context);
		this._posFlag.setBackgroundResource(R.drawable.pos_flag);
		this._ptzFlag.setBackgroundResource(R.drawable.ptz_flag);
		this._dioFlag.setBackgroundResource(R.drawable.dio_flag);
		this._select = new ImageView(context);
		this._select.setImageResource(R.drawable.select);
		this._select.setVisibility(View.INVISIBLE);
		this._hMainHandler = new LiveViewHandler();
		this._cameraNameText = new TextView(context);
		this._signalLoss = new TextView(context);
		this._signalLoss.setTextColor(Color.RED);
		this._signalLoss.setText(R.string.messageSignalLoss);
		this._timeText = new TextView(context);
		this._progressBar = new ProgressBar(context);

		Paint paint = new Paint();
		paint.setTextSize(_timeText.getTextSize());
		this._dateTextSize = paint.measureText("2012-12-12 12:12:12");
		this._timeTextSize = paint.measureText("12:12:12");

		this.addView(_liveView);
		this._httpThread = null;
		this._hasMoved = false;
		this.addView(_timeText);
		this.addView(_cameraNameText);
		this.addView(_progressBar);
		this.addView(_signalLoss);
		// showFlag here only hides the flags, because the view is still unbound (indices -1).
		this._ptzFlagWidth = _app.getToolBarHeight() / 3;
		showFlag();
		this.addView(_ptzFlag);
		this.addView(_posFlag);
		this.addView(_dioFlag);
		this.addView(_select);

		{
			Paint p = new Paint();
			p.setTextSize(_signalLoss.getTextSize());
			float textSizeWidth = p.measureText(_signalLoss.getText()
					.toString());
			int textHeight = _app.getTextHeight(_signalLoss);
			_signalLoss.layout(
					getWidth() / 2 - (int) (textSizeWidth) / 2,
					getHeight() / 2 - textHeight / 2 - 2,
					getWidth() / 2 + (int) (textSizeWidth) / 2,
					getHeight() / 2 + textHeight / 2 + 20);
			_signalLoss.refreshDrawableState();
			// The status text stays hidden until a fetch reports an error through the handler.
			_signalLoss.setVisibility(View.INVISIBLE);
		}

		_progressBar.setVisibility(View.INVISIBLE);
	}

	public int getNetInfoVectorIndex() {
		return _netInfoVectorIndex;
	}

	public void setNetInfoVectorIndex(int netInfoVectorIndex) {
		this._netInfoVectorIndex = netInfoVectorIndex;
	}

	public VigilDvr getDvr() {
		return _vigilServer;
	}

	public int getCloudIndex() {
		return _cloudIndex;
	}

	public int getDvrIndex() {
		return _dvrIndex;
	}

	public Camera getCamera() {
		return _camera;
	}

	/**
	 * Resolves the server only when both indices fall inside the settings lists. Otherwise
	 * _vigilServer stays null and showImage refuses to start. For example, dvrIndex 2 with a
	 * two-entry DVR list leaves it null.
	 */
	public void setNetInfo(int cloudIndex, int dvrIndex, Camera camera) {
		this._cloudIndex = cloudIndex;
		this._dvrIndex = dvrIndex;
		this._camera = camera;
		this._vigilServer = null;
		if (cloudIndex >= 0
				&& cloudIndex < _app.getSettings().getDvrGroup().size()
				&& dvrIndex < _app.getSettings().getDvrList(cloudIndex).size()
				&& dvrIndex >= 0)
			this._vigilServer = _app.getSettings()
					.getDvrList(_cloudIndex).get(_dvrIndex);
	}

	public boolean isFullSize() {
		return _isFullSize;
	}

	public void setFullSize(boolean fullSize) {
		this._isFullSize = fullSize;
	}

	public Bitmap getCurrentImage() {
		return _currentImage;
	}

	public boolean isNeedToAdjust() {
		return _isNeedToAdjust;
	}

	public void setNeedToAdjust(boolean needToAdjust) {
		this._isNeedToAdjust = needToAdjust;
	}

	public boolean hasLongPressed() {
		return _hasLongPressed;
	}

	public void setLongPressed(boolean hasLongPressed) {
		this._hasLongPressed = hasLongPressed;
	}

	public int getGridX() {
		return _gridX;
	}

	public void setGridX(int x) {
		this._gridX = x;
	}

	public int getGridY() {
		return _gridY;
	}

	public void setGridY(int y) {
		this._gridY = y;
	}

	public int getXNums() {
		return _xNums;
	}

	public void setXNums(int nums) {
		this._xNums = nums;
	}

	public int getYNums() {
		return _yNums;
	}

	public void setYNums(int nums) {
		this._yNums = nums;
	}

	public boolean hasFirstImageShown() {
		return _hasFirstImageShown;
	}

	public void setHasFirstImageShown(boolean hasFirstImageShown) {
		this._hasFirstImageShown = hasFirstImageShown;
	}

	public ImageView getLiveView() {
		return _liveView;
	}

	public String getIndexKey() {
		return _indexKey;
	}

	public void setIndexKey(String indexKey) {
		this._indexKey = indexKey;
	}

	public Drawable getDrawable() {
		return _liveView.getDrawable();
	}

	public void setImageDrawable(Drawable drawable) {
		_liveView.setImageDrawable(drawable);
	}

	/**
	 * The name turns red here and only turns white again once setImageBitmap receives a real
	 * frame.
	 */
	public void setShowImage(boolean showImage) {
		this._showImage = showImage;
		_cameraNameText.setTextColor(Color.RED);
		if (!showImage)
			_progressBar.setVisibility(View.INVISIBLE);
	}

	public void setCameraNameVisibility(boolean visible) {
		this._cameraNameVisible = visible;
	}

	/**
	 * A null bitmap collapses the image to zero size, clears both texts and shows the no-image
	 * background. A non-null bitmap is stored, stretched to the full view, and the name, flags and
	 * timestamp are redrawn. _camera must be bound here, because its name is read.
	 */
	@SuppressLint("NewApi")
	public void setImageBitmap(Bitmap bm) {

		_ptzFlag.setVisibility(View.INVISIBLE);
		_posFlag.setVisibility(View.INVISIBLE);
		_dioFlag.setVisibility(View.INVISIBLE);

		if (bm == null) {
			_liveView.layout(0, 0, 0, 0);
			_cameraNameText.setText("");
			_timeText.setText("");
			_liveView.setImageBitmap(null);
			setBackgroundResource(R.drawable.viewnoimage);
			_progressBar.setVisibility(View.INVISIBLE);
		} else {
			this._currentImage = bm;

			_liveView.layout(0, 0, getWidth(), getHeight());
			showFlag();
			this._hasFirstImageShown = true;
			_liveView.setImageBitmap(bm);
			_liveView.refreshDrawableState();
			_cameraNameText.setTextColor(Color.WHITE);
			showSignalLossText(false, 0);
			_cameraNameText.setText(_camera.getName() + _resolution + _kbps);

			Paint p = new Paint();
			p.setTextSize(_timeText.getTextSize());
			this._cameraNameSize = p.measureText(_camera.getName());

			{
				// The name is hidden when the view is narrower than the name's measured width
				// (toolbar views are exempt), or when the caller turned the name off.
				if ((getWidth() < _cameraNameSize && !_isToolBar)
						|| !_cameraNameVisible)
					_cameraNameText.setVisibility(View.INVISIBLE);
				else
					_cameraNameText.setVisibility(View.VISIBLE);
				_cameraNameText.layout(0, 0, getWidth(), getHeight());
			}

			// Toolbar views use a fixed small font for the name and never lay out or update the
			// timestamp.
			if (_isToolBar)
				_cameraNameText.setTextSize(8.2f);
			else {
				_timeText.setTextColor(Color.WHITE);
				_timeText.layout(0, getHeight()
						- (int) _timeText.getTextSize() - 2 - _timeTextOffset,
						getWidth(), getHeight() - _timeTextOffset);

				// The timestamp is the device clock shifted by the DVR's time difference in
				// milliseconds. A full-size playback view keeps whatever text it already has.
				if (_isLive || !_isFullSize) {
					Calendar c = Calendar.getInstance();
					c.add(Calendar.MILLISECOND, (int) getDvr()
							.getTimeDifference());
					Date mDate = c.getTime();

					// For example, if the view is 150 px wide and the full date-time measures 170
					// px, only HH:MM:SS is shown.
					if (getWidth() > _dateTextSize)
						_timeText.setText(String.format("%tY-%tm-%td %tH:%tM:%tS",
								mDate, mDate, mDate, mDate, mDate, mDate));
					else
						_timeText.setText(String.format("%tH:%tM:%tS", mDate,
								mDate, mDate));
				}
			}

		}
	}

	/**
	 * Requires a camera with a number and a resolved server. A new fetch thread starts only when
	 * none is held and the spinner was requested, so showImage(false) just hides the spinner and
	 * refreshes the flags.
	 */
	public void showImage(boolean isShowProgressBar) {

		if (this._camera == null || this._camera.getNumber() == null
				|| this._vigilServer == null)
			return;
		_showImage = true;

		if (isShowProgressBar) {
			_progressBar.setVisibility(View.VISIBLE);
			setProgressBarLayout();
		} else
			_progressBar.setVisibility(View.INVISIBLE);

		showFlag();

		if (_httpThread == null && isShowProgressBar) {
			setProgressBarLayout();
			_httpThread = new HttpThread(this._indexKey);
			_httpThread.start();
		}
	}

	/**
	 * Re-places every child on each layout pass. Resetting _hasAdjusted makes the next frame
	 * recompute the requested size for the new dimensions.
	 */
	@SuppressLint({ "NewApi", "DrawAllocation" })
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		if (_showImage) {
			_liveView.layout(0, 0, getWidth(), getHeight());
			showFlag();
			showSelectFlag(_select.getVisibility() == View.VISIBLE);

			if (_signalLoss.getVisibility() == VISIBLE) {
				Paint p = new Paint();
				p.setTextSize(_signalLoss.getTextSize());
				float textSizeWidth = p.measureText(_signalLoss.getText()
						.toString());
				int textHeight = _app.getTextHeight(_signalLoss);
				_signalLoss.layout(
						getWidth() / 2 - (int) (textSizeWidth) / 2,
						getHeight() / 2 - textHeight / 2 - 2,
						getWidth() / 2 + (int) (textSizeWidth) / 2 + 20,
						getHeight() / 2 + textHeight / 2 + 20);
			}

			_hasAdjusted = false;
		}

		_cameraNameText.layout(0, 0, getWidth(), getHeight());
		_cameraNameText.refreshDrawableState();
		_timeText.layout(0, getHeight() - (int) _timeText.getTextSize() - 2
				- _timeTextOffset, getWidth(), getHeight() - _timeTextOffset);
		_timeText.refreshDrawableState();

		// For example, a width of 100 px against a time string of 80 px fails the test 100 < 104,
		// so the timestamp is hidden.
		if (getWidth() < _timeTextSize * 1.3)
			_timeText.setVisibility(View.INVISIBLE);
		else
			_timeText.setVisibility(View.VISIBLE);

		setProgressBarLayout();
	}

	/**
	 * The marker covers the central half of the view; for 200x120 it spans (50,30) to (150,90).
	 */
	public void showSelectFlag(boolean flag) {
		int centerX = getWidth() / 4;
		int centerY = getHeight() / 4;
		int centerX2 = getWidth() * 3 / 4;
		int centerY2 = getHeight() * 3 / 4;

		if (flag) {
			_select.setVisibility(View.VISIBLE);
			_select.layout(centerX, centerY, centerX2, centerY2);
		} else
			_select.setVisibility(View.INVISIBLE);
	}

	/**
	 * Centres a square whose side is 30% of the shorter dimension; for 400x300 that is a 90 px
	 * square at (155,105). Nothing is placed while the spinner is hidden.
	 */
	private void setProgressBarLayout() {
		if (_progressBar != null
				&& _progressBar.getVisibility() == View.VISIBLE) {
			int imageWidth = 0;
			if (getWidth() < getHeight())
				imageWidth = (int) (getWidth() * 0.3);
			else
				imageWidth = (int) (getHeight() * 0.3);
			int x = (getWidth() - imageWidth) / 2;
			int y = (getHeight() - imageWidth) / 2;
			_progressBar.layout(x, y, x + imageWidth, y + imageWidth);
		}
	}

	/**
	 * text is a string resource id and is ignored when flag is false. A disconnect message hides
	 * the spinner, while any other message shows it together with the text.
	 */
	public void showSignalLossText(boolean flag, int text) {
		if (flag) {
			_signalLoss.setText(text);
			_signalLoss.setVisibility(View.VISIBLE);
			setSignalLayout();
			if (text == R.string.messageDisconnect) {
				_progressBar.setVisibility(View.INVISIBLE);
			} else {
				_progressBar.setVisibility(View.VISIBLE);
				setProgressBarLayout();
			}
		} else
			_signalLoss.setVisibility(View.INVISIBLE);
	}

	/**
	 * Centres the text on its measured width and height, with 20 px of extra room to the right and
	 * below.
	 */
	public void setSignalLayout() {
		if (_signalLoss.getVisibility() == View.VISIBLE) {
			Paint p = new Paint();
			p.setTextSize(_signalLoss.getTextSize());
			float textSizeWidth = p
					.measureText(_signalLoss.getText().toString());
			int textHeight = _app.getTextHeight(_signalLoss);
			_signalLoss.layout(getWidth() / 2 - (int) (textSizeWidth) / 2,
					getHeight() / 2 - textHeight / 2 - 2, getWidth()
							/ 2 + (int) (textSizeWidth) / 2 + 20, getHeight()
							/ 2 + textHeight / 2 + 20);
		}
	}

	/**
	 * The old bitmap is recycled before the view is reset. Nulling _httpThread does not stop a
	 * running loop; the loop exits at its next check, because _camera is null and _showImage is
	 * false. The call to showImage(false) returns at once, because the camera was already cleared.
	 */
	public void clear() {
		if (this._currentImage != null && !this._currentImage.isRecycled()) {
			this._currentImage.recycle();
			System.gc();
		}

		setShowImage(false);
		setImageBitmap(null);
		_httpThread = null;
		_camera = null;
		_cloudIndex = -1;
		_dvrIndex = -1;
		_vigilServer = null;
		showImage(false);
		showSignalLossText(false, 0);
		setHasFirstImageShown(false);
		refreshDrawableState();
		if (_ptzFlag != null)
			_ptzFlag.setVisibility(View.INVISIBLE);

		if (_posFlag != null)
			_posFlag.setVisibility(View.INVISIBLE);

		if (_dioFlag != null)
			_dioFlag.setVisibility(View.INVISIBLE);

		this._currentImage = null;
	}

	/**
	 * Formats both calendars as text with milliseconds, parses them back and returns end minus
	 * start in milliseconds; a parse failure yields 0.
	 */
	@SuppressLint("SimpleDateFormat")
	private long getInterval(Calendar date1, Calendar date2) {
		String s1 = String.format("%tY-%tm-%td %tH:%tM:%tS.%d", date1.getTime(),
				date1.getTime(), date1.getTime(), date1.getTime(),
				date1.getTime(), date1.getTime(), date1.get(Calendar.MILLISECOND));
		String s2 = String.format("%tY-%tm-%td %tH:%tM:%tS.%d", date2.getTime(),
				date2.getTime(), date2.getTime(), date2.getTime(),
				date2.getTime(), date2.getTime(), date2.get(Calendar.MILLISECOND));

		SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		long between = 0;

		try {
			Date begin = dfs.parse(s1);
			Date end = dfs.parse(s2);

			between = end.getTime() - begin.getTime();// 得到两者的毫秒数

		} catch (Exception ex) {
		}
		return between;
	}

	/**
	 * Fits the frame's aspect ratio inside the view. A 1280x720 frame (ratio 1.78) in a 400x300
	 * view (1.33) requests 400x225. A 4:3 frame in a 640x360 view requests 480x360. Nothing
	 * changes until a frame size is known.
	 */
	private void adjustRequestImageSize() {
		if (!_hasAdjusted && _realImageWidth != 0 && _realImageHeight != 0) {
			float scaleOfBmp = (float) _realImageWidth
					/ (float) _realImageHeight;
			float scaleOfView = (float) getWidth() / (float) getHeight();

			if (scaleOfBmp < scaleOfView) {
				_requestImageHeight = getHeight();
				_requestImageWidth = (int) (_requestImageHeight * scaleOfBmp);
			} else {
				_requestImageWidth = getWidth();
				_requestImageHeight = (int) (_requestImageWidth / scaleOfBmp);
			}
		}
	}

	/**
	 * Lays the icons out leftwards from the top-right corner in the order PTZ, POS, DIO. POS and
	 * DIO are skipped when the app is free. With a width of 300 and 20 px icons, PTZ spans 280–300
	 * and POS 260–280; without PTZ, POS takes 280–300.
	 */
	public void showFlag() {
		_ptzFlag.setVisibility(View.INVISIBLE);
		_posFlag.setVisibility(View.INVISIBLE);
		_dioFlag.setVisibility(View.INVISIBLE);

		if (_cloudIndex < 0 || _dvrIndex < 0) {
			return;
		}

		if (_camera == null)
			return;

		int offSet = 0;
		if (_camera.isPTZ()) {
			_ptzFlag.setVisibility(View.VISIBLE);
			_ptzFlag.layout(getWidth() - _ptzFlagWidth, 0, getWidth(),
					_ptzFlagWidth);
			offSet = _ptzFlagWidth;
		}

		if (_camera.isPos() && !_app.isFree()) {
			_posFlag.setVisibility(View.VISIBLE);
			_posFlag.layout(getWidth() - _ptzFlagWidth - offSet, 0, getWidth()
					- offSet, _ptzFlagWidth);
			offSet += _ptzFlagWidth;
		}

		if (_camera.isDio() && !_app.isFree()) {
			_dioFlag.setVisibility(View.VISIBLE);
			_dioFlag.layout(getWidth() - _ptzFlagWidth - offSet, 0, getWidth()
					- offSet, _ptzFlagWidth);
		}
	}

	/**
	 * Returns 1 when the image already fits. Otherwise it divides the shorter side by its
	 * requested size and rounds; 1920x1080 into 400x300 gives round(1080/300) = 4.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			if (width > height)
				inSampleSize = Math.round((float) height / (float) reqHeight);
			else
				inSampleSize = Math.round((float) width / (float) reqWidth);
		}

		return inSampleSize;
	}

	/**
	 * Runs the fetch loop directly in run(), named by the view's index key. It reads and writes
	 * the outer view's fields from this background thread.
	 */
	class HttpThread extends HandlerThread {

		public HttpThread(String name) {
			super(name);
		}

		@SuppressLint("HandlerLeak")
		@Override
		public void run() {
			// A 30 s limit applies both to connecting and to waiting for data, and is also the
			// back-off after a refused connection.
			int timeout = 30000;
			_requestImageWidth = getWidth();
			_requestImageHeight = getHeight();

			Calendar c = Calendar.getInstance();

			// The loop exits when live mode meets playback, when the binding is missing, when the
			// view is hidden or cleared, after one frame for toolbar views, or when the app stops
			// running threads.
			while (true) {
				if ((_isLive)
						&& (_app.getSettings().isShowingPlayback() || _app._isShowingSelectPeriodDialog)) {
					_httpThread = null;
					break;
				}

				// Read once: clear() on the main thread may null the fields at any time.
				VigilDvr server = _vigilServer;
				Camera camera = _camera;
				if (server == null || camera == null || _cloudIndex == -1
						|| _dvrIndex == -1) {
					// The error is posted before the loop ends, so the handler can show it when a
					// camera is still set.
					_toMain = new Message();
					_toMain.what = R.string.messageException;
					_toMain.obj = null;
					_hMainHandler.sendMessage(_toMain);
					break;
				}

				try {
					// The request size goes into the URL as WxH. dstmac and dstport are added only
					// when both are non-empty.
					_urldisplay = "http://" + server.getIP() + ":"
							+ server.getPort() + "/live?camera="
							+ camera.getNumber() + "&quality="
							+ _app.getSettings().getImageQuality()
							+ "&resolution=";

					_urldisplay += _requestImageWidth + "x" + _requestImageHeight;
					if (server.getDstMac() != null
							&& !server.getDstMac().isEmpty()
							&& server.getDstPort() != null
							&& !server.getDstPort().isEmpty())
						_urldisplay += "&dstmac=" + server.getDstMac()
								+ "&dstport=" + server.getDstPort();
					
					// c1 marks the request start for the kbps figure.
					Calendar c1 = Calendar.getInstance();
					
					_httpRequest = new HttpGet(_urldisplay);
					String userName = server.getUserName();
					String userPsw = server.getPassword();
					HttpClient httpClient = null;

					if (_camera == null || !_showImage)
						break;

					// Basic authentication is added when either the user name or the password is
					// non-empty, using Base64 of "user:password".
					if (!userName.equals("") || !userPsw.equals("")) {
						String userPassword = userName + ":" + userPsw;
						String encoded = Base64.encode(userPassword)
								.trim();
						_httpRequest.addHeader("Authorization", "Basic "
								+ encoded);
					}

					BasicHttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							timeout);
					HttpConnectionParams.setSoTimeout(httpParameters, timeout);
					httpClient = new DefaultHttpClient(httpParameters);

					if (_camera == null || !_showImage)
						break;

					HttpResponse response = httpClient
							.execute(_httpRequest);
					int statusCode = response.getStatusLine().getStatusCode();

					// Any status other than 200, or a cleared camera, is reported as a login
					// failure.
					if (HttpStatus.SC_OK == statusCode && _camera != null) {
						HttpEntity entity = response.getEntity();

						InputStream is = entity.getContent();
						_toMain = new Message();
						_toMain.what = 0;

						BitmapFactory.Options options = new BitmapFactory.Options();
						_toMain.obj = BitmapFactory.decodeStream(is, null,
								options);

						_imageSizeChanged = _realImageWidth != options.outWidth
								|| _realImageHeight != options.outHeight;

						_realImageWidth = options.outWidth;
						_realImageHeight = options.outHeight;
						// The request size is recomputed from the new frame size and then locked
						// until onLayout clears _hasAdjusted.
						adjustRequestImageSize();
						_hasAdjusted = true;

						if (_isFullSize && _camera != null && _showImage) {
							if (options.outWidth != -1
									&& options.outHeight != -1) {
								_resolution = " (" + options.outWidth + " X "
										+ options.outHeight + ")";
							}
							Calendar c2 = Calendar.getInstance();

							// Bytes times 8 divided by milliseconds equals kilobits per second;
							// 50,000 bytes over 400 ms gives 1000 kbps. A zero interval leaves the
							// previous text in place.
							long interval = getInterval(c1, c2);
							if (interval > 0)
								_kbps = "  "
										+ ((entity.getContentLength() * 8) / interval)
										+ "kbps";
						}

						// The decoded bitmap goes to the main thread before the stream is closed;
						// the handler owns it from then on.
						_hMainHandler.sendMessage(_toMain);
						is.close();
					} else {
						_toMain = new Message();
						_toMain.what = R.string.messageLoginfaild;
						_toMain.obj = null;
						_hMainHandler.sendMessage(_toMain);
					}

					// Toolbar views show a single frame and end the thread.
					if (_isToolBar)
						break;

					// Grid views pace themselves to one frame per second. The anchor is moved
					// forward 1 s and the thread sleeps for the rest; a 300 ms request sleeps
					// about 700 ms. Full-size views fetch back to back.
					if (!_isFullSize) {
						c.add(Calendar.SECOND, 1);
						Calendar d = Calendar.getInstance();
						if (d.before(c)) {
							try {
								sleep(c.getTimeInMillis() - d.getTimeInMillis());
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						}
						c = Calendar.getInstance();
					}
				} catch (ConnectTimeoutException e) {
					_toMain = new Message();
					_toMain.what = R.string.messageNoConnection;
					_toMain.obj = null;
					_hMainHandler.sendMessage(_toMain);
				} catch (ConnectException ce) {
					_toMain = new Message();
					_toMain.what = R.string.messageConnectException;
					_toMain.obj = null;
					_hMainHandler.sendMessage(_toMain);
					try {
						sleep(timeout);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				} catch (ClientProtocolException e) {
					_toMain = new Message();
					_toMain.what = R.string.messageSignalLoss;
					_toMain.obj = null;
					_hMainHandler.sendMessage(_toMain);
					e.printStackTrace();
				} catch (IOException e) {
					_toMain = new Message();
					_toMain.what = R.string.messageSignalLoss;
					_toMain.obj = null;
					_hMainHandler.sendMessage(_toMain);
					e.printStackTrace();
				}

				if (!_app._isRunThread || !_showImage || _camera == null)
					break;
			}

			// Aborts the last request so its connection is released when the thread ends.
			if (_httpRequest != null)
				_httpRequest.abort();
		}
	}

	/**
	 * Created in the view's constructor, so messages are handled on that thread. A what of 0
	 * carries a frame; any other value is a string id, shown as status only while a camera is
	 * bound. Frames that arrive after the view stopped showing are dropped. The previous bitmap is
	 * recycled before the new one is set, and the dark-grey background fills around a frame that
	 * does not cover the view.
	 */
	@SuppressLint("HandlerLeak")
	private class LiveViewHandler extends Handler {

		@SuppressLint("ResourceAsColor")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != 0) {
				showSignalLossText((_camera != null), msg.what);
			} else {
				if (_showImage && msg.obj != null) {
					try {
						if (_currentImage != null
								&& !_currentImage.isRecycled()) {
							_currentImage.recycle();
							_currentImage = null;
							System.gc();
						}
						_progressBar.setVisibility(View.INVISIBLE);
						_currentImage = ((Bitmap) msg.obj);
						setImageBitmap(_currentImage);
						setBackgroundColor(Color.DKGRAY);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		}
	}
}
