/*
 * Builds and lays out a bottom toolbar of image buttons for the live-view screen and switches it
 * among three button sets: a main set (mode 0), a per-DVR set with the DVR name (mode 1) and a
 * snapshot set (mode 2). show creates each button once, adds it to the shared ToolbarLayout kept
 * on the app object, and places it in one of five or six equal slots. showToolbar changes which
 * buttons are visible, then calls show or adjustDvrNameLayout to place them. adjustLiveView tiles
 * the live views in the space above the toolbar, and doKeyDown closes menus, the selection or the
 * toolbar itself in a fixed order. clearToolBar drops every button, so show must run again before
 * showToolbar is used.
 */
package com.evvavio.ui;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvavio.common.Camera;
import com.evvavio.common.Dio;
import com.evvavio.common.NetInformation;
import com.evvavio.common.Utils;
import com.evvavio.common.VigilClientApp;
import com.evvavio.common.VigilDvr;
import com.evvavio.listener.ClearButtonListener;
import com.evvavio.listener.DioButtonListener;
import com.evvavio.listener.DvrButtonListener;
import com.evvavio.listener.LayoutButtonListener;
import com.evvavio.listener.ViewGroupUpdater;
import com.evvavio.live.LiveView;
import com.evvavio.live.MainActivity;
import com.evvavio.setting.DatabaseHelper;
import com.evvavio.setting.SettingsButtonListener;
import com.evvavio.vigilclientview.R;

import java.util.List;

public class MainToolbar {
	private VigilClientApp _app = null;
	private MainActivity _mainActivity = null;
	private MainContainer _mainContainer = null;
	private LinearLayout _linearLayout = null;
	private LinearLayout _liveViewLayout = null;

	/**
	 * Each button field stays null until show builds it and is set back to null in clearToolBar;
	 * buttons that share a slot are told apart only by their visibility.
	 */
	private ImageButton _toolBarDvr = null;
	private ImageButton _toolBarCloud = null;
	private ImageButton _toolBarViewGroup = null;

	private ImageButton _toolBarClear = null;
	private ImageButton _toolBarClearAll = null;
	private ImageButton _toolBarLayout = null;
	private ImageButton _toolBarSearch = null;
	private ImageButton _toolBarPlayback = null;

	private ImageButton _toolBarSetting = null;
	private ImageButton _toolBarSave = null;
	private ImageButton _toolBarSend = null;
	private ImageButton _toolBarDisplayAll = null;
	private ImageButton _toolBarDio = null;
	private ImageButton _toolBarRefresh = null;
	private ImageButton _toolBarReturn = null;
	private TextView _dvrName = null;

	/**
	 * Only stores the references; no view is built until show is called.
	 */
	public MainToolbar(VigilClientApp app, MainActivity mainActivity,
			MainContainer mainContainer, LinearLayout linearLayout,
			LinearLayout liveViewLayout) {
		_app = app;
		_mainActivity = mainActivity;
		_mainContainer = mainContainer;
		_linearLayout = linearLayout;
		_liveViewLayout = liveViewLayout;
	}

	@SuppressLint("NewApi")
	public void show(int mode) {
		int buttonX0 = 0;
		int buttonX1;
		// Non-free builds outside mode 2 use six slots: DVR, cloud, group, clear all, layout and
		// settings. Free builds have no cloud slot, and mode 2 puts send in the cloud slot, so
		// both use five. On a 1080-pixel-wide screen a slot is 180 or 216 pixels.
		int buttonRange = _app.getScreenWidth() / 6;
		if (_app.isFree() || mode == 2) {
			buttonRange = _app.getScreenWidth() / 5;
		}
		// buttonY0 and buttonY1 place the toolbar strip at the bottom of the screen. Child buttons
		// then use toolbar-local coordinates, running from heightRate (3% of the toolbar height, 3
		// for a 100-pixel toolbar) down to the toolbar height.
		int buttonY0 = _app.getScreenHeight() - _app.getToolBarHeight();
		int buttonY1 = _app.getScreenHeight();
		int heightRate = _app.getToolBarHeight() * 3 / 100;
		int topBar = _app.getToolBarHeight();
		// The toolbar is created once and shared through the app object; later calls only lay it
		// out again.
		if (_app._toolBar == null) {
			_app._toolBar = new ToolbarLayout(_app.getApplicationContext());
			_mainContainer.addView(_app._toolBar);
			_app._toolBar.setBackgroundResource(R.drawable.toolbar_background);
		}
		_app._toolBar.layout(buttonX0, buttonY0, _app.getScreenWidth(), buttonY1);
		buttonX1 = buttonX0 + buttonRange;
		// Buttons are built and wired only on the first call after construction or clearToolBar,
		// but every call lays them out again, so slot widths follow the current mode and screen
		// size.
		if (_toolBarDvr == null) {
			_toolBarDvr = new ImageButton(_app.getApplicationContext(),
					R.drawable.toolbar_camera, 0);
			// The DVR listener is also kept on the app object as shared state; the cloud button
			// gets its own DvrButtonListener built with 1 instead of 0.
			_app._dvrButtonListener = new DvrButtonListener(_app, _mainActivity,
					_mainContainer, _liveViewLayout, _linearLayout, this, 0);
			_toolBarDvr.setOnClickListener(_app._dvrButtonListener);
			_app._toolBar.addView(_toolBarDvr);
		}
		_toolBarDvr.layout(buttonX0, heightRate, buttonX1, topBar);

		if (_toolBarSave == null) {
			_toolBarSave = new ImageButton(_app.getApplicationContext(),
					R.drawable.toolbar_save, 0);
			_toolBarSave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Each handler returns early when Utils.isFastDoubleClick reports a repeat
					// tap.
					if (Utils.isFastDoubleClick()) {
						return;
					}
					_mainActivity._snapshot.savePicToFile(true);
				}
			});
			_app._toolBar.addView(_toolBarSave);
			_toolBarSave.setVisibility(View.INVISIBLE);
		}
		_toolBarSave.layout(buttonX0, heightRate, buttonX1, topBar);

		// The name label starts hidden and spans the left half of the bar here;
		// adjustDvrNameLayout later resizes it to the measured text. Its top is computed as half
		// of the toolbar height minus the 22 passed to setTextSize, plus heightRate.
		if (_dvrName == null) {
			_dvrName = new TextView(_app.getApplicationContext());
			_dvrName.setTextSize(22);
			_dvrName.setVisibility(View.INVISIBLE);
			_app._toolBar.addView(_dvrName);
		}
		_dvrName.layout(buttonX0, (_app.getToolBarHeight() - 22) / 2
				+ heightRate, _app.getScreenWidth() / 2, topBar);

		if (!_app.isFree()) {
			buttonX0 += buttonRange;
			buttonX1 = buttonX0 + buttonRange;
			if (_toolBarCloud == null) {
				_toolBarCloud = new ImageButton(_app.getApplicationContext(),
						R.drawable.toolbar_cloud, 0);
				_toolBarCloud.setOnClickListener(new DvrButtonListener(_app,
						_mainActivity, _mainContainer, _liveViewLayout,
						_linearLayout, this, 1));
				_app._toolBar.addView(_toolBarCloud);
			}
			_toolBarCloud.layout(buttonX0, heightRate, buttonX1, topBar);
		}

		// Send and view group share this slot. It advances in every case except mode 2 of a
		// non-free build, where send stays on the cloud slot so that the snapshot set fits in five
		// slots.
		if (mode != 2 || _app.isFree()) {
			buttonX0 += buttonRange;
			buttonX1 = buttonX0 + buttonRange;
		}
		if (_toolBarSend == null) {
			_toolBarSend = new ImageButton(_app.getApplicationContext(),
					R.drawable.toolbar_send, 0);
			_toolBarSend.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (Utils.isFastDoubleClick()) {
						return;
					}
					// While a send is in progress (_app._isSending), further taps do nothing.
					if (_app._isSending) {
						return;
					}
					_mainActivity._snapshot.sendImage();
				}
			});
			_app._toolBar.addView(_toolBarSend);
			_toolBarSend.setVisibility(View.INVISIBLE);
		}
		_toolBarSend.layout(buttonX0, heightRate, buttonX1, topBar);

		if (_toolBarViewGroup == null) {
			_toolBarViewGroup = new ImageButton(_app.getApplicationContext(),
					R.drawable.toolbar_group, 0);
			_toolBarViewGroup.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (Utils.isFastDoubleClick()) {
						return;
					}
					new ViewGroupUpdater(_app, _mainActivity, _liveViewLayout)
							.showViewGroupList();
				}
			});
			_app._toolBar.addView(_toolBarViewGroup);
		}
		_toolBarViewGroup.layout(buttonX0, heightRate, buttonX1, topBar);

		// Clear all, clear and refresh share the next slot; showToolbar decides which one is
		// visible.
		buttonX0 += buttonRange;
		buttonX1 = buttonX0 + buttonRange;
		if (_toolBarClearAll == null) {
			_toolBarClearAll = new ImageButton(_app.getApplicationContext(),
					R.drawable.toolbar_clearall, 0);
			_toolBarClearAll.setOnClickListener(new ClearButtonListener(_app,
					_mainActivity, _liveViewLayout));
			_app._toolBar.addView(_toolBarClearAll);
		}
		_toolBarClearAll.layout(buttonX0, heightRate, buttonX1, topBar);

		if (_toolBarClear == null) {
			_toolBarClear = new ImageButton(_app.getApplicationContext(),
					R.drawable.toolbar_clearall, 0);
			_toolBarClear.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (Utils.isFastDoubleClick()) {
						return;
					}
					// Ends the snapshot state: it clears the image, drops the selection flag,
					// saves the current live views through DatabaseHelper and returns to the main
					// button set.
					_mainActivity._snapshot.clearImage();
					_mainActivity._hasBeenSelected = false;
					_mainActivity._snapshot.getLiveView().showSelectFlag(false);
					DatabaseHelper databaseHelper = new DatabaseHelper(_app,
							_mainActivity);
					databaseHelper.saveCurrentLiveView();
					showToolbar(0);
				}
			});
			_app._toolBar.addView(_toolBarClear);
			_toolBarClear.setVisibility(View.INVISIBLE);
		}
		_toolBarClear.layout(buttonX0, heightRate, buttonX1, topBar);

		if (_toolBarRefresh == null) {
			_toolBarRefresh = new ImageButton(_app.getApplicationContext(),
					R.drawable.toolbar_refresh, 0);
			_toolBarRefresh.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (Utils.isFastDoubleClick()) {
						return;
					}
					_app.refreshDvrInfo(_mainActivity._currentCloudIndex,
							_mainActivity._currentDvrIndex, _mainActivity, true);
				}
			});
			_app._toolBar.addView(_toolBarRefresh);
			_toolBarRefresh.setVisibility(View.INVISIBLE);
		}
		_toolBarRefresh.layout(buttonX0, heightRate, buttonX1, topBar);

		// Layout, display all, playback and DIO share this slot.
		buttonX0 += buttonRange;
		buttonX1 = buttonX0 + buttonRange;
		if (_toolBarLayout == null) {
			_toolBarLayout = new ImageButton(_app.getApplicationContext(),
					R.drawable.toolbar_layout, 0);
			_toolBarLayout.setOnClickListener(new LayoutButtonListener(
					_mainActivity, _mainContainer, _app, _liveViewLayout, this));
			_app._toolBar.addView(_toolBarLayout);
		}
		_toolBarLayout.layout(buttonX0, heightRate, buttonX1, topBar);

		if (_toolBarDisplayAll == null) {
			_toolBarDisplayAll = new ImageButton(_app.getApplicationContext(),
					R.drawable.toolbar_displayall, 0);
			_app._toolBar.addView(_toolBarDisplayAll);
			_toolBarDisplayAll.setVisibility(View.INVISIBLE);
			_toolBarDisplayAll.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (Utils.isFastDoubleClick()) {
						return;
					}
					// doKeyDown closes an open layout or camera-view menu. If none is open, it
					// removes the toolbar. This happens before the net info map and vector are
					// emptied and refilled.
					_mainActivity.stopShowImageThread(true);
					doKeyDown();
					_app.getSettings().getLiveViewNetInfoMap().clear();
					_app.getSettings().getNetInfoVector().clear();
					int currentCloudIndex = _mainActivity._currentCloudIndex;
					int currentDvrIndex = _mainActivity._currentDvrIndex;
					VigilDvr dvr = _app.getSettings().getDvrList(
							currentCloudIndex).get(currentDvrIndex);
					List<Camera> cameraList = dvr.getCameraList();
					// pick the smallest layout that holds every camera of the dvr
					int[] cameraCount = new int[] { 1, 2, 4, 5, 6, 7, 8, 9, 10,
							12, 13, 16, 20, 25, 30, 36, 48 };
					// Example: with 11 cameras the scan stops at 12, which is index 9, so
					// _layoutString[9] is used. More than 48 cameras match no entry, and the
					// current layout is left unchanged.
					int cameraNums = cameraList.size();
					int j = 0;
					for (j = 0; j < cameraCount.length; j++) {
						if (cameraNums <= cameraCount[j]) {
							_app.getSettings().setCurrentLayout(
									_app.getSettings()._layoutString[j]);
							break;
						}
					}
					// Grid keys for the chosen layout are handed to cameras in list order, so
					// newKey must hold at least as many keys as the DVR has cameras.
					String[] newKey = _app.getGridValue(_app.getSettings()
							.getCurrentLayout());
					for (int i = 0; i < cameraList.size(); i++) {
						NetInformation netInformation = new NetInformation();
						netInformation.setKey(newKey[i]);
						netInformation.setLiveViewNetInfo(_app,
								currentCloudIndex, currentDvrIndex,
								cameraList.get(i));
						_app.getSettings().getNetInfoVector()
								.add(netInformation);
					} 
					// Once the layout, big-grid flag and rotation are set from the layout string,
					// both containers are emptied and drawLiveView is called.
					_app.adjustLayout(_app.getSettings().getCurrentLayout());
					boolean hasBigGrid = _mainActivity
							.setGridValueFromLayoutString(_app.getSettings()
									.getCurrentLayout());
					_app.getSettings().setHasBigGrid(hasBigGrid);
					_mainActivity.rotateGrid(hasBigGrid);
					_mainContainer.removeAllViews();
					_liveViewLayout.removeAllViews();
					_mainActivity.drawLiveView();
				}
			});
		}
		_toolBarDisplayAll.layout(buttonX0, heightRate, buttonX1, topBar);

		if (_toolBarPlayback == null) {
			_toolBarPlayback = new ImageButton(_app.getApplicationContext(),
					R.drawable.toolbar_playback, 0);
			_toolBarPlayback.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (Utils.isFastDoubleClick()) {
						return;
					}
					_mainActivity._snapshot.selectPlaybackPeriod();
				}
			});
			_toolBarPlayback.setVisibility(View.INVISIBLE);
			_app._toolBar.addView(_toolBarPlayback);
		}
		_toolBarPlayback.layout(buttonX0, heightRate, buttonX1, topBar);

		if (!_app.isFree()) {
			if (_toolBarDio == null) {
				_toolBarDio = new ImageButton(_app.getApplicationContext(),
						R.drawable.toolbar_dio, 0);
				// With no camera number the listener reads the current cloud and DVR indices at
				// each tap, so the button follows the DVR that is picked.
				_toolBarDio.setOnClickListener(new DioButtonListener(_app,
						_mainActivity, _mainActivity._currentCloudIndex,
						_mainActivity._currentDvrIndex,
						null));
				_toolBarDio.setVisibility(View.INVISIBLE);
				_app._toolBar.addView(_toolBarDio);
			}
			_toolBarDio.layout(buttonX0, heightRate, buttonX1, topBar);
		}

		// Settings, return and search share the last slot.
		buttonX0 += buttonRange;
		buttonX1 = buttonX0 + buttonRange;
		if (_toolBarSetting == null) {
			_toolBarSetting = new ImageButton(_app.getApplicationContext(),
					R.drawable.toolbar_setting, 0);
			_toolBarSetting.setOnClickListener(new SettingsButtonListener(
					_mainActivity));
			_app._toolBar.addView(_toolBarSetting);
		}
		_toolBarSetting.layout(buttonX0, heightRate, buttonX1, topBar);

		if (_toolBarReturn == null) {
			_toolBarReturn = new ImageButton(_app.getApplicationContext(),
					R.drawable.toolbar_return, 0);
			_app._toolBar.addView(_toolBarReturn);
			_toolBarReturn.setVisibility(View.INVISIBLE);
			_toolBarReturn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (Utils.isFastDoubleClick()) {
						return;
					}
					doKeyDown();
				}
			});
		}
		_toolBarReturn.layout(buttonX0, heightRate, buttonX1, topBar);

		// Search is built only in non-free builds, which is why later code null-checks it.
		if (_toolBarSearch == null && !_app.isFree()) {
			_toolBarSearch = new ImageButton(_app.getApplicationContext(),
					R.drawable.toolbar_search, 0);
			_toolBarSearch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (Utils.isFastDoubleClick()) {
						return;
					}
					_app.getSettings()._mainActivity = _mainActivity;
					_app.showSelectPeriodDialog(_mainActivity, null,
							_mainActivity._currentCloudIndex,
							_mainActivity._currentDvrIndex);
				}
			});
			_toolBarSearch.setVisibility(View.INVISIBLE);
			_app._toolBar.addView(_toolBarSearch);
		}
		if (_toolBarSearch != null) {
			_toolBarSearch.layout(buttonX0, heightRate, buttonX1, topBar);
		}

		// The content view is set after all layout calls. The name layout is redone only while the
		// label is showing, and adjustLiveView then fits the live views above the toolbar.
		_mainActivity.setContentView(_linearLayout);
		if (_dvrName.getVisibility() == View.VISIBLE) {
			adjustDvrNameLayout();
		}
		adjustLiveView();
	}

	/**
	 * Changes the button set by visibility on buttons that already exist, so show must have built
	 * them. Any mode other than 0, 1 or 2 changes nothing.
	 */
	public void showToolbar(int mode) {
		// A selected live view overrides the requested mode and forces the snapshot set.
		if (_mainActivity._hasBeenSelected) {
			mode = 2;
		}
		if (mode == 0) {
			_toolBarDvr.setVisibility(View.VISIBLE);
			if (!_app.isFree()) {
				_toolBarCloud.setVisibility(View.VISIBLE);
				_toolBarDio.setVisibility(View.INVISIBLE);
			}
			_toolBarViewGroup.setVisibility(View.VISIBLE);
			_toolBarClearAll.setVisibility(View.VISIBLE);
			_toolBarLayout.setVisibility(View.VISIBLE);
			if (_toolBarSearch != null) {
				_toolBarSearch.setVisibility(View.INVISIBLE);
			}
			_toolBarSetting.setVisibility(View.VISIBLE);
			_dvrName.setVisibility(View.INVISIBLE);
			_toolBarPlayback.setVisibility(View.INVISIBLE);
			_toolBarRefresh.setVisibility(View.INVISIBLE);
			_toolBarDisplayAll.setVisibility(View.INVISIBLE);
			_toolBarSave.setVisibility(View.INVISIBLE);
			_toolBarSend.setVisibility(View.INVISIBLE);
			_toolBarClear.setVisibility(View.INVISIBLE);
			_toolBarReturn.setVisibility(View.INVISIBLE);
			// show(0) lays out the five- or six-slot grid again, replacing any positions set
			// earlier by adjustDvrNameLayout.
			show(0);
		}
		if (mode == 1) {
			// Mode 1 reads the current DVR to decide DIO and search visibility and does not call
			// show; adjustDvrNameLayout places the visible buttons instead.
			VigilDvr dvr = _app.getSettings()
					.getDvrList(_mainActivity._currentCloudIndex)
					.get(_mainActivity._currentDvrIndex);
			_toolBarDvr.setVisibility(View.INVISIBLE);
			if (!_app.isFree()) {
				_toolBarCloud.setVisibility(View.INVISIBLE);
				List<Dio> list = dvr.getDioList();
				// DIO is shown only when the DVR has a non-empty DIO list.
				if (list != null && list.size() > 0) {
					_toolBarDio.setVisibility(View.VISIBLE);
				} else {
					_toolBarDio.setVisibility(View.INVISIBLE);
				}
			}
			_toolBarViewGroup.setVisibility(View.INVISIBLE);
			_toolBarClearAll.setVisibility(View.INVISIBLE);
			_toolBarLayout.setVisibility(View.INVISIBLE);
			if (_toolBarSearch != null) {
				// Search replaces return for DVRs where isPos is true. Free builds have no search
				// button, so they always show return.
				if (dvr.isPos()) {
					_toolBarSearch.setVisibility(View.VISIBLE);
					_toolBarReturn.setVisibility(View.INVISIBLE);
				} else {
					_toolBarSearch.setVisibility(View.INVISIBLE);
					_toolBarReturn.setVisibility(View.VISIBLE);
				}
			} else {
				_toolBarReturn.setVisibility(View.VISIBLE);
			}
			_toolBarSetting.setVisibility(View.INVISIBLE);
			_toolBarSave.setVisibility(View.INVISIBLE);
			_toolBarSend.setVisibility(View.INVISIBLE);
			_toolBarClear.setVisibility(View.INVISIBLE);
			_toolBarPlayback.setVisibility(View.INVISIBLE);

			_dvrName.setVisibility(View.VISIBLE);
			_toolBarRefresh.setVisibility(View.VISIBLE);
			_toolBarDisplayAll.setVisibility(View.VISIBLE);
			adjustDvrNameLayout();
		}
		if (mode == 2) {
			_toolBarDvr.setVisibility(View.INVISIBLE);
			if (!_app.isFree()) {
				_toolBarCloud.setVisibility(View.INVISIBLE);
				_toolBarDio.setVisibility(View.INVISIBLE);
			}
			_toolBarViewGroup.setVisibility(View.INVISIBLE);
			_toolBarClearAll.setVisibility(View.INVISIBLE);
			_toolBarLayout.setVisibility(View.INVISIBLE);
			_toolBarSetting.setVisibility(View.INVISIBLE);
			_dvrName.setVisibility(View.INVISIBLE);
			_toolBarRefresh.setVisibility(View.INVISIBLE);
			_toolBarDisplayAll.setVisibility(View.INVISIBLE);
			if (_toolBarSearch != null) {
				_toolBarSearch.setVisibility(View.INVISIBLE);
			}

			_toolBarSave.setVisibility(View.VISIBLE);
			_toolBarSend.setVisibility(View.VISIBLE);
			_toolBarClear.setVisibility(View.VISIBLE);
			_toolBarPlayback.setVisibility(View.VISIBLE);
			_toolBarReturn.setVisibility(View.VISIBLE);

			// show(2) narrows the slots to a fifth of the width so the five snapshot buttons fill
			// the bar.
			show(2);
		}
	}

	/**
	 * Redraws the DVR set only while it is on screen, detected by the display-all button being
	 * visible, so DIO visibility follows a changed DIO list.
	 */
	public void refreshDioToolbar() {
		if (_toolBarDisplayAll != null
				&& _toolBarDisplayAll.getVisibility() == View.VISIBLE) {
			showToolbar(1);
		}
	}

	public void adjustLiveView() {
		// Switches between FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN, setting one and clearing
		// the other, so the two are never set together.
		if (!_app.getSettings().isFullScreen()) {
			_mainActivity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			_mainActivity.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			_mainActivity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			_mainActivity.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		// bigLiveViewDeltaY is the height taken by the toolbar and the camera-view menu. With no
		// toolbar, as after clearToolBar, live views get the full screen height.
		int bigLiveViewDeltaY = 0;
		if (_app._toolBar != null) {
			bigLiveViewDeltaY = _app.getToolBarHeight();
			int buttonY0 = _app.getScreenHeight() - _app.getToolBarHeight();
			int buttonY1 = _app.getScreenHeight();
			_app._toolBar.layout(0, buttonY0, _app.getScreenWidth(), buttonY1);
		}
		if (_app.getSettings().getCameraViewMenu() != null) {
			bigLiveViewDeltaY += _app.getSettings().getCameraViewMenu()
					.getHeight();
		}
		// Example: a 1080x1920 screen with a 120-pixel toolbar, _maxX 2 and _maxY 3 gives cells
		// 360 pixels wide and (1920-120)/4 = 450 pixels high.
		int gridWidth = _app.getScreenWidth() / (_mainActivity._maxX + 1);
		int gridHeight = (_app.getScreenHeight() - bigLiveViewDeltaY)
				/ (_mainActivity._maxY + 1);
		if (_liveViewLayout != null) {
			_liveViewLayout.layout(0, 0, _app.getScreenWidth(),
					_app.getScreenHeight());
			for (int i = 0; i < _liveViewLayout.getChildCount(); i++) {
				// Every child of _liveViewLayout is cast to LiveView.
				LiveView liveView = (LiveView) _liveViewLayout.getChildAt(i);
				// Index keys must be numeric strings, or parseInt throws. Taking the key modulo 49
				// and subtracting one turns key 5 into cell 4, which with three columns is column
				// 1, row 1. Key 50 becomes cell 0.
				int cellIndex = (Integer.parseInt(liveView.getIndexKey()) % 49) - 1;
				int x0 = 0;
				int y0 = 0;
				// Big-grid layouts use each view's stored grid position instead of its key.
				if (_app.getSettings().hasBigGrid()) {
					x0 = liveView.getGridX() * gridWidth;
					y0 = liveView.getGridY() * gridHeight;
				} else {
					x0 = cellIndex % (_mainActivity._maxX + 1) * gridWidth;
					y0 = cellIndex / (_mainActivity._maxX + 1) * gridHeight;
				}
				// A view spans XNums by YNums cells. The one-pixel inset on each side leaves a
				// two-pixel gap between neighbours.
				int x1 = liveView.getXNums() * gridWidth + x0;
				int y1 = liveView.getYNums() * gridHeight + y0;
				liveView.layout(x0 + 1, y0 + 1, x1 - 1, y1 - 1);
			}
			_app._movedLiveViewNum = 0;
		}
	}

	/**
	 * Sets the label text only. The label is placed on the next call to adjustDvrNameLayout, and
	 * _dvrName must already have been built by show.
	 */
	public void setDvrName(String dvrName) {
		_dvrName.setText(dvrName);
	}

	/**
	 * Undoes one level per call, in this order: layout menu, camera-view menu, selection, toolbar.
	 * Returns false when something was closed and true only when nothing was left to close.
	 */
	public boolean doKeyDown() {
		if (_app.getSettings().getLayoutMenu() != null) {
			_mainContainer.removeView(_app.getSettings().getLayoutMenu());
			_app.getSettings().setLayoutMenu(null);
			_toolBarLayout.setBackgroundResource(0);
		} else if (_app.getSettings().getCameraViewMenu() != null) {
			_mainContainer.removeView(_app.getSettings().getCameraViewMenu());
			_app.getSettings().setCameraViewMenu(null);
			adjustLiveView();
			show(0);
			showToolbar(0);
		} else if (_mainActivity._hasBeenSelected) {
			_mainActivity._hasBeenSelected = false;
			_mainActivity._snapshot.getLiveView().showSelectFlag(false);
			show(0);
			showToolbar(0);
		} else if (_app._toolBar != null) {
			// Removing the toolbar frees its height, so adjustLiveView stretches the live views
			// over the whole screen.
			clearToolBar();
			adjustLiveView();
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Requires _app._toolBar to be non-null. Every button field is nulled so that the next show
	 * builds new buttons and listeners; showToolbar must not be called before then.
	 */
	public void clearToolBar() {
		_app._toolBar.removeAllViews();
		_toolBarDvr = null;
		_toolBarCloud = null;
		_toolBarSave = null;
		_toolBarSend = null;
		_toolBarViewGroup = null;
		_toolBarClear = null;
		_toolBarClearAll = null;
		_toolBarLayout = null;
		_toolBarSearch = null;
		_toolBarPlayback = null;
		_toolBarDio = null;
		_toolBarSetting = null;
		_toolBarReturn = null;
		_toolBarDisplayAll = null;
		_toolBarRefresh = null;
		_dvrName = null;
		_mainContainer.removeView(_app._toolBar);
		_app._toolBar = null;
	}

	/**
	 * Places the DVR name and the mode 1 buttons by measured width rather than fixed slots. The
	 * name gets its text width plus 10 pixels, after a left margin deltaX. The width to the right
	 * of it is split evenly among refresh, display all, DIO when present, and return or search.
	 */
	private void adjustDvrNameLayout() {
		Paint paint = new Paint();
		_dvrName.setText(_dvrName.getText().toString());
		paint.setTextSize(_dvrName.getTextSize());
		int toolBarButtonWidth = _app.getToolBarButtonWidth();
		int dvrNameLen = ((int) paint.measureText(_dvrName.getText().toString()) + 10);
		int hasDio = 0;
		int dvrIndex = _mainActivity._currentDvrIndex;
		VigilDvr dvr = _app.getSettings()
				.getDvrList(_mainActivity._currentCloudIndex).get(dvrIndex);
		List<Dio> list = dvr.getDioList();
		if (list != null && list.size() > 0) {
			hasDio = 1;
		}
		// Example: width 1080, button width 150, no DIO and a 300-pixel name give deltaX
		// (1080-450-300)/5 = 66, so the name spans 66 to 366. A name wider than 1080-450 is
		// clamped to 630 pixels and starts at 0.
		int deltaX = (_app.getScreenWidth() - (hasDio + 3) * toolBarButtonWidth - dvrNameLen)
				/ (hasDio + 5);
		if (dvrNameLen > _app.getScreenWidth() - (hasDio + 3)
				* toolBarButtonWidth) {
			deltaX = 0;
			dvrNameLen = _app.getScreenWidth() - (hasDio + 3)
					* toolBarButtonWidth;
		}
		_dvrName.layout(deltaX, _dvrName.getTop(), deltaX + dvrNameLen,
				_dvrName.getBottom());

		// Continuing the example: (1080-366)/3 = 238, so refresh takes 366-604, display all
		// 604-842, and return or search 842-1080. The divisor hasDio+3 equals the number of
		// buttons placed.
		deltaX = (_app.getScreenWidth() - _dvrName.getRight()) / (hasDio + 3);
		int cnt = 0;
		// Each button keeps refresh's current top and bottom, and each post-increment of cnt moves
		// the next left edge one deltaX further.
		_toolBarRefresh.layout(_dvrName.getRight() + (cnt++ * deltaX),
				_toolBarRefresh.getTop(),
				_dvrName.getRight() + (cnt * deltaX),
				_toolBarRefresh.getBottom());

		_toolBarDisplayAll
				.layout(_dvrName.getRight() + (cnt++ * deltaX),
						_toolBarRefresh.getTop(),
						_dvrName.getRight() + (cnt * deltaX),
						_toolBarRefresh.getBottom());
		if (hasDio == 1) {
			_toolBarDio.layout(_dvrName.getRight() + (cnt++ * deltaX),
					_toolBarRefresh.getTop(),
					_dvrName.getRight() + (cnt * deltaX),
					_toolBarRefresh.getBottom());
		}
		// Return is placed when it is visible. Otherwise search is placed, which requires a
		// non-free build where the search button exists.
		if (_toolBarReturn.getVisibility() == View.VISIBLE) {
			_toolBarReturn.layout(_dvrName.getRight() + (cnt++ * deltaX),
					_toolBarRefresh.getTop(),
					_dvrName.getRight() + (cnt++ * deltaX),
					_toolBarRefresh.getBottom());
		} else {
			_toolBarSearch.layout(_dvrName.getRight() + (cnt++ * deltaX),
					_toolBarRefresh.getTop(),
					_dvrName.getRight() + (cnt++ * deltaX),
					_toolBarRefresh.getBottom());
		}
	}
}
