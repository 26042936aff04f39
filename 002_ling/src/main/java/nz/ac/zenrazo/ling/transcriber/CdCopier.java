/*
 * A Swing applet, also runnable as a standalone window, that copies selected .wav files into a
 * per-corpus, per-family folder tree and can convert them to mono 22 kHz on the way. The user
 * picks files and a CD name, then a lookup queries the transcript database and fills the combo box
 * with FilePath entries; if nothing matches, the combo becomes editable so the user can type a
 * path. Copying runs on a worker thread that renames each file, writes it directly or by way of a
 * backup copy, and may update the matching transcript row. The copyThread field is both the worker
 * handle and the cancel flag that the copy loops poll. Status text and errors go to the shared
 * text area.
 */
package nz.ac.zenrazo.ling.transcriber;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

import nz.ac.zenrazo.ling.Mono22kHzConverter;

//==========================================================
public class CdCopier
    extends JApplet
    implements ActionListener, WindowListener
//==========================================================
{
    /**
     * Runs when the class is loaded, before any of the instance-field components exist, so every
     * widget is created under the system look and feel; a failure only logs and keeps the default.
     */
    static
    {
	try
	{
	    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	}
	catch (Exception e)
	{
	    System.err.println("Could not set Look and Feel: " + e.getMessage());
	}
    }
    /**
     * Builds the frame, applies the key=value arguments to the settings fields, and only then
     * calls init, so the database connection that init opens uses any values given on the command
     * line.
     */
    public static void main (String[] args) 
    {
	CdCopier transcriber = new CdCopier();
	transcriber.frame_ = new JFrame("CD Copier");
	transcriber.frame_.addWindowListener(transcriber);
	Toolkit toolkit = transcriber.frame_.getToolkit();
	
	try
	{
	    URL iconUrl = transcriber.getClass().getResource("/images/cdcopier.png");

	    if (iconUrl != null)
		transcriber.frame_.setIconImage(toolkit.createImage(iconUrl));
	}
	catch (Exception e)
	{}
	
	// Process the command line parameters
	for (int c_block=0; c_block<Array.getLength(args); c_block++)
	{
	    // Each argument has the form key=value, matched without regard to case; unknown keys are
	    // ignored without a message.
	    String arg = args[c_block];

	    try
	    {
		// Splitting on '=' means a value that itself holds '=' is cut at that character, e.g.
		// "dbconnectstring=a?x=1" yields only "a?x".
		StringTokenizer tokens = new StringTokenizer(arg, "=");

		String command = tokens.nextToken();
		// An argument with no value makes this nextToken throw NoSuchElementException, which the
		// catch below reports while the loop goes on to the next argument.
		String argument = tokens.nextToken();

		if (command.equalsIgnoreCase("destinationpath"))
		{
		    transcriber.txtDestinationPath.setText(argument);
		}
		else if (command.equalsIgnoreCase("backuppath"))
		{
		    transcriber.txtBackupPath.setText(argument);
		}
		else if (command.equalsIgnoreCase("dbdriver"))
		{
		    transcriber.txtDbDriver.setText(argument);
		}
		else if (command.equalsIgnoreCase("dbconnectstring"))
		{
		    transcriber.txtDbConnectString.setText(argument);
		}
		else if (command.equalsIgnoreCase("dbuser"))
		{
		    transcriber.txtDbUser.setText(argument);
		}
		else if (command.equalsIgnoreCase("dbpassword"))
		{
		    transcriber.txtDbPassword.setText(argument);
		}
	    }
	    catch (Exception e)
	    {
		System.err.println("Malformed Argument: " + arg);
		System.err.println(e.getClass().getName() + ": " + e.getMessage());
	    }
	}
	
	transcriber.init();
	transcriber.start();

	// Centres a fixed 500x400 window; on a 1024x768 screen locX = (1024-500)/2 = 262 and locY =
	// (768-400)/2 = 184.
	Dimension screenSize = toolkit.getScreenSize();
	int sizeX = 500;
	int sizeY = 400;
	int locY = (screenSize.height - sizeY)/2;
	int locX = (screenSize.width - sizeX)/2;

	transcriber.frame_.getContentPane().add("Center", transcriber);
	transcriber.frame_.setSize(sizeX,sizeY);
	transcriber.frame_.setLocation(locX, locY);

	transcriber.frame_.setVisible(true);
    }
    //----------------------------------------------------------
    JFrame frame_;
    /**
     * Log shown in the centre of the window; message and error append to it from both the UI and
     * worker threads.
     */
    JTextArea txtStatus = new JTextArea();
    JTextField txtDestinationPath = new JTextField("D:\\jakarta-tomcat-5.0.28\\webapps\\transcript\\files");
    JTextField txtBackupPath = new JTextField("D:\\jakarta-tomcat-5.0.28\\webapps\\transcript\\backup");
    JTextField txtDbDriver = new JTextField("org.gjt.mm.mysql.Driver");
    JTextField txtDbConnectString = new JTextField("jdbc:mysql://localhost/transcript");
    JTextField txtDbUser = new JTextField("transcript");
    JTextField txtDbPassword = new JTextField("db_password");
    Connection connection;
    /**
     * File chooser field limited to .wav; getFilenames supplies the Vector that the lookup and
     * copy code read.
     */
    FilenameField txtWavFiles = new FilenameField("Files to copy", ".wav", true);
    JLabel lblCdName = new JLabel("CD Name");
    JTextField txtCdName = new JTextField("");
    JButton btnLookupCd = new JButton("Lookup CD");
    JLabel lblFamily = new JLabel("Destination Path");
    JComboBox cboFamily = new JComboBox();
    JCheckBox chkConvert = new JCheckBox("Convert to mono/22kHz", true);
    JButton btnCopy = new JButton("Copy Files");
    JProgressBar pbFile = new JProgressBar();
    JProgressBar pbOverall = new JProgressBar();
    /**
     * Null when no copy is running or when a cancel has been requested; the copy loops in copyMain
     * and copyFile stop as soon as they see null.
     */
    Thread copyThread;
    //----------------------------------------------------------
    public void init()
    //----------------------------------------------------------
    {
	setBackground(Color.lightGray);
	getContentPane().setLayout(new BorderLayout());
	getContentPane().add(new JScrollPane(txtStatus), "Center");
	// Four rows at the top: file list, CD name with lookup button, destination combo, and convert
	// option with copy button.
	JPanel panel = new JPanel(new GridLayout(4,1));
	panel.add(txtWavFiles);
	JPanel p = new JPanel(new BorderLayout());
	p.add(lblCdName, "West");
	p.add(txtCdName, "Center");
	p.add(btnLookupCd, "East");
	btnLookupCd.addActionListener(this);
	// Associate Enter key with the lookup CD button
	txtCdName.addKeyListener(new KeyAdapter()
				 {
				     // Enter in the CD name field behaves like pressing Lookup CD.
				     public void keyReleased(KeyEvent e)
				     {
					 if (e.getKeyCode() == KeyEvent.VK_ENTER)
					     btnLookupCd.doClick();
				     }
				 });

	panel.add(p);
	p = new JPanel(new BorderLayout());
	p.add(lblFamily, "West");
	p.add(cboFamily, "Center");
	panel.add(p);
	p = new JPanel(new BorderLayout());
	p.add(chkConvert, "West");
	p.add(btnCopy, "Center");
	panel.add(p);
	btnCopy.addActionListener(this);
	getContentPane().add(panel, "North");
	JPanel panel2 = new JPanel(new GridLayout(2,1));
	panel2.add(pbFile);
	panel2.add(pbOverall);
	pbFile.setStringPainted(true);
	pbFile.setString("");
	pbOverall.setStringPainted(true);
	pbOverall.setString("");
	getContentPane().add(panel2, "South");
	// Connects at start-up using whatever the settings fields hold by now; a failure is reported
	// and leaves connection null.
	ConnectToDb();
    }
    //----------------------------------------------------------
    public boolean ConnectToDb()
    //----------------------------------------------------------
    {
	try
	{
	    message("connecting to db...");
	    // Loading the driver class by name lets it register with DriverManager before
	    // getConnection is asked for the URL.
	    Class.forName(txtDbDriver.getText()).newInstance();
	    connection = DriverManager.getConnection(txtDbConnectString.getText(), txtDbUser.getText(), txtDbPassword.getText());
	    message("connected");    
	}
	catch (Exception e)
	{
	    error(e);
	    return false;
	}

	return true;
    }
    //----------------------------------------------------------
    // Attempt to determine which family the selected file(s) belong to
    private void lookupCd()
    //----------------------------------------------------------
    {
	try
	{
	    message("Looking up CD");

	    // Look for the files with their old names
	    String cdName = "%"+txtCdName.getText().replaceAll(" ", "%");

	    // Each path is "file:" plus the full path without its four-character extension, so it can
	    // be compared with the stored audio_location and audio_filename joined together.
	    Vector filePaths = filePathList();
	    
	    // The IN list gets one marker per selected file, so the statement text changes with the
	    // file count while every value is still bound as a parameter.
	    String sql = "SELECT DISTINCT transcript_family.family_id, transcript_family.name, corpus_name " +
		"FROM transcript " +
		"INNER JOIN transcript_family ON transcript_family.family_id = transcript.family_id " +
		"WHERE audio_prompt LIKE ? AND " +
		"concat(audio_location, audio_filename) IN (" + placeholders(filePaths.size()) + ")";

	    PreparedStatement statement = connection.prepareStatement(sql);

	    // Spaces become wildcards and a leading % is added, so "CD 12" gives "%CD%12": the prompt
	    // must contain "CD" and end with "12".
	    statement.setString(1, cdName);

	    // Parameter 1 is the CD pattern, so file paths fill positions 2 through size+1.
	    for (int c_path = 0; c_path < filePaths.size(); c_path++)
		statement.setString(c_path + 2, (String)filePaths.elementAt(c_path));

	    ResultSet results = statement.executeQuery();

	    // Earlier results are cleared so the combo shows only families found by this lookup.
	    cboFamily.removeAllItems();

	    while (results.next())
	    {
		FilePath fPath = new FilePath(results.getString("corpus_name"), results.getString("name"), results.getInt("family_id"));

		cboFamily.addItem(fPath);
	    }
	    
	    results.close();

	    // If couldn't find family from audio prompt/location and no CD name
	    // was given, try to match on the file names
	    if (cboFamily.getItemCount() == 0)
	    {
		// The file-name fallback is used only when the CD name is empty; when a name was given and
		// nothing matched, the combo goes straight to manual entry.
		if (txtCdName.getText().length() == 0)
		{
		    message("No CD number specified - matching on audio file.");

		    Vector fileNames = fileNameList();

		    sql = "SELECT DISTINCT transcript_family.family_id, transcript_family.name, corpus_name " +
			"FROM transcript " +
			"INNER JOIN transcript_family ON transcript_family.family_id = transcript.family_id " +
			"WHERE audio_filename IN (" + placeholders(fileNames.size()) + ")";

		    PreparedStatement nameStatement = connection.prepareStatement(sql);

		    for (int c_name = 0; c_name < fileNames.size(); c_name++)
			nameStatement.setString(c_name + 1, (String)fileNames.elementAt(c_name));

		    results = nameStatement.executeQuery();
		    cboFamily.removeAllItems();
		
		    while (results.next())
		    {
			FilePath fPath = new FilePath(results.getString("corpus_name"), results.getString("name"), results.getInt("family_id"));
		    
			cboFamily.addItem(fPath);
		    }
		}
	    }
	    
	    // If family was still not found, allow user to enter one
	    if (cboFamily.getItemCount() == 0)
	    {
		// An editable combo returns typed text as a String, which is how copyMain tells a manual
		// location apart from a FilePath; the placeholder text is rejected by copyFiles, so the
		// user must replace it.
		cboFamily.setEditable(true);
		cboFamily.addItem("corpus\\family");
	    }
	    else
	    {
		cboFamily.setEditable(false);
	    }
	    
	    // The completion message below is logged even when the lookup threw and was reported.
	    cboFamily.requestFocus();
	}
	catch (Exception e)
	{
	    error(e);
	}

	message("CD lookup complete.");
    }
    //----------------------------------------------------------
    // Build a comma separated list of SQL parameter markers
    private String placeholders(int count)
    //----------------------------------------------------------
    {
	// Yields "?, ?, ?" for a count of 3 and an empty string for 0.
	StringBuffer result = new StringBuffer();

	for (int c_marker = 0; c_marker < count; c_marker++)
	{
	    if (c_marker > 0)
		result.append(", ");

	    result.append("?");
	}

	return result.toString();
    }
    //----------------------------------------------------------
    private Vector filePathList()
    //----------------------------------------------------------
    {
	Vector result = new Vector();

	try
	{
	    // use the enumeration class to read the strings contained in the Vector
	    Enumeration files = txtWavFiles.getFilenames().elements();

	    while (files.hasMoreElements())
	    {
		// Each entry is turned into a File so getPath gives the platform form of the path.
		File fCurrent = new File(files.nextElement().toString());

		String fCurrentPath = "file:" + fCurrent.getPath();

		// Drops the last four characters, taking every name to end in a four-character extension
		// such as ".wav".
		fCurrentPath = fCurrentPath.substring(0, fCurrentPath.length()-4);

		result.addElement(fCurrentPath);
	    }
	}
	catch (Exception e)
	{
	    error(e);
	}

	return result;
    }
    //----------------------------------------------------------
    private Vector fileNameList()
    //----------------------------------------------------------
    {
	Vector result = new Vector();

	try
	{
	    // use the enumeration class to read the strings contained in the Vector
	    Enumeration files = txtWavFiles.getFilenames().elements();

	    while (files.hasMoreElements())
	    {
		File fCurrent = new File(files.nextElement().toString());

		// Only the bare name without folders is kept, matching the audio_filename column; e.g.
		// "C:\cd\track1.wav" gives "track1".
		String fCurrentName = fCurrent.getName();
		fCurrentName = fCurrentName.substring(0, fCurrentName.length()-4);

		result.addElement(fCurrentName);
	    }
	}
	catch (Exception e)
	{
	    error(e);
	}

	return result;
    }
    //----------------------------------------------------------
    // Copy the files in a separate thread
    private void copyFiles()
    //----------------------------------------------------------
    {
	// A second press while a copy runs lands in the else branch, because the button reads "Cancel"
	// and copyThread is set.
	if (copyThread == null && !btnCopy.getText().equals("Cancel"))
	{
	    // Check that the user entered some files to create
	    if (txtWavFiles.getFilenames().size() == 0)
	    {
		// Files and a real destination are checked here on the UI thread, before any worker
		// starts.
		error("Please select some files to copy");
		txtWavFiles.requestFocus();
	    }
	    // Check that the user entered a location
	    else if (cboFamily.getSelectedItem() == null || cboFamily.getSelectedItem().toString().trim().length() == 0 || cboFamily.getSelectedItem().toString().trim().equals("corpus\\family"))
	    {
		error("Please enter a location");
		cboFamily.requestFocus();
	    }
	    else
	    {
		try
		{
		    message("starting copy thread");

		    // The worker disables the controls, copies, clears copyThread so a later press can
		    // start a new copy, then restores the controls.
		    copyThread = new Thread(new Runnable()
					    {
						public void run()
						{
						    threadRunning();
						    copyMain();
						    copyThread = null;
						    threadStopped();
						}
					    });

		    copyThread.start();
		    
		    message("started...");
		}
		catch (Throwable t)
		{
		    error(t.getClass().getName() + " " + t.getMessage());
		}
	    }
	}
	else
	{
	    // Signal thread to cancel - it will notice when it next loops
	    copyThread = null;
	    // Clearing copyThread is the only cancel signal; a file part-way through a copyFile is
	    // stopped at its next buffer and deleted.
	    message("Cancelling - please wait...");
	}
    }
    //----------------------------------------------------------
    // Disable controls during copy
    private void threadRunning()
    //----------------------------------------------------------
    {
	// The button label is part of the running-state check in copyFiles, so it must read "Cancel"
	// while the worker runs.
	btnCopy.setText("Cancel");
	txtWavFiles.setEnabled(false);
	txtCdName.setEnabled(false);
	btnLookupCd.setEnabled(false);
	cboFamily.setEnabled(false);
    }
    //----------------------------------------------------------
    // Re-enable the controls when copying is finished
    private void threadStopped()
    //----------------------------------------------------------
    {
	// The button goes back to its idle label so copyFiles treats the next press as a new copy.
	btnCopy.setText("Copy Files");
	pbOverall.setString("Finished");
	txtWavFiles.setEnabled(true);
	txtCdName.setEnabled(true);
	btnLookupCd.setEnabled(true);
	cboFamily.setEnabled(true);
    }
    //----------------------------------------------------------
    // Do the file copying
    public void copyMain()
    //----------------------------------------------------------
    {
	// Runs on the worker thread; any exception ends the loop over files and is reported once by
	// the outer catch.
	message("copying...");
	
	try
	{
	    Vector fileList = txtWavFiles.getFilenames();
	    Enumeration files = fileList.elements();

	    // The overall bar counts files, advancing one step per file handled.
	    pbOverall.setMaximum(fileList.size());
	    pbOverall.setValue(0);
	    pbOverall.setString("Overall");

	    // Looks up the transcript whose prompt matches the CD pattern, in the chosen family, with
	    // the file's name minus its extension.
	    String sql = "SELECT transcript_id FROM transcript WHERE audio_prompt LIKE ? AND family_id = ? AND audio_filename = ?";
	    PreparedStatement statement = connection.prepareStatement(sql);
	    // After a copy the matched row's prompt and location are blanked and its audio_filename is
	    // set to the new name.
	    PreparedStatement parentStatement = connection.prepareStatement("UPDATE transcript SET audio_prompt = '', audio_location = '', audio_filename = ? WHERE transcript_id = ?");

	    File destDir = new File(txtDestinationPath.getText());
	    File backupDir = new File(txtBackupPath.getText());

	    // Set the backup dir to null if it's not valid
	    if (!backupDir.exists())
	    {
		// A missing backup folder turns backup off; the error is shown only when a path was typed,
		// so an empty field quietly means no backup.
		if (txtBackupPath.getText().length() > 0)
		    error("The backup location \"" + backupDir.getPath() + "\" is invalid.  " + "Backup copies will not be created.");

		backupDir = null;
	    }
	    
	    Object item = cboFamily.getSelectedItem();

	    // A FilePath comes from a database lookup and allows a transcript update; anything else is
	    // text the user typed.
	    if (item instanceof FilePath)
	    {
		FilePath fPath = (FilePath)item;


		// Copy each file
		while (files.hasMoreElements() && copyThread != null)
		{
		    // The file bar is labelled with the current file; copyFile or the converter then
		    // drives its value.
		    File wavFile = new File(files.nextElement().toString());
		    pbFile.setString(wavFile.getName());
		    
		    // mkdir makes only one level, so corpus, family, then wav and doc must be created in
		    // this order; folders that already exist are left as they are.
		    File corpusDir = new File(destDir, fPath.corpusName);
		    File familyDir = new File(corpusDir, fPath.familyName);
		    File wavDir = new File(familyDir, "wav");
		    File docDir = new File(familyDir, "doc");

		    corpusDir.mkdir();
		    familyDir.mkdir();
		    wavDir.mkdir();
		    docDir.mkdir();

		    // Parameters are rebound for each file so one prepared statement serves the whole
		    // loop.
		    statement.setString(1, "%"+txtCdName.getText().replaceAll(" ", "%"));
		    statement.setInt(2, fPath.familyId);
		    statement.setString(3, wavFile.getName().substring(0, wavFile.getName().length()-4));

		    ResultSet results = statement.executeQuery();
					
		    // Default name comes from the family folder, e.g. "track 3.wav" in family "XX001"
		    // gives "XX001-03.wav", and its extension is then cut off here.
		    String newName = newFileName(wavFile.getName(), familyDir.getName());
		    newName = newName.substring(0, newName.length()-4);
		    String extension = wavFile.getName().substring(wavFile.getName().length()-4);

		    String rowId = null;

		    // When a transcript row matches, the name is derived from its transcript_id instead,
		    // dropping its last four characters.
		    if (results.next())
		    {
			rowId = results.getString("transcript_id");
			newName = rowId.substring(0, rowId.length()-4);

			results.close();
		    }

		    // The original extension is added back to whichever base name was chosen.
		    File destFile = new File(wavDir, newName + extension);

		    // If no backup location specified...
		    if (backupDir == null)
		    {
			// Convert file..
			if (chkConvert.isSelected())
			{
			    Mono22kHzConverter converter = new Mono22kHzConverter();
			    converter.setProgressBar(pbFile);
			    converter.convert(wavFile, destFile);

			    if (converter.lastException != null)
				throw converter.lastException;
			}
			// ... or copy the file
			else
			{
			    copyFile(wavFile, destFile);
			}
		    }
		    // ... otherwise create a backup copy
		    else
		    {
			// The backup tree mirrors the destination's corpus, family and wav levels, without a
			// doc folder.
			File backupCorpusDir = new File(backupDir, fPath.corpusName);
			File backupFamilyDir = new File(backupCorpusDir, fPath.familyName);
			File backupWavDir = new File(backupFamilyDir, "wav");

			backupCorpusDir.mkdir();
			backupFamilyDir.mkdir();
			backupWavDir.mkdir();

			File backupFile = new File(backupWavDir, newName + extension);

			if (chkConvert.isSelected())
			{
			    Mono22kHzConverter converter = new Mono22kHzConverter();
			    converter.setProgressBar(pbFile);
			    converter.convert(wavFile, backupFile);
			}
			else
			{
			    copyFile(wavFile, backupFile);
			}

			// The destination receives a copy of the backup file, so both hold the same converted
			// or raw data.
			copyFile(backupFile, destFile);
		    }

		    // The transcript update below happens only when a row matched, the copy was not
		    // cancelled and the destination file exists.
		    pbOverall.setValue(pbOverall.getValue()+1);

		    // If the user didn't cancel the copy and the file is in place - update the transcript's audio file name
		    if (rowId != null && copyThread != null && destFile.exists())
		    {
			message("Updating: " + rowId);

			parentStatement.setString(1, newName);
			parentStatement.setString(2, rowId);
			parentStatement.executeUpdate();
		    }
		}

		// If the user didn't cancel the copy
		if (copyThread != null)
		{
		    // The family just used is removed, so the combo keeps only the other candidate
		    // locations.
		    cboFamily.removeItem(cboFamily.getSelectedItem());

		    // The file list is kept only when other families remain and the user chooses Yes to
		    // copy to another location.
		    if (cboFamily.getItemCount() == 0 || JOptionPane.showConfirmDialog(this, "Would you like to copy these files to another location?", "Copy Complete", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
		    {
			txtWavFiles.removeAllFiles();
			cboFamily.removeAllItems();
			cboFamily.requestFocus();
		    }
		}
	    }
	    // If user manually entered location
	    else
	    {
		// Reaching this branch means the selected item is a String, since lookups add only
		// FilePath entries or the placeholder text.
		String location = (String)item;
		message("Manual path: " + location);

		// Copy each file
		while (files.hasMoreElements() && copyThread != null)
		{
		    File wavFile = new File(files.nextElement().toString());
		    message("File: " + wavFile.getPath());
		    
		    // The typed location is split on the platform separator and each part becomes a
		    // folder, e.g. "corpusA\family7" on Windows gives dest\corpusA\family7\wav.
		    StringTokenizer tok = new StringTokenizer(location, File.separator);
		    File dir = destDir;
		    // The backup path follows the same folder steps in step with the destination, staying
		    // null when backup is off.
		    File backupWavFileTmpDir = backupDir;

		    // Create the destination directory hierarchy
		    while (tok.hasMoreTokens())
		    {
			String subDir = tok.nextToken();

			dir = new File(dir, subDir);
			dir.mkdir();
			
			if (backupWavFileTmpDir != null)
			{
			    backupWavFileTmpDir = new File(backupWavFileTmpDir, subDir);
			    backupWavFileTmpDir.mkdir();
			}
		    }

		    // Create destination wav and doc dirs
		    // First wav dir
		    File destWavDir = new File(dir, "wav");
		    destWavDir.mkdir();

		    // Now backup wav dir (if applicable)
		    if (backupWavFileTmpDir != null)
		    {
			backupWavFileTmpDir = new File(backupWavFileTmpDir, "wav");
			backupWavFileTmpDir.mkdir();
		    }

		    // Then doc dir
		    File docDir = new File(dir, "doc");
		    // New names here use the last typed folder as their base and keep the extension; no
		    // transcript row is updated in this branch.
		    docDir.mkdir();

		    // Determine the new filename
		    String newName = newFileName(wavFile.getName(), dir.getName());

		    // Destination file with a name derived from the destination directory name
		    File destFile = new File(destWavDir, newName);

		    // If no backup location specified...
		    if (backupWavFileTmpDir == null)
		    {
			// Without backup the file is converted or copied straight into the destination wav
			// folder.
			message("No backup");

			// Convert file
			if (chkConvert.isSelected())
			{
			    Mono22kHzConverter converter = new Mono22kHzConverter();
			    converter.setProgressBar(pbFile);
			    converter.convert(wavFile, destFile);

			    if (converter.lastException != null)
				throw converter.lastException;
			}
			// ... or copy the file
			else
			{
			    copyFile(wavFile, destFile);
			}
		    }
		    // ... otherwise create a backup copy
		    else
		    {
			// The backup copy is written first, then copied on to the destination.
			File backupWavFileTmpFile = new File(backupWavFileTmpDir, newName);
			message("Backup file: " + backupWavFileTmpFile.getPath());

			// Convert file
			if (chkConvert.isSelected())
			{
			    message("Converting file");
			    Mono22kHzConverter converter = new Mono22kHzConverter();

			    converter.txtStatus = txtStatus;
			    converter.setProgressBar(pbFile);
			    converter.convert(wavFile, backupWavFileTmpFile);

			    // The converter's lastException is checked here too. Throwing it aborts the
			    // remaining files through the outer catch.
			    if (converter.lastException != null)
				throw converter.lastException;
			    
			    message("Converted " + wavFile.toURL() + " -> " + backupWavFileTmpFile.toURL());
			}
			// or copy the file
			else
			{
			    copyFile(wavFile, backupWavFileTmpFile);
			    message("Copied " + wavFile.getPath() + " -> " + backupWavFileTmpFile.getPath());
			}
			
			// Copy backup file to destination location
			message("Copying " + backupWavFileTmpFile.getPath() + " -> " + destFile.getPath());
			copyFile(backupWavFileTmpFile, destFile);
		    }
		    pbOverall.setValue(pbOverall.getValue()+1);
		}
		
		// The file list and combo are cleared after the loop, whether or not the copy was
		// cancelled.
		txtWavFiles.removeAllFiles();
		cboFamily.removeAllItems();
		cboFamily.requestFocus();
	    }
	}
	catch (Exception e)
	{
	    error(e);
	}
    }
    //----------------------------------------------------------    
    // Given a filename and a new base part of the file name, return the file name
    // with the suffix number extracted and appended to the new base part of the file
    // name.  e.g. "My test file 1.wav" with a base part of "XX001" would yield "XX001-01.wav"
    private String newFileName(String fileName, String baseName)
    //----------------------------------------------------------    
    {
	// The last four characters are taken as the extension and are kept as they are in the result.
	String extension = fileName.substring(fileName.length()-4);

	int numStart, index = fileName.length();

	// Scans back from the end past non-digits; for "Take 12.wav" this stops at index 7, just after
	// the "2".
	for (; index > 0 && !Character.isDigit(fileName.charAt(index-1)); index--);

	numStart = index;

	// Then scans back over the digit run, stopping at index 5 for "Take 12.wav", so the number is
	// "12".
	for (; index > 0 && Character.isDigit(fileName.charAt(index-1)); index--);

	// When the name has no digits, numStart is 0 and the sequence number comes out empty, so
	// e.g. "a.wav" with base "XX001" yields "XX001-.wav".
	if (numStart == 0)
	    index = 0;

	String oldSequenceNumber = fileName.substring(index, numStart);

	// Single digits are padded to two, so "1" becomes "01"; longer numbers stay unchanged, e.g.
	// "123".
	if (oldSequenceNumber.length() == 1)
	    oldSequenceNumber = "0" + oldSequenceNumber;
	
	return baseName + "-" + oldSequenceNumber + extension;
    }
    //----------------------------------------------------------    
    private void copyFile(File source, File destination)
    //----------------------------------------------------------    
    {
	try
	{
	    pbFile.setString(source.getName());
	    // The file bar's maximum is the source size in bytes, and each chunk written adds its byte
	    // count.
	    pbFile.setMaximum((int)source.length());
	    pbFile.setValue(0);

	    // An existing destination is never overwritten; the file is counted as done and skipped.
	    if (destination.exists())
	    {
		message("File already exists - skipping: " + destination.getPath());

		pbFile.setValue(pbFile.getMaximum());
	    }
	    else
	    {
		message("copy: " + source.getPath() + " -> " + destination.getPath());
		
		byte[] buffer = new byte[4096];

		FileOutputStream outStream = new FileOutputStream(destination);
		FileInputStream inStream = new FileInputStream(source);

		// Copies in 4096-byte chunks until read returns -1 at end of file or a cancel clears
		// copyThread.
		for (int c_bytes = inStream.read(buffer); c_bytes >= 0 && copyThread != null; c_bytes = inStream.read(buffer))
		{
		    pbFile.setValue(pbFile.getValue()+c_bytes);
		    outStream.write(buffer, 0, c_bytes);
		}
		
		inStream.close();
		outStream.close();

		// If copy was stopped before completion, delete the incomplete file
		// created by FileOutputStream
		if (copyThread == null)
		{
		    // Cancel is checked after the streams are closed, so the partial file can be deleted.
		    message("Cancelled during copy - deleting incomplete file: " + destination.getPath());
		    destination.delete();
		}
	    }
	}
	catch (Exception e)
	{
	    error(e);
	    // Any failure removes whatever part of the destination was written.
	    destination.delete();
	}
    }
    //----------------------------------------------------------
    public void actionPerformed(ActionEvent ae) 
    //----------------------------------------------------------
    {
	try
	{
	    // Both buttons share this listener and are told apart by the event source.
	    if (ae.getSource() == btnLookupCd)
	    {
		lookupCd();
	    }
	    else if (ae.getSource() == btnCopy)
	    {
		copyFiles();
	    }
	}
	catch (Exception e)
	{
	    error(e);
	}
    }
    //----------------------------------------------------------
    public void message(String message)
    //----------------------------------------------------------
    {
	// Moving the selection start to the end of the text keeps the newest line in view.
	txtStatus.append(message + "\n");
	txtStatus.setSelectionStart(txtStatus.getText().length());
    }
    //----------------------------------------------------------
    public void error(String message)
    //----------------------------------------------------------
    {
	txtStatus.append("ERROR: " + message + "\n");
	txtStatus.setSelectionStart(txtStatus.getText().length());

	// Besides logging, each error opens a modal dialog that must be dismissed.
	JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
    }
    //----------------------------------------------------------
    public void error(Exception e)
    //----------------------------------------------------------
    {
	// Formats as class name, a colon, then the message, which may read "null" when the exception
	// has none.
	String message = e.getClass().getName() + ": " + e.getMessage();
	error(message);
    }
    //----------------------------------------------------------
    private class FilePath
    //----------------------------------------------------------
    {
	/**
	 * Fields are read directly by copyMain to build the corpus and family folders and to bind
	 * family_id.
	 */
	public String corpusName;
	public String familyName;
	public int familyId;
	//----------------------------------------------------------
	public FilePath(String corpusName, String familyName, int familyId)
	//----------------------------------------------------------
	{
	    this.corpusName = corpusName;
	    this.familyName = familyName;
	    this.familyId = familyId;
	}
	//----------------------------------------------------------
	public String toString()
	//----------------------------------------------------------
	{
	    // Shown in the combo box as corpus and family joined by the platform separator, e.g. "A\B"
	    // on Windows.
	    return corpusName + File.separator + familyName;
	}
    }
    //----------------------------------------------------------
    // Window listener events
    //----------------------------------------------------------
    public void windowClosing (WindowEvent e) 
    {
	// Closing the window ends the whole process through System.exit.
	exit();
    }
    public void windowActivated(WindowEvent e) { }
    public void windowClosed (WindowEvent e)  { }
    public void windowDeactivated (WindowEvent e)  { }
    public void windowDeiconified (WindowEvent e)  { }
    public void windowIconified (WindowEvent e) { }
    public void windowOpened (WindowEvent e) { }
    
    //----------------------------------------------------------
    // Exit the application
    public boolean exit()
    //----------------------------------------------------------
    {
	System.exit (0);
	
	return true;
    }
}
