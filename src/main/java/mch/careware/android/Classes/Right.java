/*
 * A value object for a right, identified by an int id, with a group and an optional parent id.
 * Equality, hashing and ordering all use only the id. Two rights with the same id but different
 * names are therefore interchangeable in sets and sorted collections. ToCSVString writes id,
 * group, parent and name in that order.
 */
package mch.careware.android.Classes;

import mch.careware.android.Utils.CSVStringBuilder;
import mch.careware.android.Utils.ICSVStringer;

public class Right implements Comparable<Right>, ICSVStringer {
	public int id;
	
	public int groupID;
	
	public Integer parentID;
	
	public String name;
	
	public synchronized int getID() {
		return id;
	}

	public synchronized void setID(int id) {
		this.id = id;
	}

	public synchronized int getGroupID() {
		return groupID;
	}

	public synchronized void setGroupID(int groupID) {
		this.groupID = groupID;
	}

	public synchronized Integer getParentID() {
		return parentID;
	}

	public synchronized void setParentID(Integer parentID) {
		this.parentID = parentID;
	}

	public synchronized String getName() {
		return name;
	}

	public synchronized void setName(String name) {
		this.name = name;
	}

	/**
	 * Any right sorts after null. Otherwise rights sort by ascending id, so 4 comes before 9.
	 */
	@Override
	public int compareTo(Right another) {
		if(another == null)
			return 1;		
		else
			return Integer.valueOf(id).compareTo(another.id);
	}
	
	@Override
	public boolean equals(Object o)
	{
		if(o == null || !(o instanceof Right))
			return false;
		
		return this.getID() == ((Right)o).getID();
	}

	@Override
	public int hashCode() {
		return getID();
	}

	@Override
	public String ToCSVString() {
		CSVStringBuilder csvBuilder = new CSVStringBuilder();
		csvBuilder.AppendColumn(this.getID());
		csvBuilder.AppendColumn(this.getGroupID());
		csvBuilder.AppendColumn(this.getParentID());
		csvBuilder.AppendColumn(this.getName());
		return csvBuilder.toString();
	}
}
