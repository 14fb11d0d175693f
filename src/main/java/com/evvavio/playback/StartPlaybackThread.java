/*
 * Opens a playback session on a DVR over HTTP on a background thread, then reports the outcome to
 * a handler that either opens the playback dialog or shows an error toast. run sends a
 * startsession request for one camera and time range and parses the session id and total frame
 * count from the reply. When a current time was given, it then sends a findframe request in that
 * session to get a starting frame. The result travels as a Message code: 0 success, 1 no data, -1
 * timeout, -2 any other failure. The handler reads the fields that run filled in, so those fields
 * are set before the message is sent.
 */
package com.evvavio.playback;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.evvavio.common.Base64;
import com.evvavio.common.NetInformation;
import com.evvavio.common.VigilClientApp;
import com.evvavio.vigilclientview.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public  class StartPlaybackThread extends HandlerThread{
	private VigilClientApp _app=null;
	private Context                          _context = null;
	private NetInformation _netInfo    = null;
	private String                _url                 = null;	
	private int                      _total                = 0;
	private int                      _session           = 0;
	/**
	 * Stays 0 unless a findframe reply parses, so playback then starts from frame 0.
	 */
	private int                      _frameNum      = 0;
	private StartPlaybackHandler _handler       = null;
	private String                      _idx                  = "";
	private ProgressDialog   _progressDialog= null;
	/**
	 * When null, run skips the findframe request.
	 */
	private String _timeCurrent=null;
	private String _urlForFrameNum=null;
	
	public StartPlaybackThread(VigilClientApp app, Context context, NetInformation netInfo, String time_from, String time_to,ProgressDialog dlg) {
		super("StartPlaybackThread"); 
		_app=app;
		_context = context;
		_netInfo = netInfo;
		// Spaces in the time arguments are escaped below; every other character goes into the
		// query as given.
		_url="http://"+_netInfo.getDvr().getIP()+":"+_netInfo.getDvr().getPort()+"/playback?cmd=startsession&camera="+_netInfo.getCamera().getNumber()+"&from="+time_from+"&to="+time_to;
		// The destination MAC and port are appended only when both are non-null and non-empty.
		if (_netInfo.getDvr().getDstMac() != null && !_netInfo.getDvr().getDstMac().isEmpty() && _netInfo.getDvr().getDstPort() != null && !_netInfo.getDvr().getDstPort().isEmpty()) {
			_url+="&dstmac="+_netInfo.getDvr().getDstMac()+"&dstport="+_netInfo.getDvr().getDstPort();
		}
		_url=_url.replaceAll(" ", "%20");
		_progressDialog=dlg;	
		// The no-argument Handler binds to the Looper of the thread running this constructor, so
		// handleMessage runs there and not on this worker thread; that thread must have a Looper
		// or construction throws.
		_handler = new StartPlaybackHandler();
	}
	
	public StartPlaybackThread(VigilClientApp app, Context context, NetInformation netInfo, String time_from, String time_to,ProgressDialog dlg,String idx)
	{
		this(app, context, netInfo, time_from, time_to,dlg);
		_idx = idx;		
	}
	
	public StartPlaybackThread(VigilClientApp app, Context context, NetInformation netInfo, String time_from, String time_to,ProgressDialog dlg,String idx,String currentTime)
	{
		this(app, context, netInfo, time_from, time_to,dlg,idx);
		_timeCurrent=currentTime;		
	}
	 
	@SuppressLint("HandlerLeak")
	@Override
	public void run() {
		if(_netInfo!=null)
		{
			HttpEntity httpEntity=null;
			InputStream in=null;
			Message msg=null;
		    String strResult=null;
		    HttpGet httpRequest=null;
		    HttpResponse httpResponse=null;
		    // 30 000 ms, used as both the connect timeout and the socket read timeout for each
		    // request.
		    final int timeout=30*1000;
		    int  resCode;
		    try{
			    httpRequest = new HttpGet(_url);
			    String username=_netInfo.getDvr().getUserName();
			    String password = _netInfo.getDvr().getPassword();
			    // Basic auth is sent when either credential is non-empty; the text "user:pass" is
			    // Base64-encoded.
			    if (!username.equals("") || !password.equals("")) {
			    	String auth = username + ":" + password;
			    	String encoding=Base64.encode(auth).trim();			    	
			    	httpRequest.addHeader("Authorization", "Basic " + encoding);
			    }
			    
			    BasicHttpParams p=new BasicHttpParams();
			    HttpConnectionParams. setConnectionTimeout(p,timeout); 
			    HttpConnectionParams. setSoTimeout(p,timeout); 
			    HttpClient hc=new DefaultHttpClient(p);
			    httpResponse=hc.execute(httpRequest);
				resCode = httpResponse.getStatusLine().getStatusCode();
				msg=new Message();
				// Starts as 1 (no data); only a startsession reply containing "result:ok" changes
				// it to 0.
				msg.what = 1;  
			    if(resCode==200)
			    {
					httpEntity=httpResponse.getEntity();
					in=httpEntity.getContent();
					strResult=readContent(in); 		
					if(strResult.contains("result:ok"))
					{
						int start=0;
						int end=0;
						msg.what=0;
						//Response: session:<n>,totalframes:<n>,result:ok
						start=strResult.indexOf("totalframes:");
						end= strResult.indexOf(",result:ok");
						_total= Integer.parseInt(strResult.substring(start + 12, end));
						start=strResult.indexOf("session:");
						end= strResult.indexOf(",totalframes:");
						// 8 is the length of "session:", so the example above yields session 5.
						_session= Integer.parseInt(strResult.substring(start + 8, end));

						//findframe
						if (_timeCurrent!=null) {
							_urlForFrameNum="http://"+_netInfo.getDvr().getIP()+":"+_netInfo.getDvr().getPort()+"/playback?cmd=findframe&session="+_session+"&time="+_timeCurrent;
							if (_netInfo.getDvr().getDstMac() != null && !_netInfo.getDvr().getDstMac().isEmpty() && _netInfo.getDvr().getDstPort() != null && !_netInfo.getDvr().getDstPort().isEmpty()) {
								_urlForFrameNum+="&dstmac="+_netInfo.getDvr().getDstMac()+"&dstport="+_netInfo.getDvr().getDstPort();
							}
							_urlForFrameNum=_urlForFrameNum.replaceAll(" ", "%20");
							
							// This request always carries the Authorization header, even when both
							// credentials are empty, and reuses the same params and timeouts.
							httpRequest = new HttpGet(_urlForFrameNum);
					    	String auth = username + ":" + password;
					    	String encoding=Base64.encode(auth).trim();
							httpRequest.addHeader("Authorization", "Basic " + encoding);
						    
						    HttpConnectionParams. setConnectionTimeout(p,timeout); 
						    HttpConnectionParams. setSoTimeout(p,timeout); 
						    hc=new DefaultHttpClient(p);
						    httpResponse=hc.execute(httpRequest);
							resCode = httpResponse.getStatusLine().getStatusCode();
						    // If findframe returns a non-200 status or lacks "result:ok", msg.what
						    // stays 0 from the session step and the dialog still opens with
						    // _frameNum unchanged.
						    if(resCode==200)
						    {
								httpEntity=httpResponse.getEntity();
								in=httpEntity.getContent();
								strResult=readContent(in); 
								if(strResult.contains("result:ok"))
								{
									msg.what=0;
									start=strResult.indexOf("frame:");
									end= strResult.indexOf(",result:ok");
									// 6 is the length of "frame:", so "frame:250,result:ok" gives
									// 250.
									_frameNum = Integer.parseInt(strResult.substring(start + 6, end));										
								}
						    }
						}
					}
			    }
			    // Sent after all fields are filled, so the handler sees the final session, total
			    // and frame values.
			    _handler.sendMessage(msg);
			    // abort ends the last request and releases its connection; the handler message is
			    // already queued by then.
			    httpRequest.abort();
		    }catch(SocketTimeoutException e)
		    {
		    	msg=new Message();
		    	msg.what = -1;
		    	_handler.sendMessage(msg);
		    }catch(Exception e)
		    {
		    	msg=new Message();
		    	msg.what = -2;
		    	_handler.sendMessage(msg);
		    }    
		} 
	}
	
	/**
	 * Drains the stream in 1024-byte chunks until read returns -1, then decodes the bytes with the
	 * platform default charset; an empty body yields "".
	 */
	private static String readContent(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int n;
		while ((n = in.read(chunk)) != -1) {
			out.write(chunk, 0, n);
		}
		return new String(out.toByteArray());
	}
	
	@SuppressLint("HandlerLeak")
	private class StartPlaybackHandler extends Handler{
        @SuppressLint("ResourceAsColor")
		public void handleMessage(Message msg)
        {
			// With no progress dialog the message is ignored: no playback dialog opens and the
			// showing-playback flag is not reset.
			if(_progressDialog!=null)
			{
				_progressDialog.dismiss();
				if(msg.what==0)
				{
					_app._playbackDialog=new PlaybackDialog(_context, _netInfo,_session, _total,_frameNum,_idx);
					_app._playbackDialog.show();
				}else if(msg.what==1)
				{
					// Each failure branch clears the showing-playback flag before its toast; code
					// 1 means a non-200 status or a reply without "result:ok".
					_app.getSettings().setIsShowingPlayback(false);
					_app.ToastMessage(R.string.messageSearchNoData);
				}else if(msg.what==-1)
	        	{
					_app.getSettings().setIsShowingPlayback(false);
	        		_app.ToastMessage(R.string.messageTimeOut);
	        	}else
	        	{
					_app.getSettings().setIsShowingPlayback(false);
	        		_app.ToastMessage(R.string.messageSearchFailed);
	        	}	
			}
        }    
    }
}
