/*
 * Runs the dbtags and htmlui example pages in an embedded Jetty with JSP support. The server is
 * backed by a test database loaded from the example SQL script and by a temporary properties file.
 * startServer wires both in through an override descriptor before the server starts, and
 * stopServer tears down the server, the database and the file. Each test drives pages over HTTP
 * with get or post and checks fragments of the returned HTML. Several tests also read rows back
 * through db.column or reload the properties file. All tests share one server, database and file,
 * so rows and properties a test changes remain for the tests after it.
 */
package nz.net.quanolin.dbtags;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Properties;

import nz.ac.zenrazo.TestDatabase;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The example pages of the dbtags and htmlui tag libraries, served by Jetty's JSP engine. */
public class ExamplePagesTest
{
   /**
    * These are set once in startServer and shared by every test.
    */
   static Server server;
   static TestDatabase db;
   static File properties;
   static String base;
   /**
    * The client is pinned to HTTP/1.1.
    */
   static HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

   @BeforeClass public static void startServer() throws Exception
   {
      db = new TestDatabase("test_dbtags").run("example/dbtags.sql");
      properties = File.createTempFile("example", ".properties");
      // These are the two properties the pages show and save; propertiesPageSavesTheFile reads the
      // file back.
      Files.write(properties.toPath(), "site.title=Example\nsite.owner=nobody\n".getBytes());
      // Port 0 lets the system pick a free port, which is read back once the server has started.
      server = new Server(0);
      final WebAppContext context = new WebAppContext("example/webapp", "/")
         { // the tag library descriptors are in the classes' META-INF, as jetty:run serves them
            public Resource getResource(String path) throws java.net.MalformedURLException
            {
               // The 17 characters cut off are "/WEB-INF/classes/". So
               // "/WEB-INF/classes/META-INF/x.tld" resolves to target/classes/META-INF/x.tld.
               if (path.startsWith("/WEB-INF/classes/")) return Resource.newResource(new File("target/classes", path.substring(17)));
               // where.jsp comes from the test sources, not from the example webapp.
               if (path.equals("/where.jsp")) return Resource.newResource(new File("src/test/webapp/where.jsp"));
               return super.getResource(path);
            }
         };
      // Classes on the test classpath take precedence over the webapp's own, so the tag classes
      // come from the build.
      context.setParentLoaderPriority(true);
      // the test's own database and properties file, in place of the example's settings
      File settings = File.createTempFile("override-web", ".xml");
      settings.deleteOnExit();
      // The values go through param, which escapes them for XML.
      Files.write(settings.toPath(), ("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"4.0\">"
         + param("dbConnect", db.url) + param("dbUser", db.user) + param("dbPassword", db.password)
         + param("propertiesFile", properties.getPath()) + "</web-app>").getBytes("UTF-8"));
      context.setOverrideDescriptor(settings.getPath());
      // Gives the JSP engine a scratch directory for its generated sources and classes.
      context.setAttribute("javax.servlet.context.tempdir", Files.createTempDirectory("jsp").toFile());
      // Registered as a managed bean, this starts with the context, so Jasper is initialized on
      // the servlet context before any page is requested.
      context.addBean(new AbstractLifeCycle()
         {
            protected void doStart() throws Exception { new JettyJasperInitializer().onStartup(null, context.getServletContext()); }
         }, true);
      server.setHandler(context);
      server.start();
      // The base URL uses the port actually bound, since it was chosen at start.
      base = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + "/";
   }

   static String param(String name, String value)
   {
      // Only & is escaped, which keeps a value such as a database URL with several query
      // parameters well-formed inside the XML.
      return "<context-param><param-name>" + name + "</param-name><param-value>"
         + value.replace("&", "&amp;") + "</param-value></context-param>";
   }

   @AfterClass public static void stopServer() throws Exception
   {
      server.stop();
      db.drop();
      properties.delete();
   }

   /**
    * The response body is the assertion message, so a page that fails shows its error output in
    * the test report.
    */
   static String get(String path) throws Exception
   {
      HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
                                                   HttpResponse.BodyHandlers.ofString());
      assertEquals(response.body(), 200, response.statusCode());
      return response.body();
   }

   /**
    * Arguments alternate name and value. Only values are URL-encoded, so ("a", "x y", "b", "1")
    * becomes "a=x+y&b=1". An odd count runs past the array end.
    */
   static String post(String path, String... nameValues) throws Exception
   {
      StringBuilder form = new StringBuilder();
      for (int i = 0; i < nameValues.length; i += 2)
         form.append(i > 0 ? "&" : "").append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i+1], "UTF-8"));
      HttpResponse<String> response = client.send(
         HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
         .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
      assertEquals(response.body(), 200, response.statusCode());
      return response.body();
   }

   @Test public void tableListsEachFieldTypeAndLink() throws Exception
   {
      String html = get("dbtags.jsp");
      assertTrue(html.contains("<h1 class=\"db_title\">People</h1>"));
      // Form fields are named after the column with the row's number appended.
      assertTrue(html.contains("name=\"name_1\" type=\"text\" value=\"Ana\""));
      assertTrue(html.contains("name=\"age_1\" type=\"text\" value=\"34\""));
      assertTrue(html.contains("<input name=\"born_1\" type=\"hidden\" value=\"1990-03-15\"/>"));
      assertTrue(html.contains("<input name=\"colours_1\" id=\"colours_1\" type=\"hidden\" value=\"red,\">"));
      assertTrue(html.contains("<input type=\"hidden\" name=\"greeting_1_mi\" value=\"Kia ora\">"));
      assertTrue(html.contains("href=\"dbtags.jsp?view=form&amp;personId=2\""));
      assertTrue(get("dbtags.jsp?view=form").contains("<div class=\"db_table_form\">"));
   }

   @Test public void tableFormActionsChangeTheRows() throws Exception
   {
      // Posts a whole row of edits for row 2, then checks the stored values of that row.
      assertTrue(post("dbtags.jsp", "tableName", "person", "rowCount", "2", "formAction_2", "update", "id_2", "2",
                      "name_2", "Benjamin", "age_2", "28", "born_2", "1997-11-03", "colours_2", "green,",
                      "greeting_2", "<div class=\"lang_en\">Yo</div>").contains("Record saved."));
      assertEquals("Benjamin|28|1997-11-03|green,", db.column(
                      "SELECT CONCAT_WS('|', name, age, born, colours) FROM person WHERE id = 2"));
      // an age that is not a number is refused, not saved as no age
      assertTrue(post("dbtags.jsp", "tableName", "person", "rowCount", "2", "formAction_2", "update", "id_2", "2",
                      "name_2", "Benjamin", "age_2", "twenty", "born_2", "1997-11-03", "colours_2", "green,",
                      "greeting_2", "").contains("Age is not a number"));
      // The refused update left the earlier value of 28 in place.
      assertEquals("28", db.column("SELECT age FROM person WHERE id = 2"));
      // Row number 0 carries the new record. It gets id 3, after the two rows the script loaded.
      assertTrue(post("dbtags.jsp", "tableName", "person", "rowCount", "2", "formAction_0", "insert", "id_0", "",
                      "name_0", "Cara", "age_0", "40", "born_0", "1985-01-01", "colours_0", "red,", "greeting_0", "")
                 .contains("Record created."));
      assertEquals("3", db.column("SELECT id FROM person WHERE name = 'Cara'"));
      assertTrue(post("dbtags.jsp", "tableName", "person", "rowCount", "3", "formAction_3", "delete", "id_3", "3")
                 .contains("Record deleted."));
      // Deleting person 1 is refused because a pet row refers to it, so ids 1 and 2 remain.
      assertTrue(post("dbtags.jsp", "tableName", "person", "rowCount", "3", "formAction_1", "delete", "id_1", "1")
                 .contains("This person has a pet"));
      assertEquals("1|2", db.column("SELECT id FROM person ORDER BY id"));
   }

   @Test public void whereAndOptionQueryTakeRequestParametersAsValues() throws Exception
   {
      String html = get("where.jsp?name=Ana");
      assertTrue(html.contains("<option value=\"Rex\">Rex</option>"));
      assertTrue(html.contains("<input name=\"id_1\"") && !html.contains("id_2"));
      // A name containing a quote yields a page with no rows and status 200, rather than a failed
      // query.
      assertFalse(get("where.jsp?name=" + URLEncoder.encode("O'Neil", "UTF-8")).contains("id_1"));
   }

   @Test public void attributePageSavesAndReloads() throws Exception
   {
      // Repeating "languages" sends two values for one field, which are stored as one
      // newline-separated value.
      String html = post("dbtags.jsp?personId=1", "prFormAction", "save", "classId", "person", "objectId", "1",
                         "nickname", "Annie", "languages", "en", "languages", "mi", "vegetarian", "1", "height", "170",
                         "notes", "tall & kind", "visited", "2020-05-05");
      assertEquals("en\nmi\n", db.column("SELECT value FROM person_attribute WHERE person_id = 1 AND name = 'languages'"));
      assertTrue(html.contains("<input type=\"text\" name=\"nickname\" size=\"20\" value=\"Annie\"/>"));
      assertTrue(html.contains("<option value=\"mi\" selected=\"selected\">Maori</option><option value=\"es\">Spanish</option>"));
      assertTrue(html.contains("<input type=\"checkbox\" name=\"vegetarian\" value=\"1\" checked=\"checked\"/>"));
      assertTrue(html.contains("min=\"50\" max=\"250\" value=\"170\""));
      // The & saved in the notes comes back escaped inside the textarea.
      assertTrue(html.contains("<textarea name=\"notes\" cols=\"30\" rows=\"3\">tall &amp; kind</textarea>"));
      assertTrue(html.contains("<input name=\"visited\" type=\"hidden\" value=\"2020-05-05\"/>"));
      // The read-only view shows the stored codes as their labels and the checkbox as Yes.
      String list = get("dbtags.jsp?personId=1&readOnly=true");
      assertTrue(list.contains("<td class=\"db_form_value\">English<br/>Maori</td>"));
      assertTrue(list.contains("<td class=\"db_form_value\">Yes</td>"));
   }

   @Test public void propertiesPageSavesTheFile() throws Exception
   {
      assertTrue(get("dbtags.jsp").contains("value=\"nobody\" title=\"site.owner\""));
      // The save action writes the posted values to the properties file set up in startServer.
      post("dbtags.jsp", "formAction", "save", "site.title", "New title", "site.owner", "me");
      Properties saved = new Properties();
      saved.load(Files.newInputStream(properties.toPath()));
      assertEquals("New title", saved.getProperty("site.title"));
      assertEquals("me", saved.getProperty("site.owner"));
   }

   @Test public void htmluiTagsRender() throws Exception
   {
      // One request feeds the date, multi-value and language tags at once. colours uses the same
      // comma-ended list form as the table page.
      String html = get("htmlui.jsp?when=2026-12-12&colours=red,&lang=en");
      assertTrue(html.contains("<input name=\"when\" type=\"hidden\" value=\"2026-12-12\"/>"));
      // day names are indexed by JavaScript's getDay(), which starts on Sunday, with 0-based months
      assertTrue(html.contains("var aDayswhen = new Array();\naDayswhen.push('Sunday');\naDayswhen.push('Monday');"));
      assertTrue(html.contains("dt.setMonth(frm.when_month.value - 1);"));
      assertTrue(html.contains("<input name=\"colours\" id=\"colours\" type=\"hidden\" value=\"red,\">"));
      // the last value is checked without a delimiter after it
      assertTrue(get("htmlui.jsp?colours=green,red").contains("value=\"red\"checked=\"checked\"/>"));
      assertTrue(html.contains("<select name=\"greeting_lang\""));
      assertTrue(html.contains("name=\"colour\" id=\"colour\" type=\"text\" value=\"#A0B1C2\""));
      assertTrue(html.contains("value=\"border: solid thin\""));
      assertTrue(html.contains("<div id=\"filtered\"><div class=\"lang_en\">Hello</div>\n</div>"));
      // The same filtered block shows a different language when lang changes.
      assertTrue(get("htmlui.jsp?lang=mi").contains("<div id=\"filtered\"><div class=\"lang_mi\">Kia ora</div>\n</div>"));
      assertTrue(html.contains("<div id=\"stripped\">plain bold and italic\n</div>"));
   }
}
