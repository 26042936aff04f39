// Stand-in for the outside utility library's IO class (nzilbb.util), which can't be had here:
// deletes a folder tree.
package nzilbb.util;

import java.io.File;

/**
 * File utilities.
 */
public class IO
{
   /**
    * Deletes a file, or a folder and everything in it.
    * @param f The file or folder.
    */
   public static void RecursivelyDelete(File f)
   {
      File[] aChildren = f.listFiles();
      if (aChildren != null) for (File child : aChildren) RecursivelyDelete(child);
      f.delete();
   }
} // end of class IO
