package com.alvoria.model;

/**
 * 所有数据模型的基类
 */
public abstract class KXModel {

	/**
	 * 清空模型中的数据（退出登录或切换用户时调用）
	 */
	public abstract void clear();
}
