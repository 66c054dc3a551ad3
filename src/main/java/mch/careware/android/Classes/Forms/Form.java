/*
 * A plain mutable record for a form: its id, name, state and creation and modification dates.
 * Every field starts null and changes only through its setter, and no setter checks its input. The
 * creation date has a setter but no getter here.
 */
package mch.careware.android.Classes.Forms;

import java.util.Date;
import java.util.UUID;

/**
 * A form: its id, name, state and when it was created and last modified.
 */
public class Form
{
    private UUID id;
    private String name;
    private FormState state;
    private Date createdOn;
    private Date modifiedOn;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FormState getState() {
        return state;
    }

    public void setState(FormState state) {
        this.state = state;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public Date getModifiedOn() {
        return modifiedOn;
    }

    public void setModifiedOn(Date modifiedOn) {
        this.modifiedOn = modifiedOn;
    }
}
