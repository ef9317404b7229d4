package com.normevio.lockpoint.modules.dataprovider;

import com.atlassian.json.marshal.Jsonable;
import com.atlassian.webresource.api.data.WebResourceDataProvider;
import com.normevio.lockpoint.JsonPayload;

/**
 * This class implements the web resource data provider to permit building of
 * a data structure for passing to the browser.
 */
public class JsonableDataProvider implements WebResourceDataProvider
{
	/**
	 * get always returns this same instance, so every later set call changes what it exposes.
	 */
	private final JsonPayload data = new JsonPayload();

	/**
	 * Sets a string instance variable
	 *
	 * @param name  the attribute name
	 * @param value the attribute value
	 */
	public void set(String name, String value)
	{
		data.setProperty(name, value);
	}

	/**
	 * Returns the enclosed JsonPayload
	 *
	 * @return the enclosed JsonPayload
	 */
	@Override
	public Jsonable get()
	{
		return this.data;
	}
}
