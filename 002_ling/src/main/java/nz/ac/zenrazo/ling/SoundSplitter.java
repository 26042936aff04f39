package nz.ac.zenrazo.ling;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Cuts a span, from..to seconds, out of WAV files.
 * <p>Command-line switches are the {@link Switch} setters, given as <code>--name=value</code>,
 * e.g. <code>--from=1.5 --to=3 --inputFile=a.wav</code>; a boolean switch may be given as
 * <code>--name</code> alone. Other arguments are kept in {@link #vArguments}.
 */
public class SoundSplitter
{
   /** The running application. */
   protected static SoundSplitter application;
   /** Whether messages are shown. */
   protected boolean bVerbose = false;
   /** The arguments that are not switches. */
   protected Vector<String> vArguments = new Vector<String>();
   /** The thread doing the splitting, if any. */
   protected Thread thSplit;
   /** The file being split. */
   protected File soundFile;
   /** The file being written. */
   protected File outputFile;

   private Double dFrom;
   private Double dTo;
   private String sInputFile;
   private String sOutputFile;
   private int iPercentProgress = 0;

   /** Start time of the span. @param dFrom Seconds. */
   public void setFrom(Double dFrom) { this.dFrom = dFrom; }
   /** End time of the span, 0 for the end of the file. @param dTo Seconds. */
   public void setTo(Double dTo) { this.dTo = dTo; }
   /** The file to split. @param sInputFile The path. */
   public void setInputFile(String sInputFile) { this.sInputFile = sInputFile; }
   /** The file to split. @return The path. */
   public String getInputFile() { return sInputFile; }
   /** Output file or folder. @param sOutputFile The path. */
   @Switch(value = "Output file, or folder for files named as the input files")
   public void setOutputFile(String sOutputFile) { this.sOutputFile = sOutputFile; }
   /** Output file or folder. @return The path, or null. */
   public String getOutputFile() { return sOutputFile; }
   /** Whether messages are shown. @param bVerbose true to show them. */
   @Switch(value = "Show progress messages")
   public void setVerbose(Boolean bVerbose) { this.bVerbose = bVerbose; }
   /** Progress. @param iPercentProgress 0 to 100. */
   public void setPercentProgress(int iPercentProgress) { this.iPercentProgress = iPercentProgress; }
   /** Progress. @return 0 to 100. */
   public int getPercentProgress() { return iPercentProgress; }

   /**
    * Shows a message, when verbose.
    * @param sMessage The message.
    */
   public void message(String sMessage)
   {
      // Messages go to standard output only when verbose; warnings always go to standard error.
      if (bVerbose) System.out.println(sMessage);
   }

   /**
    * Shows a warning.
    * @param sWarning The warning.
    */
   public void warning(String sWarning)
   {
      System.err.println(sWarning);
   }

   /**
    * Sets the switches given on the command line and keeps the other arguments.
    * @param args The command line.
    * @return false, after printing the usage, if an argument is wrong or a compulsory switch is
    * missing.
    */
   public boolean processArguments(String[] args)
   {
      Vector<Method> vGiven = new Vector<Method>();
      for (String sArg : args)
      {
         // Anything not starting with "--" is kept in order, a single "-x" included.
         if (!sArg.startsWith("--"))
         {
            vArguments.add(sArg);
            continue;
         }
         int iEquals = sArg.indexOf('=');
         // "--verbose" gives the name "verbose"; "--outputFile=a=b" splits at the first '=', so
         // the value is "a=b".
         String sName = iEquals < 0 ? sArg.substring(2) : sArg.substring(2, iEquals);
         // An unknown name gives null, and the next line then throws inside the try, so it is
         // reported as an invalid argument.
         Method setter = switchSetter(sName);
         try
         {
            Class<?> type = setter.getParameterTypes()[0];
            String sValue = iEquals < 0 ? null : sArg.substring(iEquals + 1);
            Object value;
            // A boolean switch with no value is true; any value other than "true" in any case is
            // false. For a Double, Integer or File switch, a missing value throws and is reported
            // as invalid.
            if (type == Boolean.class || type == boolean.class) value = sValue == null || Boolean.parseBoolean(sValue);
            else if (type == Double.class || type == double.class) value = Double.valueOf(sValue);
            else if (type == Integer.class || type == int.class) value = Integer.valueOf(sValue);
            else if (type == File.class) value = new File(sValue);
            else value = sValue;
            // Reflection unboxes the value for a primitive parameter.
            setter.invoke(this, value);
            // A switch given twice is set twice, so the later value wins.
            vGiven.add(setter);
         }
         catch (Exception exception)
         { // no such switch, or a value of the wrong type
            warning("Invalid argument: " + sArg);
            printUsage();
            // Stops at the first bad argument; switches before it have already been set.
            return false;
         }
      } // next argument
      // Compulsory switches are checked only after every argument has been read.
      for (Method method : getClass().getMethods())
      {
         Switch s = method.getAnnotation(Switch.class);
         if (s != null && s.compulsory() && !vGiven.contains(method))
         {
            warning("Missing argument: --" + switchName(method));
            printUsage();
            return false;
         }
      }
      return true;
   } // end of processArguments()

   /**
    * The setter of a switch, or null.
    */
   private Method switchSetter(String sName)
   {
      for (Method method : getClass().getMethods())
      {
         // Needs both the annotation and exactly one parameter; if two setters match, the first in
         // getMethods() order wins.
         if (method.getAnnotation(Switch.class) != null && method.getParameterCount() == 1
             && switchName(method).equals(sName)) return method;
      }
      return null;
   }

   /**
    * The switch name of a setter: setInputFile gives "inputFile".
    */
   private static String switchName(Method setter)
   {
      // Assumes a name of at least four characters whose first three are dropped; only annotated
      // setters are passed here.
      return setter.getName().substring(3, 4).toLowerCase() + setter.getName().substring(4);
   }

   /**
    * Prints the usage, from the class's {@link UtilityDescription} and its {@link Switch} setters.
    */
   public void printUsage()
   {
      UtilityDescription description = getClass().getAnnotation(UtilityDescription.class);
      if (description != null) System.err.println(description.value());
      System.err.println("Usage: java " + getClass().getName() + " [switches] "
                         + (description == null ? "" : description.arguments()));
      for (Method method : getClass().getMethods())
      {
         Switch s = method.getAnnotation(Switch.class);
         if (s != null)
         {
            // The type is shown by its simple name, as in "--outputFile=String".
            System.err.println("  --" + switchName(method) + "=" + method.getParameterTypes()[0].getSimpleName()
                               + "\t" + s.value() + (s.compulsory() ? " (compulsory)" : ""));
         }
      }
   } // end of printUsage()

   /**
    * A name for the span cut out of a file: "talk.wav" from "1.5" to "3" gives "talk_1.5-3.wav".
    * @param sInputFile The file's path.
    * @param sFrom The start time, as given.
    * @param sTo The end time, as given.
    * @return The path of the span's file, beside the input.
    */
   public String generateOutputFileName(String sInputFile, String sFrom, String sTo)
   {
      int iDot = sInputFile.lastIndexOf('.');
      // No dot, or a dot only in a folder name as in "dir.v1/talk", counts as no extension, giving
      // "dir.v1/talk_1.5-3".
      if (iDot <= sInputFile.lastIndexOf(File.separatorChar)) iDot = sInputFile.length();
      return sInputFile.substring(0, iDot) + "_" + sFrom + "-" + sTo + sInputFile.substring(iDot);
   } // end of generateOutputFileName()

   /**
    * Cuts a span out of a WAV file and writes it, in the same format, to another; a failure is
    * shown as a warning.
    * @param in The WAV file.
    * @param out The file to write.
    * @param dFromSeconds Start of the span.
    * @param dToSeconds End of the span, or 0 for the end of the file.
    */
   public void split(File in, File out, double dFromSeconds, double dToSeconds)
   {
      try
      {
         AudioInputStream source = AudioSystem.getAudioInputStream(in);
         AudioFormat format = source.getFormat();
         // Seconds become frames, truncated: 1.5 s at 44100 frames per second gives frame 66150.
         long lFrom = (long)(dFromSeconds * format.getFrameRate());
         long lTo = dToSeconds == 0.0 ? source.getFrameLength() : (long)(dToSeconds * format.getFrameRate());
         // An end past the file is cut to the file's length.
         lTo = Math.min(lTo, source.getFrameLength());
         // Skips bytes, not frames. It loops because skip() may skip less than asked, and stops
         // when it skips nothing, so it cannot spin at the end of the stream.
         for (long lSkip = lFrom * format.getFrameSize(), lSkipped = 0; lSkip > 0; lSkip -= lSkipped)
         {
            lSkipped = source.skip(lSkip);
            if (lSkipped <= 0) break;
         }
         // Never negative: an end before the start, as from 3 to 1.5, gives an empty span.
         AudioInputStream span = new AudioInputStream(source, format, Math.max(0, lTo - lFrom));
         message("Writing " + out.getPath() + ": " + dFromSeconds + "s to " + (dToSeconds == 0.0 ? "end" : dToSeconds + "s"));
         AudioSystem.write(span, AudioFileFormat.Type.WAVE, out);
         source.close();
      }
      catch (Exception exception)
      {
         // Failures are only printed, so callers cannot tell from split() whether the file was
         // written.
         warning("Could not split " + in.getPath() + ": " + exception);
      }
   } // end of split()
} // end of class SoundSplitter
