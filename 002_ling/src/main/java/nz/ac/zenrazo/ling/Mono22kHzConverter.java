package nz.ac.zenrazo.ling;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

/**
 * Converts a WAV file to 16-bit PCM, 22050 Hz, mono.
 */
public class Mono22kHzConverter
{
   /** The format converted to. */
   public static final AudioFormat FORMAT = new AudioFormat(22050f, 16, 1, true, false);

   /** Where messages go, if set. */
   public JTextArea txtStatus;
   /** The failure of the last conversion, or null if it succeeded. */
   public Exception lastException;
   private JProgressBar pbProgress;

   /**
    * The bar that shows the conversion's progress.
    * @param pbProgress The progress bar.
    */
   public void setProgressBar(JProgressBar pbProgress)
   {
      this.pbProgress = pbProgress;
   }

   /**
    * Writes a message to the status area, if there is one.
    */
   private void message(String sMessage)
   {
      if (txtStatus != null) txtStatus.append(sMessage + "\n");
   }

   /**
    * Converts a WAV file; a failure is kept in {@link #lastException} rather than thrown.
    * @param in The WAV file.
    * @param out The converted file.
    */
   public void convert(File in, File out)
   {
      // Cleared first so that a failure from an earlier call is not reported after a success.
      lastException = null;
      try
      {
         AudioInputStream source = AudioSystem.getAudioInputStream(in);
         AudioFormat sourceFormat = source.getFormat();
         // to 16-bit PCM at the source rate, then to mono, then to 22050 Hz
         AudioInputStream pcm = AudioSystem.getAudioInputStream(
            new AudioFormat(sourceFormat.getSampleRate(), 16, sourceFormat.getChannels(), true, false), source);
         // A source that is already mono skips the channel step.
         AudioInputStream mono = pcm.getFormat().getChannels() == 1 ? pcm : AudioSystem.getAudioInputStream(
            new AudioFormat(sourceFormat.getSampleRate(), 16, 1, true, false), pcm);
         // Bits and channels already match FORMAT here, so only the rate is left to change.
         AudioInputStream converted = AudioSystem.getAudioInputStream(FORMAT, mono);
         // 441000 frames at 44100 Hz give 441000 × 22050 / 44100 = 220500 frames, × 2 bytes =
         // 441000 bytes. An unknown length (-1 from Java Sound) makes this negative, so the bar is
         // then not updated in the loop.
         long lExpectedBytes = (long)(source.getFrameLength() * FORMAT.getSampleRate() / sourceFormat.getSampleRate())
            * FORMAT.getFrameSize();
         message("Converting " + in.getName() + " from " + sourceFormat);
         // All output is held in memory so that the written stream gets an exact frame count,
         // data.size() / 2.
         ByteArrayOutputStream data = new ByteArrayOutputStream();
         byte[] buffer = new byte[16384];
         if (pbProgress != null) pbProgress.setMaximum(100);
         for (int iRead = converted.read(buffer); iRead > 0; iRead = converted.read(buffer))
         {
            data.write(buffer, 0, iRead);
            if (pbProgress != null && lExpectedBytes > 0)
            {
               // Capped at 100 because rounding can make the real output slightly longer than
               // estimated.
               pbProgress.setValue((int)Math.min(100, data.size() * 100 / lExpectedBytes));
            }
         }
         source.close();
         AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data.toByteArray()), FORMAT,
                                                data.size() / FORMAT.getFrameSize()),
                           AudioFileFormat.Type.WAVE, out);
         // Set to 100 even when the length was unknown and the bar never moved.
         if (pbProgress != null) pbProgress.setValue(100);
         message("Converted " + in.getName() + " to " + out.getName());
      }
      catch (Exception exception)
      {
         // Not thrown: callers must check lastException after convert() returns.
         lastException = exception;
         message("Could not convert " + in.getName() + ": " + exception);
      }
   } // end of convert()
} // end of class Mono22kHzConverter
