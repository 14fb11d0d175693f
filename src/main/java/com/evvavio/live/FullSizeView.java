package com.evvavio.live;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvavio.common.VigilClientApp;
import com.evvavio.playback.SearchPosInfo;
import com.evvavio.ui.EagleEyeView;
import com.evvavio.vigilclientview.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

/**
 * Class:FullSizeView
 * 
 * Overview:A camera picture shown alone (live full size or playback): the picture is fitted to the
 * area beside the toolbar, can be zoomed and moved with the fingers, and carries the eagle-eye
 * thumbnail and the POS overlay.
 */
public class FullSizeView extends LiveView
{
	public boolean _hasToolbar = false;
	public boolean _posHasBeenShowed = false;
	public EagleEyeView _eagleEye;

	protected Point _centerPoint = new Point();
	protected Point _startPoint = new Point();
	protected float _oldDist = 1f;
	protected Matrix _matrix = new Matrix();

	private static final float MAX_ZOOM = 4f;
	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_DRAG = 1;
	private static final int TOUCH_ZOOM = 2;

	private VigilClientApp _app;
	private Context _context;
	private Matrix _savedMatrix = new Matrix();
	private Point _midPoint = new Point();
	private int _touchMode = TOUCH_NONE;
	private TextView _posText;
	private PosThread _posThread = null;
	private Handler _posHandler;

	@SuppressLint("HandlerLeak")
	public FullSizeView(VigilClientApp app, Context context, boolean isLive)
	{
		super(app, context, false, isLive);
		_app = app;
		_context = context;
		getLiveView().setScaleType(ImageView.ScaleType.MATRIX);

		_eagleEye = new EagleEyeView(context);
		_eagleEye.setScaleType(ImageView.ScaleType.FIT_XY);
		_eagleEye.setVisibility(View.INVISIBLE);
		addView(_eagleEye);

		_posText = new TextView(context);
		_posText.setTypeface(Typeface.MONOSPACE);
		_posText.setVisibility(View.INVISIBLE);
		addView(_posText);

		_posHandler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == 0 && _posThread != null)
				{
					drawPosInfo();
				}
			}
		};
	}

	/**
	 * The fit-centre matrix of bmp in the screen area left beside the toolbar: the toolbar takes
	 * the bottom in portrait and the right side in landscape.
	 */
	public Matrix getMatrix(boolean isVertical, boolean hasToolbar, Bitmap bmp)
	{
		Matrix matrix = new Matrix();
		if (bmp == null || bmp.getWidth() <= 0 || bmp.getHeight() <= 0)
		{
			return matrix;
		}
		float width = _app.getScreenWidth() - (hasToolbar && !isVertical ? _app.getToolBarHeight() : 0);
		float height = _app.getScreenHeight() - (hasToolbar && isVertical ? _app.getToolBarHeight() : 0);
		float scale = Math.min(width / bmp.getWidth(), height / bmp.getHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate((width - bmp.getWidth() * scale) / 2, (height - bmp.getHeight() * scale) / 2);
		return matrix;
	}

	private RectF getPictureRect()
	{
		Bitmap bmp = getCurrentImage();
		if (bmp == null || bmp.isRecycled())
		{
			return new RectF(0, 0, getWidth(), getHeight());
		}
		RectF rect = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
		getLiveView().getImageMatrix().mapRect(rect);
		return rect;
	}

	public int getFullSizeLeft()
	{
		return (int) getPictureRect().left;
	}

	public int getFullSizeTop()
	{
		return (int) getPictureRect().top;
	}

	public int getFullSizeRight()
	{
		return (int) getPictureRect().right;
	}

	public int getFullSizeBottom()
	{
		return (int) getPictureRect().bottom;
	}

	public float distance(Point a, Point b)
	{
		float x = a.x - b.x;
		float y = a.y - b.y;
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * The distance between the first two fingers; with one finger, how far it is from where it
	 * went down.
	 */
	public float spacing(MotionEvent event)
	{
		if (event.getPointerCount() < 2)
		{
			return distance(_startPoint, new Point((int) event.getX(0), (int) event.getY(0)));
		}
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Digital zoom: one finger moves the picture, two fingers zoom it, always within the fitted
	 * size up to MAX_ZOOM times and with no empty border beside a larger picture.
	 */
	public boolean onFullSizeTouch(MotionEvent event)
	{
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				_matrix.set(getLiveView().getImageMatrix());
				_savedMatrix.set(_matrix);
				_startPoint.set((int) event.getX(0), (int) event.getY(0));
				_touchMode = TOUCH_DRAG;
				_hasMoved = false;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				_oldDist = spacing(event);
				if (_oldDist > 10f)
				{
					_savedMatrix.set(_matrix);
					_midPoint.set((int) (event.getX(0) + event.getX(1)) / 2, (int) (event.getY(0) + event.getY(1)) / 2);
					_touchMode = TOUCH_ZOOM;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (_touchMode == TOUCH_DRAG)
				{
					float dx = event.getX(0) - _startPoint.x;
					float dy = event.getY(0) - _startPoint.y;
					if (Math.abs(dx) + Math.abs(dy) > 10f)
					{
						_hasMoved = true;
					}
					_matrix.set(_savedMatrix);
					_matrix.postTranslate(dx, dy);
				}
				else if (_touchMode == TOUCH_ZOOM && event.getPointerCount() >= 2)
				{
					float newDist = spacing(event);
					if (newDist > 10f)
					{
						_hasMoved = true;
						float scale = newDist / _oldDist;
						_matrix.set(_savedMatrix);
						_matrix.postScale(scale, scale, _midPoint.x, _midPoint.y);
					}
				}
				keepInBounds();
				getLiveView().setImageMatrix(_matrix);
				drawEagleEye();
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				_touchMode = TOUCH_NONE;
				break;
		}
		return true;
	}

	private void keepInBounds()
	{
		Bitmap bmp = getCurrentImage();
		if (bmp == null || bmp.isRecycled())
		{
			return;
		}
		Matrix fit = getMatrix(_app.isVertical(), _hasToolbar, bmp);
		float[] fitValues = new float[9];
		float[] values = new float[9];
		fit.getValues(fitValues);
		_matrix.getValues(values);
		float scale = values[Matrix.MSCALE_X];
		float limited = Math.max(fitValues[Matrix.MSCALE_X], Math.min(scale, fitValues[Matrix.MSCALE_X] * MAX_ZOOM));
		if (limited != scale)
		{
			_matrix.postScale(limited / scale, limited / scale, _midPoint.x, _midPoint.y);
		}
		RectF fitRect = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
		fit.mapRect(fitRect);
		RectF area = new RectF(0, 0, fitRect.left * 2 + fitRect.width(), fitRect.top * 2 + fitRect.height());
		RectF rect = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
		_matrix.mapRect(rect);
		_matrix.postTranslate(shift(rect.left, rect.right, area.left, area.right),
				shift(rect.top, rect.bottom, area.top, area.bottom));
	}

	/**
	 * How far a picture span [from, to] must move to stay centred in [min, max] when it is smaller,
	 * or to cover it when it is larger.
	 */
	private static float shift(float from, float to, float min, float max)
	{
		if (to - from <= max - min)
		{
			return (min + max) / 2 - (from + to) / 2;
		}
		if (from > min)
		{
			return min - from;
		}
		if (to < max)
		{
			return max - to;
		}
		return 0;
	}

	/**
	 * Back to the fitted picture before a PTZ gesture, with the centre of the picture as the pivot.
	 */
	public void doFirstTouch()
	{
		_matrix.set(getMatrix(_app.isVertical(), _hasToolbar, getCurrentImage()));
		getLiveView().setImageMatrix(_matrix);
		_centerPoint.x = getFullSizeLeft() + (getFullSizeRight() - getFullSizeLeft()) / 2;
		_centerPoint.y = getFullSizeTop() + (getFullSizeBottom() - getFullSizeTop()) / 2;
		drawEagleEye();
	}

	public void adjustUI(boolean hasToolbar)
	{
		getLiveView().setImageMatrix(getMatrix(_app.isVertical(), hasToolbar, getCurrentImage()));
	}

	/**
	 * After the view was laid out again: the picture is fitted anew and the eagle eye and POS
	 * overlay follow the new bounds.
	 */
	public void resetLayout(boolean hasToolbar)
	{
		_matrix.set(getMatrix(_app.isVertical(), hasToolbar, getCurrentImage()));
		getLiveView().setImageMatrix(_matrix);
		_centerPoint.x = getFullSizeLeft() + (getFullSizeRight() - getFullSizeLeft()) / 2;
		_centerPoint.y = getFullSizeTop() + (getFullSizeBottom() - getFullSizeTop()) / 2;
		layoutPosText();
		drawEagleEye();
	}

	/**
	 * A shown eagle eye follows each new frame.
	 */
	@Override
	public void setImageBitmap(Bitmap bm)
	{
		super.setImageBitmap(bm);
		if (bm != null && _eagleEye.getVisibility() == View.VISIBLE)
		{
			drawEagleEye();
		}
	}

	/**
	 * The thumbnail of the whole picture in the top left corner, the part on screen outlined.
	 */
	public void drawEagleEye()
	{
		Bitmap bmp = getCurrentImage();
		if (!_app.getSettings().isShowEagleEye() || bmp == null || bmp.isRecycled())
		{
			_eagleEye.setVisibility(View.INVISIBLE);
			return;
		}
		int width = _app.getScreenWidthMin() / 4;
		int height = width * bmp.getHeight() / bmp.getWidth();
		// A copy of its own: the frame itself is recycled when the next one arrives.
		_eagleEye.setImageBitmap(Bitmap.createScaledBitmap(bmp, width, height, true));
		_eagleEye.layout(0, 0, width, height);
		RectF rect = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
		getLiveView().getImageMatrix().mapRect(rect);
		float viewWidth = getWidth() > 0 ? getWidth() : _app.getScreenWidth();
		float viewHeight = getHeight() > 0 ? getHeight() : _app.getScreenHeight();
		_eagleEye.drawRect(Math.max(0, -rect.left / rect.width()), Math.max(0, -rect.top / rect.height()),
				Math.min(1, (viewWidth - rect.left) / rect.width()), Math.min(1, (viewHeight - rect.top) / rect.height()));
		_eagleEye.setVisibility(View.VISIBLE);
		_eagleEye.bringToFront();
	}

	/**
	 * Fetches the camera's POS transactions between from and to ("yyyy-MM-dd HH:mm:ss") and shows
	 * them over the picture; live views fetch again every POS refresh interval from the DVR's
	 * current time on.
	 */
	public void startGetPosInfoThread(String from, String to)
	{
		stopPosThread();
		_app.getSettings().getPosInfoVector().clear();
		_posThread = new PosThread(from, to);
		_posThread.start();
		_posHasBeenShowed = true;
		showHidePosInfo(true);
	}

	public void stopPosThread()
	{
		if (_posThread != null)
		{
			_posThread._running = false;
			_posThread.interrupt();
			_posThread = null;
		}
	}

	public void clearPosinfo()
	{
		stopPosThread();
		_app.getSettings().getPosInfoVector().clear();
		_posText.setText("");
		_posHasBeenShowed = false;
	}

	public void showHidePosInfo(boolean show)
	{
		_posText.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		if (show)
		{
			drawPosInfo();
		}
	}

	private void layoutPosText()
	{
		int top = _app.getToolBarHeight();
		int bottom = getHeight() > 0 ? getHeight() : _app.getScreenHeight();
		_posText.layout(0, top, getWidth() > 0 ? getWidth() : _app.getScreenWidth(), bottom);
	}

	/**
	 * The newest rows up to the line count, in the shown columns, each padded to the column width.
	 */
	private void drawPosInfo()
	{
		Vector<Vector<String>> rows = _app.getSettings().getPosInfoVector();
		while (rows.size() > _app.getSettings().getNumberOfLines())
		{
			_app.getSettings().removePosInfoVector(0);
		}
		String[] flags = _app.getSettings().getPosShowOrHideFlagArray();
		int[] headers = {R.string.pos_quantity, R.string.pos_item, R.string.pos_value_num, R.string.pos_value_char,
			R.string.pos_register_num, R.string.pos_cashier, R.string.pos_receipt_num, R.string.pos_server_time,
			R.string.pos_idx, R.string.pos_terminal_num};
		StringBuilder text = new StringBuilder();
		for (int r = _app.getSettings().isShowColumnHeader() ? -1 : 0; r < rows.size(); r++)
		{
			for (int k = 0; k < headers.length && k < flags.length; k++)
			{
				if ("1".equals(flags[k].trim()))
				{
					String cell = r < 0 ? _context.getString(headers[k]) : rows.get(r).get(k);
					int width = Math.max(_app.getSettings().getColumnWidth(), k == 7 ? 19 : 0);
					text.append(String.format("%-" + width + "." + width + "s ", cell));
				}
			}
			text.append('\n');
		}
		_posText.setTextSize(TypedValue.COMPLEX_UNIT_SP, _app.getSettings().getFontSize());
		_posText.setTextColor(_app.getSettings().getFontColor());
		_posText.setText(text.toString());
		layoutPosText();
		_posText.bringToFront();
	}

	private class PosThread extends Thread
	{
		private volatile boolean _running = true;
		private final SimpleDateFormat _time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		private String _from;
		private String _to;

		public PosThread(String from, String to)
		{
			_from = from;
			_to = to;
		}

		@Override
		public void run()
		{
			while (_running && _app._isRunThread && getCamera() != null && getDvr() != null)
			{
				// As the live pictures, live fetching ends while a playback or its period dialog
				// shows; their closing, or POS turned on, starts it again from the current time.
				if (_isLive && (_app.getSettings().isShowingPlayback() || _app._isShowingSelectPeriodDialog))
				{
					_posHasBeenShowed = false;
					break;
				}
				String to = _to;
				Calendar c = Calendar.getInstance();
				c.add(Calendar.MILLISECOND, (int) getDvr().getTimeDifference());
				new SearchPosInfo(_app, _context, _posHandler, getCloudIndex(), getDvrIndex(), getCamera().getNumber(),
						_from, to, "", false, _isLive).runForCamera(_from, to);
				if (!_isLive)
				{
					break;
				}
				// The next fetch asks only for what came after the newest row held, or after this
				// fetch's start when none is held.
				Vector<Vector<String>> rows = _app.getSettings().getPosInfoVector();
				synchronized (rows)
				{
					if (!rows.isEmpty())
					{
						try
						{
							c.setTime(_time.parse(rows.lastElement().get(7)));
							c.add(Calendar.SECOND, 1);
						}
						catch (ParseException e)
						{
						}
					}
				}
				_from = _time.format(c.getTime());
				try
				{
					sleep(_app.getSettings().getPosRefreshSeconds() * 1000L);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
		}
	}
}
