/*
 * Puts a Swing window in front of the base converter: a file-name field, a word-per-line checkbox,
 * a Convert button, and either a status text area (verbose) or a progress bar. Clicking Convert
 * starts a worker thread that runs the overridden convert(). That method copies the field's file
 * names and the checkbox state into the inherited settings, runs the base loop, then empties the
 * field. message() and error() are redirected into the window. File names given on the command
 * line are preloaded, a click is simulated, and main waits for the worker before exiting.
 */
package nz.ac.zenrazo.ling.xwaves;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import nz.ac.zenrazo.ling.transcriber.FilenameField;

public class Words2TrsAwt extends Words2Trs implements ActionListener, WindowListener
{
    /**
     * Runs once when the class loads, before any component is built; if it fails, the default look
     * and feel stays.
     */
    static
    {
        try
        {
            UIManager.setLookAndFeel(UIManager.
                                     getSystemLookAndFeelClassName());
        } catch (Exception ex)
        {
            System.err.println("Could not set Look and Feel: " +
                               ex.getMessage());
        }
    }

    protected JFrame frame_;
    FilenameField txtFileName = new FilenameField("Xwave output", ".words");
    /**
     * Checked by default, so word-per-line mode is used unless the option or the user clears it.
     */
    JCheckBox chkOneWordPerSync = new JCheckBox("One word per line", true);
    JButton btnConvert = new JButton("Convert");
    JTextArea txtStatus = new JTextArea();
    /**
     * Set when Convert is clicked and cleared by the worker when it finishes; main synchronizes
     * and waits on it.
     */
    Thread convertThread;
    JProgressBar pbInput = new JProgressBar();

    public static void main(String[] args)
    {
        Words2TrsAwt app = new Words2TrsAwt();
        app.frame_ = new JFrame(
                "Convert Xwaves word alignments to Transcriber transcripts");
        app.frame_.addWindowListener(app);
        boolean autoStart = false;
        // fetch the image
        try
        {
            URL iconURL = app.getClass().
                                   getResource("/images/xwave2trs.gif");
            if (iconURL != null)
            {
                Toolkit toolkit = app.frame_.getToolkit();
                app.frame_.setIconImage(toolkit.createImage(iconURL));
            }
        } catch (Exception ex)
        {
            // ignore
        }

        // process command line
        if (Array.getLength(args) == 0)
        {
            System.out.println("Command line parameters: ");
            System.out.println(" -verbose");
            System.out.println(" -onewordpersync {true|false}");
        }

        for (int i = 0; i < Array.getLength(args); i++)
        {
            String s = args[i];
            if (s.equalsIgnoreCase("-verbose"))
            {
                app.bVerbose = true;
            } else if (s.equalsIgnoreCase("-onewordpersync"))
            {
                try
                {
                    i++;
                    s = args[i];
                    if (s.charAt(0) == '-')
                    {
                        app.chkOneWordPerSync.setSelected(true);
                        i--;
                    } else if (s.equalsIgnoreCase("true") ||
                               s.equalsIgnoreCase("yes") ||
                               s.equalsIgnoreCase("1"))
                        app.chkOneWordPerSync.setSelected(true);
                    else
                        app.chkOneWordPerSync.setSelected(false);
                } catch (Exception ex)
                {
                    app.chkOneWordPerSync.setSelected(true);
                }
            } else
            {
                // any other argument is a .words file to convert
                app.txtFileName.addFile(s);
                autoStart = true;
            }
        }

        // Must come after option parsing, since bVerbose decides whether init() adds the status
        // area or the progress bar.
        app.init();
        Dimension dim = app.frame_.getToolkit().getScreenSize();
        int iWidth = 500;
        int iHeight = 400;
        if (!app.bVerbose)
            iHeight = 100;
        // Centres the window. On a 1920x1080 screen with a 500x400 window, x is (1080-400)/2 = 340
        // and is used as the vertical position, and y is (1920-500)/2 = 710 and is used as the
        // horizontal one.
        int x = (dim.height - iHeight) / 2;
        int y = (dim.width - iWidth) / 2;
        app.frame_.setSize(iWidth, iHeight);
        app.frame_.setLocation(y, x);
        app.frame_.setVisible(true);

        if (autoStart)
        {
            // doClick runs actionPerformed on this thread, so convertThread is assigned before
            // main locks it. A terminating Thread notifies waiters on itself. Any exception here
            // is reported and exit still follows.
            app.btnConvert.doClick();
            try
            {
                synchronized (app.convertThread)
                {
                    app.convertThread.wait();
                }
            } catch (Exception ex)
            {
                app.message(ex.getClass().getName() + ": " + ex.getMessage());
            }
            app.exit();
        }
    }

    public void init()
    {
        frame_.setBackground(Color.lightGray);
        frame_.getContentPane().setLayout(new BorderLayout());

        JPanel settingsPanel = new JPanel(new BorderLayout());

        settingsPanel.add(txtFileName, BorderLayout.CENTER);

        settingsPanel.add(chkOneWordPerSync, BorderLayout.EAST);

        frame_.getContentPane().add(settingsPanel, BorderLayout.NORTH);

        btnConvert.addActionListener(this);
        if (bVerbose)
            frame_.getContentPane().add(new JScrollPane(txtStatus),
                                        BorderLayout.CENTER);
        else
        {
            frame_.getContentPane().add(pbInput, BorderLayout.CENTER);
            pbInput.setStringPainted(true);
        }
        frame_.getContentPane().add(btnConvert, BorderLayout.SOUTH);
        // The range matches the base 0 to 100 progress value.
        pbInput.setMaximum(100);
    }

    /**
     * Verbose mode shows a modal dialog. Otherwise the summary goes into the progress bar text and
     * the stack trace to standard output instead of standard error.
     */
    public void error(Exception ex)
    {
        if (bVerbose)
            JOptionPane.showConfirmDialog(frame_,
                                          ex.toString(),
                                          "Exception",
                                          JOptionPane.DEFAULT_OPTION,
                                          JOptionPane.ERROR_MESSAGE);
        else
        {
        	pbInput.setString("Exception: " + ex.toString());
        	System.out.println("Exception: " + ex.toString());
        	StringWriter sw = new StringWriter();
        	PrintWriter pw = new PrintWriter(sw);
        	try
        	{
            	ex.printStackTrace(pw);
            	System.out.print(sw);
        	}
        	catch (Exception e)
        	{    	  		
        	}
        	finally
        	{
        		try { sw.close(); } catch (IOException eio) {}
        		pw.close();
        	}
        }
    }

    /**
     * Without verbose each message replaces the progress bar text, so only the latest one is
     * visible.
     */
    public void message(String s)
    {
        if (bVerbose)
        {
            txtStatus.append(s + "\n");
            System.out.println(s);
        } else
            pbInput.setString(s);
    }

    /**
     * Conversion runs on its own thread so the window stays responsive. The message after start()
     * appears as soon as the worker has started, not when it finishes.
     */
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == btnConvert)
        {
            message("Convert...");
            try
            {
                convertThread = new Thread(new Runnable()
                {
                    public void run()
                    {
                        convert();
                        convertThread = null;
                    }
                });
                convertThread.start();
                message("Conversion complete");

            } catch (Exception ex)
            {
                message("CONVERT FAILED: " +
                        ex.getClass().getName() + ": " + ex.getMessage());
            }
        }
    }

    /**
     * The button is disabled for the whole run so a second click cannot start a parallel
     * conversion. The base loop clears the inherited list, and the field is emptied afterwards.
     */
    protected void convert()
    {
        message("converting...");
        btnConvert.setEnabled(false);
        getFileNames().addAll(txtFileName.getFilenames());
        setOneWordPerSync(chkOneWordPerSync.isSelected());
        super.convert();
        txtFileName.removeAllFiles();
        btnConvert.setEnabled(true);
    }

    public void windowActivated(WindowEvent e)
    {
    }

    public void windowClosed(WindowEvent e)
    {
    }

    /**
     * Ends the JVM at once, even while a conversion is running.
     */
    public void windowClosing(WindowEvent e)
    {
        exit();
    }

    public void windowDeactivated(WindowEvent e)
    {
    }

    public void windowDeiconified(WindowEvent e)
    {
    }

    public void windowIconified(WindowEvent e)
    {
    }

    public void windowOpened(WindowEvent e)
    {
    }

    /**
     * System.exit does not return, so the return statement is never reached.
     */
    public boolean exit()
    {
        System.exit(0);
        return true;
    }
}
