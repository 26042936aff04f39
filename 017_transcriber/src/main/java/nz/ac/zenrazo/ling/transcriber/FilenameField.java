package nz.ac.zenrazo.ling.transcriber;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileFilter;

/**
 * A labelled list of file names, filled with a browse button or by dropping files on it.
 */
public class FilenameField extends JPanel implements DropTargetListener
{
   private static final long serialVersionUID = 1L;
   private String sExtension;
   private boolean bSorted;
   private Vector<String> vFilenames = new Vector<String>();
   private DefaultListModel<String> model = new DefaultListModel<String>();
   private JList<String> lstFiles = new JList<String>(model);
   private JButton btnBrowse = new JButton("...");
   private File fLastDirectory;

   /**
    * Constructor
    * @param sLabel The label shown beside the list.
    * @param sExtension The extension of the files to list, e.g. ".trs".
    */
   public FilenameField(String sLabel, String sExtension)
   {
      this(sLabel, sExtension, false);
   } // end of constructor

   /**
    * Constructor
    * @param sLabel The label shown beside the list.
    * @param sExtension The extension of the files to list, e.g. ".wav".
    * @param bSorted Whether the list is kept in order of file name.
    */
   public FilenameField(String sLabel, String sExtension, boolean bSorted)
   {
      // The list shows the file names; the vector holds them and is the source the list is rebuilt
      // from.
      super(new BorderLayout());
      this.sExtension = sExtension;
      this.bSorted = bSorted;
      add(new JLabel(sLabel), BorderLayout.WEST);
      lstFiles.setVisibleRowCount(3);
      add(new JScrollPane(lstFiles), BorderLayout.CENTER);
      add(btnBrowse, BorderLayout.EAST);
      btnBrowse.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e) { browse(); }
         });
      // The drop target is the list, so files dropped on the label or the button are not taken.
      new DropTarget(lstFiles, this).setActive(true);
   } // end of constructor

   /**
    * Whether the file has the list's extension (ignoring case).
    * @param f The file.
    * @return true if it belongs in the list.
    */
   public boolean accept(File f)
   {
      // Matching ignores case, so "TALK.TRS" is accepted for ".trs".
      return f.getName().toLowerCase().endsWith(sExtension.toLowerCase());
   }

   /**
    * Lets the user choose files to add.
    */
   public void browse()
   {
      JFileChooser chooser = new JFileChooser(fLastDirectory);
      chooser.setMultiSelectionEnabled(true);
      chooser.setFileFilter(new FileFilter()
         {
            // Directories must pass the filter, or the user could not move through them in the
            // chooser.
            public boolean accept(File f) { return f.isDirectory() || FilenameField.this.accept(f); }
            public String getDescription() { return sExtension + " files"; }
         });
      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
      {
         // Remembered so the next browse opens where this one left off.
         fLastDirectory = chooser.getCurrentDirectory();
         for (File f : chooser.getSelectedFiles()) addFile(f.getPath());
      }
   } // end of browse()

   /**
    * Adds a file name to the list; a name already there is not added again.
    * @param sFilename The file's path.
    */
   public void addFile(String sFilename)
   {
      // Names are compared as strings, so one file reached by two different paths is listed twice.
      if (vFilenames.contains(sFilename)) return;
      vFilenames.add(sFilename);
      if (bSorted) Collections.sort(vFilenames);
      // The model is rebuilt from the vector each time, so the list shown follows the sorted
      // order.
      model.clear();
      for (String s : vFilenames) model.addElement(s);
   } // end of addFile()

   /**
    * Empties the list.
    */
   public void removeAllFiles()
   {
      vFilenames.clear();
      model.clear();
   } // end of removeAllFiles()

   /**
    * The paths in the list.
    * @return The list's file names (Strings).
    */
   public Vector<String> getFilenames() { return vFilenames; }

   /**
    * Enables or disables the list and its button.
    */
   public void setEnabled(boolean bEnabled)
   {
      super.setEnabled(bEnabled);
      lstFiles.setEnabled(bEnabled);
      btnBrowse.setEnabled(bEnabled);
   }

   /**
    * Focus goes to the browse button.
    */
   public void requestFocus()
   {
      btnBrowse.requestFocus();
   }

   /**
    * Adds the dropped files that have the list's extension.
    */
   @SuppressWarnings("unchecked")
   public void drop(DropTargetDropEvent e)
   {
      try
      {
         // The drop must be accepted before its data can be read.
         e.acceptDrop(DnDConstants.ACTION_COPY);
         for (File f : (List<File>)e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor))
         {
            // Files without the extension are skipped without notice.
            if (accept(f)) addFile(f.getPath());
         }
         e.dropComplete(true);
      }
      catch (Exception exception)
      {
         // Any failure reading the drop ends it as unsuccessful. Files added before the failure
         // stay in the list.
         e.dropComplete(false);
      }
   } // end of drop()

   /** Accepts a drag of files. */
   public void dragEnter(DropTargetDragEvent e)
   {
      // Only file lists are accepted, so text or other data is refused as soon as it is dragged
      // over.
      if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) e.acceptDrag(DnDConstants.ACTION_COPY);
      else e.rejectDrag();
   }
   /** Nothing to do. */
   public void dragOver(DropTargetDragEvent e) {}
   /** Nothing to do. */
   public void dropActionChanged(DropTargetDragEvent e) {}
   /** Nothing to do. */
   public void dragExit(DropTargetEvent e) {}
} // end of class FilenameField
