/*
 * Stores the nearby-building list in a lazily created singleton. One caller stores a list with
 * setLocationBuildings, later callers read back that same reference, and clear empties the list
 * and drops it.
 */
package com.alvoria.model;

import com.alvoria.item.BuildingLocation;

import java.util.ArrayList;

/**
 * 获取周边建筑数据类
 * 
 *
 */
public class LocationModel extends KXModel{

	private static LocationModel instance = null;
	/**
	 * Null until a list is set and again after clear, so readers must check for null.
	 */
	private ArrayList<BuildingLocation> mLocationBuildings;
	
	private LocationModel() {
	}
	
	/**
	 * 获取实例方法
	 * 
	 * @return
	 */
	public static synchronized LocationModel getInstance() {
		if(instance == null)
			instance = new LocationModel();
		return instance;
	}
	
	/**
	 * 设置周边建筑数据
	 * 
	 * @param locationBuildings
	 */
	public void setLocationBuildings(ArrayList<BuildingLocation> locationBuildings) {
		mLocationBuildings = locationBuildings;
	}
	
	/**
	 * 获取周边建筑数据
	 * 
	 * @return
	 */
	public ArrayList<BuildingLocation> getLocationBuildings(){
		return mLocationBuildings;
	}

	@Override
	public void clear() {
		// This guard lets clear run before any list has been set, or twice in a row.
		if(mLocationBuildings != null){
			// Emptying before dropping the reference means any other holder of the same list
			// object also sees it empty.
			mLocationBuildings.clear();
			mLocationBuildings = null;
		}
	}
}
