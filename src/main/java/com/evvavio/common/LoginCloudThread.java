/*
 * Background thread that posts the company, user name and password to the cloud server, parses the
 * XML reply into a list of recorders, and reports to the main handler with one Message whose obj
 * is "OK" or "NG". With a cloud index of 0 the list is appended as a new cloud group and saved.
 * With a nonzero index it replaces that existing group. Before the replacement, each recorder that
 * matches a stored one gets its connection details, is logged in and, when the app is not free,
 * has cameras tied to DIO entries flagged. The cloud's stored records are then deleted and saved
 * again.
 */
package com.evvavio.common;

import android.os.Handler;
import android.os.Message;

import com.evvavio.setting.DatabaseHelper;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Class:LoginCloudThread
 * 
 * Overview:Login cloud server and fill the recorders and cameras information on the UI
 */
public class LoginCloudThread extends Thread
{
	private VigilClientApp _app = null;
	private Handler _hMainHandler = null;
	private String _company = null;
	private String _userName = null;
	private String _password = null;
	/**
	 * Zero means a new cloud login; any other value is the index of an existing cloud group to
	 * refresh.
	 */
	private int _cloudIndex = 0;
	// The cloud server; the cloud.address system property points it at another one, e.g. a stand-in.
	final static String address = System.getProperty("cloud.address", "https://www.vendorcloud.example/vaas/api/index.php");
	
	public LoginCloudThread(VigilClientApp app, Handler handler, int cloudIndex, String company, String userName, String password)
	{
		_app = app;
		_company = company;
		_userName = userName;
		_password = password;
		_hMainHandler = handler;
		_cloudIndex = cloudIndex;
	}
	
	@Override
	public void run()
	{
		Message toMain = new Message();
		List<VigilDvr> list = getVigilDvrList(_cloudIndex);
		// A null list covers both a failed request and an empty reply, and both are reported as
		// "NG" with nothing saved.
		if(list == null || list.size() == 0)
		{
			toMain.obj = "NG";
			_hMainHandler.sendMessage(toMain);
			return;
		}
		
		toMain.obj = "OK";
		
		if(_cloudIndex != 0)//update DVR
		{
			// Number of recorders gained since the last refresh, taken before the stored list is
			// replaced. For example, 5 from the server against 3 stored gives 2; fewer gives a
			// negative count.
			toMain.what = list.size()-_app.getSettings().getDvrList(_cloudIndex).size();
			for(int i=0;i<list.size();i++)
			{
				VigilDvr dvr = list.get(i);
				// Every stored recorder is looked at, so one keeps its login wherever the server
				// now lists it.
				for(int j=0;j<_app.getSettings().getDvrList(_cloudIndex).size();j++)
				{
					if(_app.isSameDVR(dvr, _app.getSettings().getDvrList(_cloudIndex).get(j)))
					{
						if(dvr.isVigilConnect())
						{
							// Index 0 and 1 are IP and port, 2 and 3 the destination MAC and port.
							// If IP or port is missing, the inner loop is left and this recorder
							// stays without login.
							String[] ipPort = _app.getVigilDvrIpPort(dvr.getAlias());
							if(ipPort[0] == null || ipPort[1] == null 
									|| ipPort[0].isEmpty()|| ipPort[1].isEmpty())//check ip&port
							{
								break;
							}
							dvr.setIP(ipPort[0]);
							dvr.setPort(ipPort[1]);
							dvr.setDstMac(ipPort[2]);
							dvr.setDstPort(ipPort[3]);
						}
						
						dvr.login(false);
						if(!_app.isFree())
						{
							// A DIO fetch failure aborts the whole refresh with "NG", so the
							// stored list and database are left untouched.
							if(!dvr.getDioInfo())
							{
								toMain.obj = "NG";
								_hMainHandler.sendMessage(toMain);
								return;
							}
							
							List<Dio> dioList = dvr.getDioList();
							List<Camera> cameraList = dvr.getCameraList();
							for (int m = 0; cameraList != null && m < cameraList.size(); m ++)
							{
								Camera camera = cameraList.get(m);
								for (int n = 0; dioList != null && n < dioList.size(); n ++)
								{
									// Colons are wrapped around both sides so whole numbers match.
									// For example, a DIO camera string "1:3:12" becomes
									// ":1:3:12:", which contains ":12:" but not ":2:".
									if (camera.getNumber() != null && (":" + dioList.get(n).getCameras() + ":").contains(":" + camera.getNumber() + ":"))
									{
										camera.setIsDio(true);
										break;
									}
								}
							}
							// Once a match has had its DIO flags set, the remaining stored
							// recorders are skipped for this server entry.
							break;
						}
					}
				}
			}
			_app.getSettings().setDvrList(_cloudIndex, list);
			DatabaseHelper helper = new DatabaseHelper(_app, _app.getApplicationContext());
			// The cloud's old database rows are removed before saving, so recorders the server no
			// longer lists do not linger.
			helper.deleteCloudInfo(_cloudIndex);
			helper.saveDvrInfo(0, _cloudIndex, -1);
			_hMainHandler.sendMessage(toMain);
		}
		else//cloud connect
		{
			toMain.what = 0;
			// The new group lands at index size-1, which equals the cloud id the parser was given
			// in getVigilDvrList. For example, with 2 groups the parser gets 2 and the group is
			// saved at index 2.
			_app.getSettings().getDvrGroup().add(list);
			DatabaseHelper helper = new DatabaseHelper(_app, _app.getApplicationContext());
			helper.saveDvrInfo(0, _app.getSettings().getDvrGroup().size()-1, -1);
			_hMainHandler.sendMessage(toMain);
		}
	}
	
	/**
	 * Returns null on any non-200 status, on a timeout or on any exception, so callers only test
	 * for null or empty.
	 */
	private List<VigilDvr> getVigilDvrList(int cloudIndex)
	{
		if(cloudIndex==0)
		{
			// For a new login the next free group index becomes the cloud id handed to the parser.
			cloudIndex = _app.getSettings().getDvrGroup().size();//cloud id
		}
		BasicHttpParams httpParams = new BasicHttpParams();
		// Connect and read timeouts are both 1 s, so a slow server ends as a null list.
		HttpConnectionParams.setConnectionTimeout(httpParams, 1000);
		HttpConnectionParams.setSoTimeout(httpParams, 1000);
		HttpClient httpclient = new DefaultHttpClient(httpParams);
		HttpPost httppost = new HttpPost(address); 
		List<VigilDvr> list = null;
		
		try
		{   // Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("company", _company));
			nameValuePairs.add(new BasicNameValuePair("username", _userName)); 
			nameValuePairs.add(new BasicNameValuePair("password", _password));   
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8")); 

			// Execute HTTP Post Request
			HttpResponse hr = httpclient.execute(httppost);
			if (hr.getStatusLine().getStatusCode() == HttpStatus.SC_OK)//connect success 
			{
				HttpEntity he = hr.getEntity(); 
				InputStream is = he.getContent();
				list = ParseXml.getDvrListFromCloud(_app, is, cloudIndex);//parse xml
			}
		}
		catch (SocketTimeoutException e) {}
		catch (Exception e) {}
		return list;
	}
}
