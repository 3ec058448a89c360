/*
 * Fetches the buildings near a longitude and latitude and stores them in LocationModel as name and
 * address pairs. One shared instance builds the request URL with the user's verify token and UID
 * and sends it through the inherited getJSON. The model's list is replaced only when the reply
 * parses and its result code is 1.
 */
package com.alvoria.engine;

import android.content.Context;
import android.util.Log;

import com.alvoria.item.BuildingLocation;
import com.alvoria.model.LocationModel;
import com.alvoria.model.User;
import com.alvoria.protocol.Protocol;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 取一个位置附近的建筑列表
 */
public class LocationEngine extends KXEngine {

	private static final String TAG = "LocationEngine";

	/**
	 * 唯一实例
	 */
	private static LocationEngine instance = null;

	private LocationEngine() {
	}

	/**
	 * Lazy singleton. It is synchronized so that concurrent first calls still create only one
	 * instance.
	 */
	public synchronized static LocationEngine getInstance() {
		if (null == instance) {
			instance = new LocationEngine();
		}
		return instance;
	}

	/**
	 * 取经度lon、纬度lat附近的建筑，放入LocationModel
	 */
	public boolean doGetLocationBuilding(Context context, String lon, String lat) throws SecurityErrorException {
		String strUrl = Protocol.getInstance().makeGetLocationBuildingRequest(lon, lat,
				User.getInstance().getVerify(), User.getInstance().getUID());
		JSONObject jsonObj = getJSON(context, strUrl);
		// A null reply or any code other than 1 returns false and leaves LocationModel's previous
		// list untouched.
		if (jsonObj == null || ret != 1) {
			return false;
		}
		try {
			// getJSONArray throws when buildings is absent, and the catch turns that into false.
			// Missing name or address fields become empty strings through optString.
			JSONArray jlist = jsonObj.getJSONArray("buildings");
			ArrayList<BuildingLocation> list = new ArrayList<BuildingLocation>();
			for (int i = 0; i < jlist.length(); i++) {
				JSONObject item = jlist.getJSONObject(i);
				BuildingLocation building = new BuildingLocation();
				building.name = item.optString("name");
				building.address = item.optString("address");
				list.add(building);
			}
			LocationModel.getInstance().setLocationBuildings(list);
			return true;
		} catch (Exception ex) {
			Log.e(TAG, "doGetLocationBuilding", ex);
			return false;
		}
	}
}
