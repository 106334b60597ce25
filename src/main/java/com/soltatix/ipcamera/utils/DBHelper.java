/*
 * Keeps camera records in a SQLite database through SQLiteOpenHelper. The local camera table holds
 * connection details, and the remote camera table holds only name, stream and alarm. Records go in
 * and come out as maps keyed by column name, and every value is read back as a string. Each data
 * method opens the database, runs one query or write, and closes it before returning, so no
 * connection is kept between calls. The schema is built in onCreate, and a version change drops
 * both tables and builds them again.
 */
package com.soltatix.ipcamera.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBHelper extends SQLiteOpenHelper {
    
    /**
     * A null cursor factory makes queries use the default cursor.
     */
    public DBHelper(Context context) {
    	super(context, Const.DATABASE_NAME, null, Const.DATABASE_VERSION);
    }

	@Override
	public void onCreate(SQLiteDatabase sdb) {
		// Port is stored as text like every other column. AUTOINCREMENT stops SQLite from reusing
		// the ids of deleted rows.
		String sql=" CREATE TABLE IF NOT EXISTS "+ Const.LOCAL_CAMERA_TABLE_NAME +" (id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+									"name VARCHAR, "
				+									"domain VARCHAR, "
				+									"port VARCHAR, "
				+									"user VARCHAR, "
				+									"pwd VARCHAR, "
				+									"stream VARCHAR, "
				+									"alarm VARCHAR); ";
		// IF NOT EXISTS keeps a repeated call from failing when the table is already there.
		sdb.execSQL(sql);
		
		// On insert, ids for this table are supplied by the caller rather than generated.
		sql=" CREATE TABLE IF NOT EXISTS "+ Const.REMOTE_CAMERA_TABLE_NAME +" (id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+									"name VARCHAR, "
				+									"stream VARCHAR, "
				+									"alarm VARCHAR); ";
		sdb.execSQL(sql);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase sdb, int oldVersion, int newVersion) {
		// oldVersion and newVersion are ignored, so any version change discards all stored cameras
		// without migrating them.
		String sql=" DROP TABLE IF EXISTS "+ Const.LOCAL_CAMERA_TABLE_NAME;
		sdb.execSQL(sql);
		sql=" DROP TABLE IF EXISTS "+ Const.REMOTE_CAMERA_TABLE_NAME;
		sdb.execSQL(sql);
		this.onCreate(sdb);
	}

	//get all local cameras
	public List<Map<String,Object>> getLocalCameras(){
		// An empty table gives an empty list, never null.
		List<Map<String,Object>> cameraList=new ArrayList<Map<String,Object>>();
		
		SQLiteDatabase db=getReadableDatabase();
		// All null arguments select every column and every row, with no ORDER BY, so row order is
		// not fixed.
		Cursor cursor = db.query(Const.LOCAL_CAMERA_TABLE_NAME, null, null, null, null, null, null);
		while(cursor.moveToNext()){
			Map<String,Object> item=new HashMap<String,Object>();
			// Values are read with getString, so id comes back as text such as "3", and a NULL
			// column gives a null map value.
			item.put("id",cursor.getString(cursor.getColumnIndex("id")));
			item.put("name",cursor.getString(cursor.getColumnIndex("name")));
			item.put("domain",cursor.getString(cursor.getColumnIndex("domain")));
			item.put("port",cursor.getString(cursor.getColumnIndex("port")));
			item.put("user",cursor.getString(cursor.getColumnIndex("user")));
			item.put("pwd",cursor.getString(cursor.getColumnIndex("pwd")));
			item.put("stream",cursor.getString(cursor.getColumnIndex("stream")));
			item.put("alarm",cursor.getString(cursor.getColumnIndex("alarm")));
			
			cameraList.add(item);
		}
		cursor.close();
		db.close();
		return cameraList;
	}
	
	//insert local camera
	public long insertLocalCamera(Map<String,Object> param){		
		// Each of the seven keys must be present and non-null, or toString throws
		// NullPointerException. For example, an Integer port of 554 is stored as "554".
		long res;
		SQLiteDatabase db=getWritableDatabase();
		ContentValues cv=new ContentValues();
		cv.put("name", param.get("name").toString());
		cv.put("domain", param.get("domain").toString());
		cv.put("port", param.get("port").toString());
		cv.put("user", param.get("user").toString());
		cv.put("pwd", param.get("pwd").toString());
		cv.put("stream", param.get("stream").toString());
		cv.put("alarm", param.get("alarm").toString());
		
		// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
		res = db.insert(Const.LOCAL_CAMERA_TABLE_NAME, null, cv);
		db.close();
		return res;
	}
	
	//delete local camera
	public void deleteLocalCamera(String id){
		SQLiteDatabase db=getWritableDatabase();
		String where = " id = ? ";
		String[] whereValue = { id };
		// If no row matches, nothing is deleted and no error is raised.
		db.delete(Const.LOCAL_CAMERA_TABLE_NAME, where, whereValue);
		db.close();
	}
	
	//update local camera by id
	public void updateLocalCamera(Map<String,Object> param){
		SQLiteDatabase db=getWritableDatabase();
		String where = " id = ? ";
		// The map must contain "id". If no row has that id, nothing is changed.
		String[] whereValue = { param.get("id").toString() };
		ContentValues cv=new ContentValues();
		cv.put("name", param.get("name").toString());
		cv.put("domain", param.get("domain").toString());
		cv.put("port", param.get("port").toString());
		cv.put("user", param.get("user").toString());
		cv.put("pwd", param.get("pwd").toString());
		cv.put("stream", param.get("stream").toString());
		cv.put("alarm", param.get("alarm").toString());
		
		db.update(Const.LOCAL_CAMERA_TABLE_NAME, cv, where, whereValue);
		db.close();
	}
	
	//get remote camera by id
	public Map<String,Object> getRemoteCameraById(String id){
		// Stays null when no row matches, so callers get null rather than an empty map.
		Map<String,Object> res=null;
		
		SQLiteDatabase db=getReadableDatabase();
		String[] columns={
				"id",
				"name",
				"stream",
				"alarm"
		};
		String[] parms={id};
		Cursor cursor = db.query(Const.REMOTE_CAMERA_TABLE_NAME, columns, "id=?", parms, null, null, null);
		// id is the primary key, so at most one row matches.
		while(cursor.moveToNext()){
			res = new HashMap<String,Object>();
			res.put("id",cursor.getString(cursor.getColumnIndex("id")));
			res.put("name",cursor.getString(cursor.getColumnIndex("name")));
			res.put("stream",cursor.getString(cursor.getColumnIndex("stream")));
			res.put("alarm",cursor.getString(cursor.getColumnIndex("alarm")));
		}
		cursor.close();
		db.close();
		return res;
		
	}
	
	//insert remote camera
	public void insertRemoteCamera(Map<String,Object> param){
		SQLiteDatabase db=getWritableDatabase();
		ContentValues cv=new ContentValues();
		cv.put("name", param.get("name").toString());
		cv.put("stream", param.get("stream").toString());
		cv.put("alarm", param.get("alarm").toString());
		// Setting id explicitly overrides autoincrement. A duplicate id makes insert return -1,
		// and that result is not passed back to the caller.
		cv.put("id", param.get("id").toString());
		db.insert(Const.REMOTE_CAMERA_TABLE_NAME, null, cv);
		db.close();

	}
	
	//delete remote camera
	public void deleteRemoteCamera(String id){
		SQLiteDatabase db=getWritableDatabase();
		String where = " id = ? ";
		String[] whereValue = { id };
		db.delete(Const.REMOTE_CAMERA_TABLE_NAME, where, whereValue);
		db.close();
	}
	
	//update remote camera by id
	public void updateRemoteCamera(Map<String,Object> param){
		SQLiteDatabase db=getWritableDatabase();
		String where = " id = ? ";
		String[] whereValue = { param.get("id").toString() };
		ContentValues cv=new ContentValues();
		cv.put("name", param.get("name").toString());
		cv.put("stream", param.get("stream").toString());
		cv.put("alarm", param.get("alarm").toString());
		// Only name, stream and alarm are written, and the row keeps its id.
		db.update(Const.REMOTE_CAMERA_TABLE_NAME, cv, where, whereValue);
		db.close();
	}
}
