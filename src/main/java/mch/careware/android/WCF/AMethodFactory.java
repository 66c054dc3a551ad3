package mch.careware.android.WCF;

import android.graphics.PointF;

import java.util.Date;
import java.util.Map;

import mch.careware.android.WCF.JSON.JsonMethodFactory;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Classed used to create methods used in the communication with the server
 */
public abstract class AMethodFactory {

	/**
	 * Creates a new default method factory
	 * 
	 * @return the JSON factory to use while communicating with the service
	 */
	public static AMethodFactory GetFactory() {
		return GetFactory(MethodFactoryType.JsonMethod);
	}

	/**
	 * Creates a new method factory of a provided type
	 * 
	 * @param type
	 *            the type of the factory to create
	 * @return a method factory matching the type
	 */
	public static AMethodFactory GetFactory(final MethodFactoryType type)
			throws UnsupportedOperationException {
		switch (type) {
		case JsonMethod:
			return new JsonMethodFactory();
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Generates a new method for getting the user object of the currently
	 * logged in user
	 * 
	 * @return the prepared HTTP request ready to execute and get user detailed
	 *         from
	 */
	public abstract HttpRequestBase CreateRetrieveUser(String sessionToken,
			Map<String, String> claims) throws ServiceCommunicationException;

	/**
	 * Generates a new method for getting the user object from the service
	 * pertaining to the currently logged in user with a set of claims
	 * demonstrating a certain filter
	 * 
	 * @param sessionToken
	 *            the current session token of the active user
	 * @param claims
	 *            a set of claims to demonstrate a filter for what is requested
	 * @return the method to execute which defines what to retrieve from the
	 *         service
	 * @throws ServiceCommunicationException
	 *             thrown when communication problems limits the creation of the
	 *             methods
	 */
	public abstract HttpRequestBase CreateRetrieveUserClaim(
			String sessionToken, Map<String, String> claims)
			throws ServiceCommunicationException;

	/**
	 * Generates a new method for getting a certain Expense Reimbursement claim
	 * for a certain time frame
	 * 
	 * @return the prepared HTTP request ready to execute which retrieves the
	 *         recorded expenses from the service
	 */
	public abstract HttpRequestBase CreateRetrieveRecordedExpenses(
			final int caregiverId, final Date fromTimeStamp,
			final String sessionKey) throws ServiceCommunicationException;

	public abstract HttpRequestBase CreateSearchUser(int start,
			Date fromTimeStamp, String caregiverName, String serviceName,
			PointF location, int distanceInMeters, int minResultCap,
			int maxResultCap) throws ServiceCommunicationException;

	/**
	 * Constants describing the different types of method factories
	 */
	public enum MethodFactoryType {
		/**
		 * Json method factory for generating JSON encoded methods
		 */
		JsonMethod, XmlMethod
	}
}
