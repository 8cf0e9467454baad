/*
 * A user layout made of name, URL, preview and content strings, converted to and from JSON. Arrays
 * store each layout as its JSON text in a string element, which fromJsonArray parses again one by
 * one.
 */
package inews.model;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLayout
{
	public String name;
	public String url;
	public String preview;
	public String content;

	public String toJson() throws JSONException
	{
		JSONObject obj = new JSONObject();
		obj.put("name", name);
		obj.put("url", url);
		obj.put("preview", preview);
		obj.put("content", content);
		return obj.toString();
	}

	public static String toJsonArray(Collection<UserLayout> vec) throws JSONException
	{
		JSONArray arr = new JSONArray();
		for(UserLayout l: vec) {
			arr.put(l.toJson());
		}
		return arr.toString();
	}

	/**
	 * Every element must be a string holding a layout object, as toJsonArray writes it; a nested
	 * object throws JSONException.
	 */
	public static Collection<UserLayout> fromJsonArray(String data) throws JSONException
	{
		JSONArray arr = new JSONArray(data);
		ArrayList<UserLayout> list = new ArrayList<>();
		for(int i = 0; i < arr.length(); i++) {
			list.add(UserLayout.fromJson(arr.getString(i)));
		}
		return list;
	}

	public static UserLayout fromJson(String str) throws JSONException
	{
		UserLayout l = new UserLayout();
		JSONObject obj = new JSONObject(str);
		// All four keys are required. JSONObject.put with a null value leaves the key out, so a
		// layout written with a null field throws here when read back.
		l.name = obj.getString("name");
		l.url = obj.getString("url");
		l.preview = obj.getString("preview");
		l.content = obj.getString("content");
		return l;
	}
}
