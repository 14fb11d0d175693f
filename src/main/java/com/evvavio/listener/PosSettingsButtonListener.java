/*
 * Opens a modal dialog for POS display settings. A flag on the app keeps a second dialog from
 * opening while one is showing. On OK, each numeric field is parsed, clamped and written to the
 * app settings, or replaced by a default when parsing fails, and the settings are then saved
 * through DatabaseHelper. The POS polling thread is restarted only when the refresh interval
 * changed while POS is showing and no playback toolbar exists.
 */
package com.evvavio.listener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import com.evvavio.common.Utils;
import com.evvavio.common.VigilClientApp;
import com.evvavio.setting.DatabaseHelper;
import com.evvavio.setting.PosSettingsView;
import com.evvavio.ui.FullSizeToolbar;
import com.evvavio.vigilclientview.R;

public class PosSettingsButtonListener implements View.OnClickListener{
	/**
	 * POS设置
	 */

	private VigilClientApp _app = null;

	private Context _context = null;
	
	private PosSettingsView _posSettingsView = null;

	private FullSizeToolbar _toolbar = null;
	
	/**
	 * This is captured each time the dialog opens. The OK handler compares against it to decide
	 * whether to restart the POS thread.
	 */
	private int _refreshSeconds = 2;
	
	public PosSettingsButtonListener(VigilClientApp app, Context context, FullSizeToolbar toolbar) {
		_app = app;
		_context = context;
		_toolbar = toolbar;
		// Also read at construction, although onClick reads it again before each use.
		_refreshSeconds = _app.getSettings().getPosRefreshSeconds();		
	}
	
	
	@Override
	public void onClick(View v) {	
		if(Utils.isFastDoubleClick()) return;
		// The flag is cleared by OK, Cancel and the back key, but not by the Default button, which
		// leaves the dialog open.
		if(_app._isShowingPosSettingDialog) return;
		_app._isShowingPosSettingDialog = true;
		_refreshSeconds = _app.getSettings().getPosRefreshSeconds();
		
		_posSettingsView = new PosSettingsView(_context, v);
		AlertDialog.Builder builder = new AlertDialog.Builder(_context).setTitle(R.string.titlePosSettings).setView(_posSettingsView);
		builder.setIcon(R.drawable.title_pos);
		
		builder.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(Utils.isFastDoubleClick()) return;
				
				_app.controlDialogButton(dialog, true);
				
				int num = 0;
				try {
					// Each field follows the same pattern: parse, clamp, store. Here "3" becomes 5
					// and "4000" becomes 1800 (30 minutes in seconds). Text that Integer.valueOf
					// cannot parse throws, and the catch stores 300.
					num = Integer.valueOf(_posSettingsView.getDwellTime());
					if(num < 5) {
						num = 5;
					}
					if(num > 30 * 60) {
						num = 30 * 60;
					}
					_app.getSettings().setDwelltime(num);
				} catch(Exception e) {
					_app.getSettings().setDwelltime(300);
				}
				try {
					num = Integer.valueOf(_posSettingsView.getNumberOfLines());
					if(num < 1) {
						num = 1;
					}
					if(num > 99) {
						num = 99;
					}
					_app.getSettings().setNumberOfLines(num);
				} catch(Exception e) {
					_app.getSettings().setNumberOfLines(10);
				}
				try { 
					// Clamped to 1..1800. Unparseable text falls back to 2, so when the old value
					// was also 2 the check below sees no change.
					num = Integer.valueOf(_posSettingsView.getRefreshTimer());
					if(num < 1) {
						num = 1;
					}
					if(num > 30 * 60) {
						num = 30 * 60;
					}
					_app.getSettings().setPosRefreshSeconds(num);
				} catch(Exception e) {
					_app.getSettings().setPosRefreshSeconds(2);
				}
				try { 
					num = Integer.valueOf(_posSettingsView.getColumnWidth());
					if(num < 5) {
						num = 5;
					}
					if(num > 60) {
						num = 60;
					}
					_app.getSettings().setColumnWidth(num);
				} catch(Exception e) {
					_app.getSettings().setColumnWidth(25);
				}
				try {				
					num = Integer.valueOf(_posSettingsView.getFontSize());
					if(num < 5) {
						num = 5;
					}
					if(num > 100) {
						num = 100;
					}
					_app.getSettings().setFontSize(num);		
				} catch(Exception e) {
					_app.getSettings().setFontSize(8);
				}
				_app.getSettings().setIsShowColumnHeader(_posSettingsView.isShowColumnHeader());
				_app.getSettings().setFontColor(_posSettingsView.getFontColor());
				_app.getSettings().setPosShowOrHideFlag(_posSettingsView.getPosShowOrHideFlagString());
				DatabaseHelper helper = new DatabaseHelper(_app, _context);
				helper.savePosSettingInfo();
				_app._isShowingPosSettingDialog = false;
				// Compares against the value captured when the dialog opened. For example, an old
				// value of 2 and an entry of "0" becomes 1, which differs, so the POS info is
				// cleared and polling restarts.
				if(_toolbar._playbackToolbar == null && _refreshSeconds != _app.getSettings().getPosRefreshSeconds() && _toolbar.isShowPos()) {
					_toolbar.clearPosinfo();
					_toolbar.startGetPosThread();
				}
			}
		});
		builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(Utils.isFastDoubleClick()) return;
				_app._isShowingPosSettingDialog = false;
				_app.controlDialogButton(dialog, true);
			}
		});
		builder.setNeutralButton(R.string.btnDefault, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(Utils.isFastDoubleClick()) return;
				
				// Passes false, unlike the OK and Cancel handlers, then refills the view's fields
				// with defaults without saving them.
				_app.controlDialogButton(dialog, false);	
				_posSettingsView.setDefaultValue();
			}
		});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {  
            public boolean onKey(DialogInterface dialog, int keyCode,  
            KeyEvent event) {  
                // Returning false lets the dialog's own back handling still run after the flag has
                // been cleared.
                if (keyCode == KeyEvent.KEYCODE_BACK) {   
                	_app._isShowingPosSettingDialog = false;
                	_app.controlDialogButton(dialog, true);
                }  
                return false;  
            }  
        }); 
		AlertDialog dialog = builder.create();
		dialog.show();
		// Outside touches do not dismiss the dialog, so the flag is cleared only through the
		// buttons and the back key.
		dialog.setCanceledOnTouchOutside(false);
	}

}
