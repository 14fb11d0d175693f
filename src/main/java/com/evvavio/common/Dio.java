/*
 * Plain holder of one digital output: each getter returns what its setter last stored, the strings
 * start null and the enabled flag false until set.
 */
package com.evvavio.common;

/**
 * One digital output of a DVR, as listed by /dio.
 */
public class Dio
{
	private String _number;
	private String _name;
	private String _cameras;	// colon-separated camera numbers
	private boolean _enabled;

	public String getNumber()
	{
		return _number;
	}

	public void setNumber(String number)
	{
		this._number = number;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		this._name = name;
	}

	public String getCameras()
	{
		return _cameras;
	}

	/**
	 * Stored as given; the colon-separated form is neither checked nor split here.
	 */
	public void setCameras(String cameras)
	{
		this._cameras = cameras;
	}

	public boolean isEnabled()
	{
		return _enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this._enabled = enabled;
	}
}
