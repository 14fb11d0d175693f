/*
 * Holds the app-wide mutable state of the viewer: display flags, POS column formatting, reconnect
 * counters, layout strings, menus, and the cloud and DVR lists. All screens reach it through the
 * one object from getInstance. Setters are synchronized on that object, while getters read the
 * fields directly. Most methods only store or return a value. setIsShowingPlayback is the
 * exception: when playback ends it pushes a redraw to the full-screen view in _liveView if one is
 * set, or else to _mainActivity. _vigilDvr holds one DVR list per cloud index, and the index-based
 * add, set and remove methods work through it.
 */
package com.evvavio.setting;

import android.widget.HorizontalScrollView;

import com.evvavio.common.CloudDvr;
import com.evvavio.common.NetInformation;
import com.evvavio.common.ViewGroups;
import com.evvavio.common.VigilDvr;
import com.evvavio.live.FullSizeLiveView;
import com.evvavio.live.MainActivity;
import com.evvavio.ui.HorizontalScrollLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class Settings
{
	/**
	 * Created by getInstance on its first call, and every later call returns this same object.
	 */
	static Settings _instance;								//单例实例
	private boolean _hasBigGrid = false;					//标识是否有一个象限网格放大了,用于那个不明的刷新
	private boolean _clearLayout = false;
	private boolean _showLive = false;						//标识是否正在显示直播画面
	private boolean _isFullScreen = true;					//标识是否是全屏模式，左边控制面板是否隐藏
	private boolean _isShowEagleEye = true;					//标识是否显示鹰眼图片
	private boolean _isNotSave = false;						//标识是否保存设置项
	private boolean _isFirstTimeRun = true;					//标识是否第一次运行程序
	private boolean _isSendingPtzCommand = false;			//标识是否正在发送 PTZ 命令
	private boolean _isShowColumnHeader = true;		//标识是否显示标题行
	private boolean _isShowPosInfo = false;			//标识是否显示 POS 信息
	private boolean _isShowLivePosInfo = false;		//标识直播时是否显示 POS 信息
	private boolean _isShowingPlayback = false;				//标识当前是否正在回放，用于点关闭时是否显示直播
	
	/**
	 * Starts as a zero-length array rather than null, so a caller that reads it before any set can
	 * still take its length.
	 */
	private int[][] _currentGridValue = new int[0][];		//保存当前网格的值
	private int _disconnectIndex3G = 1;						//3G断线重连的最大次数，已重连的次数
	private int _disconnectIndexWIFI = 4;					//wifi断线重连的最大次数，已重连的次数
	private int _maxPresetNums = 20;						//云台预置和巡航的最大预置数
	private int _imageQuality = 70;							//抓图的质量，默认是70表示70%
	private int _currentScreenRotation = 0;					//当前屏幕方向，0或180表示是竖屏，90或270表示是横屏
	/**
	 * Must stay declared above _layoutString, because instance field initializers run in textual
	 * order and _layoutString reads this value while it is built.
	 */
	private int _offsetNumber = 49;							//字符1的ASCII码是49，这里用于布局显示的扩展
	private int _cloudIndex = 1;
	private int _posInfoSeconds = 10;						//POS信息刷新的时间间隔
	private int _dwelltime = 300;							//巡航的默认时间
	private int _numberOfLines = 8;							//控制显示POS信息时，默认显示的设备行数，默认是8
	private int _columnWidth = 10;							//控制信息每列的宽度，默认是10
	private int _fontSize = 8;								//控制字体的大小，默认是8
	private int _fontColor = 0xFFFFFF;						//控制POS信息字体的颜色
	private List<CloudDvr> _vigilCloud = new ArrayList<CloudDvr>();
	private List<List<VigilDvr>> _vigilDvr = new ArrayList<List<VigilDvr>>();
	private List<ViewGroups> _viewGroups = new ArrayList<ViewGroups>();
	private HashMap<String, Integer> _liveViewNetInfoMap = null;		//保存 LiveView 界面IP与 NetInfo 的对应关系
	private Vector<NetInformation> _netInfoVector = null;	//保存网络信息，用于 LiveView 界面显示
	/**
	 * The default "2,4" matches the plain "2,4" entry in _layoutString.
	 */
	private String _currentLayout = "2,4";					//当前的布局样式
	
	private String _imagePath = null;	//图片保存路径，本机路径
	private String _mailUrl = null;		//邮件地址
	private HorizontalScrollLayout _cameraViewMenu = null;	//用于保存下拉菜单，防止多次oncreate中实例
	private HorizontalScrollLayout _layoutMenu = null;		//用于保存布局选择菜单，防止之后在代码中new HorizontalScrollLayout，宽高无效
	/**
	 * The entries are built once, when the object is created, and each offset sum becomes a plain
	 * number: _offsetNumber + 1 = 50, + 3 = 52 and + 9 = 58. So the fourth entry reads
	 * "2,4,50,50,50,50,5,6,7,8". Changing _offsetNumber later does not alter these strings. The
	 * first three entries keep a leading space, so an exact comparison with "1,1" fails unless the
	 * entry is trimmed.
	 */
	public String[] _layoutString = {		//各个布局对应格式，"Any"表示任意
		" 1,1", " 1,2", " 2,2",
		"2,4," + (_offsetNumber + 1) + "," + (_offsetNumber + 1) + "," + (_offsetNumber + 1) + "," + (_offsetNumber + 1) + ",5,6,7,8", "2,3", 
		"4,4," + (_offsetNumber + 1) + "," + (_offsetNumber + 1) + "," + (_offsetNumber + 3) + "," + (_offsetNumber + 3) + "," + (_offsetNumber + 1) + "," + (_offsetNumber + 1) + "," + (_offsetNumber + 3) + "," + (_offsetNumber + 3) + "," + (_offsetNumber + 9) + "," + (_offsetNumber + 9) + ",11,12," + (_offsetNumber + 9) + "," + (_offsetNumber + 9) + ",15,16",
		"2,4", "3,3", "4,4," + (_offsetNumber + 1) + "," + (_offsetNumber + 1) + "," + (_offsetNumber + 3) + "," + (_offsetNumber + 3) + "," + (_offsetNumber + 1) + "," + (_offsetNumber + 1) + "," + (_offsetNumber + 3) + "," + (_offsetNumber + 3) + ",9,10,11,12,13,14,15,16",
		"3,4", "4,4," + (_offsetNumber + 1) +"," + (_offsetNumber + 1) + ",3,4," + (_offsetNumber + 1) + "," + (_offsetNumber + 1) + ",7,8,9,10,11,12,13,14,15,16",
		"4,4", "4,5", "5,5", "5,6", "6,6", "6,8", "Any"
		};
	/**
	 * This default holds ten flags, the same count as the keys from getPosInfoKey and the slots in
	 * _posMaxLongColumn.
	 */
	public String _posShowOrHideFlag = "1;1;1;1;0;0;0;0;0;0;";		//"1;1;1;1;0;0;0;0;0;0;" 1表示显示该列，0表示隐藏该列
	/**
	 * Stays null until the first read, when getPosInfoVector creates it.
	 */
	private Vector<Vector<String>> _posInfoVector = null;
	public String[] _posMaxLongColumn = {"", "", "", "", "", "", "", "", "", ""};
	
	public boolean _toQuit = true;//判断程序是不是要退出
	
	public FullSizeLiveView _liveView = null;//用于保存全屏幕的实例对象
	public MainActivity _mainActivity = null;//用于保存程序主界面的实例对象
	
	public boolean isShowLivePosInfo()
	{
		return _isShowLivePosInfo;
	}
	
	public synchronized void setIsShowLivePosInfo(boolean isShowLivePosInfo)
	{
		this._isShowLivePosInfo = isShowLivePosInfo;
	}
	
	public boolean isShowingPlayback()
	{
		return _isShowingPlayback;
	}
	
	/**
	 * Stores the flag and refreshes the picture only when playback is turned off. Without a
	 * full-screen view in _liveView, it asks _mainActivity to redraw if that is set. With one, it
	 * resets the view's first-frame flag, restarts POS fetching if needed, clears its HTTP thread
	 * reference and calls showImage(true).
	 */
	public synchronized void setIsShowingPlayback(boolean isShowingPlayback)
	{
		this._isShowingPlayback = isShowingPlayback;
		if (!isShowingPlayback)
		{//如果当前是关闭回放，则刷新图片
			if (_liveView == null)
			{//表示不是全屏显示，是从主界面刷新
				if (_mainActivity != null)
				{
					_mainActivity.redrawImage();
				}
			}
			else
			{
				_liveView._isFirstTime = true;		//标识第一次显示图像
				//关闭回放时，刷新POS信息
				//如果原来开着直播的POS信息，则从当前时间显示
				if (isShowLivePosInfo() && _liveView.getCamera() != null
						&& _liveView.getCamera().isPos())
				{//该通道有POS信息
					// The POS start time is the local clock moved by the DVR's time difference in
					// milliseconds. For example, a difference of 5000 turns a local 10:00:00 into
					// 10:00:05, so the fetch starts from the DVR's own current time.
					Calendar c = Calendar.getInstance();
					c.add(Calendar.MILLISECOND,
							(int) _liveView.getDvr().getTimeDifference());
					// Each %t conversion uses up its own argument, which is why the same Date is
					// passed six times. The result is a four-digit year followed by two-digit
					// month, day, hour, minute and second.
					String timeCurrent = String.format(
							"%tY-%tm-%td %tH:%tM:%tS", c.getTime(),
							c.getTime(), c.getTime(), c.getTime(),
							c.getTime(), c.getTime());
					_liveView.startGetPosInfoThread(timeCurrent, "2199-12-31 12:12:12");
				}
				// Cleared before showImage(true), so the redraw runs with the playback thread
				// reference already gone.
				_liveView._httpThread = null;		//标识关闭回放，刷新图像
				_liveView.showImage(true);
			}
		}
	}
	
	public boolean isShowPosInfo()
	{
		return _isShowPosInfo;
	}
	
	public synchronized void setIsShowPosInfo(boolean isShowPosInfo)
	{
		this._isShowPosInfo = isShowPosInfo;
	}
	
	public int getNumberOfLines()
	{
		return _numberOfLines;
	}

	public void setNumberOfLines(int numberOfLines)
	{
		this._numberOfLines = numberOfLines;
	}
	
	/**
	 * 获取POS信息所需的key
	 */
	public String[] getPosInfoKey()
	{
		// A new array is built on every call, so a caller that changes the returned array does not
		// affect later calls.
		String[] posInfoKey = {"quantity", "item", "value_num", "value_char", "register_num", "cashier", "receipt_num", "server_time", "idx", "terminal_num"};
		return posInfoKey;
	}
	
	/**
	 * Creates the vector on demand, so after setPosInfoVector(null) the next call returns a fresh
	 * empty vector.
	 */
	public Vector<Vector<String>> getPosInfoVector()
	{
		if (_posInfoVector == null)
		{
			_posInfoVector = new Vector<Vector<String>>();
		}
		return _posInfoVector;
	}
	
	public synchronized void setPosInfoVector(Vector<Vector<String>> posInfoVector)
	{
		_posInfoVector = posInfoVector;
	}
	
	public synchronized void removePosInfoVector(int index)
	{
		_posInfoVector.remove(index);
	}
	
	public String[] getPosShowOrHideFlagArray()
	{
		// trim removes only outer whitespace, and String.split drops trailing empty strings. So
		// the default "1;1;1;1;0;0;0;0;0;0;" yields ten elements, not eleven.
		return _posShowOrHideFlag.trim().split(";");
	}
	
	public String getPosShowOrHideFlagString()
	{
		return _posShowOrHideFlag;
	}
	
	public synchronized void setPosShowOrHideFlag(String posShowOrHideFlag)
	{
		this._posShowOrHideFlag = posShowOrHideFlag;
	}
	
	public int getFontColor()
	{
		return _fontColor;
	}
	
	public synchronized void setFontColor(int fontColor)
	{
		this._fontColor = fontColor;
	}
	
	public boolean isShowColumnHeader()
	{
		return _isShowColumnHeader;
	}
	
	public synchronized void setIsShowColumnHeader(boolean isShowColumnHeader)
	{
		this._isShowColumnHeader = isShowColumnHeader;
	}
	
	public int getDwelltime()
	{
		return _dwelltime;
	}
	
	public synchronized void setDwelltime(int dwelltime)
	{
		this._dwelltime = dwelltime;
	}
	
	public int getColumnWidth()
	{
		return _columnWidth;
	}
	
	public synchronized void setColumnWidth(int columnWidth)
	{
		this._columnWidth = columnWidth;
	}
	
	public int getFontSize()
	{
		return _fontSize;
	}
	
	public synchronized void setFontSize(int fontSize)
	{
		this._fontSize = fontSize;
	}
	
	public int getPosRefreshSeconds()
	{
		return _posInfoSeconds;
	}
	
	public synchronized void setPosRefreshSeconds(int posInfoSeconds)
	{
		this._posInfoSeconds = posInfoSeconds;
	}
	
	public int getCloudIndex()
	{
		return _cloudIndex;
	}
	
	public synchronized void setCloudIndex(int cloudIndex)
	{
		this._cloudIndex = cloudIndex;
	}
	
	public boolean isSendingPtzCommand()
	{
		return _isSendingPtzCommand;
	}
	
	public synchronized void setSendingPtzCommand(boolean isSendingPtzCommand)
	{
		this._isSendingPtzCommand = isSendingPtzCommand;
	}
	
	public Vector<NetInformation> getNetInfoVector()
	{
		return _netInfoVector;
	}
	
	public synchronized void setNetInfoVector(Vector<NetInformation> netInfoVector)
	{
		this._netInfoVector = netInfoVector;
	}
	
	/**
	 * 返回 LiveView 界面 IP 与 NetInfo 的对应关系
	 */
	public HashMap<String, Integer> getLiveViewNetInfoMap()
	{
		return _liveViewNetInfoMap;
	}
	
	public synchronized void setLiveViewNetInfoMap(HashMap<String, Integer> liveViewNetInfoMap)
	{
		this._liveViewNetInfoMap = liveViewNetInfoMap;
	}
	
	/**
	 * Returns the stored HorizontalScrollLayout typed as its supertype HorizontalScrollView.
	 */
	public HorizontalScrollView getLayoutMenu()
	{
		return _layoutMenu;
	}

	public synchronized void setLayoutMenu(HorizontalScrollLayout layoutMenu)
	{
		this._layoutMenu = layoutMenu;
	}
	
	//标识是否第一次运行程序
	public boolean isFirstTimeRun()
	{
		return _isFirstTimeRun;	
	}
	
	public synchronized void setFirstTimeRun(boolean isFirstTimeRun)
	{
		this._isFirstTimeRun = isFirstTimeRun;
	}

	public int getCurrentScreenRotation()
	{
		return _currentScreenRotation;
	}

	public synchronized void setCurrentScreenRotation(int currentScreenRotation)
	{
		this._currentScreenRotation = currentScreenRotation;
	}

	public HorizontalScrollView getCameraViewMenu()
	{
		return _cameraViewMenu;
	}

	public synchronized void setCameraViewMenu(
			HorizontalScrollLayout cameraViewMenu)
	{
		this._cameraViewMenu = cameraViewMenu;
	}

	public List<CloudDvr> getVigilCloud()
	{
		return _vigilCloud;
	}

	public synchronized void setVigilCloud(List<CloudDvr> vigilCloud)
	{
		this._vigilCloud = vigilCloud;
	}
	
	/**
	 * 删除_vigilCloud中位置为index的元素
	 * @param index
	 */
	public synchronized void removeVigilCloud(int index)
	{
		// List.remove(int) shifts every later entry down by one, so a cloud index held elsewhere
		// for a later entry then points one position off.
		_vigilCloud.remove(index);
	}

	public List<List<VigilDvr>> getDvrGroup()
	{
		return _vigilDvr;
	}
	
	/**
	 * 删除_vigilDvr中位置为index的元素
	 * @param index
	 */
	public synchronized void removeDvrGroup(int index)
	{
		// Removes a whole per-cloud DVR list, and later cloud indexes shift down by one.
		_vigilDvr.remove(index);
	}
	
	/**
	 * 获取指定云对应的DVR列表
	 * @param cloudIndex
	 */
	public List<VigilDvr> getDvrList(int cloudIndex)
	{
		// Throws IndexOutOfBoundsException when no list exists at cloudIndex. The returned list is
		// the stored one, so changing it changes the settings.
		return _vigilDvr.get(cloudIndex);
	}

	public synchronized void setDvrList(int cloudIndex, List<VigilDvr> dvrList)
	{
		// List.set only replaces an existing slot, so a list must already be present at
		// cloudIndex; this never grows the outer list.
		this._vigilDvr.set(cloudIndex, dvrList);
	}
	
	/**
	 * 删除指定云对应位置为 dvrIndex 的DVR
	 * @param cloudIndex
	 * @param dvrIndex
	 */
	public synchronized void removeDvrFromList(int cloudIndex, int dvrIndex)
	{
		// Both indexes must be in range, the outer one for the cloud and the inner one for the
		// position in that cloud's list.
		_vigilDvr.get(cloudIndex).remove(dvrIndex);
	}

	/**
	 * 添加一个设备到 cloudIndex 云里面
	 * @param cloudIndex
	 * @param vigilDvr
	 */
	public void addVigilDvr(int cloudIndex, VigilDvr vigilDvr)
	{
		// Appends to the end of that cloud's existing list without checking for duplicates.
		_vigilDvr.get(cloudIndex).add(vigilDvr);
	}
	
	public boolean isShowEagleEye()
	{
		return _isShowEagleEye;
	}

	public synchronized void setShowEagleEye(boolean isShowEagleEye)
	{
		this._isShowEagleEye = isShowEagleEye;
	}

	public int getImageQuality()
	{
		return _imageQuality;
	}

	public synchronized void setImageQuality(int imageQuality)
	{
		this._imageQuality = imageQuality;
	}

	public boolean isNotSave()
	{
		return _isNotSave;
	}

	public synchronized void setNotSave(boolean isNotSave)
	{
		this._isNotSave = isNotSave;
	}

	public int getMaxPresetNums()
	{
		return _maxPresetNums;
	}

	public synchronized void setMaxPresetNums(int maxPresetNums)
	{
		this._maxPresetNums = maxPresetNums;
	}

	public String getMailUrl()
	{
		return _mailUrl;
	}

	public synchronized void setMailUrl(String mailUrl)
	{
		this._mailUrl = mailUrl;
	}

	public String getImagePath()
	{
		return _imagePath;
	}

	public synchronized void setImagePath(String imagePath)
	{
		this._imagePath = imagePath;
	}

	public boolean isFullScreen()
	{
		return _isFullScreen;
	}

	public synchronized void setFullScreen(boolean isFullScreen)
	{
		this._isFullScreen = isFullScreen;
	}

	public boolean hasBigGrid()
	{
		return _hasBigGrid;
	}

	public synchronized void setHasBigGrid(boolean hasBigGrid)
	{
		this._hasBigGrid = hasBigGrid;
	}

	public boolean isClearLayout()
	{
		return _clearLayout;
	}

	public synchronized void setClearLayout(boolean clearLayout)
	{
		this._clearLayout = clearLayout;
	}

	public boolean isShowLive()
	{
		return _showLive;
	}

	public synchronized void setShowLive(boolean showLive)
	{
		this._showLive = showLive;
	}

	public int getDisconnectIndex3G()
	{
		return _disconnectIndex3G;
	}

	public synchronized void setDisconnectIndex3G(int disconnectIndex3G)
	{
		this._disconnectIndex3G = disconnectIndex3G;
	}

	public int getDisconnectIndexWIFI()
	{
		return _disconnectIndexWIFI;
	}

	public synchronized void setDisconnectIndexWIFI(int disconnectIndexWIFI)
	{
		this._disconnectIndexWIFI = disconnectIndexWIFI;
	}
	
	/**
	 * 获取单例类
	 */
	public static Settings getInstance()
	{
		if (_instance == null)
		{
			_instance = new Settings();
		}
		return _instance;
	}

	public List<ViewGroups> getViewGroups()
	{
		return _viewGroups;
	}

	public synchronized void setViewGroups(List<ViewGroups> viewGroups)
	{
		this._viewGroups = viewGroups;
	}
	
	/**
	 * 删除_viewGroups中位置为index的元素
	 * @param index
	 */
	public synchronized void removeViewGroup(int index)
	{
		// Removes by position, shifting later view groups down by one index.
		_viewGroups.remove(index);
	}
	
	/**
	 * 添加元素到_viewGroups中
	 * @param viewGroup
	 */
	public synchronized void addViewGroup(ViewGroups viewGroup)
	{
		_viewGroups.add(viewGroup);
	}

	public String getCurrentLayout()
	{
		return _currentLayout;
	}

	public synchronized void setCurrentLayout(String sCurrentLayout)
	{
		this._currentLayout = sCurrentLayout;
	}

	public int[][] getCurrentGridValue()
	{
		return _currentGridValue;
	}

	/**
	 * Stores the given array itself, so later changes to it by the caller show through here.
	 */
	public synchronized void setCurrentGridValue(int[][] currentGridValue)
	{
		this._currentGridValue = currentGridValue;
	}
}
