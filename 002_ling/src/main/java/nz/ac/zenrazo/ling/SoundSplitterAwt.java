/*
 * Provides a Swing window for cutting a time range out of one or more sound files, reusing the
 * splitting logic and argument handling it inherits. main creates the frame once, lets
 * processArguments apply the command line, builds the controls with init and loads any named files
 * into the list. Pressing Split starts a background thread that walks the listed files, reads the
 * From and To fields, picks an output file and calls split for each. message, warning and
 * setPercentProgress copy status into the widgets before passing it to the superclass. In
 * non-verbose runs with a file and both times given, main clicks Split itself and exits once that
 * thread ends.
 */
package nz.ac.zenrazo.ling;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * <p>Extracts a sample from an audio file.</p>
 */
@UtilityDescription(value = "Extracts a sample from an audio file.", arguments = "[inputFile1.wav [inputFile2.wav...]]")
public class SoundSplitterAwt extends SoundSplitter
  implements ActionListener, WindowListener {
  /**
   * Assigned in main before init runs; init, the icon and the screen placement all work on this
   * frame.
   */
  protected JFrame frame_;

  static {
    // Runs when the class loads, before any component below is built, so every widget takes the
    // system look; a failure only logs and keeps the default look.
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception exception) {
      System.err.println("Could not set Look and Feel: " + exception.getMessage());
    }
  }

  protected static SoundSplitterAwt awtApplication;

  public static void main(String args[]) {
    // Reuses an already registered application if there is one; otherwise a new instance is made,
    // registered as the shared application and given its frame and icon.
    awtApplication = (SoundSplitterAwt)application;

    if (awtApplication == null) {
      awtApplication = new SoundSplitterAwt();
      application = awtApplication;
      awtApplication.frame_ = new JFrame("Sound splitter");

      awtApplication.frame_.addWindowListener(awtApplication);

      Toolkit tk = awtApplication.frame_.getToolkit();

      try {
        // The icon is optional: a missing resource leaves the default icon, and any error is
        // ignored.
        URL url = awtApplication.getClass().getResource("/images/soundsplitter.gif");

        if (url != null) {
          awtApplication.frame_.setIconImage(tk.createImage(url));
        }
      } catch (Exception e) {
      }
    }

    Toolkit tk = awtApplication.frame_.getToolkit();

    // The window is laid out and shown only when argument processing returns true.
    if (application.processArguments(args)) {
      awtApplication.init();
      awtApplication.btnSplit.addActionListener(awtApplication);

      Dimension dim = tk.getScreenSize();
      int w, h;
      w = 700;
      h = 600;

      if (!application.bVerbose) {
        h = 350;
      }

      // winX holds the vertical offset and winY the horizontal one, and setLocation takes them in
      // that swapped order; on a 1920x1080 screen in verbose mode this gives x (1920-700)/2 = 610
      // and y (1080-600)/2 = 240.
      int winX = (dim.height - h) / 2;
      int winY = (dim.width - w) / 2;

      awtApplication.frame_.setSize(w, h);
      awtApplication.frame_.setLocation(winY, winX);
      awtApplication.frame_.setVisible(true);

      for (String sInputFile : application.vArguments) {
        try {
          awtApplication.txtFileName.addFile(new File(sInputFile));
        } catch (Exception e) {
          awtApplication.warning(e.getMessage());
        }
      }

      // Automatic processing needs non-verbose mode, at least one listed file and non-empty From
      // and To fields.
      if (!application.bVerbose &&
          (awtApplication.txtFileName.getFilenames().size() > 0) &&
          (awtApplication.txtFrom.getText().length() > 0) &&
          (awtApplication.txtTo.getText().length() > 0)) {
        // Pre-specified file on command line, do simple processing for that
        awtApplication.btnSplit.doClick();

        // doClick runs the listener on this thread, so thSplit is already set here; holding its
        // monitor is required before calling wait on it.
        synchronized (application.thSplit) {
          try {
            // A terminating thread notifies waiters on itself
            while (awtApplication.thSplit.isAlive()) {
              awtApplication.thSplit.wait();
            }
            awtApplication.exit();
          } catch (Exception e) {
            awtApplication.message("EXCEPTION while waiting for split thread: " +
                e.getClass().getName() + ": " + e.getMessage());
          }
        }
      }
    }
  }

  @Switch(value = "Start time of sample", compulsory = false)
  public void setFrom(Double dFrom) {
    // Writing the field matters because the split thread reads the times from the text fields, not
    // from the superclass.
    txtFrom.setText(dFrom.toString());
    super.setFrom(dFrom);
  }

  @Switch(value = "End time of sample, or 0.0 for end of media", compulsory = false)
  public void setTo(Double dTo) {
    txtTo.setText(dTo.toString());
    super.setTo(dTo);
  }

  @Switch(value = "Input file name", compulsory = false)
  public void setInputFile(String sInputFile) {
    // The superclass records the file only if it was added to the list without error.
    try {
      txtFileName.addFile(new File(sInputFile));
      super.setInputFile(sInputFile);
    } catch (Exception e) {
      warning(e.getMessage());
    }
  }

  protected JButton btnSplit = new JButton("Split");
  protected FileList txtFileName = new FileList("Sound File:", ".wav");
  protected JLabel lblFrom = new JLabel("From:", SwingConstants.RIGHT);
  protected JTextField txtFrom = new JTextField();
  protected JLabel lblTo = new JLabel("To:", SwingConstants.RIGHT);
  protected JTextField txtTo = new JTextField();
  public JTextArea txtStatus = new JTextArea();
  protected JLabel lblStatus = new JLabel();

  protected JProgressBar pbInput = new JProgressBar();
  protected JPanel pnlCenter = new JPanel(new BorderLayout());

  public void init() {
    frame_.setBackground(Color.lightGray);

    frame_.getContentPane().setLayout(new BorderLayout());

    JPanel pnlProgress = new JPanel(new BorderLayout());

    // Verbose mode puts the progress bar beside the button and the status log in the centre;
    // otherwise the last message label sits beside the button and the bar moves to the centre.
    if (bVerbose) {
      pnlProgress.add(pbInput, "Center");
      pnlProgress.add(btnSplit, "East");
    } else {
      pnlProgress.add(lblStatus, BorderLayout.CENTER);
      pnlProgress.add(btnSplit, BorderLayout.EAST);
    }

    JPanel pnlGet = new JPanel(new GridLayout(1, 4));
    pnlGet.add(lblFrom);
    pnlGet.add(txtFrom);
    pnlGet.add(lblTo);
    pnlGet.add(txtTo);

    JPanel pnlWhat = new JPanel(new BorderLayout());
    pnlWhat.add(txtFileName, BorderLayout.NORTH);
    pnlWhat.add(pnlGet, BorderLayout.SOUTH);

    if (bVerbose) {
      pnlCenter.add(new JScrollPane(txtStatus), "Center");
    } else {
      pnlCenter.add(pbInput, "North");
    }

    // The bar's range matches the 0 to 100 percentages passed to setPercentProgress.
    pbInput.setMaximum(100);

    frame_.getContentPane().add(pnlWhat, BorderLayout.NORTH);
    frame_.getContentPane().add(pnlCenter, BorderLayout.CENTER);
    frame_.getContentPane().add(pnlProgress, BorderLayout.SOUTH);
  }

  public void message(String sMsg) {
    txtStatus.append(sMsg + "\n");
    // Moving the caret to the end keeps the newest line in view in the scroll pane.
    txtStatus.setCaretPosition(txtStatus.getText().length());
    lblStatus.setText(sMsg);
    super.message(sMsg);
  }

  public void warning(String sWarning) {
    // A split that fails shows in the status as the other messages do.
    message(sWarning);
    super.warning(sWarning);
  }

  public void actionPerformed(java.awt.event.ActionEvent event) {
    if (event.getSource() == btnSplit) {
      // Each click makes a new thread and replaces thSplit, so main waits on the most recent one.
      thSplit = new Thread(new Runnable() {
        public void run() {
          // Get filenames from list
          Vector vFiles = txtFileName.getFilenames();
          Enumeration listfiles = vFiles.elements();

          // Go through all filenames in list
          int iFile = 0;

          while (listfiles.hasMoreElements()) {
            File file = new File(listfiles.nextElement().toString());
            String sInputFile = file.getPath();
            message("Getting file: " + sInputFile);
            pbInput.setString(sInputFile);

            // Updates the superclass's input file so getInputFile below names the file being
            // processed.
            setInputFile(sInputFile);

            try {
              // The leading "0" lets an empty field parse as 0.0, and "2.5" becomes "02.5", which
              // is still 2.5.
              double dFrom = Double.parseDouble("0" + txtFrom.getText());
              double dTo = Double.parseDouble("0" + txtTo.getText());

              soundFile = new File(sInputFile);

              // With no output set, a name is built from the input and both time fields; an output
              // that is a directory receives a file with the input's name.
              if (getOutputFile() == null) {
                outputFile = new File(generateOutputFileName(getInputFile(), txtFrom.getText(), txtTo.getText()));
                message("Naming output file: " + outputFile.getName());
              } else {
                outputFile = new File(getOutputFile());

                if (outputFile.isDirectory()) {
                  outputFile = new File(outputFile, soundFile.getName());
                }
              }

              split(soundFile, outputFile, dFrom, dTo);

              // Integer division gives each file an equal share: with 3 files the bar reads 33,
              // 66, then 100.
              setPercentProgress(++iFile * 100 / vFiles.size());
            } catch (NumberFormatException e) {
              message("EXCEPTION: Not a valid number: " + e.getMessage());
            }
          }

          // Sets 100 at the end even when the list was empty or a number failed to parse.
          setPercentProgress(100);
        }
      });

      thSplit.start();
    }
  }

  public void setProgressBar(JProgressBar pbInput) {
    this.pbInput = pbInput;
  }

  public void setPercentProgress(int iPercent) {
    super.setPercentProgress(iPercent);
    // Shows the value read back from the superclass rather than the argument.
    pbInput.setValue(getPercentProgress());
  }

  public boolean exit() {
    // Ends the whole process, including any running split thread.
    System.exit(0);
    return true;
  }

  // Implementation of the interface WindowListener
  public void windowActivated(java.awt.event.WindowEvent event) {
  }

  public void windowClosed(java.awt.event.WindowEvent event) {
  }

  public void windowClosing(java.awt.event.WindowEvent event) {
    // Closing the window ends the program through exit.
    exit();
  }

  public void windowDeactivated(java.awt.event.WindowEvent event) {
  }

  public void windowDeiconified(java.awt.event.WindowEvent event) {
  }

  public void windowIconified(java.awt.event.WindowEvent event) {
  }

  public void windowOpened(java.awt.event.WindowEvent event) {
  }
}
