package com.evvavio.common;

import java.util.HashMap;
import java.util.Vector;

public class ViewGroups {
	private String _name;
	private String _layoutString;
	private HashMap<String, Integer> _liveViewNetInfoMap;
	private Vector<NetInformation> _netInfoVetor;
	
	public ViewGroups () {
		_layoutString = "2,4";
		_liveViewNetInfoMap = null;
		_netInfoVetor = null;
	}

	public Vector<NetInformation> getNetInfoVetor() {
		return _netInfoVetor;
	}

	public void setNetInfoVetor(Vector<NetInformation> _netInfoVetor) {
		this._netInfoVetor = _netInfoVetor;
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
