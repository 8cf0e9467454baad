/*
 * A user page entry with index, name, layout and section strings, all starting empty. It offers a
 * copy method and JSON conversion, where arrays store each page's JSON text as a string element.
 */
package inews.model;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPage
{
	public String index = "";
	public String name = "";
	public String layout = "";
	public String section = "";

	/**
	 * Field-by-field copy; the fields are immutable Strings, so changing one page's fields does
	 * not affect the other.
	 */
	public UserPage copy()
	{
		UserPage page = new UserPage();
		page.index = index;
		page.name = name;
		page.layout = layout;
		page.section = section;
		return page;
	}

	public String toJson() throws JSONException
	{
		JSONObject obj = new JSONObject();
		obj.put("index", index);
		obj.put("name", name);
		obj.put("layout", layout);
		obj.put("section", section);
		return obj.toString();
	}

	/**
	 * Elements must be strings holding page objects, as toJsonArray writes them; any bad element
	 * makes the whole call throw.
	 */
	public static Collection<UserPage> fromJsonArray(String json) throws JSONException
	{
		JSONArray arr = new JSONArray(json);
		ArrayList<UserPage> pages = new ArrayList<>();
		for(int i = 0; i < arr.length(); i++) {
			pages.add(UserPage.fromJson(arr.getString(i)));
		}
		return pages;
	}

	public static String toJsonArray(Collection<UserPage> pages) throws JSONException
	{
		JSONArray arr = new JSONArray();
		for(UserPage p: pages) {
			arr.put(p.toJson());
		}
		return arr.toString();
	}

	public static UserPage fromJson(String json) throws JSONException
	{
		UserPage page = new UserPage();
		JSONObject obj = new JSONObject(json);
		// Every key is required, because getString throws JSONException when one is missing; the
		// empty defaults do not cover absent keys.
		page.name = obj.getString("name");
		page.index = obj.getString("index");
		page.layout = obj.getString("layout");
		page.section = obj.getString("section");
		return page;
	}
}
