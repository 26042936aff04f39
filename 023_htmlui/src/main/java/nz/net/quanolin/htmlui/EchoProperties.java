package nz.net.quanolin.htmlui;

import java.util.Properties;

/**
 * An EchoProperties instance is a Properties instance that returns 
 * the key as the value if no value is found.
 */
public class EchoProperties
	extends Properties
{
    /**
     * Create a new EchoProperties instance with the given defaults.
     */
    public EchoProperties(Properties p)
	{
		super(p);
	}

    /**
     * Create a new empty EchoProperties instance.
     */
    public EchoProperties()
	{
	}

	public String getProperty(String key)
	{
		// Missing keys return the key itself, so lookups of untranslated text show the default
		// text rather than null; a null key throws here.
		String sKey = super.getProperty(key.toString());
		if (sKey!=null)
		{
			return sKey;
		}
		else
		{
			return key;
		}
		
	}

	public Object get(Object key)
	{
		// Lookup goes through getProperty, so defaults are searched too, and a miss returns the
		// key object instead of null.
		String sKey = super.getProperty(key.toString());
		if (sKey!=null)
		{
			return sKey;
		}
		else
		{
			return key;
		}
		
	}



}
