/*
 * Holds a record with a minute count and a maximum, a title, a reference number, a team id, code
 * and name, a remark, a lock flag and three Team references. It adds small display helpers over
 * these values: minutes are formatted through DateTime.Minutes2String, team code and name are
 * joined, and an empty remark is replaced by a dash.
 */
package mch.careware.android.Classes;

import mch.careware.android.Utils.Date.DateTime;

public class ProxItem {
    /**
     * Format pattern with two %s placeholders; nothing in this class fills it.
     */
    public static final String client_title = "Pr. %s | %s";


    private long internal_id;
    public void setInternal_id(long internal_id) {
        this.internal_id = internal_id;
    }
    public long getInternal_id() {
        return internal_id;
    }

    private int minutes;
    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }
    public int getMinutes() {
        return minutes;
    }
    public String getMinutesString() {
        return DateTime.Minutes2String(minutes);
    }

    private String title;
    public void setTitle(String title) {
        this.title = title;
    }
    public String getTitle() {
        return title;
    }

    private String referenceNumber;
    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }
    public String getReferenceNumber() {
        return referenceNumber;
    }

    private int team_id;
    public void setTeam_id(int team_id) {
        this.team_id = team_id;
    }
    public int getTeam_id() {
        return team_id;
    }

    private String team_code;
    public void setTeam_code(String team_code) {
        this.team_code = team_code;
    }
    public String getTeam_code() {
        return team_code;
    }

    private String team_name;
    public void setTeam_name(String team_name) {
        this.team_name = team_name;
    }
    public String getTeam_name() {
        return team_name;
    }

    public String getTeam_Title() {
        // Plain concatenation, so a missing part prints as null, e.g. code A1 with no name gives
        // A1 | null.
        return this.team_code + " | " + this.team_name;
    }

    private String remark;
    public void setRemark(String remark) {
        this.remark = remark;
    }
    public String getRemark() {
        // A null remark and an empty remark both display as a single dash, so callers never get an
        // empty value from here.
        if(this.remark == null || this.remark.length() == 0) {
            return "-";
        }

        return this.remark;
    }

    /**
     * Starts as false, but the setter also accepts null, which getIsLocked then returns unchanged.
     */
    private Boolean isLocked = false;

    public void setIsLocked(Boolean isLocked) {
        this.isLocked = isLocked;
    }

    public Boolean getIsLocked() {
        return isLocked;
    }


    private Team employeeTeam;
    public void setEmployeeTeam(Team team) {
        employeeTeam = team;
    }

    public Team getEmployeeTeam(){
        return employeeTeam;
    }


    private Team recordedTeam;
    public void setRecordedTeam(Team team) {
        recordedTeam = team;
    }

    public Team getRecordedTeam(){
        return recordedTeam;
    }


    private Team zopTeam;
    public void setZopTeam(Team zopTeam) {
        this.zopTeam = zopTeam;

    }

    public Team getZopTeam() {
        return zopTeam;
    }

    private int maxminutes;

    public void setMaxminutes(int maxminutes) {
        this.maxminutes = maxminutes;
    }

    public int getMaxminutes(){
        return maxminutes;
    }
}
