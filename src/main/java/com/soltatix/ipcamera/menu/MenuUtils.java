/*
 * Builds the context menu entries for deleting items, each pairing one of the two id constants
 * with a label and icon read from resources; a new list is created on each call, delete-selected
 * first.
 */
package com.soltatix.ipcamera.menu;

import android.content.Context;

import com.soltatix.ipcamera.R;

import java.util.ArrayList;
import java.util.List;

public class MenuUtils {
	public static final int MENU_DELETE_ALL = 1;
	/**
	 * Derived from MENU_DELETE_ALL, so the ids are 1 and 2 and stay distinct.
	 */
	public static final int MENU_DELETE = MENU_DELETE_ALL +1;
	
    // 获取 menu菜单列表
    public static List<MenuInfo> getMenuList(Context context){
    	List<MenuInfo> mList = new ArrayList<MenuInfo>();
    	
    	mList.add(
    			new MenuInfo(MENU_DELETE, context.getResources()
    					.getString(R.string.delete_selected),
    					R.drawable.menu_delete, false)
    	);
    	
    	mList.add(
    			new MenuInfo(MENU_DELETE_ALL, context.getResources()
    					.getString(R.string.delete_all),
    					R.drawable.menu_delete_all, false)
    	);    	
    	
    	
    	return mList;
    }
}
