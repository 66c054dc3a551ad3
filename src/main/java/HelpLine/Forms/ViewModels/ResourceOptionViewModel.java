/*
 * Plain data holder for one resource option's title, resource and sub-item strings; SubItems
 * starts as an empty list rather than null.
 */
package HelpLine.Forms.ViewModels;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Classes.AppointmentResource;

/**
 * Resource option view model
 */
public class ResourceOptionViewModel
{
    public String Title;
    public AppointmentResource Resource;
    public List<String> SubItems = new ArrayList<>(0);
}
