/*
 * Writes an appointment's recorded work into the result map: duration, start and end each split
 * into a date and a time, then remarks, activities, teams and duration products. Each collection
 * block runs only when its collection is non-null, so a missing collection leaves its keys
 * unwritten rather than empty. Activities are written twice, as lists through
 * AddToDictionaryWithArray and as String arrays under separate array keys through addFormArrays.
 */
package HelpLine.Forms.Managers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mch.careware.android.ViewModels.Forms.Data.FormActivityViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormAppointmentDataViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormRecordedTeamViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormRecordedViewModel;

public class FormAppointmentDictionaryDataFactoryRecorded extends FormAppointmentDictionaryDataFactoryBase {
        /**
         * Does nothing when task or task.Recorded is null; existing keys in result are
         * overwritten.
         */
        public static void AddRecordedToDictionary(FormAppointmentDataViewModel task, HashMap<String, Object> result){
            if (task != null && task.Recorded != null) {
                FormRecordedViewModel recorded = task.Recorded;
                result.put("recordedduration", recorded.Duration);
                // RecordedStart and RecordedEnd are each split into a date key through
                // GetDateValue and a time key through GetTimeValue.
                result.put("recordedstartdate", GetDateValue(recorded.RecordedStart));
                result.put("recordedstarttime", GetTimeValue(recorded.RecordedStart));
                result.put("recordedenddate", GetDateValue(recorded.RecordedEnd));
                result.put("recordedendtime", GetTimeValue(recorded.RecordedEnd));

                if (recorded.Remark != null) {
                    AddToDictionaryWithArray(result, "recordedremarks", "recordedremark", GetRecordedRemarks(recorded));
                }

                if (recorded.Activities != null) {
                    AddToDictionaryWithArray(result, "recordedactivities", "recordedactivity", GetRecordedActivities(recorded));
                    AddToDictionaryWithArray(result, "recordedactivitycodes", "recordedactivitycode", GetRecordedActivityCodes(recorded));
                    AddToDictionaryWithArray(result, "recordedactivitynames", "recordedactivityname", GetRecordedActivityNames(recorded));
                    // Runs only inside the Activities check, because addFormArrays iterates
                    // Activities without a null test of its own.
                    addFormArrays(result, recorded);
                }

                if (recorded.Teams != null) {
                    AddToDictionaryWithArray(result, "recordedteams", "recordedteam", GetRecordedTeams(recorded));
                    AddToDictionaryWithArray(result, "recordedteamcodes", "recordedteamcode", GetRecordedTeamCodes(recorded));
                    AddToDictionaryWithArray(result, "recordedteamnames", "recordedteamname", GetRecordedTeamNames(recorded));
                }

                if (recorded.RecordedDurationProduct != null) {
                    AddToDictionaryWithArray(result, "recordeddurationproducts", "recordeddurationproduct", GetRecordedDurationProducts(recorded));
                }
            }
        }


    /**
     * Rebuilds the code and name lists and converts them with toArray(new String[0]), which
     * returns a String[] sized to the list, so the array keys hold the same values in the same
     * order as the list keys.
     */
    private static void addFormArrays(HashMap<String, Object> result, FormRecordedViewModel recorded) {
        result.put("recordedactivitycodesarray", GetRecordedActivityCodes(recorded).toArray(new String[0]));
        result.put("recordedactivitynamesarray", GetRecordedActivityNames(recorded).toArray(new String[0]));
    }

    /**
     * Copies Remark into a new list so the map entry does not share the view model's collection;
     * the caller ensures Remark is non-null.
     */
    private static List<String> GetRecordedRemarks(FormRecordedViewModel recorded) {
            return new ArrayList<>(recorded.Remark);
        }

        /**
         * Activities and each activity in it must be non-null; entries are "Code | Name", aligned
         * by index with the code and name lists.
         */
        private static List<String> GetRecordedActivities(FormRecordedViewModel recorded) {
            List<String> list = new ArrayList<>();
            for (FormActivityViewModel activity : recorded.Activities) {
                list.add(activity.Code + " | " + activity.Name);
            }
            return list;
        }

        private static List<String> GetRecordedActivityCodes(FormRecordedViewModel recorded) {
            List<String> list = new ArrayList<>();
            for (FormActivityViewModel activity : recorded.Activities) {
                list.add(activity.Code);
            }
            return list;
        }

        private static List<String> GetRecordedActivityNames(FormRecordedViewModel recorded) {
            List<String> list = new ArrayList<>();
            for (FormActivityViewModel activity : recorded.Activities) {
                list.add(activity.Name);
            }
            return list;
        }

        /**
         * Teams and each team in it must be non-null; entries are "Code | Name", aligned by index
         * with the team code and team name lists.
         */
        private static List<String> GetRecordedTeams(FormRecordedViewModel recorded) {
            List<String> list = new ArrayList<>();
            for (FormRecordedTeamViewModel team : recorded.Teams) {
                list.add(team.Code + " | " + team.Name);
            }
            return list;
        }

        private static List<String> GetRecordedTeamCodes(FormRecordedViewModel recorded) {
            List<String> list = new ArrayList<>();
            for (FormRecordedTeamViewModel team : recorded.Teams) {
                list.add(team.Code);
            }
            return list;
        }

        private static List<String> GetRecordedTeamNames(FormRecordedViewModel recorded) {
            List<String> list = new ArrayList<>();
            for (FormRecordedTeamViewModel team : recorded.Teams) {
                list.add(team.Name);
            }
            return list;
        }

        /**
         * Copies RecordedDurationProduct into a new list; the caller's null check is what keeps
         * this constructor from receiving null.
         */
        private static List<String> GetRecordedDurationProducts(FormRecordedViewModel recorded) {
            return new ArrayList<>(recorded.RecordedDurationProduct);
        }
    }
