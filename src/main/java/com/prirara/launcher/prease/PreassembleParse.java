/*
 * Turns a JSON array into Preassemble objects and inserts each entry into the app table as it
 * goes. It returns the list, or null when the input is null or a JSON or SQL error stops the loop;
 * rows inserted before the error stay.
 */
package com.prirara.launcher.prease;

import android.database.SQLException;

import com.prirara.launcher.app.AppApplication;
import com.prirara.launcher.bean.AppManage;
import com.prirara.launcher.bean.Preassemble;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreassembleParse {
	public static List<Preassemble> parse(String json) {
		if (null != json) {
			try {
				List<Preassemble> appitemlist = new ArrayList<Preassemble>();
				JSONArray array = new JSONArray(json);
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					Preassemble pre = new Preassemble();
					String packetname = null;
					String appname = null;
					String groupname = null;
					if (obj.has("Id")) {
						pre.setId(obj.getString("Id"));
					}
					if (obj.has("Name")) {
						pre.setName(obj.getString("Name"));
						appname = obj.getString("Name");
					}
					if (obj.has("Url")) {
						pre.setUrl(obj.getString("Url"));
					}
					// The CategoryId value is ignored: any entry with that key goes to the fixed
					// group Destopshenghuo, and an entry without it is inserted with a null group.
					if (obj.has("CategoryId")) {
						pre.setCategoryId("Destopshenghuo");
						groupname = "Destopshenghuo";
					}
					if (obj.has("Icon")) {
						pre.setIcon(obj.getString("Icon"));
					}
					if (obj.has("Identification")) {
						pre.setIdentification(obj.getString("Identification"));
						packetname = obj.getString("Identification");
					}
					// Fields missing from the entry are passed as null.
					AppManage.getManage(
							AppApplication.getApp().getSQLHelper())
							.insertAppItem(packetname, appname, groupname);
					appitemlist.add(pre);
				}
				return appitemlist;
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
