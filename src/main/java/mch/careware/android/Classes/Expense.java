/*
 * Describes one expense kind: its identity, allowed value range, currency factor, per-field
 * configuration bytes, validity window and limits. Identity is the int id alone, which drives
 * equals, hashCode and compareTo, so two objects with the same id count as the same expense even
 * if other fields differ. ToCSVString writes the kind as one CSV row followed by its limits. Most
 * accessors are synchronized on the instance.
 */
package mch.careware.android.Classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import mch.careware.android.Utils.CSVStringBuilder;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.ICSVStringer;

public final class Expense implements Comparable<Expense>, ICSVStringer, Serializable {

	private static final long serialVersionUID = -7365517610255130906L;
	
	public static final int ConfigEditable = 0;
	public static final int ConfigEditbaleRequired = 1;
	public static final int ConfigReadOnly = 2;

	public static final int ValueEditableRequired = 0;
	public static final int ValueReadOnlyCalculated = 1;
	public static final int ValueEditableCalculated = 2;

	private int id;
	private String type;
	private String mnemonic;
	private String name;
	/**
	 * Defaults give a range of 0 to 9999.999 until setRangeMin or setRangeMax change it.
	 */
	private double rangeMin = 0;
	private double rangeMax = 9999.999;
	private double defaultValue;
	private double formulaToCurrency;
	private String formulaLabel;
	private byte configLicensePlate;
	private byte configKMBegin;
	private byte configKMEnd;
	private byte configValue;
	private byte configRemark;
	private byte configAddresStart;
	private byte configAddresEnd;
	private Date validFrom;
	private Date validTo;
	/**
	 * May be null; ToCSVString then writes no limit entries.
	 */
	public ArrayList<ExpenseLimit> limits;
	
    /**
     * These accessors lock on the instance, so a value written on one thread is seen by a later
     * synchronized read on another.
     */
    public synchronized int getID() {
        return id;
    }

    public synchronized void setID(int id) {
        this.id = id;
    }

    public synchronized ArrayList<ExpenseLimit> getLimits() {
        return limits;
    }

    public synchronized void setLimits(ArrayList<ExpenseLimit> limits) {
        this.limits = limits;
    }

    public synchronized String getType() {
        return type;
    }

    public synchronized void setType(String type) {
        this.type = type;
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

    public synchronized double getRangeMin() {
        return rangeMin;
    }

    public synchronized void setRangeMin(double rangeMin) {
        this.rangeMin = rangeMin;
    }

    public synchronized double getRangeMax() {
        return rangeMax;
    }

    public synchronized void setRangeMax(double rangeMax) {
        this.rangeMax = rangeMax;
    }

    public synchronized double getDefaultValue() {
        return defaultValue;
    }

    public synchronized void setDefaultValue(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    public synchronized double getFormulaToCurrency() {
        return formulaToCurrency;
    }

    public synchronized void setFormulaToCurrency(double formulaToCurrency) {
        this.formulaToCurrency = formulaToCurrency;
    }

    public synchronized String getFormulaLabel() {
        return formulaLabel;
    }

    public synchronized void setFormulaLabel(String formulaLabel) {
        this.formulaLabel = formulaLabel;
    }

    public synchronized byte getConfigLicensePlate() {
        return configLicensePlate;
    }

    public synchronized void setConfigLicensePlate(byte configLicensePlate) {
        this.configLicensePlate = configLicensePlate;
    }

    public synchronized byte getConfigKMBegin() {
        return configKMBegin;
    }

    public synchronized void setConfigKMBegin(byte configKMBegin) {
        this.configKMBegin = configKMBegin;
    }

    public synchronized byte getConfigKMEnd() {
        return configKMEnd;
    }

    public synchronized void setConfigKMEnd(byte configKMEnd) {
        this.configKMEnd = configKMEnd;
    }

    public synchronized byte getConfigValue() {
        return configValue;
    }

    public synchronized void setConfigValue(byte configValue) {
        this.configValue = configValue;
    }

    public synchronized byte getConfigRemark() {
        return configRemark;
    }

    public synchronized void setConfigRemark(byte configRemark) {
        this.configRemark = configRemark;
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
     * Unlike the accessors above, the two address-config pairs are not synchronized.
     */
    public byte getConfigAddresStart() {
        return configAddresStart;
    }

    public void setConfigAddresStart(byte configAddresStart) {
        this.configAddresStart = configAddresStart;
    }

    public byte getConfigAddresEnd() {
        return configAddresEnd;
    }

    public void setConfigAddresEnd(byte configAddresEnd) {
        this.configAddresEnd = configAddresEnd;
    }

    /**
     * Equality is by id only; null and non-Expense arguments are never equal. Boxing this.id lets
     * Integer.equals compare it with the auto-boxed id returned by the other object.
     */
    @Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof Expense) {
			return Integer.valueOf(this.id).equals(((Expense) obj).getID());
		}
		
		return false;
	}

	/**
	 * Returns the id itself, which matches equals since both use only the id.
	 */
	@Override
	public int hashCode() {
		return this.id;
	}
	
	/**
	 * A null argument compares as smaller, so this expense sorts after it.
	 */
	@Override
	public int compareTo(Expense obj) {
        if (obj == null)
            return 1;

		// Orders by ascending id; id 3 compared with id 7 gives a negative result.
		return Integer.valueOf(this.id).compareTo(obj.id);
	}
	
	//#region interface ICSVStringer
	
	@Override
	public String ToCSVString() {
		// The first row holds 16 columns in the order below, with the validity dates formatted by
		// DateTime.FormatDateTime.
		CSVStringBuilder sb = new CSVStringBuilder();
		
		sb.AppendColumn(getID());
		sb.AppendColumn(getType());
		sb.AppendColumn(getMnemonic());
		sb.AppendColumn(getName());
		sb.AppendColumn(getRangeMin());
		sb.AppendColumn(getRangeMax());
		sb.AppendColumn(getDefaultValue());
		sb.AppendColumn(getFormulaToCurrency());
		sb.AppendColumn(getFormulaLabel());
		sb.AppendColumn(getConfigLicensePlate());
		sb.AppendColumn(getConfigKMBegin());
		sb.AppendColumn(getConfigKMEnd());
		sb.AppendColumn(getConfigValue());
		sb.AppendColumn(getConfigRemark());
		sb.AppendColumn(DateTime.FormatDateTime(getValidFrom()));
		sb.AppendColumn(DateTime.FormatDateTime(getValidTo()));
		// NewLine ends the expense row before any limits are appended.
		sb.NewLine();
		
		// Limits follow in list order, each passed whole to AppendRawValue; a null list adds
		// nothing.
		if (getLimits() != null) {
			for (ExpenseLimit limit : getLimits())
			{
				sb.AppendRawValue(limit, true);
			}
		}
		
		return sb.toString();
	}
	
	//#endregion interface ICSVStringer
	
}
