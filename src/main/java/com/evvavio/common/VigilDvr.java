/*
 * Holds the connection settings of one recorder and queries it over HTTP with Apache HttpClient.
 * Callers fill in the address, port, user name and password through the setters before calling
 * login. login requests the /xml page and, from the parsed reply, stores the camera list, the
 * per-service ports, the POS flag and the offset between the recorder's two clock values.
 * getDioInfo requests the /dio page the same way and keeps the parsed list. Both requests add the
 * dstmac and dstport query parameters only when both values are set, and a Basic Authorization
 * header only when the user name or password is non-empty.
 */
package com.evvavio.common;

import android.annotation.SuppressLint;

import com.evvavio.vigilclientview.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

//DVR class
@SuppressWarnings("rawtypes")
public class VigilDvr {
    /**
     * App object; login reads its isFree flag to decide whether to ask the recorder for the POS
     * field.
     */
    private VigilClientApp     _app = null;

    private String sAlias;
    private String sDvrName;
    private String sUserName;
    private String sPassword;    
    /**
     * Exposed as getDvrID and setDvrID rather than under its own name.
     */
    private int dvrIndex;
    private String sPort;
    /**
     * sDstMac and sDstPort are sent as the dstmac and dstport query parameters, but only when both
     * are non-null and non-empty.
     */
    private String sDstMac;
    private String sDstPort;
    /**
     * login fills these six service ports from the reply, and derives any port the reply leaves
     * empty from sPort by a fixed offset.
     */
    private String livePort;
    private String playbackPort;
    private String cameraControlPort;
    private String smartSearchPort;
    private String chatPort;
    private String dataPort;
    private String sIP;
    private boolean bDemo = false;
    private boolean bVigilConnect;
    /**
     * login sets this to true only when the reply's POS field is exactly "1".
     */
    private boolean hasPos = false;
    private List<Camera> cameraList;
    /**
     * Milliseconds from the recorder's current time to its most recent record time, as computed by
     * login; 0 when the reply gives no recent time.
     */
    private long mTimeDifference;
    /**
     * getDioInfo replaces this only when the parsed list is non-empty, so an empty reply keeps the
     * previous list.
     */
    private List<Dio>        dioList;

    private int cloudIndex = 0;
    
    public VigilDvr(VigilClientApp app) {
    	_app = app;
    }
    
    public String getLivePort() {
        return livePort;
    }
    
    public void setLivePort(String livePort) {
        this.livePort = livePort;
    }
    
    public String getPlaybackPort() {
        return playbackPort;
    }
    
    public void setPlaybackPort(String playbackPort) {
        this.playbackPort = playbackPort;
    }
    
    public String getCameraControlPort() {
        return cameraControlPort;
    }
    
    public void setCameraControlPort(String cameraControlPort) {
        this.cameraControlPort = cameraControlPort;
    }
    
    public String getSmartSearchPort() {
        return smartSearchPort;
    }
    
    public void setSmartSearchPort(String smartSearchPort) {
        this.smartSearchPort = smartSearchPort;
    }
    
    public String getChatPort() {
        return chatPort;
    }
    
    public void setChatPort(String chatPort) {
        this.chatPort = chatPort;
    }
    
    public String getDataPort() {
        return dataPort;
    }
    
    public void setDataPort(String dataPort) {
        this.dataPort = dataPort;
    }
    
    public boolean isPos() {
        return hasPos;
    }
    
    public void setIsPos(boolean hasPos) {
        this.hasPos = hasPos;
    }
    
    public List<Dio> getDioList() {
        return dioList;
    }
    
    public void setDioList(List<Dio> dioList) {
        this.dioList = dioList;
    }
    
    public int getCloudIndex() {
        return cloudIndex;
    }
    
    public void setCloudIndex(int cloudIndex) {
        this.cloudIndex = cloudIndex;
    }
    
    public int getDvrID() {
        return dvrIndex;
    }

    public void setDvrID(int dvrID) {
        this.dvrIndex = dvrID;
    }
    
    public String getDstPort() {
        return sDstPort;
    }
    
    public void setDstPort(String dstPort) {
    	sDstPort = dstPort;
    }
    
    public String getDstMac() {
        return sDstMac;
    }
    
    public void setDstMac(String dstMac) {
    	sDstMac = dstMac;
    }
    
    public boolean isDemo() {
        return bDemo;
    }

    public void setIsDemo(boolean isDemo) {
        this.bDemo = isDemo;
    }

    public boolean isVigilConnect() {
        return bVigilConnect;
    }

    public void setIsVigilConnect(boolean vigilConnect) {
        this.bVigilConnect = vigilConnect;
    }

    public List<Camera> getCameraList() {
        return cameraList;
    }

    public void setCameraList(List<Camera> cameraList) {
        this.cameraList = cameraList;
    }
    
    public long getTimeDifference() {
        return mTimeDifference;
    }

    public void setTimeDifference(long timeDifference) {
        this.mTimeDifference = timeDifference;
    }
    
    public String getAlias() {
        return sAlias;
    }

    public void setAlias(String sAlias) {
    	this.sAlias = sAlias;
    }

    public String getDvrName() {
        return sDvrName;
    }

    public void setDvrName(String sDvrName) {
        this.sDvrName = sDvrName;
    }
    
    public String getUserName() {
        return sUserName;
    }

    public void setUserName(String sUserName) {
        this.sUserName = sUserName;
    }

    public String getPassword() {
        return sPassword;
    }

    public void setPassword(String sPassword) {
        this.sPassword = sPassword;
    }
    
    public String getPort() {
        return sPort;
    }

    public void setPort(String sPort) {
        this.sPort = sPort;
    }

    public String getIP() {
        return sIP;
    }

    public void setIP(String sIP) {
        this.sIP = sIP;
    }

    @SuppressLint("SimpleDateFormat")
	public int login(boolean bAddDVR) {
    	int iResult = 0;
    	
        String strUrl = "Http://" + sIP + ":" + sPort + "/xml";
        // Only when the app is not the free edition does checkpos=1 ask the reply to include the
        // POS field.
        if (!_app.isFree()) {
            strUrl += "?checkpos=1";
        }
        if (sDstPort != null && !sDstPort.isEmpty() && sDstMac != null && !sDstMac.isEmpty()) {
        	// Joins with "&" if checkpos already opened the query string, otherwise with "?", so a
        	// paid edition with both values set gets "/xml?checkpos=1&dstmac=…&dstport=…".
        	strUrl += (strUrl.contains("?") ? "&" : "?") + "dstmac=" + sDstMac + "&dstport=" + sDstPort;
        }
        HttpGet httpRequest = new HttpGet(strUrl);
        
        //set authorization basic base64 encoding
        if (!sUserName.equals("") || !sPassword.equals("")) {
        	// Credentials are sent as "user:password" in Base64, trimmed before they go into the
        	// header.
        	String encoding = sUserName + ":" + sPassword;
        	encoding = Base64.encode(encoding).trim();		
            httpRequest.addHeader("Authorization", "Basic " + encoding); 
        }       
        
        try {
        	// 设置请求参数
        	BasicHttpParams httpParameters = new BasicHttpParams();
        	// The connect timeout and the read timeout are both 30 seconds.
        	HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        	HttpConnectionParams.setSoTimeout(httpParameters, 30000); 

            // Execute the GET request and get the result
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            
            int status = httpResponse.getStatusLine().getStatusCode();
            if (status == 200) {
            	
                InputStream is = httpResponse.getEntity().getContent();
                @SuppressWarnings("unchecked")
				Vector<Object> vecCamAndTime = ParseXml.getCameraListFromXml(is);
                // The parsed vector is read by position: 0 holds the cameras, 1 the current time,
                // 2 the most recent record time, 3 the POS flag, 4 to 9 the six ports and 10 the
                // firmware version.
                cameraList = (List<Camera>) vecCamAndTime.get(0);
               
                if (cameraList != null && !cameraList.isEmpty()) {
                    //get current time and last record time
                    String strCurrenttime = (String) vecCamAndTime.get(1);
                    String strDvrRecenttime = (String) vecCamAndTime.get(2);
                    String sPos = (String) vecCamAndTime.get(3);
                    hasPos = "1".equals(sPos);
                    dataPort = (String)vecCamAndTime.get(4);
                    // Each empty port falls back to an offset below sPort: with sPort "8000", the
                    // data, live, playback, camera-control, smart-search and chat ports become
                    // 7991, 7992, 7993, 7995, 7997 and 7999.
                    if (dataPort.isEmpty()) dataPort = "" + (Integer.parseInt(sPort) - 9);
                    livePort = (String)vecCamAndTime.get(5);
                    if (livePort.isEmpty()) livePort = "" + (Integer.parseInt(sPort) - 8);
                    playbackPort = (String)vecCamAndTime.get(6);
                    if (playbackPort.isEmpty()) playbackPort = "" + (Integer.parseInt(sPort) - 7);
                    cameraControlPort = (String)vecCamAndTime.get(7);
                    if (cameraControlPort.isEmpty()) cameraControlPort = "" + (Integer.parseInt(sPort) - 5);
                    smartSearchPort = (String)vecCamAndTime.get(8);
                    if (smartSearchPort.isEmpty()) smartSearchPort = "" + (Integer.parseInt(sPort) - 3);
                    chatPort = (String)vecCamAndTime.get(9);
                    if (chatPort.isEmpty()) chatPort = "" + (Integer.parseInt(sPort) - 1);
                    if (bAddDVR) {
                    	// The version is checked only when adding a recorder, and an old version
                    	// returns before the time offset is computed.
                    	String sVersion = (String) vecCamAndTime.get(10);
                		if (isOldVersion(sVersion)) {
                			iResult = R.string.messageVersion;
                			httpRequest.abort();
                			return iResult;
                		}
                    }
                    
                    //compute time difference between local device and DVR
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date currenttime = format.parse(strCurrenttime);
                    // Reset first so a reply without a recent time does not keep an offset from an
                    // earlier login.
                    mTimeDifference = 0; //init
                    if (!strDvrRecenttime.isEmpty()) {
                        Date recenttime = format.parse(strDvrRecenttime);
                        // If the current time is 12:00:00 and the recent time is 11:59:30 on the
                        // same day, the offset is -30000 ms.
                        mTimeDifference = recenttime.getTime() - currenttime.getTime();
                    }                    
                    
                } else {
                	// A 200 reply with no cameras counts as a failure; the ports and time offset
                	// keep their earlier values.
                	iResult = R.string.messageNoCameraData;
                    httpRequest.abort();
                }
                
            } else {
            	// 401 means the credentials were rejected; any other status is reported as missing
            	// camera data.
            	if (status == 401) {
            		iResult = R.string.messageUserNameError;
            	} else {
            		iResult = R.string.messageNoCameraData;
            	}
                httpRequest.abort();
            }
        } catch (ConnectTimeoutException connException) {
        	// Caught ahead of IOException, of which it is a subclass, so a connection timeout gets
        	// its own message; a read timeout falls to the IOException clause.
        	iResult = R.string.messageTimeOut;
        } catch (IOException e) {
        	iResult = R.string.messageConnectException;
        } catch (ParseException e) {
        	// Date parse failures land here; the last clause maps every other exception, such as a
        	// port string that Integer.parseInt rejects, to the same message.
        	iResult = R.string.messageNoCameraData;
        } catch (Exception e) {
        	iResult = R.string.messageNoCameraData;
        }
        
        return iResult;
    }

    /**
     * Returns true whenever the recorder answers 200, even if the parsed list was empty and
     * dioList was left as it was. Returns false on any other status and on the caught I/O errors,
     * which are only printed.
     */
    public boolean getDioInfo() {
        boolean b = false;
        String strUrl = "Http://" + sIP + ":" + sPort + "/dio";
        if (sDstPort != null && !sDstPort.isEmpty() && sDstMac != null && !sDstMac.isEmpty()) {
        	// Unlike login, this URL has no other query parameters, so the relay parameters always
        	// start with "?".
        	strUrl += "?dstmac=" + sDstMac + "&dstport=" + sDstPort;
        }
        HttpGet httpRequest = new HttpGet(strUrl);
                
        //set authorization basic base64 encoding
        if (!sUserName.equals("") || !sPassword.equals("")) {
            String encoding = sUserName + ":" + sPassword;
        	encoding = Base64.encode(encoding).trim();	
            httpRequest.addHeader("Authorization", "Basic " + encoding); 
        }       
        
        try {
        	// 设置请求参数
        	BasicHttpParams httpParameters = new BasicHttpParams();
        	HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        	HttpConnectionParams.setSoTimeout(httpParameters, 30000); 

            // Execute the GET request and get the result
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            
            int status = httpResponse.getStatusLine().getStatusCode();
            if (status == 200) {
            	HttpEntity he = httpResponse.getEntity();
            	InputStream is = he.getContent();
                List<Dio> tempList = ParseXml.getDioListFromXml(is); 
                if (tempList != null && !tempList.isEmpty()) {
                	dioList = tempList;
                }
                b = true;
            } else {
                // On a non-200 status the body is not read; the request is aborted instead.
                httpRequest.abort();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b;
    }
    
    /**
     * Returns true when version is empty or lower than 7.10.140. Dots become commas before
     * splitting, so "7.10.140" gives 7, 10 and 140. 8.0.0 and 7.11.0 leave through the first two
     * branches, while 7.10.139 falls through all three and stays old.
     */
    private boolean isOldVersion(String version) {
    	boolean ret = true;
    	if (!version.isEmpty()) {
    		String[] s = version.replace(".", ",").trim().split(",");
    		int v1 = Integer.parseInt(s[0]);
    		int v2 = Integer.parseInt(s[1]);
    		int v3 = Integer.parseInt(s[2]);
    		if (v1 > 7) {
    			ret = false; 
    		} else if (v1 == 7 && v2 > 10) {
    			ret = false; 
    		} else if (v1 == 7 && v2 == 10 && v3 >= 140) {
    			ret = false;
    		}
    	}
    	return ret;
    }
}
