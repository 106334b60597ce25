/*
 * Shows the locally stored cameras in a list, lets the user select one row and then edit, delete,
 * or toggle its stream and alarm settings, and runs a background search that adds newly found
 * cameras. Rows come from DBHelper into camerasData, which MyAdapter renders; changes go back to
 * the database and then to the adapter. The search thread and the per-row play threads never touch
 * the UI: they post numbered messages to msgHandler, which updates the list and shows toasts on
 * the main thread. The "addLocalCamera" notification lets the camera edit screen push an added or
 * edited camera back into the list. Access to every action depends on the Wi-Fi state, which is
 * checked on create and on each resume.
 */
package com.soltatix.ipcamera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.soltatix.ipcamera.tab.IpncBaseListActivity;
import com.soltatix.ipcamera.utils.CallbackTask;
import com.soltatix.ipcamera.utils.CameraUtils;
import com.soltatix.ipcamera.utils.CommUtils;
import com.soltatix.ipcamera.utils.Const;
import com.soltatix.ipcamera.utils.DBHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.calromex.ipcamera.utils.NSNotification;
import net.calromex.ipcamera.utils.NSNotificationCenter;
import net.calromex.ipcamera.utils.NSSelector;

public class LocalCamerasActivity extends IpncBaseListActivity {
    /**
     * Created in onCreate only after the click listeners are attached; the listeners, the search
     * thread and addLocalCamera use it only later.
     */
    public DBHelper dBHelper = null;
    private ProgressDialog m_pDialog;

    private Button addButton, editButton, deleteButton, streamButton, alarmButton;
    /**
     * Absolute adapter position of the selected row, or -1 when nothing is selected; set only by
     * updateViews.
     */
    private int listViewSelectedIndex = -1;

    /**
     * Locale tag used to build stream drawable names such as "stream_en_3"; it can only hold "cn",
     * "tw" or "en".
     */
    private String lang;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cameras);

        // The country code is lowercased and then collapsed to "en" unless it is "cn" or "tw", so
        // a locale such as "US" gives "en".
        lang = Locale.getDefault().getCountry().toLowerCase();
        if (!"cn".equals(lang) && !"tw".equals(lang))
            lang = "en";

        ImageView v = (ImageView) findViewById(R.id.header_img);
        v.setImageResource(R.drawable.local);
        TextView tv = (TextView) findViewById(R.id.header_text);
        tv.setText(getResources().getString(R.string.local_camera_list));
        titleRightButton = (Button) findViewById(R.id.title_right_button);
        titleRightButton.setBackgroundResource(R.drawable.search_selector);
        titleRightButton.setVisibility(View.VISIBLE);

        addButton = (Button) findViewById(R.id.add_local_camera_button);
        editButton = (Button) findViewById(R.id.edit_local_camera_button);
        deleteButton = (Button) findViewById(R.id.delete_local_camera_button);
        streamButton = (Button) findViewById(R.id.stream_button);
        alarmButton = (Button) findViewById(R.id.alarm_button);

        // Starts with no selection, so edit, delete, stream and alarm are disabled and dimmed
        // until a row is tapped.
        updateViews(null);
        // 提示框
        m_pDialog = new ProgressDialog(getParent());
        // 设置进度条风格，风格为圆形，旋转的
        m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        m_pDialog.setIndeterminate(false);
        m_pDialog.setCancelable(false);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // A row whose id is "0" has never been saved: it is either a search result
                    // that failed detection or a placeholder. It is removed only from the list,
                    // with no database call and no confirmation.
                    Object localCameraID = camerasData.get(listViewSelectedIndex).get("id");
                    if ("0".equals(localCameraID)) {
                        camerasData.remove(listViewSelectedIndex);
                        ((MyAdapter) getListAdapter()).notifyDataSetChanged();
                        updateViews(null);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                getParent());
                        builder.setMessage(
                                getResources().getString(R.string.delete_confirm))
                                .setCancelable(false)
                                .setPositiveButton(getResources().getString(R.string.delete),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int id) {
                                                // The index is read again when the user confirms, so
                                                // the row that is deleted is the one still selected
                                                // at that moment. The database row goes first, then
                                                // the list entry, then the button states are reset.
                                                dBHelper.deleteLocalCamera(camerasData.get(
                                                        listViewSelectedIndex).get("id").toString());
                                                camerasData.remove(listViewSelectedIndex);
                                                ((MyAdapter) getListAdapter()).notifyDataSetChanged();
                                                dialog.cancel();
                                                updateViews(null);
                                            }
                                        })
                                .setNegativeButton(getResources().getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (listViewSelectedIndex != -1) {
                        // The cast assumes this activity runs inside a BaseGroupActivity, which
                        // performs the animated switch to CameraInfoActivity.
                        BaseGroupActivity parent = (BaseGroupActivity) getParent();
                        Map<String, Object> cameraMap = camerasData
                                .get(listViewSelectedIndex);
                        Intent intent = new Intent(LocalCamerasActivity.this,
                                CameraInfoActivity.class);
                        // The selected row map itself is handed over with op "edit"; the edited
                        // result comes back through the addLocalCamera notification.
                        intent.putExtra("cameraMap", (Serializable) cameraMap); // 传递对象
                        intent.putExtra("op", "edit");
                        parent.switchActivity(
                                "CameraInfoActivity",
                                intent,
                                R.anim.push_right_in,
                                R.anim.push_left_out);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        streamButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (listViewSelectedIndex != -1) {
                        Map<String, Object> cameraMap = camerasData
                                .get(listViewSelectedIndex);
                        int streamID = Integer
                                .parseInt(cameraMap.get("stream").toString());
                        // Stream 2 toggles to 3, and any other value toggles to 2. For example, a
                        // stored "3" becomes 2 and is saved as "2", and with lang "en" the button
                        // shows the drawable "stream_en_2".
                        streamID = (streamID == 2) ? 3 : 2;
                        cameraMap.put("stream", streamID + "");
                        dBHelper.updateLocalCamera(cameraMap);
                        streamButton.setBackgroundResource(getResources()
                                .getIdentifier("stream_" + lang + "_" + streamID, "drawable", getPackageName()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        alarmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (listViewSelectedIndex != -1) {
                        Map<String, Object> cameraMap = camerasData
                                .get(listViewSelectedIndex);
                        // The alarm flag is stored as the string "1" or "0". The button drawable
                        // is changed first, and then the flipped value is written to the row and
                        // to the database.
                        if ("1".equals(cameraMap.get("alarm").toString())) {
                            alarmButton.setBackgroundResource(R.drawable.alarm_off);
                            cameraMap.put("alarm", "0");
                            dBHelper.updateLocalCamera(cameraMap);
                        } else {
                            alarmButton.setBackgroundResource(R.drawable.alarm_on);
                            cameraMap.put("alarm", "1");
                            dBHelper.updateLocalCamera(cameraMap);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        titleRightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                m_pDialog.setTitle(getResources().getString(R.string.search));
                m_pDialog.setMessage(getResources().getString(R.string.searching));
                m_pDialog.show();
                // The search works on a copy of the current rows, so the background thread never
                // reads the live list. It collects its new rows in found, and the handler adds
                // them on the main thread.
                final List<Map<String, Object>> known = new ArrayList<Map<String, Object>>(camerasData);
                final List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();

                new Thread() {
                    public void run() {
                        Message msg = msgHandler.obtainMessage();
                        String cameras = null;
                        try {
                            // If the search throws, code 3 is set and cameras stays null. The
                            // else-if below then keeps 3 rather than replacing it with the
                            // empty-result code 2.
                            cameras = P2PUtil.getInstance().searchCamera();
                        } catch (Exception e1) {
                            msg.what = 3;
                        }

                        try {
                            if (CommUtils.isValidStr(cameras)) {
                                List<String[]> list = CommUtils.getP2PListArray(cameras);
                                int num = 0;
                                String domain, port;
                                boolean isDuplicated;
                                Map<String, Object> newCameraMap;
                                // Each entry holds a domain, a port and an optional third element
                                // used as the name; with only two elements the domain doubles as
                                // the name.
                                for (String[] arr : list) {
                                    domain = arr[0];
                                    port = arr[1];

                                    isDuplicated = false;
                                    // Duplicates are matched on domain and port together. Because
                                    // each new row is also added to known, a camera repeated
                                    // within one reply is added only once.
                                    for (Map<String, Object> cameraData : known) {
                                        if (domain.equals(cameraData.get("domain"))
                                                && port.equals(cameraData.get("port"))) {
                                            isDuplicated = true;
                                            break;
                                        }
                                    }
                                    if (!isDuplicated) {
                                        newCameraMap = new HashMap<String, Object>();
                                        newCameraMap.put("id", "0");
                                        newCameraMap.put("name", arr.length == 2 ? arr[0] : arr[2]);
                                        newCameraMap.put("domain", domain);
                                        newCameraMap.put("port", port);
                                        // New rows get the same defaults as the add button: user
                                        // "admin", an empty password, stream "3" and alarm "1".
                                        newCameraMap.put("user", "admin");
                                        newCameraMap.put("pwd", "");
                                        newCameraMap.put("stream", "3");
                                        newCameraMap.put("alarm", "1");

                                        String url = CameraUtils.getCameraInvokeUrl(newCameraMap, CameraUtils.CAMERA_DETECT);
                                        // The camera is probed with the detect command. Only a
                                        // reachable camera is saved, and its "id" is replaced with
                                        // the database id. An unreachable one is still listed with
                                        // id "0" but is not stored.
                                        boolean status = CameraUtils.invokeCamera(url);

                                        if (status) {
                                            // 保存到数据
                                            newCameraMap.put("id", String.valueOf(dBHelper.insertLocalCamera(newCameraMap)));
                                            num++;
                                        }
                                        known.add(newCameraMap);
                                        found.add(newCameraMap);
                                    }
                                }
                                // arg1 is the total number of entries in the reply, duplicates
                                // included, and arg2 is how many were saved. For example, three
                                // entries with one already known and one reachable give arg1 3 and
                                // arg2 1.
                                msg.what = 1;
                                msg.obj = found;
                                msg.arg1 = list.size();
                                msg.arg2 = num;
                            } else if (msg.what != 3) {
                                msg.what = 2;
                            }
                        } catch (Exception e) {
                            msg.what = 3;
                            e.printStackTrace();
                        }
                        msgHandler.sendMessage(msg);
                    }
                }.start();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    BaseGroupActivity parent = (BaseGroupActivity) getParent();
                    Intent intent = new Intent(LocalCamerasActivity.this,
                            CameraInfoActivity.class);
                    Map<String, Object> cameraMap = new HashMap<String, Object>();
                    cameraMap.put("id", "0");
                    cameraMap.put("user", "admin");
                    cameraMap.put("stream", "3");
                    cameraMap.put("alarm", "1");
                    intent.putExtra("cameraMap", (Serializable) cameraMap); // 传递对象
                    intent.putExtra("op", "add");
                    parent.switchActivity("CameraInfoActivity",
                            intent,
                            R.anim.push_right_in,
                            R.anim.push_left_out);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Must run after all the buttons are looked up, because it hides or shows every one of
        // them.
        checkWifiEnable();

        // 数据库
        dBHelper = new DBHelper(this);

        // 数据
        camerasData = dBHelper.getLocalCameras();
        MyAdapter adapter = new MyAdapter(this);
        setListAdapter(adapter);

        // The selector name must match the public method addLocalCamera below, which receives the
        // notification.
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        // 注册通知
        nc.addObserver(this,
                new NSSelector("addLocalCamera"),
                "addLocalCamera", null);
    }

    @SuppressWarnings({"unchecked", "unused"})
    public void addLocalCamera(NSNotification note) {
        try {
            // The posted map is expected under the key "cameraMap" in userInfo; a null or empty
            // map is ignored.
            Map<String, Object> newCameraMap = (Map<String, Object>) note.userInfo().get
                    ("cameraMap");
            if (newCameraMap != null && newCameraMap.size() > 0) {
                Map<String, Object> cameraMap;

                boolean isUpdate = false;
                for (int i = 0, size = camerasData.size(); i < size; i++) {
                    cameraMap = camerasData.get(i);
                    // An existing row is matched either by id or by the same domain and port. Its
                    // fields are overwritten in place so the adapter keeps the same map object;
                    // with no match, the map is appended.
                    if (newCameraMap.get("id").equals(cameraMap.get("id")) ||
                            (newCameraMap.get("domain").equals(cameraMap.get("domain")) &&
                                    newCameraMap.get("port")
                                            .equals(cameraMap.get("port")))) {
                        cameraMap.put("id", newCameraMap.get("id"));
                        cameraMap.put("name", newCameraMap.get("name"));
                        cameraMap.put("domain", newCameraMap.get("domain"));
                        cameraMap.put("port", newCameraMap.get("port"));
                        cameraMap.put("user", newCameraMap.get("user"));
                        cameraMap.put("pwd", newCameraMap.get("pwd"));
                        cameraMap.put("stream", newCameraMap.get("stream"));
                        cameraMap.put("alarm", newCameraMap.get("alarm"));

                        isUpdate = true;
                        break;
                    }
                }
                if (!isUpdate) {
                    camerasData.add(newCameraMap);
                }
                ((MyAdapter) getListAdapter()).notifyDataSetChanged();

                // Stream and alarm are re-enabled at full opacity after any add or update,
                // whatever row is currently selected.
                streamButton.setEnabled(true);
                alarmButton.setEnabled(true);
                streamButton.getBackground().setAlpha(255);
                alarmButton.getBackground().setAlpha(255);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onDestroy() {
        // Removing the observer before destruction stops the notification center from calling
        // addLocalCamera on a finished activity.
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        // 注销通知
        nc.removeObserver(this);
        super.onDestroy();
    }

    /**
     * Only the Wi-Fi radio state is checked, not whether a network is connected. When Wi-Fi is not
     * enabled, a toast is shown and search plus all five action buttons are hidden.
     */
    private void checkWifiEnable() {
        try {
            WifiManager wm = (WifiManager) getSystemService(
                    Context.WIFI_SERVICE);
            if (wm.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                Toast.makeText(this,
                        getResources().getString(R.string.local_camera_wifi_only),
                        Toast.LENGTH_SHORT)
                        .show();

                titleRightButton.setVisibility(View.GONE);
                addButton.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                streamButton.setVisibility(View.GONE);
                alarmButton.setVisibility(View.GONE);
                return;
            }
            titleRightButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            streamButton.setVisibility(View.VISIBLE);
            alarmButton.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onResume() {
        // Re-checking on every resume restores the buttons after the user turns Wi-Fi on and comes
        // back.
        checkWifiEnable();
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // Reapplies the window background each time the activity comes back from being stopped.
        getWindow().setBackgroundDrawableResource(R.drawable.background_ipnc);
        super.onRestart();
    }

    /**
     * Runs on the thread that created the activity, so each case may safely touch views. Codes 1
     * to 3 end the search dialog; codes 4 and 5 answer a row's play button.
     */
    private final Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // 请求列表
                    case 1:
                        m_pDialog.cancel();
                        // The found rows are appended without a duplicate check here, because the
                        // search thread already filtered them against its snapshot.
                        camerasData.addAll((List<Map<String, Object>>) msg.obj);
                        ((MyAdapter) getListAdapter()).notifyDataSetChanged();
                        // The toast text reads part1, the total count, part2, then part3, the
                        // saved count, and part2 again. When nothing was saved, the no-result
                        // toast is shown, even though unsaved rows may still have been appended.
                        if (msg.arg2 != 0) {
                            Toast.makeText(getApplicationContext(),
                                    new StringBuilder()
                                            .append(getResources()
                                                    .getString(R.string.searched_part1))
                                            .append(" ")
                                            .append(msg.arg1)
                                            .append(" ")
                                            .append(getResources()
                                                    .getString(R.string.searched_part2))
                                            .append(", ")
                                            .append(getResources()
                                                    .getString(R.string.searched_part3))
                                            .append(" ")
                                            .append(msg.arg2)
                                            .append(" ")
                                            .append(getResources()
                                                    .getString(R.string.searched_part2)).toString(),
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.searched_no_result),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                        break;
                    // 请求长度为空
                    case 2:
                        m_pDialog.cancel();
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.searched_no_result)
                                , Toast.LENGTH_SHORT)
                                .show();
                        break;
                    // 请求失败
                    case 3:
                        m_pDialog.cancel();
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.searched_failure),
                                Toast.LENGTH_SHORT).show();
                        break;
                    //局域网摄像机可达
                    case 4: {
                        // arg1 carries the adapter position the play thread probed. The
                        // CallbackTask marks the row with "p2p" set to "0" before starting the
                        // player with that row's map.
                        final int pos = msg.arg1;
                        CallbackTask callbackTask = new CallbackTask() {
                            public void run() {
                                Map<String, Object> cameraMap = camerasData.get(pos);
                                cameraMap.put("p2p", "0");
                                VideoPlayerActivity.start(LocalCamerasActivity.this, cameraMap);
                            }
                        };
                        callbackTask.execute();
                    }
                    break;
                    //局域网摄像机不可达
                    case 5:
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.camera_connect_failure),
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * With null, it clears the selection and resets every visible row background. With a row view,
     * it selects that row, or deselects it when it is already selected, and then enables buttons
     * to match.
     */
    private void updateViews(View view) {
        try {
            boolean enabled = false, notDefaultId = false;
            if (view == null) {
                listViewSelectedIndex = -1;

                // Only the list's current child views exist, so only visible rows have their
                // background reset.
                int count = getListView().getChildCount();
                View v_;
                for (int i = 0; i < count; i++) {
                    v_ = getListView().getChildAt(i);
                    v_.setBackgroundResource(R.drawable.background_listview);
                }
            } else {
                int count = getListView().getChildCount();
                View v_;
                for (int i = 0; i < count; i++) {
                    v_ = getListView().getChildAt(i);
                    if (view == v_) {
                        // A child's adapter position is the first visible position plus its child
                        // index. For example, with the first visible position at 4, tapping child
                        // 2 gives index 6; tapping it again recurses with null to clear the
                        // selection.
                        if (listViewSelectedIndex == getListView().getFirstVisiblePosition() + i) {
                            v_.setBackgroundResource(R.drawable.background_listview);
                            updateViews(null);
                            return;
                        }
                        listViewSelectedIndex = getListView().getFirstVisiblePosition() + i;
                        v_.setBackgroundResource(R.drawable.background_listview_selected);

                        enabled = true;
                        Map<String, Object> cameraMap = camerasData.get(listViewSelectedIndex);
                        // Stream and alarm stay disabled for unsaved rows with id "0", because
                        // their toggles write to the database by id.
                        if (!"0".equals(cameraMap.get("id"))) {
                            notDefaultId = true;

                            streamButton.setBackgroundResource(getResources().getIdentifier(
                                    "stream_" + lang + "_" + cameraMap.get("stream").toString(),
                                    "drawable", getPackageName()));

                            alarmButton.setBackgroundResource(
                                    ("1".equals(cameraMap.get("alarm").toString()) ?
                                            R.drawable.alarm_on : R.drawable.alarm_off));
                        }
                    } else {
                        v_.setBackgroundResource(R.drawable.background_listview);
                    }
                }
            }
            editButton.setEnabled(enabled);
            deleteButton.setEnabled(enabled);
            streamButton.setEnabled(enabled && notDefaultId);
            alarmButton.setEnabled(enabled && notDefaultId);
            // Disabled buttons are dimmed with Const.ALPHA_DISABLED and enabled ones drawn at full
            // opacity, so the alpha always follows the enabled state.
            editButton.getBackground().setAlpha((enabled ? 255 : Const.ALPHA_DISABLED));
            deleteButton.getBackground().setAlpha((enabled ? 255 : Const.ALPHA_DISABLED));
            streamButton.getBackground().setAlpha((enabled && notDefaultId ? 255 : Const.ALPHA_DISABLED));
            alarmButton.getBackground().setAlpha((enabled && notDefaultId ? 255 : Const.ALPHA_DISABLED));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapts camerasData, the same list the actions and handler change, so each change is followed
     * by notifyDataSetChanged.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return camerasData.size();
        }

        /**
         * Rows are read directly from camerasData by position, so no item or stable id is
         * provided.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when no recycled view is offered; its child views are
            // cached in a ViewHolder stored as the view's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.camera_listview_local, null);
                holder.camera_img = (ImageView) convertView.findViewById(R.id.camera_img);
                holder.name = (TextView) convertView.findViewById(R.id.camera_name);
                holder.info = (TextView) convertView.findViewById(R.id.camera_info);
                holder.deleteCameraButton = (Button) convertView.findViewById(R.id.delete_local_camera_button);
                holder.editCameraButton = (Button) convertView.findViewById(R.id.edit_local_camera_button);
                holder.playCameraButton = (Button) convertView.findViewById(R.id.play_local_camera_button);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Object id = camerasData.get(position).get("id");
            // INVISIBLE keeps the play button's space in the layout, so saved and unsaved rows
            // line up.
            if ("0".equals(id))
                holder.playCameraButton.setVisibility(View.INVISIBLE);
            else
                holder.playCameraButton.setVisibility(View.VISIBLE);

            int imageRes = R.drawable.g11;
            holder.camera_img.setBackgroundResource(imageRes);

            holder.name.setText((String) camerasData.get(position).get("name"));
            holder.info.setText(new StringBuilder()
                    .append((String) camerasData.get(position).get("domain"))
                    .append(":")
                    .append((String) camerasData.get(position).get("port")).toString());

            // Listeners are set again on every bind so a recycled row acts on its current
            // position. The reachability probe runs off the main thread and reports code 4 or 5 to
            // msgHandler.
            holder.playCameraButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        new Thread() {
                            public void run() {
                                Message msg = msgHandler.obtainMessage();
                                String url = CameraUtils.getCameraInvokeUrl(
                                        camerasData.get(position), CameraUtils.CAMERA_DETECT);
                                boolean status = CameraUtils.invokeCamera(url);
                                msg.what = status ? 4 : 5;
                                msg.arg1 = position;
                                msgHandler.sendMessage(msg);
                            }
                        }.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Tapping anywhere on the row sends that row view to updateViews, which works out its
            // position from the visible children.
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    updateViews(v);
                }
            });

            return convertView;
        }

    }

    /**
     * Caches one row's child views so getView does not look them up again on a recycled row.
     */
    public final class ViewHolder {
        public ImageView camera_img;
        public TextView name;
        public TextView info;
        public Button editCameraButton;
        public Button deleteCameraButton;
        public Button playCameraButton;
    }

}
