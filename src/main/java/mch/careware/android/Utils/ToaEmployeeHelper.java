package mch.careware.android.Utils;

import mch.careware.android.Classes.Employee;
import mch.careware.android.Classes.ToaEmployee;

public final class ToaEmployeeHelper {

    /**
     * Builds the ToaEmployee of an employee's contract from the employee's own data. The setters
     * trim the phone numbers and turn blank ones into null.
     */
    public static ToaEmployee CreateFromEmployee(Employee employee, int employeeContractID) {
        ToaEmployee toaEmployee = new ToaEmployee();
        toaEmployee.setContractID(employeeContractID);
        toaEmployee.setNumber(employee.getNumber());
        toaEmployee.setTitle(employee.getTitle());
        toaEmployee.setPhoneNumber(employee.getPhoneNumber());
        toaEmployee.setPhoneNumberMobile(employee.getPhoneNumberMobile());
        toaEmployee.setPhoneNumberWork(employee.getPhoneNumberWork());
        toaEmployee.setValidFrom(employee.getValidFrom());
        toaEmployee.setValidTo(employee.getValidTo());
        return toaEmployee;
    }
}
