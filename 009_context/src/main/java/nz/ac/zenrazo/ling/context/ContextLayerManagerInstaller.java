package nz.ac.zenrazo.ling.context;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.LayerManagerInstaller;

/**
 * Installs the LayerManager.
 *
 * The Context layer manager does not need any installation/uninstallation steps,
 * so install and uninstall do nothing.
 */
public class ContextLayerManagerInstaller extends LayerManagerInstaller
{
    public ContextLayerManagerInstaller(Labbcat oNewOnzeMiner)
    {
        // Same text as ContextLayerManager.ID; keep them in step.
        super(oNewOnzeMiner, "Context", true);
    } // end of constructor

    /** This method does not need to do anything. */
    protected void install()
    throws Exception
    {      
    } // end of install()

    /**
     * Left empty because install creates nothing, so there is nothing to remove.
     */
    public void uninstall()
    throws Exception
    {
    } // end of uninstall()


} // end of class ContextLayerManagerInstaller
