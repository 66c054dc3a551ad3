/*
 * Orders registration options by start time, then end time, then title, so a list of options can
 * be sorted into time order.
 */
package mch.careware.android.ViewModels.Comparators;

import java.util.Comparator;

import mch.careware.android.ViewModels.Attachments.ReceivedAttachmentRegistrationOptionViewModel;

public class ReceivedAttachmentRegistrationOptionViewModelComparator implements Comparator<ReceivedAttachmentRegistrationOptionViewModel> {
    @Override
    public int compare(ReceivedAttachmentRegistrationOptionViewModel o1, ReceivedAttachmentRegistrationOptionViewModel o2) {
        // A null first argument sorts before anything and is checked before o2, so two nulls give
        // -1 rather than 0.
        if (o1 == null) return -1;
        if (o2 == null) return 1;
        // If either start time is missing the pair counts as equal, and the same holds if either
        // end time is missing once the starts match. Titles are compared only when both times
        // match exactly.
        if (o1.getStartTime() != null && o2.getStartTime() != null) {
            if (o1.getStartTime().equals(o2.getStartTime())) {
                if (o1.getEndTime() != null && o2.getEndTime() != null) {
                    if (o1.getEndTime().equals(o2.getEndTime())) {
                        return o1.getTitle().compareTo(o2.getTitle());
                    } else {
                        return o1.getEndTime().compareTo(o2.getEndTime());
                    }
                } else {
                    return 0;
                }
            } else {
                return o1.getStartTime().compareTo(o2.getStartTime());
            }
        } else {
            return 0;
        }
    }
}
