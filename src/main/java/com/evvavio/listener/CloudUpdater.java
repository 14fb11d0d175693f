/*
 * Lets the user add, refresh and delete cloud accounts through a chain of dialogs. showCloudList
 * builds a list whose first two rows are fixed actions (add a cloud, open the sign-up page) and
 * whose other rows are the stored clouds. Picking a row opens a login dialog whose buttons
 * LoginCloud handles, given the 1-based cloud number, or 0 for a new cloud. Confirming checks the
 * fields with checkInputCloudInfo, then starts LoginCloudThread and waits on a Handler for its
 * result while a progress dialog shows. The dialogs, the inflated login view and the progress
 * dialog are kept in fields so the later callbacks can re-read or close them.
 */
package com.evvavio.listener;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evvavio.common.CloudDvr;
import com.evvavio.common.LoginCloudThread;
import com.evvavio.common.Utils;
import com.evvavio.common.VigilClientApp;
import com.evvavio.common.VigilDvr;
import com.evvavio.live.MainActivity;
import com.evvavio.setting.DatabaseHelper;
import com.evvavio.setting.HelpWebView;
import com.evvavio.vigilclientview.R;

import java.util.List;

@SuppressLint("HandlerLeak")
public class CloudUpdater
{		

	/**
	 * The login view inflated for the row picked last; checkInputCloudInfo and the login path read
	 * the fields from it, so it must be set before any LoginCloud button runs.
	 */
	private View _loginLayout = null;
	private Context _context = null;
	/**
	 * Set while a login is waiting; the cancel listener clears it, and the result handler then
	 * skips its dialogs and toasts.
	 */
	private ProgressDialog _progressDialog = null;	
	private AlertDialog _selectCloudDialog = null;
	private VigilClientApp _app = null;
	/**
	 * The login dialog whose button was pressed last, kept so the login result and the delete
	 * confirmation can re-enable its buttons and close it.
	 */
	private DialogInterface _loginCloudDialog = null;
	private AlertDialog _loginCloudInfoDialog = null;
	private CloudDvr _currentCloud = null;
	
	private EditText _etCompany = null;
	private EditText _etUserName = null;
	private EditText _etPassWord = null;
	
    public CloudUpdater(Context context, VigilClientApp app)
    {
    	_context = context;
    	_app = app;
    }    
    
    
    public void showCloudList()
    {
    		// Two extra slots hold the fixed actions; with three stored clouds the array has five
    		// entries, and cloud i sits at position i + 2.
    		String[] sCloudName = new String[_app.getSettings().getVigilCloud().size() + 2];
    		sCloudName[0] = _context.getResources().getString(R.string.AddCloud);
    		sCloudName[1] = _context.getResources().getString(R.string.CreateCloud);
    		for(int i = 2; i < sCloudName.length; i++)
    			sCloudName[i] = _app.getCloudName(i - 2);
    		
    	 	_selectCloudDialog = new AlertDialog.Builder(_context)
            .setTitle(R.string.settingsCloud)
            .setIcon(R.drawable.title_cloud)           
            .setSingleChoiceItems(sCloudName, -1,
				new DialogInterface.OnClickListener()
            {
	            public void onClick(DialogInterface dialog, int which)
	            {	
                		
                		if(Utils.isFastDoubleClick())
                		{
                			return;
                		}
                		
                		LayoutInflater inflater = ((Activity) _context).getLayoutInflater();
                		_loginLayout = inflater.inflate(R.layout.cloud, 
                		    (ViewGroup) ((Activity) _context).findViewById(R.id.loginCloud));
                		String sTitle = "";
                		int okButtonId = R.string.btnOK;
            			// A new cloud gets empty, editable fields and the add title.
            			if (which == 0)
            			{
            				sTitle = _context.getResources().getString(R.string.titleAddCloud);
            			}
            			else if (which == 1)
            			{	
            				// The sign-up row only opens this page in a web view and returns, so
            				// no login dialog is built for it.
            				String url = "http://www.signup-portal.example/webclient/modules/mobile/signup.php";
            				new HelpWebView((Activity) _context, url).show();
            				return;
                		} 
            			else
            			{
            				// The first two entries are fixed actions; cloud entries follow them
            				which = which -1;
            				// Stored clouds get Refresh instead of OK, and their fields are filled
            				// from the stored cloud and locked, so the login uses the saved
            				// details. Example: list position 3 becomes which 2, the cloud number
            				// passed to LoginCloud, and list index 1.
            				okButtonId = R.string.btnRefresh;
                    		_currentCloud = _app.getSettings().getVigilCloud().get(which - 1);
                    		_etCompany = (EditText) _loginLayout.findViewById(R.id.etdCompany);
                    		_etUserName = (EditText) _loginLayout.findViewById(R.id.etLoginUserName);
                    		_etPassWord = (EditText) _loginLayout.findViewById(R.id.etloginassword);

                    		_etCompany.setText(_currentCloud.getCompanyName());
                    		_etUserName.setText(_currentCloud.getUserName());
                    		_etPassWord.setText(_currentCloud.getPassword());

                    		_etCompany.setEnabled(false);           				
                    		_etUserName.setEnabled(false);
                    		_etPassWord.setEnabled(false);		
                    		_etCompany.setFocusable(false);
                    		_etUserName.setFocusable(false);
                    		_etPassWord.setFocusable(false);
                    		sTitle = _app.getCloudName(which - 1);
            			}
                		AlertDialog.Builder builder = new AlertDialog.Builder(_context)
		                .setTitle(sTitle)
		                .setIcon(R.drawable.title_cloud)  
	                    .setView(_loginLayout)
	                    .setPositiveButton(okButtonId, new LoginCloud(which))
	                    .setNegativeButton(R.string.btnCancel, new LoginCloud(which))
	                    .setOnKeyListener(new DialogInterface.OnKeyListener() 
	                    { 
	                            // Back closes the login dialog but re-enables its buttons first;
	                            // returning false leaves the key unconsumed.
	                            public boolean onKey(DialogInterface dialog, int keyCode, 
	                                KeyEvent event) 
	                            { 
	                                    
	                                    if (keyCode == KeyEvent.KEYCODE_BACK)  
	                                    { 
	                                    	_app.controlDialogButton(dialog, true);
	                                        dialog.dismiss(); 
	                                    } 
	                                    return false; 
	                            } 
	                    });
	                    // Delete is offered for stored clouds only, never for the add form.
	                    if(which > 0)
                    	{
                    		builder.setNeutralButton(R.string.btnDelete, new LoginCloud(which));
                    	}
	                    _loginCloudInfoDialog = builder.create();
	                    _loginCloudInfoDialog.setCanceledOnTouchOutside(false);
	                    _loginCloudInfoDialog.show();
	            
	            }
            })
            .setNegativeButton(R.string.btnOK, null)
            .create();  
            _selectCloudDialog.setCanceledOnTouchOutside(false);
            _selectCloudDialog.show();
    	
    }
    
    /**
     * Returns false with a toast at the first failed check, in the order company, user name,
     * password, where empty text fails. For a new cloud (which 0) a company name equal,
     * case-sensitively, to a stored cloud's is refused as a duplicate. The fields are looked up
     * again from _loginLayout, so they refer to the dialog built last.
     */
    private boolean checkInputCloudInfo(int which)
	{	
		_etCompany = (EditText)_loginLayout.findViewById(R.id.etdCompany);
		_etUserName = (EditText)_loginLayout.findViewById(R.id.etLoginUserName);
        _etPassWord = (EditText)_loginLayout.findViewById(R.id.etloginassword);
		
		if(_etCompany.getText().toString().isEmpty())
		{
			_app.ToastMessage(R.string.messageMustInputCompany);
			return false;
		}	
		
		if(_etUserName.getText().toString().isEmpty())
		{
			_app.ToastMessage(R.string.messageMustInputUserName);
			return false;
		}
		
		if(_etPassWord.getText().toString().isEmpty())
		{
			_app.ToastMessage(R.string.messageMustInputPassword);
			return false;
		}
		
		if(which == 0)
		{
			for(int i = 0; i < _app.getSettings().getVigilCloud().size(); i++)
			{
				CloudDvr cloudDvr = _app.getSettings().getVigilCloud().get(i);
				
				if(_etCompany.getText().toString().equals(cloudDvr.getCompanyName()))
				{
					_app.ToastMessage(R.string.messageCloudExists);
					return false;
				}
			}
		}
		
		return true;
	}
    
  
    /**
     * Handles all three buttons of a login dialog; _which is 0 for the add form or the 1-based
     * number of a stored cloud.
     */
    private class LoginCloud implements DialogInterface.OnClickListener
    {
    	private int _which = 0;
    	public LoginCloud(int which)
    	{
    		_which = which;
    	}
    	
        @SuppressLint("HandlerLeak")
		public void onClick(DialogInterface dialog, int which)
        {	
        		if(Utils.isFastDoubleClick())
        		{
        			return;
        		}
        		
        		// The buttons are switched off before any branch; the paths that finish with the
        		// dialog call this again with true.
        		_app.controlDialogButton(dialog, false); 
        		_loginCloudDialog = dialog;
        	  	switch(which){  
        	  	
        	  		case  AlertDialog.BUTTON_POSITIVE: 
        	  			        				
        	  			if(checkInputCloudInfo(_which))
	        			{
	        				// Created on the UI thread, so handleMessage runs there and may touch
	        				// the dialogs. It treats obj "OK" as success and any other value as
	        				// failure.
	        				Handler handler = new Handler()
							{

								@Override 
								public void handleMessage(Message msg)
								{
									// A new cloud whose login failed leaves the list, also when the
									// wait was cancelled.
									if (_which == 0 && !msg.obj.toString().equals("OK"))
									{
										// Removes the last entry, which relies on the cloud
										// appended below still being last.
										_app.getSettings().removeVigilCloud(_app.getSettings().getVigilCloud().size() - 1);
									}
									if (_progressDialog != null)
									{
										_progressDialog.dismiss();
										if (msg.obj.toString().equals("OK"))
										{
											_app.ToastMessage(R.string.messageLoginCloudSuccess);
											_app.controlDialogButton(_loginCloudDialog, true);
											
											// After an add, both dialogs close and the list is
											// rebuilt so the new cloud shows as a row; a refresh
											// leaves the login dialog open.
											if(_which == 0)
											{
												_loginCloudDialog.dismiss();
												_selectCloudDialog.dismiss();
												showCloudList();
											}
																					
										}
										else
										{
											_app.ToastMessage(R.string.messageLoginCloudFaild);
										}
									}
								}
							};
							_progressDialog = ProgressDialog.show(_context, "", _context.getResources()
								.getString(R.string.waitForLoginDvr), true);
							_progressDialog.setCanceledOnTouchOutside(false);
							// Cancelling only drops the wait; the thread keeps running and its
							// result still reaches the handler.
							_progressDialog.setCancelable(true);
							_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
	
								@Override
								public void onCancel(DialogInterface dialog)
								{
									_progressDialog = null;
								}
								
							});
							// The new cloud is appended before the thread starts, named after its
							// company, and the handler takes it back out if the login fails.
							if(_which == 0)
							{
								CloudDvr cloudDvr = new CloudDvr();
								cloudDvr.setName(_etCompany.getText().toString());
								cloudDvr.setCompanyName(_etCompany.getText().toString());
								cloudDvr.setUserName(_etUserName.getText().toString());
								cloudDvr.setPassword(_etPassWord.getText().toString());
								_app.getSettings().getVigilCloud().add(cloudDvr);
							}
							new LoginCloudThread(_app, handler, _which, 
									_etCompany.getText().toString(),
									_etUserName.getText().toString(),
									_etPassWord.getText().toString()).start();
						}
										
						break;  
        	  		case AlertDialog.BUTTON_NEGATIVE:
        	  			_app.controlDialogButton(dialog, true);  
        	  			break;
	                case AlertDialog.BUTTON_NEUTRAL: 
			        	// Delete asks for confirmation first; No removes nothing.
			        	AlertDialog.Builder builder = new AlertDialog.Builder(_context)
						.setTitle(R.string.titleDeleteCloud)
						.setMessage(R.string.messageDeleteCloud)
	                    .setIcon(R.drawable.title_cloud)
	                    .setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() 
	                    {  
	                        public void onClick(DialogInterface dialog, int whichButton) 
	                        { 
	                        		if(Utils.isFastDoubleClick())
	                        		{
	                        			return;
	                                }
	                        		
	                                DatabaseHelper helper = new DatabaseHelper(_app, _context);
	                                // The cloud list is 0-based while _which is 1-based; the DVR
	                                // groups and the current cloud index are numbered like _which.
	                                _app.getSettings().removeVigilCloud(_which - 1); 
	    							helper.saveDvrInfo(2, _which, -1);    							
	    							_app.getSettings().removeDvrGroup(_which);
	    							((MainActivity)_context).refreshUIForCloud(_which, true);
	    							
	    							// The selected cloud falls back to 1 if it was the one
	    							// deleted, and moves down by one if it came after it.
	    							if(_app.getSettings().getCloudIndex() == _which)
	    							{
	    								_app.getSettings().setCloudIndex(1);
	    							}
	    							else if(_app.getSettings().getCloudIndex() > _which)
	    							{
	    								_app.getSettings().setCloudIndex(_app.getSettings().getCloudIndex() - 1);
	    							}
	    							// After the removal, groups from _which on belong to the
	    							// clouds that followed the deleted one, so their DVRs' cloud
	    							// numbers drop by one. Example: deleting cloud 2 of 3 moves
	    							// cloud 3's group to position 2 and its DVRs from 3 to 2.
	    							for (int i = _which; i < _app.getSettings().getDvrGroup().size(); i++) 

	    							{  
	    								List<VigilDvr> dvrList = _app.getSettings().getDvrGroup().get(i);
	    								for(int j = 0; j < dvrList.size(); j++)
	    								{
	    									VigilDvr dvr = dvrList.get(j);
	    									dvr.setCloudIndex(dvr.getCloudIndex() - 1);
	    								}
	    							}
	    							_app.ToastMessage(R.string.messageDeleteCloudSuccess);
	    							// The list is rebuilt from the shortened cloud list before the
	    							// login dialog closes.
	    							_selectCloudDialog.dismiss();
	    							showCloudList();    	    							
	    							_app.controlDialogButton(_loginCloudDialog, true);
	    							_loginCloudDialog.dismiss();
	                        } 
	                    });
			            builder.setNegativeButton(R.string.btnNo, null);
			            AlertDialog confirmDialog = builder.create();
		            	confirmDialog.setCanceledOnTouchOutside(false);
		            	confirmDialog.show();
	                    break;     		  
        	    }  
 
        }  
    }

 
}
