/*
 * Lists the files in the snapshot folder on external storage as a thumbnail grid in reverse path
 * order. Taps toggle a selection, and a confirmation dialog deletes either the selection or every
 * listed file. Reloading goes through updateUI, which posts UPDATELIST to msgHandler so that
 * photos is rebuilt on the main thread, where the handler was created. onResume reloads only when
 * the ConfigUtils flag asks for it, and a confirmed deletion reloads afterwards. The click
 * listener, the handler, the dialog and PhotoAdapter all share photos and selectedPhotos, and the
 * adapter reads both lists on every redraw.
 */
package com.soltatix.ipcamera.photo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltatix.ipcamera.R;
import com.soltatix.ipcamera.RecordVideosActivity;
import com.soltatix.ipcamera.menu.MenuInfo;
import com.soltatix.ipcamera.menu.MenuUtils;
import com.soltatix.ipcamera.tab.BaseGroupActivity;
import com.soltatix.ipcamera.tab.IpncBaseActivity;
import com.soltatix.ipcamera.utils.CommUtils;
import com.soltatix.ipcamera.utils.ConfigUtils;
import com.soltatix.ipcamera.utils.Const;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * @ClassName: SnapshotPhotosActivity
 * @Description: 告警照片界面，照片按时间倒序显示
 */
public class SnapshotPhotosActivity extends IpncBaseActivity implements UIinterface {
	/**
	 * Files in grid order, so a grid position indexes this list directly.
	 */
	private List<File> photos = new ArrayList<File>();
	/**
	 * Subset of photos chosen by taps, matched by File equality (same path), and emptied on every
	 * reload.
	 */
	private List<File> selectedPhotos = new ArrayList<File>();
	private PhotoAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.snapshot_photos);

		((ImageView) findViewById(R.id.header_img)).setImageResource(R.drawable.photo);
		((TextView) findViewById(R.id.header_text)).setText(getResources().getString(R.string.alarm_photos_list));

		Button titleRightButton = (Button) findViewById(R.id.title_right_button);
		titleRightButton.setBackgroundResource(R.drawable.goto_video);
		titleRightButton.setVisibility(View.VISIBLE);
		titleRightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Precondition: this activity is hosted in a BaseGroupActivity, or the cast throws
				// ClassCastException.
				BaseGroupActivity parent = (BaseGroupActivity) getParent();
				Intent intent = new Intent(SnapshotPhotosActivity.this, RecordVideosActivity.class);
				parent.switchActivity("RecordVideosActivity", intent, R.anim.push_right_in, R.anim.push_left_out);
			}
		});

		adapter = new PhotoAdapter(this);
		GridView gridView = (GridView) findViewById(R.id.gvmenu);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File photo = photos.get(position);
				// remove returns false when the file was not selected, so a tap toggles: the first
				// tap adds it and the second removes it.
				if (!selectedPhotos.remove(photo)) {
					selectedPhotos.add(photo);
				}
				// Redraw so getView repaints each cell background from selectedPhotos.
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (ConfigUtils.getShouldReflashSnapshotPhoto(this)) {
			// The flag is cleared before reloading, so later resumes skip the reload until
			// something sets the flag again.
			ConfigUtils.setShouldReflashSnapshotPhoto(this, false);
			updateUI();
		}
	}

	public void updateUI() {
		// Posting instead of rebuilding inline keeps all list changes on the handler's thread,
		// whoever calls this.
		msgHandler.sendEmptyMessage(UPDATELIST);
	}

	@SuppressLint("HandlerLeak")
	private final Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATELIST:
				photos.clear();
				// The selection is dropped because the files on disk may have changed or been
				// deleted since it was made.
				selectedPhotos.clear();
				String sdCardPath = CommUtils.getSDPath();
				// A null SD path leaves the grid empty, and listFiles also gives null when the
				// folder is missing or unreadable.
				File[] files = sdCardPath == null ? null
						: new File(sdCardPath + File.separator + Const.SNAPSHOT_FOLDER).listFiles();
				if (files != null) {
					photos.addAll(Arrays.asList(files));
					// 文件名即时间，倒序即最新在前
					Collections.sort(photos, Collections.reverseOrder());
				}
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		for (MenuInfo info : MenuUtils.getMenuList(this)) {
			menu.add(0, info.id, 0, info.title).setIcon(info.imgsrc);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item other than MENU_DELETE_ALL is treated as delete-selected.
		final boolean deleteAll = item.getItemId() == MenuUtils.MENU_DELETE_ALL;
		// The dialog is built on the parent group's context, not on this embedded child.
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
		builder.setMessage(getResources().getString(
				deleteAll ? R.string.delete_all_photo_confirm : R.string.delete_one_photo_confirm))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// deleteAll is fixed when the item is chosen, but the list is read when
						// Delete is pressed. delete results are not checked, and the reload shows
						// whatever is still on disk.
						for (File photo : deleteAll ? photos : selectedPhotos) {
							photo.delete();
						}
						dialog.cancel();
						updateUI();
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.create().show();
		return true;
	}

	/**
	 * Reads the outer lists on each call, so notify it only after they change on the main thread.
	 */
	public class PhotoAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public PhotoAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return photos.size();
		}

		public Object getItem(int position) {
			return photos.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Recycled views are reused as they are, and every field set below overwrites the
				// state of the previous photo.
				convertView = mInflater.inflate(R.layout.grid_item, null);
			}
			File photo = photos.get(position);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inSampleSize 4 decodes at a quarter of the width and height, so a 640x480 snapshot
			// becomes 160x120, with 1/16 of the pixels.
			options.inSampleSize = 4;
			((ImageView) convertView.findViewById(R.id.item_image)).setImageBitmap(
					BitmapFactory.decodeFile(photo.getPath(), options));
			((TextView) convertView.findViewById(R.id.item_text)).setText(photo.getName());
			// The background is set in both cases so that a recycled cell never keeps another
			// photo's highlight.
			convertView.setBackgroundResource(selectedPhotos.contains(photo)
					? R.drawable.grid_selector_selected : R.drawable.grid_selector);
			return convertView;
		}
	}
}
