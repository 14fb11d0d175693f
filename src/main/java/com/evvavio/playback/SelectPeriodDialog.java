/*
 * A dialog that hosts a SelectPeriodView for one DVR, picked by cloud and DVR index, and hands the
 * view a reference back so it can close the dialog. The Back key clears the app's stored POS info
 * vector and resets the search, period-dialog and playback flags before dismissing.
 */
package com.evvavio.playback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.evvavio.common.NetInformation;
import com.evvavio.common.VigilClientApp;
import com.evvavio.vigilclientview.R;

public class SelectPeriodDialog extends Dialog {
    private SelectPeriodView _selectPeriodView;	  
    private VigilClientApp _app;

    /**
     * The context must be an Activity, because it is cast for app initialization. Full screen is
     * applied only when the settings ask for it.
     */
    @SuppressLint("NewApi")
	public SelectPeriodDialog(Context context, NetInformation netInfo, int cloudIndex, int dvrIndex) {
  		super(context, R.style.Transparent1);
  		_app = (VigilClientApp)context.getApplicationContext();
        _app.initialize((Activity)context);
  	    if (_app.getSettings().isFullScreen())
  			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
  		            WindowManager.LayoutParams.FLAG_FULLSCREEN);
  	 
		_selectPeriodView = new SelectPeriodView(_app, context, netInfo, cloudIndex, dvrIndex);
        _selectPeriodView.setSelectPeriodDialog(this);
        setContentView(_selectPeriodView);           
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            _app.getSettings().getPosInfoVector().clear();
            _app._isShowingSearchDialog = false;
            _app._isShowingSelectPeriodDialog = false;
            _app.getSettings().setIsShowingPlayback(false);
            dismiss();
            result = true;
            break;
        default:
            // Keys other than Back keep the default Dialog handling.
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
