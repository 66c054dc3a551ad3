/*
 * Writes an appointment's products into the result map as parallel lists through
 * AddToDictionaryWithArray, one plural and singular key pair per field. Each Get helper walks the
 * products in order and adds exactly one entry per product, so index n in every list describes the
 * same product. Service schedule descriptions and reference numbers are written from the task
 * whether or not there are products.
 */
package HelpLine.Forms.Managers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mch.careware.android.ViewModels.Forms.Data.FormAppointmentDataViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormAppointmentProductViewModel;

public class FormAppointmentDictionaryDataFactoryProducts extends FormAppointmentDictionaryDataFactoryBase {
    /**
     * task must be non-null, and every product in the list must be non-null because each helper
     * reads its fields.
     */
    public static void AddProductsToDictionary(FormAppointmentDataViewModel task, HashMap<String, Object> result) {
        List<FormAppointmentProductViewModel> products = task.Products;

        // With a null or empty product list the product keys are not written at all, so any values
        // already in result stay.
        if (products != null && products.size() > 0) {
            AddToDictionaryWithArray(result, "products", "product", GetProducts(products));
            AddToDictionaryWithArray(result, "productcodes", "productcode", GetProductCodes(products));
            AddToDictionaryWithArray(result, "productnames", "productname", GetProductNames(products));
            AddToDictionaryWithArray(result, "productteams", "productteam", GetProductTeams(products));
            AddToDictionaryWithArray(result, "productteamcodes", "productteamcode", GetProductTeamCodes(products));
            AddToDictionaryWithArray(result, "productteamnames", "productteamname", GetProductTeamNames(products));
        }

        // Written even when there are no products; the task's service schedule values are handed
        // to AddToDictionaryWithArray as they are.
        AddToDictionaryWithArray(result, "servicescheduledescriptions", "servicescheduledescription", task.ServiceScheduleDescription);
        AddToDictionaryWithArray(result, "serviceschedulereferencenumbers", "serviceschedulereferencenumber", task.ServiceScheduleReferenceNumber);
    }

    /**
     * Each entry is "Code | Name", e.g. code "P1" and name "Visit" give "P1 | Visit", and it lines
     * up with GetProductCodes and GetProductNames by index.
     */
    private static List<String> GetProducts(List<FormAppointmentProductViewModel> products) {
        List<String> list = new ArrayList<>();
        for (FormAppointmentProductViewModel product : products) {
            list.add(product.Code + " | " + product.Name);
        }
        return list;
    }

    private static List<String> GetProductCodes(List<FormAppointmentProductViewModel> products) {
        List<String> list = new ArrayList<>();
        for (FormAppointmentProductViewModel product : products) {
            list.add(product.Code);
        }
        return list;
    }

    private static List<String> GetProductNames(List<FormAppointmentProductViewModel> products) {
        List<String> list = new ArrayList<>();
        for (FormAppointmentProductViewModel product : products) {
            list.add(product.Name);
        }
        return list;
    }

    /**
     * Team entries follow the same "TeamCode | TeamName" pattern and stay aligned with the team
     * code and team name lists.
     */
    private static List<String> GetProductTeams(List<FormAppointmentProductViewModel> products) {
        List<String> list = new ArrayList<>();
        for (FormAppointmentProductViewModel product : products) {
            list.add(product.TeamCode + " | " + product.TeamName);
        }
        return list;
    }

    private static List<String> GetProductTeamCodes(List<FormAppointmentProductViewModel> products) {
        List<String> list = new ArrayList<>();
        for (FormAppointmentProductViewModel product : products) {
            list.add(product.TeamCode);
        }
        return list;
    }

    private static List<String> GetProductTeamNames(List<FormAppointmentProductViewModel> products) {
        List<String> list = new ArrayList<>();
        for (FormAppointmentProductViewModel product : products) {
            list.add(product.TeamName);
        }
        return list;
    }
}
