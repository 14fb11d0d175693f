/*
 * Opens a TCP connection to a video server on a background thread, sends a fixed 34-byte binary
 * request for one camera, then reads a stream of tagged packets. For each SYNC frame it skips the
 * image payload, decodes the frame's OLE-style timestamp and posts it to the caller's Handler as a
 * formatted string with what set to 0. Multi-byte values on the wire are little-endian, and the
 * helper methods build and decode them. The constructor only stores settings; show264Image starts
 * the work.
 */
package com.evvavio.socket;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.evvavio.common.VigilClientApp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SimpleSocket extends Socket {
	private VigilClientApp _app = null;

	private String	_host = "";
	private int		_port = 0;
	private String	_cameraNum = "";
	private boolean	_isSub = false;
	private boolean	_isRapid = false;
	private Handler _handler = null;

	public SimpleSocket(VigilClientApp app, String ip, String port, String cameraNum, boolean isSub, boolean isRapid, Handler handler) {
		_app = app;
		
		_host = ip;
		// The port must be a decimal string, or NumberFormatException is thrown here, before any
		// thread starts.
		_port = Integer.parseInt(port);
		_cameraNum = cameraNum;
		_isSub = isSub;
		_isRapid = isRapid;
		_handler = handler;
	}

	/**
	 * Each call starts a separate thread with its own connection and returns at once, so results
	 * arrive only through _handler.
	 */
	public void show264Image() {
		final  SocketThread  socketThread = new SocketThread("SocketThread");
        socketThread.start();
	}

	class SocketThread extends HandlerThread {
		private Socket socket = null;

		public SocketThread(String name) {
			super(name);
		}

		/**
		 * Overriding run without calling super means this thread does the socket work directly
		 * instead of running a message loop. Any exception is printed and the finally block closes
		 * the socket; this includes a non-numeric camera number in getRequestBuffer.
		 */
		@Override
		public void run() {
			try {
				socket = new Socket(_host, _port);

				if (socket.isConnected()) {

					byte[] listBuff = getRequestBuffer();

					DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
					dos.write(listBuff);

					DataInputStream is = new DataInputStream(socket.getInputStream());

					// Each packet starts with a 4-byte ASCII tag. The loop runs until
					// _app._isRunThread is cleared, and only rechecks it after a tag has been
					// read. Every field is read whole, however the network splits it; the end of
					// the stream throws EOFException, which ends the thread and closes the socket.
					do {
						listBuff = new byte[4];

						is.readFully(listBuff, 0, 4);

						if (compareCharString(listBuff, "SYNC")) {
							listBuff = new byte[40];

							// The 40-byte SYNC header holds the payload length at offset 0 and a
							// timestamp double at offset 12. Its byte at offset 32 says whether a
							// 396-byte trailer follows the payload.
							is.readFully(listBuff, 0, 40);
							int nImageSize = getImageSize(listBuff, 0);

							if (nImageSize > 0) {
								// The payload is consumed even though it is unused, so that the
								// next read lands on the next tag.
								discardBytes(is, nImageSize);

								double inTime = byteToDouble(listBuff, 12);
								String oleTime = getTimeStamp(inTime);

								Message msg = new Message();
								msg.what = 0;
								msg.obj = oleTime;
								_handler.sendMessage(msg);

								if (listBuff[32] != 0) {
									byte[] trailer = new byte[396];
									is.readFully(trailer, 0, 396);
								}
							}
						} else if (compareCharString(listBuff, "NOSN")) {
							// 서버의 전송버퍼의 이전프레임을 버린다.
						} else if (compareCharString(listBuff, "HTBT")) {
							// HeartBeat
						} else if (compareCharString(listBuff, "STOP")) {
							// 동영상 끝에만 와야하는 정보여서 완료
						}

					} while (_app._isRunThread);
					dos.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	
	public static byte[] getBytesFromObject(Serializable obj) throws Exception {
		if (obj == null) {
			return null;
		}
		
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bo);
		oos.writeObject(obj);
		return bo.toByteArray();
	}

	private byte[] getRequestBuffer() {
		// Request buffer
		byte[] requestData = new byte[34];
		
		// header		[[0000000020]]
		requestData[0] = '[';
		requestData[1] = '[';
		requestData[2] = '0';
		requestData[3] = '0';
		requestData[4] = '0';
		requestData[5] = '0';
		requestData[6] = '0';
		requestData[7] = '0';
		requestData[8] = '0';
		requestData[9] = '0';
		requestData[10] = '2';
		requestData[11] = '0';
		requestData[12] = ']';
		requestData[13] = ']';
		
		//카메라번호 nCameraID
		int val = 0;
		
		// Camera IDs on the wire start at 0, and sub streams are offset by 100. For example,
		// camera "3" with _isSub gives 2 + 100 = 102, sent as bytes 0x66, 0x00.
		val = Integer.parseInt(_cameraNum)-1;

		if(_isSub) {
			val += 100;
		}
		
		requestData[14] = (byte)(val & 0x00ff);	//시작번호 : 0
		requestData[15] = (byte)((val >> 8) & 0x00ff);
		//transMB
		requestData[16] = 0x00;
		//디스플레이용 ECO_MONITOR,녹화용 ECHO_COMPATIBLE
		requestData[17] = 0x00;
		//[초당 전송프레임수]
		val = 50;
		requestData[18] = (byte)(val & 0x00ff);
		requestData[19] = (byte)((val >> 8) & 0x00ff);
		//[비디오녹화] 0x00:현재화면,0x01~0x0A : 현재 시간으로 부터 10분전까지
		requestData[20] = 0x00;
		requestData[21] = 0x00;
		requestData[22] = 0x00;
		requestData[23] = 0x00;
		requestData[24] = 0x00;
		requestData[25] = 0x00;
		//flag 정보
		//[음성]보내기 리치인포를 받기사운드받기를 요청
		//32 bit 최상위 비트 음성 요청
		//하위 16 bit 사용 0x00000100
		val = 0x80000100;
		// Rapid mode adds 5 to the flag, so 0x80000105 goes out as bytes 0x05, 0x01, 0x00, 0x80.
		if(_isRapid) {
			int val2 = val + 0x00000005;
			requestData[26] = (byte)(val2 & 0x00ff);
			requestData[27] = (byte)((val2 >> 8) & 0x00ff);
			requestData[28] = (byte)((val2 >> 16) & 0x00ff);
			requestData[29] = (byte)((val2 >> 24) & 0x00ff);
		} else {
			requestData[26] = (byte)(val & 0x00ff);
			requestData[27] = (byte)((val >> 8) & 0x00ff);
			requestData[28] = (byte)((val >> 16) & 0x00ff);
			requestData[29] = (byte)((val >> 24) & 0x00ff);
		}
		
		val = 0;
		//버퍼 Delay 요청 millisecond
		requestData[30] = (byte)(val & 0x00ff);
		requestData[31] = (byte)((val >> 8) & 0x00ff);
		//reserved
		requestData[32] = 0;
		requestData[33] = 0;

		return requestData;
	}

	private void discardBytes(InputStream is, int count) throws IOException {
		// Reads and drops count bytes in chunks of at most 8192. If the stream ends early it stops
		// without error, and the next readFully then fails with EOFException.
		byte[] buffer = new byte[Math.min(count, 8192)];
		int remaining = count;
		while (remaining > 0) {
			int n = is.read(buffer, 0, Math.min(remaining, buffer.length));
			if (n < 0)
				break;
			remaining -= n;
		}
	}

	private boolean compareCharString(byte[] values, String strValues) {
		// Matches only when the lengths are equal and each byte equals the char code at the same
		// index, so it suits ASCII tags only.
		if (values.length == strValues.length()) {
			for (int i = 0; i < values.length; i++) {
				if (values[i] != strValues.charAt(i))
					return false;
			}
			return true;
		}
		return false;
	}

	//이미지 사이즈 확인
	private int getImageSize(byte[] data, int offset) {
		// Bytes 00 10 00 00 give 0x1000 = 4096. A set high bit in the last byte makes the result
		// negative, which the caller treats as no image.
		int int1 = getFullByte(data[offset + 0]);
		int int2 = (getFullByte(data[offset + 1])) << 8;
		int int3 = (getFullByte(data[offset + 2])) << 16;
		int int4 = (getFullByte(data[offset + 3])) << 24;

		return int1 + int2 + int3 + int4;
	}

	//바이트를 INT로 변환
	private int getFullByte(final byte aByte) {
		// Returns the unsigned value 0 to 255, so shifted bytes do not sign-extend.
		return (aByte > 0) ? aByte : (aByte & 0xff);
	}

	//바이트를 DOUBLE로 변환
	private double byteToDouble(byte[] input, int offset) {
		// Builds the 64-bit pattern least significant byte first and reinterprets it as an IEEE
		// 754 double.
		long result = 0;
		for (int i = offset; i < offset + 8; i++) {
			result |= ((long) getFullByte(input[i])) << ((i - offset) * 8);
		}
		return Double.longBitsToDouble(result);
	}

	@SuppressLint("SimpleDateFormat")
	private String getTimeStamp(double inTime) {
		// The input counts whole days since 1899-12-30 plus a fraction of a day; this base is
		// parsed in the default time zone.
		String oleTime = "1899-12-30 00:00:00";
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date oDate = null;
		try {
		    oDate = format.parse( oleTime );
		} catch ( ParseException ex ) {
		} catch (Exception ex) { 
	    }

		Calendar cal = Calendar.getInstance();
		cal.setTime(oDate);
		
		cal.add(Calendar.DATE, (int)inTime); 

		// For 45000.75, 45000 days are added, then nTime = 0.75 * 24 = 18.0, giving 18 hours, 1080
		// % 60 = 0 minutes and 0 seconds. Each int cast truncates, so part of a second can be
		// lost.
		double nTime = (inTime-(int)inTime) * 24;
		int nHour = (int)nTime;
		cal.add(Calendar.HOUR,  nHour);
		
		int nMinute = (int)(nTime * 60) % 60;
		cal.add(Calendar.MINUTE, nMinute);
		
		int nSecond = (int)(nTime * 60 * 60) % 60;
		cal.add(Calendar.SECOND, nSecond);
		
		Date currentTime = cal.getTime();
		// Each %t conversion takes its own argument, hence currentTime six times; the output has
		// the form yyyy-MM-dd HH:mm:ss.
		String timeStamp = String.format("%tY-%tm-%td %tH:%tM:%tS", currentTime,
			    currentTime, currentTime,
			    currentTime,
			    currentTime, currentTime
			    );
			

		return timeStamp;
	}
	
}
