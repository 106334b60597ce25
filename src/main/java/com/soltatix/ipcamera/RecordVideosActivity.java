/*
 * Shows the recorded files found in the record folder on external storage as a list, ordered by
 * MyComparator, inside a parent BaseGroupActivity that the title back button and the hardware back
 * key both delegate to. videosData backs the adapter; each row shows a display name plus play and
 * delete buttons. Play opens RecordPlayerActivity with the File as an extra. Delete asks for
 * confirmation, deletes the file and posts the result to msgHandler, which removes the row on
 * success. An "addNewRecord" notification observer, registered in onCreate and removed in
 * onDestroy, puts newly recorded files at the top.
 */
package com.soltatix.ipcamera;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.soltatix.ipcamera.tab.BaseGroupActivity;
import com.soltatix.ipcamera.utils.CommUtils;
import com.soltatix.ipcamera.utils.Const;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.calromex.ipcamera.utils.NSNotification;
import net.calromex.ipcamera.utils.NSNotificationCenter;
import net.calromex.ipcamera.utils.NSSelector;

public class RecordVideosActivity extends ListActivity {
    /**
     * Each map holds one entry, "file" to a File, and its index is the list row position.
     */
    private List<Map<String, Object>> videosData;
       
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_videos);
        
        ImageView img = (ImageView) findViewById(R.id.header_img);
    	img.setImageResource(R.drawable.video);
    	TextView title = (TextView) findViewById(R.id.header_text);
    	title.setText(getResources().getString(R.string.record_video_list));
        
        Button but = (Button) findViewById(R.id.title_left_button);
		but.setBackgroundResource(R.drawable.back_selector);
		but.setVisibility(View.VISIBLE);
		but.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The cast requires this activity to be hosted inside a BaseGroupActivity.
				BaseGroupActivity gpa = (BaseGroupActivity) getParent();
				gpa.back();
			}
		});
		
		videosData = new ArrayList<Map<String, Object>>() ;
		String videoRoot = CommUtils.getSDPath() + File.separator + Const.RECORD_FOLDER;
		
		File folder = new File(videoRoot);
		// A missing folder is created and the list starts empty; otherwise every entry listFiles
		// returns becomes a row, not only video files.
		if (folder == null || !folder.isDirectory()) {
			folder.mkdirs();
		} else {
			File[] files = getSortFiles(folder);
	        for (File f : files) {
		       Map<String, Object> map = new HashMap<String, Object>();
				map.put("file", f);
		       videosData.add(map);
	        }
		}
	        MyAdapter m = new MyAdapter(this);  
	        setListAdapter(m);
		
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
 	    // The selector string matches the public addNewRecord method below, which takes the
 	    // NSNotification.
 	    nc.addObserver(this, new NSSelector("addNewRecord"), "addNewRecord", null);
    }
    
    /**
     * Copies the entries into a list, sorts it and writes the result back into the same array; an
     * empty array is returned as is.
     */
    private File[] getSortFiles(File file) {
    	File[] files = file.listFiles();
    	if (files.length > 0) {
    		List<File> lstFiles = new ArrayList<File>();
    		for (File f:files)
    			lstFiles.add(f);
    		
    		Collections.sort(lstFiles, new MyComparator());  
    		for(int i=0; i<lstFiles.size(); i++){
    			files[i] = lstFiles.get(i);
    		}
    	}
    	return files;
    }
    
    public void addNewRecord(NSNotification notification) {
    	// The notification's userInfo must carry a File under the key "file".
    	File file = (File) notification.userInfo().get("file");
    	
       Map<String, Object> map = new HashMap<String, Object>();
 	   map.put("file", file);
 	   // Inserted at index 0 so the new recording shows at the top before the adapter refreshes.
 	   videosData.add(0, map);
       ((MyAdapter)getListAdapter()).notifyDataSetChanged();    
    }
    
    @Override
    protected void onDestroy() {
    	// Unregistering stops notifications from reaching this activity after it is destroyed.
    	NSNotificationCenter.defaultCenter().removeObserver(this);
    	super.onDestroy();
	}
    

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only the first press of back, not repeats, is handled, and it goes to the parent's
	    // back().
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	        BaseGroupActivity gpa = (BaseGroupActivity) getParent();
			gpa.back();
	        
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

    
    public class MyAdapter extends BaseAdapter {  
        private LayoutInflater mInflater;  
        public MyAdapter(Context context){  
            this.mInflater = LayoutInflater.from(context);  
        }
       
        @Override  
        public int getCount(){
            return videosData.size();  
        }
       
        @Override  
        public Object getItem(int arg0) {
            return null;  
        }
       
        @Override  
        public long getItemId(int arg0) {
            return 0;  
        }
       
        @Override  
        public View getView(final int position, View convertView, ViewGroup parent) {  
            // A holder is created once per inflated row and kept in the view's tag, so recycled
            // rows skip the findViewById calls.
            ViewHolder holder = null;  
            if (convertView == null) {  
                holder=new ViewHolder();   
                convertView = mInflater.inflate(R.layout.record_videos_listview, null);
                holder.time = (TextView)convertView.findViewById(R.id.record_time);
                holder.deleteButton = (Button)convertView.findViewById(R.id.delete_record_button);
                // Alpha 255 keeps the button backgrounds fully opaque.
                holder.deleteButton.getBackground().setAlpha(255);
                holder.playButton = (Button)convertView.findViewById(R.id.play_record_button);
                holder.playButton.getBackground().setAlpha(255);
                convertView.setTag(holder);  
            }else {              
                holder = (ViewHolder)convertView.getTag();  
            }  
            
           holder.time.setText(CommUtils.generateDisplayFileName((File) videosData.get(position).get("file")));
           // Listeners are rebound on every call because a recycled row may now show a different
           // position.
           holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// The dialog uses the parent activity as its context.
						AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
		    			builder.setMessage(getResources().getString(R.string.delete_record_confirm) + "?")
		    				.setCancelable(false)
		    				.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
		    					public void onClick(DialogInterface dialog, int id) {
		    						Message msg = msgHandler.obtainMessage();
		    						try {
			    						File file = (File)videosData.get(position).get("file");
		    							// arg1 is 1 when delete returns true and 2 when it returns
		    							// false or throws; arg2 carries the row position for
		    							// msgHandler.
		    							msg.arg1 = file.delete() ? 1 : 2;
		    						} catch (Exception e) {
		    							msg.arg1 = 2;
		    						}
	 	    					    msg.arg2 = position;
		    						msgHandler.sendMessage(msg);
		    					}
		    				})
		    				.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int id) {
		                             dialog.cancel();
		                        }
		    				});
		    			AlertDialog alert = builder.create();
		    			alert.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			});
            
           holder.playButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(RecordVideosActivity.this, RecordPlayerActivity.class);
					// Sent as a Serializable extra under "videoFile", the key RecordPlayerActivity
					// reads.
					File videoFile = (File)videosData.get(position).get("file");
					intent.putExtra("videoFile", videoFile);
					startActivity(intent);
				}
			});
            return convertView;  
        }  
    }
    
    // Sorts descending by the second '_'-separated part of the base file name
    class MyComparator implements Comparator{
 		@Override
 		public int compare(Object lhs, Object rhs) {
 			// Text after the last dot is dropped first, e.g. "x_0042.mp4" becomes "x_0042".
 			File file1 = (File) lhs;
 			File file2 = (File) rhs;
 			String lName = file1.getName();
 			
 			if (lName.indexOf(".") != -1)
 				lName = lName.substring(0, lName.lastIndexOf("."));
 			
 			String rName = file2.getName();
 			if (rName.indexOf(".") != -1)
 				rName = rName.substring(0, rName.lastIndexOf("."));
 			
 			// Only when both names contain '_' are the second parts compared, so "x_0107" sorts
 			// before "x_0042"; otherwise the whole base names are compared, also descending.
 			if (lName.indexOf("_") != -1 && rName.indexOf("_") != -1) {
 				lName = lName.split("_")[1];
 				rName = rName.split("_")[1];
 			}
 				
 			return rName.compareTo(lName);	
 		}
     }
    
    public final class ViewHolder {  
          public TextView time;  
          public Button deleteButton;
          public Button playButton;
     }  
    
    private final Handler msgHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		try {
	    		// Any arg1 other than 1 or 2 is ignored.
	    		switch(msg.arg1) {
				case 1:
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
					// Removes by the posted position and then refreshes the list.
					videosData.remove(msg.arg2);
			        ((MyAdapter)getListAdapter()).notifyDataSetChanged(); 
					break;
				case 2:
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
					break;	
				}
    		} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    };
}
