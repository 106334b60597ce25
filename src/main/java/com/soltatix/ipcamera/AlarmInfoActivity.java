/*
 * Shows the alarm events of one player as a list and lets the user delete each event or download
 * its photo. onCreate reads playerId and name from the intent extras and builds the header and
 * back button. It then starts a thread that fetches the event list through P2PUtil. That thread
 * and every row button pass their outcome to msgHandler as a Message whose arg1 selects the case,
 * so list changes and toasts happen on the main thread. alarmsData is shared by the handler,
 * MyAdapter and the row buttons, and the loaded flag plus an empty list let the back key post
 * "allEventHandled".
 */
package com.soltatix.ipcamera;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Toast;

import com.soltatix.ipcamera.p2p.P2PUtil;
import com.soltatix.ipcamera.tab.BaseGroupActivity;
import com.soltatix.ipcamera.utils.CommUtils;
import com.soltatix.ipcamera.utils.ConfigUtils;
import com.soltatix.ipcamera.utils.Const;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.calromex.ipcamera.utils.NSDictionary;
import net.calromex.ipcamera.utils.NSNotificationCenter;

/**
 * @ClassName: AlarmInfoActivity
 * @Description: 报警信息界面
 */
public class AlarmInfoActivity extends ListActivity {
    /**
     * One map per event with keys playerId, eventId, time (formatted for display) and fileName
     * (raw); filled only in handler case 1 and shrunk in cases 2 and 5.
     */
    private List<Map<String, Object>> alarmsData;
    /**
     * A single spinner dialog is reused for both deleting and downloading; its title and message
     * are reset before each show.
     */
    private ProgressDialog m_pDialog;
    private String playerId;
    /**
     * Written by the loader thread when the response is not valid and by the handler after
     * parsing; volatile makes the loader's write visible to onKeyDown on the main thread.
     */
    private volatile boolean loaded = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.alarms);

        alarmsData = new ArrayList<Map<String, Object>>();

        // getExtras() must not be null; the activity expects both the playerId and name extras.
        playerId =
                (String) this.getIntent().getExtras().get("playerId");

        String name = (String) this.getIntent().getExtras().get("name");
        ((ImageView) this.findViewById(R.id.header_img)).setImageResource(R.drawable.alarm);
        ((TextView)this.findViewById(R.id.header_text)).setText(
                name+" "+this.getResources().getString(R.string.alarms_list)
                );
        ((TextView)this.findViewById(R.id.header_text)).setTextSize(14);

        Button titleLeftButton = (Button) this.findViewById(R.id.title_left_button);
        titleLeftButton.setBackgroundResource(R.drawable.back_selector);
        titleLeftButton.setVisibility(View.VISIBLE);
        titleLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseGroupActivity parentActivity = (BaseGroupActivity) getParent();
                parentActivity.back();
            }
        });

        // Built on the parent activity's context, like the delete confirmation dialog, since this
        // activity is hosted inside a BaseGroupActivity.
        m_pDialog = new ProgressDialog(this.getParent());
        m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        m_pDialog.setIndeterminate(false);
        m_pDialog.setCancelable(true);

        // The network fetch runs off the main thread; only a valid result is passed to msgHandler
        // with arg1 1, so the list stays empty when nothing arrives.
        new Thread() {
            public void run() {

                try {

                    String strEventList = P2PUtil.getInstance().getEventList(
                            "",
                            "",
                            AlarmInfoActivity.this.playerId
                    );

                    if (CommUtils.isValidStr(strEventList)) {
                        Message msg = msgHandler.obtainMessage();
                        msg.arg1 = 1;
                        msg.obj = strEventList;
                        msgHandler.sendMessage(msg);
                    } else {
                        // No message is sent on this path, so loaded is set directly here; an
                        // exception from getEventList leaves loaded false.
                        loaded = true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        // Only the first press of Back is handled here; repeats and other keys fall through to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {

            // Fires only after loading finished and the list is empty, either because no events
            // came back or because every row was deleted or downloaded; while loading is still
            // running nothing is posted.
            if (loaded && AlarmInfoActivity.this.alarmsData.size() == 0) {
                NSDictionary dict = new NSDictionary();
                dict.put("playerId", playerId);
                NSNotificationCenter.defaultCenter()
                        .postNotification(
                                "allEventHandled", null, dict
                        );
            }

            BaseGroupActivity parentActivity = (BaseGroupActivity) AlarmInfoActivity.this
                    .getParent();
            parentActivity.back();

        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }


    /**
     * Runs on the main thread. The arg1 codes are: 1 list loaded, 2/3 delete succeeded/failed, 4
     * no SD card path, 5/6 download succeeded/failed. For 2, 3, 5 and 6, msg.obj is the row's map,
     * whose time value goes into the toast.
     */
    private final Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            try {
                switch (msg.arg1) {
                case 1: //下载报警信息
                    // Each parsed row must hold at least three entries: player id, event id, and a
                    // file name that dealPhotoTime turns into the displayed time. A shorter row or
                    // name throws, the catch below swallows it, and loaded stays false.
                    List<String[]> alarms = CommUtils.getP2PListArray((String) msg.obj);
                    if (alarms != null && alarms.size() > 0) {
                        for (String[] alarm : alarms) {
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("playerId", alarm[0]);
                            map.put("eventId", alarm[1]);
                            map.put("time", AlarmInfoActivity.this.dealPhotoTime(alarm[2]));
                            map.put("fileName", alarm[2]);
                            alarmsData.add(map);
                        }

                        // The adapter reads alarmsData directly, so later removals need only
                        // notifyDataSetChanged.
                        MyAdapter adapter = new MyAdapter(AlarmInfoActivity.this);
                        AlarmInfoActivity.this.setListAdapter(adapter);
                    }
                    loaded = true;
                    break;
                case 2:
                    Toast.makeText(
                            AlarmInfoActivity.this.getApplicationContext(),
                            AlarmInfoActivity.this.getResources().getString(R.string.alarm_photo) + ": " +
                                    ((Map<String, Object>) msg.obj).get("time").toString() +
                                    AlarmInfoActivity.this.getResources().getString(R.string.delete_success),
                            Toast.LENGTH_SHORT
                    ).show();

                    // Removes by map equality, using the same map captured when the button was
                    // pressed, so rows that shifted position in the meantime do not matter.
                    AlarmInfoActivity.this.alarmsData.remove(msg.obj);
                    ((MyAdapter) AlarmInfoActivity.this.getListAdapter()).notifyDataSetChanged();
                    break;
                case 3:
                    Toast.makeText(
                            AlarmInfoActivity.this.getApplicationContext(),
                            AlarmInfoActivity.this.getResources().getString(R.string.alarm_photo) + ": " +
                                    ((Map<String, Object>) msg.obj).get("time").toString() +
                                    AlarmInfoActivity.this.getResources().getString(R.string.delete_failed),
                            Toast.LENGTH_SHORT
                    ).show();
                    break;

                case 4:
                    Toast.makeText(
                            AlarmInfoActivity.this.getApplicationContext(),
                            AlarmInfoActivity.this.getResources().getString(R.string.sdcard_not_exist),
                            Toast.LENGTH_SHORT
                    ).show();
                    break;

                case 5:
                    Toast.makeText(
                            AlarmInfoActivity.this.getApplicationContext(),
                            AlarmInfoActivity.this.getResources().getString(R.string.alarm_photo) + ": " +
                                    ((Map<String, Object>) msg.obj).get("time").toString() +
                                    AlarmInfoActivity.this.getResources().getString(R.string.download_success),
                            Toast.LENGTH_SHORT
                    ).show();

                    // A downloaded event has already been deleted on the device by the download
                    // thread, so it leaves the list just like a deleted one.
                    AlarmInfoActivity.this.alarmsData.remove(msg.obj);
                    ((MyAdapter) AlarmInfoActivity.this.getListAdapter()).notifyDataSetChanged();

                    // Records a flag through ConfigUtils after a photo was saved to the snapshot
                    // folder.
                    ConfigUtils.setShouldReflashSnapshotPhoto(AlarmInfoActivity.this, true);

                    break;
                case 6:
                    Toast.makeText(
                            AlarmInfoActivity.this.getApplicationContext(),
                            AlarmInfoActivity.this.getResources().getString(R.string.alarm_photo) + ": " +
                                    ((Map<String, Object>) msg.obj).get("time").toString() +
                                    AlarmInfoActivity.this.getResources().getString(R.string.download_failed),
                            Toast.LENGTH_SHORT
                    ).show();
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Rows come straight from alarmsData; the row buttons index alarmsData by position rather than
     * going through getItem or getItemId.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return alarmsData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. A new row is inflated and its views are cached in a ViewHolder
            // tag; otherwise the cached holder is reused.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.alarm_listview, null);
                holder.time = (TextView) convertView.findViewById(R.id.alarm_time);
                holder.deleteAlarmButton = (Button) convertView.findViewById(R.id.delete_alarm_button);
                holder.downloadAlarmButton = (Button) convertView.findViewById(R.id.download_alarm_button);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.time.setText((String) alarmsData.get(position).get("time"));

            // Listeners are set again on every call because a recycled row must act on its new
            // position, not the one it was first bound to.
            holder.deleteAlarmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AlarmInfoActivity.this.getParent());
                        builder.setMessage(
                                AlarmInfoActivity.this.getResources().getString(R.string.delete_event_confirm) + ": " +
                                        AlarmInfoActivity.this.alarmsData.get(position).get("time").toString() + "?"
                        )
                                .setCancelable(false)
                                .setPositiveButton(AlarmInfoActivity.this.getResources().getString(R.string.delete),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                                m_pDialog.setTitle(AlarmInfoActivity.this.getResources().getString(R.string.delete));
                                                m_pDialog.setMessage(AlarmInfoActivity.this.getResources().getString(R.string.deleting));
                                                m_pDialog.show();
                                                // The map is fetched before the thread starts, so
                                                // the thread and the handler work on one fixed event
                                                // even if the list changes.
                                                final Map<String, Object> alarm = AlarmInfoActivity.this.alarmsData.get(position);

                                                new Thread() {
                                                    public void run() {
                                                        Message msg = msgHandler.obtainMessage();
                                                        String eventId = alarm.get("eventId").toString();
                                                        int result = P2PUtil.getInstance().delEventImg(eventId);

                                                        AlarmInfoActivity.this.m_pDialog.cancel();

                                                        // delEventImg returning 1 means success (case 2);
                                                        // any other value gives the failure toast (case 3)
                                                        // and keeps the row.
                                                        msg.arg1 = (result == 1) ? 2 : 3;
                                                        msg.obj = alarm;
                                                        msgHandler.sendMessage(msg);
                                                    }
                                                }.start();

                                                dialog.cancel();
                                            }
                                        })
                                .setNegativeButton(AlarmInfoActivity.this.getResources().getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int id) {
                                                dialog.cancel();
                                            }
                                        }
                                );
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            holder.downloadAlarmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Message msg = msgHandler.obtainMessage();

                        // A null path means no SD card; case 4 then only shows a toast, and no
                        // dialog is opened.
                        final String sdCardPath = CommUtils.getSDPath();

                        //如果SDcard不存在
                        if (sdCardPath == null) {
                            msg.arg1 = 4;
                            msgHandler.sendMessage(msg);
                        } else {

                            m_pDialog.setTitle(AlarmInfoActivity.this.getResources().getString(R.string.download));
                            m_pDialog.setMessage(AlarmInfoActivity.this.getResources().getString(R.string.downloading));
                            m_pDialog.show();
                            final Map<String, Object> alarm = AlarmInfoActivity.this.alarmsData.get(position);

                            new Thread() {
                                public void run() {
                                    Message msg = msgHandler.obtainMessage();

                                    // Photos are written to Const.SNAPSHOT_FOLDER under the SD
                                    // card root; the folder is created when it is not yet a
                                    // directory.
                                    String saveFolder = sdCardPath + File.separator
                                            + Const.SNAPSHOT_FOLDER + File.separator;
                                    File saveFolderFile = new File(saveFolder);
                                    if (saveFolderFile == null || !saveFolderFile.isDirectory()) {
                                        saveFolderFile.mkdirs();
                                    }

                                    String eventId = alarm.get("eventId").toString();

                                    // Example: a fileName of 12345678901234 gives saveFolder
                                    // followed by 12345678901234.jpg.
                                    String targetFile = saveFolder + alarm.get("fileName").toString() + ".jpg";

                                    int result = 0;
                                    // The download runs only when the target resolves inside the
                                    // snapshot folder. A fileName with segments such as ../ that
                                    // lead out of it leaves result at 0 and gives the failure
                                    // toast.
                                    if (isInsideFolder(saveFolderFile, targetFile)) {
                                        result = P2PUtil.getInstance().getEventImg(
                                                eventId,
                                                targetFile
                                        );
                                    }

                                    // After a successful download the event is deleted on the
                                    // device too, so it will not be listed again.
                                    if (result == 1) {
                                        P2PUtil.getInstance().delEventImg(eventId);
                                    }

                                    AlarmInfoActivity.this.m_pDialog.cancel();

                                    msg.arg1 = (result == 1) ? 5 : 6;
                                    msg.obj = alarm;
                                    msgHandler.sendMessage(msg);
                                }
                            }.start();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            return convertView;
        }
    }

    public final class ViewHolder {
        public TextView time;
        public Button deleteAlarmButton;
        public Button downloadAlarmButton;
    }


    /**
     * Compares canonical paths, which resolve . and .. segments and symbolic links. The appended
     * separator stops a sibling folder whose name merely starts with this folder's name from
     * matching. Any IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, String path) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Expects at least 14 characters laid out as year, month, day, hour, minute and second digits.
     * For example, 12345678901234 becomes 1234-56-78 90:12:34; characters after the fourteenth are
     * dropped.
     */
    private String dealPhotoTime(String photoName) {
        return photoName.substring(0, 4) + "-" + photoName.substring(4, 6) + "-" + photoName.substring(6, 8)
            + " " + photoName.substring(8, 10) + ":" + photoName.substring(10, 12) + ":" + photoName.substring(12, 14);
    }


}
