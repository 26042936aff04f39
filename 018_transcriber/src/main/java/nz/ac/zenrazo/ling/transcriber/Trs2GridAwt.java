/*
 * Provides a Swing front end that reuses Trs2Grid's conversion. It overrides addFile, message,
 * error, setPercentProgress and convertList, so queued files live in a FilenameField and progress
 * and messages appear in the window. main parses the same arguments as the command-line tool and
 * builds and shows the frame. When transcripts were named on the command line, main presses
 * Convert itself, waits for the conversion thread and exits. Pressing Convert runs convertList on
 * a new thread, with the button disabled until it finishes.
 */
package nz.ac.zenrazo.ling.transcriber;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.lang.reflect.Array;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class Trs2GridAwt  extends Trs2Grid
implements ActionListener, WindowListener
{
	/**
	 * Created in main; it must be set before init() runs, since init() lays out components in it.
	 */
	JFrame  frame_;
	JLabel  lblFileName;
	JTextField  txtFileName;

    JButton btnChooseFile;
	FilenameField lstFiles;
	JLabel  lblTextGridFileName;
	JTextField  txtTextGridFileName;

    JButton btnChooseTextGridFile;
	JButton  btnParse;
	
	JTextArea txtStatus;
	Thread    convertThread;

	JProgressBar  pbInput;

	/**
	 * Runs once when the class loads, before any frame is built, so every component uses the
	 * platform look and feel; on failure the default is kept.
	 */
	static
	{
		try
		{
			// Let the platform define Look and Feel instead of using Java defaults.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception  x)
		{
			// On failure the default cross-platform L&F will be used.
			System.err.println("Could not set Look and Feel: " + x.getMessage());
		}
	}
	

	public static void main(String argv[])
	{		
		Trs2GridAwt  awt;
		
		application = awt = new Trs2GridAwt();
		awt.frame_ = new JFrame("Convert transcript to text-grid");
		awt.frame_.addWindowListener(awt);
		boolean  bTrsFound = false;
		
		try
		{
			// A missing icon resource only leaves the default icon, and any failure while loading
			// it is ignored.
			URL image = awt.getClass().getResource("/images/trs2grid.gif");
			if (image != null)
			{
				Toolkit  kit = awt.frame_.getToolkit();
				awt.frame_.setIconImage(kit.createImage(image));	
			}
		}
		catch (Exception  x)
		{
		}

		
		// Because addFile is overridden, transcripts named here go into the on-screen file list
		// rather than straight into the queue.
		for (int i = 0; i < Array.getLength(argv); i++)
		{
			String  sArgument = argv[i];
			if (sArgument.equalsIgnoreCase("-verbose"))
			{
				application.bVerbose       = true;
			}
			else if (sArgument.endsWith(".trs"))
			{
				application.addFile(sArgument);
				bTrsFound = true;
			}
			else
			{
				application.setTextGridFileName(sArgument);
			}
		}

		if (!bTrsFound)
			{
				application.bInteractive = true;
			}

		awt.init();
		Dimension screenSize = awt.frame_.getToolkit().getScreenSize();
		int iWidth = 500;
		int iDepth = 400;
		// Verbose mode needs room for the status text area; otherwise a 100-pixel-high window
		// holds the list, progress bar and button. Centring puts a 500 by 100 window on a 1920 by
		// 1080 screen at left 710, top 490.
		if (!awt.bVerbose)
		{
			iDepth = 100;
		}
		int iTop = (screenSize.height - iDepth)/2;
		int iLeft = (screenSize.width - iWidth)/2;
		awt.frame_.setSize(iWidth, iDepth);
		awt.frame_.setLocation(iLeft, iTop);
		awt.frame_.setVisible(true);
		
		if (bTrsFound)
		{
			// doClick runs actionPerformed on this thread, so convertThread has been started
			// before the wait below. A Thread notifies waiters on itself when it terminates, so
			// the wait ends once conversion finishes and the program exits.
			awt.btnParse.doClick();
			
			try {
				synchronized(awt.convertThread)
				{
					awt.convertThread.wait();
				}
			} catch (Exception ex)
			{
				awt.message(ex.getClass().getName() + ": " + ex.getMessage());
			}

			// trs2grid command-line
			
			awt.exit();
		}
	}
	
	/**
	 * Components are created here but laid out only in init(), which needs frame_.
	 */
	public Trs2GridAwt()
	{
		super();
		lblFileName = new JLabel("Transcript:");
		txtFileName = new JTextField();
		btnChooseFile = new JButton("...");        
        lstFiles = new FilenameField("Files:", ".trs");

		btnParse  = new JButton("Convert");
		
		lblTextGridFileName  = new JLabel("Text Grid:");
		txtTextGridFileName  = new JTextField();
		btnChooseTextGridFile  = new JButton("...");        

		txtStatus = new JTextArea();
		
		pbInput = new JProgressBar();
	}

	public void init()
	{
		frame_.setBackground(Color.lightGray);
		frame_.getContentPane().setLayout(new BorderLayout());		
        
        JPanel panel;
        
        panel = new JPanel(new BorderLayout());
        panel.add(lblFileName, BorderLayout.WEST);
        panel.add(txtFileName, BorderLayout.CENTER);
        panel.add(btnChooseFile, BorderLayout.EAST);
        
        panel = new JPanel(new BorderLayout());
        panel.add(lblTextGridFileName, BorderLayout.WEST);
        panel.add(txtTextGridFileName, BorderLayout.CENTER);
        panel.add(btnChooseTextGridFile, BorderLayout.EAST);
        
        btnChooseFile.addActionListener(this);
        btnChooseTextGridFile.addActionListener(this);
		btnParse.addActionListener(this);
		
        frame_.getContentPane().add(lstFiles, BorderLayout.NORTH);
		// Verbose mode shows the status text area, and otherwise the progress bar with its text
		// painted; message() writes to whichever of the two was chosen.
		if (bVerbose)
		{
			frame_.getContentPane().add(new JScrollPane(txtStatus), BorderLayout.CENTER);
		}
		else
		{
			frame_.getContentPane().add(pbInput, BorderLayout.CENTER);
			pbInput.setStringPainted(true);
		}
		
		frame_.getContentPane().add(btnParse, BorderLayout.SOUTH);
		// Files dropped on the frame or on the status area are handled by lstFiles, which acts as
		// the drop listener.
		new DropTarget(frame_, lstFiles).setActive(true);
		new DropTarget(txtStatus, lstFiles).setActive(true);
			
		// Progress values are percentages, so the bar's maximum is 100.
		pbInput.setMaximum(100);
	}
	
	public void  setPercentProgress(int iPercentProgress)
	{
		// Stores the value, then mirrors it on the progress bar.
		super.setPercentProgress(iPercentProgress);
		pbInput.setValue(getPercentProgress());
	}
	
	public void  addFile(String sFilename)
	{
		// Names go to the visible list; convertList moves them into the queue when conversion
		// starts.
		lstFiles.addFile(sFilename);
	}
	
	public void  message(String sMessage)
	{
		if (bVerbose)
		{
			txtStatus.append(sMessage + "\n");
		}
		else
		{
			pbInput.setString(sMessage);
			System.out.println(sMessage);
		}
	}

	
	public void  error(Throwable  x)
	{
		System.err.println(x.toString());
		// Only interactive runs (those with no .trs argument) show a modal dialog, so runs started
		// with files do not stop on an error.
		if (bInteractive)
			{
				JOptionPane.showConfirmDialog(frame_, x.toString(), "Exception",  
											  JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
			}
	}

	public void  actionPerformed(ActionEvent  ev)
	{		
		if ((ev.getSource() == btnChooseFile) ||
            (ev.getSource() == btnChooseTextGridFile))
        {
			message("choosing file");
			JFileChooser  fc = new JFileChooser();
			File  f = null;
						
			// Both choose buttons share this branch; txtField selects which text field is read and
			// updated.
			JTextField txtField = txtFileName;
			if (ev.getSource() == btnChooseTextGridFile)
			{
				txtField = txtTextGridFileName;
			}
			// The chooser starts in the working directory when the field is empty, and otherwise
			// at the field's current path.
			if (txtField.getText().length() == 0)
			{
				try
				{
					f = new File(System.getProperty("user.dir")); 
				}
				catch (Exception  x)
				{
				}									
			}
			else
			{
				f = new File(txtField.getText());
			}
			fc.setCurrentDirectory(f);
			
			if (fc.showOpenDialog(frame_) == JFileChooser.APPROVE_OPTION)
			{
				message("chose file: " + fc.getSelectedFile().getPath());
				txtField.setText(fc.getSelectedFile().getPath());
				
				// Picking a transcript also fills the grid field with the name derived from it.
				if (txtField == txtFileName)
				{
					txtTextGridFileName.setText(gridFileNameFromTrs(txtFileName.getText()));
				}
			}
			else
			{
				message("Choose file cancelled");
			}			
		}
		else if (ev.getSource() == btnParse)
		{
			message("Parse...");
			try
			{
				// Conversion runs off the event thread, so the window keeps repainting while files
				// are processed.
				convertThread = new Thread(new Runnable()
				{
					public void  run()
					{
						convertList();
						convertThread = null;
					}
				});
				convertThread.start();
				message("Conversion complete");
				
			}
			catch (Exception  x)
			{
				message("CONVERT FAILED: " + x.getClass().getName() + ": " + x.getMessage());
			}
		}
	}


	public void  convertList()
	{
	   // The button stays disabled while the list is processed, so a second click cannot start an
	   // overlapping run; the on-screen list is cleared only after every file has been tried.
	   btnParse.setEnabled(false);	
	   getFiles().addAll(lstFiles.getFilenames());
	   super.convertList();
       lstFiles.removeAllFiles();
	   btnParse.setEnabled(true);
	}

	
	public void windowActivated(WindowEvent  ev){}
	public void windowClosed(WindowEvent  ev){}
	/**
	 * Closing the window ends the whole program, even during a conversion.
	 */
	public void windowClosing(WindowEvent  ev){exit();}
	public void windowDeactivated(WindowEvent  ev){}
	public void windowDeiconified(WindowEvent  ev){}
	public void windowIconified(WindowEvent  ev){}
	public void windowOpened(WindowEvent  ev){}

	/** exits the program */
	public boolean exit()
	{
		// System.exit does not return, so the return value is never delivered.
		System.exit(0);
		return true; // we should never get here
	}
	
    
}
