// Stand-in for the outside utility library's Execution class (nzilbb.util), which can't be had
// here: runs a program with its arguments in a working folder and captures its output.
package nzilbb.util;

import java.io.File;
import java.io.InputStream;
import java.util.Vector;

/**
 * Runs a program: <code>new Execution().setExe("tar").arg("-xzf").arg(f).setWorkingDirectory(d).run()</code>,
 * then {@link #getInput()} is what it wrote to standard output and {@link #getError()} what it
 * wrote to standard error.
 */
public class Execution
{
   private String sExe;
   private Vector<String> vArguments = new Vector<String>();
   private File fWorkingDirectory;
   private StringBuffer input = new StringBuffer();
   private StringBuffer error = new StringBuffer();

   /** The program. @param sExe Its name or path. @return this. */
   public Execution setExe(String sExe) { this.sExe = sExe; return this; }
   /** The program. @param fExe Its path. @return this. */
   public Execution setExe(File fExe) { return setExe(fExe.getPath()); }
   /** Adds an argument. @param sArgument The argument. @return this. */
   public Execution arg(String sArgument) { vArguments.add(sArgument); return this; }
   /** The folder it runs in. @param fWorkingDirectory The folder. @return this. */
   public Execution setWorkingDirectory(File fWorkingDirectory) { this.fWorkingDirectory = fWorkingDirectory; return this; }
   /** What the program wrote to standard output. @return The text. */
   public StringBuffer getInput() { return input; }
   /** What the program wrote to standard error, or why it couldn't run. @return The text. */
   public StringBuffer getError() { return error; }

   /**
    * Runs the program and waits for it to finish.
    */
   public void run()
   {
      Vector<String> vCommand = new Vector<String>();
      vCommand.add(sExe);
      vCommand.addAll(vArguments);
      try
      {
         Process process = new ProcessBuilder(vCommand).directory(fWorkingDirectory).start();
         process.getOutputStream().close();
         Thread errorReader = new Thread(() -> read(process.getErrorStream(), error));
         errorReader.start();
         read(process.getInputStream(), input);
         process.waitFor();
         errorReader.join();
      }
      catch (Exception exception)
      {
         error.append(exception.toString());
      }
   } // end of run()

   /**
    * Reads a stream into a buffer.
    */
   private static void read(InputStream stream, StringBuffer buffer)
   {
      try
      {
         buffer.append(new String(stream.readAllBytes()));
      }
      catch (Exception exception)
      {
         buffer.append(exception.toString());
      }
   }

   /**
    * Finds a program on the PATH.
    * @param sExe The program's name.
    * @return Its file, or null if it is not on the PATH.
    */
   public static File Which(String sExe)
   {
      String sPath = System.getenv("PATH");
      if (sPath == null) return null;
      for (String sFolder : sPath.split(File.pathSeparator))
      {
         File f = new File(sFolder, sExe);
         if (f.isFile() && f.canExecute()) return f;
      }
      return null;
   } // end of Which()
} // end of class Execution
