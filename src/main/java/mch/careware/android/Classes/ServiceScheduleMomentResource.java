package mch.careware.android.Classes;

import android.content.Context;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.Nullable;
import mch.careware.android.WCF.JSON.IJSONTransformer;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filled in place by ReadFromJSON, which overwrites every field it reads. An instance can be
 * reused for another object, except where a date fails to parse (see the date block).
 */
public class ServiceScheduleMomentResource implements IJSONTransformer<ServiceScheduleMomentResource> {

	/// Die Identifikationsnummer des Einsatz/Besuch.
	private UUID id;
	private int id2;
	
	/// Gruppen-Identifikationsnummer des Einsatzes/Besuches.
	private UUID groupId;
	
	/// Frühestes Leistungsdatum, zu welchem der Besuch ein Untergruppe der Serie ist.
	private Date dateFrom2;
	
	/// Spätestes Leistungsdatum, zu welchem der Besuch ein Untergruppe der Serie ist.
	private Date dateTo2;
	
	/// Leistungsanfangsdatum, zu welchem der Besuch lokal angesetzt wurde.
	private Date start2;
	
	/// Leistungsendedatum, zu welchem der Besuch lokal angesetzt wurde.
	private Date end2;
	
	/// Geplante Leistungsanfangsdatum, zu welchem der Besuch angesetzt wurde.
	private Date preferredStart2;
	
	/// Geplante Leistungsendedatum, zu welchem der Besuch angesetzt wurde.
	private Date preferredEnd2;
	
	/// Geplante Leistungsdauer (in Minuten).
	private Integer duration;
	
	/// Die Identifikationsnummer der Auftragspositionsserie, welche dieser Moment bezieht.
	private UUID serviceScheduleId;
	
	/// Die Auftragsnummer der Auftrages, welcher dieser Einsatz bezieht.
	private String serviceScheduleNumber;
	
	/// Das externe Quellsystem von welchem die Auftragsposition erstellt wurde.
	private String externalSource;
	
	/// Die identifikationsummer im externen System.
	private String externalId;
	
	/// Eine freitextuelle Beschreibung des Leistungseinsatzes.
	private String Description;
	
	/// Die Priorität (im Bezug zur Gesamtpriorität) dieser Auftragsposition.
	private Integer priority;
	
	/// Die Identifikationsnummer des 'parent' Leistungsvertrages.
	private Nullable<UUID>serviceContractId;
	
	/// Eindeutige Nummer (des 'parent') Leistungsvertrages
	private String serviceContractNumber;
	
	/// Die Identifikationsnummer der Leistungsposition.
	private UUID serviceId;
	
	/// Eindeutiger 'Code' der Leistungsposition.
	private String serviceCode;
	
	/// Der Name der Leistungsposition
	private String serviceName;
	
	/// Die Identifikationsnummer des Standortes (Betrieb, Team, usw.) wo die Leistung erbracht wird.
	private UUID teamId;
	
	/// Die Identifikationsnummer des Standortes (Betrieb, Team, usw.) wo die Leistung erbracht wird.
	private int teamId2;
	
	/// Der (eindeutige) Betriebscode.
	private String teamCode;
	
	/// Die Bezeichnung (Name) des Betriebes.
	private String teamName;
	
	/// Die Identifikationsnummer des Leistungserbringers.
	private Nullable<UUID> serviceProviderId;
	
	/// Der (eindeutige) Betriebscode des Leistungserbringers.
	private String serviceProviderCode;
	
	/// Die Bezeichnung (Name) des Leistungserbringers.
	private String serviceProviderName;
	
	/// Die Identifikationsnummer der Leistungserbringerkostenstelle.
	private Nullable<UUID> serviceOrganizationId;
	
	/// Der (eindeutige) Kostenstellencode der Leistungserbringerkostenstelle.
	private String serviceOrganizationCode;
	
	/// Die Bezeichnung (Name) der Leistungserbringerkostenstelle.
	private String serviceOrganizationName;
	
	/// Die 'Activity Ids' (JSON String) der Aktivitäten welche auf dem aktuellen Einsatz erledigt werden.
	private String activityIds;
	
	/// Die 'Competence Ids' (JSON String) der Kompetenzen welche für den Einsatz benötigt werden.
	private String competenceIds;
	
	/// Ein Wert welcher angibt ob der Einsatz geplant ist oder nicht.
	private boolean isPlanned;
	
	/// Die Identifikationsnummer des Einsatz/Besuch.
	public UUID getId() {
		return id;
	}
	public void setId(UUID id) {
		this.id = id;
	}
	
	/// Eindeutige Nummer des Einsatz/Besuch.
	public int getId2() {
		return id2;
	}
	public void setId2(int id2) {
		this.id2 = id2;
	}
	
	/// Gruppen-Identifikationsnummer des Einsatzes/Besuches.
	public UUID getGroupId() {
		return groupId;
	}
	public void setGroupId(UUID groupId) {
		this.groupId = groupId;
	}
	
	public Date getDateFrom2() {
		return dateFrom2;
	}
	public void setDateFrom2(Date dateFrom2) {
		this.dateFrom2 = dateFrom2;
	}
	public Date getDateTo2() {
		return dateTo2;
	}
	public void setDateTo2(Date dateTo2) {
		this.dateTo2 = dateTo2;
	}
	public Date getStart2() {
		return start2;
	}
	public void setStart2(Date start2) {
		this.start2 = start2;
	}
	public Date getEnd2() {
		return end2;
	}
	public void setEnd2(Date end2) {
		this.end2 = end2;
	}
	public Date getPreferredStart2() {
		return preferredStart2;
	}
	public void setPreferredStart2(Date preferredStart2) {
		this.preferredStart2 = preferredStart2;
	}
	public Date getPreferredEnd2() {
		return preferredEnd2;
	}
	public void setPreferredEnd2(Date preferredEnd2) {
		this.preferredEnd2 = preferredEnd2;
	}
	
	/// Geplante Leistungsdauer (in Minuten).
	public Integer getDuration() {
		return duration;
	}
	public void setDuration(Integer duration) {
		this.duration = duration;
	}
	
	/// Die Identifikationsnummer der Auftragspositionsserie, welche dieser Moment bezieht.
	public UUID getServiceScheduleId() {
		return serviceScheduleId;
	}
	public void setServiceScheduleId(UUID serviceScheduleId) {
		this.serviceScheduleId = serviceScheduleId;
	}
	
	/// Die Auftragsnummer der Auftrages, welcher dieser Einsatz bezieht.
	public String getServiceScheduleNumber() {
		return serviceScheduleNumber;
	}
	public void setServiceScheduleNumber(String serviceScheduleNumber) {
		this.serviceScheduleNumber = serviceScheduleNumber;
	}
	
	/// Das externe Quellsystem von welchem die Auftragsposition erstellt wurde.
	public String getExternalSource() {
		return externalSource;
	}
	public void setExternalSource(String externalSource) {
		this.externalSource = externalSource;
	}
	
	/// Die identifikationsummer im externen System.
	public String getExternalId() {
		return externalId;
	}
	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}
	
	/// Eine freitextuelle Beschreibung des Leistungseinsatzes.
	public String getDescription() {
		return Description;
	}
	public void setDescription(String description) {
		Description = description;
	}
	
	/// Die Priorität (im Bezug zur Gesamtpriorität) dieser Auftragsposition.
	public Integer getPriority() {
		return priority;
	}
	public void setPriority(Integer priority) {
		this.priority = priority;
	}
	
	/// Die Identifikationsnummer des 'parent' Leistungsvertrages.
	public Nullable<UUID> getServiceContractId() {
		return serviceContractId;
	}
	public void setServiceContractId(Nullable<UUID> serviceContractId) {
		this.serviceContractId = serviceContractId;
	}
	
	/// Eindeutige Nummer (des 'parent') Leistungsvertrages
	public String getServiceContractNumber() {
		return serviceContractNumber;
	}
	public void setServiceContractNumber(String serviceContractNumber) {
		this.serviceContractNumber = serviceContractNumber;
	}
	
	/// Die Identifikationsnummer der Leistungsposition.
	public UUID getServiceId() {
		return serviceId;
	}
	public void setServiceId(UUID serviceId) {
		this.serviceId = serviceId;
	}
	
	/// Eindeutiger 'Code' der Leistungsposition.
	public String getServiceCode() {
		return serviceCode;
	}
	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}
	
	/// Der Name der Leistungsposition
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	
	/// Die Identifikationsnummer des Standortes (Betrieb, Team, usw.) wo die Leistung erbracht wird.
	public UUID getTeamId() {
		return teamId;
	}
	public void setTeamId(UUID teamId) {
		this.teamId = teamId;
	}
	
	/// Die Identifikationsnummer des Standortes (Betrieb, Team, usw.) wo die Leistung erbracht wird.
	public int getTeamId2() {
		return teamId2;
	}
	public void setTeamId2(int teamId2) {
		this.teamId2 = teamId2;
	}
	
	/// Der (eindeutige) Betriebscode.
	public String getTeamCode() {
		return teamCode;
	}
	public void setTeamCode(String teamCode) {
		this.teamCode = teamCode;
	}
	
	/// Die Bezeichnung (Name) des Betriebes.
	public String getTeamName() {
		return teamName;
	}
	public void setTeamName(String teamName) {
		this.teamName = teamName;
	}
	
	/// Die Identifikationsnummer des Leistungserbringers.
	public Nullable<UUID> getServiceProviderId() {
		return serviceProviderId;
	}
	public void setServiceProviderId(Nullable<UUID> serviceProviderId) {
		this.serviceProviderId = serviceProviderId;
	}
	
	/// Der (eindeutige) Betriebscode des Leistungserbringers.
	public String getServiceProviderCode() {
		return serviceProviderCode;
	}
	public void setServiceProviderCode(String serviceProviderCode) {
		this.serviceProviderCode = serviceProviderCode;
	}
	
	/// Die Bezeichnung (Name) des Leistungserbringers.
	public String getServiceProviderName() {
		return serviceProviderName;
	}
	public void setServiceProviderName(String serviceProviderName) {
		this.serviceProviderName = serviceProviderName;
	}
	
	/// Die Identifikationsnummer der Leistungserbringerkostenstelle.
	public Nullable<UUID> getServiceOrganizationId() {
		return serviceOrganizationId;
	}
	public void setServiceOrganizationId(Nullable<UUID> serviceOrganizationId) {
		this.serviceOrganizationId = serviceOrganizationId;
	}
	
	/// Der (eindeutige) Kostenstellencode der Leistungserbringerkostenstelle.
	public String getServiceOrganizationCode() {
		return serviceOrganizationCode;
	}
	public void setServiceOrganizationCode(String serviceOrganizationCode) {
		this.serviceOrganizationCode = serviceOrganizationCode;
	}
	
	/// Die Bezeichnung (Name) der Leistungserbringerkostenstelle.
	public String getServiceOrganizationName() {
		return serviceOrganizationName;
	}
	public void setServiceOrganizationName(String serviceOrganizationName) {
		this.serviceOrganizationName = serviceOrganizationName;
	}
	
	/// Die 'Activity Ids' (JSON String) der Aktivitäten welche auf dem aktuellen Einsatz erledigt werden.
	public String getActivityIds() {
		return activityIds;
	}
	public void setActivityIds(String activityIds) {
		this.activityIds = activityIds;
	}
	
	/// Die 'Competence Ids' (JSON String) der Kompetenzen welche für den Einsatz benötigt werden.
	public String getCompetenceIds() {
		return competenceIds;
	}
	public void setCompetenceIds(String competenceIds) {
		this.competenceIds = competenceIds;
	}
	
	/// Ein Wert welcher angibt ob der Einsatz geplant ist oder nicht.
	public boolean isPlanned() {
		return isPlanned;
	}
	public void setPlanned(boolean isPlanned) {
		this.isPlanned = isPlanned;
	}
	
	/// Methode um ein Array von Objekten vom Typ ServiceScheduleMomentResource aus einem JSONArray zu erzeugen
	/// 
	/// <remarks>
	/// Ist das übergebene Array leer oder null, wird null zurückgegeben.
	/// </remarks>
	/// 
	/// <param name="sJSONArray">	Das JSON Array, welches in eine Liste von Objekten geparst werden soll </param>
	/// <param name="oContext">	Der Context in dem die Funktion aufgerufen wird (wird nicht verwendet) </param>
	public static List<ServiceScheduleMomentResource> ReadFromJSONArray(JSONArray sJSONArray, Context oContext) throws Exception
	{
		// Wir kontrollieren zuerst, ob denn das übergebene Array gefüllt ist
		if (JSONUtils.isNullOrEmpty(sJSONArray))
		{
			return null;
		}
		
		// Es ist etwas drin, also erzeugen wir ein neues Array und fangen an mit iterieren
		List<ServiceScheduleMomentResource> oServiceScheduleMomentResources = new ArrayList<ServiceScheduleMomentResource>(sJSONArray.length());
		
		// An element that fails to parse throws out of the loop, so the caller gets no partial
		// list.
		for (int i = 0; i < sJSONArray.length(); i++)
		{
			ServiceScheduleMomentResource oServiceScheduleMomentResource = new ServiceScheduleMomentResource();
			// getJSONObject throws JSONException when an element is not a JSON object.
			oServiceScheduleMomentResource.ReadFromJSON(sJSONArray.getJSONObject(i));
			
			oServiceScheduleMomentResources.add(oServiceScheduleMomentResource);
		}

		return oServiceScheduleMomentResources;
	}
	
	@Override
	public ServiceScheduleMomentResource ReadFromJSON(JSONObject sJSonObject) throws JSONException {
		return this.ReadFromJSON(sJSonObject, false);
	}
	/**
	 * propertyNamingForDatabase is not read here, so true and false read the same keys. The
	 * one-argument overload passes false.
	 */
	@Override
	public ServiceScheduleMomentResource ReadFromJSON(JSONObject sPOJO, boolean propertyNamingForDatabase) throws JSONException {
		
		// Wir kontrollieren zuerst, ob denn das übergebene Obect gefüllt ist
		if (JSONUtils.isNullOrEmpty(sPOJO)) {
			// Null or empty input leaves every field as it was and returns this instance
			// unchanged.
			return this;
		}
		
		// Es ist etwas drin, also können wir anfangen mit lesen.
		this.setId(UUID.fromString(JSONUtils.getString(sPOJO, "Id")));
		this.setId2(JSONUtils.getInteger(sPOJO, "Id2"));
		this.setGroupId(UUID.fromString(JSONUtils.getString(sPOJO, "GroupId")));
		
		// All six dates share one try. If one fails to parse, the dates after it are not set and
		// keep their previous values (null on a new instance), while earlier ones are already
		// stored. A ParseException is rethrown as a JSONException, so reading stops. A missing key
		// makes getString throw JSONException, which this catch does not handle, so it propagates.
		try {
			this.setDateFrom2(DateTime.ParseDateTime(sPOJO.getString("DateFrom2")));
			this.setDateTo2(DateTime.ParseDateTime(sPOJO.getString("DateTo2")));
			this.setStart2(DateTime.ParseDateTime(sPOJO.getString("Start2")));
			this.setEnd2(DateTime.ParseDateTime(sPOJO.getString("End2")));
			this.setPreferredStart2(DateTime.ParseDateTime(sPOJO.getString("PreferredStart2")));
			this.setPreferredEnd2(DateTime.ParseDateTime(sPOJO.getString("PreferredEnd2")));
		} catch (ParseException e) {
			JSONException oJSONException = new JSONException(e.getMessage());
			oJSONException.initCause(e);
			throw oJSONException;
		}
		
		// Optional numbers and strings become null when absent.
		this.setDuration(JSONUtils.optInteger(sPOJO, "Duration", null));
		this.setServiceScheduleId(UUID.fromString(JSONUtils.getString(sPOJO, "ServiceScheduleId")));
		this.setServiceScheduleNumber(JSONUtils.getString(sPOJO, "ServiceScheduleNumber"));
		this.setExternalSource(JSONUtils.optString(sPOJO, "ExternalSource", null));
		this.setExternalId(JSONUtils.optString(sPOJO, "ExternalId", null));
		this.setDescription(JSONUtils.optString(sPOJO, "Description", null));
		this.setPriority(JSONUtils.optInteger(sPOJO, "Priority", null));
		
		// Wir befüllen diese Werte nur, falls auch ein Leistungsvertrag vorhanden ist
		if (!JSONUtils.isNull(sPOJO, "ServiceContractId"))
		{
			// A present but malformed contract id throws IllegalArgumentException.
			this.setServiceContractId(new Nullable<UUID>(UUID.fromString(JSONUtils.getString(sPOJO, "ServiceContractId"))));
			this.setServiceContractNumber(JSONUtils.optString(sPOJO, "ServiceContractNumber", null));
		}
		else
		{
			// A null or absent contract id also clears the number, even if the JSON sends one, so
			// a reused instance keeps no stale contract data. The id is set to plain null, not an
			// empty Nullable, so callers check for null first.
			this.setServiceContractId(null);
			this.setServiceContractNumber(null);
		}
		
		this.setServiceId(UUID.fromString(JSONUtils.getString(sPOJO, "ServiceId")));
		this.setServiceCode(JSONUtils.optString(sPOJO, "ServiceCode", null));
		this.setServiceName(JSONUtils.optString(sPOJO, "ServiceName", null));
		this.setTeamId(UUID.fromString(JSONUtils.getString(sPOJO, "TeamId")));
		this.setTeamId2(JSONUtils.getInteger(sPOJO, "TeamId2"));
		this.setTeamCode(JSONUtils.optString(sPOJO, "TeamCode", null));
		this.setTeamName(JSONUtils.optString(sPOJO, "TeamName", null));
		
		// Wir befüllen diese Werte nur, falls auch ein Leistungserbringer vorhanden ist
		if (!JSONUtils.isNull(sPOJO, "ServiceProviderId"))
		{
			this.setServiceProviderId(new Nullable<UUID>(UUID.fromString(JSONUtils.getString(sPOJO, "ServiceProviderId"))));
			this.setServiceProviderCode(JSONUtils.optString(sPOJO, "ServiceProviderCode",null));
			this.setServiceProviderName(JSONUtils.optString(sPOJO, "ServiceProviderName",null));
		}
		else
		{
			// Same rule as the contract block: code and name are cleared together with the
			// provider id, and the id becomes plain null.
			this.setServiceProviderId(null);
			this.setServiceProviderCode(null);
			this.setServiceProviderName(null);
		}
		
		// Wir befüllen diese Werte nur, falls auch ein Leistungserbringerkostenstelle vorhanden ist
		if (!JSONUtils.isNull(sPOJO, "ServiceOrganizationId"))
		{
			this.setServiceOrganizationId(new Nullable<UUID>(UUID.fromString(JSONUtils.getString(sPOJO, "ServiceOrganizationId"))));
			this.setServiceOrganizationCode(JSONUtils.optString(sPOJO, "ServiceOrganizationCode",null));
			this.setServiceOrganizationName(JSONUtils.optString(sPOJO, "ServiceOrganizationName",null));
		}
		else
		{
			// Same rule again: code and name are cleared together with the organization id, and
			// the id becomes plain null.
			this.setServiceOrganizationId(null);
			this.setServiceOrganizationCode(null);
			this.setServiceOrganizationName(null);
		}
		
		this.setActivityIds(JSONUtils.optString(sPOJO, "ActivityIds", null));
		this.setCompetenceIds(JSONUtils.optString(sPOJO, "CompetenceIds", null));
		
		// An absent IsPlanned yields false. A present one goes through getBoolean, which accepts a
		// JSON boolean or the strings "true" and "false" in any case and throws JSONException for
		// anything else.
		if (JSONUtils.optString(sPOJO, "IsPlanned") != null) {
			this.setPlanned(sPOJO.getBoolean("IsPlanned"));
		} else {
			this.setPlanned(false);
		}
		
		return this;
	}
	
	@Override
	public JSONObject WriteToJSON() throws JSONException {
		
		// Nicht implementiert
		return null;
	}
	
	@Override
	public JSONObject WriteToJSON(boolean propertyNamingForDatabase) throws JSONException {
		
		// Nicht implementiert
		return null;
	}
}
