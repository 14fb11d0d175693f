package com.evvavio.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.TextView;
import android.widget.Toast;

import com.evvavio.listener.DvrButtonListener;
import com.evvavio.live.FullSizeLiveViewActivity;
import com.evvavio.live.MainActivity;
import com.evvavio.playback.PlaybackDialog;
import com.evvavio.playback.SelectPeriodDialog;
import com.evvavio.setting.DatabaseHelper;
import com.evvavio.setting.Settings;
import com.evvavio.ui.ToolbarLayout;
import com.evvavio.vigilclientview.R;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Class:VigilClientApp
 * 
 * Overview:The application: shared state flags, screen metrics of the current activity, and the
 * helpers every screen uses (toasts, dialogs, layout keys, DVR and cloud refresh, auto disconnect).
 */
public class VigilClientApp extends Application
{
	public ToolbarLayout _toolBar = null;
	public PlaybackDialog _playbackDialog = null;
	public DvrButtonListener _dvrButtonListener = null;
	public int _refreshingDvrCount = 0;
	public int _movedLiveViewNum = 0;
	public int _titleBarHeight = 0;
	public boolean _isShowingSearchDialog = false;
	public boolean _isShowingPosSettingDialog = false;
	public boolean _isRunThread = true;
	public boolean _isShowingSelectPeriodDialog = false;
	public boolean _isSending = false;

	/**
	 * Cells of the free-form layout grid in portrait; 6 x 8 + 1 = 49 is the merged-cell offset that
	 * the preset layouts use too.
	 */
	private static final int GRID_WIDTH = 6;
	private static final int GRID_HEIGHT = 8;
	private static final int MAX_ROW_COUNT = 20;
	/** Idle minutes by index: 3G 1, 5, 10, 30, 60; Wi-Fi 5, 10, 30, 60, never (0). */
	private static final int[] DISCONNECT_MINUTES_3G = {1, 5, 10, 30, 60};
	private static final int[] DISCONNECT_MINUTES_WIFI = {5, 10, 30, 60, 0};

	private Activity _activity = null;
	private int _screenWidth = 0;
	private int _displayHeight = 0;
	private float _density = 1;
	private double _screenSize = 0;
	private Handler _handler = null;
	private Runnable _autoDisconnect = null;

	public Settings getSettings()
	{
		return Settings.getInstance();
	}

	/**
	 * Remembers the activity and reads the screen metrics of its current orientation.
	 */
	@SuppressWarnings("deprecation")
	public void initialize(Activity a)
	{
		_activity = a;
		DisplayMetrics dm = new DisplayMetrics();
		a.getWindowManager().getDefaultDisplay().getMetrics(dm);
		_screenWidth = dm.widthPixels;
		_displayHeight = dm.heightPixels;
		_density = dm.density;
		_screenSize = Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2) + Math.pow(dm.heightPixels / dm.ydpi, 2));
	}

	public int getScreenWidth()
	{
		return _screenWidth;
	}

	/**
	 * The content height: the status bar is left out unless the app runs full screen.
	 */
	public int getScreenHeight()
	{
		return _displayHeight - (getSettings().isFullScreen() ? 0 : _titleBarHeight);
	}

	public int getScreenWidthMin()
	{
		return Math.min(_screenWidth, _displayHeight);
	}

	public int getScreenHeightMax()
	{
		return Math.max(_screenWidth, _displayHeight);
	}

	/**
	 * 13% of the shorter side, e.g. 720 gives 93 px.
	 */
	public int getToolBarHeight()
	{
		return getScreenWidthMin() * 13 / 100;
	}

	/**
	 * The side of a toolbar button or menu entry: one toolbar height, as its callers lay them out
	 * inside toolbar-high strips and columns.
	 */
	public int getToolBarButtonWidth()
	{
		return getToolBarHeight();
	}

	public int getTitleHeight()
	{
		return getSettings().isFullScreen() ? 0 : _titleBarHeight;
	}

	public float getDensity()
	{
		return _density;
	}

	public double getScreenSize()
	{
		return _screenSize;
	}

	public boolean isPad()
	{
		return _screenSize >= 7;
	}

	public boolean isVertical()
	{
		return getScreenHeight() > getScreenWidth();
	}

	/**
	 * The edition switch: this is the paid build, so cloud, DIO and POS are offered.
	 */
	public boolean isFree()
	{
		return false;
	}

	public int getGridWidth()
	{
		return GRID_WIDTH;
	}

	public int getGridHeight()
	{
		return GRID_HEIGHT;
	}

	public int getMaxRowCount()
	{
		return MAX_ROW_COUNT;
	}

	public int getTextHeight(TextView tv)
	{
		Paint paint = new Paint();
		paint.setTextSize(tv.getTextSize());
		Paint.FontMetrics fm = paint.getFontMetrics();
		return (int) Math.ceil(fm.descent - fm.ascent);
	}

	public int getTextWidth(TextView tv)
	{
		Paint paint = new Paint();
		paint.setTextSize(tv.getTextSize());
		return (int) paint.measureText(tv.getText().toString());
	}

	public static boolean hasHoneycombMR1()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	public static boolean hasIceCreamSandwich()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean hasJellyBean()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean hasJellyBeanMR1()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	public void ToastMessage(int resId)
	{
		Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
	}

	public void ToastMessage(String text)
	{
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * With canClose false a button click leaves the dialog open; true lets dismiss() close it.
	 */
	public void controlDialogButton(DialogInterface dialog, boolean canClose)
	{
		try
		{
			Field field = Dialog.class.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, canClose);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public boolean isWiFiActive()
	{
		NetworkInfo info = getNetworkInfo();
		return info != null && info.isConnected();
	}

	@SuppressWarnings("deprecation")
	private NetworkInfo getNetworkInfo()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	private boolean isWifi()
	{
		NetworkInfo info = getNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Tells which network carries the app and arms the auto disconnect for it.
	 */
	public void checkNetState()
	{
		NetworkInfo info = getNetworkInfo();
		if (info == null || !info.isConnected())
		{
			ToastMessage(isWifi() ? R.string.messageNoNetSignalWIFI : R.string.messageNoNetSignal3G);
			return;
		}
		ToastMessage(isWifi() ? R.string.messageNetworkWIFI : R.string.messageNetwork3G);
		startAutoDisconnectTimer();
	}

	/**
	 * (Re)arms the idle disconnect for the current network type; when it expires the live images
	 * of the current screen stop until the user resumes them.
	 */
	public void startAutoDisconnectTimer()
	{
		if (_handler == null)
		{
			_handler = new Handler(Looper.getMainLooper());
		}
		if (_autoDisconnect != null)
		{
			_handler.removeCallbacks(_autoDisconnect);
			_autoDisconnect = null;
		}
		final boolean wifi = isWifi();
		int minutes = wifi ? DISCONNECT_MINUTES_WIFI[getSettings().getDisconnectIndexWIFI()]
				: DISCONNECT_MINUTES_3G[getSettings().getDisconnectIndex3G()];
		if (minutes == 0)
		{
			return;
		}
		_autoDisconnect = new Runnable()
		{
			public void run()
			{
				_autoDisconnect = null;
				autoDisconnect(wifi);
			}
		};
		_handler.postDelayed(_autoDisconnect, minutes * 60000L);
	}

	private void autoDisconnect(boolean wifi)
	{
		final Activity activity = _activity;
		if (activity instanceof MainActivity)
		{
			((MainActivity) activity).stopShowImageThread(false);
		}
		else if (activity instanceof FullSizeLiveViewActivity)
		{
			((FullSizeLiveViewActivity) activity).stopShowImage();
		}
		else
		{
			return;
		}
		AlertDialog dialog = new AlertDialog.Builder(activity)
			.setTitle(R.string.titleAutoDisconnect)
			.setMessage(wifi ? R.string.messageAutoDisconnectWIFI : R.string.messageAutoDisconnect3G)
			.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (activity instanceof MainActivity)
					{
						((MainActivity) activity).restartShowImageThread();
					}
					else
					{
						((FullSizeLiveViewActivity) activity).restartShowImageThread();
					}
					startAutoDisconnectTimer();
				}
			})
			.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Opened from the grid, the grid is the screen redrawn once the dialog or its playback ends;
	 * the full-size screen names itself.
	 */
	public void showSelectPeriodDialog(Activity activity, NetInformation netInfo, int cloudIndex, int dvrIndex)
	{
		if (activity instanceof MainActivity)
		{
			getSettings()._mainActivity = (MainActivity) activity;
			getSettings()._liveView = null;
		}
		_isShowingSelectPeriodDialog = true;
		new SelectPeriodDialog(activity, netInfo, cloudIndex, dvrIndex).show();
	}

	public String getCloudName(int i)
	{
		return getSettings().getVigilCloud().get(i).getName();
	}

	/**
	 * Asks the cloud server for the DVR behind an alias. Always four entries: ip, http port, dst
	 * mac, dst port; nulls when the alias is unknown or the server can't be reached.
	 */
	public String[] getVigilDvrIpPort(String alias)
	{
		String[] ipPort = new String[4];
		try
		{
			HttpGet httpRequest = new HttpGet(LoginCloudThread.address + "?alias=" + URLEncoder.encode(alias == null ? "" : alias, "utf-8"));
			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
			HttpConnectionParams.setSoTimeout(httpParams, 5000);
			HttpResponse response = new DefaultHttpClient(httpParams).execute(httpRequest);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				List<VigilDvr> list = ParseXml.getDvrListFromXml(this, response.getEntity().getContent());
				if (!list.isEmpty())
				{
					VigilDvr dvr = list.get(0);
					ipPort[0] = dvr.getIP();
					ipPort[1] = dvr.getPort();
					ipPort[2] = dvr.getDstMac();
					ipPort[3] = dvr.getDstPort();
				}
			}
			httpRequest.abort();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ipPort;
	}

	/**
	 * The same recorder of a cloud account: same name, and the same alias for one reached by alias
	 * (its address is looked up at each login), the same address otherwise.
	 */
	public boolean isSameDVR(VigilDvr fetched, VigilDvr stored)
	{
		if (fetched.isVigilConnect() || stored.isVigilConnect())
		{
			return fetched.isVigilConnect() == stored.isVigilConnect() && same(fetched.getDvrName(), stored.getDvrName())
					&& same(fetched.getAlias(), stored.getAlias());
		}
		return same(fetched.getDvrName(), stored.getDvrName()) && same(fetched.getIP(), stored.getIP())
				&& same(fetched.getPort(), stored.getPort());
	}

	private static boolean same(String a, String b)
	{
		return a == null ? b == null || b.isEmpty() : a.equals(b) || (a.isEmpty() && b == null);
	}

	/**
	 * Logs in to the DVR again; on success it is stored and the screen rebinds its views.
	 */
	@SuppressLint("HandlerLeak")
	public void refreshDvrInfo(int cloudIndex, int dvrIndex, final MainActivity activity, final boolean refreshCameraMenu)
	{
		if (cloudIndex < 0 || cloudIndex >= getSettings().getDvrGroup().size() || dvrIndex < 0
				|| dvrIndex >= getSettings().getDvrList(cloudIndex).size())
		{
			return;
		}
		Handler handler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				_refreshingDvrCount--;
				String result = msg.obj.toString();
				if (result.equals("OK") || result.equals(String.valueOf(R.string.messageVersion)))
				{
					int c = msg.what / 1000;
					int d = msg.what % 1000;
					new DatabaseHelper(VigilClientApp.this, activity).saveDvrInfo(1, c, d);
					activity.refreshUI(c, d, refreshCameraMenu);
				}
				else if (refreshCameraMenu)
				{
					ToastMessage(R.string.messageLoginDvrFaild);
				}
			}
		};
		new LoginDvrServerThread(this, getSettings().getDvrList(cloudIndex).get(dvrIndex), handler,
				cloudIndex, dvrIndex, false, false).start();
	}

	/**
	 * 0 when the DVR still has the camera (its name and flags are copied over), 1 when it is gone.
	 */
	public int refreshNetInfo(Camera camera, int cloudIndex, int dvrIndex)
	{
		Camera found = findCamera(getSettings().getDvrList(cloudIndex).get(dvrIndex), camera);
		if (found == null)
		{
			return 1;
		}
		camera.setName(found.getName());
		camera.setPTZ(found.isPTZ());
		camera.setIsPos(found.isPos());
		camera.setIsDio(found.isDio());
		camera.setPosMap(found.getPosMap());
		return 0;
	}

	private static Camera findCamera(VigilDvr dvr, Camera camera)
	{
		List<Camera> list = dvr.getCameraList();
		for (int i = 0; camera != null && list != null && i < list.size(); i++)
		{
			if (list.get(i).getNumber() != null && list.get(i).getNumber().equals(camera.getNumber()))
			{
				return list.get(i);
			}
		}
		return null;
	}

	/**
	 * The DVR a view of a cloud DVR stays bound to after that cloud is deleted or read again, or
	 * null to unbind it.
	 */
	public VigilDvr refreshNetinfoForCloud(VigilDvr dvr, Camera camera, int cloudIndex, boolean isDel)
	{
		if (dvr.getCloudIndex() != cloudIndex)
		{
			return dvr;
		}
		if (isDel)
		{
			return null;
		}
		List<VigilDvr> list = getSettings().getDvrList(cloudIndex);
		for (int i = 0; i < list.size(); i++)
		{
			if (isSameDVR(list.get(i), dvr) && findCamera(list.get(i), camera) != null)
			{
				return list.get(i);
			}
		}
		return null;
	}

	public void refreshViewGroup(int cloudIndex, int dvrIndex)
	{
		for (NetInformation netInfo : savedNetInfo())
		{
			if (netInfo.getCloudIndex() == cloudIndex && netInfo.getDvrIndex() == dvrIndex && netInfo.getCamera() != null)
			{
				if (refreshNetInfo(netInfo.getCamera(), cloudIndex, dvrIndex) == 0)
				{
					netInfo.setLiveViewNetInfo(this, cloudIndex, dvrIndex, netInfo.getCamera());
				}
				else
				{
					netInfo.setLiveViewNetInfo(this, -1, -1, null);
				}
			}
		}
	}

	public void refreshViewGroupForCloud(int cloudIndex, boolean isDel)
	{
		for (NetInformation netInfo : savedNetInfo())
		{
			if (netInfo.getDvr() == null || netInfo.getCloudIndex() != cloudIndex)
			{
				continue;
			}
			VigilDvr dvr = refreshNetinfoForCloud(netInfo.getDvr(), netInfo.getCamera(), cloudIndex, isDel);
			if (dvr == null)
			{
				netInfo.setLiveViewNetInfo(this, -1, -1, null);
			}
			else
			{
				netInfo.setLiveViewNetInfo(this, cloudIndex, getSettings().getDvrList(cloudIndex).indexOf(dvr), netInfo.getCamera());
			}
		}
	}

	/**
	 * After a local DVR is deleted: every local DVR's id is its position again, and saved views
	 * are rebound to their DVR's position; a view whose DVR has left the list is unbound. Running
	 * it before and after the removal gives the same result.
	 */
	public void refreshViewGroupForDel(int dvrIndex)
	{
		List<VigilDvr> list = getSettings().getDvrList(0);
		for (int i = 0; i < list.size(); i++)
		{
			list.get(i).setDvrID(i);
		}
		for (NetInformation netInfo : savedNetInfo())
		{
			if (netInfo.getCloudIndex() != 0 || netInfo.getDvr() == null)
			{
				continue;
			}
			int position = list.indexOf(netInfo.getDvr());
			if (position < 0)
			{
				netInfo.setLiveViewNetInfo(this, -1, -1, null);
			}
			else if (position != netInfo.getDvrIndex())
			{
				netInfo.setLiveViewNetInfo(this, 0, position, netInfo.getCamera());
			}
		}
	}

	private List<NetInformation> savedNetInfo()
	{
		List<NetInformation> all = new ArrayList<NetInformation>();
		for (ViewGroups group : getSettings().getViewGroups())
		{
			for (int i = 0; group.getNetInfoVector() != null && i < group.getNetInfoVector().size(); i++)
			{
				if (group.getNetInfoVector().get(i) != null)
				{
					all.add(group.getNetInfoVector().get(i));
				}
			}
		}
		return all;
	}

	/**
	 * The view keys of a layout string in the order the grid draws its views: "c,r" gives 1..c*r,
	 * "c,r,v1,v2,..." the distinct cell values in row-major order.
	 */
	public String[] getGridValue(String layout)
	{
		String[] values = layout.trim().split(",");
		Vector<String> keys = new Vector<String>();
		if (values.length == 2)
		{
			int count = Integer.parseInt(values[0]) * Integer.parseInt(values[1]);
			for (int i = 1; i <= count; i++)
			{
				keys.add("" + i);
			}
		}
		for (int i = 2; i < values.length; i++)
		{
			if (!keys.contains(values[i]))
			{
				keys.add(values[i]);
			}
		}
		return keys.toArray(new String[keys.size()]);
	}

	/**
	 * Re-keys the current views to a new layout: camera bindings stay on their keys, and the map
	 * gives each key of the layout its slot in the vector, which holds one entry per key.
	 */
	public void adjustLayout(String layout)
	{
		HashMap<String, Integer> map = getSettings().getLiveViewNetInfoMap();
		Vector<NetInformation> vector = getSettings().getNetInfoVector();
		HashMap<String, NetInformation> byKey = new HashMap<String, NetInformation>();
		for (NetInformation netInfo : vector)
		{
			if (netInfo != null && netInfo.getKey() != null)
			{
				byKey.put(netInfo.getKey(), netInfo);
			}
		}
		for (String key : map.keySet())
		{
			Integer index = map.get(key);
			if (index != null && index < vector.size() && vector.get(index) != null)
			{
				vector.get(index).setKey(key);
				byKey.put(key, vector.get(index));
			}
		}
		String[] keys = getGridValue(layout);
		map.clear();
		vector.clear();
		for (int i = 0; i < keys.length; i++)
		{
			map.put(keys[i], i);
			vector.add(byKey.get(keys[i]));
		}
	}

	/**
	 * Keys in the order the grid draws them: by their top-left cell, key % 49.
	 */
	public String[] getNewSortedArray(String[] keys)
	{
		final int offset = getGridWidth() * getGridHeight() + 1;
		String[] sorted = keys.clone();
		Arrays.sort(sorted, new Comparator<String>()
		{
			public int compare(String a, String b)
			{
				return Integer.parseInt(a) % offset - Integer.parseInt(b) % offset;
			}
		});
		return sorted;
	}
}
