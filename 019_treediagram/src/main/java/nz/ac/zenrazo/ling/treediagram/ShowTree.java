/*
 * Runs a tree-diagram editor either as an applet or, through main, inside its own JFrame. A text
 * field holds the tree string and a TreePanel draws it. Text edits flow into parseTree, which lays
 * out the panel again, and diagram edits come back through treeUpdated, which rewrites the text.
 * The two boolean flags stop each direction from setting off the other. The Save Image button
 * renders the panel to a PNG file.
 */
package nz.ac.zenrazo.ling.treediagram;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.filechooser.FileFilter;

public class ShowTree extends Applet implements ActionListener, WindowListener, TreeListener
{	
	/**
	 * Arguments are applied in order to fields that exist from construction, so this runs before
	 * init. A later tree string replaces an earlier one, and any argument starting with -h prints
	 * usage and returns without opening a window.
	 */
	public static void main(String args[]) {
		ShowTree st = new ShowTree();
		
		// set up main window
		st.frame_ = new JFrame("ShowTree");
		st.frame_.addWindowListener(st);
		
		if (args.length > 0) {
			for (String arg : args) {
				if (arg.startsWith("-h")) {
					// Help: display usage for application
					System.out.println("Interactively draws trees from strings");
					System.out.println("e.g.:");
					System.out.println("java " + st.getClass().getName() + " " +
							"[-inserttraces={never|always|ask}] " +
							"[-readonlystring] " +
							"\"vP (DP(subj)) (v\'" +
									"(v(V(verb)" +
										"(v)" +
										")" +
									") " +
								"(VP   " +
									"(DP(dir obj))   " +
									"(V\'" +
										"(V(<verb>))   " +
										"(DP(ind obj))" +
									" )" +
								"  )" +
							" )" +
					"\"");
					return;
				} else if (arg.startsWith("-inserttraces=")) {
					// Set the -inserttraces flag
					String val = arg.substring(14);
					if (val.equalsIgnoreCase("never")) st.pnlTree.setInsertTraces(TreeGestureListener.InsertTraces.NEVER);
					else if (val.equalsIgnoreCase("always")) st.pnlTree.setInsertTraces(TreeGestureListener.InsertTraces.ALWAYS);
					else if (val.equalsIgnoreCase("ask")) st.pnlTree.setInsertTraces(TreeGestureListener.InsertTraces.ASK);
					else System.err.println("Invalid argument \"" + arg + "\" was ignored");
				} else if (arg.equals("-readonlystring")) {
					// Set the text field as not editable
					st.txtTree.setEditable(false);
				} else {
					// anything else is assumed to be the tree string
					st.txtTree.setText(arg);
				}
			}
		}

		Toolkit toolkit = st.frame_.getToolkit();
		Dimension screen = toolkit.getScreenSize();
		int width = 800;
		int height = 600;
		// Centres the 800x600 window: on a 1920x1080 screen, top is (1080-600)/2 = 240 and left is
		// (1920-800)/2 = 560.
		int top = (screen.height - height) / 2;
		int left = (screen.width - width) / 2;
		try
		{
			// Try to set program icon
			URL iconURL = st.getClass().getResource(st.getClass().getSimpleName() + ".png");
			if(iconURL != null) st.frame_.setIconImage(toolkit.createImage(iconURL));
		}catch(Exception e){/* icon not present */}

		// Add ShowTree applet to the window 
		st.frame_.getContentPane().add("Center",st);
		st.frame_.setSize(width, height);
		st.frame_.setLocation(left, top);
		// No applet container runs here, so init and start are called by hand after the frame is
		// sized and before it is shown.
		st.init();
		st.start();
		st.frame_.setVisible(true);
	}
	
    JFrame frame_;
	private JTextField txtTree = new JTextField();
	private JButton btnImage = new JButton("Save Image");
	private TreePanel pnlTree = new TreePanel();
	private File fDir; // directory of most recently saved image
	private boolean bDisableUpdateText = false;
	private boolean bDisableParseTree = false;
	
	private static final long serialVersionUID = 0L;
	
	@Override
	public void init()
	{
		// Try to set Look and Feel
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}catch(Exception e)
		{
			System.err.println("Could not set Look and Feel: " + e.getMessage());
		}

		setBackground( Color.WHITE );
		setLayout( new java.awt.BorderLayout() );
		
		JPanel pnlControls = new JPanel(new BorderLayout());
		add(pnlControls, BorderLayout.NORTH);
		pnlControls.add(txtTree, BorderLayout.CENTER);
		pnlControls.add(btnImage, BorderLayout.EAST);
		add(pnlTree, BorderLayout.CENTER);
		
		try
		{
			// When started from main there is no applet stub, so getParameter throws
			// NullPointerException and the catch below keeps the command-line settings. Unlike in
			// main, these values are matched case-sensitively.
			if(getParameter("treeString") != null)
			{
				txtTree.setText(getParameter("treeString"));
			}
			if(getParameter("readonlystring") != null)
			{
				txtTree.setEditable(false);
			}
			String strInsertTraces = getParameter("inserttraces");
			if(strInsertTraces != null)
			{
				if(strInsertTraces.equals("never"))
				{
					pnlTree.setInsertTraces(TreeGestureListener.InsertTraces.NEVER);
				}else if(strInsertTraces.equals("always"))
				{
					pnlTree.setInsertTraces(TreeGestureListener.InsertTraces.ALWAYS);
				}else if(strInsertTraces.equals("ask"))
				{
					pnlTree.setInsertTraces(TreeGestureListener.InsertTraces.ASK);
				}
			}
		}catch(NullPointerException e){/* use default params */}
		
		txtTree.addActionListener(this);
		// Every caret move, including each keystroke, reparses the text, so the diagram follows
		// typing without Enter.
		txtTree.addCaretListener(new CaretListener() {
            @Override
			public void caretUpdate(CaretEvent e) {
				parseTree();
			}
		});
		
		btnImage.addActionListener(this);
		
		if(txtTree.getText().length() > 0){
			parseTree();
		}
		
		// From here on, changes to this root Tree are echoed back into the text field through
		// treeUpdated.
		pnlTree.getRoot().addTreeListener(this);
		
		KeyAdapter rKeyListener = new KeyAdapter()
        {
				@Override
				public void keyPressed(KeyEvent e)
				{
					// Ctrl+Z undoes through the panel, whichever of the three components has
					// focus.
					if(e.getKeyCode() == KeyEvent.VK_Z && e.isControlDown())
					{
						pnlTree.undo();
					}
				}
        }; 
        txtTree.addKeyListener(rKeyListener);
        btnImage.addKeyListener(rKeyListener);
        pnlTree.addKeyListener(rKeyListener);
	}
	
	/**
	 * Rewrites the text from tree.toString() unless parseTree is running. bDisableParseTree is
	 * held during setText so the caret updates it causes do not reparse the text just produced,
	 * and finally clears the flag even if setText throws.
	 */
	public void treeUpdated(Tree tree) {
		if(!bDisableUpdateText){
			try
			{
				bDisableParseTree = true;
				txtTree.setText(tree.toString());
			}finally
			{
				bDisableParseTree = false;
			}
		}
	}

	/**
	 * bDisableUpdateText is held during layoutTree so a treeUpdated callback raised by the layout
	 * cannot overwrite the text being parsed. The whole step is skipped while treeUpdated is
	 * writing the text.
	 */
	public void parseTree() {
		// Draw the diagram from the tree string
		
		if(!bDisableParseTree){
			bDisableUpdateText = true;
				try
				{
					pnlTree.layoutTree(txtTree.getText());
				}finally
				{
					bDisableUpdateText = false;
				}
			}
	}
	
	public boolean saveImage() {
		
		JFileChooser chooser = new JFileChooser();
		
		chooser.setFileFilter(new FileFilter() {
            @Override
			public boolean accept(File f) {
            	// Folders pass so the user can navigate; other files show only when they end in
            	// .png or .PNG.
            	return f.isDirectory() || f.getName().endsWith(".png") || f.getName().endsWith(".PNG");
            }
            @Override
			public String getDescription() {
            	return "PNG files (*.png)";
            }
        });
		
		if(fDir != null) chooser.setCurrentDirectory(fDir);
		
		chooser.setDialogTitle("Image File Name");
		if(chooser.showSaveDialog(frame_)==JFileChooser.APPROVE_OPTION) {
			try {
				File f = chooser.getSelectedFile();
				// Adds .png when the name lacks it: "tree" becomes "tree.png", and "tree.Png"
				// becomes "tree.Png.png".
				if(!f.getName().endsWith(".png") && !f.getName().endsWith(".PNG")){
					f = new File(f.getParent(), f.getName()+".png");
				}
				if(f.exists()){
					if (JOptionPane.showConfirmDialog(frame_,"Do you want to replace the existing "+f.getName()+" ?","Replace",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE)!=JOptionPane.YES_OPTION){
						return false;
					}
				}
				
				// Convert Panel to Bitmap
				saveImage(f);
				// The folder is remembered only after a successful write and is the starting
				// folder next time.
				fDir = chooser.getCurrentDirectory();
				JOptionPane.showMessageDialog(frame_, f.getName()+" saved", "Save Image", JOptionPane.INFORMATION_MESSAGE);
				return true;
			} catch(Throwable t) { // could be IOException or its sub-class IIOException
				// Any failure is shown with its class name as the dialog title and reported as
				// false.
				JOptionPane.showMessageDialog(frame_, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		} else {
			return false; // File choose was cancelled
		}			
	}
	
	/**
	 * Saves an image of the tree to the given file
	 */
	public void saveImage(File f) throws IOException {
		// Convert Panel to Bitmap
		Image img = pnlTree.createImage(pnlTree.getWidth(), pnlTree.getHeight());
		// Only img's size is used; the picture comes from painting the panel and its children into
		// bimage, which has no alpha channel.
		BufferedImage bimage=new BufferedImage(img.getWidth(null), img.getHeight(null),
				BufferedImage.TYPE_INT_RGB);
		Graphics g = bimage.getGraphics();			

		pnlTree.paintAll(g);
		g.dispose();
		// Save file
		ImageOutputStream ios = ImageIO.createImageOutputStream(f);
		ImageIO.write(bimage, "png", ios);
		ios.close();
	}
	
	public String getTreeString() {		
		return txtTree.getText();		
	}
		
	/**
	 * Both Enter in the text field and the button arrive here. The text is always parsed first, so
	 * a saved image matches the current string. The button is told apart by its action command,
	 * which is its label.
	 */
	public void actionPerformed(ActionEvent e) {
		// user changed the tree text. Re-draw the diagram
		String strAction = e.getActionCommand();
		parseTree();
		if("Save Image".equals(strAction)){
			saveImage();
		}
	}
    
	public void windowClosing(WindowEvent e) {
		exit();
	}
	// all unused event handlers
	public void windowActivated(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}
	
	public boolean exit()
	{
		System.exit(0);
		return true; // never returns
	}
    
}
