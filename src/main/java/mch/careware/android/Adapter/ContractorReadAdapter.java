/*
 * Reads contractor data from the local database and turns it into view models for appointment
 * resources, where each resource may have a service provider, a service organization, or both. The
 * list methods keep only client resources and resolve each one through a resource-id query that
 * yields two contractor UUIDs. Each UUID then loads a TBLCONTRACTOR row plus its phone numbers and
 * emails, and the results are wrapped in a full or basic view model. When more than one resource
 * is passed, each model also gets a product text built from the linked product's mnemonic and
 * name. Failures are swallowed, so callers see null or empty lists instead of exceptions.
 */
package mch.careware.android.Adapter;

import HelpLine.Application.ReadModel.Shared.EmailType;
import HelpLine.Application.ReadModel.Shared.PhoneNumberType;

import android.app.Activity;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mch.careware.android.Classes.AppointmentResource;
import mch.careware.android.Classes.ClientProduct;
import mch.careware.android.Classes.Contractors.Contractor;
import mch.careware.android.Classes.Contractors.ContractorBasicViewModel;
import mch.careware.android.Classes.Contractors.ContractorEmail;
import mch.careware.android.Classes.Contractors.ContractorPhoneNumber;
import mch.careware.android.Classes.Contractors.ContractorType;
import mch.careware.android.Classes.Contractors.ContractorViewModel;
import mch.careware.android.Classes.Product;
import mch.careware.android.Classes.ServiceSchedule;
import mch.careware.android.Classes.ZopProduct;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Global;
import mch.careware.android.Utils.StringUtils;

public class ContractorReadAdapter
{
	/**
	 * Both queries fill the %1$d placeholder with the resource id through helper.Select, and the
	 * readers rely on column order: provider id at index 0, organization id at index 1.
	 */
	private static final String GetContractorsForSerivceContract = "SELECT sc.ServiceProviderId AS ServiceProviderId, sc.ServiceOrganizationId AS ServiceOrganizationId FROM TBLZOPPRODUCT AS sc WHERE sc.zopproduct_id = %1$d";
	private static final String GetContractorsForSerivceScheduleFromMomentId = "SELECT ss.ServiceProviderId AS ServiceProviderId, ss.ServiceOrganizationId AS ServiceOrganizationId FROM TBLSERVICESCHEDULEMOMENT AS ssm INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = ssm.serviceschedule_id WHERE ssm.resource_id = %1$d";
	
	/**
	 * Passes showNulls false, so client resources without a contractor are left out of the result.
	 */
	public static List<ContractorBasicViewModel> GetBasicContractorsForAppointmentResources (List<AppointmentResource> appointmentResources)
	{
		return GetBasicContractorsForAppointmentResources(appointmentResources, false);
	}
	
	/**
	 * Only resources accepted by ResourceTypeAdapter.IsClient are looked up; other resources are
	 * skipped even when showNulls is true. Null or empty input returns an empty list.
	 */
	public static List<ContractorBasicViewModel> GetBasicContractorsForAppointmentResources (List<AppointmentResource> appointmentResources, boolean showNulls)
	{
		List<ContractorBasicViewModel> result = new ArrayList<ContractorBasicViewModel>();
		
		if (appointmentResources == null || appointmentResources.size() == 0) return result;
		
		// The count includes non-client resources, so a list of one client resource plus one other
		// resource still gets product text. With a single resource, ProductText keeps whatever the
		// constructor set.
		boolean addProductText = (appointmentResources.size() > 1);
		
		ConfigAdapter configAdapter = new ConfigAdapter();
		// The flag is read once before the loop and passed to every product text lookup; only the
		// service schedule path uses it.
		boolean includeReferenceNumberInProduct = configAdapter.getConfigurationValueBoolean("C87");
		
		// One helper instance serves every nested lookup in the loop.
		DatabaseHelper helper = DatabaseHelper.getInstance();
	
		for (AppointmentResource resource : appointmentResources)
		{
			if (ResourceTypeAdapter.IsClient(resource.getResourceType()))
			{
				ContractorBasicViewModel contractor = GetBasicContractorForResource (resource.getResource_id(), resource.getResourceType(), helper);
			
				if (contractor == null)
				{
					// With showNulls the result holds a null entry for this resource, and no
					// product text is computed for it.
					if (showNulls) result.add(contractor);
					continue;
				}
				
				if (addProductText)
				{
					contractor.ProductText = GetProductTextForResource (resource.getResource_id(), resource.getResourceType(), helper, includeReferenceNumberInProduct);
				}
			
				result.add(contractor);
			}
		}
		
		return result;
	}
	
	/**
	 * Same flow as the basic variant, but it builds ContractorViewModel with the activity and
	 * never adds null entries.
	 */
	public static List<ContractorViewModel> GetContractorsForAppointmentResources (Activity activity, List<AppointmentResource> appointmentResources)
	{
		List<ContractorViewModel> result = new ArrayList<ContractorViewModel>();
		
		if (appointmentResources == null || appointmentResources.size() == 0) return result;
		
		boolean addProductText = (appointmentResources.size() > 1);
		
		ConfigAdapter configAdapter = new ConfigAdapter();
		boolean includeReferenceNumberInProduct = configAdapter.getConfigurationValueBoolean("C87");
		
		DatabaseHelper helper = DatabaseHelper.getInstance();
	
		for (AppointmentResource resource : appointmentResources)
		{
			if (ResourceTypeAdapter.IsClient(resource.getResourceType()))
			{
				ContractorViewModel contractor = GetContractorForResource (activity, resource.getResource_id(), resource.getResourceType(), helper);
			
				if (contractor == null) continue;
				
				if (addProductText)
				{
					contractor.setProductText(GetProductTextForResource (resource.getResource_id(), resource.getResourceType(), helper, includeReferenceNumberInProduct));
				}
			
				result.add(contractor);
			}
		}
		
		return result;
	}
	
	public static ContractorViewModel GetContractorForServiceContract (Activity activity, int zopProductId)
	{
		// Resource type 3 selects the TBLZOPPRODUCT query, so the id is matched against
		// zopproduct_id.
		return GetContractorForResource(activity, zopProductId, 3);
	}
	
	public static ContractorViewModel GetContractorForResource (Activity activity, int resourceId, int resourceType)
	{
		return GetContractorForResource(activity, resourceId, resourceType, DatabaseHelper.getInstance());		
	}
	
	/**
	 * Type 3 reads the ids from the service contract row, and type 11 joins the schedule moment to
	 * its schedule; any other type returns null without querying. Only the first row counts, and
	 * NULL columns leave the matching id null. Any exception, such as a column value that
	 * UUID.fromString rejects, ends in null.
	 */
	public static ContractorViewModel GetContractorForResource (Activity activity, int resourceId, int resourceType, DatabaseHelper helper)
	{
		Cursor cursor = null;
		
		try
		{
			String query = null;
			
			if (3 == resourceType) query = GetContractorsForSerivceContract;
			else if (11 == resourceType) query = GetContractorsForSerivceScheduleFromMomentId;
			
			if (query == null) return null;
			
			cursor = helper.Select(query, resourceId);
			
			UUID serviceProviderId = null;
			UUID serviceOrganizationId = null;
			
			if (cursor != null && cursor.moveToFirst())
			{
				if (!cursor.isNull(0)) serviceProviderId = UUID.fromString(cursor.getString(0));
				if (!cursor.isNull(1)) serviceOrganizationId = UUID.fromString(cursor.getString(1));
			}
			
			// The cursor is closed before the nested contractor lookups open their own cursors;
			// the finally block sees it closed and does nothing.
			cursor.close();
			
			return GetContractorViewModel(activity, serviceProviderId, serviceOrganizationId, helper, resourceId);
		}
		catch (Exception ex)
		{

		}
		finally
		{
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		
		return null;		
	}
	
	/**
	 * Same lookup as GetContractorForResource, but it builds the basic model and needs no
	 * Activity.
	 */
	public static ContractorBasicViewModel GetBasicContractorForResource (int resourceId, int resourceType, DatabaseHelper helper)
	{
		Cursor cursor = null;
		
		try
		{
			String query = null;
			
			if (3 == resourceType) query = GetContractorsForSerivceContract;
			else if (11 == resourceType) query = GetContractorsForSerivceScheduleFromMomentId;
			
			if (query == null) return null;
			
			cursor = helper.Select(query, resourceId);
			
			UUID serviceProviderId = null;
			UUID serviceOrganizationId = null;
			
			if (cursor != null && cursor.moveToFirst())
			{
				if (!cursor.isNull(0)) serviceProviderId = UUID.fromString(cursor.getString(0));
				if (!cursor.isNull(1)) serviceOrganizationId = UUID.fromString(cursor.getString(1));
			}
			
			cursor.close();
			
			return GetBasicContractorViewModel(serviceProviderId, serviceOrganizationId, helper, resourceId);
		}
		catch (Exception ex)
		{

		}
		finally
		{
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		
		return null;			
	}
	
	public static ContractorViewModel GetContractorViewModel (Activity activity, UUID serviceProviderId, UUID serviceOrganizationId, DatabaseHelper helper)
	{
		// The public overload carries no resource id into the model.
		return GetContractorViewModel(activity, serviceProviderId, serviceOrganizationId, helper, null);
	}
	
	/**
	 * Returns null only when neither id resolves to a contractor row. If just one resolves, the
	 * model gets that contractor and null for the other. The third constructor argument is always
	 * null here.
	 */
	private static ContractorViewModel GetContractorViewModel (Activity activity, UUID serviceProviderId, UUID serviceOrganizationId, DatabaseHelper helper, Integer resourceId)
	{
		Contractor serviceProvider = null;
		Contractor serviceOrganization = null;

		if (serviceProviderId != null) serviceProvider = GetContractor(serviceProviderId, helper);
		if (serviceOrganizationId != null) serviceOrganization = GetContractor(serviceOrganizationId, helper);
		
		if (serviceProvider == null && serviceOrganization == null) return null;
		
		return new ContractorViewModel(activity, serviceProvider, serviceOrganization, null, resourceId);
	}
	
	private static ContractorBasicViewModel GetBasicContractorViewModel (UUID serviceProviderId, UUID serviceOrganizationId, DatabaseHelper helper, Integer resourceId)
	{
		Contractor serviceProvider = null;
		Contractor serviceOrganization = null;

		if (serviceProviderId != null) serviceProvider = GetContractor(serviceProviderId, helper);
		if (serviceOrganizationId != null) serviceOrganization = GetContractor(serviceOrganizationId, helper);
		
		if (serviceProvider == null && serviceOrganization == null) return null;
		
		return new ContractorBasicViewModel(serviceProvider, serviceOrganization, null, resourceId);
	}
	
	public static Contractor GetContractor (UUID contractorId)
	{
		return GetContractor(contractorId, DatabaseHelper.getInstance());
	}
	
	/**
	 * The UUID is formatted into the query through %1$s. Returns null when no row matches or when
	 * any step throws, including the child list lookups.
	 */
	public static Contractor GetContractor (UUID contractorId, DatabaseHelper helper)
	{
		Cursor cursor = null;
		
		Contractor contractor = null;
		
		try
		{
			cursor = helper.Select(
					"SELECT Id, Code, Name, Type, Street, HouseNumber, " +
					"HouseNumberPostfix, PostalCode, City, CountryCode, " +
					"Latitude, Longitude " +
					"FROM TBLCONTRACTOR " +
					"WHERE Id = %1$s", contractorId);
			
			if (cursor.moveToFirst())
			{
				contractor = new Contractor();
				
				// Id is read without a null check, so a NULL or malformed id throws and the catch
				// returns null.
				contractor.setId(UUID.fromString(cursor.getString(0)));
				if (!cursor.isNull(1)) contractor.setCode(cursor.getString(1));
				if (!cursor.isNull(2)) contractor.setName(cursor.getString(2));
				// Type is stored as an integer and mapped through ContractorType.fromInteger.
				if (!cursor.isNull(3)) contractor.setType(ContractorType.fromInteger(cursor.getInt(3)));
				if (!cursor.isNull(4)) contractor.setStreet(cursor.getString(4));
				if (!cursor.isNull(5)) contractor.setHouseNumber(cursor.getString(5));
				if (!cursor.isNull(6)) contractor.setHouseNumberPostfix(cursor.getString(6));
				if (!cursor.isNull(7)) contractor.setPostalCode(cursor.getString(7));
				if (!cursor.isNull(8)) contractor.setCity(cursor.getString(8));
				if (!cursor.isNull(9)) contractor.setCountryCode(cursor.getString(9));
				
				// The child lists come from separate queries on the same helper while this cursor
				// is still open; it is closed in finally.
				contractor.setPhoneNumbers(GetContractorPhoneNumbers(contractorId, helper));
				contractor.setEmails(GetContractorEmails(contractorId, helper));
			}
		}
		
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		
		return contractor;
	}

	/**
	 * Rows are ordered by Sequence, and among rows with the same Sequence the default entry comes
	 * first.
	 */
	private static final String GetContractorPhoneNumbers =
		"SELECT Id, Number, PhoneNumberType, IsDefault, Sequence, ContractorId " +
		"FROM TBLCONTRACTORPHONENUMBER " +
		"WHERE ContractorId = %1$s " +
		"ORDER BY Sequence ASC, IsDefault DESC";

	public static List<ContractorPhoneNumber> GetContractorPhoneNumbers (UUID contractorId)
	{
		return GetContractorPhoneNumbers(contractorId, DatabaseHelper.getInstance());
	}
	
	/**
	 * Returns the rows in query order. The list is empty when nothing matches or the query fails,
	 * and it is partial if a later row throws, because earlier rows were already added.
	 */
	public static List<ContractorPhoneNumber> GetContractorPhoneNumbers (UUID contractorId, DatabaseHelper helper)
	{
		List<ContractorPhoneNumber> numbers = new ArrayList<ContractorPhoneNumber>();
		
		Cursor cursor = null;
		
		try
		{
			cursor = helper.Select(GetContractorPhoneNumbers, contractorId);
			
			while (cursor.moveToNext())
			{
				ContractorPhoneNumber phoneNumber = new ContractorPhoneNumber();

				phoneNumber.setId(UUID.fromString(cursor.getString(0)));
				
				if (!cursor.isNull(1)) phoneNumber.setNumber(cursor.getString(1));
				if (!cursor.isNull(2)) phoneNumber.setPhoneNumberType(PhoneNumberType.fromInteger(cursor.getInt(2)));
				// Only the integer 1 counts as default; for example 2 gives false, and NULL leaves
				// the object's own default.
				if (!cursor.isNull(3)) phoneNumber.setDefault(cursor.getInt(3) == 1);
				// A NULL Sequence becomes 99999, so that entry compares after any explicitly
				// sequenced one, e.g. sequences 1, 2 and NULL give 1, 2, 99999.
				if (!cursor.isNull(4)) phoneNumber.setSequence(cursor.getInt(4)); else phoneNumber.setSequence(99999); 
				if (!cursor.isNull(5)) phoneNumber.setContractorId(UUID.fromString(cursor.getString(5)));
				
				numbers.add(phoneNumber);
			}
		}
		
		catch (Exception ex)
		{
			
		}
		finally
		{
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		
		return numbers;				
	}

	private static final String GetContractorEmails =
		"SELECT Id, Address, EmailType, IsDefault, Sequence, ContractorId " +
		"FROM TBLCONTRACTOREMAIL " +
		"WHERE ContractorId = %1$s " +
		"ORDER BY Sequence ASC, IsDefault DESC";
	
	public static List<ContractorEmail> GetContractorEmails (UUID contractorId)
	{
		return GetContractorEmails(contractorId, DatabaseHelper.getInstance());
	}
	
	/**
	 * Same pattern as the phone number reader: rows in query order, an empty or partial list on
	 * failure, only 1 counts as default, and a NULL Sequence becomes 99999.
	 */
	public static List<ContractorEmail> GetContractorEmails (UUID contractorId, DatabaseHelper helper)
	{
		List<ContractorEmail> emails = new ArrayList<ContractorEmail>();
		
		Cursor cursor = null;
		
		try
		{
			cursor = helper.Select(GetContractorEmails, contractorId);
			
			while (cursor.moveToNext())
			{
				ContractorEmail email = new ContractorEmail();
				
				email.setId(UUID.fromString(cursor.getString(0)));
				
				if (!cursor.isNull(1)) email.setAddress(cursor.getString(1));
				if (!cursor.isNull(2)) email.setEmailType(EmailType.fromInteger(cursor.getInt(2)));
				if (!cursor.isNull(3)) email.setDefault(cursor.getInt(3) == 1);
				if (!cursor.isNull(4)) email.setSequence(cursor.getInt(4)); else email.setSequence(99999); 
				if (!cursor.isNull(5)) email.setContractorId(UUID.fromString(cursor.getString(5)));
				
				emails.add(email);
			}
		}
		
		catch (Exception e)
		{
			
		}
		finally
		{
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		
		return emails;		
	}
	
	/**
	 * Picks the text builder by resource type; any other type gives null.
	 */
	private static String GetProductTextForResource (int resourceId, int resourceType, DatabaseHelper helper, boolean includeReferenceNumberInProduct)
	{
		if (resourceType == ResourceTypeAdapter.RESOURCETYPE_ZOPACTIVITY)
		{
			return GetProductTextForServiceContract(resourceId, helper);
		}
		else if (resourceType == ResourceTypeAdapter.RESOURCETYPE_SERVICESCHEDULEMOMENT)
		{
			return GetProductTextForServiceSchedule(resourceId, helper, includeReferenceNumberInProduct);
		}
		
		return null;
	}
	
	/**
	 * Uses the product embedded in the ZopProduct and falls back to loading the client product by
	 * the ZopProduct's product id. Returns null when no ZopProduct is found.
	 */
	private static String GetProductTextForServiceContract (int zopProductId, DatabaseHelper helper)
	{
		ZopProduct zopProduct = ZopProductAdapter.getZopProduct(Global.getGlobalApplicationContext(), zopProductId);
		if (zopProduct == null) return null;
		
		ClientProduct cp = zopProduct.getProduct();
		if (cp == null) cp = ProductAdapter.getClientProduct(Global.getGlobalApplicationContext(), zopProduct.getProductID());
		return GetProductTextForProduct(cp);
	}

	/**
	 * A schedule with its own service id uses that product. The reference number is appended only
	 * when the flag is on and the reference is non-empty: "ABC | Care" becomes "ABC | Care | R42".
	 * Without a service id it falls back to the schedule's zop product, and with neither it
	 * returns null.
	 */
	private static String GetProductTextForServiceSchedule (int resourceId, DatabaseHelper helper, boolean includeReferenceNumberInProduct)
	{
		ServiceSchedule serviceSchedule = ServiceScheduleAdapter.getServiceScheduleFromMoment (Global.getGlobalApplicationContext(), resourceId);
		if (serviceSchedule.getServiceId() != null)
		{
			String text = GetProductTextForProduct (ProductAdapter.getClientProduct(Global.getGlobalApplicationContext(), serviceSchedule.getServiceId()));
			
			if (!includeReferenceNumberInProduct || StringUtils.IsNullOrEmpty(serviceSchedule.getReferenceNumber())) return text;
			
			return text + " | " + serviceSchedule.getReferenceNumber();
		}
		else if (serviceSchedule.getZopproductID() != null)
		{
			return GetProductTextForServiceContract (serviceSchedule.getZopproductID(), helper);
		}
		
		return null;
	}
	
	/**
	 * Java string concatenation turns a null mnemonic or name into the text "null", e.g. "null |
	 * Care".
	 */
	private static String GetProductTextForProduct (Product product)
	{
		return product.getMnemonic() + " | " + product.getName();
	}
}
