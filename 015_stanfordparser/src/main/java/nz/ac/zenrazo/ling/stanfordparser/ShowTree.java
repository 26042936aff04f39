/*
 * Runs as an applet or, through main, in its own window. A text field at the top holds a bracketed
 * tree string, and a PennTreeDiagram fills the rest and redraws from that text on every caret move
 * or Enter. A Save button writes the drawn diagram to a PNG file. main builds the frame, then init
 * lays out the parts and parses any starting text before the frame is shown, and closing the
 * window ends the process.
 */
package nz.ac.zenrazo.ling.stanfordparser;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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

public class ShowTree extends Applet implements ActionListener, WindowListener {
	private static final long serialVersionUID = 1L;
	JFrame frame_;
	private JTextField txtTree = new JTextField();
	private JButton btnImage = new JButton("Save");
	private PennTreeDiagram tree = new PennTreeDiagram();
	private File fDir;

	static {
		// Runs once at class load, before the instance fields create Swing components, so they
		// take the system look. A failure only prints a message, and the default look is kept.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			System.err.println("Could not set Look and Feel: " + e.getMessage());
		}
	}

	public static void main(String[] a) {
		ShowTree app;
		int x, y, width, height;

		app = new ShowTree();
		app.frame_ = new JFrame("ShowTree");
		app.frame_.addWindowListener(app);

		// An argument starting with -h prints usage and returns before any window opens. Any other
		// first argument becomes the starting tree text, which init then parses.
		if (a.length > 0) {
			if (a[0].startsWith("-h")) {
				System.out.println("Interactively draws trees from strings");
				System.out.println("e.g.:");
				System.out
				.println("java " + app.getClass().getName() + " \"vP (DP(subj)) (v'(v(V(verb)(v))) (VP   (DP(dir obj))   (V'(V(<verb>))   (DP(ind obj)) )  ) )\"");
				return;
			}
			app.txtTree.setText(a[0]);
		}

		app.init();
		app.start();

		Toolkit toolkit = app.frame_.getToolkit();
		Dimension d = toolkit.getScreenSize();

		// Fixed frame size, centred on the screen
		width = 500;
		height = 400;

		// x holds the vertical offset and y the horizontal one, and setLocation(y, x) passes them
		// in screen order; a 1920 by 1080 screen gives y = 710 and x = 340.
		x = ((d.height - height) / 2);
		y = ((d.width - width) / 2);

		try {
			// The icon is optional, and a missing resource or any error just leaves the default
			// icon.
			URL iconURL = app.getClass().getResource("icon.gif");
			Image icon = null;
			if (iconURL != null) {
				icon = toolkit.createImage(iconURL);
				app.frame_.setIconImage(icon);
			}
		} catch (Exception e) {
		}

		app.frame_.getContentPane().add("Center", app);

		app.frame_.setSize(width, height);
		app.frame_.setLocation(y, x);
		app.frame_.setVisible(true);
	}

	public void init() {
		setBackground(Color.WHITE);

		// The diagram's init runs here because it is added as a child component rather than
		// started as an applet. Its own parameter lookup finds no stub.
		tree.init();

		setLayout(new BorderLayout());

		JPanel pnl = new JPanel(new BorderLayout());
		add(pnl, BorderLayout.NORTH);
		pnl.add(txtTree, BorderLayout.CENTER);
		pnl.add(btnImage, BorderLayout.EAST);
		add(tree, BorderLayout.CENTER);

		// Same stub rule as in PennTreeDiagram: without a stub, getParameter throws and the text
		// set by main is kept.
		try {
			if (getParameter("treeString") != null)
				txtTree.setText(getParameter("treeString"));
		} catch (NullPointerException ex) {
			// do nothing
		}

		txtTree.addActionListener(this);
		// Reparses on each caret move, which covers every edit, so the diagram follows typing
		// without needing Enter.
		txtTree.addCaretListener(new CaretListener() {
			@Override
			public void caretUpdate(CaretEvent e) {
				parseTree();
			}
		});
		btnImage.addActionListener(this);

		if (txtTree.getText().length() > 0)
			parseTree();
	}

	public void parseTree() {
		tree.setTreeString(txtTree.getText());
	}

	/**
	 * Asks for a PNG file name and writes the diagram there, returning true only when the file was
	 * written. The chooser opens in the folder of the last successful save.
	 */
	public boolean saveImage() {
		File fDest;

		JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new FileFilter() {
			@Override
			public boolean accept(File f) {
				if (f.isDirectory() || f.getName().endsWith(".png") || f.getName().endsWith(".PNG"))
					return true;
				return false;
			}

			@Override
			public String getDescription() {
				return "PNG files (*.png)";
			}
		});
		if (this.fDir != null)
			fc.setCurrentDirectory(this.fDir);
		fc.setDialogTitle("Image File Name");
		if (fc.showSaveDialog(frame_) != JFileChooser.APPROVE_OPTION)
			return false;

		try {
			File fDest1 = fc.getSelectedFile();

			// Adds the extension when it is missing, so "tree" becomes "tree.png", while
			// "tree.PNG" is kept as it is.
			if (!(fDest1.getName().endsWith(".png") || fDest1.getName().endsWith(".PNG"))) {
				fDest = new File(fDest1.getParent(), fDest1.getName() + ".png");
			} else
				fDest = fDest1;

			if (fDest.exists()) {
				int nConfirm = JOptionPane.showConfirmDialog
						(frame_, "Do you want to replace the existing " + fDest.getName() + " ?",
								"Replace", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				// Declining the overwrite returns false without writing anything.
				if (nConfirm != JOptionPane.YES_OPTION) return false;
			}

			saveImage(fDest);
			this.fDir = fc.getCurrentDirectory();
			JOptionPane.showMessageDialog(this.frame_, fDest.getName() + " saved",
					"Save", JOptionPane.INFORMATION_MESSAGE);
			return true;
		} catch (Throwable e) {
			// Any failure, including I/O errors from writing, is shown with the exception's class
			// name as the dialog title.
			JOptionPane.showMessageDialog(this.frame_,
					e.getMessage(), e.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	public void saveImage(File fDest) throws IOException {
		// The offscreen image only supplies the diagram's current size.
		Image img = tree.createImage(tree.getWidth(), tree.getHeight());
		BufferedImage bufferedImage = new BufferedImage(
				img.getWidth(null), img.getHeight(null),
				BufferedImage.TYPE_INT_RGB);
		Graphics g = bufferedImage.getGraphics();
		// The diagram paints no background of its own, so the image gets the window's first.
		g.setColor(tree.getBackground());
		g.fillRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
		// paintAll runs the diagram's paint, which replots for this size before drawing.
		tree.paintAll(g);
		g.dispose();

		ImageOutputStream ios = ImageIO.createImageOutputStream(fDest);
		ImageIO.write(bufferedImage, "png", ios);
		ios.close();
	}

	/**
	 * Both Enter in the text field and the Save button arrive here. The tree is reparsed first,
	 * and only the button's "Save" command opens the save dialog.
	 */
	public void actionPerformed(ActionEvent actionEvent) {
		String action = actionEvent.getActionCommand();

		parseTree();
		if ("Save".equals(action)) {
			saveImage();
		}
	}

	/**
	 * Closing the window ends the whole process through exit.
	 */
	public void windowClosing(WindowEvent evt) {
		exit();
	}

	public void windowActivated(WindowEvent evt) {
	}

	public void windowClosed(WindowEvent evt) {
	}

	public void windowDeactivated(WindowEvent evt) {
	}

	public void windowDeiconified(WindowEvent evt) {
	}

	public void windowIconified(WindowEvent evt) {
	}

	public void windowOpened(WindowEvent evt) {
	}

	public boolean exit()
	{
		System.exit(0);
		return true;
	}
}
