/*
 * Holds a form's file name and path, a working file name and path, a display name and an
 * appointment id. All of them are set once in the constructor and read through getters.
 */
package HelpLine.pdf.infrastructure.models;

public class FormModel extends ModelBase {
    private String fileName;
    private String filePath;
    private String workingFileName;
    private String workingFilePath;
    private String displayFileName;
    private long appointmentInternalId;

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getWorkingFileName() {
        return workingFileName;
    }

    public String getWorkingFilePath() {
        return workingFilePath;
    }

    public String getDisplayFileName() {
        return displayFileName;
    }

    public long getAppointmentInternalId() {
        return appointmentInternalId;
    }

    /**
     * Parameter order differs from field order here: name comes before path, so swapping the
     * arguments mixes up file name and path without any error.
     */
    public FormModel(String name, String path, String workingFileName, String workingFilePath, String displayFileName, long appointmentInternalId) {
        this.filePath = path;
        this.fileName = name;
        this.workingFileName = workingFileName;
        this.workingFilePath = workingFilePath;
        this.displayFileName = displayFileName;
        this.appointmentInternalId = appointmentInternalId;
    }
}
