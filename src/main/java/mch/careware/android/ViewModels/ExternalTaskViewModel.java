/*
 * Carries one external task's fields through plain setters and getters that store and return the
 * values as given, with no checks. The state starts as Created. The registered start and end are
 * wrapped in Nullable and stay null until set, while the planned start and end are bare Dates.
 * Priority is the one derived field: its setter turns a number into display text, and its getter
 * returns that text.
 */
package mch.careware.android.ViewModels;

import android.content.Context;

import java.util.Date;
import java.util.UUID;

import mch.careware.android.Classes.ExternalTasks.ExternalTaskState;
import mch.careware.android.Utils.Nullable;

/**
 * An external task as shown and edited on its detail screens. The registered times are null
 * until they are read or set.
 */
public class ExternalTaskViewModel {

    /**
     * This numeric id sits beside the task's UUID. It has a getter, but taskId can only be set.
     */
    private long internalItemId;
    private UUID taskId;
    private String subject;
    private String description;
    private String priority;
    private String processNumber;
    private String taskNumber;
    /**
     * A model built without a call to setState reads as Created, but setState replaces the state
     * with whatever it is given.
     */
    private ExternalTaskState state = ExternalTaskState.Created;
    private Nullable<Date> registeredStart;
    private Nullable<Date> registeredEnd;
    private String result;
    private Date plannedStart;
    private Date plannedEnd;

    public long getInternalItemId() {
        return internalItemId;
    }

    public void setInternalItemId(long internalItemId) {
        this.internalItemId = internalItemId;
    }

    public void setTaskId(UUID taskId) {
        this.taskId = taskId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The priority as shown, for example "P2", or null when the task has none.
     */
    public String getPriority() {
        return priority;
    }

    /**
     * Priority 2 is shown as "P2", the same as in the task list. Null clears the priority.
     */
    public void setPriority(Context context, Integer priority) {
        // The Integer is unboxed for Integer.toString, so 3 becomes "P3". Zero and negative values
        // pass through unchecked, so -1 becomes "P-1".
        this.priority = priority != null ? "P" + Integer.toString(priority) : null;
    }

    public String getProcessNumber() {
        return processNumber;
    }

    public void setProcessNumber(String processNumber) {
        this.processNumber = processNumber;
    }

    public String getTaskNumber() {
        return taskNumber;
    }

    public void setTaskNumber(String taskNumber) {
        this.taskNumber = taskNumber;
    }

    public ExternalTaskState getState() {
        return state;
    }

    public void setState(ExternalTaskState state) {
        this.state = state;
    }

    public Nullable<Date> getRegisteredStart() {
        return registeredStart;
    }

    /**
     * The wrapper is stored as given, so passing null leaves the field null rather than holding an
     * empty Nullable, and getRegisteredStart then returns null.
     */
    public void setRegisteredStart(Nullable<Date> registeredStart) {
        this.registeredStart = registeredStart;
    }

    public Nullable<Date> getRegisteredEnd() {
        return registeredEnd;
    }

    public void setRegisteredEnd(Nullable<Date> registeredEnd) {
        this.registeredEnd = registeredEnd;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public Date getPlannedStart() {
        return plannedStart;
    }

    public void setPlannedStart(Date plannedStart) {
        this.plannedStart = plannedStart;
    }

    public Date getPlannedEnd() {
        return plannedEnd;
    }

    public void setPlannedEnd(Date plannedEnd) {
        this.plannedEnd = plannedEnd;
    }
}
