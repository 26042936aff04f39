package nz.ac.zenrazo.ling.transcriber;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the file into memory and strips its Transcriber DOCTYPE before parsing, so a file naming a
 * missing trans-1x DTD still loads.
 */
public class LazyTranscriptionLoader extends TranscriptionLoader {
	
	@Override
	public void open(File xmlFile) throws Exception {
		
		this.xmlFile = xmlFile;
		builderFactory = DocumentBuilderFactory.newInstance();
		builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder = builderFactory.newDocumentBuilder();
		
		// drop the Transcriber DOCTYPE declaration so the DTD is not needed for parsing
		String strings = "";
		// bytes are carried one-to-one through ISO-8859-1 so the parser still sees the file's own encoding
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(this.xmlFile), "ISO-8859-1"));
		try {
		// Each line gets '\n' appended, whatever its original ending, and only the first DOCTYPE
		// match on each line is removed.
		for (String string = bufferedReader.readLine(); string != null; string = bufferedReader.readLine())
			strings += string.replaceFirst("<!DOCTYPE Trans SYSTEM \"trans-1\\d.dtd\">", "") + '\n';
		} finally {
			bufferedReader.close();
		}

		ByteArrayInputStream transcript = new ByteArrayInputStream(strings.getBytes("ISO-8859-1")) ;
        document = builder.parse(transcript);
		
		build(document, this.xmlFile.getName());
	}

}
