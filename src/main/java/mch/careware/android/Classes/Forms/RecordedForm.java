/*
 * Plain data holder for a recorded form: an id, a name, a modification time and two recorded
 * identifiers, recordedId as a UUID and recordedClassicId as a boxed Integer. Every setter stores
 * its argument as given, with no checks.
 */
package mch.careware.android.Classes.Forms;

import java.util.Date;
import java.util.UUID;

public class RecordedForm
{
    private UUID id;
    private UUID recordedId;
    /**
     * Boxed Integer, so unlike int it can hold null.
     */
    private Integer recordedClassicId;
    private String name;

    /**
     * Date objects are mutable, and this one is stored and returned by reference rather than
     * copied.
     */
    private Date modifiedOn;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public Integer getRecordedClassicId() {
        return recordedClassicId;
    }

    public void setRecordedClassicId(Integer recordedClassicId) {
        this.recordedClassicId = recordedClassicId;
    }

    public UUID getRecordedId() {
        return recordedId;
    }

    public void setRecordedId(UUID recordedId) {
        this.recordedId = recordedId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getModifiedOn() {
        return modifiedOn;
    }

    public void setModifiedOn(Date modifiedOn) {
        this.modifiedOn = modifiedOn;
    }
}
