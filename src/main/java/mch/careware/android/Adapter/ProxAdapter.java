package mch.careware.android.Adapter;

import android.content.Context;

import java.util.Date;

import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.AppointmentResource;
import mch.careware.android.Utils.Date.DateDiff;
import mch.careware.android.Utils.Date.DateTime;

/**
 * Class that divides appointment times over the appointment's resources
 */
public class ProxAdapter {

    /**
     * Method to calculate start and end times of appointmentresources
     *
     * @param app
     * @param lastbooked
     * @param lastcalled
     */
    public static Date[][] calculateTimes(Appointment app, Date lastbooked, Date lastcalled, Context cntx){
        // One [start, end] pair per resource, in list order. The list must not be empty, since
        // get(0) below would throw.
        Date[][] ret = new Date[app.getAppointmentResources().size()][2];

        Date lastappstart = lastbooked;

        // The window to divide runs from lastbooked to lastcalled.
        int totalTotalMinutes = DateDiff.DiffMinutes(lastbooked, lastcalled);

        int[] diffMinutes = new int[app.getAppointmentResources().size()];
        int totalMinutes = 0;
        // Only the first resource is checked. If it has a recorded end, every resource must have a
        // recorded time, and recorded lengths become the weights; otherwise planned lengths are
        // used.
        if(app.getAppointmentResources().get(0).getRecorded() != null && !DateTime.IsNullOrMin(app.getAppointmentResources().get(0).getRecorded().getRecorded_end()))
        {
            for(int j = 0; j < app.getAppointmentResources().size(); j++)
            {
                diffMinutes[j] = DateDiff.DiffMinutes(app.getAppointmentResources().get(j).getRecorded().getRecorded_start(), app.getAppointmentResources().get(j).getRecorded().getRecorded_end());
                totalMinutes += diffMinutes[j];
            }
        }
        else
        {
            // Here the divisor is the sum of the planned resource lengths.
            for(int j = 0; j < app.getAppointmentResources().size(); j++)
            {
                diffMinutes[j] = DateDiff.DiffMinutes(app.getAppointmentResources().get(j).getAppointmentresource_start(), app.getAppointmentResources().get(j).getAppointmentresource_end());
                totalMinutes += diffMinutes[j];
            }
        }

        for(int i = 0; i < app.getAppointmentResources().size(); i++)
        {

            Date lastApptEnd;
            // The last resource takes whatever remains up to lastcalled, so rounding never leaves
            // a gap or overrun at the end.
            if(i+1 == app.getAppointmentResources().size())
            {
                lastApptEnd = lastcalled;
            }
            else
            {
                // share of the total time, rounded to the nearest minute
                float share = (float)diffMinutes[i] / totalMinutes * totalTotalMinutes;
                // For example, 20 of 60 minutes in a 50-minute window gives 16.67, rounded to 17.
                // Exactly .5 rounds down: 15/60*50 = 12.5 gives 12.
                int shareMinutes = share % 1.0F > 0.5 ? (int)share + 1 : (int)share;
                // A share larger than the whole window is cut to the window. With totalMinutes
                // zero, the float division gives Infinity, which this also cuts.
                if(totalTotalMinutes - shareMinutes < 0)
                {
                    shareMinutes = totalTotalMinutes;
                }
                lastApptEnd = DateTime.AddMinutes(lastappstart, shareMinutes);
            }
            ret[i][0] = lastappstart;
            ret[i][1] = lastApptEnd;

            // Each resource starts where the previous one ended, so the intervals are contiguous.
            lastappstart = lastApptEnd;

        }
        return ret;
    }



    /**
     * Lays the recorded times of the appointment resources end to end,
     * starting at the appointment's recorded start
     *
     * @param app
     * @param cntx
     */
    public static Appointment reorderProxTimes(Appointment app, Context cntx){
        // Changes the resources' recorded times in place and returns the same appointment.
        Date startTime = app.getRecorded_start();

        for (AppointmentResource ar : app.getAppointmentResources()) {
            // Each resource keeps its recorded length in whole minutes; only its position moves.
            DateTime endTime = DateTime.AddMinutes(startTime, DateTime.getMinuteDifferenceAsInt(ar.getRecorded().getRecorded_end(), ar.getRecorded().getRecorded_start()));
            ar.getRecorded().setRecorded_start(startTime);
            ar.getRecorded().setRecorded_end(endTime);
            // The next resource starts where this one ends.
            startTime = endTime;
        }
        return app;
    }

}
