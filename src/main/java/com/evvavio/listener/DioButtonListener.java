/*
 * Shows the digital I/O outputs of one DVR as a dialog of on/off switches and sends each toggle to
 * the DVR over HTTP. onClick picks the DVR, then showDioList builds one row per output, filtered
 * by camera when a camera number is given. A Refresh button logs in again through
 * LoginDvrServerThread and rebuilds the dialog on success. Each toggle starts a DioThread that
 * sends the request and, on failure, sets its switch back on the UI thread; the cloud and DVR
 * indexes are fields read by all of these steps.
 */
package com.evvavio.listener;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.evvavio.common.Base64;
import com.evvavio.common.Dio;
import com.evvavio.common.LoginDvrServerThread;
import com.evvavio.common.Utils;
import com.evvavio.common.VigilClientApp;
import com.evvavio.common.VigilDvr;
import com.evvavio.live.MainActivity;
import com.evvavio.vigilclientview.R;

import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DioButtonListener implements View.OnClickListener
{		

	private VigilClientApp _app = null;
	private Context _context = null;
	private ProgressDialog _progressDialog = null;
	/**
	 * Indexes into the settings' DVR lists; when _cameraNo is null, each click replaces them with
	 * the activity's current selection.
	 */
	private int _cloudId = 0;
	private int _dvrId = 0;
	private DialogInterface _dialog = null;	
	/**
	 * Camera number as a string; null shows every output of the current DVR, otherwise only the
	 * outputs linked to this camera are shown.
	 */
	private String _cameraNo = null;
	
    public DioButtonListener(VigilClientApp app, Context context, int cloudId, int dvrId, String cameraNo)
    {	
    	_app = app;
    	_context = context;
    	_cloudId = cloudId;
    	_dvrId = dvrId;
    	_cameraNo = cameraNo;
    }
    
	@Override
	public void onClick(View v)
	{	
		if(Utils.isFastDoubleClick())
		{
			return;
		}
		
		if(_cameraNo == null)
		{
			_cloudId = ((MainActivity)_context)._currentCloudIndex;
			_dvrId = ((MainActivity)_context)._currentDvrIndex;		
		}
		
		showDioList();
		
	}
	private void showDioList()
	{			
        List<Dio> dioList = _app.getSettings().getDvrList(_cloudId).get(_dvrId).getDioList();
        
		// No dialog opens when the DVR has no outputs.
		if(dioList == null || dioList.size() == 0)
		{
			return;
		}
		
		ScrollView scrollView = new ScrollView(_context);		
		LinearLayout ll = new LinearLayout(_context);
		ll.setOrientation(LinearLayout.VERTICAL);		
		LayoutInflater inflater = ((Activity) _context).getLayoutInflater();
		
		// Switch needs Ice Cream Sandwich or later; older systems get a layout with a CheckBox
		// under the same id, and both are CompoundButtons for the listener.
		int resource = R.layout.dio_switch23;
		if(VigilClientApp.hasIceCreamSandwich())
		{
			resource = R.layout.dio_switch;
		}
		
		
		for(int i = 0; i < dioList.size(); i++)
		{	
			// getCameras is a colon-separated list, and wrapping both sides in colons matches
			// whole numbers only. Example: cameras "1:3:12" gives ":1:3:12:", which contains ":1:"
			// but not ":2:", so camera 2 is not matched by 12.
			if(_cameraNo != null && !(":" + dioList.get(i).getCameras() + ":").contains(":" + _cameraNo + ":"))
			{
				continue;
			}
			View switchRow = inflater.inflate(resource, 
	    	    (ViewGroup) ((Activity) _context).findViewById(R.id.dioswitch));
						
			TextView dioItem = (TextView)switchRow.findViewById(R.id.txtswitch);
			dioItem.setText(dioList.get(i).getName());
			
			if(VigilClientApp.hasIceCreamSandwich())
			{
				Switch dioSwitch = (Switch)switchRow.findViewById(R.id.switch1);
				dioSwitch.setChecked(dioList.get(i).isEnabled());
				// The listener keeps i, the index in the full list rather than the row's position,
				// so filtered rows still address the right output.
				dioSwitch.setOnCheckedChangeListener(new DioStatusChangeListener(i));
			}
			else
			{
				CheckBox dioSwitch = (CheckBox)switchRow.findViewById(R.id.switch1);
				dioSwitch.setChecked(dioList.get(i).isEnabled());
				dioSwitch.setOnCheckedChangeListener(new DioStatusChangeListener(i));
			}			
			
			ll.addView(switchRow);
			
		}
		ll.addView(new TextView(_context));
	    scrollView.addView(ll);	    
	    
		AlertDialog.Builder builder = new AlertDialog.Builder(_context)
		.setTitle(R.string.titleDio)
		.setView(scrollView);
		builder.setPositiveButton(R.string.btnRefresh, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{	
				if(Utils.isFastDoubleClick())
				{
					return;
				}
				
				_dialog = dialog;				
				_app.controlDialogButton(dialog, false);
				
				// Runs on the UI thread. A result counts only while the progress dialog still
				// shows; on success the dialog closes and is rebuilt with the refreshed states.
				Handler handler = new Handler()
				{

					@Override 
					public void handleMessage(Message msg)
					{
						if (_progressDialog != null)
						{
							_progressDialog.dismiss();
							_app._refreshingDvrCount--;
							if (msg.obj.toString().equals("OK"))
							{	
								_app.controlDialogButton(_dialog, true);
								_dialog.dismiss();
								showDioList();							
							}
							else
							{
								_app.ToastMessage(R.string.messageLoginDvrFaild);
							}
							
						}
					}
					
				};
				_progressDialog = ProgressDialog.show(_context, "", _context.getResources()
					.getString(R.string.waitForLoginDvr), true);
				_progressDialog.setCanceledOnTouchOutside(false);
				_progressDialog.setCancelable(true);
				// _app._refreshingDvrCount is decremented either here or in the handler, not both,
				// because cancelling nulls _progressDialog.
				_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
						_progressDialog = null;
						_app._refreshingDvrCount--;						
					}
					
				});
								
						
				VigilDvr dvr = _app.getSettings().getDvrList(_cloudId).get(_dvrId);
		   	  	new LoginDvrServerThread(_app, dvr, handler, _cloudId, _dvrId, false, true).start();
				
			}
		});
		builder.setNegativeButton(R.string.btnClose, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if(Utils.isFastDoubleClick())
				{
					return;
				}
				_app.controlDialogButton(dialog, true);
				
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
	}
	
	public class DioStatusChangeListener implements CompoundButton.OnCheckedChangeListener
	{
		private int _dioId = 0;		
		
		public DioStatusChangeListener(int dioId)
		{
			_dioId = dioId;			
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked)
		{
			// Each toggle, including one made while an earlier request is still running, starts
			// its own thread.
			new DioThread(_dioId + "", _dioId, isChecked, buttonView, this).start();
			
		}
		
	}
	
	private class DioThread extends HandlerThread
	{
		private int _dioId = 0;
		private String _number = null;
		private String _enable = "0"; 
		private CompoundButton _switch = null;
		private CompoundButton.OnCheckedChangeListener _listener = null;
		
		public DioThread(String name, int dioId, boolean enable, CompoundButton dioSwitch, CompoundButton.OnCheckedChangeListener listener)
		{
			super(name);
			_dioId = dioId;			
			_switch = dioSwitch;
			_listener = listener;
			// The output number is read on the calling thread when the toggle happens, not later
			// in run.
			_number = _app.getSettings().getDvrList(_cloudId).get(_dvrId).getDioList().get(dioId).getNumber();			
			_enable = enable ? "1" : "0";
		}
		
		@Override
		public void run()
		{
			try
			{
				VigilDvr dvr = _app.getSettings().getDvrList(_cloudId).get(_dvrId);
				String url = "http://" + dvr.getIP() + ":" + dvr.getPort() + "/dio?controldo=" + _number + "&enable=" + _enable;
				
				// The destination MAC and port are appended only when both are non-empty.
				if(dvr.getDstMac() != null && 
						!dvr.getDstMac().isEmpty() &&
						dvr.getDstPort() != null && 
						!dvr.getDstPort().isEmpty())
				{
					url = url + "&dstmac=" + dvr.getDstMac() + "&dstport=" + dvr.getDstPort();
				}
				
				HttpGet httpRequest = new HttpGet(url);
				String name = dvr.getUserName();
				String password = dvr.getPassword();
				// Basic authentication, Base64 of "name:password", is sent when either the user
				// name or the password is non-empty.
				if (!name.equals("") || !password.equals(""))
				{
					String userPassword = name + ":" + password;
					String encoding = Base64.encode(userPassword).trim();
					httpRequest.addHeader("Authorization", "Basic " + encoding);
				}
				DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
				int status = defaultHttpClient.execute(httpRequest).getStatusLine().getStatusCode();
				httpRequest.abort();
				defaultHttpClient.getConnectionManager().shutdown();
				// Only HTTP 200 counts as success; the stored state then follows the switch, and
				// the UI needs no change since the switch already shows it. Any other status or
				// any exception falls through to the revert below.
				if (status == HttpStatus.SC_OK)
				{
					dvr.getDioList().get(_dioId).setEnabled("1".equals(_enable));
					return;
				}
			}
			catch (Exception e)
			{	
				
			}
			// The output did not switch: its switch goes back, without a new request, and the
			// user is told.
			((Activity) _context).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The listener is detached while the old state is restored so setChecked does
					// not reach onCheckedChanged, then attached again for later taps.
					_switch.setOnCheckedChangeListener(null);
					_switch.setChecked(!"1".equals(_enable));
					_switch.setOnCheckedChangeListener(_listener);
					_app.ToastMessage(R.string.messageDioFail);
				}
			});
			
		}

		
	}

 
}
