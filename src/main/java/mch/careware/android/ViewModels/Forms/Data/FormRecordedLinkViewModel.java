/*
 * Links to a recorded item by UUID, by an optional integer id and by an internal numeric id.
 */
package mch.careware.android.ViewModels.Forms.Data;

import java.util.UUID;

public class FormRecordedLinkViewModel {
    public UUID RecordedId;
    public Integer RecordedId2;
    public long InternalRecordedId;
}
