package com.evvavio.socket;

import java.io.Serializable;

/**
 * Defaults match the fields getRequestBuffer writes byte by byte; dwFlag 0x80000100 sets the top
 * bit plus 0x100 in the low 16 bits.
 */
public class LiveParam implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public String header = "[[0000000020]]";
	public short cameraNum = 2;				//카메라 번호 0x0001~0x0010(1~16)
	public byte mode = 0x00;				//0x00:demon,0x01:현재화면,0x02:계속녹화
	public byte transMB = 0x00;				//디스플레이용 ECO_MONITOR,녹화용 ECHO_COMPATIBLE
	public int FPS = 50;               		//0x0001~:live FPS(1~60)Echo Mode 0x0000:최대값
	public int bRecording = 0x00000000;  	//0x00:현재화면,0x01~0x0A : 현재 시간으로 부터 10분전까지
	public int dwFlag = 0x80000100;   		//flag 정보 받기:0x80000000 보내기:0x40000000
	public short bufferInMillis = 0x0000;  	// Decoded Frame Queue Size, if 0 then Default Settings
	public short reserve = 0x0000;  		// Reserved , 0x0000


}
