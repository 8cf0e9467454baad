/*
 * A section with a name and a desk, converted to and from JSON. In the array form each element is
 * the section's JSON text stored as a string, not a nested object, so toJsonArray and
 * fromJsonArray must keep matching.
 */
package inews.model;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Section
{
	public String name;
	public String desk;

	public Section()
	{
	}

	public String toJson() throws JSONException
	{
		JSONObject obj = new JSONObject();
		obj.put("name", name);
		obj.put("desk", desk);
		return obj.toString();
	}

	public static Section fromJson(String json) throws JSONException
	{
		Section sec = new Section();
		JSONObject obj = new JSONObject(json);
		// getString throws JSONException when a key is missing, so both keys are required and one
		// bad element aborts fromJsonArray.
		sec.name = obj.getString("name");
		sec.desk = obj.getString("desk");
		return sec;
	}

	public static Collection<Section> fromJsonArray(String json) throws JSONException
	{
		JSONArray arr = new JSONArray(json);
		ArrayList<Section> list = new ArrayList<>();
		for(int i = 0; i < arr.length(); i++) {
			list.add(Section.fromJson(arr.getString(i)));
		}
		return list;
	}

	public static String toJsonArray(Collection<Section> sections) throws JSONException
	{
		JSONArray arr = new JSONArray();
		for(Section s: sections) {
			arr.put(s.toJson());
		}
		return arr.toString();
	}
}
