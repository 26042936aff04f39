package nz.ac.zenrazo.ling.layermanager;

/**
 * Interface implemented by layer configuration applets.
 * <p>Configuration applets can use the {@link #getLayerConfiguration}
 * method to produce the configuration string that <var>LayerManager</var> implementations 
 * use to retrieve the configuration of a layer.
 */
public interface ILayerConfigurationApplet
{
   /**
    * Gets a configuration string from the applet based on the user's selections.
    * <p>The syntax of the configuration string is entirely up to the
    * applet and the <var>LayerManager</var> implementation. Ideally, 
    * they should agree on a meaningful syntax.
    * @return The configuration string.
    */
   public String getLayerConfiguration();
}
