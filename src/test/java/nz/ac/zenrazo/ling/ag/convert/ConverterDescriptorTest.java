/*
 * Checks how ConverterDescriptor derives its icon file name from the MIME type, and which fields
 * its equals and hashCode depend on.
 */
package nz.ac.zenrazo.ling.ag.convert;

import static org.junit.Assert.*;

import java.net.URL;

import org.junit.Test;

/** The converter descriptors' icon file names and equality. */
public class ConverterDescriptorTest
{
   @Test public void iconFileNameAndEquality() throws Exception
   {
      ConverterDescriptor praat = new ConverterDescriptor("Praat", "1.0", "text/x-praat-textgrid", new URL("http://localhost/icons/praat.gif"));
      // The MIME type, with '/' turned into '-', names the icon.
      assertEquals("text-x-praat-textgrid.gif", praat.getIconFileName());
      // With an empty MIME type, the name falls back to converter.png.
      assertEquals("converter.png", new ConverterDescriptor("Praat", "1.0", "", new URL("http://localhost/praat.gif")).getIconFileName());
      // Dots are replaced by '-' as well as slashes.
      assertEquals("application-vnd-ms-excel", ConverterDescriptor.FilenameSafeMimeType("application/vnd.ms-excel"));
      // only name, version and mime type count
      ConverterDescriptor same = new ConverterDescriptor("Praat", "1.0", "text/x-praat-textgrid", new URL("http://localhost/other.png"));
      assertEquals(praat, same);
      assertEquals(praat.hashCode(), same.hashCode());
      // Only the version differs here, and a null icon URL is accepted.
      assertNotEquals(praat, new ConverterDescriptor("Praat", "1.1", "text/x-praat-textgrid", null));
      assertNotEquals(praat, null);
   }
}
