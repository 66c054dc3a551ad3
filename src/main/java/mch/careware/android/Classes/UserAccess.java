/*
 * Pairs an access ID with an access-set number and an optional list of right IDs; equality,
 * ordering and hashing depend on the ID alone. The rights list is filled from JSON only when the
 * boolean overload asks for it, or through either setRights form. It is exposed as the list
 * itself, as a sorted set or as an array.
 */
package mch.careware.android.Classes;

import java.util.ArrayList;
import java.util.TreeSet;

import mch.careware.android.Utils.CSVStringBuilder;
import mch.careware.android.Utils.ICSVStringer;
import mch.careware.android.WCF.JSON.IJSONTransformer;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserAccess implements Comparable<UserAccess>,
		IJSONTransformer<UserAccess>, ICSVStringer {

	private int id;
	/**
	 * Null until set. ReadFromJSON leaves it unchanged unless rights are requested and present.
	 */
	private ArrayList<Integer> rightsSet;
	private int accessSet;

	public int getID() {
		return id;
	}

	public void setID(int value) {
		this.id = value;
	}

	public ArrayList<Integer> getRights() {
		return this.rightsSet;
	}

	/**
	 * Copies into a TreeSet, which sorts and drops duplicates, e.g. [9, 7, 9] gives {7, 9}. The
	 * rights list must be non-null.
	 */
	public TreeSet<Integer> getSortedRights() {
		return new TreeSet<Integer>(this.rightsSet);
	}

	public Integer[] getRightsArray() {
		return this.rightsSet != null ? this.rightsSet
				.toArray(new Integer[] {}) : null;
	}

	/**
	 * Keeps the given list itself, so later changes by the caller show up here.
	 */
	public void setRights(ArrayList<Integer> value) {
		this.rightsSet = value;
	}

	/**
	 * Copies the array into a new list, so later changes to the array do not affect this object;
	 * null clears the rights.
	 */
	public void setRights(int[] value) {
		if (value == null)
			this.rightsSet = null;
		else {
			this.rightsSet = new ArrayList<Integer>();
			for (Integer rightID : value)
				this.rightsSet.add(rightID);
		}
	}

	public int getAccessSet() {
		return accessSet;
	}

	public void setAccessSet(int value) {
		this.accessSet = value;
	}

	@Override
	public String toString() {
		CSVStringBuilder csv = new CSVStringBuilder();

		csv.AppendColumn(getID());
		csv.AppendColumn(getAccessSet());

		return csv.toString();
	}

	@Override
	public int compareTo(UserAccess other) {
		// A null other sorts before this; otherwise the order is ascending by ID.
		if (other == null)
			return 1;
		return Integer.valueOf(id).compareTo(other.getID());
	}

	@Override
	public boolean equals(Object otherObject) {
		return otherObject != null && otherObject instanceof UserAccess
				&& this.getID() == ((UserAccess) otherObject).getID();
	}

	@Override
	public int hashCode() {
		return getID();
	}

	@Override
	public JSONObject WriteToJSON() {
		return this.WriteToJSON(false);
	}

	@Override
	public JSONObject WriteToJSON(boolean includeRights) {
		JSONObject result = new JSONObject();

		try {
			result.put("ID", this.getID());
			result.put("AccessSet", this.getAccessSet());
			result.put(
					"Rights",
					includeRights ? JSONUtils.toJSONArray(this.rightsSet,
							includeRights) : JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public UserAccess ReadFromJSON(JSONObject json) {
		return this.ReadFromJSON(json, false);
	}

	@Override
	public UserAccess ReadFromJSON(JSONObject json, boolean includeRights) {
		if (!JSONUtils.isNull(json)) {
			try {
				this.id = json.getInt("ID");
				this.accessSet = json.getInt("AccessSet");

				if (includeRights && json.has("Rights")) {
					JSONArray jsonRights = json.getJSONArray("Rights");

					this.rightsSet = jsonRights != null ? new ArrayList<Integer>()
							: null;
					if (this.rightsSet != null) {
						for (int i = 0; i < jsonRights.length(); i++)
							this.rightsSet.add(jsonRights.getInt(i));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this;
	}

	@Override
	public String ToCSVString() {
		CSVStringBuilder csv = new CSVStringBuilder();

		csv.AppendColumn(getID());
		csv.AppendColumn(getAccessSet());
		csv.NewLine();

		if (this.getRights() != null) {
			for (Integer right : this.getRights()) {
				csv.AppendColumn(right.intValue());
				csv.NewLine();
			}
		}

		return csv.toString();
	}
}
