/*
 * Holds two result codes as plain strings, one for a plan step and one for a move step, set and
 * read through accessors.
 */
package mch.careware.android.Classes;

public class AgendaPlanResult
{
	private String ResultCodePlan;

	public String getResultCodePlan()
	{
		return ResultCodePlan;
	}

	public void setResultCodePlan(String resultCodePlan)
	{
		ResultCodePlan = resultCodePlan;
	}

	private String ResultCodeMove;

	public String getResultCodeMove()
	{
		return ResultCodeMove;
	}

	public void setResultCodeMove(String resultCodeMove)
	{
		ResultCodeMove = resultCodeMove;
	}
}
