package mch.careware.android.Classes;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of an agenda update: the plan view items before and after the change, plus the server's
 * result code.
 */
public class AgendaUpdateResult {
	
	private List<AgendaPlanViewItem> BeforeView;
	private List<AgendaPlanViewItem> AfterView;
	private String ResultCode;
	
	public AgendaUpdateResult() {
		
	}

	/**
	 * @return the resultCode
	 */
	public String getResultCode() {
		return ResultCode;
	}
	/**
	 * @param resultCode the resultCode to set
	 */
	public void setResultCode(String resultCode) {
		this.ResultCode = resultCode;
	}
	/**
	 * @return the beforeView
	 */
	public List<AgendaPlanViewItem> getBeforeView() {
		return BeforeView;
	}
	/**
	 * @param BeforeView the beforeView to set
	 */
	public void setBeforeView(List<AgendaPlanViewItem> BeforeView) {
		this.BeforeView = BeforeView;
	}
	/**
	 * @return the afterView
	 */
	public List<AgendaPlanViewItem> getAfterView() {
		return AfterView;
	}
	/**
	 * @param afterView the afterView to set
	 */
	public void setAfterView(List<AgendaPlanViewItem> afterView) {
		this.AfterView = afterView;
	}
	/**
	 * Extracts all fields from a <code>JSONObject</code>.
	 * @param jo Fields are extracted from the given <code>JSONObject</code>.
	 * @return The extracted fields.
	 */
	public AgendaUpdateResult ReadFromJSON(JSONObject jo) throws JSONException {
		// Null or empty input leaves all three fields as they were.
		if  (!JSONUtils.isNullOrEmpty(jo)) {

			AgendaPlanViewItem agendaPlanViewItem;
			// getJSONArray throws JSONException when BeforeView is missing or not an array, so the
			// key is required.
			JSONArray ja = jo.getJSONArray("BeforeView");
			if(ja != null) {
				
				// Every read replaces any earlier list with a fresh one.
				this.BeforeView = new ArrayList<AgendaPlanViewItem>();
				for (int i = 0;i < ja.length();i++) {
		
					JSONObject o = ja.getJSONObject(i);
					if (o != null) {
						
						// A failure in any single item propagates and aborts the whole read.
						// ResultCode is then not set.
						agendaPlanViewItem = new AgendaPlanViewItem().ReadFromJSON(o);
						this.BeforeView.add(agendaPlanViewItem);
					}
				}
			}
			
			ja = jo.getJSONArray("AfterView");
			if(ja != null) {
					
				
				this.AfterView = new ArrayList<AgendaPlanViewItem>();
				for (int i = 0;i < ja.length();i++) {
		
					JSONObject o = ja.getJSONObject(i);
					if (o != null) {
						
						agendaPlanViewItem = new AgendaPlanViewItem().ReadFromJSON(o);
						this.AfterView.add(agendaPlanViewItem);
					}
				}
			}
			
			
			// ResultCodeUpdate is required and is read only after both lists have been parsed.
			String jsonResultCode = jo.getString("ResultCodeUpdate");
			this.ResultCode = jsonResultCode;
			
		}

		return this;
	}
	
	
	
}
