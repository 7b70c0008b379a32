/*
 * Shows a grid of installed, non-system apps whose package names appear in a fixed list, and
 * launches the one tapped. onCreate calls queryAppInfo once to fill appList. It shows a notice
 * when nothing matched, then binds GridViewAdapter to that same list. queryAppInfo scans every
 * installed package and keeps those that pass both the system-flag and list tests. For each one it
 * records the label, package name, icon and launch intent. onItemClick looks up the tapped
 * position in appList, so adapter positions and list indices are the same.
 */
package com.obbetia.skypai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbetia.icast.mobile.R;

import java.util.ArrayList;
import java.util.List;

public class GetSupportApp extends Activity implements AdapterView.OnItemClickListener
{
	private GridView gridView;
	private TextView loadText;
	/**
	 * Shared by reference with the adapter and onItemClick; queryAppInfo appends to it without
	 * clearing, so calling it again would duplicate every row.
	 */
	private ArrayList<AppInfo> appList = new ArrayList<AppInfo>(); 
	/**
	 * Filled from supportAppArray so that the package scan can use contains; it also grows on each
	 * queryAppInfo call.
	 */
	private ArrayList<String> supportAppList = new ArrayList<String>();
	private String[] supportAppArray= new String[]{"com.qiyi.video", "com.tencent.qqlive", "com.youku.phone", "com.pplive.androidphone", "com.netease.cloudmusic", "com.ting.mp3.android", "com.kugou.android", "tv.pps.mobile", "com.cmcc.cmvideo"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_support_app);
		gridView = (GridView) findViewById(R.id.app_gv);
		loadText = (TextView) findViewById(R.id.no_device);
		queryAppInfo();
		if (appList.size() == 0){
			loadText.setVisibility(View.VISIBLE);
			// The notice reads "no apps currently available".
			loadText.setText("当前没有可用应用！");
		}else
			loadText.setVisibility(View.GONE);
		GridViewAdapter gridViewAdapter = new GridViewAdapter(this,appList);
		gridView.setAdapter(gridViewAdapter);
		gridView.setOnItemClickListener(this);
	}
   
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,long arg3) 
	{
		// getLaunchIntentForPackage returns null for a package without a launch activity; any
		// exception from startActivity is caught and printed so a tap cannot crash the screen.
		Intent intent = appList.get(position).getIntent();
		try {
				GetSupportApp.this.startActivity(intent);
				
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	public void queryAppInfo(){   
				
		try {
			for(int i=0;i<supportAppArray.length;i++){
				supportAppList.add(supportAppArray[i]);
			}	
		} catch (Exception e) {
			Log.i("LBJ",""+supportAppList.size());
		}
		
		PackageManager pm = this.getPackageManager(); //获得PackageManager对象   
		List<PackageInfo> packages = this.getPackageManager().getInstalledPackages(0);
								
		for(int i=0 ; i<packages.size(); i++){
			PackageInfo packageInfo = packages.get(i);
			// A zero result from masking with FLAG_SYSTEM means the app is not preinstalled, so a
			// listed package that ships as a system app is left out.
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)==0){
				if(supportAppList.contains(packageInfo.packageName)){
					AppInfo appInfo = new AppInfo();
					appInfo.SetAppName(packageInfo.applicationInfo.loadLabel(this.getPackageManager()).toString());
					appInfo.SetAppPackageName(packageInfo.packageName);
					appInfo.SetAppIconDrawable(packageInfo.applicationInfo.loadIcon(this.getPackageManager()));
					// Stored for onItemClick; it may be null, as noted above.
					Intent intent = pm.getLaunchIntentForPackage(packageInfo.packageName); 
					appInfo.setIntent(intent);
					appList.add(appInfo);
				}
			}		
		}      		
	}   
	
	
	/**
	 * Data for one grid cell, filled field by field in queryAppInfo.
	 */
	private class AppInfo{	   
	
		private Intent intent;
		private String appNameString = "";
		private String packageNameString = "";
		private Drawable appIconDrawable = null;
		
		public AppInfo(){			
		}
		
		public String GetAppName(){
			return appNameString;
		}
		
		public void SetAppName(String appName){
			appNameString = appName;
		}
		
		public String GetAppPackageName(){
			return packageNameString;
			
		}
		
		public void SetAppPackageName(String packageName){
			packageNameString = packageName;
			
		}
		
		public Drawable GetAppIconDrawable(){
			return appIconDrawable;			
		}
		
		public void SetAppIconDrawable(Drawable appIcon){
			appIconDrawable = appIcon;			
		}

		public Intent getIntent() {
			return intent;
		}

		public void setIntent(Intent intent) {
			this.intent = intent;
		}
				
	}

	
	/**
	 * Reads the list it is given directly, so it reflects appList exactly as queryAppInfo left it.
	 */
	class GridViewAdapter extends BaseAdapter {
		
		private ArrayList<AppInfo> mlistAppInfo = null;
		
		LayoutInflater inflater = null;
		public GridViewAdapter(Context context,ArrayList<AppInfo> apps) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mlistAppInfo = apps;
		}
		@Override
		public int getCount() {
			return (mlistAppInfo != null) ? mlistAppInfo.size() : -1;
		}

		@Override
		public Object getItem(int position) {
			return (mlistAppInfo != null) ?  mlistAppInfo.get(position) : -1;
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0; clicks rely on position, not id.
			return 0;
		}

		@Override
		public View getView(int position, View convertview, ViewGroup arg2) {
			View view =null;
			if(mlistAppInfo!=null){
				ViewHolder holder = null;
				// A recycled row is reused only if it carries a ViewHolder tag; otherwise a new
				// row is inflated and tagged.
				if(convertview==null||convertview.getTag()==null)
				{
					view = inflater.inflate(R.layout.app_gv_item,null);
					holder = new ViewHolder(view);
					view.setTag(holder);
				}
				else
				{
				    		view = convertview;
				    		holder = (ViewHolder)convertview.getTag();
				}				
				// getItem returns the AppInfo at this position, because the list is known to be
				// non-null in this branch.
				AppInfo appInfo = (AppInfo) getItem(position);
				holder.appIcon.setImageDrawable(appInfo.GetAppIconDrawable());
				holder.appname.setText(appInfo.GetAppName());				
			}
			return view;
		}
		
	}
	/**
	 * Looks up the icon and label views once per inflated row, so recycled rows skip findViewById.
	 */
	class ViewHolder{
		ImageView appIcon;
		TextView appname;
		public ViewHolder(View view){
			this.appIcon = (ImageView) view.findViewById(R.id.app_gv_item_img);
			this.appname = (TextView) view.findViewById(R.id.app_gv_item_text);
		}		
	}


	
}
