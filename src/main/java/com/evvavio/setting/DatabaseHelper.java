/*
 * Stores the app's settings, DVR and camera lists, cloud accounts and saved live views in a SQLite
 * database, and moves them between that database and the app's in-memory settings. onCreate builds
 * any missing tables and their default rows, and onUpgrade migrates a version 1 schema.
 * readSettingInfo loads everything at startup. It reads each live view through readNetInfoFromDB,
 * which also collects the cloud and DVR pairs used by those views, so readSettingInfo can refresh
 * those DVRs as its last step. The save and delete methods each write one part back, and
 * saveDvrInfo also renumbers cloudIndex and dvrID values after a delete so stored rows keep
 * matching positions in the in-memory groups.
 */
package com.evvavio.setting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Environment;
import android.widget.TextView;

import com.evvavio.common.Camera;
import com.evvavio.common.CloudDvr;
import com.evvavio.common.NetInformation;
import com.evvavio.common.ViewGroups;
import com.evvavio.common.VigilClientApp;
import com.evvavio.common.VigilDvr;
import com.evvavio.live.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * As a SQLiteOpenHelper, it runs onCreate or onUpgrade during the first getWritableDatabase call,
 * when the file is missing or older than DATABASE_VERSION.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private VigilClientApp _app = null;
	private Context _context = null;
	private static final String DATABASE_NAME = "settinginfo.db";
	/**
	 * When this is raised, the platform calls onUpgrade with the stored version; onUpgrade handles
	 * only the step from 1 to 2.
	 */
	private static final int DATABASE_VERSION = 2;
	/**
	 * Holds "cloudIndex,dvrIndex" strings with no duplicates. readNetInfoFromDB adds to it and
	 * readSettingInfo walks it at the end to refresh each listed DVR.
	 */
	private Vector<String> _cloudDvrIndex = new Vector<String>();
	
	public DatabaseHelper(Context context, String name, CursorFactory factory,
			int version) {
		super(context, name, factory, version);
		_context =context;
	}
	
	/**
	 * Uses the fixed file name and version and keeps the app, whose settings object every read and
	 * save method works on.
	 */
	public DatabaseHelper(VigilClientApp app, Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		_app = app;
		_context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Each table is created only when absent, so running onCreate on a partly built file adds
		// only the missing tables and default rows.
		if (!isExistTable(db, "settingInfo")) {
			db.execSQL("CREATE TABLE settingInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "layoutstring CHAR, autoDisconnect3G INTEGER, autoDisconnectWIFI INTEGER, clearLayout CHAR, "
					+ "showLive CHAR, fullScreen CHAR, showEagleEye CHAR, notSave CHAR, "
					+ "imagePath CHAR, mailUrl CHAR, maxPresetNums INTEGER, imageQuality INTEGER, cloudIndex INTEGER);");
			
	        // Set default path
	        String path = Environment.getExternalStoragePublicDirectory( 
	                Environment.DIRECTORY_DCIM).getPath(); 
	        // The default image folder sits under the public DCIM directory and is created here if
	        // it does not exist yet, so saved images have a target from the first run.
	        path += "/3xLogic";
	        File f = new File(path);
	        if(!f.exists()) {
	        	f.mkdirs();
	        }			
	        
			// This is the only row settingInfo gets; saveSettingInfo and saveCurrentLiveView
			// update it with no where clause.
			ContentValues cv = new ContentValues();
			cv.put("layoutstring", "2,4");
			cv.put("autoDisconnect3G", 1 );
			cv.put("autoDisconnectWIFI", 4);
			cv.put("clearLayout", "0");
			cv.put("showLive", "0");
			cv.put("fullScreen", "1");
			cv.put("showEagleEye", "1");
			cv.put("notSave", "0");
			cv.put("imagePath", path);
			cv.put("mailUrl", "");
			cv.put("maxPresetNums", 99);
			cv.put("imageQuality", 70);
			cv.put("cloudIndex", 1);
			db.insert("settingInfo", null, cv);
		}

		if (!isExistTable(db, "posSettingInfo")) { // Pos Setting.
			// The POS table exists only when the app is not free; readSettingInfo and
			// savePosSettingInfo make the same check before touching it.
			if (!_app.isFree()) {
				db.execSQL("CREATE TABLE posSettingInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "showPosInfoString CHAR, posInfoSeconds INTEGER, dwelltime INTEGER, "
						+ "numberOfLines INTEGER, columnWidth INTEGER, fontSize INTEGER, "
						+ "fontColor INTEGER, showHeader CHAR, showPos CHAR);");
				
				ContentValues cv = new ContentValues();
				cv.put("posInfoSeconds", 2);
				cv.put("dwelltime", 300);
				cv.put("numberOfLines", 10);
				cv.put("columnWidth", 25);
				// getTextSize returns the default TextView text size in pixels; the cast drops the
				// fraction, so 42.5 is stored as 42.
				cv.put("fontSize", (int) new TextView(_context).getTextSize());
				cv.put("fontColor", Color.WHITE);
				cv.put("showHeader", "1");
				cv.put("showPos", "0");
				// Ten semicolon-terminated flags, of which only the first four are set.
				cv.put("showPosInfoString", "1;1;1;1;0;0;0;0;0;0;");				
				db.insert("posSettingInfo", null, cv);
			}
		}
		
		// _id is a plain primary key, not autoincrement, because saveDvrInfo writes each cloud's
		// list position into it.
		if (!isExistTable(db, "cloudInfo")) {
			db.execSQL("CREATE TABLE cloudInfo (_id INTEGER PRIMARY KEY, "
					+ "name CHAR, company CHAR, "
					+ "cloudUser CHAR, cloudPassword CHAR);");
		}
				
		// Rows with viewGroupName '' hold the current live view; every other name belongs to a
		// saved view group.
		if (!isExistTable(db, "liveViewNetInfo")) {
			db.execSQL("CREATE TABLE liveViewNetInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "viewGroupName CHAR, indexKey CHAR, dvrIndex INTEGER, cloudIndex INTEGER, cameraId CHAR, cameraName CHAR, isPtz CHAR, isDio CHAR, substream CHAR, rapaidstream CHAR, pos CHAR, posMap CHAR);");
		}

		if (!isExistTable(db, "dvrInfo")) {
			db.execSQL("CREATE TABLE dvrInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "name CHAR, timeDifference interger, isVigilConnect CHAR, isPos CHAR, cloudIndex INTEGER, dvrID interger, "
					+ "alias CHAR, ip CHAR, port CHAR, dataPort CHAR, livePort CHAR, playbackPort CHAR, cameraControlPort CHAR, smartSearchPort CHAR, chatPort CHAR, "
					+ "dstMac CHAR, dstPort CHAR, userName CHAR, password CHAR);");
		}

		if (!isExistTable(db, "camera")) {
			db.execSQL("CREATE TABLE camera (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "dvrName CHAR, posMap CHAR, name CHAR, number CHAR, ptz CHAR, substream CHAR, rapaidstream CHAR, pos CHAR, isDio CHAR, dvrID interger, cloudIndex INTEGER, heatmap CHAR);");
		}

		if (!isExistTable(db, "viewGroup")) {
			// viewGroupName is the key, so a second group with the same name is not inserted, and
			// SQLiteDatabase.insert returns -1.
			db.execSQL("CREATE TABLE viewGroup (viewGroupName CHAR PRIMARY KEY, layoutstring CHAR);");
		}

	}

	/**
	 * Drops and recreates mytable on each call, so afterwards the table holds only the row passed
	 * in; the database is closed before returning.
	 */
	public void insert(ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();

		db.execSQL("DROP TABLE IF EXISTS mytable;");
		db.execSQL("CREATE TABLE mytable (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, value REAL);");
		db.insert("mytable", null, values);
		db.close();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {		
		// Only the step from version 1 to version 2 is handled; any other pair of versions leaves
		// the schema untouched.
		if (oldVersion == 1 && newVersion == 2 ) {
			// A failing statement skips every statement after it; the exception is only printed,
			// so the steps already run stay applied.
			try {
			db.execSQL("ALTER TABLE settingInfo ADD cloudIndex INTEGER");
			// Existing settings rows get cloudIndex 1, the same value onCreate writes for a new
			// install.
			db.execSQL("UPDATE settingInfo SET cloudIndex = 1" );
			db.execSQL("CREATE TABLE cloudInfo (_id INTEGER PRIMARY KEY, "
					+ "name CHAR, company CHAR, "
					+ "cloudUser CHAR, cloudPassword CHAR);");
			db.execSQL("ALTER TABLE liveViewNetInfo ADD cloudIndex INTEGER");
			db.execSQL("ALTER TABLE liveViewNetInfo ADD substream CHAR");
			db.execSQL("ALTER TABLE liveViewNetInfo ADD rapaidstream CHAR");
			db.execSQL("ALTER TABLE liveViewNetInfo ADD pos CHAR");
			db.execSQL("ALTER TABLE liveViewNetInfo ADD isDio CHAR");
			db.execSQL("ALTER TABLE liveViewNetInfo ADD posMap CHAR");
			db.execSQL("UPDATE liveViewNetInfo SET cloudIndex = 0, posMap = '', posMap = '', isDio = '0', substream = '0', rapaidstream = '0' " );
			db.execSQL("ALTER TABLE dvrInfo ADD cloudIndex INTEGER");
			db.execSQL("ALTER TABLE dvrInfo ADD dvrID INTEGER");
			db.execSQL("ALTER TABLE dvrInfo ADD isPos CHAR");
			db.execSQL("ALTER TABLE dvrInfo ADD dataPort CHAR");
			db.execSQL("ALTER TABLE dvrInfo ADD livePort CHAR");
			db.execSQL("ALTER TABLE dvrInfo ADD playbackPort CHAR");
			db.execSQL("ALTER TABLE dvrInfo ADD cameraControlPort CHAR");
			db.execSQL("ALTER TABLE dvrInfo ADD smartSearchPort CHAR");
			db.execSQL("ALTER TABLE dvrInfo ADD chatPort CHAR");
			// Derives the new ports from the stored base port. For example, port 5000 gives
			// dataPort 4991, livePort 4992, playbackPort 4993, cameraControlPort 4995,
			// smartSearchPort 4997 and chatPort 4999.
			db.execSQL("UPDATE dvrInfo SET cloudIndex = 0, dvrID = 0, isPos = '0', dataPort = port - 9, livePort = port - 8, playbackPort = port - 7, cameraControlPort = port - 5, smartSearchPort = port - 3, chatPort = port - 1");
			db.execSQL("ALTER TABLE camera ADD cloudIndex INTEGER");
			db.execSQL("ALTER TABLE camera ADD dvrID INTEGER");
			db.execSQL("ALTER TABLE camera ADD posMap CHAR");
			db.execSQL("ALTER TABLE camera ADD substream CHAR");
			db.execSQL("ALTER TABLE camera ADD rapaidstream CHAR");
			db.execSQL("ALTER TABLE camera ADD pos CHAR");
			db.execSQL("ALTER TABLE camera ADD isDio CHAR");
			db.execSQL("UPDATE camera SET cloudIndex = 0, dvrID = 0, posMap = '', pos = '0', isDio = '0', substream = '0', rapaidstream = '0' " );
			// A version 1 database may lack the POS table, so it is created with the same defaults
			// onCreate uses.
			if (!isExistTable(db, "posSettingInfo")) { // Pos Setting.
				if (!_app.isFree()) {
					db.execSQL("CREATE TABLE posSettingInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ "showPosInfoString CHAR, posInfoSeconds INTEGER, dwelltime INTEGER, "
							+ "numberOfLines INTEGER, columnWidth INTEGER, fontSize INTEGER, "
							+ "fontColor INTEGER, showHeader CHAR, showPos CHAR);");
					
					ContentValues cv = new ContentValues();
					cv.put("posInfoSeconds", 2);
					cv.put("dwelltime", 300);
					cv.put("numberOfLines", 10);
					cv.put("columnWidth", 25);
					cv.put("fontSize", (int) new TextView(_context).getTextSize());
					cv.put("fontColor", Color.WHITE);
					cv.put("showHeader", "1");
					cv.put("showPos", "0");
					cv.put("showPosInfoString", "1;1;1;1;0;0;0;0;0;0;");				
					db.insert("posSettingInfo", null, cv);
				}
			}
			} catch (SQLException e) {
				e.printStackTrace();				
			}
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {

		super.onOpen(db);

	}

	/**
	 * Returns true when sqlite_master lists a table with the trimmed name. Any exception, such as
	 * a failed query, yields false.
	 */
	private boolean isExistTable(SQLiteDatabase db, String tableName) {
		try {
			boolean isExist = false;
			String sql = "select count(*) as c from Sqlite_master  where type ='table' and name ='"
					+ tableName.trim() + "' ";
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					isExist = true;
				}
			}
			cursor.close();
			return isExist;
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Loads DVR groups, cloud accounts, the current live view, the saved view groups, the general
	 * settings and the POS settings into _app's settings, in that order. The refresh loop at the
	 * end depends on readNetInfoFromDB having filled _cloudDvrIndex during the view reads.
	 */
	public void readSettingInfo(MainActivity activity) {
		int cloudIndex = -1;
		
		SQLiteDatabase db = getWritableDatabase();
		// Sorting by cloudIndex keeps each cloud's rows together, so groups are appended in cloud
		// order and each DVR list is filled in dvrID order.
		Cursor c = db.rawQuery("SELECT * FROM dvrInfo ORDER BY cloudIndex, dvrID", null);
		while (c.moveToNext()) {
			if (cloudIndex != c.getInt(c.getColumnIndex("cloudIndex"))) { // New cloud.
				// Group 0 is kept for local DVRs. If the first row already belongs to a cloud, an
				// empty group is added first; rows with cloudIndex 1, 1, 2 give groups [], [two
				// DVRs], [one DVR].
				if (cloudIndex == -1 && c.getInt(c.getColumnIndex("cloudIndex")) > 0) {
					_app.getSettings().getDvrGroup().add(new ArrayList<VigilDvr>()); // Can not connect Cloud.					
				}
				cloudIndex = c.getInt(c.getColumnIndex("cloudIndex"));
				_app.getSettings().getDvrGroup().add(new ArrayList<VigilDvr>());
			}
			
			VigilDvr dvr = new VigilDvr(_app);
			dvr.setCloudIndex(cloudIndex);
			dvr.setAlias(c.getString(c.getColumnIndex("alias")));
			dvr.setDvrName(c.getString(c.getColumnIndex("name")));
			dvr.setIP(c.getString(c.getColumnIndex("ip")));
			dvr.setPort(c.getString(c.getColumnIndex("port")));
			dvr.setDataPort(c.getString(c.getColumnIndex("dataPort")));
			dvr.setLivePort(c.getString(c.getColumnIndex("livePort")));
			dvr.setPlaybackPort(c.getString(c.getColumnIndex("playbackPort")));
			dvr.setCameraControlPort(c.getString(c.getColumnIndex("cameraControlPort")));
			dvr.setSmartSearchPort(c.getString(c.getColumnIndex("smartSearchPort")));
			dvr.setChatPort(c.getString(c.getColumnIndex("chatPort")));
			dvr.setDstMac(c.getString(c.getColumnIndex("dstMac")));
			dvr.setDstPort(c.getString(c.getColumnIndex("dstPort")));
			dvr.setUserName(c.getString(c.getColumnIndex("userName")));
			dvr.setPassword(c.getString(c.getColumnIndex("password")));
			dvr.setIsVigilConnect("1".equals(c.getString(c.getColumnIndex("isVigilConnect"))));
			dvr.setIsPos("1".equals(c.getString(c.getColumnIndex("isPos"))));
			dvr.setDvrID(c.getInt(c.getColumnIndex("dvrID")));
			dvr.setTimeDifference(c.getLong(c.getColumnIndex("timeDifference")));					

			List<Camera> cameraList = new ArrayList<Camera>();
			// Cameras are joined to their DVR by the cloudIndex and dvrID pair, the same key
			// saveDvrInfo uses when it writes camera rows.
			Cursor c1 = db.rawQuery("SELECT * FROM camera WHERE cloudIndex = ? AND dvrID = ? ",
					new String[]{dvr.getCloudIndex() + "", dvr.getDvrID() + ""});					
			while (c1.moveToNext()) {
				Camera camera = new Camera();		
				camera.setName(c1.getString(c1.getColumnIndex("name")));
				camera.setNumber(c1.getString(c1.getColumnIndex("number")));
				camera.setPosMap(c1.getString(c1.getColumnIndex("posMap")));
				camera.setPTZ("1".equals(c1.getString(c1.getColumnIndex("ptz"))));
				camera.setIsSubstream("1".equals(c1.getString(c1.getColumnIndex("substream"))));
				camera.setIsRapidstream("1".equals(c1.getString(c1.getColumnIndex("rapaidstream"))));
				camera.setIsPos("1".equals(c1.getString(c1.getColumnIndex("pos"))));
				camera.setIsDio("1".equals(c1.getString(c1.getColumnIndex("isDio"))));
				camera.setHeatmap("1".equals(c1.getString(c1.getColumnIndex("heatmap"))));
				cameraList.add(camera);		
			}
			c1.close();
			dvr.setCameraList(cameraList);		
			// getDvrList(cloudIndex) is called after the group for this cloud has been appended
			// above.
			_app.getSettings().getDvrList(cloudIndex).add(dvr);
		}
		
		// With no DVR rows at all, one empty group is still added, so a group 0 always exists.
		if (_app.getSettings().getDvrGroup().isEmpty()) {
			_app.getSettings().getDvrGroup().add(new ArrayList<VigilDvr>()); // Can not connect Cloud.
		}
		c.close();

		// Ordering by _id restores the list order, because saveDvrInfo stores each account's list
		// position as its _id.
		c = db.rawQuery("SELECT * FROM cloudInfo ORDER BY _id", null);
		while (c.moveToNext()) {
			CloudDvr cloudDvr = new CloudDvr();
			cloudDvr.setName(c.getString(c.getColumnIndex("name")));
			cloudDvr.setCompanyName(c.getString(c.getColumnIndex("company")));
			cloudDvr.setUserName(c.getString(c.getColumnIndex("cloudUser")));
			cloudDvr.setPassword(c.getString(c.getColumnIndex("cloudPassword")));


			_app.getSettings().getVigilCloud().add(cloudDvr);
		}
		c.close();
		
		// Read net information from database.
		Vector<Object> vector = readNetInfoFromDB("");
		// Element 0 of the returned vector is the key-to-position map and element 1 the
		// NetInformation vector, so the unchecked casts depend on that order.
		_app.getSettings().setLiveViewNetInfoMap((HashMap<String, Integer>)vector.get(0));
		_app.getSettings().setNetInfoVector((Vector<NetInformation>)vector.get(1));
		// The empty name belongs to the current live view read above, so it is left out here.
		c = db.rawQuery("SELECT * FROM viewGroup WHERE viewGroupName <> ?", new String[]{""});
		while (c.moveToNext()) {
			ViewGroups group = new ViewGroups();
			group.setName(c.getString(c.getColumnIndex("viewGroupName")));
			group.setLayoutString(c.getString(c.getColumnIndex("layoutstring")));
			vector = readNetInfoFromDB(group.getName());
			group.setLiveViewNetInfoMap((HashMap<String, Integer>)vector.get(0));
			group.setNetInfoVector((Vector<NetInformation>)vector.get(1));
			_app.getSettings().addViewGroup(group);
		}
		c.close();

		// settingInfo holds a single row; if it is missing, the in-memory defaults stay as they
		// are.
		c = db.rawQuery("SELECT * FROM settingInfo", null);
		if (c.moveToNext()) {
			_app.getSettings().setCurrentLayout(c.getString(c.getColumnIndex("layoutstring")));
			_app.getSettings().setDisconnectIndex3G(c.getInt(c.getColumnIndex("autoDisconnect3G")));
			_app.getSettings().setDisconnectIndexWIFI(c.getInt(c.getColumnIndex("autoDisconnectWIFI")));
			_app.getSettings().setClearLayout("1".equals(c.getString(c.getColumnIndex("clearLayout"))));
			_app.getSettings().setShowLive("1".equals(c.getString(c.getColumnIndex("showLive"))));
			_app.getSettings().setFullScreen("1".equals(c.getString(c.getColumnIndex("fullScreen"))));
			_app.getSettings().setShowEagleEye("1".equals(c.getString(c.getColumnIndex("showEagleEye"))));
			_app.getSettings().setNotSave("1".equals(c.getString(c.getColumnIndex("notSave"))));
			_app.getSettings().setImagePath(c.getString(c.getColumnIndex("imagePath")));
			_app.getSettings().setMailUrl(c.getString(c.getColumnIndex("mailUrl")));
			_app.getSettings().setMaxPresetNums(c.getInt(c.getColumnIndex("maxPresetNums")));
			_app.getSettings().setImageQuality(c.getInt(c.getColumnIndex("imageQuality")));
			_app.getSettings().setCloudIndex(c.getInt(c.getColumnIndex("cloudIndex")));
		}
		c.close();

		if (!_app.isFree()) {
			c = db.rawQuery("SELECT * FROM posSettingInfo", null);
			if (c.moveToNext()) {
				_app.getSettings().setPosRefreshSeconds(c.getInt(c.getColumnIndex("posInfoSeconds")));
				_app.getSettings().setDwelltime(c.getInt(c.getColumnIndex("dwelltime")));
				_app.getSettings().setNumberOfLines(c.getInt(c.getColumnIndex("numberOfLines")));
				_app.getSettings().setColumnWidth(c.getInt(c.getColumnIndex("columnWidth")));
				_app.getSettings().setFontSize(c.getInt(c.getColumnIndex("fontSize")));
				_app.getSettings().setFontColor(c.getInt(c.getColumnIndex("fontColor")));
				_app.getSettings().setIsShowColumnHeader("1".equals(c.getString(c.getColumnIndex("showHeader"))));
				_app.getSettings().setIsShowPosInfo("1".equals(c.getString(c.getColumnIndex("showPos"))));
				_app.getSettings().setPosShowOrHideFlag(c.getString(c.getColumnIndex("showPosInfoString")));
			}
			c.close();
		}

		// Each stored pair is split at the comma and passed to refreshDvrInfo with false; for
		// example "1,3" refreshes DVR 3 of cloud 1.
		for (int i = 0; i < _cloudDvrIndex.size(); i++) {
			String s[] = _cloudDvrIndex.get(i).trim().split(",");
			cloudIndex = Integer.parseInt(s[0]);
			int dvrIndex = Integer.parseInt(s[1]);
			_app.refreshDvrInfo(cloudIndex, dvrIndex, activity, false);
		}
	}
	
	/**
	 * Builds the two structures of one view from its liveViewNetInfo rows and returns them in a
	 * two-element vector, the map first. It also records in _cloudDvrIndex each DVR that the view
	 * actually uses.
	 */
	private Vector<Object> readNetInfoFromDB(String viewGroupName) {
		Vector<Object> vector = new Vector<Object>();		
		SQLiteDatabase db = getWritableDatabase();
		// Read net information from database.
		Cursor c = db.rawQuery("SELECT * FROM liveViewNetInfo WHERE viewGroupName = ?", new String[]{viewGroupName});
		HashMap<String, Integer> liveViewNetInfoMap = new HashMap<String, Integer>();
		Vector<NetInformation> netInfoVector = new Vector<NetInformation>();
		// index counts rows in cursor order, so each map value is the position of that row's
		// NetInformation in netInfoVector.
		int index = 0;
		while (c.moveToNext()) {
			Camera camera = new Camera();		
			camera.setName(c.getString(c.getColumnIndex("cameraName")));
			camera.setNumber(c.getString(c.getColumnIndex("cameraId")));
			camera.setPosMap(c.getString(c.getColumnIndex("posMap")));
			camera.setPTZ("1".equals(c.getString(c.getColumnIndex("isPtz"))));
			camera.setIsDio("1".equals(c.getString(c.getColumnIndex("isDio"))));
			camera.setIsSubstream("1".equals(c.getString(c.getColumnIndex("substream"))));
			camera.setIsRapidstream("1".equals(c.getString(c.getColumnIndex("rapaidstream"))));
			camera.setIsPos("1".equals(c.getString(c.getColumnIndex("pos"))));
			camera.setIsDio("1".equals(c.getString(c.getColumnIndex("isDio"))));

	        String indexKey = c.getString(c.getColumnIndex("indexKey"));
	        // If two rows share an indexKey, the map keeps the later position while both entries
	        // stay in the vector.
	        liveViewNetInfoMap.put(indexKey, index++);
	
	        NetInformation netInformation = new NetInformation();
	        netInformation.setKey(indexKey);
	        int cloudIndex = c.getInt(c.getColumnIndex("cloudIndex"));
	        int dvrIndex = c.getInt(c.getColumnIndex("dvrIndex"));
	        netInformation.setLiveViewNetInfo(_app, cloudIndex, dvrIndex, camera);
	        // Rows saved as empty slots or cleared by a cloud delete have a null camera name and
	        // number, so they queue no refresh. The indexOf check keeps each pair once across all
	        // views.
	        if (camera.getName() != null && camera.getNumber() != null && _cloudDvrIndex.indexOf(cloudIndex + "," + dvrIndex) < 0) {
	        	_cloudDvrIndex.addElement(cloudIndex + "," + dvrIndex);
	        }
	        netInfoVector.add(netInformation);
		}
		c.close();
		vector.add(liveViewNetInfoMap);
		vector.add(netInfoVector);
		return vector;
	}
	
	/**
	 * When notSave is on, only that flag is stored, plus clearing the current view if clearLayout
	 * is set. Otherwise the stored current view is replaced, not merged, with the in-memory one.
	 */
	public void saveCurrentLiveView() {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();

		if (_app.getSettings().isNotSave()) {
			cv.put("notSave", "1");
			db.update("settingInfo", cv, null, null);
			if (_app.getSettings().isClearLayout()) {
				db.delete("liveViewNetInfo", "viewGroupName = ? ", new String[]{""});
			}
			db.close();
			return;
		}

		// Old rows of the current view are removed first, so a layout that is being cleared ends
		// up empty in the database.
		db.delete("liveViewNetInfo", "viewGroupName = ? ", new String[]{""});
		
		// Save the layout unless it is to be cleared.
		if (!_app.getSettings().isClearLayout()) {
			saveNetInfoFromMap(_app.getSettings().getLiveViewNetInfoMap(), _app.getSettings().getNetInfoVector(), "");
		}
	}
	
	/**
	 * Saves only the last group in the list, so the caller must append the new group before
	 * calling this. Nothing is written when notSave is set.
	 */
	public void addViewGroup() {
		if (!_app.getSettings().isNotSave()) {
			SQLiteDatabase db = getWritableDatabase();
			List<ViewGroups> viewGroups = _app.getSettings().getViewGroups();
			int i = viewGroups.size() - 1;
			// The view rows are written before the viewGroup row. readSettingInfo later finds them
			// again by the same name.
			saveNetInfoFromMap(viewGroups.get(i).getLiveViewNetInfoMap(), viewGroups.get(i).getNetInfoVector(), viewGroups.get(i).getName());
			ContentValues cv = new ContentValues();
			cv.put("viewGroupName", viewGroups.get(i).getName());
			cv.put("layoutstring", viewGroups.get(i).getLayoutString());
			db.insert("viewGroup", null, cv);
			db.close();
		}
	}
	
	/**
	 * which is read from the in-memory list, so this must run before the group is removed from
	 * that list.
	 */
	public void deleteViewGroup(int which) {
		if (!_app.getSettings().isNotSave()) {
			SQLiteDatabase db = getWritableDatabase();
			List<ViewGroups> viewGroups = _app.getSettings().getViewGroups();
			String viewGroupName = viewGroups.get(which).getName();	
			db.delete("liveViewNetInfo", "viewGroupName = ? ", new String[]{viewGroupName});
			db.delete("viewGroup", "viewGroupName = ? ", new String[]{viewGroupName});
			db.close();
		}
	}

	/**
	 * The update has no where clause, so every row of settingInfo, normally the single default
	 * row, receives these values.
	 */
	public void saveSettingInfo() {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();

		// While the layout is to be cleared, the stored layoutstring keeps its previous value.
		if (!_app.getSettings().isClearLayout()) {
			cv.put("layoutstring", _app.getSettings().getCurrentLayout());
		}
		cv.put("autoDisconnect3G", _app.getSettings().getDisconnectIndex3G());
		cv.put("autoDisconnectWIFI", _app.getSettings().getDisconnectIndexWIFI());
		cv.put("notSave", _app.getSettings().isNotSave() ? "1" : "0");
		cv.put("clearLayout", _app.getSettings().isClearLayout() ? "1" : "0");
		cv.put("showLive", _app.getSettings().isShowLive() ? "1" : "0");
		cv.put("fullScreen", _app.getSettings().isFullScreen() ? "1" : "0");
		cv.put("showEagleEye", _app.getSettings().isShowEagleEye() ? "1" : "0");
		cv.put("notSave", _app.getSettings().isNotSave() ? "1" : "0");
		cv.put("imagePath", _app.getSettings().getImagePath());
		cv.put("mailUrl", _app.getSettings().getMailUrl());
		cv.put("maxPresetNums", _app.getSettings().getMaxPresetNums());
		cv.put("imageQuality", _app.getSettings().getImageQuality());
		cv.put("cloudIndex", _app.getSettings().getCloudIndex());
		db.update("settingInfo", cv, null, null);
		db.close();
	}

	/**
	 * Does nothing for the free app, which has no POS table.
	 */
	public void savePosSettingInfo() {
		if (!_app.isFree()) {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues cv = new ContentValues();

			cv.put("posInfoSeconds", _app.getSettings().getPosRefreshSeconds());
			cv.put("dwelltime", _app.getSettings().getDwelltime());
			cv.put("numberOfLines", _app.getSettings().getNumberOfLines());
			cv.put("columnWidth", _app.getSettings().getColumnWidth());
			cv.put("fontSize", _app.getSettings().getFontSize());
			cv.put("fontColor", _app.getSettings().getFontColor());
			cv.put("showHeader", _app.getSettings().isShowColumnHeader() ? "1" : "0");
			cv.put("showPos", _app.getSettings().isShowPosInfo() ? "1" : "0");
			cv.put("showPosInfoString", _app.getSettings().getPosShowOrHideFlagString());

			db.update("posSettingInfo", cv, null, null);
			db.close();
		}
	}

	/**
	 * Removes only the cloud's dvrInfo rows; its camera rows and its cloudInfo row are left as
	 * they are.
	 */
	public void deleteCloudInfo(int cloudIndex) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("dvrInfo", "cloudIndex = ? ", new String[]{cloudIndex + ""});
		db.close();
	}

	/**
	 * With dvrIndex -1, it writes every DVR of the cloud's list; otherwise it writes only the one
	 * at dvrIndex. Camera rows are rewritten after each DVR, and a delete then renumbers the later
	 * rows.
	 */
	public void saveDvrInfo(int mode, int cloudIndex, int dvrIndex) {
		//mode: 0 insert, 1 update, otherwise delete.
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();		
		List<VigilDvr> dvrList = _app.getSettings().getDvrList(cloudIndex);

		// In single-DVR mode the first pass jumps i straight to dvrIndex, and the break further
		// down ends the loop after that one DVR.
		for (int i = 0; i < dvrList.size(); i++) {
			if (dvrIndex != -1) { // Only save one dvr information.
				i = dvrIndex;
			}
			VigilDvr dvr = dvrList.get(i);
			
			// Demo DVRs are never stored. In single-DVR mode the method stops here, while a full
			// pass moves on to the next DVR.
			if (dvr.isDemo()) {
				if (dvrIndex != -1) {
					break;
				}
				continue;
			}

			cv = new ContentValues();
			cv.put("alias", dvr.getAlias());
			cv.put("name", dvr.getDvrName());
			cv.put("ip", dvr.getIP());
			cv.put("port", dvr.getPort());			
			cv.put("dataPort", dvr.getDataPort());
			cv.put("livePort", dvr.getLivePort());
			cv.put("playbackPort", dvr.getPlaybackPort());
			cv.put("cameraControlPort", dvr.getCameraControlPort());
			cv.put("smartSearchPort", dvr.getSmartSearchPort());
			cv.put("chatPort", dvr.getChatPort());
			cv.put("dstMac", dvr.getDstMac());
			cv.put("dstPort", dvr.getDstPort());
			cv.put("userName", dvr.getUserName());
			cv.put("password", dvr.getPassword());
			cv.put("timeDifference", dvr.getTimeDifference());
			cv.put("isVigilConnect", dvr.isVigilConnect() ? "1" : "0");
			cv.put("isPos", dvr.isPos() ? "1" : "0");
			cv.put("dvrID", dvr.getDvrID());
			// The key columns come from the DVR object itself, not from the cloudIndex parameter.
			cv.put("cloudIndex", dvr.getCloudIndex());

			if (mode == 0) { // Insert
				db.insert("dvrInfo", null, cv);				
			} else if (mode == 1) { // Update
				// Rows are found by the cloudIndex and dvrID pair, so an update writes nothing
				// when no row carries that pair.
				db.update("dvrInfo", cv, "cloudIndex = ? AND dvrID = ? ",
						new String[]{dvr.getCloudIndex() + "", dvr.getDvrID() + ""});				
			} else { // Delete
				db.delete("dvrInfo", "cloudIndex = ? AND dvrID = ? ",
						new String[]{dvr.getCloudIndex() + "", dvr.getDvrID() + ""});
				if (dvr.getCloudIndex() == 0 && dvrIndex != -1) { // Only for unconnected DVR in Cloud.				
					// Shifts the higher dvrIDs of local DVRs down by one. For example, deleting
					// dvrID 2 of 0..4 renumbers 3 and 4 to 2 and 3. A delete of the whole list
					// shifts nothing, so each later row is still found by its own dvrID.
					db.execSQL("UPDATE dvrInfo SET dvrID = dvrID - 1 WHERE cloudIndex = 0 AND dvrID > " + dvr.getDvrID()  + ";");
				}
			}					

			// The DVR's camera rows are always cleared. The mode < 2 test in the loop below means
			// they are written again only on insert or update, so a delete leaves none.
			db.delete("camera", "cloudIndex = ? AND dvrID = ? ",
					new String[]{dvr.getCloudIndex() + "", dvr.getDvrID() + ""});
			List<Camera> cameraList = dvr.getCameraList();
			for (int j = 0; mode < 2 && cameraList != null && j < cameraList.size(); j++) {
				Camera camera = cameraList.get(j);
				cv = new ContentValues();
				cv.put("dvrName", dvr.getDvrName());
				cv.put("cloudIndex", dvr.getCloudIndex());
				cv.put("dvrID", dvr.getDvrID());
				cv.put("name", camera.getName());
				cv.put("number", camera.getNumber());
				cv.put("posMap", camera.getPosMap());
				cv.put("ptz", camera.isPTZ() ? "1" : "0");
				cv.put("substream", camera.isSubstream() ? "1" : "0");
				cv.put("rapaidstream", camera.isRapidstream() ? "1" : "0");
				cv.put("pos", camera.isPos() ? "1" : "0");
				cv.put("isDio", camera.isDio() ? "1" : "0");
				cv.put("heatmap", camera.isHeatmap() ? "1" : "0");
				db.insert("camera", null, cv);
			}
			// Ends the loop once the single requested DVR has been handled.
			if (dvrIndex != -1) {
				break;
			}
		}
		
		// A deleted cloud's views are kept empty, as a view without a DVR is saved, so that its index
		// names no other cloud's DVR.
		if ( mode > 1 && cloudIndex > 0) {
			db.execSQL("UPDATE liveViewNetInfo SET dvrIndex = NULL, cloudIndex = NULL, cameraId = NULL, cameraName = NULL, isPtz = NULL, isDio = NULL, "
					+ "substream = NULL, rapaidstream = NULL, pos = NULL, posMap = NULL WHERE cloudIndex = ?", new String[]{ cloudIndex + ""});
		}

		// Deleting a cloud that is neither group 0 nor the last group shifts the higher cloudIndex
		// values in dvrInfo, camera and liveViewNetInfo down by one, so they keep matching group
		// positions. For example, deleting cloud 2 of groups 0..4 moves 3 and 4 to 2 and 3.
		if ( mode > 1 && cloudIndex > 0 && cloudIndex < _app.getSettings().getDvrGroup().size() - 1) { // Delete a Cloud : not last one.
			db.execSQL("UPDATE dvrInfo SET cloudIndex = cloudIndex - 1 WHERE cloudIndex > ?", new String[]{ cloudIndex + ""});
			db.execSQL("UPDATE camera SET cloudIndex = cloudIndex - 1 WHERE cloudIndex > ?", new String[]{ cloudIndex + ""});
			db.execSQL("UPDATE liveViewNetInfo SET cloudIndex = cloudIndex - 1 WHERE cloudIndex > ?", new String[]{ cloudIndex + ""});
		}
		
		// For example, deleting local DVR 1 turns camera rows with dvrID 2 and 3 into 1 and 2,
		// matching the dvrInfo renumbering done above.
		if ( mode > 1 && cloudIndex == 0  && dvrIndex < _app.getSettings().getDvrList(0).size() - 1) { // Delete a DVR : not last one; the later DVRs' camera rows follow their dvrInfo rows.
			db.execSQL("UPDATE camera SET dvrID = dvrID - 1 WHERE cloudIndex = 0 AND dvrID > ?", new String[]{ dvrIndex + ""});
		}		

		// For any cloud group, the whole cloudInfo table is rewritten from the in-memory account
		// list, with each list position used as _id.
		if (cloudIndex != 0) {
			db.delete("cloudInfo", null, null);
			List<CloudDvr> list = _app.getSettings().getVigilCloud();
			for (int i = 0; i < list.size(); i++) {
				CloudDvr cloudDvr = list.get(i);
				ContentValues cv2 = new ContentValues();
				cv2.put("_id", i);
				cv2.put("name", cloudDvr.getName());
				cv2.put("company", cloudDvr.getCompanyName());
				cv2.put("cloudUser", cloudDvr.getUserName());
				cv2.put("cloudPassword", cloudDvr.getPassword());
				db.insert("cloudInfo", null, cv2);
			}
			// Both exits close the database; this branch returns early only because the cloudInfo
			// rewrite comes first.
			db.close();
			return;
		}		
		db.close();
	}
	
	/**
	 * Keys are sorted through _app.getNewSortedArray before inserting, so rows are stored in
	 * sorted key order and readNetInfoFromDB rebuilds map positions in that order. Every map value
	 * must be a valid index into netInfoVector.
	 */
	private void saveNetInfoFromMap(HashMap<String, Integer> map, Vector<NetInformation> netInfoVector, String viewGroupName) {
		String[] key = null;
		SQLiteDatabase db = getWritableDatabase();
		
		// The keys are copied into an array so _app.getNewSortedArray can order them before the
		// rows are written.
		Set<String> set = map.keySet();
		key = new String[set.size()];
		int j = 0;
		for (Iterator<String> it = set.iterator(); it.hasNext();) {
			key[j++] = it.next();
        }
		String sortedKey[] = _app.getNewSortedArray(key);
		for (int i = 0; i < sortedKey.length; i++) {
			// Each map value picks the matching entry from netInfoVector; the Integer is unboxed
			// when passed to get.
			NetInformation netInformation = netInfoVector.get(map.get(sortedKey[i]));
			VigilDvr dvr = null;
			// With no NetInformation or no DVR, the row keeps only the group name and key.
			// readNetInfoFromDB reads it back as an empty slot that queues no refresh.
			if (netInformation != null) {
				dvr = netInformation.getDvr();
			}
			ContentValues cv = new ContentValues();
			cv.put("viewGroupName", viewGroupName);
			cv.put("indexKey", sortedKey[i]);
			if (dvr != null) {
				cv.put("cloudIndex", dvr.getCloudIndex());
				cv.put("dvrIndex", dvr.getDvrID());
				Camera camera = netInformation.getCamera();
				if (camera != null) {
					cv.put("cameraName", camera.getName());
					cv.put("posMap", camera.getPosMap());
					cv.put("cameraId", camera.getNumber());
					cv.put("isPtz", camera.isPTZ() ? "1" : "0");
					cv.put("isDio", camera.isDio() ? "1" : "0");
					cv.put("substream", camera.isSubstream() ? "1" : "0");
					cv.put("rapaidstream", camera.isRapidstream() ? "1" : "0");
					cv.put("pos", camera.isPos() ? "1" : "0");
				}
			}
			// The database is not closed here; addViewGroup closes it after its own insert.
			db.insert("liveViewNetInfo", null, cv);
		}
	}
}
