package com.alvoria.item;

/**
 * 周边获取的建筑信息数据类型
 * 
 *
 */
public class BuildingLocation {
	/**
	 * Both fields are public, start as null and are not checked here.
	 */
	public String name; //名称
	public String address; //地址
}
