package nz.ac.zenrazo.ling;

import java.io.File;

import nz.ac.zenrazo.ling.transcriber.FilenameField;

/**
 * A labelled list of files, filled with a browse button or by dropping files on it.
 */
public class FileList extends FilenameField
{
   private static final long serialVersionUID = 1L;

   /**
    * Constructor
    * @param sLabel The label shown beside the list.
    * @param sExtension The extension of the files to list, e.g. ".wav".
    */
   public FileList(String sLabel, String sExtension)
   {
      // The extension includes its dot, as in ".wav".
      super(sLabel, sExtension);
   } // end of constructor

   /**
    * Adds a file to the list; a file already there is not added again.
    * @param file The file.
    */
   public void addFile(File file)
   {
      // Only the path is passed on, so two File objects with the same path count as one file.
      addFile(file.getPath());
   } // end of addFile()
} // end of class FileList
