/*
 * Fills objects from JSON by reflection. convertJsonArrayToList creates one object per array
 * element through getObject and hands each one to convertJsonToObject. That method matches each
 * declared field to the JSON key of the same name and calls the field's setter with a converted
 * value. It recurses for List fields and for fields whose type is in the com.alvoria packages.
 */
package com.alvoria.util;

import android.util.Log;

import com.alvoria.item.BaseObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {

	private static final String LOGTAG = "JsonUtil";

	public static List<BaseObject> convertJsonArrayToList(JSONArray jsonArray,Class<?> clazz) throws Exception {
		List<BaseObject> list = new ArrayList<BaseObject>();
		int len = jsonArray.length();
		for(int index=0;index<len;index++) {
			JSONObject jsonObject = (JSONObject) jsonArray.get(index);
			BaseObject object = (BaseObject)getObject(clazz);
			convertJsonToObject(jsonObject,object);
			list.add(object);
		}
		return list;
	}
	
    /**
     * Only fields declared on the object's own class are read. A missing key leaves its field
     * untouched, and a failure on one field is logged before the loop moves on.
     */
    public static BaseObject convertJsonToObject(JSONObject jsonObject,BaseObject object) {
		Class<? extends Object> objectClass = object.getClass();
		Field[] fds = objectClass.getDeclaredFields();
		for(Field fd:fds) {
			String fn = fd.getName();
			Class<?> fieldType = fd.getType();
			try {
				if(jsonObject.opt(fn)==null) continue;
				String firstLetter = fn.substring(0,1).toUpperCase();
				String methodName = "set"+firstLetter+fn.substring(1);
				// The setter is found by name and field type, e.g. a field userName needs a public
				// setUserName taking that type.
				Method method = objectClass.getMethod(methodName, fieldType);
				Object value;
				// type list
				if(fieldType == List.class) {
					Class<?> jsonClazz = jsonObject.opt(fn).getClass();
					if(jsonClazz == JSONArray.class) {
						JSONArray values = jsonObject.optJSONArray(fn);
						Class<?> clazz = null; 
						ParameterizedType listType = (ParameterizedType) objectClass.getDeclaredField(fn).getGenericType();
				        // toString of a class type argument reads "class x.y.Z", so dropping the
				        // first six characters leaves the name that Class.forName needs.
				        clazz = Class.forName(listType.getActualTypeArguments()[0].toString().substring(6));
						value = convertJsonArrayToList(values,clazz);
						method.invoke(object, value);
					} else {
						Log.e(LOGTAG, "Unknown json type:" + jsonClazz);
					}
				} else if(fieldType.getName().startsWith("com.alvoria")) {
					JSONObject jsonValue = (JSONObject) jsonObject.opt(fn);
					BaseObject jObject = (BaseObject)getObject(Class.forName(fieldType.getName()));
					convertJsonToObject(jsonValue,jObject);
					method.invoke(object, jObject);
					
				// type number
				}else if(fieldType==Integer.class||fieldType==int.class) {
					value = jsonObject.optInt(fn);
					method.invoke(object, value);
				} else if(fieldType==Long.class||fieldType==long.class) {
					value = jsonObject.optLong(fn);
					method.invoke(object, value);
				} else if(fieldType==Boolean.class||fieldType==boolean.class) {
					value = jsonObject.optBoolean(fn);
					method.invoke(object, value);
				// type string
				} else {
					// Any other field type gets the text form of the JSON value, e.g. a JSON
					// number 5 becomes "5".
					value = String.valueOf(jsonObject.opt(fn));
					method.invoke(object, value);
				}
			} catch (Exception e) {
				Log.e(LOGTAG, "Convert json to object error", e);
				Log.e(LOGTAG, "Property:" + fn);
				Log.e(LOGTAG, "Json:" + jsonObject.opt(fn).getClass());
			} 
		}
		return object;
	}

	/**
	 * Needs an accessible no-argument constructor; returns null if instantiation fails.
	 */
	public static Object getObject(Class<?> clazz) {
		Object object = null;
		try {
			object = clazz.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return object;
	}
}
