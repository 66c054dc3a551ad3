/*
 * Shows the details of one service schedule moment taken from the static
 * serviceScheduleMomentResource and returns OK or canceled to the caller. onCreate sets the layout
 * and looks up the views, and onStart reads whether reference numbers are enabled. onResume then
 * fills the views once, through LoadView and the Load*Info helpers. Click listeners are attached
 * in onResume and removed in onPause, so the two buttons react only while the page is in the
 * foreground. The page closes itself when the static model is null.
 */
package mch.careware.android.Gui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import mch.careware.android.Adapter.ActivityAdapter;
import mch.careware.android.Adapter.CompetenceAdapter;
import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Classes.Contractors.Contractor;
import mch.careware.android.Classes.Contractors.ContractorViewModel;
import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.ViewModels.ServiceScheduleMomentResourceViewModel;

public class frmServiceScheduleDetails extends Activity implements View.OnClickListener {
    private TextView textProductText;
    private TextView textDurationText;
    private TextView textRequiredTimesText;
    private TextView textPreferredTimesText;
    private TextView textPriorityText;
    private TextView textTeamText;

    private TextView textServiceScheduleNumberText;

    private TextView textReferenceNumberText;
    private View textReferenceNumberHeader;

    private View groupedContainerDescription;
    private TextView textDescriptionText;

    private View groupedContainerContractor;
    private LinearLayout contractorItemContainer;

    private View groupedContainerActivities;
    private TextView textActivitiesText;

    private View groupedContainerCompetences;
    private TextView textCompetencesText;

    private View textScheduleValidityHeader;
    private TextView textScheduleValidityText;
    private View textGroupValidityHeader;
    private TextView textGroupValidityText;

    private Button cancelButton;
    private Button selectButton;
    private View centerContainer;

    /**
     * Being static, this model is shared by all instances of the page and is null in a fresh
     * process; in that case onResume closes the page.
     */
    public static ServiceScheduleMomentResourceViewModel serviceScheduleMomentResource;
    /**
     * Filled from config C87 in onStart; LoadGeneralInfo uses it to show or hide the reference
     * number row.
     */
    private boolean enableReferenceNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Returning here skips all view setup when SavedInstanceHelper reports that the app was
        // killed.
        if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState)) {
            return;
        }

        CreateView();
        LoadElements();
    }

    @Override
    protected void onStart() {
        ConfigAdapter configAdapter = new ConfigAdapter();
        // Read before super.onStart on every start; because onResume follows onStart, the flag is
        // current when LoadView runs.
        enableReferenceNumber = configAdapter.getConfigurationValueBoolean("C87");

        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without a model there is nothing to show, so the page closes before touching any view.
        if (serviceScheduleMomentResource == null) {
            finish();
            return;
        }

        // LoadView ends by showing the container, so details are loaded only while it is still
        // hidden, and later resumes keep the filled views.
        if (centerContainer.getVisibility() == View.GONE) {
            LoadView();
        }

        // Listeners are attached on every resume because onPause removes them.
        RegisterEvents();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // With the listeners removed, a click arriving after the page has left the foreground is
        // ignored.
        UnRegisterEvents();
    }

    private void CreateView() {
        // The layout is set here, before LoadElements looks up its views by id.
        setContentView(R.layout.frmservicescheduledetails);
        AppSwitchProtectionUtils.Protect(this);
        StatusBarUtils.EnsureStatusBarColor(this);
    }

    private void LoadElements() {
        //Header
        cancelButton = (Button) findViewById(R.id.btnCancel);
        selectButton = (Button) findViewById(R.id.btnContinue);

        //Center view
        centerContainer = findViewById(R.id.centerContainer);

        textProductText = (TextView) findViewById(R.id.textProductText);
        textDurationText = (TextView) findViewById(R.id.textDurationText);
        textRequiredTimesText = (TextView) findViewById(R.id.textRequiredTimesText);
        textPreferredTimesText = (TextView) findViewById(R.id.textPreferredTimesText);
        textPriorityText = (TextView) findViewById(R.id.textPriorityText);
        textTeamText = (TextView) findViewById(R.id.textTeamText);
        textServiceScheduleNumberText = (TextView) findViewById(R.id.textServiceScheduleNumberText);
        textReferenceNumberHeader = findViewById(R.id.textReferenceNumberHeader);
        textReferenceNumberText = (TextView) findViewById(R.id.textReferenceNumberText);

        groupedContainerDescription = findViewById(R.id.groupedContainerDescription);
        textDescriptionText = findViewById(R.id.groupedContainerDescriptionText);

        groupedContainerContractor = findViewById(R.id.groupedContainerContractor);
        contractorItemContainer = (LinearLayout) findViewById(R.id.contractorItemContainer);

        groupedContainerActivities = findViewById(R.id.groupedContainerActivities);
        textActivitiesText = findViewById(R.id.groupedContainerActivitiesText);

        groupedContainerCompetences = findViewById(R.id.groupedContainerCompetences);
        textCompetencesText = findViewById(R.id.groupedContainerCompetencesText);

        textScheduleValidityHeader = findViewById(R.id.textScheduleValidityHeader);
        textScheduleValidityText = findViewById(R.id.textScheduleValidityText);

        textGroupValidityHeader = findViewById(R.id.textGroupValidityHeader);
        textGroupValidityText = findViewById(R.id.textGroupValidityText);
    }

    private void RegisterEvents() {
        cancelButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);
    }

    private void UnRegisterEvents() {
        cancelButton.setOnClickListener(null);
        selectButton.setOnClickListener(null);
    }

    /**
     * Each helper shows or hides its own section; the center is revealed only after all sections
     * are filled, which also marks the details as loaded for onResume.
     */
    private void LoadView() {
        LoadGeneralInfo();
        LoadDescriptionInfo();
        LoadContractorInfo();
        LoadActivitiesInfo();
        LoadCompetencesInfo();

        centerContainer.setVisibility(View.VISIBLE);
    }

    private void LoadGeneralInfo() {
        //Line 1
        String productText =
                serviceScheduleMomentResource.getResource().getServiceCode() + " " + serviceScheduleMomentResource.getResource().getServiceName();
        textProductText.setText(productText);

        //Line 2
        textDurationText.setText(serviceScheduleMomentResource.getDurationText());

        //Line 3
        textPriorityText.setText(PriorityString(serviceScheduleMomentResource.getResource().getPriority()));

        //Line 4
        textRequiredTimesText.setText(serviceScheduleMomentResource.getRequiredTimesText());

        //Line 5
        textPreferredTimesText.setText(serviceScheduleMomentResource.getPreferredTimesText());

        //Line 6
        textTeamText.setText(serviceScheduleMomentResource.getTeamText());

        //Line 7
        textServiceScheduleNumberText.setText(serviceScheduleMomentResource.getResource().getServiceScheduleNumber());

        //Line 8
        if (enableReferenceNumber) {
            textReferenceNumberHeader.setVisibility(View.VISIBLE);
            textReferenceNumberText.setVisibility(View.VISIBLE);

            // When the reference text is non-empty the row shows the resource's external id;
            // otherwise it shows the none string.
            if (!StringUtils.IsNullOrEmpty(serviceScheduleMomentResource.getReferenceText())) {
                textReferenceNumberText.setText(serviceScheduleMomentResource.getResource().getExternalId());
            } else {
                textReferenceNumberText.setText(R.string.reference_number_none);
            }
        } else {
            // With the flag off, both header and text are hidden, so no empty row is left behind.
            textReferenceNumberHeader.setVisibility(View.GONE);
            textReferenceNumberText.setVisibility(View.GONE);
        }

        //Line 9
        textGroupValidityHeader.setVisibility(View.GONE);
        // Both validity rows are hidden for every moment, header and text alike.
        textGroupValidityText.setVisibility(View.GONE);

        //Line 10
        textScheduleValidityHeader.setVisibility(View.GONE);
        textScheduleValidityText.setVisibility(View.GONE);
    }

    /**
     * Maps 0 to high, 1 to normal and 2 to low; null and any other value fall back to normal, so
     * priority 5 reads as normal.
     */
    private String PriorityString(Integer priority) {
        if (priority == null) {
            return this.getString(R.string.serviceschedule_priority_normal);
        }

        switch (priority) {
            case 1:
                return this.getString(R.string.serviceschedule_priority_normal);
            case 0:
                return this.getString(R.string.serviceschedule_priority_high);
            case 2:
                return this.getString(R.string.serviceschedule_priority_low);
            default:
                return this.getString(R.string.serviceschedule_priority_normal);
        }
    }

    private void LoadDescriptionInfo() {
        // A blank or whitespace description hides the section and clears its text so no earlier
        // text remains.
        if (StringUtils.IsNullOrWhiteSpace(serviceScheduleMomentResource.getDescriptionText())) {
            textDescriptionText.setText("");
            groupedContainerDescription.setVisibility(View.GONE);
        } else {
            textDescriptionText.setText(serviceScheduleMomentResource.getDescriptionText());
            groupedContainerDescription.setVisibility(View.VISIBLE);
        }
    }

    private void LoadContractorInfo() {
        // The contractor text only decides visibility; the view itself is built from the provider
        // and organization ids, codes and names.
        if (StringUtils.IsNullOrWhiteSpace(serviceScheduleMomentResource.getContractorText())) {
            groupedContainerContractor.setVisibility(View.GONE);
        } else {
            Context context = this;
            Contractor serviceProvider = null;
            // Each contractor is built only when its id is present, so either may reach
            // ContractorViewModel as null.
            if (serviceScheduleMomentResource.getResource().getServiceProviderId() != null) {
                serviceProvider = new Contractor();
                // getValue unwraps the id, which was checked for null just above.
                serviceProvider.setId(serviceScheduleMomentResource.getResource().getServiceProviderId().getValue());
                serviceProvider.setCode(serviceScheduleMomentResource.getResource().getServiceProviderCode());
                serviceProvider.setName(serviceScheduleMomentResource.getResource().getServiceProviderName());
            }

            Contractor serviceOrganization = null;
            if (serviceScheduleMomentResource.getResource().getServiceOrganizationId() != null) {
                serviceOrganization = new Contractor();
                serviceOrganization.setId(serviceScheduleMomentResource.getResource().getServiceOrganizationId().getValue());
                serviceOrganization.setCode(serviceScheduleMomentResource.getResource().getServiceOrganizationCode());
                serviceOrganization.setName(serviceScheduleMomentResource.getResource().getServiceOrganizationName());
            }

            ContractorViewModel model = new ContractorViewModel(this, serviceProvider, serviceOrganization, null);
            LinearLayout contractorItem = model.CreateContractorView(context, 0);
            // Clearing the container first keeps it at one contractor view if this method runs
            // again.
            contractorItemContainer.removeAllViews();
            contractorItemContainer.addView(contractorItem);
        }
    }

    private void LoadActivitiesInfo() {
        // Blank activity ids hide the section; otherwise ActivityAdapter turns the trimmed id
        // string into a list of strings.
        if (StringUtils.IsNullOrWhiteSpace(serviceScheduleMomentResource.getResource().getActivityIds())) {
            groupedContainerActivities.setVisibility(View.GONE);
        } else {
            List<String> ids = ActivityAdapter.GetActivitiesString(serviceScheduleMomentResource.getResource().getActivityIds().trim());

            // Entries are joined with newlines and no trailing newline, so [A, B] becomes A, a
            // newline, then B; an empty list leaves the text empty but still shows the section.
            StringBuilder sb = new StringBuilder();
            for (String id : ids) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(id);
            }
            textActivitiesText.setText(sb.toString());

            groupedContainerActivities.setVisibility(View.VISIBLE);
        }
    }

    private void LoadCompetencesInfo() {
        // Same steps as LoadActivitiesInfo, with CompetenceAdapter resolving the trimmed
        // competence ids.
        if (StringUtils.IsNullOrWhiteSpace(serviceScheduleMomentResource.getResource().getCompetenceIds())) {
            groupedContainerCompetences.setVisibility(View.GONE);
        } else {
            List<String> ids = CompetenceAdapter.GetCompetencesString(serviceScheduleMomentResource.getResource().getCompetenceIds().trim());

            StringBuilder sb = new StringBuilder();
            for (String id : ids) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(id);
            }
            textCompetencesText.setText(sb.toString());

            groupedContainerCompetences.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two header buttons are registered with this listener, so any other id falls
        // through and does nothing.
        switch (v.getId()) {
            case R.id.btnCancel:
                Dismiss(false);
                break;
            case R.id.btnContinue:
                Dismiss(true);
                break;
        }
    }

    private void Dismiss(boolean doAction) {
        // Continue returns RESULT_OK and Cancel returns RESULT_CANCELED; no extras are sent, so
        // the caller learns only which choice was made.
        setResult(doAction ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the app locale after the change so that strings keep the chosen language.
        LocaleUtils.updateLocale(this);
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Wrapping the base context makes resource lookups in this activity use the app locale
        // from the start.
        super.attachBaseContext(LocaleUtils.updateLocale(context));
    }
}
