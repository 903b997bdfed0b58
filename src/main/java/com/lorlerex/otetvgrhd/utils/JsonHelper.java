/*
 * Reads typed members of a Gson JsonObject without throwing for absent or mismatched members,
 * returning 0, 0.0, false or null instead. Every scalar getter goes through getPrimitiveJsonValue,
 * so a nested object, an array or a JSON null all produce the default.
 */
package com.lorlerex.otetvgrhd.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class JsonHelper {
	
	/**
	 * Only primitives pass; JSON null, objects and arrays give null, just as a missing key does.
	 */
	public static JsonElement getPrimitiveJsonValue(JsonObject jsonObject, String key){
		JsonElement tempJsonElement = jsonObject.get(key);
		if ( (tempJsonElement != null) && (tempJsonElement.isJsonPrimitive()) )
			return tempJsonElement;
		else 
			return null;
	}
	
	public static int getPrimitiveJsonIntValue(JsonObject jsonObject, String key){
		int returnInt = 0;
		JsonElement tempJsonElement = getPrimitiveJsonValue(jsonObject, key);
		// Conversion follows Gson, so a numeric string such as "12" yields 12.
		if ( tempJsonElement != null)
			returnInt = tempJsonElement.getAsInt();
		return returnInt;
	}
	
	public static long getPrimitiveJsonLongValue(JsonObject jsonObject, String key){
		long returnLong = 0;
		JsonElement tempJsonElement = getPrimitiveJsonValue(jsonObject, key);
		if ( tempJsonElement != null)
			returnLong = tempJsonElement.getAsLong();
		return returnLong;
	}
	
	public static float getPrimitiveJsonFloatValue(JsonObject jsonObject, String key){
		float returnFloat = 0.0f;
		JsonElement tempJsonElement = getPrimitiveJsonValue(jsonObject, key);
		if ( tempJsonElement != null)
			returnFloat = tempJsonElement.getAsFloat();
		return returnFloat;
	}
	
	/**
	 * An empty string becomes null, so callers check one case; a number primitive 5 comes back as
	 * "5".
	 */
	public static String getPrimitiveJsonStringValue(JsonObject jsonObject, String key){
		String retString = null;
		JsonElement tempJsonElement = getPrimitiveJsonValue(jsonObject, key);
		if ( tempJsonElement != null){
			retString = tempJsonElement.getAsString();
			if (retString.length() == 0){
				retString = null;
			}
		}
		return retString;
	}
	
	public static boolean getPrimitiveJsonBooleanValue(JsonObject jsonObject, String key){
		boolean returnBoolean = false;
		JsonElement tempJsonElement = getPrimitiveJsonValue(jsonObject, key);
		if ( tempJsonElement != null)
			returnBoolean = tempJsonElement.getAsBoolean();
		return returnBoolean;
	}
	
	/**
	 * Returns null when the key is absent or not an array; an empty array gives a zero-length int
	 * array, and each element is converted with getAsInt.
	 */
	public static int[] getPrimitiveIntArray(JsonObject jsonObject, String key){
		int[] ints = null;
		JsonElement tempJsonElement = jsonObject.get(key);
		if ( (tempJsonElement != null) && (tempJsonElement.isJsonArray()) ){
			JsonArray jsonArray = (JsonArray) tempJsonElement;
			ints = new int[jsonArray.size()];
			for (int k=0; k<jsonArray.size(); k++){
				ints[k] = jsonArray.get(k).getAsInt();
			}
		}
		return ints;
	}
	
	/**
	 * Null when the member is absent or is not an object, so callers need only one check.
	 */
	public static JsonObject getJsonObject(JsonObject jsonObject, String key){
		JsonElement tempJsonElement = jsonObject.get(key);
		if ((tempJsonElement == null) || (!tempJsonElement.isJsonObject())){
			tempJsonElement = null;
		}
		return (JsonObject) tempJsonElement;
	}
	
	/**
	 * Null when the member is absent or is not an array.
	 */
	public static JsonArray getJsonArray(JsonObject jsonObject, String key){
		JsonElement tempJsonElement = jsonObject.get(key);
		if ((tempJsonElement == null) || (!tempJsonElement.isJsonArray())){
			tempJsonElement = null;
		}
		return (JsonArray) tempJsonElement;
	}

}
