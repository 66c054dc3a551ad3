/*
 * Fetches a location's service schedule moments for a date and narrows them to the ones an
 * employee may take: first to teams in the employee's scope, then optionally to moments whose
 * required competences the employee's current contract holds. Retrieval goes through
 * CommunicationFactory's online or offline instance, and the offline exception is passed on to the
 * caller.
 */
package mch.careware.android.Utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mch.careware.android.Adapter.UserScopeAdapter;
import mch.careware.android.Classes.ServiceScheduleMomentResource;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Global;
import mch.careware.android.WCF.CommunicationOfflineException;

public class ServiceScheduleMomentResourceHelper {
    public static List<ServiceScheduleMomentResource> LoadServiceScheduleMoments(Context context, int locationId, int employeeId, Date date, boolean checkCompetence) throws CommunicationOfflineException {
        List<ServiceScheduleMomentResource> serviceScheduleMomentResources = new ArrayList<>();

        try {
            serviceScheduleMomentResources = CommunicationFactory.getOnOffLineInstance(Global.getGlobalApplicationContext())
                    .RetrieveServiceScheduleMomentResources(locationId, date, true);

            // A null list from retrieval is returned as null, not as an empty list, so callers
            // must handle both.
            if(serviceScheduleMomentResources == null) {
                return null; //should probably check for offline and throw error
            }

            serviceScheduleMomentResources = GetMomentsInScope(context, serviceScheduleMomentResources, employeeId);

            if(checkCompetence) {
                serviceScheduleMomentResources = GetCompetentMoments(serviceScheduleMomentResources);
            }
            }
        catch (CommunicationOfflineException e) {
            // The catch only rethrows, so offline failures reach the caller unchanged, as do other
            // exceptions.
            throw e;
        }

    return serviceScheduleMomentResources;
    }

    private static List<ServiceScheduleMomentResource> GetMomentsInScope(Context context, List<ServiceScheduleMomentResource> serviceScheduleMomentResources, int employeeId) {
        List<Integer> scopedTeams = UserScopeAdapter.GetScopeTeams(context,employeeId,"2A.2.1"); //todo change to a function that looks at all scopes, and combines the team ids

        //go through the list of moments.
        List<ServiceScheduleMomentResource> filteredServiceScheduleMomentResources = new ArrayList<>();
        for ( ServiceScheduleMomentResource momentResource : serviceScheduleMomentResources) {
            // Moments are matched on getTeamId2 against the scoped team ids; a moment whose team
            // id is not in the list is dropped.
            if (scopedTeams.contains(momentResource.getTeamId2())) {
                filteredServiceScheduleMomentResources.add(momentResource);
            }
        }
        return filteredServiceScheduleMomentResources;
    }

    private static List<ServiceScheduleMomentResource> GetCompetentMoments(List<ServiceScheduleMomentResource> serviceScheduleMomentResources) {
        // Requires Global to hold an employee with a current contract; the competence list is read
        // once for all moments.
        List<Integer> competences = Global.getGlobalApplicationContext().getEmployee().getCurrentContract().getCompetences();


        List<ServiceScheduleMomentResource> filteredServiceScheduleMomentResources = new ArrayList<>();
        for ( ServiceScheduleMomentResource momentResource : serviceScheduleMomentResources) {
            boolean competent = true;
            // A moment is kept when the employee has no competences or the moment lists none;
            // otherwise every listed id must be held. Example: moment "3,7" with competences [3,
            // 5] fails on 7 and is dropped, while "3" is kept.
            if (competences.size() > 0 && momentResource.getCompetenceIds() != null && !momentResource.getCompetenceIds().isEmpty()) {
                String[] momentCompetences = momentResource.getCompetenceIds().split(",");
                for (String strMomentCompetence : momentCompetences) {
                    // Integer.parseInt throws NumberFormatException on any non-numeric part,
                    // including one with surrounding spaces such as " 7".
                    if(!competences.contains(Integer.parseInt(strMomentCompetence))){
                        competent = false;
                        break;
                    }
                    else {
                        competent = true;
                    }
                }
            } else { competent = true; }

            if(competent) {
                filteredServiceScheduleMomentResources.add(momentResource);
            }
        }
        return filteredServiceScheduleMomentResources;
    }

}
