package nz.ac.zenrazo.ling.htk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.sql.PreparedStatement;
import java.util.Properties;
import java.util.StringTokenizer;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.Switch;
import nz.ac.zenrazo.ling.layermanager.LayerManagerInstaller;

import nzilbb.util.Execution;
import nzilbb.util.IO;

/**
 * Utility for initial set up of HTK layer manager.
 */
public class HTKLayerManagerInstaller extends LayerManagerInstaller {

    /**
     * The path to the HTK executables.
     */
    protected File fHtkPath;
    /**
     * Gets the path to the HTK executables.
     * @return The path to the HTK executables.
     */
    public File getHtkPath() { return fHtkPath; }
    /**
     * Path to the HTK executables.  e.g. C:\HTK.3.3 - Under some
     * conditions this can be ommitted if the htk.eng.cam.ac.uk User
     * ID/Password is supplied.
     * @param fNewHtkPath Path to the HTK executables.
     */
    @Switch(value="This is the path to the HTK on the server. e.g. C:\\HTK.3.3"
            +" - Under some conditions this can be ommitted if the htk.eng.cam.ac.uk User ID/Password is supplied.",
            compulsory=false, label="HTK Path")
    public void setHtkPath(File fNewHtkPath) { fHtkPath = fNewHtkPath; }

    /**
     * Working area for layer manager.
     */
    protected File fHtkWork;
    /**
     * Gets the working area for layer manager.
     * @return The working area for layer manager.
     */
    public File getHtkWork() { return fHtkWork; }
    /**
     * Working area for layer manager.
     * @param fNewHtkWork Working area for layer manager.
     */
    @Switch(value="This is the working-directory path the layer manager will use for temporary working files. e.g. C:\\Tomcat\\webapps\\labbcat\\files\\htk",
            compulsory=true, label="HTK Working Folder")
    public void setHtkWork(File fNewHtkWork) { fHtkWork = fNewHtkWork; }

    /** Whether the server is able to build HTK from source code */
    protected boolean canCompileSource = false;
    /** Get whether the server supports building HTK from source code */
    public boolean getCanCompileSource() { return canCompileSource; }
    /**
     * Sets whether the server supports building HTK from source code
     * @param newCanCompileSource new value for canCompileSource
     */
    public HTKLayerManagerInstaller setCanCompileSource(boolean newCanCompileSource) { canCompileSource = newCanCompileSource; return this; }

    /** HTK users can register here to be able to download the HTK source code: http://htk.eng.cam.ac.uk/register.shtml */
    protected String htkUserId;
    /** Get the User ID that HTK users can register here to be able to download the HTK source code: http://htk.eng.cam.ac.uk/register.shtml */
    public String getHtkUserId() { return htkUserId; }
    /**
     * Sets the User ID that HTK users can register here to be able to download the HTK source code: http://htk.eng.cam.ac.uk/register.shtml
     * @param newHtkUserId new value for htkUserId
     */
    @Switch(value="If you have not already done so, register a User ID at http://htk.eng.cam.ac.uk/register.shtml",
            compulsory=false, label="htk.eng.cam.ac.uk User ID")
    public HTKLayerManagerInstaller setHtkUserId(String newHtkUserId) { htkUserId = newHtkUserId; return this; }
    
    /** Password for your User ID registered at http://htk.eng.cam.ac.uk/register.shtml */
    protected String htkPassword;
    /** Get password for your User ID registered at http://htk.eng.cam.ac.uk/register.shtml */
    public String getHtkPassword() { return htkPassword; }
    /**
     * Sets password for your User ID registered at http://htk.eng.cam.ac.uk/register.shtml
     * @param newHtkPassword new value for htkPassword
     */
    @Switch(value="Password for your User ID registered at http://htk.eng.cam.ac.uk/register.shtml",
            compulsory=false, label="htk.eng.cam.ac.uk User Password")
    public HTKLayerManagerInstaller setHtkPassword(String newHtkPassword) { htkPassword = newHtkPassword; return this; }
    
    /**
     * Constructor.
     * @param oNewOnzeMiner The LaBB-CAT instance the layer manager is installed into.
     */
    public HTKLayerManagerInstaller(Labbcat oNewOnzeMiner) {
        super(oNewOnzeMiner, "HTK", true);
        
        // if fHtkPath isn't set already
        if (fHtkPath == null) {
            // try to get the installed value for HTKPath
            try {
                // new File(null) throws NullPointerException, so a missing HTKPath parameter is
                // swallowed here and fHtkPath stays null for the next fallback.
                fHtkPath = new File(getLabbcat().getLayerManagerParameter(
                                     "HTK", "HTKPath"));
            } catch (Throwable t) {} // ignore
        } // fHtkPath isn't set already

        // if fHtkPath isn't set already
        if (fHtkPath == null) {
            // try and find it on the path
            File HVitePath = Execution.Which("HVite");
            // HVite is one of the HTK executables, so the folder holding it found on the PATH is
            // taken as the HTK path.
            if (HVitePath != null) {
                fHtkPath = HVitePath.getParentFile(); 
            }
        }
        // if fHtkPath isn't set already
        if (fHtkPath == null) {
            // try /usr/local/bin
            try {
                // This is a fixed guess for a typical Unix install location, used only when HVite
                // is not on the PATH.
                File fHVite = new File("/usr/local/bin/HVite");
                if (fHVite.exists()) {
                    fHtkPath = fHVite.getParentFile(); 
                }
            } catch (Throwable t) {} // ignore
        } // fHtkPath isn't set already
        
        // if fHtkPath hasn't been set, use the default path
        try {
            if (fHtkPath == null) {
                // A missing init parameter also ends up here as a caught exception, leaving
                // fHtkPath null.
                fHtkPath = new File(getLabbcat().getWebAppInitParameter("htkPath"));
            }
        } catch (Throwable t) {} // ignore

        // Building from source is offered only when no HTK path was found by any means above, and
        // only if make is on the PATH.
        if (fHtkPath == null) { // no pre-supplied HTK path
            canCompileSource = Execution.Which("make") != null; // can we compile source?
        }

        // try to get the installed value for the working path:
        try {
            // The stored working folder takes priority; a missing parameter again leaves fHtkWork
            // null through the caught exception.
            fHtkWork = new File(getLabbcat().getLayerManagerParameter(
                                   "HTK", "HTKWork"));
        } catch (Throwable t) {} // ignore

        // if fHtkWork hasn't been set, use the default dir
        if (fHtkWork == null) try {
            fHtkWork = new File(getLabbcat().getWebAppInitParameter("htkWork"));
        } catch (Throwable t) {} // ignore
        
        // if fHtkWork still hasn't been set, make up a path
        if (fHtkWork == null) try {
            // This is the last resort: an htk folder under the transcript base directory.
            fHtkWork = new File(getLabbcat().getTranscriptBaseDir(), "htk");
        } catch (Throwable t) {} // ignore
    }

    /**
     * Creates necessary data files for the layer manager and registers it in the database.
     * @throws Exception
     */
    protected void install() throws Exception {
	
        iPercentComplete = 1;

	// Either a path with a non-empty final name, or both a non-empty user ID and password, must be
	// given, since the password pair is what lets HTK be downloaded and built below.
	if (!((fHtkPath != null && fHtkPath.getName() != null && fHtkPath.getName().length() != 0)
	      || (htkUserId != null && htkUserId.length() != 0
		  && htkPassword != null && htkPassword.length() != 0))) {
	    throw new Exception("You must specify either the HTK Path or the HTK User ID/Password.");
	}// missing HTK config

        // try to copy required config files into HTKWork
        try {
            // Only one folder level is created, so the parent of HTKWork must already exist.
            if (!fHtkWork.exists())
            {
                // if fHtkWork doesn't exist, maybe the parent does
                if (!fHtkWork.getParentFile().exists())
                {
                    throw new Exception("HTKWork '" + fHtkWork.getPath() + "' does not exist on the server");
                } // parent doesn't exist, either
                // create the htk directory
                fHtkWork.mkdir();
            } // fHtkWork doesn't exist

            iPercentComplete = 10;

            // copy files required from HTK scripts folder:
            String[] aFiles = {
                "scripts/config",
                "scripts/configleft",
                "scripts/configright",
                "scripts/config0",
                "scripts/mkphones0.led",
                "scripts/mkphones1.led",
                "scripts/mktri.ded",
                "scripts/mktri.led",
                "scripts/proto",
                "scripts/sil.hed",
                "scripts/tree.hed",
                
                "p2fa/model/11025/config",
                "p2fa/model/11025/hmmdefs",
                "p2fa/model/11025/macros",                
                "p2fa/model/monophones",
                "p2fa/readme.txt"
            };
            
            for (int i = 0; i < aFiles.length; i++)
            {
                setStatus("Unpacking " + aFiles[i]);

                // These names have no leading slash, so they resolve relative to this class's
                // package in the classpath.
                URL urlSource = getClass().getResource(aFiles[i]);
                File fDestination = fHtkWork;
                // Each path element but the last becomes a folder under fHtkWork, created one
                // level at a time. For example, "p2fa/model/11025/config" makes p2fa, then model,
                // then 11025, and finally writes the file config.
                StringTokenizer pathElements = new StringTokenizer(aFiles[i], "/");
                while (pathElements.hasMoreTokens()) {
                    fDestination = new File(fDestination, pathElements.nextToken());
                    if (pathElements.hasMoreTokens()) fDestination.mkdir();
                }

                InputStream isSource = urlSource.openStream();
                // Existing files are overwritten, so every install refreshes the working copies.
                FileOutputStream osDestination = new FileOutputStream(fDestination);
                byte[] aBuffer = new byte[1000];
                // read returns -1 at end of stream; only the iBytesRead bytes actually read are
                // written each time.
                for (int iBytesRead = isSource.read(aBuffer);
                     iBytesRead >= 0;
                     iBytesRead = isSource.read(aBuffer)) {
                    osDestination.write(aBuffer, 0, iBytesRead);
                } // next buffer
                isSource.close();
                osDestination.close();
            } // next file
        } // fHtkWork validated
        catch (Exception x) { // if HTKWork is invalid
            // Any failure in this block, including the missing-parent case, is rethrown under this
            // message with the original text attached.
            throw new Exception("HTKWork '" + fHtkWork.getPath() + "' invalid: " + x.toString());
        }
        
        setStatus("Working Path: " + fHtkWork.getPath());
        getLabbcat().setLayerManagerParameter(
            "HTK", "HTKWork", fHtkWork.getPath());
        
        // if they didn't supply an htk path that exists,
        // and the server can compile the source code
        if ((fHtkPath == null || !fHtkPath.exists()) && canCompileSource) {
            // attempt to download and build HTK
            File htkSourceDirectory = File.createTempFile("htk_", "_src");
            // createTempFile only reserves a unique name as a file, so it is replaced by a folder
            // of the same name.
            htkSourceDirectory.delete();
            htkSourceDirectory.mkdir();
            Execution cmd;
            setStatus("Attempting to download HTK source code...");
            cmd = new Execution()
                .setExe("wget")
                .arg("--user="+htkUserId)
                .arg("--password="+htkPassword)
                .arg("https://htk.eng.cam.ac.uk/ftp/software/HTK-3.4.1.tar.gz")
                .setWorkingDirectory(htkSourceDirectory);
            cmd.run();
            // Output on stderr is only reported as status and never stops the sequence. Whether
            // the build worked is judged later by finding HVite.
            if (cmd.getError().length() > 0) {
                setStatus("stderr: "+cmd.getError());
            }
            setStatus(cmd.getInput().toString());          
            iPercentComplete = 20;
            // Cancellation is checked between steps, so a running command is allowed to finish
            // first.
            if (isCancelling()) throw new Exception("Cancelled");

            setStatus("Extracting HTK source code...");
            cmd = new Execution()
                .setExe("tar")
                .arg("-xzf")
                .arg("HTK-3.4.1.tar.gz")
                .setWorkingDirectory(htkSourceDirectory);
            cmd.run();
            if (cmd.getError().length() > 0) {
                setStatus("stderr: "+cmd.getError());
            }
            setStatus(cmd.getInput().toString());          
            iPercentComplete = 30;
            if (isCancelling()) throw new Exception("Cancelled");

            // The configure and make steps assume the archive unpacks into a folder named htk.
            File htkSrc = new File(htkSourceDirectory, "htk");
            setStatus("HTK source code directory: "+htkSourceDirectory.getPath());
            setStatus("Creating build configuration...");
            cmd = new Execution()
                .setExe(new File(htkSrc, "configure"))
                .arg("--without-x")
                .arg("--disable-hslab")
                .arg("--disable-hlmtools")
                .setWorkingDirectory(htkSrc);
            cmd.run();
            if (cmd.getError().length() > 0) {
                setStatus("stderr: "+cmd.getError());
            }
            setStatus(cmd.getInput().toString());          
            iPercentComplete = 40;
            if (isCancelling()) throw new Exception("Cancelled");

            setStatus("Building HTK...");
            cmd = new Execution()
                .setExe("make")
                .arg("all")
                .setWorkingDirectory(htkSrc);
            cmd.run();
            if (cmd.getError().length() > 0) {
                setStatus("stderr: "+cmd.getError());
            }
            setStatus(cmd.getInput().toString());          
            iPercentComplete = 50;
            if (isCancelling()) throw new Exception("Cancelled");

            setStatus("Installing HTK...");
            cmd = new Execution()
                .setExe("make")
                .arg("install")
                .setWorkingDirectory(htkSrc);
            cmd.run();
            if (cmd.getError().length() > 0) {
                setStatus("stderr: "+cmd.getError());
            }
            setStatus(cmd.getInput().toString());          
            iPercentComplete = 60;
            if (isCancelling()) throw new Exception("Cancelled");
            
            // After make install, HVite is looked up on the PATH again. If it is not found,
            // fHtkPath keeps its earlier value, and the checks below reject a null or missing
            // path.
            File HVitePath = Execution.Which("HVite");
            if (HVitePath != null) {
                setStatus("HVite: "+HVitePath.getPath());
                fHtkPath = HVitePath.getParentFile(); 
                if (fHtkPath != null) {
                    setStatus("Build successful, htkPath: "+fHtkPath.getPath());                    
                } else {
                    setStatus("Sorry, could not build HTK from source code.");
                }
            }
            // The downloaded source is removed once a build attempt has run to this point, whether
            // or not it succeeded.
            IO.RecursivelyDelete(htkSourceDirectory);            
        }

        // ensure we have an htk path
        iPercentComplete = 70;
        if (isCancelling()) throw new Exception("Cancelled");
        // Whether the path was supplied, found, or built, it has to exist before it is stored.
        if (fHtkPath == null) {
            throw new Exception("HTKPath not set");
        }
        if (!fHtkPath.exists()) {
            throw new Exception("HTKPath '"+fHtkPath.getPath()+"' does not exist on the server");
        }// HTKPath does not exist
        
        setStatus("HTK Path: " + fHtkPath.getPath());
        // The path is stored only after it has been validated, so the constructor's first lookup
        // finds it next time.
        getLabbcat().setLayerManagerParameter(
            "HTK", "HTKPath", fHtkPath.getPath());

        // do we need to update existing HTK alignments in the old format?
        iPercentComplete = 80;
        if (isCancelling()) throw new Exception("Cancelled");        
        try {
            // Integer.parseInt throws NumberFormatException on null as well as on non-numeric
            // text. An absent MetaLayer parameter therefore skips this whole upgrade.
            int iMetaLayer = Integer.parseInt(getLabbcat().getLayerManagerParameter("HTK","MetaLayer"));
            setStatus("Upgrading configuration format for Meta layer ("+iMetaLayer+")");
            Properties settings = new Properties();
            settings.setProperty("PronunciationLayerId", getLabbcat().getLayerManagerParameter("HTK", "PronunciationLayer"));
            // The word layer ID is always written as "0".
            settings.setProperty("WordLayerId", "0");
            settings.setProperty("SegmentLayerId", getLabbcat().getLayerManagerParameter("HTK", "PhonemeLayer"));
            settings.setProperty("PauseMarkers", getLabbcat().getLayerManagerParameter("HTK", "PauseMarkers"));
            settings.setProperty("ContextBufferSeconds", getLabbcat().getLayerManagerParameter("HTK", "ContextBufferSeconds"));
            settings.setProperty("CleanupOption", getLabbcat().getLayerManagerParameter("HTK", "CleanupOption"));
            settings.setProperty("AutomaticAlignment", "true");
            
            // The old separate parameters are folded into the Meta layer's extra column as
            // Properties text.
            PreparedStatement sqlUpdateLayer = getConnection().prepareStatement(
                "UPDATE layer SET extra = ? WHERE layer_id = ?");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // With a null comment, store still writes a timestamp comment line before the
            // key=value lines.
            settings.store(out, null);
            sqlUpdateLayer.setString(1, out.toString());
            sqlUpdateLayer.setInt(2, iMetaLayer);
            sqlUpdateLayer.executeUpdate();
            sqlUpdateLayer.close();
            // The old parameters are removed only after the update succeeds. Removing MetaLayer
            // makes later installs skip the upgrade.
            getLabbcat().removeLayerManagerParameter("HTK","CleanupOption");
            getLabbcat().removeLayerManagerParameter("HTK","ContextBufferSeconds");
            getLabbcat().removeLayerManagerParameter("HTK","GeneratePhonemeLayer");
            getLabbcat().removeLayerManagerParameter("HTK","MetaLayer");
            getLabbcat().removeLayerManagerParameter("HTK","MetaLayer");
            getLabbcat().removeLayerManagerParameter("HTK","PhonemeLayer");
            getLabbcat().removeLayerManagerParameter("HTK","PronunciationLayer");
            getLabbcat().removeLayerManagerParameter("HTK","PauseMarkers");
        } catch(NumberFormatException nfe) {} // no Meta layer
            
        // ensure Meta layers have Time Intervals alignment
        iPercentComplete = 90;
        if (isCancelling()) throw new Exception("Cancelled");        
        // Only layers managed by HTK with alignment 0 are changed; the status message below
        // reports value 2 as Time Intervals.
        PreparedStatement sqlUpdateAlignment = getConnection().prepareStatement(
            "UPDATE layer SET alignment = 2 WHERE alignment = 0 AND layer_manager_id = ?");
        sqlUpdateAlignment.setString(1, "HTK");
        int updateCount = sqlUpdateAlignment.executeUpdate();
        if (updateCount > 0) {
            setStatus("Set " + updateCount + " managed layer"+(updateCount==1?"":"s")+" to Time Intervals");
        }
        
        iPercentComplete = 100;
    } // end of install()

    /**
     * Deletes any data files and parameters created for the layer manager.
     * @throws Exception
     */
    public void uninstall() throws Exception {
	setStatus("Removing parameters");        
        // With the stored paths gone, a later constructor falls back to searching for HTK and the
        // working folder again.
        getLabbcat().removeLayerManagerParameter("HTK", "HTKPath");
	getLabbcat().removeLayerManagerParameter("HTK", "HTKWork");
	getLabbcat().removeLayerManagerParameter("HTK", "UseEmuWebApp");
    } // end of uninstall()

} // end of class HTKLayerManagerInstaller
