/*
 * Shows a grid of live camera views and keeps each view bound to a DVR camera entry. onCreate
 * checks for WiFi, registers a close-system-dialogs receiver and inflates the layout, then
 * showMainUi builds the grid from the saved layout string or from intent extras. It turns the grid
 * to fit the screen orientation, writes the layout back and calls drawLiveView, which makes one
 * LiveView per plain cell or merged block and binds it through the settings' key-to-index map. The
 * refreshUI family rebinds views when DVRs or clouds change. Confirming the back-key exit saves
 * settings on a worker thread before the process ends.
 */
package com.evvavio.live;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evvavio.common.HomeKeyEventBroadCastReceiver;
import com.evvavio.common.LoginDvrServerThread;
import com.evvavio.common.NetInformation;
import com.evvavio.common.VigilClientApp;
import com.evvavio.common.VigilDvr;
import com.evvavio.listener.LiveViewTouchListener;
import com.evvavio.setting.DatabaseHelper;
import com.evvavio.ui.MainContainer;
import com.evvavio.ui.MainToolbar;
import com.evvavio.vigilclientview.R;

import java.util.Vector;

public class MainActivity extends Activity 
{
	/**
	 * Set true when a view is selected by long press; onConfigurationChanged then shows toolbar
	 * mode 2 instead of mode 0.
	 */
	public boolean _hasBeenSelected = false;
	
	public int _currentCloudIndex = 0;
	
	/**
	 * Read by refreshUIForDeleteDvr as the position of the DVR being deleted in cloud 0.
	 */
	public int _currentDvrIndex = 0;
	
	/**
	 * _maxX and _maxY are the highest column and row indices, so the grid has (_maxX+1) x
	 * (_maxY+1) cells; the defaults give 2 columns by 4 rows.
	 */
	public int _maxX = 1;
	
	public int _maxY = 3;
	
	/**
	 * Indexed [column][row]. A value below _offsetNumber is a single cell; a value at or above it
	 * marks a merged block whose cells all share that value.
	 */
	private int _grid[][];
	
	/**
	 * Snapshot of the view last selected by long press; a new long press clears the old one's
	 * select flag before replacing it.
	 */
	public Snapshot _snapshot = null;
	
	public LinearLayout _liveViewLayout = null;
	
	/**
	 * Plain cell numbers in row-major order, used by rotateGrid to renumber a grid with no merged
	 * cells after it is turned.
	 */
	private int[] _plainCells = new int[0];
	
	/**
	 * Threshold between plain and merged cell values, set in showMainUi to gridWidth*gridHeight+1;
	 * for a 4x4 maximum grid it is 17.
	 */
	private int _offsetNumber = 1;

	private VigilClientApp _app = null;
	
	private MainContainer _mainContainer = null;
	
	private LinearLayout _linearLayout = null;
	
	private DatabaseHelper _helper = null;
	
	private ProgressDialog _progressDialog = null;
	
	private MainToolbar _mainToolbar = null;
	
	public HomeKeyEventBroadCastReceiver _receiver=null;
	
	/**
	 * With no WiFi, the dialog's OK ends the process and the early return skips all setup, so the
	 * receiver, layouts and helper stay null.
	 */
	@SuppressLint({ "HandlerLeak", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		_app = (VigilClientApp)getApplicationContext();
		_app.initialize(this);
		if(!_app.isWiFiActive())
		{
			AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.titleSettings)
			.setMessage(R.string.NoNetwork)
			.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					System.exit(0);
				}
			})
			.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			return;
		}
		
	   // ACTION_CLOSE_SYSTEM_DIALOGS is broadcast when system dialogs are dismissed, for example
	   // on a home-key press, so the receiver can react while this activity is open.
	   _receiver=new HomeKeyEventBroadCastReceiver(_app,this);
       registerReceiver(_receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));//注册监听广播
 

		_linearLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.main, null);
		_liveViewLayout = new LinearLayout(this);
		// The live-view container spans the whole screen; drawLiveView places each child with
		// absolute layout calls inside it.
		_liveViewLayout.layout(0, 0, _app.getScreenWidth(), _app.getScreenHeight());

        _mainContainer = (MainContainer)_linearLayout.findViewById(R.id.cLayout);
        _mainContainer.setBackgroundColor(Color.GRAY);

		_helper = new DatabaseHelper(_app, this);
		// On first run showMainUi runs before setFirstTimeRun(false), so its own first-run branch
		// (settings read, net check, title bar measurement) runs just once.
		if(_app.getSettings().isFirstTimeRun())
		{
			setContentView(_linearLayout);
			if(_app.getSettings().getDvrGroup().size() < 0)//size()不会小于0，演示DVR不会被添加
			{
				VigilDvr demoDvr = new VigilDvr(_app);
				demoDvr.setDvrName(getResources().getString(R.string.demoDvrName));
				demoDvr.setAlias(getResources().getString(R.string.demoDvrAlias));
				demoDvr.setUserName(getResources().getString(R.string.demoDvrUserName));
				demoDvr.setPassword(getResources().getString(R.string.demoDvrPassword));
				demoDvr.setIP("192.168.1.210");
				demoDvr.setPort("22810");
				demoDvr.setIsVigilConnect(true);
				demoDvr.setIsDemo(true);
				
				Handler handler = new Handler()
				{
					@Override
			        public void handleMessage(Message msg)
			        {
			            showMainUi();
						_app.getSettings().setFirstTimeRun(false);
			        }
				};
				new LoginDvrServerThread(_app, demoDvr, handler, 0, 0, true, false).start();
			}
			else
			{
				showMainUi();
				_app.getSettings().setFirstTimeRun(false);
			}
		}
		else
		{
			showMainUi();
		}
	}
	
    /**
     * Builds the toolbar once, loads the grid, turns it for the current orientation, stores the
     * resulting layout string and draws the views.
     */
    private void showMainUi()
    {
    	_app.initialize(this);
		if(_mainToolbar == null)
		{
			_mainToolbar = new MainToolbar(_app, this, _mainContainer, _linearLayout, _liveViewLayout);
		}
    	
		if(_app.getSettings().isFirstTimeRun())
		{
	        _helper.readSettingInfo(this);
	        _app.checkNetState();
	        
			// Posted so it runs after the container's first layout pass, when the window's visible
			// frame can be measured.
			_mainContainer.post(new Runnable()
			{
				public void run()
				{
					viewInited();
					_mainToolbar.show(0);
				}
			});
		}

		if(_app.getSettings().isFullScreen())
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
    	_mainContainer.removeAllViews();
    	
    	// Must be set before either grid loader runs, since both compare cell values against it.
    	_offsetNumber = _app.getGridWidth() * _app.getGridHeight() + 1;
		boolean hasBigGrid = false;
		if(_app.getSettings().getCurrentLayout() == null)
		{
			// With no saved layout, the grid comes from intent extras; a saved layout string takes
			// precedence.
			hasBigGrid = setGridValueFromAnyLayout();
		}
		else
		{
			hasBigGrid = setGridValueFromLayoutString(_app.getSettings().getCurrentLayout());
		}
		rotateGrid(hasBigGrid);
		
		// Layout string format is "columns,rows", then every cell value row by row only for merged
		// grids. A plain 2x4 grid is stored as "2,4", which setGridValueFromLayoutString renumbers
		// 1..8 on the next load.
		String sLayout = (_maxX + 1) + "," + (_maxY + 1);
		if(hasBigGrid)
		{
			for(int j = 0; j <= _maxY; j++)
			{
				for(int i = 0; i <= _maxX; i++)
				{
					sLayout += "," + _grid[i][j];
				}
			}
		}
		
		_app.getSettings().setCurrentLayout(sLayout);
		_app.getSettings().setHasBigGrid(hasBigGrid);
		
		drawLiveView();
	}

	/**
	 * Reads "nMaxX", "nMaxY" and one int per "i,j" key from the launching intent. _grid and
	 * _plainCells are replaced only when extras are present. Returns true if any cell is merged;
	 * in that case the trailing _plainCells slots stay 0.
	 */
	private boolean setGridValueFromAnyLayout()
	{
		Bundle bundle = getIntent().getExtras();
		boolean hasBigGrid = false;
    	if(bundle != null && !bundle.isEmpty())
		{
			_maxX = bundle.getInt("nMaxX");
			_maxY = bundle.getInt("nMaxY");
			_grid = new int[_maxX + 1][_maxY + 1];
			_plainCells = new int[(_maxX + 1) * (_maxY + 1)];
			int iGrid = 0;
			for(int j = 0; j <= _maxY; j++)
			{
				for(int i = 0; i <= _maxX; i++)
				{
					_grid[i][j] = bundle.getInt(i + "," + j);
					// Merged-cell values are kept out of _plainCells, which then holds only plain cells
					// in row-major order.
					if(_grid[i][j] >= _offsetNumber)
					{
						hasBigGrid = true;
					}
					else
					{
						_plainCells[iGrid++] = bundle.getInt(i + "," + j);
					}
				}
			}
		}
    	
    	return hasBigGrid;
	}

	/**
	 * values[0] and values[1] are counts, stored as highest indices. With only those two entries
	 * cells are numbered 1..n row by row and also copied into _plainCells; otherwise _plainCells is left
	 * unchanged. Returns true only when explicit cell values follow.
	 */
	public boolean setGridValueFromLayoutString(String sLayoutValue)
	{
		String[] values = sLayoutValue.trim().split(",");
		// The string holds counts, so each is reduced by one: "2,4" gives _maxX 1 and _maxY 3.
		_maxX = Integer.parseInt(values[0]) - 1;
		_maxY = Integer.parseInt(values[1]) - 1;
    	_grid = new int[_maxX + 1][_maxY + 1];
    	int i = 0;
		int j = 0;
		int tmp = 1;
		int index = 2;
		if(values.length == 2)
		{
			_plainCells = new int[(_maxX + 1) * (_maxY + 1)];
			int iGrid = 0;
			while(j <= _maxY)
			{
				i = 0;
				while(i <= _maxX)
				{
					// The post-increment moves i on, so the next line reads the same cell back at
					// i - 1.
					_grid[i++][j] = tmp++;
					_plainCells[iGrid++] = _grid[i - 1][j];
				}
				j++;
			}
		}
		else
		{
			while(j <= _maxY)
			{
				i = 0;
				while(i <= _maxX)
				{
					// After the two counts the string must hold (_maxX+1)*(_maxY+1) values in row
					// order; a shorter list throws ArrayIndexOutOfBoundsException.
					_grid[i++][j] = Integer.parseInt(values[index++]);
				}
				j++;
			}
		}
		
		return values.length > 2;
	}
	
	/**
	 * Square grids and an unloaded grid are left as they are. Otherwise the current display
	 * rotation is saved, and the grid is turned when its long side runs against the screen's:
	 * landscape with more rows than columns, or portrait with more columns than rows.
	 */
	public void rotateGrid(boolean hasBigGrid)
	{
		if(_maxX == _maxY || _grid == null)
		{
			return;
		}
		
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		_app.getSettings().setCurrentScreenRotation(rotation);
		// A copy is needed because _grid is reallocated with swapped dimensions before the cells
		// are moved.
		int [][] gridCopy = new int[_maxX + 1][_maxY + 1];
		for(int j = 0; j <= _maxY; j++)
		{
			for(int i = 0; i <= _maxX; i++)
			{
				gridCopy[i][j] = _grid[i][j];
			}
		}
		
		if(_app.getScreenWidth() >  _app.getScreenHeight()  && _maxX < _maxY 
			 || _app.getScreenWidth() <  _app.getScreenHeight() && _maxX > _maxY )
		{
			// Example: 2 columns by 4 rows (_maxX 1, _maxY 3) on a landscape screen becomes 4
			// columns by 2 rows (_maxX 3, _maxY 1).
			int tmp = _maxX;
			_maxX = _maxY;
			_maxY = tmp;
			
	    	_grid = new int[_maxX + 1][_maxY + 1];
			for(int j = 0; j <= _maxY; j++)
			{
				for(int i = 0; i <= _maxX; i++)
				{
					if ( _app.isVertical()) 
					{
						// With the new _maxX of 3, new cell (0,0) takes old column 0, row 3; the
						// else branch instead takes cell (0,0) from old column 1, row 0, turning
						// the other way.
						_grid[i][j] = gridCopy[j][_maxX-i];
					} 
					else 
					{
						_grid[i][j] = gridCopy[_maxY-j][i];
					}
				}
			}
		}
		
		// A plain grid is renumbered row by row from _plainCells, so its cells read 1..n in screen
		// order whatever the rotation; merged values keep their rotated positions.
		if(!hasBigGrid)
		{
			int index = 0;
			for(int j = 0; j <= _maxY; j++)
			{
				for(int i = 0; i <= _maxX; i++)
				{
					_grid[i][j] =  _plainCells[index++];
				}
			}
		}
	}
	
	/**
	 * Cell size is screen width over columns and screen height minus toolbar over rows; a
	 * 1080-pixel width with 2 columns gives 540 per cell. Views are rebuilt from scratch on each
	 * call.
	 */
	public void drawLiveView()
	{
		int toolbarHeight = 0;
		if(_app._toolBar != null)
		{
			toolbarHeight = _app.getToolBarHeight();
		}
		
		int perWidth = _app.getScreenWidth() / (_maxX + 1);
		int perHeight = (_app.getScreenHeight() - toolbarHeight) / (_maxY + 1);
	
		int index = 0;
		Vector<Integer> drewNumber = new Vector<Integer>();
		_liveViewLayout.removeAllViews();
		
		for(int j = 0; j <= _maxY; j++)
		{
			for(int i = 0; i <= _maxX; i++)
			{
				int x = i * perWidth;
				int w = perWidth;
				int y = j * perHeight;
				int h = perHeight;
				int nCombinedX = 1;
				int nCombinedY = 1;
				if(_grid[i][j] >= _offsetNumber)//值不小于_offsetNumber表示跨多个格子的合并窗口
				{
					// Row-major scanning meets a block's top-left cell first; that cell draws the
					// whole block and later cells with the same value are skipped.
					if(drewNumber.indexOf(_grid[i][j]) >= 0)
					{
						continue;//已经画过了
					}
					else
					{
						drewNumber.addElement(_grid[i][j]);
					}
					
					// Counts every later cell in this row and column that holds the same value, so
					// a merged block is expected to be a contiguous rectangle.
					for(int m = i + 1; m <= _maxX; m++)
					{
						if(_grid[i][j] == _grid[m][j])//如果右边格子的值一样，合并横向
						{
							++nCombinedX;
						}
					}
					
					for(int n = j + 1; n <= _maxY; n++)
					{
						if(_grid[i][j] == _grid[i][n])//如果上，下一格的值一样，合并竖向
						{
							++nCombinedY;
						}
					}
					
					w = perWidth * nCombinedX;
					h = perHeight * nCombinedY;
				}
				
				// 创建每一个CameraView
				LiveView view = new LiveView(_app, this, false, true);
				view.setXNums(nCombinedX);
				view.setYNums(nCombinedY);
				
				// The one-pixel inset on each side leaves a gap in which the gray container
				// background shows as grid lines.
				view.layout(x + 1, y + 1, x + w - 1, y + h - 1);
				view.setBackgroundResource(R.drawable.viewnoimage);
				view.setGridX(i);
				view.setGridY(j);
				// The cell value is the key into the live-view map; the view's creation order
				// becomes its net-info vector index when the key is new.
				view.setIndexKey("" + _grid[i][j]);
				view.setNetInfoVectorIndex(index++);
				
				// For a known key, the stored vector entry is bound to the view; its image is
				// requested only when the bound DVR has an IP.
				if(_app.getSettings().getLiveViewNetInfoMap().containsKey(view.getIndexKey()))
				{
					Integer mappedIndex = _app.getSettings().getLiveViewNetInfoMap().get(view.getIndexKey());
					NetInformation netInformation = null;
					int vectorIndex = 0;
					if(mappedIndex != null)
					{
						vectorIndex = mappedIndex;
						netInformation = _app.getSettings().getNetInfoVector().get(vectorIndex);
					}
					if(netInformation != null)
					{
						view.setNetInfo(netInformation.getCloudIndex(), netInformation.getDvrIndex(), netInformation.getCamera());
					}
					if(view.getDvr() != null && view.getDvr().getIP() != null)
					{
	                    view.showImage(true);
	                }
					else
	                {
						view.setBackgroundResource(R.drawable.viewnoimage);
	                }
				}
				else
				{
					// A new key is mapped to this view's index, and a null slot is appended to the
					// net-info vector for it.
					_app.getSettings().getLiveViewNetInfoMap().put(view.getIndexKey(), view.getNetInfoVectorIndex());
					_app.getSettings().getNetInfoVector().add(null);
					view.setBackgroundResource(R.drawable.viewnoimage);
				}
				
				// Long press selects the view for a snapshot. It is ignored before the first
				// image, after a drag, or with no DVR. It returns false, so a click may still
				// follow; onClick exits early on _hasLongPressed.
				view.setOnLongClickListener(new View.OnLongClickListener()
				{
					public boolean onLongClick(View v)
					{
						if (!((LiveView)v).hasFirstImageShown() || ((LiveView)v)._hasMoved
							|| (((LiveView)v).getDvr() == null || ((LiveView)v).getDvr().getIP() == null))
						{
							return false;
						}
						((LiveView)v).setLongPressed(true);
						if (_snapshot != null)
						{
							_snapshot.getLiveView().showSelectFlag(false);
						}
						_snapshot =	new Snapshot(_app, MainActivity.this, (LiveView)v, ((LiveView)v).getNetInfoVectorIndex());
						
						// 没有工具栏.
						if (_app._toolBar == null)
						{	
							// With no toolbar shown, mode 2 is opened so the selected view's
							// actions are reachable.
							_mainToolbar.show(2);
						}
						// 关闭Camera Menu
						if (_app.getSettings().getCameraViewMenu() != null)
						{
							_mainContainer.removeView(_app.getSettings().getCameraViewMenu());
							_app.getSettings().setCameraViewMenu(null);
							_mainToolbar.show(2);
							_mainToolbar.showToolbar(2);
							
							((LiveView)v).setNeedToAdjust(true);
						}
						
						((LiveView)v).showSelectFlag(true);
						_hasBeenSelected = true;
						_mainToolbar.show(2);
						_mainToolbar.showToolbar(2);

						return false;
					}
				});
				view.setOnTouchListener(new LiveViewTouchListener(_app, this, _liveViewLayout, view, _mainToolbar));
				// A tap with no toolbar opens it. With a toolbar and a fully bound camera, it
				// opens the full-size activity with this view's key and vector index. Image
				// threads stop and the views are cleared before this activity finishes.
				view.setOnClickListener(new
				View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if(((LiveView)v)._hasMoved || ((LiveView)v)._hasLongPressed)
						{
							return;
						}
						
						if(_app._toolBar == null)// 没有工具栏
						{	
							_mainToolbar.show(0);
						}
						else
						{	// 有工具栏的情况, 并且摄像机存在
							if(((LiveView)v).getDvr() == null || ((LiveView)v).getDvr().getIP() == null
								|| !_app._isRunThread || ((LiveView)v).getCamera() == null
								|| ((LiveView)v).getCamera().getName() == null
								|| ((LiveView)v).getCamera().getNumber() == null)
							{
								return;
							}

							if(_app.getSettings().getCameraViewMenu() != null)// Camera Menu存在
							{
								_mainContainer.removeView(_app.getSettings().getCameraViewMenu());
								_app.getSettings().setCameraViewMenu(null);
							}

							Bundle bundle = new Bundle();
							bundle.putString("LiveViewIndex",((LiveView)v).getIndexKey());
							bundle.putInt("NetInfoVectorIndex", ((LiveView)v).getNetInfoVectorIndex());
							Intent intent = new Intent();
							intent.putExtras(bundle);
							intent.setClass(MainActivity.this, FullSizeLiveViewActivity.class);
							stopShowImageThread(true);
							for(int i = 0; i < _liveViewLayout.getChildCount();i++)
							{
								LiveView view = (LiveView)_liveViewLayout.getChildAt(i);
								view.clear();
							}
							_liveViewLayout.removeAllViews();

					        startActivityForResult(intent, 0);
					        
					       unregisterReceiver(_receiver); //解除注册
					       finish();
						}
					}
				});
				
				if(_liveViewLayout.indexOfChild(view) < 0)
		        {
					_liveViewLayout.addView(view);
		        }
			}
		}

		if(_mainContainer.indexOfChild(_liveViewLayout) < 0)
        {
			_mainContainer.addView(_liveViewLayout);
        }
		
		setContentView(_linearLayout);
		
		if(_app._toolBar != null)
		{
			_mainToolbar.clearToolBar();
			_mainToolbar.show(0);
		}
	}

	/**
	 * Stops every view's image loop and drops its thread reference. With toClearNetInfo true each
	 * view is unbound; otherwise views with a DVR show the disconnect message.
	 */
	public void stopShowImageThread(boolean toClearNetInfo)
	{
		for(int i = 0; i < _liveViewLayout.getChildCount();i++)
		{
			LiveView view = (LiveView)_liveViewLayout.getChildAt(i);
			view.setShowImage(false);
			view._httpThread = null;
			if(toClearNetInfo)
			{
				view.clear();
			}
			else if(view.getDvr() != null)
			{
				view.showSignalLossText(true, R.string.messageDisconnect);
			}
		}
	}
	
	/**
	 * Turns image display back on and requests an image for every view, bound or not.
	 */
	public void restartShowImageThread()
	{
		for(int i = 0; i < _liveViewLayout.getChildCount();i++)
		{
			LiveView view = (LiveView)_liveViewLayout.getChildAt(i);
			view.setShowImage(true);
			view.showImage(true);
		}
	}
	
	/**
	 * Refreshes the views, then, when asked, passes a key press to the toolbar before listing the
	 * DVR's cameras.
	 */
	public void refreshUI(int nCloudIndex, int nDvrIndex, boolean refreshCameraMenu)
	{
		refreshUI(nCloudIndex, nDvrIndex);
		
		if (!refreshCameraMenu)
		{
			return;
		}
		
		_mainToolbar.doKeyDown();
		if (_app._dvrButtonListener != null)
		{
			_app._dvrButtonListener.showCameraList(nCloudIndex, nDvrIndex);
		}
	}
	
	/**
	 * Only views bound to this cloud and DVR are touched. refreshNetInfo returning 0 keeps the
	 * binding and writes it to the view's vector slot; any other result unbinds the view and
	 * stores -1, -1, null. App-wide view groups and the DIO toolbar are refreshed after the loop.
	 */
	public void refreshUI(int nCloudIndex, int nDvrIndex)
	{
		for(int i = 0; i < _liveViewLayout.getChildCount();i++)
		{
			LiveView view = (LiveView)_liveViewLayout.getChildAt(i);
			if(view.getDvr() != null && view.getDvr().getIP() != null && view.getDvr().getCloudIndex() == nCloudIndex && view.getDvr().getDvrID() == nDvrIndex)
			{
				if(view.getCloudIndex() == nCloudIndex && view.getDvrIndex() == nDvrIndex)
				{
					if(_app.refreshNetInfo(view.getCamera(), nCloudIndex, nDvrIndex) == 0)
					{
						view.setNetInfo(nCloudIndex, nDvrIndex, view.getCamera());
						view.showFlag();
						_app.getSettings().getNetInfoVector().get(view.getNetInfoVectorIndex()).setLiveViewNetInfo(_app, nCloudIndex, nDvrIndex, view.getCamera());
					}
					else
					{
						view.clear();
						_app.getSettings().getNetInfoVector().get(view.getNetInfoVectorIndex()).setLiveViewNetInfo(_app, -1, -1, null);//Dvr失效
					}
				}
			}
		}
		
		_app.refreshViewGroup(nCloudIndex, nDvrIndex);
		
		if (_mainToolbar != null)
		{
			_mainToolbar.refreshDioToolbar();
		}
	}
	
	/**
	 * A null result from refreshNetinfoForCloud unbinds the view. Deleting a cloud shifts views of
	 * later clouds down by one. The vector slot is rewritten only on unbinding or for a non-delete
	 * refresh of the current cloud.
	 */
	public void refreshUIForCloud(int currCloudIndex, boolean isDel)
	{
		for(int i = 0; i < _liveViewLayout.getChildCount();i++)
		{
			LiveView view = (LiveView)_liveViewLayout.getChildAt(i);
			if(view.getDvr() != null && view.getDvr().getIP() != null)
			{
				VigilDvr dvr = _app.refreshNetinfoForCloud(view.getDvr(), view.getCamera(), currCloudIndex, isDel);
				if(dvr == null)
				{
					view.clear();
				}
				else if(isDel && dvr.getCloudIndex() > currCloudIndex)
				{
					// Example: deleting cloud 1 moves a view bound to cloud 3 to cloud 2.
					view.setNetInfo(view.getCloudIndex() - 1, view.getDvrIndex(), view.getCamera());
				}
				
				if(dvr == null)
				{
					_app.getSettings().getNetInfoVector().get(view.getNetInfoVectorIndex()).setLiveViewNetInfo(_app, -1, -1, null);
				}
				else if(!isDel && currCloudIndex == dvr.getCloudIndex())
				{
				    _app.getSettings().getNetInfoVector().get(view.getNetInfoVectorIndex()).setLiveViewNetInfo(_app, currCloudIndex, dvr.getDvrID(), view.getCamera());
				}
			}
		}
		
		_app.refreshViewGroupForCloud(currCloudIndex, isDel);
	}
	
	/**
	 * Only DVRs in cloud 0 are handled. With isFirst true, views of the deleted DVR are unbound;
	 * with false, views of later DVRs move down one position.
	 */
	public void refreshUIForDeleteDvr(boolean isFirst)
	{
		for(int i = 0; i < _liveViewLayout.getChildCount();i++)
		{
			LiveView view = (LiveView)_liveViewLayout.getChildAt(i);
			if(view.getDvr() != null && view.getDvr().getIP() != null && view.getDvr().getCloudIndex() == 0)
			{
				if(view.getDvrIndex() == _currentDvrIndex)// 删除的DVR要解绑
				{
					if(isFirst)
					{
						view.clear();
						_app.getSettings().getNetInfoVector().get(view.getNetInfoVectorIndex()).setLiveViewNetInfo(_app, -1, -1, null);
					}
				}
				else if(view.getDvrIndex() > _currentDvrIndex && !isFirst)
				{
					// Each view follows its DVR's new position; the DVRs' ids are renumbered once,
					// by the app.
					view.setNetInfo(view.getCloudIndex(), view.getDvrIndex() - 1, view.getCamera());
					// getDvrIndex already returns the value decremented on the line above, so a
					// view at DVR 4, after deleting DVR 2, is stored as 3.
					_app.getSettings().getNetInfoVector().get(view.getNetInfoVectorIndex()).setLiveViewNetInfo(_app, 0, view.getDvrIndex(), view.getCamera());
				}
			}
		}		
		
		_app.refreshViewGroupForDel(_currentDvrIndex);
	}
	
	/**
	 * Counts only views bound to a DVR with an IP, not grid cells.
	 */
	public int camerasNum()
	{
		int nCount = 0;
		for (int i=0; i < _liveViewLayout.getChildCount(); i++)
		{
			LiveView view = (LiveView)_liveViewLayout.getChildAt(i);
			if (view.getDvr() != null && view.getDvr().getIP() != null)
			{
				++nCount;
			}
		}
		
		return nCount;
	}
	
	/**
	 * Re-reads screen metrics and re-lays open menus above the toolbar. The camera menu is a strip
	 * 18% of the shorter screen side; for 720 pixels that is 129. The layout menu is as tall as
	 * one toolbar button is wide.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		_app.initialize(this);

		if(_app.getSettings().getCameraViewMenu() != null)
		{
			int height = (int)(_app.getScreenWidthMin() * 0.18);
			int top = _app.getScreenHeight() - _app.getToolBarHeight() - height;
		
			_app.getSettings().getCameraViewMenu().layout(0, top, _app.getScreenWidth(), top + height);
			_app.getSettings().getCameraViewMenu().refreshDrawableState();
			_app.getSettings().getCameraViewMenu().scrollTo(0, 0);
		}

		if(_app.getSettings().getLayoutMenu() != null)
		{
			int width = _app.getToolBarButtonWidth();
			int height = width;
			int top = _app.getScreenHeight() - _app.getToolBarHeight() - height;
		
			_app.getSettings().getLayoutMenu().layout(0, top, _app.getScreenWidth(), top + height);
			_app.getSettings().getLayoutMenu().scrollTo(0, 0);
		}
		if (_app._toolBar != null)
		{
			if (_hasBeenSelected)
			{
				_mainToolbar.show(2);
			}
			else
			{
				_mainToolbar.show(0);
			}
		}

		// Read before rotateGrid, which overwrites the stored rotation for non-square grids.
		int oldRotation = _app.getSettings().getCurrentScreenRotation();
		rotateGrid(_app.getSettings().hasBigGrid());
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		// Display rotations 0 to 3 are quarter turns; 0 to 1 and 3 to 0 count as forward, and
		// every other change is handled as the reverse turn.
		boolean rotatedForward = ((0 == oldRotation && 1 == rotation) || (3 == oldRotation && 0 == rotation));

		// Only merged grids remap stored view coordinates. Forward: a view at (0,0) spanning 2
		// columns, with the new _maxY 1, gets gridX 0 and gridY 1 - (0+2-1) = 0.
		for(int i = 0; _app.getSettings().hasBigGrid() && i < _liveViewLayout.getChildCount();i++)
		{
			LiveView view = (LiveView)_liveViewLayout.getChildAt(i);
			int tmp = 0;
			if (rotatedForward)
			{
				tmp = view.getGridX() + view.getXNums() - 1;
				view.setGridX(view.getGridY());
				view.setGridY(_maxY - tmp);
			}
			else
			{
				tmp = view.getGridY() + view.getYNums() - 1;//考虑了合并的影响
				view.setGridY(view.getGridX());
				view.setGridX(_maxX - tmp);
			}
			// A turned block swaps its column and row spans.
			if(view.getXNums() != view.getYNums())
			{
				tmp = view.getXNums();
				view.setXNums(view.getYNums());
				view.setYNums(tmp);
			}
		}
		_app.getSettings().setCurrentScreenRotation(rotation);
		
		if(_mainToolbar == null)
		{
			_mainToolbar = new MainToolbar(_app, this, _mainContainer, _linearLayout, _liveViewLayout);
		}
		// Relays the existing views to the new cell positions and sizes.
		_mainToolbar.adjustLiveView();
		
		if(_app._playbackDialog != null)
		{
			_app._playbackDialog.adjustUI();
		}
	}
	
	@SuppressLint("HandlerLeak")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean rv = false;
				
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				if(_mainToolbar == null || !_mainToolbar.doKeyDown())
					break;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setMessage(R.string.messageExitApp);
				builder.setTitle(R.string.app_name);
				builder.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener()
				{
					@SuppressLint("HandlerLeak")
					public void onClick(DialogInterface dialog, int which)
					{
						// 1. 显示等待对话框
						_progressDialog = ProgressDialog.show(MainActivity.this, "", getResources().getString(R.string.waitForSaveSetting), true);

						// 2. 停止所有的线程
						_app._isRunThread = false;
						stopShowImageThread(true);
							
						// 3. 保存所有的信息到Sqlite
						Handler handler = new Handler()
						{
							@Override
							public void handleMessage(Message msg)
							{
								_progressDialog.dismiss();
								finish();
								System.exit(0);
								
							}
						};

						new SaveSettingInfoThread(handler).start();
					}
				});
				builder.setNegativeButton(R.string.btnNo, null);
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				break;
			default:
				rv = super.onKeyDown(keyCode, event);
		}

		return rv;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		System.gc();
	}
	
	/**
	 * The top of the visible display frame is the height taken by the status bar, stored as the
	 * app's title bar height.
	 */
	private void viewInited()
	{
		Rect rect= new Rect();
		Window win = getWindow();
		win.getDecorView().getWindowVisibleDisplayFrame(rect);
		_app._titleBarHeight = rect.top;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Clears the quit flag each time the activity returns to the foreground.
		_app.getSettings()._toQuit = false;
	}
	
	/**
	 * Runs the three saves in order off the UI thread, then sends one empty message to the handler
	 * it was given, which must not be null.
	 */
	private class SaveSettingInfoThread extends Thread
	{
		private Handler _hMainHandler = null;
		
		public SaveSettingInfoThread(Handler handler)
		{
			_hMainHandler = handler;
		}
		
		@Override
		public void run()
		{
			Message toMain = new Message();

			_helper.saveCurrentLiveView();
			_helper.saveSettingInfo();
			_helper.savePosSettingInfo();
			
			_hMainHandler.sendMessage(toMain);
		}
	}
	
	/**
	 * Requests a fresh image from each view bound to a DVR with an IP; unbound views are skipped.
	 */
	public void redrawImage()
	{
		for(int i = 0; i < _liveViewLayout.getChildCount(); i++)
		{
			LiveView view = (LiveView)_liveViewLayout.getChildAt(i);
			if(view.getDvr() != null && view.getDvr().getIP() != null)
			{
				view.showImage(true);
			}
		}
	}
}
