/*
 * Rule keyed by three ints (resourceTypeID, initialID, terminalID) that carries a sequence number
 * and flags for manual and automatic editing, begin, final and PDA allowance. The three ids alone
 * form its identity: compareTo orders by them in that priority, and equals and hashCode use
 * exactly those fields, so the flags and sequence never affect sorting or hashing. Fields are
 * public, with synchronized accessors beside each one. ToCSVString emits all nine values in a
 * fixed column order.
 */
package mch.careware.android.Classes;

import mch.careware.android.Utils.CSVStringBuilder;
import mch.careware.android.Utils.ICSVStringer;

public final class AppointmentStatusTypeLogic implements Comparable<AppointmentStatusTypeLogic>, ICSVStringer
{
	public int resourceTypeID;

	public synchronized int getResourceTypeID() {
		return resourceTypeID;
	}

	public synchronized void setResourceTypeID(int resourceTypeID) {
		this.resourceTypeID = resourceTypeID;
	}

	public int initialID;

	public synchronized int getInitialID() {
		return initialID;
	}

	public synchronized void setInitialID(int initialID) {
		this.initialID = initialID;
	}

	public int terminalID;

	public synchronized int getTerminalID() {
		return terminalID;
	}

	public synchronized void setTerminalID(int id) {
		this.terminalID = id;
	}

	public int sequence;

	public synchronized int getSequence() {
		return sequence;
	}

	public synchronized void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public boolean editManual;

	public synchronized boolean isEditManual() {
		return editManual;
	}

	public synchronized void setEditManual(boolean editManual) {
		this.editManual = editManual;
	}

	public boolean editAutomatic;

	public synchronized boolean isEditAutomatic() {
		return editAutomatic;
	}

	public synchronized void setEditAutomatic(boolean editAutomatic) {
		this.editAutomatic = editAutomatic;
	}

	public boolean isBegin;

	public synchronized boolean isBegin() {
		return isBegin;
	}

	public synchronized void setBegin(boolean begin) {
		isBegin = begin;
	}

	public boolean isFinal;

	public synchronized boolean isFinal() {
		return isFinal;
	}

	public synchronized void setFinal(boolean aFinal) {
		isFinal = aFinal;
	}

	public boolean allowPDA;

	public synchronized boolean isAllowPDA() {
		return allowPDA;
	}
	public synchronized void setAllowPDA(boolean allowPDA) {
		this.allowPDA = allowPDA;
	}

	@Override
	public int compareTo(AppointmentStatusTypeLogic other) {
		// A null argument sorts this instance after it (returns 1) rather than throwing.
		if (other == null)
			return 1;

		// Resource type decides first, then initial id, then terminal id; for example, (1,4,9)
		// sorts before (1,5,0) because the initial ids differ before the terminal ids are looked
		// at.
		int result = Integer.valueOf(this.resourceTypeID).compareTo(other.resourceTypeID);
		if (result != 0)
			return result;

		result = Integer.valueOf(this.initialID).compareTo(other.initialID);
		if (result != 0)
			return result;

		result = Integer.valueOf(this.terminalID).compareTo(other.terminalID);

		return result;
	}

	@Override
	public boolean equals(Object other){
		boolean result = false;

		if (other != null && other instanceof AppointmentStatusTypeLogic) {
			// All three key ints must match; sequence and the boolean flags are ignored, so equals
			// agrees with compareTo returning 0.
			result = Integer.valueOf(this.resourceTypeID).equals(((AppointmentStatusTypeLogic) other).resourceTypeID)
					&& Integer.valueOf(this.initialID).equals(((AppointmentStatusTypeLogic) other).initialID)
					&& Integer.valueOf(this.terminalID).equals(((AppointmentStatusTypeLogic) other).terminalID);
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Combines the same three fields as equals using the usual 31 multiplier; for example,
		// (1,2,3) gives (1*31+2)*31+3 = 1026. Integer overflow simply wraps, which still gives a
		// valid hash.
		int result = resourceTypeID;
		result = 31 * result + initialID;
		result = 31 * result + terminalID;
		return result;
	}

	@Override
	public String ToCSVString()
	{
		// Column order differs from declaration order: the three ids first, then allowPDA,
		// editAutomatic, editManual, begin, final, and sequence last.
		CSVStringBuilder builder = new CSVStringBuilder();

		builder.AppendColumn(this.getResourceTypeID());
		builder.AppendColumn(this.getInitialID());
		builder.AppendColumn(this.getTerminalID());
		builder.AppendColumn(this.isAllowPDA());
		builder.AppendColumn(this.isEditAutomatic());
		builder.AppendColumn(this.isEditManual());
		builder.AppendColumn(this.isBegin());
		builder.AppendColumn(this.isFinal());
		builder.AppendColumn(this.getSequence());

		return builder.toString();
	}
}
