/*
 * Plain mutable holder of one cloud account: each getter returns what its matching setter last
 * stored, and every field stays null until set, with no check for empty or repeated values.
 */
package com.evvavio.common;

/**
 * One cloud account: its display name and the credentials sent to the cloud server.
 */
public class CloudDvr
{
	private String _name;
	private String _companyName;
	private String _userName;
	private String _password;

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		this._name = name;
	}

	public String getCompanyName()
	{
		return _companyName;
	}

	public void setCompanyName(String companyName)
	{
		this._companyName = companyName;
	}

	public String getUserName()
	{
		return _userName;
	}

	public void setUserName(String userName)
	{
		this._userName = userName;
	}

	public String getPassword()
	{
		return _password;
	}

	public void setPassword(String password)
	{
		this._password = password;
	}
}
