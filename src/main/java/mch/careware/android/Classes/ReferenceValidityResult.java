package mch.careware.android.Classes;

/**
 * The answer to an environment validity check: the valid flag as a number and, when the
 * environment moved, the environment to forward to.
 */
public class ReferenceValidityResult
{
	private int valid;
	private EnvironmentResult forwardResult;

	public int getValid()
	{
		return this.valid;
	}

	public void setValid(int valid)
	{
		this.valid = valid;
	}

	public EnvironmentResult getForwardResult()
	{
		return this.forwardResult;
	}

	public void setForwardResult(EnvironmentResult forwardResult)
	{
		this.forwardResult = forwardResult;
	}
}
