/*
 * Holds the outcome of moving an agenda appointment: a result code plus the plan view items before
 * and after the move. ReadFromJSON fills both lists and the code from one JSON object. It then
 * tags each after item with a move type, found by matching its before counterpart on appointment
 * ID and comparing their start times.
 */
package mch.careware.android.Classes;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgendaMoveResult
{
	private String ResultCode;

	public String getResultCode()
	{
		return ResultCode;
	}

	public void setResultCode(String resultCode)
	{
		ResultCode = resultCode;
	}

	private List<AgendaPlanViewItem> BeforeView;

	public List<AgendaPlanViewItem> getBeforeView()
	{
		return BeforeView;
	}

	public void setBeforeView(List<AgendaPlanViewItem> beforeView)
	{
		BeforeView = beforeView;
	}

	private List<AgendaPlanViewItem> AfterView;

	public List<AgendaPlanViewItem> getAfterView()
	{
		return AfterView;
	}

	public void setAfterView(List<AgendaPlanViewItem> afterView)
	{
		AfterView = afterView;
	}

	public AgendaMoveResult ReadFromJSON(JSONObject o) throws JSONException
	{
		// A null or empty object returns this unchanged, so both lists and the code keep their
		// earlier values.
		if (!JSONUtils.isNullOrEmpty(o))
		{
			JSONArray jParArray = o.getJSONArray("BeforeView");

			if (jParArray != null)
			{
				BeforeView = new ArrayList<>();

				for (int j = 0; j < jParArray.length(); j++)
				{
					JSONObject jPar = jParArray.getJSONObject(j);

					if (jPar != null)
					{
						AgendaPlanViewItem item = (new AgendaPlanViewItem()).ReadFromJSON(jPar);
						BeforeView.add(item);
					}
				}
			}

			jParArray = o.getJSONArray("AfterView");

			if (jParArray != null)
			{
				AfterView = new ArrayList<>();

				for (int j = 0; j < jParArray.length(); j++)
				{
					JSONObject jPar = jParArray.getJSONObject(j);

					if (jPar != null)
					{
						AgendaPlanViewItem item = (new AgendaPlanViewItem()).ReadFromJSON(jPar);
						AfterView.add(item);
					}
				}
			}

			ResultCode = o.getString("ResultCodeMove");
			// Must run last, because it walks AfterView and looks up each item in BeforeView, so
			// both lists have to be filled first.
			CalculateChanges();
		}
		return this;
	}

	private void CalculateChanges()
	{
		for (AgendaPlanViewItem item: AfterView)
		{
			int moveType = GetMoveType(item);
			item.setMoveType(moveType);
		}
	}

	/**
	 * 0 = ongewijzigd, 1 = later gepland, 2 = vroeger gepland
	 */
	private int GetMoveType(AgendaPlanViewItem afterItem)
	{
		for (AgendaPlanViewItem beforeItem: BeforeView)
		{
			// The first before item with the same appointment ID decides. For example, a start of
			// 09:00 before and 10:00 after yields 1, later planned.
			if (beforeItem.getAppointmentID() == afterItem.getAppointmentID())
			{
				     if (beforeItem.getStart().equals(afterItem.getStart())) return 0;
				else if (beforeItem.getStart().before(afterItem.getStart())) return 1;
				else if (beforeItem.getStart().after(afterItem.getStart())) return 2;
			}
		}
		// An after item with no counterpart in BeforeView counts as unchanged.
		return 0;
	}
}
