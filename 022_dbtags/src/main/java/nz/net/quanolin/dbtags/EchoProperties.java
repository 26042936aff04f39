/*
 * A Properties whose getProperty and get return the stored or default value, or else the key
 * itself, so unknown keys show as their own names; a null key throws.
 */
package nz.net.quanolin.dbtags;

import java.util.Properties;

public class EchoProperties
   extends Properties
{
  public EchoProperties(Properties defaults)
  {
    super(defaults);
  }
  public EchoProperties()
  {
    super();
  }

  public String getProperty(String key)
  {
    String sProperty = super.getProperty(key.toString());
    if (sProperty != null)
      return(sProperty);
    else
      return(key);
  }
  
  public Object get(Object key)
  {
    String sProperty = super.getProperty(key.toString());
    if (sProperty != null)
      return(sProperty);
    else
      return(key);
  }
}
