package com.evvavio.common;

/**
 * Class:Camera
 * 
 * Overview:Represent a camera related to a recorder
 */
public class Camera
{
	private boolean _isSubstream = false;		//Whether to the camera has a sub-stream.
	private boolean _isRapidstream = false;		//Whether to the turn substream is in use.
	private boolean _isPos=false;           //Whether pos filter text should be displayed in the live view
	/**
	 * Set by the login threads when this camera's number appears in a DIO's colon-separated camera
	 * list.
	 */
	private boolean _isDio = false;
	
	private String _posMap;           //Pos keyword
	private boolean _isPTZ ;		//Indicate whether is a PTZ camera or not
	/**
	 * Kept as text and matched against DIO camera lists as a whole colon-delimited token, so "1"
	 * does not match "11".
	 */
	private String _number;
	private String _name;
	private boolean _isHeatmap;
	
	public boolean isDio() {
		return _isDio;
	}
	public void setIsDio(boolean isDio) {
		this._isDio = isDio;
	}
	public String getPosMap() {
		return _posMap;
	}
	public void setPosMap(String posMap) {
		this._posMap = posMap;
	}
	public boolean isSubstream() {
		return _isSubstream;
	}
	public void setIsSubstream(boolean isSubstream) {
		this._isSubstream = isSubstream;
	}
	public boolean isRapidstream() {
		return _isRapidstream;
	}
	/**
	 * Marks whether the turn sub-stream is in use; see _isSubstream for whether one exists.
	 */
	public void setIsRapidstream(boolean isRapidstream) {
		this._isRapidstream = isRapidstream;
	}
	public boolean isPos() {
		return _isPos;
	}
	public void setIsPos(boolean isPos) {
		this._isPos = isPos;
	}

	public String getNumber(){
		return this._number;
	}
	public void setNumber(String number){
		this._number=number;
	}
	public String getName(){
		return this._name;
	}
	public void setName(String name){
		this._name=name;
	}
	public boolean isPTZ(){
		return this._isPTZ;
	}
	public void setPTZ(boolean isPTZ){
		this._isPTZ=isPTZ;
	}
	public boolean isHeatmap(){
		return this._isHeatmap;
	}
	public void setHeatmap(boolean isHeatmap){
		this._isHeatmap=isHeatmap;
	}
}
