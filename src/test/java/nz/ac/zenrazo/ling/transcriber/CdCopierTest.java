/*
 * Drives the CD copier's window end to end against a fresh database and a temporary audio folder.
 * One transcript row ties a family name and a CD prompt to a source folder and file name, and two
 * WAV files are listed. The lookup button must then find one family, and the copy button must
 * convert, rename, back up and file the audio, make the family's doc folder and clear the
 * transcript's audio columns. The copy runs on its own thread, so the test polls copyThread before
 * checking any file.
 */
package nz.ac.zenrazo.ling.transcriber;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JFrame;

import nz.ac.zenrazo.TestDatabase;
import nz.ac.zenrazo.ling.AudioToolsTest;
import nz.ac.zenrazo.ling.Labbcat;

import org.junit.Test;

/** CdCopier finding a transcript family by CD name and copying its files. */
public class CdCopierTest
{
   @Test public void lookupAndCopyConvertRenameAndUpdateTranscripts() throws Exception
   {
      TestDatabase db = new TestDatabase("test_cdcopier");
      AudioToolsTest audio = new AudioToolsTest();
      audio.makeFolder();
      // Source, destination and backup folders sit side by side in the audio test folder, so
      // removeFolder in the finally block clears all three.
      File cd = new File(audio.dir, "cd"), dest = new File(audio.dir, "dest"), backup = new File(audio.dir, "backup");
      cd.mkdir();
      dest.mkdir();
      backup.mkdir();
      try
      {
         Labbcat store = new Labbcat("com.mysql.jdbc.Driver", db.url, db.user, db.password);
         store.createSchema();
         store.getConnection().createStatement().executeUpdate(
            "INSERT INTO transcript_family (family_id, name) VALUES (1, 'XX001')");
         // audio_location is a file: path ending in a slash, and audio_filename has no extension,
         // so the source is found as the cd folder plus "talk 1.wav".
         store.getConnection().createStatement().executeUpdate(
            "INSERT INTO transcript (transcript_id, corpus_name, family_id, audio_prompt, audio_location, audio_filename)"
            + " VALUES ('XX001-01.trs', 'interviews', 1, 'CD 12', 'file:" + cd.getPath() + "/', 'talk 1')");
         // The test's own connection is closed here, and the copier connects through the details
         // typed into its fields below.
         store.getConnection().close();
         File wav = AudioToolsTest.wav(new File(cd, "talk 1.wav"), 44100, 2, 1);

         CdCopier copier = new CdCopier();
         copier.txtDestinationPath.setText(dest.getPath());
         copier.txtBackupPath.setText(backup.getPath());
         copier.txtDbDriver.setText("com.mysql.jdbc.Driver");
         copier.txtDbConnectString.setText(db.url);
         copier.txtDbUser.setText(db.user);
         copier.txtDbPassword.setText(db.password);
         copier.frame_ = new JFrame();
         copier.frame_.getContentPane().add(copier);
         // init and showing the frame run on the event thread and finish before the file list is
         // filled.
         EventQueue.invokeAndWait(() -> { copier.init(); copier.frame_.setSize(500, 400); copier.frame_.setVisible(true); });
         copier.txtWavFiles.addFile(wav.getPath());
         // a file with no transcript, named by its number alone
         copier.txtWavFiles.addFile(AudioToolsTest.wav(new File(cd, "02.wav"), 44100, 2, 1).getPath());
         copier.txtCdName.setText("CD 12");
         EventQueue.invokeAndWait(() -> copier.btnLookupCd.doClick());
         // The prompt "CD 12" matches the single inserted transcript, so exactly one family is
         // offered.
         assertEquals(1, copier.cboFamily.getItemCount());
         EventQueue.invokeAndWait(() -> copier.btnCopy.doClick());
         // Waits at most 100 × 100 ms = 10 s. If the copy is still running then, the file checks
         // below fail.
         for (int i = 0; i < 100 && copier.copyThread != null; i++) Thread.sleep(100);

         File copied = new File(dest, "interviews/XX001/wav/XX001-01.wav");
         AudioInputStream converted = AudioSystem.getAudioInputStream(copied);
         // The source was written at 44100 Hz in two channels, and the copy must be 22050 Hz mono.
         assertEquals(22050f, converted.getFormat().getSampleRate(), 0f);
         assertEquals(1, converted.getFormat().getChannels());
         converted.close();
         assertTrue(new File(backup, "interviews/XX001/wav/XX001-01.wav").exists());
         // "02.wav" has no transcript, yet it is still filed under the family as XX001-02 from its
         // number.
         assertTrue(new File(dest, "interviews/XX001/wav/XX001-02.wav").exists());
         assertTrue(new File(dest, "interviews/XX001/doc").isDirectory());
         // CONCAT_WS skips NULLs but keeps empty strings, so "||XX001-01" means prompt and
         // location are now empty strings and the file name is the transcript's name without
         // extension.
         assertEquals("||XX001-01", db.column(
                         "SELECT CONCAT_WS('|', audio_prompt, audio_location, audio_filename) FROM transcript"));
         copier.frame_.dispose();
      }
      finally
      {
         // Runs even when an assertion fails, so no folder or test database is left behind.
         audio.removeFolder();
         db.drop();
      }
   }
}
