/*
 * Holds one schedule entry: start and end dates, an optional duration, recurrence settings and a
 * validity window. The fields are plain values with synchronized accessors, and nothing here
 * checks start, end and duration against each other. ToCSVString flattens them into a fixed column
 * order, and ordering uses only the int id.
 */
package mch.careware.android.Classes;

import java.util.Date;

import mch.careware.android.Utils.CSVStringBuilder;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.ICSVStringer;

public class Schedule implements Comparable<Schedule>, ICSVStringer
{
	private String description;
	private Integer duration;
	private Date end; 
	private int id;
	private Integer recurrenceDayIndex;
	private Integer recurrenceDayIndexValue;
	private String recurrenceType;
	private Integer recurrenceValue;
	private Date start;
	private Date validFrom;
	private Date validTo;
	
	public synchronized String getDescription() {
		return description;
	}
	public synchronized void setDescription(String description) {
		this.description = description;
	}
	public synchronized Integer getDuration() {
		return duration;
	}
	public synchronized void setDuration(Integer duration) {
		this.duration = duration;
	}
	public synchronized Date getEnd() {
		return end;
	}
	public synchronized void setEnd(Date end) {
		this.end = end;
	}
	public synchronized int getID() {
		return id;
	}
	public synchronized void setID(int id) {
		this.id = id;
	}
	public synchronized Integer getRecurrenceDayIndex() {
		return recurrenceDayIndex;
	}
	public synchronized void setRecurrenceDayIndex(Integer recurrenceDayIndex) {
		this.recurrenceDayIndex = recurrenceDayIndex;
	}
	public synchronized Integer getRecurrenceDayIndexValue() {
		return recurrenceDayIndexValue;
	}
	public synchronized void setRecurrenceDayIndexValue(Integer recurrenceDayIndexValue) {
		this.recurrenceDayIndexValue = recurrenceDayIndexValue;
	}
	public synchronized String getRecurrenceType() {
		return recurrenceType;
	}
	public synchronized void setRecurrenceType(String recurrenceType) {
		this.recurrenceType = recurrenceType;
	}
	public synchronized Integer getRecurrenceValue() {
		return recurrenceValue;
	}
	public synchronized void setRecurrenceValue(Integer recurrenceValue) {
		this.recurrenceValue = recurrenceValue;
	}
	public synchronized Date getStart() {
		return start;
	}
	public synchronized void setStart(Date start) {
		this.start = start;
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
	
	/**
	 * The columns are id, start, end, duration, day index, day index value, recurrence value,
	 * recurrence type, description, valid-from and valid-to, with every date passed through
	 * DateTime.FormatDateTime. Here the recurrence value comes before its type, which is the
	 * reverse of the field declarations. Readers of the row depend on this order.
	 */
	@Override
	public String ToCSVString()
	{
		CSVStringBuilder csvBuilder = new CSVStringBuilder();
		
		csvBuilder.AppendColumn(this.getID());
		csvBuilder.AppendColumn(DateTime.FormatDateTime(this.getStart()));
		csvBuilder.AppendColumn(DateTime.FormatDateTime(this.getEnd()));
		csvBuilder.AppendColumn(this.getDuration());
		csvBuilder.AppendColumn(this.getRecurrenceDayIndex());
		csvBuilder.AppendColumn(this.getRecurrenceDayIndexValue());
		csvBuilder.AppendColumn(this.getRecurrenceValue());
		csvBuilder.AppendColumn(this.getRecurrenceType());
		csvBuilder.AppendColumn(this.getDescription());
		
		csvBuilder.AppendColumn(DateTime.FormatDateTime(this.getValidFrom()));
		csvBuilder.AppendColumn(DateTime.FormatDateTime(this.getValidTo()));

		return csvBuilder.toString();
	}
	
	/**
	 * Sorts by ascending id through Integer.compareTo, which avoids the overflow that subtracting
	 * two ids of opposite sign could cause.
	 */
	@Override
	public int compareTo(Schedule another) {
		return Integer.valueOf(id).compareTo(another.id);
	}

}
