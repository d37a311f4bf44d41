/*
 * Holds one boolean that can be read and replaced after construction.
 */
package fi.selbenix.richiekit;

public class MutableBoolean
{
	private boolean mValue;

	public MutableBoolean(boolean aValue)
	{
		mValue = aValue;
	}

	public void setValue(boolean aValue)
	{
		mValue = aValue;
	}

	public boolean getValue()
	{
		return mValue;
	}
}
