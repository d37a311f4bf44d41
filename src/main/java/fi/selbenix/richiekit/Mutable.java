/*
 * Holds one reference of type T that can be replaced; it is null unless given at construction.
 */
package fi.selbenix.richiekit;

public class Mutable<T>
{
	private T mObject;

	public Mutable()
	{
	}

	public Mutable(T aObject)
	{
		mObject = aObject;
	}

	public T getObject()
	{
		return mObject;
	}

	public void setObject(T aObject)
	{
		mObject = aObject;
	}
}
