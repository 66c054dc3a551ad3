/*
 * Holds a partial update to a task. Each value field is paired with a boolean Supplied flag, so a
 * caller can tell an omitted value from one deliberately set to null. The value setters and the
 * flag setters are independent: setting start does not raise startSupplied. A caller must
 * therefore set both, because each flag stays false until its own setter is called.
 */
package mch.careware.android.Classes.ExternalTasks;

import java.util.Date;

public class ExternalTaskUpdateModel
{
    private ExternalTaskState newState;
    /**
     * False by default; only setStateSupplied changes it, and setNewState leaves it alone.
     */
    private boolean stateSupplied;

    private Date start;
    private boolean startSupplied;

    private Date end;
    private boolean endSupplied;

    /**
     * Boxed Integer, so unlike int it can hold null; it pairs with minutesEffortSupplied.
     */
    private Integer minutesEffort;
    private boolean minutesEffortSupplied;

    /**
     * Boxed like minutesEffort, so a null here with fullfilmentSupplied true differs from an
     * absent value with the flag false.
     */
    private Integer fullfilment;
    private boolean fullfilmentSupplied;

    /**
     * May likewise be null while resultSupplied is true, which marks an explicitly cleared result.
     */
    private String result;
    private boolean resultSupplied;

    public boolean isStateSupplied() {
        return stateSupplied;
    }

    public void setStateSupplied(boolean stateSupplied) {
        this.stateSupplied = stateSupplied;
    }

    public boolean isStartSupplied() {
        return startSupplied;
    }

    public void setStartSupplied(boolean startSupplied) {
        this.startSupplied = startSupplied;
    }

    public boolean isEndSupplied() {
        return endSupplied;
    }

    public void setEndSupplied(boolean endSupplied) {
        this.endSupplied = endSupplied;
    }

    public boolean isMinutesEffortSupplied() {
        return minutesEffortSupplied;
    }

    public void setMinutesEffortSupplied(boolean minutesEffortSupplied) {
        this.minutesEffortSupplied = minutesEffortSupplied;
    }

    public boolean isFullfilmentSupplied() {
        return fullfilmentSupplied;
    }

    public void setFullfilmentSupplied(boolean fullfilmentSupplied) {
        this.fullfilmentSupplied = fullfilmentSupplied;
    }

    public boolean isResultSupplied() {
        return resultSupplied;
    }

    public void setResultSupplied(boolean resultSupplied) {
        this.resultSupplied = resultSupplied;
    }

    public ExternalTaskState getNewState() {
        return newState;
    }

    public void setNewState(ExternalTaskState newState) {
        this.newState = newState;
    }

    public Date getStart()
    {
        return start;
    }

    public void setStart(final Date value)
    {
        start = value;
    }

    public Date getEnd()
    {
        return end;
    }

    public void setEnd(final Date value)
    {
        end = value;
    }

    public Integer getMinutesEffort()
    {
        return minutesEffort;
    }

    public void setMinutesEffort(final Integer value)
    {
        minutesEffort = value;
    }

    public Integer getFullfilment()
    {
        return fullfilment;
    }

    public void setFullfilment(final Integer value)
    {
        fullfilment = value;
    }

    public String getResult()
    {
        return result;
    }

    public void setResult(final String value)
    {
        result = value;
    }
}
