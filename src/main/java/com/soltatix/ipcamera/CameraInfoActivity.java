/*
 * Edits or adds a local camera entry passed in as the "cameraMap" intent extra. The save button
 * checks the fields in order and rejects a domain and port already stored under another id in
 * DBHelper. It then copies the fields into cameraMap and probes the camera on a background thread.
 * msgHandler either stores the map (insert when its id is "0", update otherwise), posts
 * "addLocalCamera" and returns to the parent group activity, or shows that the camera could not be
 * reached. The "op" extra only picks the header image and title.
 */
package com.soltatix.ipcamera;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.soltatix.ipcamera.tab.BaseGroupActivity;
import com.soltatix.ipcamera.tab.IpncBaseActivity;
import com.soltatix.ipcamera.utils.CameraUtils;
import com.soltatix.ipcamera.utils.CommUtils;
import com.soltatix.ipcamera.utils.DBHelper;

import java.util.List;
import java.util.Map;

import net.calromex.ipcamera.utils.NSDictionary;
import net.calromex.ipcamera.utils.NSNotificationCenter;

/**
 * @ClassName: CameraInfoActivity
 * @Description: 摄像机信息界面
 */
public class CameraInfoActivity extends IpncBaseActivity {
    /**
     * Serializable map from the intent. It supplies the initial field values and the id, and is
     * updated in place before the probe so both the probe URL and the stored row use the edited
     * values.
     */
    private Map<String, Object> cameraMap;
    private EditText nameEditText;
    private EditText domainEditText;
    private EditText portEditText;
    private EditText userEditText;
    private EditText pwdEditText;
	 DBHelper dBHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.camera_info);

		dBHelper = new DBHelper(this);

        // Any value other than "add", including a missing extra, shows the edit header.
        String op = getIntent().getStringExtra("op");
        if ("add".equals(op)) {
            ((ImageView) this.findViewById(R.id.header_img)).setImageResource(R.drawable.add);
            ((TextView) this.findViewById(R.id.header_text)).setText(
                    this.getResources().getString(R.string.add_local_camera));
        } else {
            ((ImageView) this.findViewById(R.id.header_img)).setImageResource(R.drawable.edit);
            ((TextView) this.findViewById(R.id.header_text)).setText(
                    this.getResources().getString(R.string.edit_local_camera));
        }

        this.setBackButtonEvent(((Button) this.findViewById(R.id.title_left_button)));

        // Must not be null, since every field below reads from it.
        cameraMap = (Map<String, Object>) getIntent().getSerializableExtra("cameraMap");

        nameEditText = ((EditText) this.findViewById(R.id.camera_name_edittext));
        nameEditText.setText(CommUtils.ensureNotNullString(cameraMap.get("name")));

        domainEditText = ((EditText) this.findViewById(R.id.camera_domain_edittext));
        domainEditText.setText(CommUtils.ensureNotNullString(cameraMap.get("domain")));

        portEditText = ((EditText) this.findViewById(R.id.camera_port_edittext));
        portEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        portEditText.setText(CommUtils.ensureNotNullString(cameraMap.get("port")));

        userEditText = ((EditText) this.findViewById(R.id.camera_user_edittext));
        userEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        userEditText.setText(CommUtils.ensureNotNullString(cameraMap.get("user")));

        pwdEditText = ((EditText) this.findViewById(R.id.camera_pwd_edittext));
        pwdEditText.setText(CommUtils.ensureNotNullString(cameraMap.get("pwd")));

        this.findViewById(R.id.camera_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // Checks run in order and only the first failing field gets a toast; the
                    // password is never checked, so it may be empty.
                    if (!CommUtils.isValidStr(nameEditText.getText().toString())) {
                        Toast.makeText(
                                CameraInfoActivity.this.getApplicationContext(),
                                CameraInfoActivity.this.getResources().getString(R.string.camera_name_null),
                                Toast.LENGTH_SHORT
                        ).show();
                    } else if (!CommUtils.isValidStr(domainEditText.getText().toString())) {
                        Toast.makeText(
                                CameraInfoActivity.this.getApplicationContext(),
                                CameraInfoActivity.this.getResources().getString(R.string.camera_domain_null),
                                Toast.LENGTH_SHORT
                        ).show();
                    } else if (!CommUtils.isCorrectInt(portEditText.getText().toString())) {
                        // The port must pass CommUtils.isCorrectInt; the field is also limited to
                        // number input.
                        Toast.makeText(
                                CameraInfoActivity.this.getApplicationContext(),
                                CameraInfoActivity.this.getResources().getString(R.string.camera_port_null),
                                Toast.LENGTH_SHORT
                        ).show();
                    } else if (!CommUtils.isValidStr(userEditText.getText().toString())) {
                        Toast.makeText(
                                CameraInfoActivity.this.getApplicationContext(),
                                CameraInfoActivity.this.getResources().getString(R.string.camera_user_null),
                                Toast.LENGTH_SHORT
                        ).show();
                    } else {

                        // Example: editing camera id 3 when the only stored row with that domain
                        // and port is row 3 is not a duplicate, because the ids are equal. A new
                        // camera carries id 0, so any stored row with that domain and port counts.
                        // The comparison is plain string equality, so ports 80 and 080 differ.
                        boolean duplicate = false;
						//判断数据库中是否有该摄像机
						List<Map<String, Object>> cameras = dBHelper.getLocalCameras();

						for (Map<String, Object> camera : cameras) {
							if (domainEditText.getText().toString().equals(camera.get("domain").toString())
								&& portEditText.getText().toString().equals(camera.get("port").toString())
								&& !CommUtils.ensureNotNullString(cameraMap.get("id")).equals(camera.get("id").toString()))
							{
								duplicate = true;
								break;
							}
						}

                        if (duplicate) {
                            Toast.makeText(
                                    CameraInfoActivity.this.getApplicationContext(),
                                    CameraInfoActivity.this.getResources().getString(R.string.camera_exists),
                                    Toast.LENGTH_SHORT
                            ).show();
                            return;
                        }

                        // Written before the probe, so a failed probe still leaves the edited
                        // values in cameraMap for the next save.
                        cameraMap.put("name", nameEditText.getText().toString());
                        cameraMap.put("domain", domainEditText.getText().toString());
                        cameraMap.put("port", portEditText.getText().toString());
                        cameraMap.put("user", userEditText.getText().toString());
                        cameraMap.put("pwd", pwdEditText.getText().toString());
						//判断该摄像机是否可用
                        new Thread() {
                            public void run() {
                                Message msg = msgHandler.obtainMessage();

                                // Builds a CAMERA_DETECT request from the map and invokes it off
                                // the main thread; the result becomes arg1 1 (reachable) or 2 (not
                                // reachable).
                                String invokeUrl = CameraUtils.getCameraInvokeUrl(cameraMap, CameraUtils.CAMERA_DETECT);
                                boolean cameraInvoked = CameraUtils.invokeCamera(invokeUrl);

                                msg.arg1 = (cameraInvoked) ? 1 : 2;
                                msgHandler.sendMessage(msg);
                            }
                        }.start();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Runs on the main thread, so the database write, the notification and the back navigation all
     * happen there.
     */
    private final Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            try {
                switch (msg.arg1) {
                case 1:

					//本地摄像机信息存入数据库
					if ("0".equals(CommUtils.ensureNotNullString(cameraMap.get("id")))) {
						// The new row id is stored back as a string, so the posted map carries the
						// real id instead of 0.
						long id = dBHelper.insertLocalCamera(cameraMap);
						cameraMap.put("id", String.valueOf(id));
					} else {
						dBHelper.updateLocalCamera(cameraMap);
					}
                    
                    // Posted for both inserts and updates, carrying the same map instance.
                    NSDictionary dict = new NSDictionary();
                    dict.put("cameraMap", cameraMap);
                    NSNotificationCenter.defaultCenter()
                            .postNotification(
                                    "addLocalCamera", null, dict
                            );

                    // Closes this screen through the hosting group activity once the camera is
                    // saved.
                    BaseGroupActivity parentActivity = (BaseGroupActivity) CameraInfoActivity.this
                            .getParent();
                    parentActivity.back();
                    break;
                case 2:
                    Toast.makeText(
                            CameraInfoActivity.this.getApplicationContext(),
                            CameraInfoActivity.this.getResources().getString(
                                    R.string.camera_not_exists
                            ),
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

}
