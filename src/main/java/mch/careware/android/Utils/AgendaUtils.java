/*
 * Builds display strings for what an appointment or a recorded item refers to, such as a product,
 * location room or office task. GetProductList resolves each resource through the matching
 * adapter, choosing the lookup by type and status ids, and GetProductsString joins the results
 * with newlines. Each private helper returns "" when its lookups find nothing, so lists can hold
 * empty entries. The UUID helpers scan appointment resources for backoffice ids with an "EVT," or
 * "LTP" prefix and parse the rest.
 */
package mch.careware.android.Utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mch.careware.android.Adapter.CarescheduleAdapter;
import mch.careware.android.Adapter.LocationAdapter;
import mch.careware.android.Adapter.LocationRoomAdapter;
import mch.careware.android.Adapter.LocationScheduleAdapter;
import mch.careware.android.Adapter.OfficeTaskAdapter;
import mch.careware.android.Adapter.ProductAdapter;
import mch.careware.android.Adapter.ResourceTypeAdapter;
import mch.careware.android.Adapter.ServiceScheduleAdapter;
import mch.careware.android.Adapter.ZopAdapter;
import mch.careware.android.Adapter.ZopProductAdapter;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.AppointmentResource;
import mch.careware.android.Classes.Careschedule;
import mch.careware.android.Classes.ClientProduct;
import mch.careware.android.Classes.Location;
import mch.careware.android.Classes.LocationRoom;
import mch.careware.android.Classes.OfficeTask;
import mch.careware.android.Classes.Recorded;
import mch.careware.android.Classes.ServiceSchedule;
import mch.careware.android.Classes.Zop;
import mch.careware.android.Classes.ZopProduct;

public class AgendaUtils {
    public static String GetProductsString(Context context, Appointment appointment){
        return GetProductsString(context, appointment, true);
    }

    /**
     * A separator is added only once the builder is non-empty, so leading empty entries leave no
     * blank line. ["", "B | y"] gives "B | y", while ["A | x", ""] gives "A | x\n". An empty list
     * gives "".
     */
    public static String GetProductsString(Context context, Appointment appointment, boolean allowGetZopNumberFromDB){
        StringBuilder strResult = new StringBuilder();
        for (String resourceString : GetProductList(context, appointment, allowGetZopNumberFromDB)) {
            if (strResult.length() > 0) strResult.append("\n");

            strResult.append(resourceString);
        }
        return strResult.toString();
    }

    public static List<String> GetProductList(Context context, Appointment appointment){
        return GetProductList(context, appointment, true);
    }

    /**
     * The branch is chosen per resource, but the tests read the appointment's type id and status
     * type id, so every resource of one appointment takes the same branch. The client branch
     * always adds an entry, even "", while the location branch adds one only for a positive room
     * id.
     */
    public static List<String> GetProductList(Context context, Appointment appointment, boolean allowGetZopNumberFromDB){
        List<String> strResult = new ArrayList<>();

        for (AppointmentResource res : appointment.getAppointmentResources()) {
            if ( ResourceTypeAdapter.IsClient(appointment.getAppointmenttype_id())) {
                ZopProduct zopproduct = null;
                // Type id 8 finds the product through the care schedule, type 11 through the
                // service schedule moment, and type 3 uses the resource id as the zop product id
                // directly. Any other client type leaves zopproduct null, which adds "".
                if (appointment.getAppointmenttype_id() == 8) {
                    Careschedule caresch = CarescheduleAdapter.getCareschedule(context,res.getResource_id());
                    if (caresch != null) zopproduct = caresch.getZopproduct();
                }
                else if (appointment.getAppointmenttype_id() == 11) {
                    ServiceSchedule serviceSchedule = ServiceScheduleAdapter.getServiceScheduleFromMoment(context,res.getResource_id());
                    if (serviceSchedule != null ) {
                        // A service id takes precedence, and continue skips the product entry
                        // below, so a service resource adds exactly one string.
                        if (serviceSchedule.getServiceId() != null) {
                            strResult.add(GetResourceStringServiceScheduleService(context, serviceSchedule.getServiceId()));
                            continue;
                        }
                        if( serviceSchedule.getZopproductID() != null) zopproduct = ZopProductAdapter.getZopProduct(context,serviceSchedule.getZopproductID());
                    }
                }
                else if (appointment.getAppointmenttype_id() == 3) {
                    zopproduct = ZopProductAdapter.getZopProduct(context,res.getResource_id());
                }
                strResult.add(GetResourceStringZopproduct(context, zopproduct, allowGetZopNumberFromDB));
            }
            else if (ResourceTypeAdapter.IsLocation(appointment.getAppointmenttype_id())) {
                int locationroom_resource_id;
                // With status type 10, the resource id is mapped to a room through
                // LocationScheduleAdapter; otherwise the resource id is already the room id.
                if (appointment.getAppointmentstatustype_id() == 10) {
                    locationroom_resource_id = LocationScheduleAdapter.getLocationRoomID(res.getResource_id(), context);
                }
                else {
                    locationroom_resource_id = res.getResource_id();
                }
                if (locationroom_resource_id > 0) {
                    strResult.add(GetResourceStringLocationRoom(context,locationroom_resource_id));
                }
            }
            else if (appointment.getAppointmentstatustype_id() == 4) {
                strResult.add(GetResourceStringOfficeTask(context,res.getResource_id()));
            }
        }

        return strResult;
    }

    public static String GetProductsString(Context context, Recorded recorded){
        return GetProductsString(context, recorded, true);
    }

    public static String GetProductsString(Context context, Recorded recorded, boolean allowGetZopNumberFromDB){
        StringBuilder strResult = new StringBuilder();
        for (String resourceString : GetProductList(context, recorded, allowGetZopNumberFromDB)) {
            if (strResult.length() > 0) strResult.append("\n");

            strResult.append(resourceString);
        }
        return strResult.toString();
    }

    public static List<String> GetProductList(Context context, Recorded recorded){
        return GetProductList(context, recorded, true);
    }

    /**
     * Uses the recorded item's own resource type id and adds at most one entry. Type 4 resolves an
     * office task; any other unmatched type returns an empty list.
     */
    public static List<String> GetProductList(Context context, Recorded recorded, boolean allowGetZopNumberFromDB){
        List<String> strResult = new ArrayList<>();
        if(ResourceTypeAdapter.IsClient(recorded.getResourcetype_id())) {
            strResult.add(GetResourceStringZopproduct(context, ZopProductAdapter.getZopProduct(context, recorded.getResource_id()), allowGetZopNumberFromDB));
        } else if(ResourceTypeAdapter.IsLocation(recorded.getResourcetype_id())) {
            strResult.add(GetResourceStringLocationRoom(context, recorded.getResource_id()));
        } else if(recorded.getResourcetype_id() == 4)  {
            strResult.add(GetResourceStringOfficeTask(context, recorded.getResource_id()));
        }

        return strResult;
    }


    /**
     * Builds "<zop number>(<category>) | <mnemonic> | <name>". For example, zop number 123,
     * category "AB", mnemonic "M1" and name "Care" give "123(AB) | M1 | Care". The category part
     * is dropped when blank, and the zop part is dropped when allowGetZopNumberFromDB is false.
     * The result is "" unless both the zop product and its zop are found.
     */
    private static String GetResourceStringZopproduct(Context context, ZopProduct zopproduct, boolean allowGetZopNumberFromDB) {
        String strResult = "";
        if (zopproduct != null) {
            StringBuilder bldResult = new StringBuilder();

            Zop zop = ZopAdapter.getZop(context, zopproduct.getZopID());
            if (zop != null) {
                if(allowGetZopNumberFromDB) {
                    bldResult.append(zop.getZopNumber());
                    if (!StringUtils.IsNullOrWhiteSpace(zop.getZopCategoryCode())){
                        bldResult.append("(" + zop.getZopCategoryCode() + ")");
                    }
                    bldResult.append(" | ");
                }

                // Caches the looked-up product on the passed-in zopproduct, so later calls with
                // the same object skip the lookup. If no product is found and the zop part was
                // written, the result ends in " | ".
                if (zopproduct.getProduct() == null)
                    zopproduct.setProduct(ProductAdapter.getClientProduct(context, zopproduct.getProductID()));

                if (zopproduct.getProduct() != null) {
                    bldResult.append(zopproduct.getProduct().getMnemonic()).append(" | ").append(zopproduct.getProduct().getName());
                }
                strResult = bldResult.toString();
            }
        }
        return strResult;
    }

    /**
     * The id is tried first as a client product, then as the product id of an office task. It
     * gives "mnemonic | name" from whichever is found, or "" if neither is.
     */
    private static String GetResourceStringServiceScheduleService(Context context, int serviceID) {
        String strResult = "";

        ClientProduct clientProduct = ProductAdapter.getClientProduct(context, serviceID);
        if (clientProduct != null) {
            strResult = clientProduct.getMnemonic() + " | " + clientProduct.getName();
        }
        else {
            // try officetask
            OfficeTask officetask = OfficeTaskAdapter.getOfficeTaskByProductId(serviceID);
            if (officetask != null) {
                strResult = officetask.getMnemonic() + " | " + officetask.getName();
            }
        }
        return strResult;
    }

    private static String GetResourceStringLocationRoom(Context context, int locationroom_resource_id) {
        String strResult = "";
        // Yields "<location name> | <room name>", or "" when either the room or its location
        // cannot be found.
        LocationRoom lr = new LocationRoomAdapter(context).getLocationRoom(locationroom_resource_id);
        if (lr != null) {
            StringBuilder bldResult = new StringBuilder();

            Location location = new LocationAdapter(context).getLocation(lr.getLocationID(),0);
            if (location != null) {
                bldResult.append(location.getName()).append(" | ").append(lr.getName());
                strResult = bldResult.toString();
            }
        }
        return strResult;
    }

    private static String GetResourceStringOfficeTask(Context context, int officeTask_resource_id) {
        String strResult = "";

        // The id is a resource id, resolved through getOfficeTaskByResource, unlike the product-id
        // lookup used for service schedules.
        OfficeTask officeTask = new OfficeTaskAdapter(context).getOfficeTaskByResource(officeTask_resource_id);
        if (officeTask != null) {
            strResult = officeTask.getMnemonic() + " | " + officeTask.getName();
        }
        return strResult;
    }

    /**
     * Returns the UUID from the first resource whose backoffice id starts with "EVT,", parsing the
     * text left after "EVT," is removed. UUID.fromString throws IllegalArgumentException if that
     * remainder is not a valid UUID. Returns null for a null appointment, null resources or no
     * match.
     */
    public static UUID GetEventId(Appointment app) {
        if (app != null && app.getAppointmentResources() != null) {
            for (AppointmentResource res : app.getAppointmentResources()) {
                if (res.getBackoffice_id() != null && res.getBackoffice_id().startsWith("EVT,")) {
                    return UUID.fromString(res.getBackoffice_id().replace("EVT,",""));
                }
            }
        }
        return null;
    }

    /**
     * Matches the first backoffice id starting with "LTP", then parses what remains after removing
     * "LTP," as a UUID. It returns null when no resource matches.
     */
    public static UUID GetLTPId(Appointment app) {
        if (app != null && app.getAppointmentResources() != null) {
            for (AppointmentResource res : app.getAppointmentResources()) {
                if (res.getBackoffice_id() != null && res.getBackoffice_id().startsWith("LTP")) {
                    return UUID.fromString(res.getBackoffice_id().replace("LTP,",""));
                }
            }
        }
        return null;
    }

    public static boolean IsEventAppointment(Appointment app) {
        return GetEventId(app) != null;
    }

    public static boolean IsLTPAppointment(Appointment app) {
        return GetLTPId(app) != null;
    }

    /**
     * True when either an event id or an LTP id is present. Each helper scans the resources
     * separately, so a malformed id still propagates its parse exception from here.
     */
    public static boolean IsNGAppointment(Appointment app) {
        return (GetEventId(app) != null || GetLTPId(app) != null);
    }

}
