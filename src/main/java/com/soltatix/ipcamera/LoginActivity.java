/*
 * Handles the remote login screen: it fills the username and password fields from saved
 * preferences, then checks them and sends them to a login service over HTTP. doLogin validates the
 * fields, shows a spinner and runs the request on a background thread. That thread turns the reply
 * into a Message code for msgHandler, which runs on the UI thread, shows the result, saves the
 * credentials and swaps in the camera list screen. The activity is hosted inside a group activity,
 * so dialogs and screen changes go through getParent().
 */
package com.soltatix.ipcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.soltatix.ipcamera.tab.BaseGroupActivity;
import com.soltatix.ipcamera.utils.CommUtils;
import com.soltatix.ipcamera.utils.ConfigUtils;
import com.soltatix.ipcamera.utils.EncryptUtil;

import java.net.URLEncoder;
import java.util.Locale;

public class LoginActivity extends Activity {
	private EditText  			usernameEditText, passwordEditText;
	private CheckBox 			rememberMeCheckbox;
	/**
	 * Progress spinner for the current login attempt, replaced by each doLogin call and cancelled
	 * by msgHandler after any reply.
	 */
	ProgressDialog m_pDialog;	

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        ((ImageView)findViewById(R.id.header_img)).setImageResource(R.drawable.login);
        ((TextView)findViewById(R.id.header_text)).setText(getResources().getString(R.string.remote_login));
        
        ImageView logoImg = (ImageView)findViewById(R.id.login_logo);
        // The logo suffix comes from the default locale's country, lowercased. For example, a Hong
        // Kong locale yields "hk", which picks the drawable named "logo" + appname + "_tw", and
        // any country other than cn, tw or hk gets "_en".
        String country = Locale.getDefault().getCountry().toLowerCase();
        String appname = "_wiseye";
        if("cn".equals(country))
        {
        	logoImg.setImageResource(getResources().getIdentifier("logo" + appname + "_cn", "drawable", getPackageName()));
        }
        else if("tw".equals(country) || "hk".equals(country))
        {
        	logoImg.setImageResource(getResources().getIdentifier("logo" + appname + "_tw", "drawable", getPackageName()));
        }
        else
        {
        	logoImg.setImageResource(getResources().getIdentifier("logo" + appname + "_en", "drawable", getPackageName()));
        }
        
        usernameEditText = (EditText)findViewById(R.id.username_edit);
        passwordEditText = (EditText)findViewById(R.id.password_edit);
        
        rememberMeCheckbox = (CheckBox)findViewById(R.id.remembe_me_checkbox);
        
        // Saved values are only restored when the flag is exactly "1". A missing flag reads as ""
        // and so leaves both fields empty and the box unchecked.
        SharedPreferences settings = getSharedPreferences("ZA_IPCamera_User_PrefsFile", 0);
        boolean isRemember = "1".equals(settings.getString("rememberMe", ""));
        usernameEditText.setText(isRemember ? settings.getString("username", ""):"");
        passwordEditText.setText(isRemember ? settings.getString("password", ""):"");
        rememberMeCheckbox.setChecked(isRemember);
        
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				doLogin();
			}
        });
        // 推送消息启动，完全登录
        if (ConfigUtils.getPushStartUp(LoginActivity.this)) {
            if(CommUtils.isValidStr(usernameEditText.getText().toString()) && CommUtils.isValidStr(passwordEditText.getText().toString())) {
                ConfigUtils.setPushStartUp(LoginActivity.this, false);
                doLogin();
            }
        }
    }
    
    /**
     * Validates the fields on the UI thread, shows the spinner, then does the network call on a
     * new thread. It returns early with a toast when either field fails CommUtils.isValidStr, and
     * in that case no dialog or thread is created.
     */
    private void doLogin() {
    	try {
            final String username = usernameEditText.getText().toString();
            if(!CommUtils.isValidStr(username)) {
            	Toast.makeText(getApplicationContext(),getResources().getString(R.string.username_null), Toast.LENGTH_SHORT).show();
            	return;
            }
            final String password = passwordEditText.getText().toString();
            if(!CommUtils.isValidStr(password)) {
            	Toast.makeText(getApplicationContext(),getResources().getString(R.string.password_null), Toast.LENGTH_SHORT).show();
            	return;
            }
            // The dialog is built on the parent context because this activity lives inside a group
            // activity.
            m_pDialog = new ProgressDialog(getParent());
            m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            m_pDialog.setTitle(getResources().getString(R.string.login));
			m_pDialog.setMessage(getResources().getString(R.string.logining));
			m_pDialog.setIndeterminate(false);
			m_pDialog.setCancelable(true);
			m_pDialog.show();
            
            // The username is trimmed and URL-encoded before the thread starts. The password is
            // trimmed and passed through EncryptUtil.toMD5 inside the thread.
            final String encodedUser = URLEncoder.encode(username.trim(), "UTF-8");
	        Thread thread = new Thread() {
	            public void run() {
	            	// Obtaining the Message from msgHandler targets it at that handler, so
	            	// sendMessage delivers it to the UI thread.
	            	Message msg = msgHandler.obtainMessage();
	            	String httpUrl = "http://www.login-service.example/httpLogin.html?user=" + encodedUser + "&psw=" + EncryptUtil.toMD5(password.trim());
	            	String ret = CommUtils.invokeHttpUrl(httpUrl);
            		// A null reply or "0" maps to arg1 0, and "-1" maps to -1. Any other text maps
            		// to 1 and carries the reply as obj. For example, the reply "#70 xyz" becomes
            		// obj "xyz", because only the first "#70 " is removed.
            		if(null == ret || "0".equals(ret))
                    	msg.arg1 = 0;
            		else if("-1".equals(ret))
            		{
            			msg.arg1 = -1;
            		}
            		else
            		{
            			ret = ret.replaceFirst("#70 ","");
                    	msg.arg1 = 1;
                    	msg.obj = ret;
            		}
                    msgHandler.sendMessage(msg);
	            }
	        };
	        thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread. This is why the toasts and view access below run safely on the UI
     * thread.
     */
    private final Handler msgHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            try {
                switch (msg.arg1) {
                case -1:
                	Toast.makeText(getApplicationContext(),getResources().getString(R.string.netword_error), Toast.LENGTH_SHORT).show();
                	break;
                case 0:
                	Toast.makeText(getApplicationContext(),getResources().getString(R.string.username_or_password_error), Toast.LENGTH_SHORT).show();
                	break;
                // Both fields are saved on every successful login, with the text exactly as typed
                // rather than trimmed. Only the rememberMe value decides whether onCreate restores
                // them later.
                case 1: {
                    //保存用户名密码
                    SharedPreferences settings = getSharedPreferences("ZA_IPCamera_User_PrefsFile",0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("username", usernameEditText.getText().toString());
                    editor.putString("password", passwordEditText.getText().toString());
                    editor.putString("rememberMe", rememberMeCheckbox.isChecked() ? "1" : "0");
                    editor.commit();
                    
                    // The parent must be a BaseGroupActivity or this cast throws, which the catch
                    // below swallows. The camera list text from the reply travels to the next
                    // screen as the "cameras" extra.
                    BaseGroupActivity parent = (BaseGroupActivity)LoginActivity.this.getParent();
                    Intent intent = new Intent(LoginActivity.this, RemoteCamerasActivity.class);
                    intent.putExtra("cameras", msg.obj.toString());
                    parent.switchActivity("RemoteCamerasActivity", intent, R.anim.push_right_in, R.anim.push_left_out);
                    } break;
                // An arg1 of 2 shows an update dialog instead. Its positive button opens the
                // download page in a viewer activity, and its negative button stores a false
                // update-prompt setting through ConfigUtils.
                case 2:
                	{
                		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
                    	builder.setMessage(getResources().getString(R.string.update_version_content))
                    			.setCancelable(true)
                    			.setPositiveButton(getResources().getString(R.string.update_download_now), new DialogInterface.OnClickListener() {
                    				public void onClick(DialogInterface dialog, int id) {
										String url = "http://www.camera-vendor.example/downloadAndroidAPK.html?type=default";
										Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
										startActivity(it);
                    				}
                    			})
                    			.setNegativeButton(getResources().getString(R.string.update_no_prompt), new DialogInterface.OnClickListener() {
                    				public void onClick(DialogInterface dialog, int id) {
                    				    ConfigUtils.setUpdatePrompt(getParent(), false);
                    					dialog.cancel();
                    				}
                    			});
                    	builder.create().show();
                	}break;
                }
                
                // The spinner is cancelled after every message, including arg1 values that match
                // no case.
                if(m_pDialog != null)
                	m_pDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    
	/**
	 * Only the first back-key event, with repeat count 0, asks for exit confirmation and is
	 * consumed by returning true. Repeated back events and all other keys fall through to the
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
        	builder.setMessage(getResources().getString(R.string.exit_confirm))
        			.setCancelable(false)
        			.setPositiveButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int id) {
        					// Confirming exit ends the whole process, not just this activity.
        					System.exit(0);
        				}
        			})
        			.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int id) {
        					dialog.cancel();
        				}
        			});
        	builder.create().show();
			bRet = true;
		}
		else
		{
			bRet = super.onKeyDown(keyCode, event);
		}
		
		return bRet;
	}
}
