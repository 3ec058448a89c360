/*
 * Runs a location lookup on Android and reports each step to one observer through integer codes
 * passed to notifyChange. refreshGPS or quickRefreshGPS registers a single listener with the
 * LocationManager. Each fix starts a background task that asks LocationEngine for nearby buildings
 * and then reads the list from LocationModel. A three-minute Timer guards GPS requests; when it
 * fires, a Handler switches to the network provider or reports GPSTIMEOUT. initiLocationUtil must
 * run first, because the refresh methods use the manager and listener it creates. Coordinates are
 * kept in static fields shared by every instance, and one AlertDialog field is reused by both
 * dialogs, each dismissing the previous one.
 */
package com.alvoria.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvoria.activity.R;
import com.alvoria.engine.LocationEngine;
import com.alvoria.engine.SecurityErrorException;
import com.alvoria.item.BuildingLocation;
import com.alvoria.model.LocationModel;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LocationUtil {
	
	/**
	 * Event codes given as the first argument of LocationObsever.notifyChange; the observer tells
	 * events apart only by these values.
	 */
	public static final int GPSTIMEOUT = 0;
	public static final int STATUS_CHANGED = 1;
	public static final int SELECT_LOCATION = 2;
	public static final int DEFAULT_LOCATION_COMPLETED = 3;
	public static final int GET_LOCATIONBUILDINGLIST_FAILED = 4;
	public static final int CANCELGPS_COMPLETED = 5;
	public static final int SELECT_LOCATION_COMPLETED = 6;
	public static final int REFRESHGPS_COMPLETED = 7;
	public static final int REFRESHGPS_NOPROVIDER = 8;
	public static final int GETLOCATION_FAILED = 9;
	public static final int SERVICE_DISABLE = 10;
	public static final int REFRESHG_LOCATION_COMPLETED = 11;
	public static final int REFRESH_PROVIDER_FAILED = 12;
	public static final int REFRESHGPS_SUCCESSFUL = 13;
	public static final int REFRESH_GPS_RESTART = 14;

	public static final String NONE_AVAILABLE_LOCATION = "...";
	/**
	 * Read and written only through getLastLocation and setLastLocation; the lookup methods here
	 * leave it unchanged.
	 */
	protected static String sLastLocation = "";
	
	public static final String TAG = "LocationUtil";
	
	/**
	 * Static and volatile, so a write made on one instance or thread is seen by readers elsewhere;
	 * an empty string means no confirmed coordinates.
	 */
	public static volatile String mLat = "";
	public static volatile String mLon = "";
		
	// 当前位置信息	
	private Location mCurLocation = null;
	// 发送消息的接口类
	private LocationObsever mLocationObsever = null;
	// 定位管理对象
	private LocationManager mLocationManager = null;
	// 上下文
	private Context mContext = null;
	/**
	 * The adapter reads mLocationBuildingList each time it is asked, so replacing the list changes
	 * what the next dialog shows; its selected index survives between dialogs.
	 */
	private BuildingListAdapter mBuildingListAdapter = new BuildingListAdapter();
	// 位置列表
	public ArrayList<BuildingLocation> mLocationBuildingList = null;
	
	/**
	 * One listener serves both GPS and network requests, so a single removeUpdates call stops
	 * every registration at once.
	 */
	private KXLocationListener mLocationListener = null;
	
	private GetLocationBuildingsTask mGetLocationBuildingsTask = null;
	
	private AlertDialog mAlertDialog = null;
	
	private Timer mGpsTimer = new Timer();
    private GpsTimeOutTask mGpsTimeOutTask = new GpsTimeOutTask();
    /**
     * 3 * 60 * 1000 = 180000 ms, the delay given to every GPS timeout schedule.
     */
    private long mGpsTimeOut = 3 * 60 * 1000; // 3分钟

	// 初始化定位工具类
	public void initiLocationUtil(Context context, LocationObsever observer) {
		this.mLocationObsever = observer;
		this.mContext = context;
		// refreshGPS and quickRefreshGPS call this manager and listener without null checks, so
		// they need this method to have run.
		this.mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		this.mLocationListener = new KXLocationListener();
	}
	
	// 定义观察者
	public void setObserver(LocationObsever observer) {
		mLocationObsever = observer;
	}
	
	public void removeObserver() {
		mLocationObsever = null;
	}
	
    private class KXLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
        	if(location != null) {
        		// A fix ends the wait, so the pending timeout must not fire.
        		mGpsTimer.cancel();
	            // The fix is kept so refreshLocation can repeat the building lookup later without
	            // waiting for a new fix.
	            mCurLocation = location;
	            String lon = String.valueOf(location.getLongitude());
	            String lat = String.valueOf(location.getLatitude());
	    	    // Updates stay registered with a 0 ms and 0 m minimum, so each later fix restarts
	    	    // the lookup and cancels the one still running.
	    	    doGetLocationBuildings(lon, lat);
        	} else if(location == null && mLocationObsever != null) {
        		mLocationObsever.notifyChange(GETLOCATION_FAILED, null);
        	}
        }
        
        @Override
        public void onProviderDisabled(String provider) {
        }
        
        @Override
        public void onProviderEnabled(String provider) {
        }
        
        @Override
        public void onStatusChanged(String provider, int status,
                Bundle extras) {
        	// Only GPS status matters; any status other than AVAILABLE falls back to the network
        	// provider if it is enabled, otherwise all updates stop and STATUS_CHANGED is sent.
        	if(provider.equals(LocationManager.GPS_PROVIDER)) {
        		if(status != LocationProvider.AVAILABLE) {
        			boolean bEnabled = false;
    				try {
		    			// If the check throws, bEnabled stays false and the code takes the
		    			// stop-and-report path.
		    			bEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    				if(bEnabled) {
		        		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
    				} else {
    					// removeUpdates drops every registration of this listener, covering the
    					// GPS and network providers alike.
    					mLocationManager.removeUpdates(mLocationListener);
    					if(mLocationObsever != null) {
    						mLocationObsever.notifyChange(STATUS_CHANGED, null);
    					}
    				}
        		}
        	}
    	}

    }
    
    private class GetLocationBuildingsTask extends AsyncTask<String, Void, Boolean> {
    	
    	String lat;
    	String lon;
    	
		@Override
		protected Boolean doInBackground(String... params) {
			// Stays null when LocationEngine throws SecurityErrorException; onPostExecute treats
			// null like false and reports nothing.
			Boolean result = null;
			
			// Parameters arrive as lon then lat, matching the array built in
			// doGetLocationBuildings.
			if(params.length < 2)
				return false;
			
			lon = params[0];
			lat = params[1];
			
			try {
				// onPostExecute reads the buildings from LocationModel and uses this call's
				// Boolean only to decide whether to look.
				result = LocationEngine.getInstance().doGetLocationBuilding(mContext, lon, lat);
			} catch (SecurityErrorException e) {
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
	           // A false or null result sends no event and leaves mLat and mLon unchanged; a
	           // cancelled task never reaches this method.
	           if (result != null && result) {
	            	try {
		            	// 通过LocationModel获得位置列表
		            	mLocationBuildingList = LocationModel.getInstance().getLocationBuildings();
		            	// 如果获得了位置列表,通知观察者选择位置
		            	if(mLocationBuildingList != null && mLocationBuildingList.size() > 0) {
		            		// SELECT_LOCATION is sent first and DEFAULT_LOCATION_COMPLETED second,
		            		// carrying the first building's name.
		            		if(mLocationObsever != null)
		            			mLocationObsever.notifyChange(SELECT_LOCATION, null);
		            		// 设置默认位置的名字
				    		int defaultLocationIndex = 0;
				    		// The selection resets to row 0 so an index picked from an earlier
				    		// list cannot mark the wrong row in this one.
				    		mBuildingListAdapter.setSelectIndex(defaultLocationIndex);
				    		String buildingName = mLocationBuildingList.get(defaultLocationIndex).name;
		            		// 通知界面更新位置信息
				    		if(mLocationObsever != null)
				    			mLocationObsever.notifyChange(DEFAULT_LOCATION_COMPLETED, buildingName);
				    		
				    		// Coordinates are committed only when a non-empty list came back; an
				    		// empty list clears them in the branch below.
				    		mLat = lat;
				    		mLon = lon;
		            	} else {
		            		// 如果没有获得列表，发送消息去提示用户
		            		if(mLocationObsever != null)
		            			mLocationObsever.notifyChange(GET_LOCATIONBUILDINGLIST_FAILED, null);
		            		// 改变已存的lon,lat
				    		mLat = "";
				    		mLon = "";
		            	}
	            	} catch (Exception e) {
	            		// Any exception from the model or the observer is only logged, so mLat and
	            		// mLon may keep their old values.
	            		Log.e("LocaltionUtil", "onPostExecute", e);
	            	}
	           }
		}
    }

    private class BuildingListAdapter extends BaseAdapter {
		
    	private int mSelectIndex = 0;
    	public void setSelectIndex(int index) {
    		mSelectIndex = index;
    	}
    	
    	@Override
    	public int getCount() {
    		return mLocationBuildingList != null ? mLocationBuildingList.size() : 0;
    	}

    	@Override
    	public Object getItem(int position) {
    		// Returns the position, not the building; the click listener in
    		// showLocationBuildingList indexes mLocationBuildingList itself.
    		return position;
    	}

    	@Override
    	public long getItemId(int position) {
    		return position;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup arg2) {
    		View v = null;
    		if(mContext != null) {
	    		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		// convertView is not reused, so every row is a fresh view in the layout's default
	    		// state.
	    		v = inflater.inflate(R.layout.location_building_list_item, null);
	    		if(mLocationBuildingList != null) {
	    			BuildingLocation item = mLocationBuildingList.get(position);
	        		TextView name = (TextView)v.findViewById(R.id.building_name);
	        		name.setText(item.name);
	        		TextView address = (TextView)v.findViewById(R.id.building_address);
	        		address.setText(item.address);
	        		
	        		// Only the selected row is changed; because each view is newly inflated, the
	        		// other rows keep the mark's default visibility.
	        		if(mSelectIndex == position)
	        			v.findViewById(R.id.building_location_mark).setVisibility(View.VISIBLE);
	    		}
    		}
    		return v;
    	}
    } 

	public boolean isGPSProviderEnabled() {
		// True when either GPS or the network provider is enabled.
		return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
			|| mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
	
	public void refreshGPS(boolean calledByCreate) {
		Log.d("refreshGPS", "begin refresh GPS, calledByCreate=" + calledByCreate);
    	// 取消原有GPS定位监听
		mLocationManager.removeUpdates(mLocationListener);
		
		// bProviderEnabled ends true if either provider was registered; bShowDisaleNotice ends
		// true only when neither was, unless the call came from creation and IncludeLocation is
		// false.
		boolean bProviderEnabled = true;
		boolean bShowDisaleNotice = true;
		
		boolean bEnabled = false;
		try {
			bEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			Log.d("refreshGPS", "GPS_PROVIDER isProviderEnabled=" + bEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(bEnabled) {
			Log.d("refreshGPS", "requestLocationUpdates by GPS");
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
			
			bShowDisaleNotice = false;
			
			// 启动GPS的超时定位(3分钟)
			Log.d("refreshGPS", "start GpsTimeOutTask");
	    	// A new Timer and a new TimerTask are needed on every refresh: java.util.Timer cannot
	    	// schedule after cancel(), and a TimerTask can be scheduled only once. The earlier
	    	// Timer is cancelled first, so its thread ends and its timeout never fires.
	    	mGpsTimer.cancel();
	    	mGpsTimer = new Timer();
	    	mGpsTimeOutTask = new GpsTimeOutTask();
	    	mGpsTimer.schedule(mGpsTimeOutTask, mGpsTimeOut);
		} else {
			bProviderEnabled = false;
			// Example: both providers off, calledByCreate true and IncludeLocation false sends
			// REFRESHGPS_NOPROVIDER and shows no dialog; with calledByCreate false, the dialog is
			// shown.
			if(calledByCreate && !getIncludeLocationPreference())
				bShowDisaleNotice = false;
		}
			
		bEnabled = false;
		try {
			bEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			Log.d("refreshGPS", "NETWORK_PROVIDER isProviderEnabled=" + bEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(bEnabled) {
			Log.d("refreshGPS", "requestLocationUpdates by NETWORK_PROVIDER");
			// The network provider is added even when GPS is on, so whichever reports first starts
			// the building lookup.
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
			
			bShowDisaleNotice = false;
			bProviderEnabled = true;
		}
	    // REFRESHGPS_COMPLETED means updates were requested, not that a fix has arrived.
	    if(bProviderEnabled) {
			if(mLocationObsever != null) {
				Log.d("refreshGPS", "notifyChange: REFRESHGPS_COMPLETED");
				mLocationObsever.notifyChange(REFRESHGPS_COMPLETED, null);
			}
		} else if(mLocationObsever != null) {
			Log.d("refreshGPS", "notifyChange: REFRESHGPS_NOPROVIDER");
			mLocationObsever.notifyChange(REFRESHGPS_NOPROVIDER, null);
		}
	    // The dialog opens only after the observer has been told the outcome.
	    if(bShowDisaleNotice)
	    	showLocationServiceDisabledDialog();
	}
	
	public void quickRefreshGPS() {
		mLocationManager.removeUpdates(mLocationListener);
		
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setSpeedRequired(false);
		criteria.setCostAllowed(true);
		// With enabledOnly true, null means no enabled provider meets the criteria; unlike
		// refreshGPS, no disabled-service dialog follows.
		String provider = mLocationManager.getBestProvider(criteria, true);
		if (provider == null) {
			if (mLocationObsever != null) {
				mLocationObsever.notifyChange(REFRESHGPS_NOPROVIDER, null);
			}
		}
		else {
			mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener);
			// Only a GPS request gets the timeout, because the timeout's remedy is to fall back to
			// the network provider.
			if (provider.equals(LocationManager.GPS_PROVIDER)) {
				// 启动GPS的超时定位(3分钟)
				mGpsTimer.cancel();
				mGpsTimer = new Timer();
				mGpsTimeOutTask = new GpsTimeOutTask();
				mGpsTimer.schedule(mGpsTimeOutTask, mGpsTimeOut);
			}
			if (mLocationObsever != null) {
				mLocationObsever.notifyChange(REFRESHGPS_COMPLETED, null);
			}
		}
	}
	
	public boolean getIncludeLocationPreference() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		// A missing key counts as true, so location is included until the user turns it off.
		return sp.getBoolean("IncludeLocation", true);
	}
	
	public void cancelRefreshGPS() {
		// 取消原有GPS定位监听
		if(mLocationManager != null)
			mLocationManager.removeUpdates(mLocationListener);
		// 取消GPS超时，否则超时后又会请求网络定位
		mGpsTimer.cancel();
		//注销网络请求
		if(mGetLocationBuildingsTask != null && mGetLocationBuildingsTask.getStatus() != AsyncTask.Status.FINISHED) {
			// The engine request is cancelled before the task so the background call can return
			// early; a cancelled task skips onPostExecute.
			LocationEngine.getInstance().cancel();
			mGetLocationBuildingsTask.cancel(true);
		}
		
		// Sent every time, even when nothing was running.
		if(mLocationObsever != null)
	    	mLocationObsever.notifyChange(CANCELGPS_COMPLETED, null);
	}
	
	public void destroy() {
		if(mLocationManager != null)
			mLocationManager.removeUpdates(mLocationListener);
		if(mGpsTimer != null)
			mGpsTimer.cancel();
		// Runs while the observer is still set, so it receives CANCELGPS_COMPLETED before being
		// cleared below; the repeated removeUpdates and Timer.cancel have no further effect.
		cancelRefreshGPS();
		if(mAlertDialog != null) {
			if(mAlertDialog.isShowing()) {
	    		mAlertDialog.dismiss();
	    	}
	    	mAlertDialog = null;
		}
		// With the context cleared, doGetLocationBuildings starts no task and the adapter returns
		// null views.
		mContext = null;
		mLocationObsever = null;
		mLocationBuildingList = null;
	}
	
	private void doGetLocationBuildings(String lon, String lat) {
		// Only the newest fix's lookup may report, so a running task is cancelled; the isCancelled
		// check avoids cancelling twice.
		if(mGetLocationBuildingsTask != null && !mGetLocationBuildingsTask.isCancelled() && mGetLocationBuildingsTask.getStatus() != AsyncTask.Status.FINISHED) {
			mGetLocationBuildingsTask.cancel(true);
			mGetLocationBuildingsTask = null;
		}
		String[] params = {lon, lat};
		if(mContext != null) {
			mGetLocationBuildingsTask = new GetLocationBuildingsTask();
			mGetLocationBuildingsTask.execute(params);
		}
	}
	
	public void showLocationBuildingList() {
		
    	// With no buildings loaded, nothing is shown and the observer is not told.
    	boolean bShowListFailed = mLocationBuildingList == null || mLocationBuildingList.size() <= 0;
    	if(bShowListFailed)
    		return;

    	if(mAlertDialog != null) {
			if(mAlertDialog.isShowing()) {
	    		mAlertDialog.dismiss();
	    	}
	    	mAlertDialog = null;
		}
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.building_list_dialog_title);
		// The clicked position indexes the list directly; this lines up because getCount returns
		// the list's size.
		builder.setAdapter(mBuildingListAdapter, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int position) {
				dialog.dismiss();
				
				mBuildingListAdapter.setSelectIndex(position);
				String buildingName = mLocationBuildingList.get(position).name;
				
				if(mLocationObsever != null)
					mLocationObsever.notifyChange(SELECT_LOCATION_COMPLETED, buildingName);
			}
		});
		// Sends REFRESH_GPS_RESTART before restarting; passing false lets the disabled-service
		// dialog appear regardless of the preference.
		builder.setPositiveButton(R.string.refresh, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(mLocationObsever != null)
					mLocationObsever.notifyChange(REFRESH_GPS_RESTART, null);
				refreshGPS(false);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		// The reference is kept so the next dialog or destroy can dismiss it.
		mAlertDialog = builder.show();
	}
	
	public void refreshLocation() {
		// Reuses the last fix instead of asking a provider; REFRESH_PROVIDER_FAILED is sent when
		// no fix has arrived yet.
		if (null != mCurLocation) {
			String lat = String.valueOf(mCurLocation.getLatitude());
			String lon = String.valueOf(mCurLocation.getLongitude());
			Log.i("--location---", lat + "|||" +lon);
			// Unlike the task path, coordinates are stored before the lookup and stay set even if
			// it finds no buildings.
			setLocation(lat,lon);			
			doGetLocationBuildings(lon,lat);
		} else if (mLocationObsever != null) {
			mLocationObsever.notifyChange(REFRESH_PROVIDER_FAILED, null);
		}
	}
	
	/**
	 * Created during construction with the no-argument Handler constructor, so it binds to the
	 * constructing thread's Looper.
	 */
	private GpsTimerHandler mGpsTimerHandler = new GpsTimerHandler();
	private class GpsTimeOutTask extends TimerTask{
		@Override
		public void run() {
			// run() executes on the Timer's own thread, so work on the location manager is handed
			// to the Handler's thread.
			Message message = new Message();    
	        // handleMessage ignores what, so this value changes nothing.
	        message.what = 1;
	        mGpsTimerHandler.sendMessage(message);    
		}
	};
	
	@SuppressLint("HandlerLeak")
	private class GpsTimerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// 定位服务超时(GPS或网络定位)
			if(mLocationManager != null) {
				boolean bEnabled = false;
				try {
					bEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(bEnabled) {
					// 如果GPS定位超时,调用网络定位
					mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
				}else {				
					// 取消GPS和网络定位
					mLocationManager.removeUpdates(mLocationListener);
					if(mLocationObsever != null)
						mLocationObsever.notifyChange(GPSTIMEOUT, null);
				}
			}
		}
	};
	
	private static void setLocation(String lat, String lon) {
		mLat = lat;
		mLon = lon;
	}
	
	private void showLocationServiceDisabledDialog() {
    	if(mAlertDialog != null) {
			if(mAlertDialog.isShowing()) {
	    		mAlertDialog.dismiss();
	    	}
	    	mAlertDialog = null;
		}
    	mAlertDialog = DialogUtil.showKXAlertDialog(
				mContext, R.string.location_service_disabled_notice,
				R.string.yes, R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// This action string is the platform's location source settings screen.
						Intent myIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
						try {
							mContext.startActivity(myIntent);
						} catch(ActivityNotFoundException e) {
							// 没有定位设置页面时打开安全设置
							Intent intent = new Intent("android.settings.SECURITY_SETTINGS");
							mContext.startActivity(intent);
						}
					}
				}, null);
    }
	
	public static String getLastLocation() {
		return LocationUtil.sLastLocation;
	}

	public static void setLastLocation(String strLocation) {
		LocationUtil.sLastLocation = strLocation;
	}
}
