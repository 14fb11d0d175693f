/*
 * Clears every live-view tile after the user confirms in a dialog. On "Yes" it calls clear on each
 * child of the layout, nulls every entry of the settings' net-info vector and then saves the
 * emptied view through DatabaseHelper.
 */
package com.evvavio.listener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

import com.evvavio.common.Utils;
import com.evvavio.common.VigilClientApp;
import com.evvavio.live.LiveView;
import com.evvavio.setting.DatabaseHelper;
import com.evvavio.vigilclientview.R;

public class ClearButtonListener implements View.OnClickListener {
    private VigilClientApp _app = null;
    private Context _context = null;
    private LinearLayout _liveViewLayout = null;

    public ClearButtonListener(VigilClientApp app, Context context, LinearLayout liveViewLayout) {
    	_app = app;
        _context = context;
        _liveViewLayout = liveViewLayout;        
    }
    
    @Override
    public void onClick(View v) {
        AlertDialog.Builder adb = new AlertDialog.Builder(_context);
        adb.setMessage(R.string.messageClearCameras);
        adb.setTitle(R.string.titleAppMessage);
        adb.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {  
            	// Taps that Utils.isFastDoubleClick flags do nothing, so a quick second tap cannot
            	// repeat the clear and save.
            	if (!Utils.isFastDoubleClick()) {
                    for (int i = 0; i < _liveViewLayout.getChildCount(); i++) {
                        // Every child is cast to LiveView, so the layout must hold only LiveView
                        // children.
                        LiveView lv = (LiveView) _liveViewLayout.getChildAt(i);
                        lv.clear();
                    }
                    //clear netinfovector
                    for (int i = 0; i < _app.getSettings().getNetInfoVector().size(); i++) {     
                    	// Entries are set to null rather than removed, so the vector keeps its
                    	// length and slot positions.
                    	_app.getSettings().getNetInfoVector().set(i, null);
                    }
                    DatabaseHelper dbHelper = new DatabaseHelper(_app, _context);   
                    dbHelper.saveCurrentLiveView();
            	}
            }
        });
        adb.setNegativeButton(R.string.btnNo, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		if (!Utils.isFastDoubleClick()) {
        			dialog.dismiss();
        		}
        	}
        });
        AlertDialog ad = adb.create();
        // A touch outside the dialog does not close it.
        ad.setCanceledOnTouchOutside(false);
        ad.show();
    }
}
