<%@ page contentType="text/html; charset=UTF-8" import="java.sql.*,java.util.*,java.io.*" %>
<%@ taglib uri="http://quanolin.net.nz/dbtags" prefix="dt" %>
<%
  // the connection for the attribute page; the table tags connect through the context parameters
  Connection connection = DriverManager.getConnection(application.getInitParameter("dbConnect"),
    application.getInitParameter("dbUser"), application.getInitParameter("dbPassword"));
  pageContext.setAttribute("connection", connection);
  Vector languages = new Vector(Arrays.asList("en", "mi"));
  pageContext.setAttribute("languages", languages);
  File propertiesFile = new File(application.getInitParameter("propertiesFile"));
  if (!propertiesFile.exists())
  {
    Properties defaults = new Properties();
    defaults.setProperty("site.title", "Example");
    defaults.setProperty("site.owner", "nobody");
    FileOutputStream file = new FileOutputStream(propertiesFile);
    defaults.store(file, null);
    file.close();
  }
  String view = request.getParameter("view") == null ? "list" : request.getParameter("view");
%>
<html>
<head><title>dbtags example</title></head>
<body>
<dt:table tableName="person" title="People" connectParameter="dbConnect" usernameParameter="dbUser" passwordParameter="dbPassword"
  type="editdelete" view="<%=view%>" insert="true" columns="2"
  deleteQuery="SELECT COUNT(*) FROM pet WHERE owner_id = ?" deleteError="This person has a pet">
  <dt:field name="id" label="Id" type="integer" isId="true" access="readwriteonce" order="1" deleteQuery="1" linkAs="personId"
    newValueQuery="SELECT COALESCE(MAX(id),0)+1 FROM person"/>
  <dt:field name="name" label="Name" type="string" size="20" access="readwrite" required="true"/>
  <dt:field name="age" label="Age" type="integer" size="4" access="readwrite"/>
  <dt:field name="born" label="Born" type="date" access="readwrite"/>
  <dt:field name="colours" label="Colours" type="multivalue" optionValues="red:Red|green:Green|blue:Blue" access="readwrite"/>
  <dt:field name="greeting" label="Greeting" type="string" size="30" languages="${languages}" language="en" access="readwrite"/>
  <dt:link url="dbtags.jsp?view=form" text="Details"/>
</dt:table>
<% if (request.getParameter("personId") != null) { %>
<h2>Attributes</h2>
<dt:AttributePage connection="${connection}" classId="person" objectId="${param.personId}"
  attributeDefinitionTable="attribute_definition" classIdField="class_id" attributeField="attribute" typeField="type"
  labelField="label" descriptionField="description" styleField="style" attributeRequiredField="required" attributeOrderField="display_order"
  optionDefinitionTable="attribute_option" optionClassIdField="class_id" optionAttributeField="attribute"
  optionValueField="value" optionDescriptionField="description" optionOrderField="display_order"
  attributeTable="person_attribute" dataObjectField="person_id" dataAttributeNameField="name" dataAttributeValueField="value"
  readOnly="${param.readOnly == 'true'}">
</dt:AttributePage>
<% } %>
<h2>Settings</h2>
<dt:PropertiesPage propertiesFileName="${initParam.propertiesFile}">
</dt:PropertiesPage>
</body>
</html>
<% connection.close(); %>
