package nz.ac.zenrazo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * A database of a test's own in the MariaDB server named by the settings db.url (the server's URL,
 * ending in '/'), db.user and db.password: created empty, filled from SQL files, dropped after.
 */
public class TestDatabase
{
   public final String name;
   public final String url;
   public final String user = System.getProperty("db.user");
   public final String password = System.getProperty("db.password", "");

   public TestDatabase(String name) throws Exception
   {
      this.name = name;
      // The database name is appended straight to db.url, which is why db.url must end in '/'.
      this.url = System.getProperty("db.url") + name + "?useSSL=false&characterEncoding=UTF-8&allowMultiQueries=true";
      // This connects to the server with no database in the URL, because the test's database may
      // not exist yet.
      try (Connection server = DriverManager.getConnection(System.getProperty("db.url") + "?useSSL=false", user, password);
           Statement sql = server.createStatement())
      {
         // Dropping first clears a database left over by an earlier run that failed, so CREATE
         // does not fail.
         sql.executeUpdate("DROP DATABASE IF EXISTS " + name);
         sql.executeUpdate("CREATE DATABASE " + name + " CHARACTER SET utf8mb4");
      }
   }

   public Connection connect() throws Exception
   {
      return DriverManager.getConnection(url, user, password);
   }

   /** Runs the statements of an SQL file, each ending with ';' at the end of a line. */
   public TestDatabase run(String sqlFile) throws Exception
   {
      try (Connection db = connect(); Statement sql = db.createStatement())
      {
         // The file is split only where ';' ends a line, with trailing whitespace allowed. A ';'
         // in mid-line stays inside its chunk, which allowMultiQueries lets the server run as it
         // is.
         for (String statement : new String(Files.readAllBytes(Paths.get(sqlFile)), "UTF-8").split(";\\s*\n"))
         {
            // Chunks holding only whitespace or whole-line '--' comments are skipped. A chunk with
            // code is sent with its comments still in it.
            if (statement.replaceAll("(?m)^--.*$", "").trim().length() > 0) sql.executeUpdate(statement);
         }
      }
      return this;
   }

   /** The first column of a query's rows, joined by '|'. */
   public String column(String query) throws Exception
   {
      StringBuilder s = new StringBuilder();
      try (Connection db = connect(); Statement sql = db.createStatement(); ResultSet rs = sql.executeQuery(query))
      {
         while (rs.next()) s.append(s.length() > 0 ? "|" : "").append(rs.getString(1));
      }
      // A query with no rows gives "". If the first value is empty, no '|' comes before the
      // second.
      return s.toString();
   }

   public void drop() throws Exception
   {
      try (Connection server = DriverManager.getConnection(System.getProperty("db.url") + "?useSSL=false", user, password);
           Statement sql = server.createStatement())
      {
         sql.executeUpdate("DROP DATABASE IF EXISTS " + name);
      }
   }
}
