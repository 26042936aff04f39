/*
 * Reads a transcription XML file into a DOM and passes it, with the file's name, to build for the
 * inherited Transcription logic. The parser has external general and parameter entities turned
 * off. Separately, openDb loads a JDBC driver by class name, connects with the given credentials
 * and stores the connection.
 */
package nz.ac.zenrazo.ling.transcriber;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class TranscriptionLoader extends Transcription {
	
	protected File xmlFile;
	protected String strJdbcDriver;
	protected String strConnect;
	protected String strUsername = "";
	protected String strPassword = "";
	protected Connection connection;
	protected DocumentBuilderFactory builderFactory;
	protected DocumentBuilder builder;
	protected Document document;

	public void open(File xmlFile) throws Exception {

		this.xmlFile = xmlFile;
	
		builderFactory = DocumentBuilderFactory.newInstance();
		builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder = builderFactory.newDocumentBuilder();
		// Parsing by URI gives the parser the file's location as the base for relative references.
		document = builder.parse(this.xmlFile.toURI().toASCIIString());
		build(document, this.xmlFile.getName());
	}

	public void openDb(String strJdbcDriver, String strConnect) throws Exception {
		// Empty credentials match the fields' defaults.
		openDb(strJdbcDriver, strConnect, "", "");
	}
	
	public void openDb(String strJdbcDriver, String strConnect, String strUsername, String strPassword) throws Exception {
		
		this.strJdbcDriver = strJdbcDriver;
		this.strConnect = strConnect;
		this.strUsername = strUsername;
		this.strPassword = strPassword;
		
		// Loading and instantiating the class lets drivers that register themselves in a static
		// initializer become visible to DriverManager.
		Class.forName(this.strJdbcDriver).newInstance();

		// A caller holding an existing connection can call setDbConnection directly and skip
		// driver loading.
		setDbConnection(DriverManager.getConnection(this.strConnect, this.strUsername, this.strPassword));
	}

	public void setDbConnection(Connection connection) {
		this.connection = connection;
	}

}
