/*
 * Parses a dotted version string into major, minor, build and an optional revision. It compares
 * two parsed versions to decide whether one is newer, and builds a dotted string back from the
 * fields. The database version and APK URL are carried alongside and never used in the comparison.
 */
package mch.careware.android.Update;

public class UpdateStatus {
    private int major;
    private int minor;
    private int build;
    /**
     * -1 marks a version string that had no fourth part; toString leaves it out in that case.
     */
    private int revision = -1;
    private int databaseVersion;
    private String version;
    private String apkUrl;

    public UpdateStatus(String version) throws IndexOutOfBoundsException {
        this.version = version;
        SetVersionFields();
    }

    private void SetVersionFields() throws IndexOutOfBoundsException {
        String[] parts = version.split("\\.");
        if (parts.length < 3) {
            throw new IndexOutOfBoundsException();
        }
        this.major = Integer.parseInt(parts[0]);
        this.minor = Integer.parseInt(parts[1]);
        this.build = Integer.parseInt(parts[2]);
        if (parts.length >= 4) this.revision = Integer.parseInt(parts[3]);
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public int getBuild() {
        return build;
    }

    public int getRevision() {
        return revision;
    }

    public void setBuild(int build) {
        this.build = build;
    }

    public int getDatabaseVersion() {
        return databaseVersion;
    }

    public String getVersion() {
        return version;
    }

    public void setDatabaseVersion(int databaseVersion) {
        this.databaseVersion = databaseVersion;
    }

    /**
     * True only when this version is strictly newer by major, minor and build; revision is
     * ignored. For example, 2.0.0 against 1.9.9 gives true by major, and 1.3.0 against 1.2.9 gives
     * true by minor. 1.2.5 against 1.3.0 gives false, since minor 2 is below 3.
     */
    public Boolean isUpdate(UpdateStatus updateStatus) {
        if (this.isSame(updateStatus)) return false;

        if (this.major > updateStatus.major) return true;
        if (this.major >= updateStatus.major && this.minor > updateStatus.minor) return true;
        if (this.major >= updateStatus.major && this.minor >= updateStatus.minor && this.build > updateStatus.build) return true;
        return false;
    }

    /**
     * Equal major, minor and build count as the same; revision and database version are not
     * compared.
     */
    public Boolean isSame(UpdateStatus updateStatus) {
        return this.major == updateStatus.major
                && this.minor == updateStatus.minor
                && this.build == updateStatus.build;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    /**
     * Rebuilt from the current fields, so after a setter call it can differ from getVersion, which
     * returns the string passed to the constructor.
     */
    @Override
    public String toString() {
        String returnString = "";

        returnString += Integer.toString(major);
        returnString += ".";
        returnString += Integer.toString(minor);
        returnString += ".";
        returnString += Integer.toString(build);
        if (this.revision > -1) returnString += "." + Integer.toString(revision);
        return returnString;
    }
}
