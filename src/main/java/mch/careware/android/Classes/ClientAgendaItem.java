/*
 * Represents one client agenda entry, which the static factory fills from a JSON object and
 * getView renders as a list row. The Context given to the constructor is kept for inflating the
 * layout and reading colours and strings, so the factory passes its own context into every item it
 * builds. The end date and the contract and appointment ids stay at Java defaults when the JSON
 * has no End value.
 */
package mch.careware.android.Classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

import mch.careware.android.R;
import mch.careware.android.Utils.BooleanUtils;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientAgendaItem {

    private Date date;
    private String times;
    private String employee;
    private String products;
    private Date endDate;
    private int employeeContractID;
    private int appointmentID;
    private boolean isWeekPlanning;

    private Context mContext;

    public ClientAgendaItem(Context context) {
        mContext = context;
    }

    public Date getDate() {
        return this.date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getTimes() {
        return this.times;
    }

    public void setTimes(String times) {
        this.times = times;
    }

    public String getEmployee() {
        return this.employee;
    }

    public void setEmployee(String employee) {
        this.employee = employee;
    }

    public String getProducts() {
        return this.products;
    }

    public void setProducts(String products) {
        this.products = products;
    }
    public Date getEndDate() { return this.endDate; }

    public void setEndDate(Date endDate) { this.endDate = endDate; }

    public int getEmployeeContractID() { return employeeContractID; }

    public void setEmployeeContractID(int employeeContractID) { this.employeeContractID = employeeContractID; }

    public int getAppointmentID() { return appointmentID; }

    public void setAppointmentID(int appointmentID) { this.appointmentID = appointmentID; }

    public boolean isWeekPlanning() { return isWeekPlanning; }

    public void setIsWeekPlanning(boolean isWeekPlanning) { this.isWeekPlanning = isWeekPlanning; }

    /**
     * Inflates a new view on every call; rows at odd positions get the light blue background for
     * alternating stripes, so position 3 is tinted and position 4 keeps the layout's own
     * background.
     */
    public View getView(int position) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.clientagendaitem, null);

        if (position % 2 == 1) {
            view.findViewById(R.id.itemBackground).setBackgroundColor(ColorHelper.getColor(mContext, R.color.supportive_light_blue));
        }

        ((TextView)view.findViewById(R.id.agendaDate)).setText(DateTime.FormatPrintRegistration(this.date));
        ((TextView)view.findViewById(R.id.agendaTimes)).setText(this.times);
        ((TextView)view.findViewById(R.id.agendaEmployee)).setText(StringUtils.IsNullOrWhiteSpace(this.employee) ? mContext.getString(R.string.client_agenda_no_employee) : this.employee);
        ((TextView)view.findViewById(R.id.agendaProducts)).setText(this.products);

        return view;
    }

    public static ClientAgendaItem getClientAgendaItem(JSONObject agendaJson, Context ctxt) {

        try {
            ClientAgendaItem item = new ClientAgendaItem(ctxt);
            item.setDate(DateTime.ParseDateTime(agendaJson.getString("Date")));
            item.setEmployee(agendaJson.getString("Employee"));
            item.setProducts(agendaJson.getString("Products"));
            item.setTimes(agendaJson.getString("Times"));
            // The end time and both ids are read only when End is present and not JSON null.
            // AppointmentID is then required: if it is missing, an exception is thrown and the
            // factory returns null. EmployeeContractID falls back to 0 instead.
            if (!agendaJson.isNull("End")) {
                item.setEndDate(DateTime.ParseDateTime(agendaJson.getString("End")));
                item.setEmployeeContractID(agendaJson.optInt("EmployeeContractID", 0)); // default value 0
                item.setAppointmentID(agendaJson.getInt("AppointmentID"));
            }
			// IsWeekPlanning is read as a string with the default false and passed to
			// BooleanUtils.isTrue; when the key is absent the field keeps false.
			if (agendaJson.has("IsWeekPlanning")) {
                item.setIsWeekPlanning(BooleanUtils.isTrue(JSONUtils.optString(agendaJson, "IsWeekPlanning", "false")));
            }
            return item;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only after an exception was caught, for example a missing Date, Employee,
        // Products or Times key or a date that fails to parse, so callers must check the result
        // for null.
        return null;
    }
}
