package nz.ac.zenrazo.ling.charactermapper;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.LayerManagerInstaller;

/**
 * Installer for the character mapper manager.
 */
public class CharacterMapperInstaller extends LayerManagerInstaller
{
    public CharacterMapperInstaller(Labbcat oNewOnzeMiner)
    {
        // "CharacterMapper" matches CharacterMapperManager.ID, the id under which the manager
        // registers.
        super(oNewOnzeMiner,"CharacterMapper",true);
    }
    
    /**
     * Installs the manager.
     * @throws Exception if something does n't work out.
     */
    protected void install()
        throws Exception
    {        
    }

    /**
     * Uninstall the manager.
     * @throws Exception if something does n't work out.
     */
    public void uninstall()
        throws Exception
    {
    }

} // end of class CharacterMapperInstaller
