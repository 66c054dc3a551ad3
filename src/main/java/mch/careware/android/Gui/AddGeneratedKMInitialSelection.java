package mch.careware.android.Gui;

/**
 * This enum tells which resource will be initially
 * selected on creation time of the control.
 */
public enum AddGeneratedKMInitialSelection{
    /**
     * None and Default are kept apart from the resource kinds listed after them.
     */
    None,
    Default,
    Client,
    OfficeTask,
    Location,
    Employee,
    CustomAddress
}
