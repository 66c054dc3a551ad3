package mch.careware.android.ViewModels;

import android.content.Context;

import mch.careware.android.Classes.ServiceScheduleMomentResource;
import mch.careware.android.R;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.StringUtils;

/**
 * A view model class for holding the service requirements moments resources
 */
public class ServiceScheduleMomentResourceViewModel {

    // region Properties

    private ServiceScheduleMomentResource resource;
    private boolean isMatchId;
    private String title;
    private String timesText;
    private String teamText;
    private String referenceText;
    private String contractorText;

    // endregion

    // region Getters

    public ServiceScheduleMomentResource getResource() {
        return resource;
    }

    public void setResource(ServiceScheduleMomentResource resource) {
        this.resource = resource;
    }

    public boolean IsMatchId() {
        return isMatchId;
    }

    public String getTitle() {
        return title;
    }

    public String getTimesText() {
        return timesText;
    }

    public String getTeamText() {
        return teamText;
    }

    public String getReferenceText() {
        return referenceText;
    }

    public String getContractorText() {
        return contractorText;
    }

    public String getDescriptionText() {
        // Null when no resource is set; the other getters read the resource without this check.
        return resource != null ? resource.getDescription() : null;
    }

    // endregion

    //region Constructors

    /**
     * Will initialize a new view model for an moment
     *
     * @param resource        The resource to use
     * @param context         The context to use
     * @param allowReferences Shows all references
     * @param externalId      The current external ID for enabling the reference text
     */
    public ServiceScheduleMomentResourceViewModel(ServiceScheduleMomentResource resource, Context context, boolean allowReferences, String externalId) {
        // Order matters: the resource must be set and non-null first, and the match check must run
        // before the titles because the reference text reads its result.
        setResource(resource);
        CheckIsMatched(externalId);
        CreateTitles(context, allowReferences);
    }

    // endregion

    // region Private methods

    /**
     * Checks if the external ID of this resource matches the given external ID
     *
     * @param externalId The external ID to use
     */
    private void CheckIsMatched(String externalId) {
        // Only two non-blank IDs can match; both are trimmed and compared ignoring case, so " ab1
        // " matches "AB1".
        if (!StringUtils.IsNullOrWhiteSpace(getResource().getExternalId()) && !StringUtils.IsNullOrWhiteSpace(externalId)) {
            isMatchId = getResource().getExternalId().trim().equalsIgnoreCase(externalId.trim());
        } else {
            isMatchId = false;
        }
    }

    /**
     * The method will create the title for the current moment resource
     *
     * @param context         The context to use
     * @param allowReferences Shows the reference even when the external ID does not match
     */
    private void CreateTitles(Context context, boolean allowReferences) {
        CreateTitle();
        CreateSubTitles(context, allowReferences);
    }

    /**
     * Will create the title for the moment
     */
    private void CreateTitle() {
        // For example schedule number 12, service code HV and service name Care give "12 | HV
        // Care".
        title = getResource().getServiceScheduleNumber() +
                " | " +
                getResource().getServiceCode() +
                " " +
                getResource().getServiceName();
    }

    /**
     * Will create the titles with more information
     *
     * @param context         The context for initializing the data
     * @param allowReferences Shows the reference even when the external ID does not match
     */
    private void CreateSubTitles(Context context, boolean allowReferences) {
        // Each row is built on its own; only the reference row needs the context and the match
        // result.
        CreateTimesText(); // Create the times row
        CreateTeamText(); // Team row
        CreateReferenceText(context, allowReferences); // Reference Row
        CreateContractorText(); // Contractor rows
    }

    /**
     * Creates the times info row
     */
    private void CreateTimesText() {
        // Row layout is duration | preferred times | required times, each time pair written as
        // start - end.
        timesText = getDurationText() + " | " +
                getPreferredTimesText() +
                " | " +
                getRequiredTimesText();
    }

    /* Sub information methods */

    /**
     * Returns the duration text
     *
     * @return Returns the text describing the duration
     */
    public String getDurationText() {
        // A missing duration is formatted as 1 minute.
        return DateTime.Minutes2String(getResource().getDuration() != null ? getResource().getDuration().intValue() : 1);
    }

    /**
     * Returns the hours text for the RequiredTimes row
     *
     * @return The String describing the required times
     */
    public String getRequiredTimesText() {
        return DateTime.FormatTimeInCulture(getResource().getStart2()) +
                " - " +
                DateTime.FormatTimeInCulture(getResource().getEnd2());
    }

    /**
     * Returns the hours text for the PreferredTimes row
     *
     * @return The String describing the Preferred times
     */
    public String getPreferredTimesText() {
        return DateTime.FormatTimeInCulture(getResource().getPreferredStart2()) +
                " - " +
                DateTime.FormatTimeInCulture(getResource().getPreferredEnd2());
    }

    /**
     * Will create a team text which has the format of code | name of team
     */
    private void CreateTeamText() {
        teamText = getResource().getTeamCode() + " | " + getResource().getTeamName();
    }

    /**
     * Will create a reference text if needed
     *
     * @param context         The context using in case of translations
     * @param allowReferences Shows the reference even when the external ID does not match
     */
    private void CreateReferenceText(Context context, boolean allowReferences) {
        // Only create the reference text in case this is allowed and if the external ID isset
        if ((!allowReferences && !IsMatchId()) || getResource().getExternalId() == null) {
            // Reached when references are not allowed and the IDs did not match, or when the
            // resource has no external ID.
            referenceText = null;
        } else {
            // Create the reference text with a reference and trim of any white spaces
            referenceText = context.getString(R.string.add_appointment_serviceschedules_reference) +
                    ": " +
                    getResource().getExternalId().trim();
        }
    }

    /**
     * Will create the contractor text
     */
    private void CreateContractorText() {
        // A provider takes precedence as "code | name (organization name)", with the organization
        // part only when an organization ID is set. Without a provider the organization alone
        // gives "code | name"; with neither the text is null.
        StringBuilder builder = new StringBuilder();
        // In case a service provider isset - always show this and show the underlying organization
        // if isset
        if (getResource().getServiceProviderId() != null) {
            builder.append(getResource().getServiceProviderCode());
            builder.append(" | ");
            builder.append(getResource().getServiceProviderName());
            if (getResource().getServiceOrganizationId() != null) {
                builder.append(" (");
                builder.append(getResource().getServiceOrganizationName());
                builder.append(")");
            }
        } else if (getResource().getServiceOrganizationId() != null) {
            builder.append(getResource().getServiceOrganizationCode());
            builder.append(" | ");
            builder.append(getResource().getServiceOrganizationName());
        }
        if (builder.length() > 0) {
            contractorText = builder.toString();
        } else {
            contractorText = null;
        }
    }

    // endregion
}
