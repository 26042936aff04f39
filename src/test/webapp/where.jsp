<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://quanolin.net.nz/dbtags" prefix="dt" %>
<%-- a table whose where attribute and option query take the name request parameter --%>
<dt:table tableName="person" title="Named" connectParameter="dbConnect" usernameParameter="dbUser" passwordParameter="dbPassword"
  type="edit" where="name = '{name}'">
  <dt:field name="id" label="Id" type="integer" isId="true" access="read"/>
  <dt:field name="name" label="Name" type="string" access="readwrite" optionQuery="SELECT name, name FROM pet WHERE name <> '{name}'"/>
</dt:table>
