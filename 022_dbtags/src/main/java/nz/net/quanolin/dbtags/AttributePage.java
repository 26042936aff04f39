package nz.net.quanolin.dbtags;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

/**
	Generate and handle an HTML form for editing a set of
	attributes for an object.

	<p>If the tag is contained in a <code>DbTable</code> tag, a copy of it
	is added to that table. Otherwise the tag sends a complete HTML form
	unless embedFieldsInOtherForm is true.
 */
public class AttributePage extends BodyTagSupport implements Cloneable
{
	/**
		Database connection for reading type info
	 */
	private Connection cConnection;
	public Connection getConnection() { return cConnection; }
	public void setConnection(Connection cNewConnection)
	{
		cConnection = cNewConnection;
		
		// Uses the driver's identifier quote string only when no quote style has been set yet. Any
		// failure is swallowed and quoting stays as it was. An explicit setQuoteStyle overrides
		// this, whether it is called before or after this method.
		if (sQuoteStyle == null)
		try
		{ setQuoteStyle(cConnection.getMetaData().getIdentifierQuoteString()); }
		catch (Throwable t) {}
	} // end of setConnection
	
	/**
		Table containing list of attributes and their type
	 */
	private String sAttributeDefinitionTable;
	public String getAttributeDefinitionTable() { return sAttributeDefinitionTable; }
	public void setAttributeDefinitionTable(String sNewAttributeDefinitionTable)
	{ sAttributeDefinitionTable = sNewAttributeDefinitionTable; }

	/**
		Field identifying the class of the attribute table.
		This is used if one table is to be used for several different objects.
		The value is passed in the classId attribute.
	 */
	private String sClassIdField;
	public String getClassIdField() { return sClassIdField; }
	/**
	 * Also fills in the option class id field, but only if it is still unset. An explicit option
	 * setter called earlier wins, and one called later replaces this value.
	 */
	public void setClassIdField(String sNewClassIdField) 
	{ 
		sClassIdField = sNewClassIdField; 
		if (getOptionClassIdField() == null) setOptionClassIdField(sClassIdField);
	}

	/**
		Field containing the attribute category.
		It may be qualified with a table name, e.g. "geo.scope".
		<p>
		When attributes have more than one category, they
		appear in a sequence of tabs, one for each value of the category field.
	*/ 
	protected String sCategoryField;
	public String getCategoryField()
	{ return sCategoryField; }
	public void setCategoryField(String sNewCategoryField)
	{ sCategoryField = sNewCategoryField; }

	/**
		Field for sorting attributes by category, e.g. "geo.sort_order".
		The default value is categoryField
	 */
	protected String sCategoryOrderField;
	/**
	 * Falls back to the category field, so attributes are ordered by category unless another field
	 * is given.
	 */
	public String getCategoryOrderField() 
	{ 
		if (sCategoryOrderField != null) return sCategoryOrderField; 
		return sCategoryField;
	}
	public void setCategoryOrderField(String sNewCategoryOrderField) 
	{ sCategoryOrderField = sNewCategoryOrderField; }

	/**
		Field containing attribute name.
		The attribute name as it appears in the AttributeValue field
	 */
	private String sAttributeField;
	public String getAttributeField() { return sAttributeField; }
	/**
	 * Like setClassIdField, this fills in the option attribute field only while it is unset.
	 */
	public void setAttributeField(String sNewAttributeField) 
	{ 
		sAttributeField = sNewAttributeField; 
		if (getOptionAttributeField() == null) setOptionAttributeField(sAttributeField);
	}

	/**
		Field containing attribute type, e.g.
		<code>select</code> or <code>hidden</code>.
	 */
	private String sTypeField;
	public String getTypeField() { return sTypeField; }
	public void setTypeField(String sNewTypeField) 
	{ sTypeField = sNewTypeField; }

	/**
		Field containing attribute label.
		This may be blank.
		This is the name of the attribute to be displayed 
	 */
	private String sLabelField;
	public String getLabelField() { return sLabelField; }
	public void setLabelField(String sNewLabelField) 
	{ sLabelField = sNewLabelField; }

	/**
		Field containing attribute description.
		This may be blank.
		The is a longer description that may be presented in a tool tip.
	 */
	private String sDescriptionField;
	public String getDescriptionField() { return sDescriptionField; }
	public void setDescriptionField(String sNewDescriptionField) 
	{ sDescriptionField = sNewDescriptionField; }

	/**
		Field containing attribute style.
		This may be blank.
		The is a comma separated list of words.
		Words that are recognised by this tag include
		<ul>
		<li><code>multiple</code> - for multiple choice select box</li>
		<li><code>radio</code> - for multiple choice radio button</li>
		</ul>
	 */
	private String sStyleField;
	public String getStyleField() { return sStyleField; }
	public void setStyleField(String sNewStyleField) 
	{ sStyleField = sNewStyleField; }

	/**
		Attribute order field
		This is the field to order attribute by.
		This may be set to a field provided by the application.
		It not set, it defaults to the same as attributeField
	 */
	private String sAttributeOrderField;
	public String getAttributeOrderField() { return sAttributeOrderField; }
	public void setAttributeOrderField(String sNewAttributeOrderField) 
	{ sAttributeOrderField = sNewAttributeOrderField; }

	/**
		Attribute required field
		This is the name of the field in the attribute table that
		specifies whether the attribute is required.
		<p>
		This may also be set to a constant value, eg "1" meaning always required,
		or "0" meaning an attribute may remain unset. In this case a leading
		digit is required to identify the constant.
		Setting it to null sets it to "0". 
	 */
	private String sAttributeRequiredField = "0";
	public String getAttributeRequiredField() { return sAttributeRequiredField; }
	/**
	 * Must not be empty, because loadAttributes reads its first character. A leading digit marks a
	 * constant, which is used without a table prefix or quoting. Only a result of "1" marks an
	 * attribute as required.
	 */
	public void setAttributeRequiredField(String sNewAttributeRequiredField) 
	{ 
		sAttributeRequiredField = sNewAttributeRequiredField; 
		if (sAttributeRequiredField == null) sAttributeRequiredField = "0";
	}

	/**
		Table containing list of possible values for each multiple choice attribute
	 */
	private String sOptionDefinitionTable;
	public String getOptionDefinitionTable() { return sOptionDefinitionTable; }
	public void setOptionDefinitionTable(String sNewOptionDefinitionTable)
	{ sOptionDefinitionTable = sNewOptionDefinitionTable; }

	/**
		Option class id field
		This is the field in the option definition table identifying
		the class of the option.
		This may be set to a field provided by the application.
	 */
	private String sOptionClassIdField;
	public String getOptionClassIdField() { return sOptionClassIdField; }
	public void setOptionClassIdField(String sNewOptionClassIdField) 
	{ sOptionClassIdField = sNewOptionClassIdField; }

	/**
		Option attribute field
		This is the field in the option definition table identifying
		the attribute corresponding to the option.
		This may be set to a field provided by the application.
	 */
	private String sOptionAttributeField;
	public String getOptionAttributeField() { return sOptionAttributeField; }
	public void setOptionAttributeField(String sNewOptionAttributeField) 
	{ sOptionAttributeField = sNewOptionAttributeField; }

	/**
		Option value field
		This is the field in the option definition table identifying
		the value of the option.
		This may be set to a field provided by the application.
	 */
	private String sOptionValueField;
	public String getOptionValueField() { return sOptionValueField; }
	public void setOptionValueField(String sNewOptionValueField) 
	{ sOptionValueField = sNewOptionValueField; }

	/**
		Option description field
		This is the field in the option definition table containing 
		the description of the option to display.
		This may be set to a field provided by the application or 
		a constant value.
	 */
	private String sOptionDescriptionField;
	public String getOptionDescriptionField() { return sOptionDescriptionField; }
	public void setOptionDescriptionField(String sNewOptionDescriptionField) 
	{ sOptionDescriptionField = sNewOptionDescriptionField; }

	/**
		Option order field
		This is the name of the field to order the option table by.
		If this is not set the options will be in no particular order.
	 */
	private String sOptionOrderField;
	public String getOptionOrderField() { return sOptionOrderField; }
	public void setOptionOrderField(String sNewOptionOrderField) 
	{ sOptionOrderField = sNewOptionOrderField; }
	
	/**
		Table containing attribute values for object
	 */
	private String sAttributeTable;
	public String getAttributeTable() { return sAttributeTable; }
	public void setAttributeTable(String sNewAttributeTable)
	{ sAttributeTable = sNewAttributeTable; }

	/**
		Field in the attribute table containing the object identifier.
		If there are multiple fields for a compound id, the 
		field names are separated by vertical bars.
	 */
	private String sDataObjectField;
	public String getDataObjectField() { return sDataObjectField; }
	public void setDataObjectField(String sNewDataObjectField)
	{ sDataObjectField = sNewDataObjectField; }

	/**
		Field in the attribute table containing the attribute name
	 */
	private String sDataAttributeNameField;
	public String getDataAttributeNameField() { return sDataAttributeNameField; }
	public void setDataAttributeNameField(String sNewDataAttributeNameField)
	{ sDataAttributeNameField = sNewDataAttributeNameField; }

	/**
		Field in the attribute table containing the attribute value
	 */
	private String sDataAttributeValueField;
	public String getDataAttributeValueField() { return sDataAttributeValueField; }
	public void setDataAttributeValueField(String sNewDataAttributeValueField)
	{ sDataAttributeValueField = sNewDataAttributeValueField; }

	/**
		Object identifier.
		For a compound id, the values are separated by vertical bars.
	 */
	private String sObjectId;
	public String getObjectId()
	{ return sObjectId; }
	/**
	 * Splits on "|", so "12|A" gives {"12","A"}. As with String.split, trailing empty parts are
	 * dropped, so "12|" gives {"12"}.
	 */
	public String[] getObjectIds()
	{ return sObjectId.split("\\|"); }
	public void setObjectId(String sNewObjectId)
	{ sObjectId = sNewObjectId; }
	
	/**
		Identifies the class of the object.
		This is used if one table is to be used for several different objects.
		The value is passed in the classId attribute.
	 */
	private String sClassId;
	public String getClassId() { return sClassId; }
	public void setClassId(String sNewClassId) 
	{ sClassId = sNewClassId; }
	
	/**
		HTML properties for the table tag
	 */
	private String sHtmlTableProperties;
	public String getHtmlTableProperties() 
	{ return sHtmlTableProperties==null?"":sHtmlTableProperties; }
	public void setHtmlTableProperties(String sNewHtmlTableProperties) 
	{ sHtmlTableProperties = sNewHtmlTableProperties; }
	
	/**
		Image for the save button.
	 */
	private String sSaveButton;
	public String getSaveButton()
	{ return sSaveButton; }
	public void setSaveButton(String sNewSaveButton)
	{ sSaveButton = sNewSaveButton; }
		
	/** 
		Label on the save button. If this is null, "Save" is used.  
	 */
	protected String saveText;
	
	public String getSaveText() {
		return (saveText != null) ? saveText : "Save";
	}
	
    public void setSaveText(String newSaveText) { this.saveText = newSaveText; }
		
	
	/**
		Set this true for a read only table that displays the data
		but does not save any changes.
	 */
	private boolean bReadOnly = false;
	public boolean getReadOnly() {return bReadOnly; }
	public void setReadOnly(boolean bNewReadOnly) {bReadOnly = bNewReadOnly; }
	
	/**
		Locale for labels and descriptions 
	 */
	private Locale lLocale = Locale.getDefault();
	public Locale getLocale() { return lLocale; }
	public void setLocale(Locale lNewLocale) { lLocale = lNewLocale; }

	/**
		Resource properties where labels and descriptions are looked up.
		To use these properties for localization set this so that e.g.
		getProperty("mytext") returns the text in the 
		target locale.
	 */
	private Properties pResources;
	public Properties getResources() 
	{ 
		// Created lazily, so localize always has a Properties object to call.
		if (pResources == null) pResources = new EchoProperties();
		return pResources; 
	}
	public void setResources(Properties pNewResources) 
	{ pResources = pNewResources; }
	
	// stuff to handle quoting
	private String sOpenQuote = "";
	private String sCloseQuote = "";
	private String sQuoteStyle = null;
	/**
		quote style.
		This may be set by connection; it may be set explicitly 
		(before or after setting connection) to override most quote styles.
	 */
	public String getQuoteStyle() { return sQuoteStyle; }
	/**
		quote style.
		This may be set by connection; it may be set explicitly 
		(before or after setting connection) to override most quote styles.
	 */
	public void setQuoteStyle(String sNewQuoteStyle)
	{
		// Null or empty turns quoting off. One character quotes both ends. Two characters give the
		// open and close quotes, so "[]" makes quote("name") return "[name]".
		sQuoteStyle = sNewQuoteStyle;
		if (sQuoteStyle == null || sQuoteStyle.length() == 0)
		{ sOpenQuote = sCloseQuote = ""; }
		else
		{
			sOpenQuote = sQuoteStyle.substring(0,1);
			if (sQuoteStyle.length() > 1)
				sCloseQuote = sQuoteStyle.substring(1,2);
			else
				sCloseQuote = sOpenQuote;
		}
	}
	
	/**
		If this is set, embed the fields in another HTML form using
		a separate HTML table instead of creating a separate form. 
		This should be set to true if a <code>&lt;dt:table&gt;</code> 
		tag also exists on the page, to avoid the problems caused by
		nesting forms.
	 */
	private boolean bEmbedFieldsInOtherForm = false;
	public boolean getEmbedFieldsInOtherForm() { return bEmbedFieldsInOtherForm; }
	public void setEmbedFieldsInOtherForm(boolean bNewEmbedFieldsInOtherForm) 
	{ bEmbedFieldsInOtherForm = bNewEmbedFieldsInOtherForm; }
	
	/**
		HTML id for another form to embed the fields in.
		Setting this also sets embedFieldsInOtherForm to whether
		the id is not null.
	 */
	protected String otherFormId;
	public String getOtherFormId() { return otherFormId; }
	/**
	 * A non-null id turns embedding on, and null turns it off.
	 */
	public void setOtherFormId(String newOtherFormId) {
		otherFormId = newOtherFormId; setEmbedFieldsInOtherForm(otherFormId != null);
	}
	
	/**
		Where clause to filter attribute definitions
		Should not include the prefix "WHERE "
	 */
	private String sWhere;
	public String getWhere() { return sWhere; }
	public void setWhere(String sNewWhere) { sWhere = sNewWhere; }
	
	/**
		Join clause to join with others tables
		for e.g. attribute categories
	 */
	protected String sJoin;
	public String getJoin() { return sJoin; }
	public void setJoin(String sNewJoin) { sJoin = sNewJoin; }

	/**
		array of attributes
	 */
	private Vector vAttributes;

	/**
		current tab index
	 */
	private int iTab = 0;
	
	/**
	 *	Constructor for the tag. 
	 */
	public AttributePage()
	{
	}

	/**
	 * Copies field references, so vAttributes and pResources are shared with the original. The
	 * connection and bAlreadyDoneBody are not copied, so the copy has no connection until one is
	 * set.
	 */
	public AttributePage(AttributePage other)
	{
		pageContext = other.pageContext;
		sAttributeDefinitionTable = other.sAttributeDefinitionTable;
		sClassIdField = other.sClassIdField;
		sAttributeField = other.sAttributeField;
		sTypeField = other.sTypeField;
		sLabelField = other.sLabelField;
		sDescriptionField = other.sDescriptionField;
		sStyleField = other.sStyleField;
		sAttributeOrderField = other.sAttributeOrderField;
		sAttributeRequiredField = other.sAttributeRequiredField;
		sOptionDefinitionTable = other.sOptionDefinitionTable;
		sOptionClassIdField = other.sOptionClassIdField;
		sOptionAttributeField = other.sOptionAttributeField;
		sOptionValueField = other.sOptionValueField;
		sOptionDescriptionField = other.sOptionDescriptionField;
		sOptionOrderField = other.sOptionOrderField;
		sAttributeTable = other.sAttributeTable;
		sDataObjectField = other.sDataObjectField;
		sDataAttributeNameField = other.sDataAttributeNameField;
		sDataAttributeValueField = other.sDataAttributeValueField;
		sObjectId = other.sObjectId;
		sClassId = other.sClassId;
		sHtmlTableProperties = other.sHtmlTableProperties;
		sSaveButton = other.sSaveButton;
		saveText = other.saveText;
		bReadOnly = other.bReadOnly;
		lLocale = other.lLocale;
		pResources = other.pResources;
		sOpenQuote = other.sOpenQuote;
		sCloseQuote = other.sCloseQuote;
		sQuoteStyle = other.sQuoteStyle;
		bEmbedFieldsInOtherForm = other.bEmbedFieldsInOtherForm;
		otherFormId = other.otherFormId;
		sWhere = other.sWhere; 
		vAttributes = other.vAttributes;
		iTab = other.iTab;
        sCategoryField = other.sCategoryField;
		sCategoryOrderField = other.sCategoryOrderField;
		sJoin = other.sJoin;
	}

	// end of constuctors and access methods

	/**
		Load attributes.
		Load the attribute definitions for this tag from the database.
	 */
	public void loadAttributes() throws SQLException
	{
		// default attribute order field
		if (getAttributeOrderField() == null) setAttributeOrderField(getAttributeField());
		
		// Attributes are sorted by the category order field first, so all attributes of one
		// category come next to each other. sendForm and sendList open a new tab each time the
		// category changes, so this order keeps one tab per category. For example, categories A,
		// A, B give tabs 0 and 1; the order A, B, A would give three tabs.
		PreparedStatement sql = 
			getConnection().prepareStatement(
			"SELECT "
			+" "+getAttributeDefinitionTable()+"."+quote(getAttributeField())
			+", "+getAttributeDefinitionTable()+"."+quote(getTypeField())
			+", "+getAttributeDefinitionTable()+"."+quote(getLabelField())
			+", "+getAttributeDefinitionTable()+"."+quote(getDescriptionField())
			+", "+getAttributeDefinitionTable()+"."+quote(getStyleField())
			+", "+(Character.isDigit(getAttributeRequiredField().charAt(0)) ? "" : getAttributeDefinitionTable()+".")+getAttributeRequiredField()+" AS required"
            +", "+(getCategoryField()==null?"NULL":(getCategoryField().indexOf('.') >= 0 ? "" : getAttributeDefinitionTable()+".")+quote(getCategoryField()))+" AS attcategory"
			+" FROM "+getAttributeDefinitionTable() 
			+ (getJoin()==null?"":(" "+getJoin()))
			+" WHERE "+getAttributeDefinitionTable()+"."+quote(getTypeField())+" <> 'hidden'"
			+ (getClassIdField()==null?"":" AND "+getAttributeDefinitionTable()+"."+getClassIdField()+" = ?")
			+ (getWhere()==null?"":" AND "+getWhere())
			+" ORDER BY "
			+(getCategoryOrderField()==null?"":(getCategoryOrderField().indexOf('.')>=0?getCategoryOrderField():getAttributeDefinitionTable()+"."+quote(getCategoryOrderField()))+", ")
			+(getAttributeOrderField().indexOf('.')>=0?"":getAttributeDefinitionTable()+".")+quote(getAttributeOrderField()));
		// The class id is bound only when a class id field is set, because only then does the
		// query contain the placeholder.
		if (getClassIdField() != null)
			sql.setString(1, getClassId());
		// send query
		ResultSet rs = sql.executeQuery();
		vAttributes = new Vector();
		while (rs.next())
			vAttributes.add(new AttributeDefinition(
				rs.getString(getAttributeField())
				, rs.getString(getTypeField())
				, rs.getString(getLabelField())
				, rs.getString(getDescriptionField())
				, rs.getString(getStyleField())
				, "1".equals(rs.getString("required"))
				, rs.getString("attcategory")
				, getLocale()
				, getResources()
				));
		// close query
		rs.close();
		sql.close();
	} // end of loadAttributes
	
	/**
		Handle form.
		Handle an HTML form that allows setting attribute values for this tag.
		If the form has been submitted the set of attribute definitions
		must already be loaded.
		If the submitted form contains an update the database is updated.
	 */
	public void handleForm() throws SQLException
	{
		HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();

		// Saves only when the posted objectId, and the classId if one is set, match this tag.
		// Several pages on one request then each save only their own post. The object id must be
		// set, or this line throws.
		if (!getReadOnly() && request.getParameter("prFormAction") != null
			&& (getClassId()==null || getClassId().equals(request.getParameter("classId")))
			&& getObjectId().equals(request.getParameter("objectId"))
			)
		{
			// Each attribute's row is deleted and then inserted again. Parameters 1..n are the
			// object id parts, n+1 is the attribute name and n+2 is the value. The number of
			// object id parts must equal the number of dataObjectField names.
			PreparedStatement sqlDelete = getConnection().prepareStatement("DELETE FROM "+quote(getAttributeTable())
				+" WHERE "+getDataObjectFieldEquals()+" AND "+quote(getDataAttributeNameField())+" = ?");
			PreparedStatement sqlInsert = getConnection().prepareStatement("INSERT INTO "+getAttributeTable()
				+" ("+getDataObjectFieldList()+", "+quote(getDataAttributeNameField())+", "+quote(getDataAttributeValueField())+")"
				+" VALUES ("+getDataObjectFieldArguments()+",?,?)");
			String[] objectIds = getObjectIds();
			for (int i = 0; i < objectIds.length; i++)
			{
				sqlDelete.setString(i+1, objectIds[i]);
				sqlInsert.setString(i+1, objectIds[i]);
			}
			Enumeration enAttributes = vAttributes.elements(); 
			while (enAttributes.hasMoreElements())
			{
				AttributeDefinition attribute = (AttributeDefinition)enAttributes.nextElement();
				sqlDelete.setString(objectIds.length+1, attribute.getAttribute());
				sqlDelete.executeUpdate();
				sqlInsert.setString(objectIds.length+1, attribute.getAttribute());
				// An attribute missing from the request, such as a multiple select with nothing
				// chosen, is still rewritten, as an empty string.
				String[] aValues = request.getParameterValues(attribute.getAttribute());
				String sValue = "";
				if (aValues == null)
					sValue = "";
				else if (aValues.length == 1)
				{
					sValue = aValues[0];
				} // end of if aValues.length == 1
				else // if aValues.length != 1
				{
					// Each value gets its own trailing newline. For example, {"a","b"} is stored
					// as "a\nb\n".
					for (int i = 0; i < aValues.length; i++)
					{
						sValue += aValues[i] + "\n";
					} // next i
				} // end of if aValues.length != 1
				
				sqlInsert.setString(objectIds.length+2, sValue);
				sqlInsert.executeUpdate();
			} // next attribute
			sqlDelete.close();
			sqlInsert.close();
			// A missing or non-numeric _tab leaves iTab unchanged.
			try {
			    this.iTab = Integer.parseInt(request.getParameter("_tab"));
			} catch (Throwable t2) {
			    // ignore.
			    // This happens when the user loads the page but no tab numbers
			}
		} // end of if prFormAction != null
	} // end of handleForm

	 /**
		Returns something like "field = ? AND field2 = ?"
		There is one ? for each field of a compound object id
	 */
	public String getDataObjectFieldEquals()
	{
		// For "a|b" with quote style a double quote, this gives "a" = ? AND "b" = ?, with each
		// name in double quotes. There is one placeholder per field, bound in the same order as
		// getObjectIds.
		StringBuilder s = new StringBuilder();
		for (String field : getDataObjectField().split("\\|"))
		{
			if (s.length() > 0) s.append(" AND ");
			s.append(quote(field));
			s.append(" = ?");
		} // next field
		return s.toString();
	} // end of getDataObjectFieldEquals

	 /**
		Returns something like "field, field2"
		Field names are quoted.
		This is useful for particular SQL statements.
	 */
	public String getDataObjectFieldList()
	{
		StringBuilder s = new StringBuilder();
		for (String field : getDataObjectField().split("\\|"))
		{
			if (s.length() > 0) s.append(", ");
			s.append(quote(field));
		} // next field
		return s.toString();
	} // end of getDataObjectFieldList

	 /**
		Returns something like "?, ?"
		This is useful for particular SQL statements.
	 */
	public String getDataObjectFieldArguments()
	{
		// Gives one "?" per object id field, for example "?, ?" for "a|b". This must match
		// getDataObjectFieldList.
		StringBuilder s = new StringBuilder();
		for (String field : getDataObjectField().split("\\|"))
		{ if (s.length() > 0) s.append(", "); s.append("?"); }
		return s.toString();
	} // end of getDataObjectFieldArguments

	/**
		Load current attribute values.
		After loading the attribute definitions
		this method loads the current values for the attributes.
	 */
	public void loadValues() throws SQLException
	{
		String s  = "SELECT "+getDataAttributeValueField()+" FROM "+getAttributeTable()
			+" WHERE "+getDataObjectFieldEquals()
			+" AND "+quote(getDataAttributeNameField())+" = ?";
		PreparedStatement sql = getConnection().prepareStatement(s);
		String[] objectIds = getObjectIds();
		for (int i = 0; i < objectIds.length; i++)
		{ sql.setString(i+1, objectIds[i]); }
		Enumeration enAttributes = vAttributes.elements(); 
		while (enAttributes.hasMoreElements())
		{
			AttributeDefinition attribute = (AttributeDefinition)enAttributes.nextElement();
			sql.setString(objectIds.length+1, attribute.getAttribute());
			ResultSet rs = sql.executeQuery();
			// Only the first matching row is used. With no row, the value is set to "".
			if (rs.next())
			{
				attribute.setValue(rs.getString(getDataAttributeValueField()));
			} // end of if there is a value for the attribute
			else // no current value for attribute
			{
				attribute.setValue("");
			} // end of if there is not a value for the attribute
			rs.close();
		} // next attribute
		sql.close();
	} // end of loadValues
	
	/** 
		Send HTML for this attribute table as an HTML form.
		The attribute definitions and values must
		already be loaded.

		@return calculated HTML
	 */
	public String sendForm() throws IOException
	{
		// get unique categories
		Vector vCategories = new Vector();
		Enumeration enAttributes = vAttributes.elements(); 
		if (getCategoryField() != null)
		{
			String sCurrentCategory = null;
			while (enAttributes.hasMoreElements())
			{
				AttributeDefinition attribute = (AttributeDefinition)enAttributes.nextElement();
				// Collects the distinct categories in order, counting only changes between
				// neighbours. This relies on the ORDER BY in loadAttributes. With one category or
				// none, no tabs are drawn.
				if (attribute.getCategory() != null && !attribute.getCategory().equals(sCurrentCategory))
				{
					sCurrentCategory = attribute.getCategory();
					vCategories.addElement(sCurrentCategory);
				} // end of if attribute at category level
			} // next attribute
		} // end of if getCategoryField() != null

		// optionally display form tag
		Writer writer = new StringWriter(); // buffer for the generated HTML
		if (!bEmbedFieldsInOtherForm)
			writer.write("<form name=\"frm\" id=\"frm_"+htmlEncode(getClassId()+"_"+getObjectId())+"\" accept-charset=\"utf-8\" method=\"post\" onsubmit=\"return validate_"+htmlEncode(getClassId())+"_"+getObjectId().replaceAll("[^a-zA-Z0-9]","_")+"(this);\">"
				+ "<div class=\"db_hidden_fields\">\n");
		// send hidden fields to identify this form
		writer.write("<input name=\"prFormAction\" type=\"hidden\" value=\"save\"/>\n");
		writer.write("<input name=\"classId\" type=\"hidden\" value=\""+htmlEncode(getClassId())+"\"/>\n");
		writer.write("<input name=\"objectId\" type=\"hidden\" value=\""+htmlEncode(getObjectId())+"\"/>\n");
		if (vCategories.size() > 1)
			writer.write("<input name=\"_tab\" type=\"hidden\" value=\""+htmlEncode(getObjectId())+"\"/>\n");
		
		if (!bEmbedFieldsInOtherForm)
			writer.write("</div>\n");
        

		writer.write("<script type=\"text/javascript\">//<![CDATA[\n");
		// validate function
		writer.write(" // validation\n");
		// The function name suffix replaces each non-alphanumeric character of the object id with
		// "_". For example, "12|A" becomes "12_A". The form's onsubmit, the tab links and the
		// final tab call build the same name, so all of them must change together.
		writer.write(" function validate_"+getClassId()+"_"+getObjectId().replaceAll("[^a-zA-Z0-9]","_")+"(frm)\n");
		writer.write(" {\n");
		enAttributes = vAttributes.elements(); 
		while (enAttributes.hasMoreElements())
		{
			AttributeDefinition attribute = (AttributeDefinition)enAttributes.nextElement();
			if (attribute.getRequired())
			{
				String sName = jsEncode(attribute.getAttribute());
				String sMessage = jsEncode(localize("Please enter a value for {0}",attribute.getLabel()));

				// if it is a multiple selection list (not a comma separated list)
				if (attribute.getType().equals("select")
					&& attribute.getStyle().indexOf("multiple") >= 0)
				{
					if (attribute.getStyle().indexOf("radio") >= 0)
					{
						writer.write("   somethingChecked = false\n");
						writer.write("   inputs = document.getElementsByName('"+sName+"');\n");
						writer.write("   for (i in inputs)\n");
						writer.write("   {\n");
						writer.write("      var input = inputs[i];\n");
						writer.write("      if (input.form == frm && input.checked)\n");
						writer.write("      {\n");
						writer.write("         somethingChecked = true;\n");
						writer.write("         break;\n");
						writer.write("      }\n");
						writer.write("   }\n");
						writer.write("   if (!somethingChecked)\n");
						writer.write("   {\n");
						writer.write("      alert('"+sMessage+"');\n");
						writer.write("      return false;\n");
						writer.write("   }\n");
					}
					else // if it is a standard select
					{
						writer.write("   if (frm['"+sName+"'].selectedIndex < 0)\n");
						writer.write("   {\n");
						writer.write("      alert('"+sMessage+"');\n");
						writer.write("      try { frm['"+sName+"'].focus(); } catch (x) {}\n");
						writer.write("      return false;\n");
						writer.write("   }\n");
					} // end of if it is a standard select

				} // end of if it is a multiple selection list
				else // if not multiple selection list
				{
					writer.write("   if (frm['"+sName+"'].value == '')\n");
					writer.write("   {\n");
					writer.write("      alert('"+sMessage+"');\n");
					writer.write("      try { frm['"+sName+"'].focus(); } catch (x) {}\n");
					writer.write("      return false;\n");
					writer.write("   }\n");
				} // end of if not multiple selection list
			} // end of if required
		} // next attribute
		writer.write("   return true;\n");
		writer.write(" }\n");

		// tab display function
		if (vCategories.size() > 1)
		{
			writer.write(" // tab visibility\n");
			writer.write(" function makeTabVisible_"+getClassId()+"_"+getObjectId().replaceAll("[^a-zA-Z0-9]","_")+"(iTab)");
			writer.write(" {\n");
			// remember which tab is visible
			String formId = "frm_"+getClassId()+"_"+getObjectId();
			if (otherFormId != null) formId = otherFormId;
			String tabId = jsEncode(getClassId()+"_"+getObjectId());
			writer.write("    document.getElementById(\""+jsEncode(formId)+"\")._tab.value = iTab;\n");
			writer.write("    var i;\n");
			writer.write("    for (i=0; i<"+vCategories.size()+"; i++)\n");
			writer.write("    { \n");
			writer.write("      if (i==iTab)\n");
			writer.write("      {\n");
			writer.write("         document.getElementById(\"tab_"+tabId+"_\"+i).style.display = \"\";\n");
			writer.write("         document.getElementById(\"tab_title_"+tabId+"_\"+i).className = \"db_table_tab_title_selected\";\n");
			writer.write("      }\n");
			writer.write("      else\n");
			writer.write("      {\n");
			writer.write("         document.getElementById(\"tab_"+tabId+"_\"+i).style.display = \"none\";\n");
			writer.write("         document.getElementById(\"tab_title_"+tabId+"_\"+i).className = \"db_table_tab_title\";\n");
			writer.write("      }\n");
			writer.write("    } // next tab\n");
			writer.write(" }\n");
		} // end of if multiple categories so need tab display function

		writer.write("//]]></script>\n");

		// send tab titles
		if (vCategories.size() > 1)
		{
			writer.write("<div class=\"db_table_tabs\"><table class=\"db_table_tabs\" "+getHtmlTableProperties()+"><tr>\n");
			writer.write("<td class=\"db_table_tab_title_none_left\">&nbsp;</td>\n");
			for (int iCategory = 0; iCategory < vCategories.size(); iCategory++)
			{
				writer.write(" <td class=\"db_table_tab_title\" id=\"tab_title_"+htmlEncode(getClassId()+"_"+getObjectId())+"_"+iCategory+"\"><a href=\"javascript:makeTabVisible_"+htmlEncode(getClassId())+"_"+getObjectId().replaceAll("[^a-zA-Z0-9]","_")+"("+iCategory+");\">"+htmlEncode(String.valueOf(vCategories.elementAt(iCategory)))+"</a></td>\n");
			} // next category
			writer.write("<td class=\"db_table_tab_title_none_right\">&nbsp;</td>\n</tr></table></div>\n");
		} // end of if multiple categories so need tabs
		// send tab content divisions and start html table
		int iCategoryIndex = 0;
		if (vCategories.size() > 1)
			writer.write("<div id=\"tab_"+htmlEncode(getClassId()+"_"+getObjectId())+"_"+iCategoryIndex+"\" class=\"db_table_tab\">");
		writer.write("<table class=\"db_table\" "+getHtmlTableProperties()+">\n");
		// rows for attributes
		enAttributes = vAttributes.elements(); 
		String sCurrentCategory = null;
		while (enAttributes.hasMoreElements())
		{
			AttributeDefinition attribute = (AttributeDefinition)enAttributes.nextElement();
			// start a new tab when the category changes
			if (attribute.getCategory() != null && !attribute.getCategory().equals(sCurrentCategory))
			{
				if (sCurrentCategory == null)
				{ } // do nothing
				else // not first category change
				{
					iCategoryIndex ++;
					writer.write("</table></div>\n");
					writer.write("<div id=\"tab_"+htmlEncode(getClassId()+"_"+getObjectId())+"_"+iCategoryIndex+"\" class=\"db_table_tab\"><table class=\"db_table\" "+getHtmlTableProperties()+">\n");
				} // end of if not first category change
				sCurrentCategory = attribute.getCategory();
			} // end of if attribute at category level

			// send table row for attribute
			String sHtml = attribute.getHtml(this);
			// Hidden inputs are written outside a table row so they add no visible row.
			if (attribute.getType().equals("hidden"))
			{
				writer.write(sHtml+"\n");
			}
			else // if it isn't a hidden type
			{
				writer.write("<tr class=\"db_form_field\">"+sHtml+"</tr>\n");
			} // end of if not a hidden type
		} // end of loop displaying attributes

		// submit button
		if (!bEmbedFieldsInOtherForm)
		{
			if (vCategories.size() > 1)
				writer.write("</table></div>\n<div class=\"db_table_tabs_save\"><table class=\"db_table\" "+getHtmlTableProperties()+">\n");
			writer.write("<tr><td colspan=\"2\" class=\"db_submit\">");
			if (getSaveButton() == null)
			{ writer.write("<input type=\"submit\" value=\""+localize(getSaveText())+"\" class=\"db_submit\"/>"); }
			else // if save button image specified
			{
				// getSaveText never returns null. An empty save text gives an image input, and any
				// other text gives a button with the image followed by the text.
				if (getSaveText() == null || getSaveText().length() == 0)
				{
				    writer.write("<input type=\"image\" src=\""+getSaveButton()+"\" alt=\""+localize(getSaveText())+"\" title=\""+localize(getSaveText())+"\" class=\"db_submit\"/>");
				}
				else // with text on button face
				{
				    writer.write("<button title=\""+localize(getSaveText())+"\" class=\"db_submit\">"
				    	+"<img src=\""+getSaveButton()+"\" alt=\""+localize(getSaveText())+"\"/>"
				    	+localize(getSaveText())		    		
				    	+"</button>");
				}
			} // end of if save button image specified
			writer.write("</td></tr>\n");
		}
		writer.write("</table>");
		// show the selected tab
		if (vCategories.size() > 1) 
		{
			writer.write("</div>\n");
		    writer.write("<script type=\"text/javascript\">//<![CDATA[\n");
			writer.write(" // make first tab visible\n");
			writer.write(" makeTabVisible_"+getClassId()+"_"+getObjectId().replaceAll("[^a-zA-Z0-9]","_")+"("+iTab+");\n");
			writer.write("//]]></script>\n");
		}
        writer.write("\n");

		// close off html form element
		if (!bEmbedFieldsInOtherForm)
			writer.write("</form>\n");

		return writer.toString();
	} // end of sendForm

	/**
		Send HTML for this attribute table as non-editable list.
		The attribute definitions and values must
		already be loaded.

		@return calculated HTML
	 */
	public String sendList() throws IOException
	{
		// get unique categories
		Vector vCategories = new Vector();
		Enumeration enAttributes = vAttributes.elements(); 
		if (getCategoryField() != null)
		{
			String sCurrentCategory = null;
			while (enAttributes.hasMoreElements())
			{
				AttributeDefinition attribute = (AttributeDefinition)enAttributes.nextElement();
				if (attribute.getCategory() != null && !attribute.getCategory().equals(sCurrentCategory))
				{
					sCurrentCategory = attribute.getCategory();
					vCategories.addElement(sCurrentCategory);
				} // end of if attribute at category level
			} // next attribute
		} // end of if getCategoryField() != null

		Writer writer = new StringWriter(); // buffer for the generated HTML

		// tab display function
		if (vCategories.size() > 1)
		{
			String tabId = jsEncode(getClassId()+"_"+getObjectId());
			writer.write("<script type=\"text/javascript\">//<![CDATA[\n");
			writer.write(" // tab visibility\n");
			writer.write(" function makeTabVisible_"+getClassId()+"_"+getObjectId().replaceAll("[^a-zA-Z0-9]","_")+"(iTab)");
			writer.write(" {\n");
			writer.write("    var i;\n");
			writer.write("    for (i=0; i<"+vCategories.size()+"; i++)\n");
			writer.write("    { \n");
			writer.write("      if (i==iTab)\n");
			writer.write("      {\n");
			writer.write("         document.getElementById(\"tab_"+tabId+"_\"+i).style.display = \"\";\n");
			writer.write("         document.getElementById(\"tab_title_"+tabId+"_\"+i).className = \"db_table_tab_title_selected\";\n");
			writer.write("      }\n");
			writer.write("      else\n");
			writer.write("      {\n");
			writer.write("         document.getElementById(\"tab_"+tabId+"_\"+i).style.display = \"none\";\n");
			writer.write("         document.getElementById(\"tab_title_"+tabId+"_\"+i).className = \"db_table_tab_title\";\n");
			writer.write("      }\n");
			writer.write("    } // next tab\n");
			writer.write(" }\n");
			writer.write("//]]></script>\n");
		} // end of if multiple categories so need tab display function

		// send tab titles
		if (vCategories.size() > 1)
		{
			writer.write("<div class=\"db_table_tabs\"><table class=\"db_table_tabs\" "+getHtmlTableProperties()+"><tr>\n");
			writer.write("<td class=\"db_table_tab_title_none_left\">&nbsp;</td>\n");
			for (int iCategory = 0; iCategory < vCategories.size(); iCategory++)
			{
				writer.write(" <td class=\"db_table_tab_title\" id=\"tab_title_"+htmlEncode(getClassId()+"_"+getObjectId())+"_"+iCategory+"\"><a href=\"javascript:makeTabVisible_"+htmlEncode(getClassId())+"_"+getObjectId().replaceAll("[^a-zA-Z0-9]","_")+"("+iCategory+");\">"+htmlEncode(String.valueOf(vCategories.elementAt(iCategory)))+"</a></td>\n");
			} // next category
			writer.write("<td class=\"db_table_tab_title_none_right\">&nbsp;</td>\n</tr></table></div>\n");
		} // end of if multiple categories so need tabs
		// send tab content divisions and start html table
		int iCategoryIndex = 0;
		if (vCategories.size() > 1) writer.write("<div id=\"tab_"+htmlEncode(getClassId()+"_"+getObjectId())+"_"+iCategoryIndex+"\" class=\"db_table_tab\">");
		writer.write("<table class=\"db_table\" "+getHtmlTableProperties()+">\n");
		// rows for attributes
		enAttributes = vAttributes.elements(); 
		String sCurrentCategory = null;
		while (enAttributes.hasMoreElements())
		{
			AttributeDefinition attribute = (AttributeDefinition)enAttributes.nextElement();
			// start a new tab when the category changes
			if (attribute.getCategory() != null && !attribute.getCategory().equals(sCurrentCategory))
			{
				if (sCurrentCategory == null)
				{ } // do nothing
				else // not first category change
				{
					iCategoryIndex ++;
					writer.write("</table></div>\n");
					writer.write("<div id=\"tab_"+htmlEncode(getClassId()+"_"+getObjectId())+"_"+iCategoryIndex+"\" class=\"db_table_tab\"><table class=\"db_table\" "+getHtmlTableProperties()+">\n");
				} // end of if not first category change
				sCurrentCategory = attribute.getCategory();
			} // end of if attribute at category level

			// send table row for attribute
			if (attribute.getValue() != null && attribute.getValue().length() > 0)
			{ writer.write("<tr>"+attribute.getReadOnlyHtml(this)+"</tr>\n"); }
		} // end of loop displaying attributes

		writer.write("</table>");
		// show the selected tab
		if (vCategories.size() > 1) 
		{
			writer.write("</div>\n");
		    writer.write("<script type=\"text/javascript\">//<![CDATA[\n");
			writer.write(" // make first tab visible\n");
			writer.write(" makeTabVisible_"+getClassId()+"_"+getObjectId().replaceAll("[^a-zA-Z0-9]","_")+"("+iTab+");\n");
			writer.write("//]]></script>\n");
		}
        writer.write("\n");

		return writer.toString();
	} // end of sendList
	
	/**
		Send HTML for this page: load data and handle form.
		Both the database connection and object id must be set
		for this method.
		<p>
		This is the top level method which invokes
		loadAttributes(), handleForm(), loadValues() and then
		sendList() or sendForm().
	 */
	public String sendHtml() throws JspException
	{
		try
		{
			// Definitions are loaded before handleForm because handleForm loops over them.
			// handleForm runs before loadValues so the page shows the values it just saved.
			loadAttributes();
			handleForm();
			loadValues();
			// In read-only mode handleForm has already saved nothing, and the list view is sent
			// instead of the form.
			if (getReadOnly()) return sendList();
			return sendForm();
		}
		catch (Exception e) { throw new JspException(e); }
	} // end of sendHtml
	
	
	/**
	 * called at the start of the tag
	 */
	public void doInitBody()
		throws JspException
	{
		// A fresh list for each use of the tag. A copy already handed to a DbTable keeps the
		// previous list.
		vAttributes = new Vector();
	} // end of doInitBody

	/**
	 * Called at the end of a tag.
	 * Sends resulting HTML
	 * @return the value EVAL_PAGE
	 */
	public int doEndTag() throws JspException
	{
		// get resources
		if (pResources == null)
		try
		{
			HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
			// If reading or casting the request attribute throws, the session attribute is tried
			// next. An absent request attribute gives null without throwing, so the session is not
			// consulted. getResources then supplies an EchoProperties.
			try { setResources((Properties)request.getAttribute("resources")); }
			catch (Throwable t1) { 
			    try { setResources((Properties)request.getSession().getAttribute("resources")); }
			    catch (Throwable t) {} }
		} // end of if we have to overrride
		catch (Throwable t) {}
		// A copy is added to the table rather than this object, because a JSP container may reuse
		// the tag handler instance.
		Tag parentTag = getParent();
		// a parent table may or may not exist
		if (parentTag != null && parentTag instanceof nz.net.quanolin.dbtags.DbTable)
		try
		{
			DbTable table = (DbTable)parentTag;
			// add a copy of this page to the table
			table.addAttributePage(new AttributePage(this));
		} // end of add to table
		catch (Exception e) { throw new JspException(e); }
		else // if the parent is missing or isn't a table
		try
		{ pageContext.getOut().write(sendHtml()); }
		catch (Exception x) { throw new JspException(x); }
		return EVAL_PAGE;
	} // end of doEndTag

	boolean bAlreadyDoneBody = true;
	 
	/**
	 *	Called when the body tag is reached.
	 *	this is used primarily for JSP 1.2 compatibility
	 *	@return EVAL_BODY_BUFFERED or SKIP_BODY
	 */
	public int doAfterBody()
		throws JspException
	{
		// The flag starts true, so this returns SKIP_BODY unless the flag is cleared first.
		if (!bAlreadyDoneBody)
		{
			bAlreadyDoneBody = true;
			return EVAL_BODY_BUFFERED;
		} // end of if already done body
		else
		return SKIP_BODY;
	} // end of doAfterBody
	
	/** 
		localise text.
		This does a lookup of the text in the resources object.
	 */
	public String localize(String s) 
	{ return getResources().getProperty(s); }
	
	/**
	 * The looked-up text is a MessageFormat pattern, so the lookup must return text and not null.
	 * Single quotes in a translation must be doubled. For example, "Please enter a value for {0}"
	 * with the label Colour gives "Please enter a value for Colour" when the lookup returns the
	 * key unchanged.
	 */
	public String localize(String s, Object[] aArgs) 
	{ MessageFormat fmt = new MessageFormat(localize(s)); return fmt.format(aArgs); }
	
	/**
	 * MessageFormat formats with the JVM default locale, not getLocale().
	 */
	public String localize(String s, int i) 
	{ Object[] aArgs = { new Integer(i) }; return localize(s, aArgs); }
	
	public String localize(String s, Object o) 
	{ Object[] aArgs = { o }; return localize(s, aArgs); }
	
	/**
		Quote column name using current quote characters.
	 */
	public String quote(String sId)
	{ return sOpenQuote + sId + sCloseQuote; }
	
	/**
		Encode text for an HTML attribute value or element content.
	 */
	private static String htmlEncode(String s)
	{
		// A null input becomes the text "null". Both quote characters are escaped, so the result
		// fits inside attributes delimited by either quote.
		String v = String.valueOf(s);
		StringBuilder b = new StringBuilder(v.length());
		// Escapes the five characters that are special in HTML text and attribute values.
		for (char c : v.toCharArray())
		{
			switch (c)
			{
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append("&#39;"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}
	
	/**
		Encode text for a quoted JavaScript string literal.
	 */
	private static String jsEncode(String s)
	{
		String v = String.valueOf(s);
		StringBuilder b = new StringBuilder(v.length());
		for (char c : v.toCharArray())
		{
			if (c == '\\' || c == '\'' || c == '"') b.append('\\').append(c);
			else if (c == '\n') b.append("\\n");
			else if (c == '\r') b.append("\\r");
			else if (c == '<' || c == '>' || c == '&' || c < 0x20 || c == '\u2028' || c == '\u2029')
				b.append(String.format("\\u%04x", (int)c));
			else b.append(c);
		}
		return b.toString();
	}
	
} // end of AttributePage tag
