/*
 * Serializes an object graph to a JSON string with org.json's JSONStringer. toJson hands the root
 * to writeValue, which dispatches on the runtime class: null goes out as JSON null, arrays,
 * collections and maps recurse element by element through writeValue, primitive-like values are
 * written directly, and any other class is treated as a bean whose getters are read by reflection.
 * The type predicates decide that dispatch, and exceptions inside the writers are caught rather
 * than thrown.
 */
package com.dalretec.miaodou.sdk.common.util;

import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class JsonHelper {

	private static String TAG = "JSONHelper";

	public static String toJson(Object bean){
		JSONStringer jsonStringer = new JSONStringer();
		writeValue(jsonStringer, bean);
		return jsonStringer.toString();
	}

	public static String toAccessorName(String fieldName, String prefix){
		if(fieldName == null || "".equals(fieldName)){
			return null;
		}
		// For example toAccessorName("name", "get") gives "getName"; only the first character is
		// upper-cased.
		return prefix + fieldName.substring(0,1).toUpperCase() + fieldName.substring(1);
	}

	private static void writeValue(JSONStringer jsonStringer, Object value){
		//null
		if(isNullValue(value)){
			try {
				jsonStringer.value(null);
			} catch (JSONException e) {
				Log.w(TAG, "No value");
			}
			return;
		}

		Class<?> clazz = value.getClass();

		// The bean test comes first but excludes arrays, collections, maps and primitive-like
		// types, so every other class, including a Date or an enum passed in directly, is written
		// as a bean.
		if(isBean(clazz)){
			writeBean(jsonStringer, value);
			//write array
		}else if(isArrayType(clazz)){
			writeArray(jsonStringer, value);
			//write collection
		}else if(isCollectionType(clazz)){
			Collection<?> collection = (Collection<?>)value;
			writeCollection(jsonStringer, collection);
			//write map
		}else if(isMapType(clazz)){
			Map<?,?> map = (Map<?,?>)value;

			writeMap(jsonStringer, map);
		}else{
			try {
				jsonStringer.value(value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private static void writeCollection(JSONStringer jsonStringer,
			Collection<?> collection) {
		try {
			jsonStringer.array();
			for(Object object : collection){
				writeValue(jsonStringer,object);
			}
			jsonStringer.endArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void writeMap(JSONStringer jsonStringer,
			Map<?, ?> map) {
		try {
			jsonStringer.object();
			Set<?> set = map.entrySet();
			Iterator<?> iter = set.iterator();
			Map.Entry entry = null;
			while(iter.hasNext()){
				entry = (Map.Entry) iter.next();
				// Keys must be Strings; any other key fails the cast, and the exception is caught
				// and printed, ending this map's output there.
				jsonStringer.key((String)entry.getKey());
				writeValue(jsonStringer,entry.getValue());
			}
			jsonStringer.endObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public static boolean isBooleanType(Class<?> clazz) {
		return clazz != null && (boolean.class.isAssignableFrom(clazz) || Boolean.class.isAssignableFrom(clazz));
	}


	public static boolean hasMethod(Method[] methods, String name) {
		boolean found = false;
		for(Method method : methods){
			// Matches by name only, whatever the parameter list.
			if(name.equals(method.getName())){
				found = true;
				break;
			}
		}
		return found;
	}


	private static void writeArray(JSONStringer jsonStringer, Object value) {
		try {
			jsonStringer.array();
			int length = Array.getLength(value);
			Object object = null;
			for (int i = 0; i < length; i++) {
				object = Array.get(value, i);
				writeValue(jsonStringer,object);
			}
			jsonStringer.endArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}







	public static boolean isNumberType(Class<?> clazz) {
		return clazz != null && (byte.class.isAssignableFrom(clazz) 
				|| short.class.isAssignableFrom(clazz) 
				|| int.class.isAssignableFrom(clazz)
				|| long.class.isAssignableFrom(clazz) 
				|| float.class.isAssignableFrom(clazz)
				|| double.class.isAssignableFrom(clazz) 
				|| Number.class.isAssignableFrom(clazz)); 
	}


	private static boolean isNullValue(Object value) {
		if(value instanceof JSONObject || value == JSONObject.NULL){
			return JSONObject.NULL.equals(value);
		}
		return value == null;
	}


	private static void writeBean(JSONStringer jsonStringer, Object value) {
		try {
			jsonStringer.object();
			Class<?> clazz = value.getClass();
			// Only fields and methods declared on the class itself are seen, so inherited
			// properties are not written.
			Method[] methods = clazz.getDeclaredMethods();
			Field[] fields = clazz.getDeclaredFields();
			for(Field field : fields){
				try {
					Class<?> fieldType = field.getType();
					String fieldTypeName = fieldType.getSimpleName();
					String fieldName = field.getName();
					String methodName = toAccessorName(fieldName, "get");

					// A field is written only when a getter named get plus its capitalized name
					// exists and is public, since getMethod finds public methods only; fields with
					// only an is-getter are skipped, and any exception for one field silently
					// leaves that field out.
					if(hasMethod(methods, methodName)){
						Method method = clazz.getMethod(methodName, null);
						Object methodValue = method.invoke(value, null);

						Object fieldValue = null;

						//Date
						if("Date".equals(fieldTypeName) && methodValue != null){
							// Date values are formatted with DateUtil.DEFAULT_PATTERN in
							// Locale.US.
							fieldValue = new SimpleDateFormat(DateUtil.DEFAULT_PATTERN,Locale.US).format((Date)methodValue);
						}else{
							// Every other value becomes its String.valueOf text, so numbers,
							// booleans and nested objects are written as JSON strings.
							fieldValue =  methodValue != null?String.valueOf(methodValue):null;
						}
						jsonStringer.key(field.getName());
						writeValue(jsonStringer, fieldValue);
					}
				} catch (Exception e) {
				}
			}
			jsonStringer.endObject();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	public static boolean isStringType(Class<?> clazz) {
		return clazz != null && (String.class.isAssignableFrom(clazz)
				|| char.class.isAssignableFrom(clazz)
				|| Character.class.isAssignableFrom(clazz));
	}
	public static boolean isArrayType(Class<?> clazz) {
		return clazz != null && clazz.isArray();
	}
	public static boolean isCollectionType(Class<?> clazz) {
		return clazz != null && Collection.class.isAssignableFrom(clazz);
	}
	public static boolean isMapType(Class<?> clazz) {
		return clazz != null && Map.class.isAssignableFrom(clazz);
	}
	/**
	 * Boolean, numeric and string-like classes, boxed or primitive, count as primitive-like and
	 * are passed straight to JSONStringer.value.
	 */
	private static boolean isPrimitiveLike(Class<?> clazz) {
		return (isBooleanType(clazz) 
				|| isNumberType(clazz) 
				|| isStringType(clazz));
	}

	private static boolean isBean(Class<?> clazz) {
		return clazz != null && !(isPrimitiveLike(clazz) 
				|| isArrayType(clazz) 
				|| isCollectionType(clazz) 
				|| isMapType(clazz));
	}

}
