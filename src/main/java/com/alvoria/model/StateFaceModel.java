/*
 * Singleton face set using all 12 table entries; loading and span rendering come from FaceModel.
 */
package com.alvoria.model;

/**
 * 发状态、记录用的表情（也用来显示评论里的表情）：整张表情表
 */
public class StateFaceModel extends FaceModel {

	private static StateFaceModel instance = null;

	private StateFaceModel() {
		super(12);
	}

	public synchronized static StateFaceModel getInstance() {
		if (null == instance) {
			instance = new StateFaceModel();
		}
		return instance;
	}
}
