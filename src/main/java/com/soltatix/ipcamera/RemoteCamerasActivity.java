/*
 * Shows the remote camera list from a "cameras" string passed in the launching intent, and lets
 * the user play a camera, switch its stream and toggle its alarm. In the flat mode each row is a
 * camera whose stream and alarm settings are stored through DBHelper; a string starting with
 * "&group" switches to a company mode that browses a tree of groups, cameras and DVR channels,
 * keeping earlier levels on a stack that the back key pops. Alarm notifications update row status,
 * and updateEventService starts or stops EventService based on the alarm flags. Row taps select a
 * row through updateViews, which enables the two buttons; play taps probe the camera on a worker
 * thread and hand over to msgHandler, which opens the player.
 */
package com.soltatix.ipcamera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltatix.ipcamera.service.EventService;
import com.soltatix.ipcamera.tab.BaseGroupActivity;
import com.soltatix.ipcamera.tab.IpncBaseListActivity;
import com.soltatix.ipcamera.utils.CallbackTask;
import com.soltatix.ipcamera.utils.CameraUtils;
import com.soltatix.ipcamera.utils.CommUtils;
import com.soltatix.ipcamera.utils.Const;
import com.soltatix.ipcamera.utils.DBHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import net.calromex.ipcamera.utils.NSNotification;
import net.calromex.ipcamera.utils.NSNotificationCenter;
import net.calromex.ipcamera.utils.NSSelector;

import org.videolan.vlc.DVRVideoPlayerActivity;

public class RemoteCamerasActivity extends IpncBaseListActivity {
	
	public DBHelper dBHelper = null;
	private Button streamButton;
	private Button alarmButton;
	private String lang;
	/**
	 * Index into camerasData of the highlighted row; -1 means nothing is selected, and the stream
	 * and alarm buttons act only when it is set.
	 */
	private int listViewSelectedIndex = -1;
	/**
	 * Parsed rows of the intent string, kept so clickGroup can build each deeper level of the tree
	 * on demand.
	 */
	private List<String[]> dataList;
	private boolean isCompanyClient = false;
	/**
	 * Earlier levels of camerasData, pushed by clickGroup and popped on back; created only for
	 * company clients, and onKeyDown checks isCompanyClient before touching it.
	 */
	private Stack dataStack;
	/**
	 * Time in milliseconds of the last accepted play tap; 0 means no tap has been accepted yet.
	 */
	private long previousTick = 0;
	
	@SuppressWarnings({ "unchecked", "deprecation" })
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.cameras);
        // Only "cn" and "tw" are kept; every other country becomes "en". The value becomes part of
        // drawable names such as "stream_en_3".
        lang = Locale.getDefault().getCountry().toLowerCase();
		if (!"cn".equals(lang) && !"tw".equals(lang))
		{
			lang = "en";
		}
		
        ((ImageView)findViewById(R.id.header_img)).setImageResource(R.drawable.remote);
		((TextView)findViewById(R.id.header_text)).setText(getResources().getString(R.string.remote_camera_list));
		titleRightButton = (Button)findViewById(R.id.title_right_button);
		titleRightButton.setBackgroundResource(R.drawable.logout);
		titleRightButton.setVisibility(View.INVISIBLE);
		titleRightButton.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
        	   try {
        		   // The dialog is built on the parent activity. Confirming clears the stored
        		   // password and ends the whole process.
        		   AlertDialog.Builder builder = new AlertDialog.Builder(RemoteCamerasActivity.this.getParent());
        		   builder.setMessage(getResources().getString(R.string.logout_confirm))
        		   		  .setCancelable(false)
        		   		  .setPositiveButton(getResources().getString(R.string.logout), new DialogInterface.OnClickListener()
        		   		  {
        		   			public void onClick(DialogInterface dialog, int id)
        		   			{
        		   				SharedPreferences settings = getSharedPreferences("ZA_IPCamera_User_PrefsFile", 0);
        		   				SharedPreferences.Editor editor = settings.edit();
        		   				editor.putString("password", "");
        		   				editor.commit();
        		   				System.exit(0);
        		   			}
        		   		  })
        		   		  .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
        		   		  {
        		   			public void onClick(DialogInterface dialog, int id) 
        		   			{
        		   				dialog.cancel();
        		   			}
        		   		  });
        		   AlertDialog alert = builder.create();          
        		   alert.show();
        	   } catch (Exception err) {
       	    		err.printStackTrace();
            	}
           }
        });	
        
        streamButton = (Button)findViewById(R.id.stream_button);
		alarmButton = (Button)findViewById(R.id.alarm_button);
		
		// Add, edit and delete are hidden because this screen does not edit remote cameras.
		findViewById(R.id.add_local_camera_button).setVisibility(View.INVISIBLE);
		findViewById(R.id.edit_local_camera_button).setVisibility(View.INVISIBLE);
		findViewById(R.id.delete_local_camera_button).setVisibility(View.INVISIBLE);
        // Clears any selection and disables and dims the stream and alarm buttons before the list
        // exists.
        updateViews(null);
        dBHelper = new DBHelper(this);

		streamButton.setOnClickListener(new View.OnClickListener() {
   			public void onClick(View v) {
   				try {
   					if (listViewSelectedIndex != -1)
   					{
   						Map<String, Object> cameraMap = camerasData.get(listViewSelectedIndex);
   						// The stream value toggles between 2 and 3, and any other value becomes 2.
   						// The new value is saved and picks the matching drawable, e.g. 3 in
   						// English gives "stream_en_3".
   						int stream = Integer.parseInt(cameraMap.get("stream").toString());
   						if (stream == 2)
   						{
   							stream = 3;
   						} else {
   							stream = 2;
   						}
   						cameraMap.put("stream", "" + stream);
   						dBHelper.updateRemoteCamera(cameraMap);
   						streamButton.setBackgroundResource(getResources().getIdentifier("stream_" + lang + "_" + stream , "drawable", getPackageName()));
   					}
				} catch (Exception err) {	
    	    		err.printStackTrace();
        	}
   			}
		});

		alarmButton.setOnClickListener(new View.OnClickListener() {
   			public void onClick(View v) {
   				try {
   					if (listViewSelectedIndex != -1)
   					{
   						Map<String, Object> cameraMap = camerasData.get(listViewSelectedIndex);
   						// The flag is flipped in the row map and in the database.
   						// updateEventService then reruns so the background service matches the new
   						// set of alarmed cameras.
   						if ("1".equals(cameraMap.get("alarm").toString()))
						{
   							alarmButton.setBackgroundResource(R.drawable.alarm_off);
							cameraMap.put("alarm", "0");
   							dBHelper.updateRemoteCamera(cameraMap);
						} else {
   							alarmButton.setBackgroundResource(R.drawable.alarm_on);
   							cameraMap.put("alarm", "1");
   							dBHelper.updateRemoteCamera(cameraMap);
						}
						updateEventService();
					}
   				} catch (Exception err) {	
    	    		err.printStackTrace();
        	}				
			} 
		});
		
		List<Map<String, Object>> camerasTmp = new ArrayList<Map<String, Object>>();
		// The launching intent must carry the "cameras" extra. A value starting with "&group"
		// marks a company client with tree data.
		String cameras = (String)this.getIntent().getExtras().get("cameras");
		if (cameras.startsWith("&group"))
		{
			isCompanyClient = true;
			dataStack = new Stack();
		}
		dataList = CommUtils.getP2PListArray(cameras);
		if (isCompanyClient)
		{
			// The first parsed row's parent id is taken as the root. Only group rows with that
			// parent form the top level.
			String pid = dataList.get(0)[3];
			for (String[] ipcameData : dataList)
			{
				if ("group".equals(ipcameData[0]) && pid.equals(ipcameData[3]))
				{
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("type", ipcameData[0]);
					map.put("isCamera", "1");
					map.put("id", ipcameData[1]);
					map.put("name", ipcameData[2]);
					map.put("pid", ipcameData[3]);
					camerasTmp.add(map);
				}
			}
		}
		else
		{
			// Flat rows hold, in order, id, name, server, status, domain, port, user, pwd,
			// category, sn and enabledAlarm.
			for (String[] ipcameData : dataList)
			{
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", ipcameData[0]);
				map.put("isCamera", "1");
				map.put("name", ipcameData[1]);
				map.put("server", ipcameData[2]);
				map.put("status", ipcameData[3]);
				map.put("domain", ipcameData[4]);
				map.put("port", ipcameData[5]);
				map.put("user", ipcameData[6]);
				map.put("pwd", ipcameData[7]);
				map.put("category", ipcameData[8]);
				map.put("sn", ipcameData[9]);
				map.put("enabledAlarm", ipcameData[10]);
				
				// Stream and alarm are stored per camera id. A new camera is stored with stream 3
				// and with alarm off when its status is "0", otherwise on. A known camera only has
				// its stored name refreshed when the server name differs.
				Map<String, Object> cameraMap = dBHelper.getRemoteCameraById(ipcameData[0]);
				if (cameraMap == null){
					cameraMap = new HashMap<String, Object>();
					cameraMap.put("id", ipcameData[0]);
					cameraMap.put("name", ipcameData[1]);
					cameraMap.put("stream", "3");
					cameraMap.put("alarm", "0".equals(ipcameData[3]) ? "0" : "1");
					dBHelper.insertRemoteCamera(cameraMap);
				}else{
					if (!ipcameData[1].equals(cameraMap.get("name").toString())){
						cameraMap.put("name", ipcameData[1]);
						dBHelper.updateRemoteCamera(cameraMap);
					}
				}
				map.put("stream", cameraMap.get("stream").toString());
				map.put("alarm", cameraMap.get("alarm").toString());
				camerasTmp.add(map);
			}
		}
		// The list must be in place before updateEventService, which reads every row's alarm
		// flags.
		camerasData = camerasTmp;
		
		updateEventService();
		
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
    	// Both observers are removed in onDestroy.
    	nc.addObserver(this, new NSSelector("receiveAlarm"), "receiveAlarm", null);
    	nc.addObserver(this, new NSSelector("allEventHandled"), "allEventHandled", null);
	}
	
	public void receiveAlarm(NSNotification note)
	{
		// Each event entry holds a camera id and a new status. Only the first entry matching a
		// camera is applied, and the adapter is refreshed only if some status actually changed.
		List<String[]> eventList = (List<String[]>)note.userInfo().get("eventList");
		if (eventList != null && eventList.size() > 0)
		{
			boolean hasStatusChange = false;
			for (Map<String, Object> map : camerasData)
			{
				String id = map.get("id").toString();
				String status = map.get("status").toString();
				for (String[] strings : eventList)
				{
					if (id.equals(strings[0]))
					{
						if (!status.equals(strings[1]))
						{
							hasStatusChange = true;
							map.put("status", strings[1]);
						}
						break;
					}
				}
			}
			if (hasStatusChange)
			{
				((MyAdapter)getListAdapter()).notifyDataSetChanged();
			}
		}
	}
	
	public void allEventHandled(NSNotification note)
	{
		// Puts the matching camera back to status "1". The list is refreshed whenever the id is
		// valid, even if no row matched.
		String playerId = (String)note.userInfo().get("playerId"); 
		if (CommUtils.isValidStr(playerId))
		{
			for (Map<String, Object> map : camerasData)
			{
				if (playerId.equals(map.get("id").toString()))
				{
					map.put("status", "1");
					break;
				}
			}
			((MyAdapter)getListAdapter()).notifyDataSetChanged();
		}
	}
	
	public void updateEventService()
	{
		// Company clients are skipped entirely. Otherwise the service runs only while at least one
		// camera has both its user alarm flag and its server-side enabledAlarm set to "1". The
		// result is also stored as "alarm" in the alarm preferences file.
		if (!isCompanyClient)
		{
			boolean hasAlarmOn = false;
			for (Map<String, Object> map : camerasData)
			{
				if ("1".equals(map.get("alarm").toString()) && "1".equals(map.get("enabledAlarm").toString()))
				{
					hasAlarmOn = true;
					break;
				}
			}
			SharedPreferences settings = getSharedPreferences("ZA_IPCamera_Alarm_PrefsFile", 0);
			SharedPreferences.Editor editor = settings.edit();
			if (hasAlarmOn)
			{
				editor.putString("alarm", "1");
				this.startService(new Intent(this, EventService.class));
			}
			else
			{
				editor.putString("alarm", "0");
				this.stopService(new Intent(this, com.soltatix.ipcamera.service.EventService.class));
			}
			editor.commit();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// A new adapter on every resume makes the list rebuild all rows from the current
		// camerasData.
		MyAdapter adapter = new MyAdapter(this);
		setListAdapter(adapter);
	}
	
	@Override
	protected void onDestroy()
	{
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        nc.removeObserver(this);
		super.onDestroy();
	}
	
	@Override
    protected void onRestart() {
    	getWindow().setBackgroundDrawableResource(R.drawable.background_ipnc);
    	super.onRestart();
    }
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flag = true;
		// In company mode, back returns to the previous tree level and clears the selection until
		// the stack is empty. After that, and in flat mode, the key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && isCompanyClient && !dataStack.isEmpty())
		{
			camerasData = (List)dataStack.pop();
			((MyAdapter)getListAdapter()).notifyDataSetChanged();
			updateViews(null);
		}
		else
		{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	
	private void clickGroup(final Map<String, Object> dataMap, View v) 
	{
		try {
		// Builds the children of the tapped row. A group row (isCamera "1") collects group rows
		// whose parent is its id and camera rows whose group is its id. A DVR row expands into one
		// entry per channel. If nothing is found, the level stays as it is and nothing is pushed.
		if (camerasData == null || camerasData.size() == 0)
		{
			return;
		}
		final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if ("1".equals(dataMap.get("isCamera").toString()))//group
		{				
			String id = dataMap.get("id").toString();
			for (String[] ipcameData : dataList)
			{
				if("group".equals(ipcameData[0]) && id.equals(ipcameData[3]))
				{
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("type", ipcameData[0]);
					map.put("isCamera", "1");
					map.put("id", ipcameData[1]);
					map.put("name", ipcameData[2]);
					map.put("pid", ipcameData[3]);
					list.add(map);
				}
				// Company camera rows hold type, groupId, id, name, server, status, domain, port,
				// user, pwd, category, sn, enabledAlarm and ptype. These maps are not read from or
				// stored in the database.
				if("camera".equals(ipcameData[0]) && id.equals(ipcameData[1]))
				{
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("type", ipcameData[0]);
					map.put("isCamera", "1");
					map.put("groupId", ipcameData[1]);
					map.put("id", ipcameData[2]);
					map.put("name", ipcameData[3]);
					map.put("server", ipcameData[4]);
					map.put("status", ipcameData[5]);
					map.put("domain", ipcameData[6]);
					map.put("port", ipcameData[7]);
					map.put("user", ipcameData[8]);
					map.put("pwd", ipcameData[9]);
					map.put("category", ipcameData[10]);
					map.put("sn", ipcameData[11]);
					map.put("enabledAlarm", ipcameData[12]);
					map.put("stream", "3");
					map.put("alarm", "0".equals(ipcameData[5]) ? "0" : "1");
					
					// ptype of 100 and above marks a DVR; its channel count is ptype - 100
					int ptype = Integer.parseInt(ipcameData[13]);
					if (ptype < 100)
					{
						list.add(map);
					}
					else		
					{
						// A DVR is shown as a group row with isCamera "0", so tapping it drills
						// into its channels. Its port defaults to 554 unless the name carries one
						// after a comma: "Lobby,8554" gives name "Lobby" and port 8554.
						map.put("type", "group");
						map.put("isCamera", "0");
						map.put("ptype", "" + ptype);
						map.put("port", "554");
						if (ipcameData[3].indexOf(",")!=-1){
							String[] temp = ipcameData[3].split(",");
							map.put("name",temp[0]);
							map.put("port", temp[1]);
						}
						list.add(map);
					}
				}
			}
		}
		else//dvr: list its channels
		{
			// E.g. ptype 104 gives four channel rows, numbered 1 to 4, whose sn is the DVR's sn
			// plus "_1" through "_4". Each channel row shows as online and copies the DVR's
			// connection fields.
			int channel = Integer.parseInt(dataMap.get("ptype").toString()) - 100;
			for (int i=1; i<=channel; i++){
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("type", "camera");
				map.put("isCamera", "0");
				map.put("name", dataMap.get("name").toString());
				map.put("server", dataMap.get("server").toString());
				map.put("status", "1");
				map.put("domain", dataMap.get("domain").toString());
				map.put("port", dataMap.get("port").toString());
				map.put("user", dataMap.get("user").toString());
				map.put("pwd", dataMap.get("pwd").toString());
				map.put("category", "dvr_channel");
				map.put("sn", dataMap.get("sn").toString() + "_" + i);
				map.put("channel", "" + i);
				list.add(map);
			}
		}

		if (list.size() == 0)
		{
			return;
		}
		
		// The tapped row is highlighted, then the level swap is posted 100 ms later, so the
		// highlight is visible before the list is replaced.
		v.setBackgroundResource(R.drawable.background_listview_selected);

		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				msgHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// Copies the current level into a new list of the same size before pushing
						// it. The row maps themselves are shared, not copied, so status changes
						// made on them remain after back.
						List des = Arrays.asList(new Object[RemoteCamerasActivity.this.camerasData.size()]);
						Collections.copy(des, RemoteCamerasActivity.this.camerasData); 
						RemoteCamerasActivity.this.dataStack.push(des);
						RemoteCamerasActivity.this.camerasData = list;
						((RemoteCamerasActivity.MyAdapter)RemoteCamerasActivity.this.getListAdapter()).notifyDataSetChanged();
						updateViews(null);
					}
				}, 100);
			}
		});
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
	
	/**
	 * Accepts the first tap, then only taps more than timeout ms after the last accepted one. A
	 * rejected tap does not move the mark: with 2000 ms and a tap accepted at 1000, a tap at 2500
	 * fails and one at 3001 passes.
	 */
	private boolean isClickAvailable(int timeout) {
		boolean result = false;
		long now = System.currentTimeMillis();
		if (previousTick == 0) {
			result = true;
			previousTick = now;
		} else {
			if (now - previousTick > timeout) {
				result = true;
				previousTick = now;
			}
		}
		return result;
	}

	/**
	 * Runs on the thread that built the activity. Message 1 carries the list position in arg1 and
	 * opens the camera player for isCamera "1", otherwise the DVR player with the row map as a
	 * serialized extra.
	 */
	private final Handler msgHandler = new Handler()
	{
		 public void handleMessage(Message msg)
		 {
			try {
				switch (msg.what){
				case 1: {
	
					final int index = msg.arg1;
					CallbackTask task = new CallbackTask() {
						public void run(){
							// The position is looked up when the task runs, so it refers to
							// whatever level camerasData holds at that moment.
							Map<String, Object> map = camerasData.get(index);
							if ("1".equals(map.get("isCamera").toString()))
							{
								VideoPlayerActivity.start(RemoteCamerasActivity.this, map);
							}
							else
							{
								Intent intent = new Intent(RemoteCamerasActivity.this, DVRVideoPlayerActivity.class);
								intent.putExtra("cameraMap", (Serializable)map);
								RemoteCamerasActivity.this.startActivity(intent);
							}
						}
					};
					task.execute();	
					break;
				}
			}
			} catch (Exception err) {			
				err.printStackTrace();
			}
		 }
	};
	
	private void updateViews(View v) 
	{
		try {
			boolean isEnabled = false;
			// A null view clears the selection and resets every visible row. A row view selects
			// it, or deselects it when it is already the selected row.
			if (v == null)
			{
				listViewSelectedIndex = -1;
				int count = getListView().getChildCount();
				for (int i=0; i<count; i++)
				{
					getListView().getChildAt(i).setBackgroundResource(R.drawable.background_listview);
				}
			}
			else
			{
				int count = getListView().getChildCount();
				for (int i=0; i<count; i++)
				{
					View view = getListView().getChildAt(i);
					if (v == view)
					{
						// Child indexes count only visible rows, so the first visible position is
						// added: first visible 5 and child 2 select index 7.
						if (listViewSelectedIndex == getListView().getFirstVisiblePosition() + i)
						{
							view.setBackgroundResource(R.drawable.background_listview);
							updateViews(null);
							return;
						}
						else
						{
							listViewSelectedIndex = getListView().getFirstVisiblePosition() + i;
							view.setBackgroundResource(R.drawable.background_listview_selected);
							Map<String, Object> cameraMap = camerasData.get(listViewSelectedIndex);
							// The buttons are enabled only for a row that is not offline and has a
							// stream value. Their images are then set from that row's stream and
							// alarm values.
							if ("0".equals(cameraMap.get("status").toString()) || cameraMap.get("stream") == null)
							{
								isEnabled = false;
							}
							else
							{
								isEnabled = true;
							}
							if (isEnabled)
							{
								streamButton.setBackgroundResource(getResources().getIdentifier("stream_" + lang + "_" + cameraMap.get("stream").toString() , "drawable", getPackageName()));
								alarmButton.setBackgroundResource("1".equals(cameraMap.get("alarm").toString()) ? R.drawable.alarm_on : R.drawable.alarm_off);
							}
						}
					}
					else
					{
						view.setBackgroundResource(R.drawable.background_listview);
					}
				}
			}
	
			streamButton.setEnabled(isEnabled);
			alarmButton.setEnabled(isEnabled);
			// Disabled buttons are dimmed to Const.ALPHA_DISABLED instead of full opacity.
			streamButton.getBackground().setAlpha(isEnabled? 255 : Const.ALPHA_DISABLED);
			alarmButton.getBackground().setAlpha(isEnabled? 255 : Const.ALPHA_DISABLED);
		} catch (Exception err)
		{
			err.printStackTrace();
		}
	}
	
	/**
	 * Serves camerasData directly, so reassigning that field and calling notifyDataSetChanged is
	 * enough to show another level.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount()
		{
			return camerasData.size();
		}

		public Object getItem(int position) 
		{
			return camerasData.get(position);
		}

		public long getItemId(int position) 
		{
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			// Every call inflates a new row and attaches new listeners, so no state from an
			// earlier row carries over.
			ViewHolder holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.camera_listview_remote, null);
			final Map<String, Object> map = camerasData.get(position);
			holder.camera_img = (ImageView)convertView.findViewById(R.id.camera_img);
			holder.name = (TextView)convertView.findViewById(R.id.camera_name);
			holder.name.setText((String)map.get("name"));
			holder.playCameraButton = (Button)convertView.findViewById(R.id.play_local_camera_button);
			holder.status = (TextView)convertView.findViewById(R.id.camera_status);
			
			// Group and DVR rows exist only for company clients. They hide the status and play
			// button, show a group or DVR icon, and drill down on tap.
			boolean isGroup = isCompanyClient && "group".equals(map.get("type"));
			
			if (isGroup)
			{
				
				holder.camera_img.setBackgroundResource("1".equals(map.get("isCamera").toString()) ? R.drawable.group : R.drawable.dvr);
				holder.playCameraButton.setVisibility(android.view.View.GONE);
				holder.status.setVisibility(android.view.View.GONE);
				convertView.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						clickGroup(map, v);
					}
				});
			}
			else
			{
				final String status = map.get("status").toString();
				// The icon drawable name is the lowercased category followed by the status, e.g.
				// category "IPC" with status "2" gives "ipc2".
				holder.camera_img.setBackgroundResource(getResources().getIdentifier(map.get("category").toString().toLowerCase() + map.get("status").toString(), "drawable", getPackageName()));
				holder.camera_img.setOnClickListener(new View.OnClickListener()
				{
		 		   public void onClick(View v)
		 		   {
		 		   // Tapping the icon of a row with alarm status "2" opens the alarm details
		 		   // through the parent group activity; other statuses ignore the tap.
		 		   if ("2".equals(map.get("status").toString())){
		 		   				BaseGroupActivity pa = (BaseGroupActivity)RemoteCamerasActivity.this.getParent();
								Intent intent = new Intent(RemoteCamerasActivity.this,AlarmInfoActivity.class);
								intent.putExtra("playerId", map.get("id").toString());
								intent.putExtra("name", map.get("name").toString());
								pa.switchActivity("AlarmInfoActivity", intent, R.anim.push_right_in,R.anim.push_left_out);
								}
		 		   }
		 		});
				if ("1".equals(status))
				{
					// Online rows show the online text for cameras and a fixed prefix plus the
					// channel number for DVR channels. Offline rows turn red and lose the play
					// button.
					holder.status.setText("1".equals(map.get("isCamera").toString()) ? getResources().getString(R.string.online) : "通道" + map.get("channel").toString());
				} 
				else if ("2".equals(status))
				{
					holder.status.setText(getResources().getString(R.string.alarm));
				}
				else if ("0".equals(status))
				{
					holder.status.setText(getResources().getString(R.string.offline));
					holder.status.setTextColor(Color.RED);
					holder.playCameraButton.setVisibility(View.GONE);
				}
				
				holder.playCameraButton.setOnClickListener(new View.OnClickListener() 
				{
	    			public void onClick(View v) 
	    			{						
	    				try{	
							// The reachability probe is network I/O, so it runs on a new thread.
							// The result goes to msgHandler, which opens the player on the
							// handler's thread.
							new Thread(){	
								public void run() {	
									// Taps within 2000 ms of the last accepted one are dropped, so
									// no player is opened for them.
									if (isClickAvailable(2000)) {
										Message msg = msgHandler.obtainMessage();
										msg.what = 1;
										msg.arg1 = position;
										
										if ("1".equals(camerasData.get(position).get("isCamera")))
										{
											String cameraUrl = CameraUtils.getCameraInvokeUrl(camerasData.get(position), CameraUtils.CAMERA_DETECT);
											boolean connectable = CameraUtils.invokeCamera(cameraUrl);
											// arg2 is 0 when the camera's detect URL answers and 1
											// otherwise. DVR channels are not probed and always
											// get 1.
											msg.arg2 = (connectable ? 0 : 1);
										}
										else
										{
											msg.arg2 = 1;
										}
										
										msgHandler.sendMessage(msg);
									}
								}	
							}.start();
	    				} catch (Exception err) {	
	    	    			err.printStackTrace();
	    	    		}
	    			} 
	       		});
				
				convertView.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// A row tap selects or deselects the row and enables or disables the
						// stream and alarm buttons.
						updateViews(v);
					}
				});
			}
	       		return convertView;
		} 
	}

	/**
	 * Groups a row's views while getView fills them in; it is local to each call and never
	 * attached to the row.
	 */
	public final class ViewHolder {
		public ImageView camera_img;
		public TextView name;
		public Button playCameraButton;
		public TextView status;
	}
}
