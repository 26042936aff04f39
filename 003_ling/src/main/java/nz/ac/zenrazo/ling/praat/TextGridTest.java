/*
 * Small Swing tester that round-trips a TextGrid: the user picks an input file, and Load/Save
 * reads it into a TextGrid with readText and writes it back with writeText beside the original
 * under a "saved_" prefix. It runs as an applet or, through main, inside its own JFrame, whose
 * window events this class also handles. The input and output File fields are set by the file
 * chooser and must be set before Load/Save is pressed. All progress and errors are appended to the
 * text area.
 */
package nz.ac.zenrazo.ling.praat;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class TextGridTest extends Applet implements ActionListener, WindowListener
{
    
    JFrame frame_; // set by main if standalone
    /**
     * Both are set together when a file is chosen, and output lies in the input's directory, e.g.
     * /data/a.TextGrid gives /data/saved_a.TextGrid.
     */
    File input, output;
    JButton btnSelectFile = new JButton("Input File");
    JButton btnGo = new JButton("Load/Save");
    JTextArea txtStatus = new JTextArea();
    
    /**
     * Runs once at class load, before any component is built, so the buttons and chooser take the
     * platform look; a failure only logs and keeps the default look.
     */
    static
    {
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch(Exception e)
        {
            System.err.println("Could not set Look and Feel: "+e.getMessage());
        }
    }
        
    
    
    

    public static void main(String[] args) {
        
        TextGridTest app = new TextGridTest();
        app.frame_ = new JFrame("Praat class tester");
        app.frame_.addWindowListener(app);
        // init must run before the frame is shown so the buttons and text area are laid out in the
        // applet panel, which is then added to the frame's centre.
        app.init();
        app.start();
        Toolkit toolkit = app.frame_.getToolkit();
        Dimension sd = toolkit.getScreenSize();
        
        int height = 400;
        int width = 500;
        
        // centre the frame on screen
        int y = (sd.height-height) / 2;
        int x = (sd.width-width) / 2;
        
        // load icon
        try
        {
            // Looked up relative to this class's package; a missing icon or any load error leaves
            // the default icon.
            URL iconURL = app.getClass().getResource("icon.gif");
            if (iconURL != null)
                app.frame_.setIconImage(toolkit.createImage(iconURL));
        } catch (Exception e) {}
        
        app.frame_.getContentPane().add("Center", app);
        app.frame_.setSize(width,height);
        app.frame_.setLocation(x,y);
        app.frame_.setVisible(true);
    }
    
    
    public void init()
    {
        // layout
        setLayout(new BorderLayout());
        add(btnSelectFile,BorderLayout.NORTH);
        btnSelectFile.addActionListener(this);
        add(btnGo,BorderLayout.SOUTH);
        btnGo.addActionListener(this);
        add(new JScrollPane(txtStatus),BorderLayout.CENTER);
        
    }
    
    public void status(String s)
    {
        txtStatus.append(s+'\n');
    }
    
    /**
     * Compares the action command with each button's label, which JButton uses as its default
     * action command, so the two stay in step if a label changes.
     */
    public void actionPerformed(ActionEvent e) 
    {
        try
        {
            String cmd = e.getActionCommand();
            if (cmd.equals(btnSelectFile.getText()))
            {
                JFileChooser jfc = new JFileChooser();
                int returnVal = jfc.showOpenDialog(this);
                if (returnVal == JFileChooser.APPROVE_OPTION)
                {
                    input = jfc.getSelectedFile();
                    status("selected file: "+input.getPath());
                    // create output file
                    output = new File(input.getParent(),"saved_"+input.getName());
                    status("output to: "+output.getPath());
                }
            }
            else if (cmd.equals(btnGo.getText()))
            {
                // Reading must finish before writing starts because the output is produced only
                // from the parsed TextGrid, not copied from the input text.
                TextGrid tg = new TextGrid();
                status("opening file...");
                
                BufferedReader reader = new BufferedReader(new FileReader(input));
                status("reading...");
                tg.readText(reader);
                status("file read.");
                reader.close();
                
                status("opening output");
                BufferedWriter writer = new BufferedWriter(new FileWriter(output));
                status("writing text");
                tg.writeText(writer);
                status("written file.");
                writer.close();
            }
            
        }
        catch (Exception ex)
        {
            // Any failure in choosing, reading or writing is shown in the status area with its
            // exception class instead of being thrown to the event thread.
            status(ex.getClass().getName()+": "+ex.getMessage());
        }
    }
    
    
  


    public void windowActivated (WindowEvent e) {}
    public void windowClosed (WindowEvent e) {}
    /**
     * Closing the standalone window ends the whole JVM through exit.
     */
    public void windowClosing (WindowEvent e) { exit(); }
    public void windowDeactivated (WindowEvent e) {}
    public void windowDeiconified (WindowEvent e) {}
    public void windowIconified (WindowEvent e) {}
    public void windowOpened (WindowEvent e) {}
    
    public boolean exit()
    {
        System.exit(0);
        return true;
    }
}
