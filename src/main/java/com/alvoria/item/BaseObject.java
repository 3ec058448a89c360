/*
 * Common Serializable base type for the item classes, with only a public no-argument constructor.
 */
package com.alvoria.item;

import java.io.Serializable;

/**
 * 数据项的基类。子类的字段由JsonUtil按名字填充，所以这里不声明实例字段。
 */
public class BaseObject implements Serializable {
	private static final long serialVersionUID = 1L;

	public BaseObject() {
	}
}
