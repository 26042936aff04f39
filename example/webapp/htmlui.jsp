<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%@ taglib uri="http://quanolin.net.nz/htmlui" prefix="htmlui" %>
<%
  pageContext.setAttribute("languages", new Vector(Arrays.asList("en", "mi")));
  pageContext.setAttribute("colours", new Vector(Arrays.asList("red", "green", "blue")));
%>
<html>
<head><title>htmlui example</title></head>
<body>
<form method="post">
<htmlui:InputDateTime name="when" typeString="date" value="${param.when}" label="When" showDay="true" id="when" nowButton="true"/>
<htmlui:InputMultiValue name="colours" value="${param.colours}" possibleValues="${colours}" delimiter=","/>
<htmlui:InputMultilingual name="greeting" value="${empty param.greeting ? '' : param.greeting}" languages="${languages}" language="en"/>
<htmlui:InputColorPicker name="colour" value="${empty param.colour ? '#A0B1C2' : param.colour}"/>
<htmlui:InputCssBorderPicker name="border" value="${empty param.border ? 'border: solid thin' : param.border}"/>
<input type="submit"/>
</form>
<div id="filtered"><htmlui:LanguageFilter language="${empty param.lang ? 'mi' : param.lang}"><div class="lang_en">Hello</div><div class="lang_mi">Kia ora</div></htmlui:LanguageFilter></div>
<div id="stripped"><htmlui:StripTags>plain <b>bold</b> and <i>italic</i></htmlui:StripTags></div>
</body>
</html>
