/*
 * Keeps typed values under string keys in Confluence's Bandana store, either for one space or,
 * when the space is null, in the global context. set() stores a String unchanged and turns any
 * other type into XML with the plugin's XStream. get() reads the raw value back and, when it finds
 * a String but another class was asked for, parses that XML. Every get checks that the result has
 * exactly the requested class. Keys must be non-null for get and set, and each trace scope wraps
 * the Bandana read and the XML parse separately so their cost can be seen apart.
 */
package com.normevio.lockpoint.bandana;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.xstream.ConfluenceXStream;
import com.atlassian.confluence.setup.xstream.ConfluenceXStreamManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.normevio.lockpoint.TraceScope;
import com.normevio.lockpoint.Tracing;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("lockpointBandanaManager")
public class LockpointBandanaManagerImpl implements LockpointBandanaManager
{
	private static final Logger log = LoggerFactory.getLogger(LockpointBandanaManagerImpl.class);
	private BandanaManager bandanaManager;
	/**
	 * Built with this plugin's class loader, which fromXML in get() uses when the XML names plugin
	 * classes.
	 */
	private ConfluenceXStream xsm;

	@Inject
	public LockpointBandanaManagerImpl(
			final @ComponentImport BandanaManager bandanaManager,
			final @ComponentImport ConfluenceXStreamManager xStreamManager
	)
	{
		this.bandanaManager = bandanaManager;
		this.xsm = xStreamManager.getPluginXStream(LockpointBandanaManagerImpl.class.getClassLoader());
	}

	@Override
	public <T> T get(final Space space, final String key, final Class<T> clazz)
	{
		try (TraceScope ignored = Tracing.start("ABMI#get"))
		{
			if (key == null)
			{
				throw new IllegalArgumentException("Key cannot be null");
			}

			Object obj;
			try (TraceScope ignored1 = Tracing.start("ABMI#get.BandanaManager"))
			{
				// A key with no stored value yields null here, which get() returns as is.
				obj = bandanaManager.getValue(contextForSpace(space), key);
			}

			if (obj == null)
			{
				return null;
			}

			if (!(obj instanceof String) && obj.getClass().getName().equals("java.lang.String"))
			{
				log.error("Found a String that was not a string!");

				try
				{
					final Object tmpObj = obj.toString();
					log.error("Now assigning String to String");
					obj = (String) tmpObj;
					log.error("New string instanceof: " + (obj instanceof String));
				}
				catch (Exception ex)
				{
					log.error("Trying last ditch assignment of obj to obj");
					obj = (String) obj;
					log.error("Last ditch assignment succeeded:" + (obj instanceof String));
				}
			}

			// Asking for String.class returns the stored text unparsed, so a String setting is
			// never treated as XML.
			if (obj instanceof String && clazz != String.class)
			{
				Object obj2;
				try (TraceScope ignored1 = Tracing.start("ABMI#get.XStream"))
				{
					obj2 = xsm.fromXML(((String) obj));
				}

				// The match must be exact, not a subtype check: asking for Object.class when the
				// XML holds an ArrayList throws here.
				if (obj2.getClass() != clazz)
				{
					throw new RuntimeException("Deserialized string has wrong class: got " + obj2.getClass() + " but expected " + clazz);
				}
				return (T) obj2;
			}
			else if (obj.getClass() != clazz)
			{
				log.error("Fetch error: obj.getClass().getName(): "
						+ obj.getClass().getName()
						+ ", clazz.getName(): "
						+ clazz.getName()
						+ ", obj instanceof String: "
						+ (obj instanceof String)
						+ ", obj.getClass().getName(): "
						+ obj.getClass().getName()
						+ ", String.class.getName(): "
						+ String.class.getName()
						+ ", clazz != String.class: "
						+ (clazz != String.class)
						+ ", obj.getClass()==clazz: "
						+ (obj.getClass() == clazz)
						+ ", obj.getClass(): "
						+ obj.getClass()
						+ ", clazz: "
						+ clazz);

				throw new RuntimeException("Could not deserialize object: got " + obj.getClass() + " but expected " + clazz.getName());
			}
			return (T) obj;
		}
	}

	/**
	 * A String is stored as it is; any other type is stored as XStream XML, which get() turns back
	 * into the object.
	 */
	@Override
	public <T> void set(final Space space, final String key, final Class<T> clazz, final T obj)
	{
		if (key == null)
		{
			throw new IllegalArgumentException("Key cannot be null");
		}

		// With clazz String.class the cast requires obj to be a String, otherwise a
		// ClassCastException is thrown before anything is stored.
		final String value = clazz == String.class ? (String) obj : xsm.toXML(obj);
		bandanaManager.setValue(contextForSpace(space), key, value);
	}

	@Override
	public void remove(final Space space, final String key)
	{
		// Uses the same context rule as get and set, so a null space removes a global entry.
		bandanaManager.removeValue(contextForSpace(space), key);
	}

	@Override
	public Iterable<String> getKeys(final Space space)
	{
		// Lists keys in the same context, either one space or global.
		return bandanaManager.getKeys(contextForSpace(space));
	}

	private ConfluenceBandanaContext contextForSpace(final Space space)
	{
		if (space == null)
		{
			return new ConfluenceBandanaContext();
		}
		else
		{
			return new ConfluenceBandanaContext(space);
		}
	}

}
