/*
 * A serializable limit on one expense: an amount with a type character, a period character and a
 * validity window from validFrom to validTo. Every accessor is synchronized on the instance.
 * Equality, hashing and ordering all rest on the int id alone, so two limits with the same id
 * count as the same limit whatever their other fields hold. ToCSVString writes the seven fields as
 * columns in a fixed order, with both dates passed through DateTime.FormatDateTime.
 */
package mch.careware.android.Classes;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import mch.careware.android.Utils.CSVStringBuilder;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.ICSVStringer;

public final class ExpenseLimit implements Comparable<ExpenseLimit>, ICSVStringer, Serializable {
    
	private static final long serialVersionUID = 4812660364021370171L;
	
	private int id;
	private Integer expenseID;
	private char type;
	private BigDecimal value;
	private char period;
	private Date validFrom, validTo;
	
	public ExpenseLimit() {}
	
	public synchronized int getID() {
		return id;
	}

	public synchronized void setID(int id) {
		this.id = id;
	}

	public synchronized Integer getExpenseID() {
		return expenseID;
	}

	public synchronized void setExpenseID(Integer expenseID) {
		this.expenseID = expenseID;
	}

	public synchronized char getType() {
		return type;
	}

	public synchronized void setType(char type) {
		this.type = type;
	}

	public synchronized BigDecimal getValue() {
		return value;
	}

	public synchronized void setValue(BigDecimal value) {
		this.value = value;
	}

	public synchronized char getPeriod() {
		return period;
	}

	public synchronized void setPeriod(char period) {
		this.period = period;
	}

	public synchronized Date getValidFrom() {
		return validFrom;
	}

	public synchronized void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public synchronized Date getValidTo() {
		return validTo;
	}

	public synchronized void setValidTo(Date validTo) {
		this.validTo = validTo;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Only the id is compared, so a limit with id 7 equals any other limit with id 7 even when
		// value, period or dates differ.
		return ((obj != null) && (obj instanceof ExpenseLimit))?Integer.valueOf(id).equals(((ExpenseLimit)obj).getID()):false;
	}
	
	@Override
	public int hashCode() {
		// Returning the id keeps hashCode consistent with equals, which also looks only at the id.
		return getID();
	}
	
	@Override
	public int compareTo(ExpenseLimit another) {
		// A null argument returns 1, so this limit sorts after null, and ids otherwise order
		// ascending.
		return (another == null)?1:Integer.valueOf(id).compareTo(another.id);
	}
	
	@Override
	public String ToCSVString() {
		// Columns follow the fixed order id, expenseID, type, value, period, validFrom, validTo;
		// moving one shifts every later column.
		CSVStringBuilder stringBuilder = new CSVStringBuilder();
		stringBuilder.AppendColumn(getID());
		stringBuilder.AppendColumn(getExpenseID());
		stringBuilder.AppendColumn(getType());
		stringBuilder.AppendColumn(getValue());
		stringBuilder.AppendColumn(getPeriod());
		stringBuilder.AppendColumn(DateTime.FormatDateTime(getValidFrom()));
		stringBuilder.AppendColumn(DateTime.FormatDateTime(getValidTo()));
		return stringBuilder.toString();
	}

}
