/*
 * Holds a key plus the camera, cloud index and recorder index for one live view. It resolves the
 * recorder object from the app settings only when both indices point at a stored recorder. Indices
 * start at -1 and the recorder at null until set.
 */
package com.evvavio.common;

/**
 * Class:NetInformation
 * 
 * Overview:Network information
 */

public class NetInformation
{
	private String _key;
	private Camera _camera;
	private VigilDvr _vigilServer = null;
	private int _cloudIndex = -1;
	private int _dvrIndex = -1;
	
	public String getKey(){
		return _key;
	}
	public void setKey(String key){
		_key = key;
	}
	public Camera getCamera()
	{
		return _camera;
	}
	
	public VigilDvr getDvr()
	{
		return _vigilServer;
	}

	public void setLiveViewNetInfo(VigilClientApp app, int cloudIndex, int dvrIndex, Camera camera)
	{
		_cloudIndex = cloudIndex;
		_dvrIndex = dvrIndex;
		_camera = camera;
		// The indices and camera are stored even when out of range. In that case the recorder
		// keeps its earlier value; for example, recorder index 3 with two stored recorders returns
		// here.
		if (cloudIndex < 0 || cloudIndex >= app.getSettings().getDvrGroup().size() || dvrIndex >= app.getSettings().getDvrList(cloudIndex).size() || dvrIndex < 0)
		{
			return;
		}
		_vigilServer = app.getSettings().getDvrList(cloudIndex).get(dvrIndex);
	}
	
	public int getCloudIndex()
	{
		return _cloudIndex;
	}
	
	public int getDvrIndex()
	{
		return _dvrIndex;
	}
}
