/*
 * Holds one named view group: a layout string that defaults to "2,4", plus a map from String keys
 * to Integer values and a vector of NetInformation, both null until set. The class only stores the
 * references it is given, and its getters return those same objects.
 */
package com.evvavio.common;

import java.util.HashMap;
import java.util.Vector;

public class ViewGroups {
	private String _name;
	private String _layoutString;
	private HashMap<String, Integer> _liveViewNetInfoMap;
	private Vector<NetInformation> _netInfoVector;
	
	/**
	 * The name also starts null, so callers must set it before relying on it.
	 */
	public ViewGroups () {
		_layoutString = "2,4";
		_liveViewNetInfoMap = null;
		_netInfoVector = null;
	}

	public Vector<NetInformation> getNetInfoVector() {
		return _netInfoVector;
	}

	public void setNetInfoVector(Vector<NetInformation> netInfoVector) {
		this._netInfoVector = netInfoVector;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		this._name = name;
	}

	public String getLayoutString() {
		return _layoutString;
	}

	public void setLayoutString(String layoutString) {
		this._layoutString = layoutString;
	}

	public HashMap<String, Integer> getLiveViewNetInfoMap() {
		return _liveViewNetInfoMap;
	}

	public void setLiveViewNetInfoMap(
			HashMap<String, Integer> liveViewNetInfoMap) {
		this._liveViewNetInfoMap = liveViewNetInfoMap;
	}

}
