/*
 * Status type record whose fields are public and whose accessors are synchronized on the instance.
 * Identity, ordering and hash all rest on id alone, so two objects with the same id are
 * interchangeable in sorted or hashed collections whatever their other fields hold. ToCSVString
 * writes the seven fields as columns through CSVStringBuilder in a fixed order.
 */
package mch.careware.android.Classes;

import mch.careware.android.Utils.CSVStringBuilder;
import mch.careware.android.Utils.ICSVStringer;

public final class AppointmentStatusType implements Comparable<AppointmentStatusType>, ICSVStringer
{
	public int id;
	public String mnemonic;
	public String name;
	public boolean needRegistrationStart;
	public boolean needRegistrationEnd;
	public boolean isValid;
	/**
	 * A boxed Integer that may be null; the null is passed unchanged to AppendColumn.
	 */
	public Integer order;

	public synchronized int getID() {
		return id;
	}

	public synchronized void setID(int id) {
		this.id = id;
	}

	public synchronized String getMnemonic() {
		return mnemonic;
	}

	public synchronized void setMnemonic(String mnemonic) {
		this.mnemonic = mnemonic;
	}

	public synchronized String getName() {
		return name;
	}

	public synchronized void setName(String name) {
		this.name = name;
	}

	public synchronized boolean isNeedRegistrationStart() {
		return needRegistrationStart;
	}

	public synchronized void setNeedRegistrationStart(boolean needRegistrationStart) {
		this.needRegistrationStart = needRegistrationStart;
	}

	public synchronized boolean isNeedRegistrationEnd() {
		return needRegistrationEnd;
	}

	public synchronized void setNeedRegistrationEnd(boolean needRegistrationEnd) {
		this.needRegistrationEnd = needRegistrationEnd;
	}

	public synchronized boolean isValid() {
		return isValid;
	}

	public synchronized void setValid(boolean valid) {
		isValid = valid;
	}

	public synchronized Integer getOrder() {
		return order;
	}

	public synchronized void setOrder(Integer order) {
		this.order = order;
	}

	@Override
	public int compareTo(AppointmentStatusType other) {
		// A null argument sorts this instance after it (returns 1) instead of throwing.
		if (other == null)
			return 1;

		// Only id is compared, so mnemonic, name and flags never affect order; for example, id 3
		// against id 5 gives a negative result.
		return Integer.valueOf(id).compareTo(other.getID());
	}

	@Override
	public boolean equals(Object other){
		boolean result = false;

		if (other != null && other instanceof AppointmentStatusType) {
			// Equality uses id alone, matching compareTo and hashCode, so two instances with the
			// same id but different names are equal and collapse to one entry in a hash set.
			result = Integer.valueOf(id).equals(((AppointmentStatusType) other).getID());
		}

		return result;
	}

	@Override
	public int hashCode() {
		// The id itself serves as the hash, which keeps it consistent with equals.
		return getID();
	}

	@Override
	public String ToCSVString()
	{
		// Columns are written as id, mnemonic, name, start flag, end flag, valid flag, order; code
		// that parses these columns depends on this order.
		CSVStringBuilder builder = new CSVStringBuilder();

		builder.AppendColumn(this.getID());
		builder.AppendColumn(this.getMnemonic());
		builder.AppendColumn(this.getName());
		builder.AppendColumn(this.isNeedRegistrationStart());
		builder.AppendColumn(this.isNeedRegistrationEnd());
		builder.AppendColumn(this.isValid());
		builder.AppendColumn(this.getOrder());

		return builder.toString();
	}
}
