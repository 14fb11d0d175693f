/*
 * Background thread that logs one recorder in and, when the app is not free, fetches its DIO list
 * to flag cameras. It then either appends the recorder to the stored list or replaces it there,
 * and reports through the handler. The message obj is "OK", "NG", or a string resource id written
 * as a string. On success, what packs the position as cloudIndex*1000+dvrIndex. isInvalid checks,
 * for an update, that the indices still point at this recorder, since the stored lists can change
 * while the thread runs.
 */
package com.evvavio.common;

import android.os.Handler;
import android.os.Message;

import com.evvavio.vigilclientview.R;

import java.util.List;

/**
 * Class:LoginDvrServerThread
 * 
 * Overview:Login recorder and fill the cameras information on the UI
 */
public class LoginDvrServerThread extends Thread
{
	private VigilClientApp _app = null;
	private VigilDvr _vigilDvr = null;
	private Handler _hMainHandler = null;
	private int _cloudIndex = 0;
	private int _dvrIndex = 0;
	private boolean _isAddDvr = false;
	/**
	 * When set, login is skipped and the camera list already held by the recorder is used for the
	 * DIO step.
	 */
	private boolean _isGetDioOnly = false;
	
	public LoginDvrServerThread(VigilClientApp app, VigilDvr vigilDvr, Handler handler, 
			int cloudIndex, int dvrIndex, boolean isAddDvr, boolean isGetDioOnly)
	{
		_app = app;
		_vigilDvr = vigilDvr;
		_hMainHandler = handler;
		_cloudIndex = cloudIndex;
		_dvrIndex = dvrIndex;
		_isAddDvr = isAddDvr;
		_isGetDioOnly = isGetDioOnly;
	}
	
	@Override
	public void run()
	{
		_app._refreshingDvrCount ++;
		Message toMain = new Message();
		int ret = 0;
		if (!_isGetDioOnly)
		{
			if(_vigilDvr.isVigilConnect())
			{
				String[] ipPort = _app.getVigilDvrIpPort(_vigilDvr.getAlias());//ip, port, dst mac, dst port
				if(ipPort[0] == null || ipPort[1] == null 
						|| ipPort[0].isEmpty() || ipPort[1].isEmpty() || isInvalid())//check ip&port
				{
					// The resource id is sent as text, so the receiver has to parse it back to an
					// int.
					toMain.obj = String.valueOf(R.string.messageNoVigilConnect);
					_hMainHandler.sendMessage(toMain);
					return;
				}
				_vigilDvr.setIP(ipPort[0]);
				_vigilDvr.setPort(ipPort[1]);
				_vigilDvr.setDstMac(ipPort[2]);
				_vigilDvr.setDstPort(ipPort[3]);
			}

			ret = _vigilDvr.login(_isAddDvr);
			// The version message counts as success and carries on. Any other nonzero result is
			// reported as is. An update whose target is no longer valid is also stopped here, even
			// with ret 0, which sends "0".
			if (ret != R.string.messageVersion && (ret != 0 || isInvalid()))
			{
				toMain.obj = String.valueOf(ret);
				_hMainHandler.sendMessage(toMain);
				return;
			}
			List<Camera> cameraList = _vigilDvr.getCameraList();
			if(cameraList == null || cameraList.isEmpty())//Login failed
			{
				toMain.obj = "NG";
				_hMainHandler.sendMessage(toMain);
				return;
			}
		}

		if(!_app.isFree())
		{
			List<Camera> cameraList = _vigilDvr.getCameraList();
			// Repeated here because with _isGetDioOnly the earlier camera-list check never ran.
			if(cameraList == null || cameraList.isEmpty())//Login failed
			{
				toMain.obj = "NG";
				_hMainHandler.sendMessage(toMain);
				return;
			}
			if(!_vigilDvr.getDioInfo() || isInvalid())
			{
				toMain.obj = "NG";
				_hMainHandler.sendMessage(toMain);
				return;
			}

			List<Dio> dioList = _vigilDvr.getDioList();

			for (int j = 0; cameraList != null && j < cameraList.size(); j ++)
			{
				Camera camera = cameraList.get(j);
				for (int i = 0; dioList != null && i < dioList.size(); i ++)
				{
					// Same colon-wrapped whole-number match as in LoginCloudThread: camera "12"
					// matches DIO cameras "1:12" but not "112".
					if (camera.getNumber() != null && (":" + dioList.get(i).getCameras() + ":").contains(":" + camera.getNumber() + ":"))
					{
						camera.setIsDio(true);
						break;
					}
				}
			}
		}

		if(_isAddDvr)
		{
			if(_vigilDvr.isDemo())
			{
				// A demo recorder is added to list 0 only when that list is empty.
				if(_app.getSettings().getDvrList(0).size()==0)
				{
					_app.getSettings().getDvrList(0).add(_vigilDvr);
				}
			}
			else
			{
				_app.getSettings().getDvrList(_cloudIndex).add(_vigilDvr);
			}
			// A newly added recorder takes the last index of the cloud's list.
			_dvrIndex = _app.getSettings().getDvrList(_cloudIndex).size() - 1;
		}
		else
		{
			// An update whose target moved is not written, but "OK" is still sent below.
			if(!isInvalid())
			{
				_app.getSettings().getDvrList(_cloudIndex).set(_dvrIndex, _vigilDvr);
			}
		}
		toMain.obj = "OK";
		// For example, cloud 2 and recorder 5 give 2005; decoding with /1000 and %1000 works only
		// while the recorder index stays below 1000.
		toMain.what = _cloudIndex*1000+_dvrIndex;
		if (ret == R.string.messageVersion)
		{
            // The version message replaces "OK", but what still holds the packed position.
            toMain.obj = String.valueOf(R.string.messageVersion);
        }

        _hMainHandler.sendMessage(toMain);
	}
	
	/**
	 * Always false when adding. For an update it is true if either index is out of range, or if
	 * the recorder's own cloud index or ID no longer equal the indices this thread was given.
	 */
	private boolean isInvalid()
	{
		boolean bRet = false;
		if(!_isAddDvr)
		{
			if(_cloudIndex>=_app.getSettings().getDvrGroup().size())
			{
				bRet = true;
			}
			else if(_dvrIndex>=_app.getSettings().getDvrList(_cloudIndex).size())
			{
				bRet = true;
			}
			else if(_cloudIndex < 0 || _dvrIndex < 0)
			{
				bRet = true;
			}
			else if(_vigilDvr.getCloudIndex() != _cloudIndex)
			{
				bRet = true;
			}
			else if(_vigilDvr.getDvrID() != _dvrIndex)
			{
				bRet = true;
			}
		}
		return bRet;
	}
}
