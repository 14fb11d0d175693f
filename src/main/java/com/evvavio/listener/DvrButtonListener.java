/*
 * Drives the DVR or cloud button: a click walks the user through a cloud picker and a DVR picker,
 * logs in to the chosen DVR on a background thread when its camera list is still empty, then
 * builds a scrolling strip of camera thumbnails just above the main toolbar. Long-pressing a
 * thumbnail shows a floating copy that follows the finger, and releasing it over a live view tile
 * assigns that camera to the tile and records it in the settings. Group index 0 holds the local
 * DVRs and indices from 1 are clouds, so cloud names and cloud credentials are looked up at one
 * less. _cloudIndex carries the group between dialogs, and a non-null _progressDialog marks a
 * login whose result should still be handled.
 */
package com.evvavio.listener;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.evvavio.common.Camera;
import com.evvavio.common.CloudDvr;
import com.evvavio.common.LoginCloudThread;
import com.evvavio.common.LoginDvrServerThread;
import com.evvavio.common.NetInformation;
import com.evvavio.common.Utils;
import com.evvavio.common.VigilClientApp;
import com.evvavio.common.VigilDvr;
import com.evvavio.live.LiveView;
import com.evvavio.live.MainActivity;
import com.evvavio.setting.DatabaseHelper;
import com.evvavio.ui.HorizontalScrollLayout;
import com.evvavio.ui.MainContainer;
import com.evvavio.ui.MainToolbar;
import com.evvavio.vigilclientview.R;

import java.util.List;

/**
 * Listener for the DVR or cloud button, holding the dialog chain, the login callbacks and the drag
 * state shared by every thumbnail in the strip.
 */
@SuppressLint("HandlerLeak")
public class DvrButtonListener implements View.OnClickListener {

	private Context _context = null;
	private VigilClientApp _app = null;
	private List<Camera> _cameraList = null;
	private MainContainer _mainContainer = null;
	private LinearLayout _liveViewLayout = null;
	private LinearLayout _linearLayout = null;
	private LinearLayout _dvrLiveViewMenu = null;
	private MainToolbar _mainToolbar = null;
	/**
	 * Floating drag preview, created once and shared by all thumbnails; each long press
	 * repositions it and it is hidden again on release.
	 */
	private LiveView _selectedView = null;
	/**
	 * Non-null only while a login is pending; cancelling sets it to null so a late thread result
	 * is ignored by the handlers.
	 */
	private ProgressDialog _progressDialog = null;
	/**
	 * Set by a thumbnail's long press, so only that gesture's move events drag the preview.
	 */
	private boolean _isLongClick = false;
	/**
	 * Last raw screen position seen by a touch handler; moves add the delta from it, and release
	 * uses it to find the drop tile.
	 */
	private int _lastX = 0;
	private int _lastY = 0;
	/**
	 * Top edge of the strip, computed as screen height minus main toolbar height minus strip
	 * height.
	 */
	private int _toolBarTop = 0;
	/**
	 * Group currently shown by the dialogs; the switch button changes it, and the refresh and
	 * selection callbacks read it.
	 */
	private int _cloudIndex = 0;
	private int _mode = 0; // 0: dvr, 1: cloud

	public DvrButtonListener(VigilClientApp app, Context context,
			MainContainer mainContainer, LinearLayout liveViewLayout,
			LinearLayout linearLayout, MainToolbar mainToolbar, int mode) {
		_app = app;
		_context = context;
		_mainContainer = mainContainer;
		_liveViewLayout = liveViewLayout;
		_linearLayout = linearLayout;
		_mainToolbar = mainToolbar;
		_mode = mode;

		// A zero-size layout keeps the preview invisible in the container until a long press
		// places it.
		_selectedView = new LiveView(_app, _context, true, true);
		_selectedView.layout(0, 0, 0, 0);
		_mainContainer.addView(_selectedView);
	}

	@Override
	public void onClick(View v) {
		if (!Utils.isFastDoubleClick()) {
			if (_mode == 0){ 
				if(_app.getSettings().getDvrList(0).isEmpty())
					_app.ToastMessage(R.string.messageNoDvr);
				else 
					showDvrList(0);
			}
			else {
				// A group list of size 1 holds only the local DVR group, so no cloud is
				// configured.
				if(_app.getSettings().getDvrGroup().size() == 1) 
					_app.ToastMessage(R.string.messageNoCloud);
				else 
					showDvrList(_app.getSettings().getCloudIndex());
			}
		}
	}

	/**
	 * Cloud picker: list entry i shows cloud group i+1, so the checked item is the stored index
	 * minus one, and a pick stores which+1 (the second entry, which=1, selects group 2).
	 */
	private void showCloudList() {
		int cloudCount = _app.getSettings().getDvrGroup().size() - 1;
		String[] sCloudName = new String[cloudCount];

		for (int i = 0; i < cloudCount; i++)
			sCloudName[i] = _app.getCloudName(i);

		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setTitle(_context.getResources().getString(R.string.titleSelectCloud)).setIcon(
				R.drawable.title_cloud);
		builder.setSingleChoiceItems(sCloudName, _app.getSettings()
				.getCloudIndex() - 1, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!Utils.isFastDoubleClick()) {
					_app.getSettings().setCloudIndex(which + 1);
					showDvrList(which + 1);
					dialog.dismiss();
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Opens the DVR picker for a group, or skips it when there is nothing to choose.
	 */
	private void showDvrList(int cloudIndex) {

		_cloudIndex = cloudIndex;
		List<VigilDvr> list = _app.getSettings().getDvrList(cloudIndex);
		// A single DVR skips the dialog only for the local group or when just one cloud exists
		// (group size 2). With several clouds the dialog is still shown so the switch button stays
		// reachable.
		if (list.size() == 1 && (cloudIndex == 0
				|| _app.getSettings().getDvrGroup().size() == 2)) {
			showCameraList(_cloudIndex, 0);
		}
		else {
			String[] sDvrName = new String[list.size()];
			for (int i = 0; i < list.size(); i++)
				sDvrName[i] = list.get(i).getDvrName();

			AlertDialog.Builder builder = new AlertDialog.Builder(_context);
			builder.setTitle(cloudIndex == 0 ? _context.getResources().getString(
					R.string.titleSelectDvr) : _app.getCloudName(cloudIndex - 1));
			builder.setIcon(cloudIndex == 0 ? R.drawable.title_dvr
					: R.drawable.title_cloud);
			
			// Switching needs at least two clouds, that is, a group size above 2.
			if (cloudIndex > 0 && _app.getSettings().getDvrGroup().size() >2) {				
				builder.setPositiveButton(R.string.btnSwitch,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (!Utils.isFastDoubleClick()) {
									dialog.dismiss();
									// With exactly two clouds (group size 3) switching toggles 1↔2
									// directly; with more clouds it opens the picker.
									if (_app.getSettings().getDvrGroup().size() == 3) {
										_cloudIndex = _cloudIndex == 1 ? 2 : 1;
										_app.getSettings().setCloudIndex(_cloudIndex);
										showDvrList(_cloudIndex);
									} else
										showCloudList();
								}
							}
						});
			}
			
			builder.setNegativeButton(R.string.btnCancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (!Utils.isFastDoubleClick()) {
								_app.controlDialogButton(dialog, true);
							}
						}
					});
			// Only clouds can be refreshed. Because it is a standard dialog button, the dialog
			// closes, and a successful refresh reopens it from the handler.
			if (cloudIndex > 0)
				builder.setNeutralButton(R.string.btnRefresh,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (!Utils.isFastDoubleClick()) {
									refreshCloud();
								}
							}
						});

			// No item is preselected; the pick reads _cloudIndex, which the switch button may have
			// changed.
			builder.setSingleChoiceItems(sDvrName, -1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (!Utils.isFastDoubleClick()) {
								dialog.dismiss();
								showCameraList(_cloudIndex ,which);
							}
						}
					});

			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	/**
	 * With cameras already loaded, builds the thumbnail strip; otherwise it logs in first and the
	 * handler calls this method again with the same indices once the list is filled.
	 */
	public void showCameraList(int cloudIndex, final int dvrIndex) {
		_cameraList = _app.getSettings().getDvrList(cloudIndex).get(dvrIndex)
				.getCameraList();

		if (_cameraList == null || _cameraList.size() == 0) {
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (_progressDialog != null) {
						_progressDialog.dismiss();
						_app._refreshingDvrCount--;
						// The login thread reports success as an object whose text is "OK"; any
						// other result toasts a DVR login failure.
						if (msg.obj.toString().equals("OK")) {
							// msg.what carries cloudIndex * 1000 + dvrIndex
							int cloudIndex = msg.what / 1000;
							// For example, what=2005 gives group 2 and DVR 5, which holds while
							// DVR indices stay below 1000.
							int dvrIndex = msg.what % 1000;

							_cameraList = _app.getSettings()
									.getDvrList(cloudIndex).get(dvrIndex)
									.getCameraList();
							if (_cameraList == null
									|| _cameraList.size() == 0) {
								// The login succeeded but still produced no cameras, so it is
								// reported as a login failure rather than looping.
								_app.ToastMessage(R.string.messageLoginfaild);
							} else {
								DatabaseHelper databaseHelper = new DatabaseHelper(
										_app, _context);
								databaseHelper.saveDvrInfo(1, cloudIndex,
										dvrIndex);

								// The list is now non-empty, so this call takes the strip-building
								// branch.
								showCameraList(cloudIndex, dvrIndex);
							}
						} else
							_app.ToastMessage(R.string.messageLoginDvrFaild);
					}
				}
			};

			_progressDialog = ProgressDialog
					.show(_context, "", _context.getResources().getString(
							R.string.waitForLoginDvr), true);
			_progressDialog.setCanceledOnTouchOutside(false);
			_progressDialog.setCancelable(true);
			_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Dropping the reference makes the handler ignore this login's later result.
					_progressDialog = null;
					_app._refreshingDvrCount--;
				}
			});
			new LoginDvrServerThread(_app, _app.getSettings()
					.getDvrList(cloudIndex).get(dvrIndex), handler,
					cloudIndex, dvrIndex, false, false).start();
		} else {

			// Sizes come from the smaller screen dimension: at 1080 the strip is 194 high and each
			// button 259 wide.
			final int liveViewToolBarHeight = (int) (_app
					.getScreenWidthMin() * 0.18);
			final int liveViewButtonWidth = (int) (_app
					.getScreenWidthMin() * 0.24);
			// For example, 1920 − 150 − 194 = 1576.
			_toolBarTop = _app.getScreenHeight() - _app.getToolBarHeight()
					- liveViewToolBarHeight;

			// A new scroll layout on each call, stored in settings so the touch handlers and the
			// toolbar reach the current strip.
			_app.getSettings().setCameraViewMenu(
					new HorizontalScrollLayout(_context));
			_app.getSettings().getCameraViewMenu()
					.setHorizontalScrollBarEnabled(false);
			_app.getSettings().getCameraViewMenu()
					.setScrollbarFadingEnabled(false);

			_dvrLiveViewMenu = new LinearLayout(_context);
			_dvrLiveViewMenu.setOrientation(LinearLayout.HORIZONTAL);
			_dvrLiveViewMenu.setBackgroundColor(Color.DKGRAY);
			LinearLayout.LayoutParams matchParent = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			_app.getSettings().getCameraViewMenu().setLayoutParams(matchParent);

			VigilDvr dvr = _app.getSettings().getDvrList(cloudIndex)
					.get(dvrIndex);

			// The inner row is as wide as all buttons together (8 cameras × 259 = 2072), which
			// lets the strip scroll past the screen width.
			_dvrLiveViewMenu.layout(0, 0, _cameraList.size()
					* liveViewButtonWidth, liveViewToolBarHeight);
			LiveView toolBarView = null;
			for (int i = 0; i < _cameraList.size(); i++) {
				toolBarView = new LiveView(_app, _context, true, true);
				toolBarView.setBackgroundResource(R.drawable.viewnoimage);
				toolBarView.setIndexKey(_cameraList.get(i).getNumber());
				toolBarView.setNetInfo(cloudIndex, dvrIndex,
						_cameraList.get(i));
				toolBarView.setOnLongClickListener(new View.OnLongClickListener() {

					@SuppressLint("NewApi")
					@Override
					public boolean onLongClick(View v) {
						int liveViewToolBarHeight = (int) (_app
								.getScreenWidthMin() * 0.18);
						// Recomputed from the current screen values when the press happens, not
						// reused from build time.
						_toolBarTop = _app.getScreenHeight()
								- _app.getToolBarHeight()
								- liveViewToolBarHeight;

						// Stops the scroll layout from taking move events while a camera is
						// dragged; the ACTION_UP case re-enables it on release.
						_app.getSettings().getCameraViewMenu()
								.requestDisallowInterceptTouchEvent(true);
						_isLongClick = true;
						// Turns the thumbnail's left edge within the scrolled row into a screen x:
						// left 777 with scroll 500 gives 277.
						int x = v.getLeft()
								- _app.getSettings().getCameraViewMenu()
										.getScrollX();
						_mainContainer.bringChildToFront(_selectedView); // 直接转到最上面

						_selectedView.setIndexKey("v");
						_selectedView.layout(x, _toolBarTop, v.getRight() + x
								- v.getLeft(), _toolBarTop + v.getBottom()
								- v.getTop());
						_selectedView.setNetInfo(((LiveView) v).getCloudIndex(),
								((LiveView) v).getDvrIndex(), ((LiveView) v)
										.getCamera());
						_selectedView.setImageBitmap(((LiveView) v)
								.getCurrentImage());
						_selectedView.setVisibility(View.VISIBLE);
						// Returning false leaves the long press unconsumed.
						return false;
					}
				});

				toolBarView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int action = event.getAction();
						switch (action) {
						case MotionEvent.ACTION_DOWN:
							_lastX = (int) event.getRawX();
							_lastY = (int) event.getRawY();
							break;

						// Moves the preview by the finger's delta since the last event. The bottom
						// is clamped to the top of the main toolbar with the height kept, while
						// the other edges are not clamped.
						case MotionEvent.ACTION_MOVE:
							if (_isLongClick) {
								int dx = (int) event.getRawX() - _lastX;
								int dy = (int) event.getRawY() - _lastY;

								int top = _selectedView.getTop() + dy;
								int bottom = _selectedView.getBottom() + dy;
								if (bottom > _app.getScreenHeight()
										- _app.getToolBarHeight()) {
									bottom = _app.getScreenHeight()
											- _app.getToolBarHeight();
									top = bottom - _selectedView.getHeight();
								}
								_selectedView.layout(_selectedView.getLeft()
										+ dx, top,
										_selectedView.getRight() + dx, bottom);

								_lastX = (int) event.getRawX();
								_lastY = (int) event.getRawY();
							}
							break;
						// Re-enables scrolling, then hands the preview's camera to the first live
						// view tile whose bounds contain the last recorded position.
						case MotionEvent.ACTION_UP:
							_app.getSettings().getCameraViewMenu()
									.requestDisallowInterceptTouchEvent(false);
							for (int i = 0; i < _liveViewLayout.getChildCount(); i++) {
								final LiveView liveView = (LiveView) _liveViewLayout
										.getChildAt(i);
								Rect r = new Rect(liveView.getLeft(), liveView
										.getTop(), liveView.getRight(),
										liveView.getBottom());
								if (r.contains(_lastX, _lastY)) {
									liveView.setNetInfo(
											_selectedView.getCloudIndex(),
											_selectedView.getDvrIndex(),
											_selectedView.getCamera());
									liveView.setShowImage(true);
									liveView.showImage(true);

									// Maps the tile's key to its slot in the net-info vector, then
									// replaces that slot with fresh info for the dropped camera.
									_app.getSettings().getLiveViewNetInfoMap()
											.put(liveView.getIndexKey(),
													liveView
															.getNetInfoVectorIndex());
									NetInformation netInfo = new NetInformation();
									netInfo.setKey(liveView.getIndexKey());
									netInfo.setLiveViewNetInfo(_app,
											_selectedView.getCloudIndex(),
											_selectedView.getDvrIndex(),
											_selectedView.getCamera());
									_app.getSettings()
											.getNetInfoVector()
											.set(liveView
													.getNetInfoVectorIndex(),
													netInfo);

									// Only one tile takes the camera.
									break;
								}
							}
							// Hides the preview and ends the drag.
							_selectedView.setVisibility(View.INVISIBLE);
							_isLongClick = false;
							break;

						}
						// Returning false lets the view's own touch handling run, which is what
						// detects the long press.
						return false;
					}
				});

				// Each button fills its slot minus 1 px on each side and 2 px top and bottom: i=2
				// at width 259 spans x 519 to 776.
				toolBarView.layout(i * liveViewButtonWidth + 1, 2, i
						* liveViewButtonWidth + liveViewButtonWidth - 1,
						liveViewToolBarHeight - 2);
				_dvrLiveViewMenu.addView(toolBarView);
				toolBarView.showImage(true);
			}

			// The strip spans the full screen width at _toolBarTop.
			_app.getSettings()
					.getCameraViewMenu()
					.layout(0, _toolBarTop, _app.getScreenWidth(),
							_toolBarTop + liveViewToolBarHeight);
			_app.getSettings().getCameraViewMenu().addView(_dvrLiveViewMenu);
			_mainContainer.addView(_app.getSettings().getCameraViewMenu());
			((MainActivity) _context).setContentView(_linearLayout);
			_mainToolbar.adjustLiveView();
			_mainToolbar.setDvrName(dvr.getDvrName());
			
			((MainActivity)_context)._currentCloudIndex = cloudIndex;
			((MainActivity)_context)._currentDvrIndex = dvrIndex;
			_mainToolbar.showToolbar(1);
		}
	}
	
	/**
	 * Logs in to the current cloud again with its stored company, user and password. On success it
	 * refreshes the activity for that cloud and reopens the DVR list with the new data.
	 */
	private void refreshCloud() {
		
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (_progressDialog != null) {
					_progressDialog.dismiss();

					if (msg.obj.toString().equals("OK")) {
												
						((MainActivity)_context).refreshUIForCloud(_cloudIndex, false);
						_app.ToastMessage(R.string.messageLoginCloudSuccess);
						showDvrList(_cloudIndex);
					} else 
						_app.ToastMessage(R.string.messageLoginCloudFaild);					
				}
			}
		};
		
		_progressDialog = ProgressDialog
				.show(_context, "", 
						_context.getResources().getString(R.string.waitForLoginDvr), true);
		_progressDialog.setCanceledOnTouchOutside(false);
		_progressDialog.setCancelable(true);
		_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				_progressDialog = null;
			}
		});
		
		// Cloud credentials are indexed from zero, one below the group index.
		CloudDvr cloudDvr = _app.getSettings().getVigilCloud().get(_cloudIndex - 1);
		new LoginCloudThread(_app, handler, _cloudIndex, cloudDvr.getCompanyName(),
				cloudDvr.getUserName(), cloudDvr.getPassword()).start();
	}
}
