/*
 * Describes one database column for a table tag and turns it into HTML form controls, client-side
 * validation script and prepared-statement parameters. As a JSP body tag it collects attributes
 * through setters, several of which expand {name} tokens from the request via evaluate, and on
 * doEndTag it hands a copy of itself to the enclosing DbTable. The type and access attribute texts
 * are mapped to java.sql.Types codes and ACCESS_ constants, and getHtmlFormInput, getJsValidation
 * and setStatementParameter all branch on those codes. Option lists come from a pipe-separated
 * string or from a ResultSet through setOptions, and their presence decides whether a select or a
 * free input is drawn.
 */
package nz.net.quanolin.dbtags;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

import nz.net.quanolin.htmlui.InputDateTime;
import nz.net.quanolin.htmlui.InputMultiValue;
import nz.net.quanolin.htmlui.InputMultilingual;

// Description of db field to include in table
public class DbField extends BodyTagSupport
{
	/**
	 * Access levels stored in the access field. HIDDEN renders only a hidden input and READ a
	 * hidden input plus displayed text. READWRITEONCE gives an editable control only when
	 * inserting. READWRITE gives an editable control except for id fields outside an insert.
	 */
	public static final int ACCESS_HIDDEN = 0;
	public static final int ACCESS_READ = 1;
	public static final int ACCESS_READWRITEONCE = 2;
	public static final int ACCESS_READWRITE = 3;

	// Database column name
	private String sName;

	public String getName()
	{
		return sName;
	}

	/**
	 * Evaluated when the attribute is set, so a name such as col_{lang} is fixed from whatever the
	 * request holds at that moment; every control is then named from it as name_row.
	 */
	public void setName(String sNewName)
	{
		this.sName = evaluate(sNewName);
	}

	// Column label
	private String sLabel;

	/**
	 * Falls back to the column name when no label was given; getDescription in turn falls back to
	 * this, so the chain is description, then label, then name.
	 */
	public String getLabel()
	{
		if (sLabel == null)
			return this.getName();
		else
			return sLabel;
	}

	public void setLabel(String sNewLabel)
	{
		this.sLabel = evaluate(sNewLabel);
	}

	private String sDescription;

	public String getDescription()
	{
		if (sDescription == null)
			return this.getLabel();
		else
			return sDescription;
	}

	public void setDescription(String sNewDescription)
	{
		this.sDescription = evaluate(sNewDescription);
	}

	/**
	 * The java.sql.Types code derived by setType; every type switch in this class reads this
	 * field, not the sType text.
	 */
	int type;

	public int getSqlType()
	{
		return type;
	}

	private String sType;

	public String getType()
	{
		return sType;
	}

	/**
	 * Matching ignores case: 'Double' and 'numeric' both give NUMERIC, 'html' and 'richtext' give
	 * BLOB, 'multivalue' ARRAY and 'style' REF, and any other word falls back to VARCHAR. A null
	 * argument throws NullPointerException at the first comparison. The given text is kept as it
	 * is for getType.
	 */
	public void setType(String sNewType)
	{
		sType = sNewType;
		if (sType.equalsIgnoreCase("string"))
			type = Types.VARCHAR;
		else if (sType.equalsIgnoreCase("integer"))
			type = Types.INTEGER;
		else if (sType.equalsIgnoreCase("number") || sType.equalsIgnoreCase("numeric") || sType.equalsIgnoreCase("float") || sType.equalsIgnoreCase("double"))
			type = Types.NUMERIC;
		else if (sType.equalsIgnoreCase("date"))
			type = Types.DATE;
		else if (sType.equalsIgnoreCase("time"))
			type = Types.TIME;
		else if (sType.equalsIgnoreCase("timestamp"))
			type = Types.TIMESTAMP;
		else if (sType.equalsIgnoreCase("richtext") || sType.equalsIgnoreCase("html"))
			type = Types.BLOB;
		else if (sType.equalsIgnoreCase("multivalue"))
			type = Types.ARRAY;
		else if (sType.equalsIgnoreCase("style"))
			type = Types.REF;
		else
			type = Types.VARCHAR;
	}

	// Column size
	private int iSize = 16;

	/**
	 * Used as the text input width and as the textarea cols attribute; the rich text editor is
	 * passed eight times this value.
	 */
	public int getSize()
	{
		return iSize;
	}

	public void setSize(int iNewSize)
	{
		this.iSize = iNewSize;
	}

	// Number of rows
	private int iRows = 1;

	/**
	 * More than one row switches getHtmlFormInput from single-line inputs to a textarea or, for
	 * BLOB, the rich text editor.
	 */
	public int getRows()
	{
		return iRows;
	}

	public void setRows(int iNewRows)
	{
		this.iRows = iNewRows;
	}

	// Number of columns
	private int iColumns = 1;

	public int getColumns()
	{
		return iColumns;
	}

	public void setColumns(int iNewColumns)
	{
		this.iColumns = iNewColumns;
	}

	// Access restriction
	int access = ACCESS_READ;

	public int getAccessValue()
	{
		return access;
	}

	private String sAccess;

	public String getAccess()
	{
		return sAccess;
	}

	/**
	 * Any text other than hidden, readwrite or readwriteonce, including 'read', leaves the field
	 * at ACCESS_READ; case is ignored and a null argument throws NullPointerException.
	 */
	public void setAccess(String sNewAccess)
	{
		sAccess = sNewAccess;
		if (sAccess.equalsIgnoreCase("hidden"))
			access = ACCESS_HIDDEN;
		else if (sAccess.equalsIgnoreCase("readwrite"))
			access = ACCESS_READWRITE;
		else if (sAccess.equalsIgnoreCase("readwriteonce"))
			access = ACCESS_READWRITEONCE;
		else
			access = ACCESS_READ;
	}

	// Use as the id for editing
	private boolean bIsId = false;

	public boolean getIsId()
	{
		return bIsId;
	}

	/**
	 * An id field under READWRITE is editable only in the insert row; in existing rows
	 * getHtmlFormInput shows it read-only.
	 */
	public void setIsId(boolean bNewIsId)
	{
		this.bIsId = bNewIsId;
	}

	// Position in the output list
	private int iOrder = -1;

	public int getOrder()
	{
		return iOrder;
	}

	public void setOrder(int iNewOrder)
	{
		this.iOrder = iNewOrder;
	}

	private String sLinkAs;

	public String getLinkAs()
	{
		return sLinkAs;
	}

	public void setLinkAs(String sNewLinkAs)
	{
		this.sLinkAs = sNewLinkAs;
	}

	private int iDeleteQuery = -1;

	public int getDeleteQuery()
	{
		return iDeleteQuery;
	}

	public void setDeleteQuery(int iNewDeleteQuery)
	{
		this.iDeleteQuery = iNewDeleteQuery;
	}

	private boolean bRequired = false;

	public boolean getRequired()
	{
		return bRequired;
	}

	public void setRequired(boolean bNewRequired)
	{
		this.bRequired = bNewRequired;
	}

	private String sForceValue;

	public String getForceValue()
	{
		return sForceValue;
	}

	public void setForceValue(String sNewForceValue)
	{
		// Evaluated at set time like the name; evaluateForceValue can still resolve a remaining
		// %name% or now() form later, per request.
		this.sForceValue = evaluate(sNewForceValue);
	}

	private String sDefaultValue;

	public String getDefaultValue()
	{
		return sDefaultValue;
	}

	public void setDefaultValue(String sNewDefaultValue)
	{
		this.sDefaultValue = evaluate(sNewDefaultValue);
	}

	/**
	 * Starts as the empty string rather than null, and reset restores the empty string, unlike the
	 * option and label query texts.
	 */
	private String sNewValueQuery = "";

	public String getNewValueQuery()
	{
		return sNewValueQuery;
	}

	/** The request parameters that the ? of each query stand for, set by evaluate */
	Vector vNewValueQueryParameters = new Vector();
	Vector vOptionQueryParameters = new Vector();
	Vector vLabelQueryParameters = new Vector();

	public void setNewValueQuery(String sNewNewValueQuery)
	{
		// A fresh vector is made before evaluating so parameters from an earlier call are not
		// carried over; copies made by the copy constructor share the vector object itself.
		vNewValueQueryParameters = new Vector();
		sNewValueQuery = evaluate(sNewNewValueQuery, vNewValueQueryParameters);
	}

	private String sOptionQuery;

	public String getOptionQuery()
	{
		return sOptionQuery;
	}

	public void setOptionQuery(String sNewOptionQuery)
	{
		// Same fresh-vector step as for the new value query, so this query's parameters stay
		// separate from the others.
		vOptionQueryParameters = new Vector();
		sOptionQuery = evaluate(sNewOptionQuery, vOptionQueryParameters);
	}

	private String sOptionValues;

	public String getOptionValues()
	{
		return sOptionValues;
	}

	/**
	 * Parses text of the form value:display|value:display; a part without a colon uses the value
	 * as its display text. For 'a:Apple|b' the values are [a, b] and the display values [Apple,
	 * b]; for a part such as 'c:x:y' only x is kept as display. Null leaves the vectors untouched,
	 * and so does text with no tokens, such as an empty string.
	 */
	public void setOptionValues(String sNewOptionValues)
	{
		this.sOptionValues = sNewOptionValues;

		if (sOptionValues == null)
			return;

		// Process values and display values
		StringTokenizer theOptions = new StringTokenizer(sOptionValues, "|");

		if (theOptions.countTokens() > 0)
		{
			// Both vectors are rebuilt together so element i of one always matches element i of
			// the other, which the rendering loops rely on when stepping through them in parallel.
			vOptionValues = new Vector();
			vOptionDisplayValues = new Vector();
			while (theOptions.hasMoreTokens())
			{
				String thisToken = theOptions.nextToken();
				StringTokenizer split = new StringTokenizer(thisToken, ":");
				String option = split.nextToken();
				String displayOption = option;
				if (split.hasMoreTokens())
					displayOption = split.nextToken();
				vOptionValues.addElement(option);
				vOptionDisplayValues.addElement(displayOption);
			}
		}
	}

	private int iWhere = -1;

	public int getWhere()
	{
		return iWhere;
	}

	public void setWhere(int iNewWhere)
	{
		this.iWhere = iNewWhere;
	}

	private String sLabelQuery;

	public String getLabelQuery()
	{
		return sLabelQuery;
	}

	public void setLabelQuery(String sNewLabelQuery)
	{
		// Same fresh-vector step as the other query setters.
		vLabelQueryParameters = new Vector();
		this.sLabelQuery = evaluate(sNewLabelQuery, vLabelQueryParameters);
	}

	private Hashtable htUi;

	@Deprecated public Hashtable getUi()
	{
		return htUi;
	}

	@Deprecated public void setUi(Hashtable htNewUi)
	{
		this.htUi = htNewUi;
	}

	/**
	 * Starts with the default-zone calendar taken when the tag object was created; the copy
	 * constructor clones it so copies never share one instance.
	 */
	private Calendar calCalendar = Calendar.getInstance();

	public Calendar getCalendar()
	{
		// After setCalendar(null) each call returns a fresh default calendar, so callers never
		// receive null.
		if (calCalendar == null)
			return Calendar.getInstance();
		else
			return calCalendar;
	}

	public void setCalendar(Calendar calNewCalendar)
	{
		this.calCalendar = calNewCalendar;
	}

	private Locale lLocale = Locale.getDefault();

	public Locale getLocale()
	{ return lLocale; }

	public void setLocale(Locale lNewLocale)
	{ this.lLocale = lNewLocale; }

	private String sHelpHref;

	public String getHelpHref()
	{
		return sHelpHref;
	}

	public void setHelpHref(String sNewHelpHref)
	{
		this.sHelpHref = sNewHelpHref;
	}

	private String sHelpHrefTarget;

	public String getHelpHrefTarget()
	{
		return sHelpHrefTarget;
	}

	public void setHelpHrefTarget(String sNewHelpHrefTarget)
	{
		this.sHelpHrefTarget = sNewHelpHrefTarget;
	}

	private Properties pResources;

	public Properties getResources()
	{
		// Created on first use when no resources were set, so localize always has a Properties
		// object to query.
		if (pResources == null)
			pResources = new EchoProperties();
		return pResources;
	}

	public void setResources(Properties pNewResources)
	{
		this.pResources = pNewResources;
	}

	// Languages for multi language fields
	private Vector vLanguages;

	public Vector getLanguages()
	{
		return vLanguages;
	}

	public void setLanguages(Vector vNewLanguages)
	{
		this.vLanguages = vNewLanguages;
	}

	private String sLanguage;

	public String getLanguage()
	{
		return sLanguage;
	}

	public void setLanguage(String sNewLanguage)
	{
		this.sLanguage = sNewLanguage;
	}

	protected String sOtherField;

	public String getOtherField()
	{
		return sOtherField;
	}

	public void setOtherField(String sNewOtherField)
	{
		this.sOtherField = sNewOtherField;
	}

	/**
	 * When set, a required select still gets a blank first option, and getJsValidation rejects the
	 * form while that option, index 0, is selected.
	 */
	protected boolean bForceSelection = false;

	public boolean getForceSelection()
	{
		return bForceSelection;
	}

	public void setForceSelection(boolean bNewForceSelection)
	{
		this.bForceSelection = bNewForceSelection;
	}

	// Additional settings for richtext
	protected String sFolder;

	public String getFolder()
	{
		return sFolder;
	}

	public void setFolder(String sNewFolder)
	{
		this.sFolder = sNewFolder;
	}

	/**
	 * Passed to the richtext script as a quoted string, or as the literal null when unset; the
	 * folder setting is passed the same way.
	 */
	protected String sToolbar;

	public String getToolbar()
	{
		return sToolbar;
	}

	public void setToolbar(String sNewToolbar)
	{
		this.sToolbar = sNewToolbar;
	}

	// Select options
	private Vector vOptionValues;
	private Vector vOptionDisplayValues;

	public DbField()
	{
	}

	// Copy constructor
	public DbField(DbField other)
	{
		// Copies every configured attribute so the table keeps a snapshot independent of this tag
		// instance, which the JSP container may go on reusing for later tags.
		this.sName = other.sName;
		this.sLabel = other.sLabel;
		this.sDescription = other.sDescription;
		this.sType = other.sType;
		this.type = other.type;
		this.iSize = other.iSize;
		this.iRows = other.iRows;
		this.iColumns = other.iColumns;
		this.sAccess = other.sAccess;
		this.access = other.access;
		this.bIsId = other.bIsId;
		this.iOrder = other.iOrder;
		this.sLinkAs = other.sLinkAs;
		this.iDeleteQuery = other.iDeleteQuery;
		this.bRequired = other.bRequired;
		this.sForceValue = other.sForceValue;
		this.sDefaultValue = other.sDefaultValue;
		this.sNewValueQuery = other.sNewValueQuery;
		// The query parameter vectors are shared with the source object, not duplicated.
		this.vNewValueQueryParameters = other.vNewValueQueryParameters;
		this.sOptionQuery = other.sOptionQuery;
		this.vOptionQueryParameters = other.vOptionQueryParameters;
		// The option vectors are rebuilt from the option text rather than copied, so options
		// loaded by setOptions are not carried over, and a source without option text leaves them
		// null.
		this.setOptionValues(other.sOptionValues);
		this.iWhere = other.iWhere;
		this.sLabelQuery = other.sLabelQuery;
		this.vLabelQueryParameters = other.vLabelQueryParameters;

		if (other.htUi != null)
			this.htUi = (Hashtable) other.htUi.clone();

		// Cloned from getCalendar, so a source whose calendar is null still yields a calendar
		// here.
		this.calCalendar = (Calendar) other.getCalendar().clone();

		this.lLocale = other.lLocale;
		this.sHelpHref = other.sHelpHref;
		this.sHelpHrefTarget = other.sHelpHrefTarget;
		// The languages vector is the same object as the source's.
		this.vLanguages = other.vLanguages;
		this.sLanguage = other.sLanguage;
		this.sOtherField = other.sOtherField;

		this.sFolder = other.sFolder;
		this.sToolbar = other.sToolbar;
		this.bForceSelection = other.bForceSelection;
	}

	// A format in this field's locale, on a copy of its calendar
	private SimpleDateFormat localFormat(String sPattern)
	{
		// Each format gets its own calendar clone because SimpleDateFormat changes its calendar
		// while formatting and parsing; without the clone, formats would alter the field's
		// calendar and each other.
		SimpleDateFormat format = new SimpleDateFormat(sPattern, this.getLocale());
		format.setCalendar((Calendar) this.getCalendar().clone());
		return format;
	}

	/**
	 * Builds the HTML for this field in form row iRowNum, where row 0 is the insert row: pressing
	 * Enter there sets formAction_0 to 'insert', while other rows set their formAction to 'update'
	 * and call the table's saveVisibility script on change. Controls are named name_row, for
	 * example price_3. A null value is treated as empty, after date types have first substituted
	 * the calendar's current time.
	 */
	public String getHtmlFormInput(Object value, boolean insert, HttpServletRequest req, DbTable table, int iRowNum)
	{
		// Display formats use the field's locale and a copy of its calendar; the two ISO formats
		// parse stored text in the read-only branch before it is reformatted.
		SimpleDateFormat timeFormat = localFormat("HH:mm");
		SimpleDateFormat dateFormat = localFormat("d MMM yyyy");
		SimpleDateFormat dateTimeFormat = localFormat("d MMM yyyy h:mm a");
		SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		// A default date input is prepared so dtInput is never null; the date, time and timestamp
		// cases below replace it with one carrying the value.
		InputDateTime dtInput = new InputDateTime();
		if (iRowNum != 0)
			dtInput.setOnChange("saveVisibility_" + table.getTableName() + "(true); this.form.formAction_" + iRowNum + ".value='update';");

		// Only the ARRAY case sets this; later it decides between the multi-value widget and a
		// plain select.
		InputMultiValue mvInput = null;

		dtInput.setLocale(this.getLocale());
		dtInput.setResources(this.getResources());

		try
		{
			switch (type)
			{
				case Types.DATE:
					// A missing date shows the calendar's current time, handed to the input as
					// Date.toString() text.
					if (value == null)
						value = this.getCalendar().getTime();

					dtInput = new InputDateTime(this.getLocale(), java.util.Calendar.getInstance(), value.toString(), getName() + "_" + iRowNum, getLabel(), getDescription(),
							"db_form_field", type, getRequired(), getResources());
					if (iRowNum != 0)
						dtInput.setOnChange("saveVisibility_" + table.getTableName() + "(true); this.form.formAction_" + iRowNum + ".value='update';");
					break;

				case Types.TIME:
					if (value == null)
						value = this.getCalendar().getTime();

					dtInput = new InputDateTime(this.getLocale(), java.util.Calendar.getInstance(), value.toString(), getName() + "_" + iRowNum, getLabel(), getDescription(),
							"db_form_field", type, getRequired(), getResources());
					if (iRowNum != 0)
						dtInput.setOnChange("saveVisibility_" + table.getTableName() + "(true); this.form.formAction_" + iRowNum + ".value='update';");
					break;

				case Types.TIMESTAMP:
					if (value == null)
						value = this.getCalendar().getTime();

					// Unlike date and time, the timestamp input receives the label and description
					// after evaluateExpression, so %name% forms are resolved for it.
					dtInput = new InputDateTime(this.getLocale(), java.util.Calendar.getInstance(), value.toString(), getName() + "_" + iRowNum, evaluateLabel(req), evaluateDescription(req),
							"db_form_field", type, getRequired(), getResources());
					if (iRowNum != 0)
						dtInput.setOnChange("saveVisibility_" + table.getTableName() + "(true); this.form.formAction_" + iRowNum + ".value='update';");
					break;

				case Types.ARRAY:
					// Multi-value text is comma-separated and offered from the option values; a
					// null value becomes an empty list.
					if (value == null)
						value = "";
					mvInput = new InputMultiValue(value.toString(), getName() + "_" + iRowNum, getLabel(), getDescription(), "db_form_field", getName() + "_" + iRowNum, ",", vOptionValues,
							getResources());
					if (iRowNum != 0)
					{
						mvInput.setOnChange("saveVisibility_" + table.getTableName() + "(true); this.form.formAction_" + iRowNum + ".value='update';");
						mvInput.setOnKeyPress("saveVisibility_" + table.getTableName() + "(true); this.form.formAction_" + iRowNum + ".value='update';");
					}
					break;
			}
		}
		catch (Exception e)
		{
			throw new NullPointerException(e.toString());
		}

		String html = "";
		if (value == null)
			value = "";

		if (access == ACCESS_HIDDEN)
		{
			// Hidden fields still post their value, so an update keeps the stored value.
			html = "<input name=\"" + getName() + "_" + iRowNum + "\" type=\"hidden\" value=\"" + xmlEscape(value) + "\"/>";
		}
		else if (access != ACCESS_READ && (access != ACCESS_READWRITEONCE && !getIsId() || insert))
		{
			// Reached when the editable test holds: READWRITE is editable unless the field is an
			// id outside an insert, READWRITEONCE only when insert is true, READ never. With
			// options defined, a select is drawn, or the multi-value widget for ARRAY fields.
			if (vOptionValues != null)
			{
				if (mvInput == null)
				{
					String sOnChange = "";
					// When another field is named, a change here reloads that field's style panels
					// through its loadStyle_ function, which only the REF branch emits.
					if (getOtherField() != null)
					{
						sOnChange += "loadStyle_" + table.getTableName() + "_" + this.getOtherField() + "_" + iRowNum + "(this.form);";
					}
					if (iRowNum != 0)
					{
						sOnChange += "saveVisibility_" + table.getTableName() + "(true); this.form.formAction_" + iRowNum + ".value='update';";
					}

					// Enter in the select sets the row action to insert or update and submits only
					// if the form's onsubmit returns true.
					html = "<select name=\"" + getName() + "_" + iRowNum + "\" title=\"" + xmlEscape(evaluateDescription(req)) + "\"" +
						(sOnChange.length() > 0 ? " onchange=\"" + sOnChange + "\"" : "") +
						" onkeypress=\"if (event.keyCode==13) { this.form.formAction_" +
						iRowNum + ".value = '" + (iRowNum == 0 ? "insert" : "update") +
						"'; if (this.form.onsubmit()) this.form.submit(); }\">\n";
					// The blank first option lets an optional field be cleared; with
					// forceSelection it is added even when required, and validation then refuses
					// index 0.
					if (!getRequired() || this.getForceSelection())
						html += "<option></option>\n";
					Enumeration values = vOptionValues.elements();
					Enumeration displayValues = vOptionDisplayValues.elements();
					while (values.hasMoreElements())
					{
						String thisValue = values.nextElement().toString();
						html += "<option value=\"" + xmlEscape(thisValue) + "\"";
						// Option values are compared as strings, so a stored Integer 5 matches
						// option text '5'.
						if (thisValue.equals(value.toString()))
							html += " selected=\"selected\"";
						html += ">" + xmlEscape(displayValues.nextElement()) + "</option>\n";
					}
					html += "</select>\n";
				}
				else
				{
					html = mvInput.getHtml();
				}
			}
			else
			{
				if (getRows() == 1)
				{
					switch (type)
					{
						case Types.DATE:
						case Types.TIME:
						case Types.TIMESTAMP:
							html = dtInput.getHtml();
							break;

						// Integer and numeric inputs share right-aligned markup; their different
						// checks live in getJsValidation.
						case Types.INTEGER:
							html = "<input name=\"" + getName() + "_" + iRowNum + "\" type=\"text\" value=\"" + xmlEscape(value) + "\" size=\"" + getSize() +
								"\" title=\"" + xmlEscape(evaluateDescription(req)) + "\" style=\"text-align: right;\"" +
								(iRowNum != 0 ? " onchange=\"saveVisibility_" + table.getTableName() + "(true); this.form.formAction_" + iRowNum + ".value='update';\"" : "") +
								" onkeypress=\"" + (iRowNum != 0 ? "saveVisibility_" + table.getTableName() + "(true); this.form.formAction_" + iRowNum + ".value='update';" : "") +
								"if (event.keyCode==13) { this.form.formAction_" +
								iRowNum + ".value = '" + (iRowNum == 0 ? "insert" : "update") +
								"'; if (this.form.onsubmit()) this.form.submit(); }\"/>";
							break;

						case Types.NUMERIC:
							html = "<input name=\"" + getName() + "_" + iRowNum + "\" type=\"text\" value=\"" + xmlEscape(value) + "\" size=\"" + getSize() +
								"\" title=\"" + xmlEscape(evaluateDescription(req)) + "\" style=\"text-align: right;\"" +
								(iRowNum != 0 ? " onchange=\"saveVisibility_" + table.getTableName() + "(true); this.form.formAction_" + iRowNum + ".value='update';\"" : "") +
								" onkeypress=\"" + (iRowNum != 0 ? "saveVisibility_" + table.getTableName() + "(true); this.form.formAction_" + iRowNum + ".value='update';" : "") +
								"if (event.keyCode==13) { this.form.formAction_" +
								iRowNum + ".value = '" + (iRowNum == 0 ? "insert" : "update") +
								"'; if (this.form.onsubmit()) this.form.submit(); }\"/>";
							break;

						// Style editor: a hidden input holds the style string, and one hidden span
						// per kind of the other field's type holds setting inputs whose changes
						// call saveStyle_ to rebuild that string.
						case Types.REF:
							html = "<input name=\"" + getName() + "_" + iRowNum + "\" type=\"hidden\" value=\""+xmlEscape(value)+"\" "+
								(iRowNum != 0 ? " onchange=\"saveStyle_" + table.getTableName() + "_" +
								getName() + "_" + iRowNum + "(this.form);\"" : "") + "/><span id=\"" +
								table.getTableName() + "_" + getName() + "_" + iRowNum + "_radio\" style=\"display: none;\" class=\"db_style_field\"><span class=\"setting\">" +
								localize("Radio") + ":<input name=\"" + getName() + "_" + iRowNum +
								"_radio\" type=\"checkbox\" value=\"radio\" onchange=\"saveStyle_" + table.getTableName() + "_" +
								getName() + "_" + iRowNum + "(this.form);\"/></span></span>" +
								"<span id=\"" +
								table.getTableName() + "_" + getName() + "_" + iRowNum +
								"_boolean\" style=\"display: none;\" class=\"db_style_field\"><span class=\"setting\"><select name=\"" + getName() + "_" + iRowNum + "_boolean\"" +
								" onchange=\"saveStyle_" + table.getTableName() + "_" +
								getName() + "_" + iRowNum + "(this.form);\">" +
								"<option value=\"\">" + localize("Checkbox") + "</option>" +
								"<option value=\"radio\">" + localize("Radio") + "</option>" +
								"<option value=\"select\">" + localize("Select") + "</option>" +
								"</select></span></span>" +
								"<span id=\"" +
								table.getTableName() + "_" + getName() + "_" + iRowNum +
								"_select\" style=\"display: none;\" class=\"db_style_field\"><span class=\"setting\">" +
								localize("Other") + ":<input name=\"" + getName() + "_" + iRowNum +
								"_other\" type=\"checkbox\" value=\"other\" onchange=\"saveStyle_" + table.getTableName() + "_" +
								getName() + "_" + iRowNum + "(this.form);\"/></span>" +
								" <span class=\"setting\">" + localize("Multiple") + ":<input name=\"" + getName() + "_" + iRowNum +
								"_multiple\" type=\"checkbox\" value=\"multiple\" onchange=\"saveStyle_" + table.getTableName() + "_" +
								getName() + "_" + iRowNum + "(this.form);\"/></span></span>" +
								"<span id=\"" +
								table.getTableName() + "_" + getName() + "_" + iRowNum +
								"_numeric\" style=\"display: none;\" class=\"db_style_field\"><span class=\"setting\">" +
								localize("Size") + ":<input name=\"" + getName() + "_" + iRowNum +
								"_numsize\" type=\"number\" size=\"2\" value=\"\" onchange=\"saveStyle_" + table.getTableName() + "_" +
								getName() + "_" + iRowNum + "(this.form);\"/></span>" +
								" <span class=\"setting\">" + localize("Slider") + ":<input name=\"" + getName() + "_" + iRowNum +
								"_slider\" type=\"checkbox\" value=\"slider\" onchange=\"saveStyle_" + table.getTableName() + "_" +
								getName() + "_" + iRowNum + "(this.form);\"/></span>" +
								" <span class=\"setting\">" + localize("from") + ":<input name=\"" + getName() + "_" + iRowNum +
								"_min\" type=\"number\" size=\"2\" value=\"\" onchange=\"saveStyle_" + table.getTableName() + "_" +
								getName() + "_" + iRowNum + "(this.form);\"/></span>" +
								" <span class=\"setting\">" + localize("from label") + ":<input name=\"" + getName() + "_" + iRowNum +
								"_minlabel\" type=\"text\" size=\"8\" value=\"\" onchange=\"saveStyle_" + table.getTableName() + "_" +
								getName() + "_" + iRowNum + "(this.form);\"/></span>" +
								" <span class=\"setting\">" + localize("to") + ":<input name=\"" + getName() + "_" + iRowNum +
								"_max\" type=\"number\" size=\"2\" value=\"\" onchange=\"saveStyle_" + table.getTableName() + "_" +
								getName() + "_" + iRowNum + "(this.form);\"/></span>" +
								" <span class=\"setting\">" + localize("to label") + ":<input name=\"" + getName() + "_" + iRowNum +
								"_maxlabel\" type=\"text\" size=\"8\" value=\"\" onchange=\"saveStyle_" + table.getTableName() + "_" +
								getName() + "_" + iRowNum + "(this.form);\"/></span></span>" +
								"<span id=\"" + table.getTableName() + "_" + getName() + "_" + iRowNum +
								"_size\" style=\"display: none;\" class=\"db_style_field\"><span class=\"setting\">" + localize("Size") + ":<input name=\"" + getName() + "_" + iRowNum +
								"_size\" type=\"number\" size=\"2\" value=\"\" onchange=\"saveStyle_" + table.getTableName() + "_" +
								getName() + "_" + iRowNum + "(this.form);\"/></span></span>" +
								"<span id=\"" + table.getTableName() + "_" + getName() + "_" + iRowNum +
								"_dimensions\" style=\"display: none;\" class=\"db_style_field\"><span class=\"setting\">" + localize("Cols") + ":<input name=\"" + getName() + "_" + iRowNum +
								"_cols\" type=\"number\" size=\"2\" value=\"\" onchange=\"saveStyle_" + table.getTableName() + "_" +
								getName() + "_" + iRowNum + "(this.form);\"/></span>" +
								" <span class=\"setting\">" + localize("x&nbsp;Rows") + ":<input name=\"" + getName() + "_" + iRowNum +
								"_rows\" type=\"number\" size=\"2\" value=\"\" onchange=\"saveStyle_" + table.getTableName() + "_" +
								getName() + "_" + iRowNum + "(this.form);\"/></span></span>" +
								"<span id=\"" + table.getTableName() + "_" + getName() + "_" + iRowNum + "_date\" "+
								"style=\"display: none;\" class=\"db_style_field\"><span class=\"setting\">" +
								localize("Year&nbsp;from") + ":<input name=\"" + getName() + "_" + iRowNum +
								"_start\" type=\"number\" size=\"4\" value=\"\" onchange=\"saveStyle_" + table.getTableName() + "_" +
								getName() + "_" + iRowNum + "(this.form);\"/></span>" +
								" <span class=\"setting\">" + localize("to") + ":<input name=\"" + getName() + "_" + iRowNum +
								"_end\" type=\"number\" size=\"4\" value=\"\" onchange=\"saveStyle_" + table.getTableName() + "_" +
								getName() + "_" + iRowNum + "(this.form);\"/></span>" +
								" <span class=\"setting\">" + localize("Today") + ":<input name=\"" + getName() + "_" + iRowNum +
								"_now\" type=\"checkbox\" value=\"now\" onchange=\"saveStyle_" + table.getTableName() + "_" +
								getName() + "_" + iRowNum + "(this.form);\"/></span></span>";
							// saveStyle_ reads the type from the field named by getOtherField in
							// the same row and joins the settings: integer with size 3, range 0 to
							// 10, labels lo and hi and slider checked gives '3 0-10 lo|hi slider',
							// and text with 40 cols and 5 rows gives '40x5'. loadStyle_ shows the
							// span for that type and splits the string back, padding missing parts
							// with '-' and '|' so the range and label splits always have elements.
							// loadStyle_ runs at once on the form whose id is 'frm' plus the table
							// name.
							html += "<script type=\"text/javascript\">//<![CDATA[\n " +
								" // Interpret style definition\n" +
								" function saveStyle_" + table.getTableName() + "_" +
								getName() + "_" + iRowNum + "(frm)\n" +
								" {\n" +
								"  var sType = frm."+ this.getOtherField()+"_"+iRowNum +".value;\n" +
								"  var sStyle = \"\";\n" +
								"  switch (sType)\n" +
								"  {\n" +
								"   case \"select\":\n" +
								"    if (frm."+getName()+"_"+iRowNum +"_radio.checked) sStyle += \"radio \";\n" +
								"    if (frm."+getName()+"_"+iRowNum +"_other.checked) sStyle += \"other \";\n" +
								"    if (frm."+getName()+"_"+iRowNum +"_multiple.checked) sStyle += \"multiple \";\n" +
								"    break;\n" +
								"   case \"boolean\":\n" +
								"    sStyle += frm."+getName()+"_"+iRowNum +"_boolean.value;\n" +
								"    break;\n" +
								"   case \"integer\":\n" +
								"   case \"number\":\n" +
								"    sStyle += frm."+getName()+"_"+iRowNum +"_numsize.value;\n" +
								"    sStyle += \" \" + frm."+getName()+"_"+iRowNum +"_min.value;\n" +
								"    sStyle += \"-\" + frm."+getName()+"_"+iRowNum +"_max.value;\n" +
								"    sStyle += \" \" + frm."+getName()+"_"+iRowNum +"_minlabel.value;\n" +
								"    sStyle += \"|\" + frm."+getName()+"_"+iRowNum +"_maxlabel.value;\n" +
								"    if (frm."+getName()+"_"+iRowNum +"_slider.checked) sStyle += \" slider\";\n" +
								"    break;\n" +
								"   case \"string\":\n" +
								"    sStyle += frm."+getName()+"_"+iRowNum +"_size.value;\n" +
								"    break;\n" +
								"   case \"text\":\n" +
								"    sStyle += frm."+getName()+"_"+iRowNum +"_cols.value + \"x\" + frm."+getName()+"_"+iRowNum +"_rows.value;\n" +
								"    break;\n" +
								"   case \"date\":\n" +
								"   case \"time\":\n" +
								"   case \"datetime\":\n" +
								"    sStyle += frm."+getName()+"_"+iRowNum +"_start.value + \" \" + frm."+getName()+"_"+iRowNum +"_end.value + \" \";\n" +
								"    if (frm."+getName()+"_"+iRowNum +"_now.checked) sStyle += \"now \";\n" +
								"    break;\n" +
								"  }\n" +
								"  frm." +getName()+"_"+iRowNum + ".value = sStyle;"+
								(iRowNum != 0 ? "\n" +
								"  saveVisibility_" + table.getTableName() + "(true); frm.formAction_"+
								iRowNum + ".value='update';" : "") +
								"\n" +
								" }\n" +
								" // Interpret style definition\n" +
								" function loadStyle_" + table.getTableName() + "_" +
								getName() + "_" + iRowNum + "(frm)\n" +
								" {\n" +
								"  var sType = \"\";\n" +
								"  if (frm == null) return;\n" +
								"   sType = frm."+this.getOtherField()+"_"+iRowNum +".value;\n" +
								"  var sStyle = frm." +getName()+"_"+iRowNum + ".value;\n" +
								"  var spanRadio = document.getElementById(\"" + table.getTableName() + "_" + getName() + "_" + iRowNum + "_radio\");\n" +
								"  var spanBoolean = document.getElementById(\"" + table.getTableName() + "_" + getName() + "_" + iRowNum + "_boolean\");\n" +
								"  var spanSelect = document.getElementById(\"" + table.getTableName() + "_" + getName() + "_" + iRowNum + "_select\");\n" +
								"  var spanSize = document.getElementById(\"" + table.getTableName() + "_" + getName() + "_" + iRowNum + "_size\");\n" +
								"  var spanDimensions = document.getElementById(\"" + table.getTableName() + "_" + getName() + "_" + iRowNum + "_dimensions\");\n" +
								"  var spanDate = document.getElementById(\"" + table.getTableName() + "_" + getName() + "_" + iRowNum + "_date\");\n" +
								"  var spanNumeric = document.getElementById(\"" + table.getTableName() + "_" + getName() + "_" + iRowNum + "_numeric\");\n" +
								"  switch (sType)\n" +
								"  {\n" +
								"   case \"select\":\n" +
								"    spanRadio.style.display = \"\";\n" +
								"    spanBoolean.style.display = \"none\";\n" +
								"    spanSelect.style.display = \"\";\n" +
								"    spanSize.style.display = \"none\";\n" +
								"    spanNumeric.style.display = \"none\";\n" +
								"    spanDimensions.style.display = \"none\";\n" +
								"    spanDate.style.display = \"none\";\n" +
								"    if (sStyle.indexOf(\"radio\")>=0) frm."+getName()+"_"+iRowNum +"_radio.checked = true;\n" +
								"    if (sStyle.indexOf(\"other\")>=0) frm."+getName()+"_"+iRowNum +"_other.checked = true;\n" +
								"    if (sStyle.indexOf(\"multiple\")>=0) frm."+getName()+"_"+iRowNum +"_multiple.checked = true;\n" +
								"    break;\n" +
								"   case \"boolean\":\n" +
								"    spanRadio.style.display = \"none\";\n" +
								"    spanBoolean.style.display = \"\";\n" +
								"    spanSelect.style.display = \"none\";\n" +
								"    spanSize.style.display = \"none\";\n" +
								"    spanNumeric.style.display = \"none\";\n" +
								"    spanDimensions.style.display = \"none\";\n" +
								"    spanDate.style.display = \"none\";\n" +
								"    if (sStyle.indexOf(\"radio\")>=0) frm."+getName()+"_"+iRowNum +"_boolean.selectedIndex = 1;\n" +
								"    else if (sStyle.indexOf(\"select\")>=0) frm."+getName()+"_"+iRowNum +"_boolean.selectedIndex = 2;\n" +
								"    else frm."+getName()+"_"+iRowNum +"_boolean.selectedIndex = 0;\n" +
								"    break;\n" +
								"   case \"integer\":\n" +
								"   case \"number\":\n" +
								"    spanRadio.style.display = \"none\";\n" +
								"    spanBoolean.style.display = \"none\";\n" +
								"    spanSize.style.display = \"none\";\n" +
								"    spanNumeric.style.display = \"\";\n" +
								"    spanDimensions.style.display = \"none\";\n" +
								"    spanSelect.style.display = \"none\";\n" +
								"    spanDate.style.display = \"none\";\n" +
								"    var parts = sStyle.split(\" \");\n" +
								"    if (parts.length < 2) parts.push(\"-\");\n" +
								"    if (parts.length < 3) parts.push(\"|\");\n" +
								"    frm."+getName()+"_"+iRowNum +"_numsize.value = parts[0];\n" +
								"    var range = parts[1].split(\"-\");\n" +
								"    frm."+getName()+"_"+iRowNum +"_min.value = range[0];\n" +
								"    frm."+getName()+"_"+iRowNum +"_max.value = range[1];\n" +
								"    range = parts[2].split(\"|\");\n" +
								"    frm."+getName()+"_"+iRowNum +"_minlabel.value = range[0];\n" +
								"    frm."+getName()+"_"+iRowNum +"_maxlabel.value = range[1];\n" +
								"    if (sStyle.indexOf(\"slider\")>=0) frm."+getName()+"_"+iRowNum +"_slider.checked = true;\n" +
								"    break;\n" +
								"   case \"string\":\n" +
								"    spanRadio.style.display = \"none\";\n" +
								"    spanBoolean.style.display = \"none\";\n" +
								"    spanSize.style.display = \"\";\n" +
								"    spanNumeric.style.display = \"none\";\n" +
								"    spanDimensions.style.display = \"none\";\n" +
								"    spanSelect.style.display = \"none\";\n" +
								"    spanDate.style.display = \"none\";\n" +
								"    frm."+getName()+"_"+iRowNum +"_size.value = sStyle;\n" +
								"    break;\n" +
								"   case \"text\":\n" +
								"    spanRadio.style.display = \"none\";\n" +
								"    spanBoolean.style.display = \"none\";\n" +
								"    spanSize.style.display = \"none\";\n" +
								"    spanNumeric.style.display = \"none\";\n" +
								"    spanDimensions.style.display = \"\";\n" +
								"    spanSelect.style.display = \"none\";\n" +
								"    spanDate.style.display = \"none\";\n" +
								"    frm."+getName()+"_"+iRowNum +"_cols.value = sStyle.split(\"x\")[0];\n" +
								"    frm."+getName()+"_"+iRowNum +"_rows.value = sStyle.split(\"x\")[1];\n" +
								"    break;\n" +
								"   case \"date\":\n" +
								"   case \"time\":\n" +
								"   case \"datetime\":\n" +
								"    spanRadio.style.display = \"none\";\n" +
								"    spanBoolean.style.display = \"none\";\n" +
								"    spanSize.style.display = \"none\";\n" +
								"    spanNumeric.style.display = \"none\";\n" +
								"    spanDimensions.style.display = \"none\";\n" +
								"    spanSelect.style.display = \"none\";\n" +
								"    spanDate.style.display = \"\";\n" +
								"    frm."+getName()+"_"+iRowNum +"_start.value = sStyle.split(\" \")[0];\n" +
								"    frm."+getName()+"_"+iRowNum +"_end.value = sStyle.split(\" \")[1];\n" +
								"    if (sStyle.indexOf(\"now\")>=0) frm."+getName()+"_"+iRowNum +"_now.checked = true;\n" +
								"    break;\n" +
								"   default:\n" +
								"    spanBoolean.style.display = \"none\";\n" +
								"    spanRadio.style.display = \"none\";\n" +
								"    spanSize.style.display = \"none\";\n" +
								"    spanNumeric.style.display = \"none\";\n" +
								"    spanDimensions.style.display = \"none\";\n" +
								"    spanSelect.style.display = \"none\";\n" +
								"    spanDate.style.display = \"none\";\n" +
								"    break;\n" +
								"  }\n" +
								" }\n" +
								" loadStyle_" + table.getTableName() + "_" + getName() + "_" + iRowNum + "(document.getElementById(\"frm" + table.getTableName() + "\"));\n" +
								"//]]></script>";
							break;

						default:
							// Plain text input unless the field is multilingual, in which case
							// InputMultilingual draws it with the field's languages and current
							// language.
							if (!isMultiLingual())
								html = "<input name=\"" + getName() + "_" + iRowNum + "\" type=\"text\" value=\"" + xmlEscape(value) + "\" size=\"" + getSize() +
									"\" title=\"" + xmlEscape(evaluateDescription(req)) + "\"" +
									(iRowNum != 0 ? " onchange=\"saveVisibility_" + table.getTableName() + "(true); this.form.formAction_" + iRowNum + ".value='update';\"" : "") +
									" onkeypress=\"" + (iRowNum != 0 ? "saveVisibility_" + table.getTableName() + "(true); this.form.formAction_" + iRowNum + ".value='update';" : "") +
									"if (event.keyCode==13) { this.form.formAction_" +
									iRowNum + ".value = '" + (iRowNum == 0 ? "insert" : "update") +
									"'; if (this.form.onsubmit()) this.form.submit(); }\"/>";
							else
							{
								InputMultilingual txtInput = new InputMultilingual(value.toString(), getName() + "_" + iRowNum, getLabel(), evaluateDescription(req), "db_form_field",
										getLanguages());
								if (iRowNum != 0)
								{
									txtInput.setOnChange("saveVisibility_" + table.getTableName() + "(true); this.form.formAction_" + iRowNum + ".value='update';");
									txtInput.setOnKeyPress("saveVisibility_" + table.getTableName() + "(true); this.form.formAction_" + iRowNum + ".value='update';");
								}
								txtInput.setResources(getResources());
								txtInput.setSize(getSize());
								txtInput.setLanguage(getLanguage());
								html = txtInput.getHtml();
							}
							break;
					}
				}
				else
				{
					// For BLOB with several rows, a textarea that the richtext script takes over,
					// passed getSize()*8 and getRows()*17; size 16 and 5 rows give 128 and 85.
					// Multilingual content is wrapped in languageEscape tags inside the textarea.
					if (type == Types.BLOB)
					{
						// Rich text editor
						html = "\n<textarea id=\"" +
							table.getTableName() + "_" + getName() + "_" + iRowNum + "\"" +
							" name=\"" + getName() + "_" + iRowNum + "\" cols=\"" +
							getSize() + "\" rows=\"" + getRows() + "\" wrap=\"VIRTUAL\"" +
							" title=\"" + xmlEscape(evaluateDescription(req)) + "\">" +
							(isMultiLingual() ? "<languageEscape>" : "") +
							xmlEscape(value) +
							(isMultiLingual() ? "</languageEscape>" : "") +
							"</textarea>";
						html += "<script type=\"text/javascript\">//<![CDATA[\n " +
							"var editor = richtext('" +
							table.getTableName() + "_" + getName() + "_" + iRowNum + "', " +
							(sToolbar == null ? "null" : "'" + sToolbar + "'") + ", " +
							(sFolder == null ? "null" : "'" + sFolder + "'") + ", " +
							getSize() * 8 + ", " + getRows() * 17 + ", \"saveVisibility_" +
							table.getTableName() + "(true);  document.getElementById('frm" + table.getTableName() + "').formAction_" +
							iRowNum + ".value='update'; \");\n//]]>" +
							"</script>";
					}
					else
					{
						// Multi line non rich text editor
						html = "\n<textarea name=\""+getName()+"_"+iRowNum+"\""+
								(iRowNum != 0 ? " onchange=\"saveVisibility_" + table.getTableName() + "(true); this.form.formAction_" + iRowNum + ".value='update';\""+
								" onkeypress=\"saveVisibility_" + table.getTableName() + "(true); this.form.formAction_" + iRowNum + ".value='update';\"" : "")+
								" cols=\""+getSize()+"\" rows=\""+getRows()+"\" wrap=\"VIRTUAL\" title=\""+xmlEscape(evaluateDescription(req))+"\">"+
								xmlEscape(value)+"</textarea>";
					}
				}
			}
		}
		else
		{
			// Read-only display: the hidden input keeps the value in the post, and the span shows
			// it with the description as tooltip.
			html = "<input name=\"" + getName() + "_" + iRowNum + "\" type=\"hidden\" value=\"" + xmlEscape(value) + "\"/>" +
				"<span title=\"" + xmlEscape(evaluateDescription(req)) + "\">";
			// With options, the display text of the matching option is shown and the method
			// returns here; a value matching no option shows an empty span.
			if (vOptionValues != null)
			{
				Enumeration values = vOptionValues.elements();
				Enumeration displayValues = vOptionDisplayValues.elements();
				while (values.hasMoreElements())
				{
					String thisValue = values.nextElement().toString();
					String thisDisplayValue = displayValues.nextElement().toString();
					if (thisValue.equals(value.toString()))
					{
						html += xmlEscape(thisDisplayValue);
						break;
					}
				}
				html += "</span>";
				return html;
			}
			if (value != null)
			{
				try
				{
					// Dates and timestamps are read as ISO text and shown in the locale's long
					// form; time is parsed and reformatted with HH:mm, which normalises it. Text
					// that fails to parse is shown escaped as given.
					switch (type)
					{
						case Types.DATE:
							html += dateFormat.format(isoDateFormat.parse(value.toString()));
							break;
						case Types.TIME:
							html += timeFormat.format(timeFormat.parse(value.toString()));
							break;
						case Types.TIMESTAMP:
							html += dateTimeFormat.format(isoDateTimeFormat.parse(value.toString()));
							break;
						default:
							html += (type == Types.BLOB || isMultiLingual() ? value.toString() : xmlEscape(value));
					}
				}
				catch (Exception x)
				{
					html+=xmlEscape(value);
				}
			}
			html += "</span>";
		}

		return html;
	}

	/**
	 * Returns JavaScript statements, not a function: they use a variable named form, focus the
	 * failing input and return false, so they must be placed inside the table's submit handler.
	 * Only READWRITE and READWRITEONCE fields produce any; other fields return the empty string.
	 */
	public String getJsValidation(HttpServletRequest req, int iRowNum)
	{
		String js = "";

		InputDateTime dtInput = new InputDateTime();

		dtInput.setLocale(this.getLocale());
		dtInput.setResources(this.getResources());

		if (access == ACCESS_READWRITE || access == ACCESS_READWRITEONCE)
		{
			if (vOptionValues == null)
			{
				// The required check comes first; for multilingual text and date types the
				// assignments below replace it rather than append to it, and the date inputs
				// receive the required flag themselves.
				if (getRequired())
				{
					js += " // " + getName() + " required\n";
					js += " if (form." + getName() + "_" + iRowNum + ".value == '')\n";
					js += " {\n";
					// jsEscape keeps a label containing quotes, angle brackets or line breaks from
					// ending the alert's single-quoted string or the script block.
					js += "  alert('" + localize("Please enter a value for {0}", jsEscape(evaluateLabel(req))) + ".');\n";
					js += "  form." + getName() + "_" + iRowNum + ".focus();\n";
					js += "  return  false;\n";
					js += " }\n";
				}

				switch (type)
				{
					case Types.INTEGER:
						js += " // " + getName() + " integer\n";
						// parseInt reads a leading number, so '12abc' passes while 'abc' fails; an
						// empty value passes here and is left to the required check.
						js += " if (form." + getName() + "_" + iRowNum + ".value != '' && isNaN(parseInt(form." + getName() + "_" + iRowNum + ".value)))\n";
						js += " {\n";
						js += "  alert('" + localize("{0} must be a number", jsEscape(evaluateLabel(req))) + "');\n";
						js += "  form." + getName() + "_" + iRowNum + ".focus();\n";
						js += "  return  false;\n";
						js += " }\n";
						break;

					case Types.NUMERIC:
						js += " // " + getName() + " number\n";
						js += " if (form." + getName() + "_" + iRowNum + ".value != '' && isNaN(parseFloat(form." + getName() + "_" + iRowNum + ".value)))\n";
						js += " {\n";
						js += "  alert('" + localize("{0} must be a number", jsEscape(evaluateLabel(req))) + "');\n";
						js += "  form." + getName() + "_" + iRowNum + ".focus();\n";
						js += "  return  false;\n";
						js += " }\n";
						break;

					case Types.REF:
						break;

					case Types.VARCHAR:
						// Only multilingual text gets checks of its own, built by
						// InputMultilingual.
						if (isMultiLingual())
						{
							InputMultilingual txtInput = new InputMultilingual("", getName() + "_" + iRowNum, getLabel(), evaluateDescription(req), "db_form_field", getLanguages());
							txtInput.setResources(getResources());
							txtInput.setLanguage(getLanguage());
							js = txtInput.getJsValidation("form");
						}
						break;

					case Types.ARRAY:
						break;

					case Types.DATE:
						// Date inputs are built with the field's calendar and checked by
						// InputDateTime, whose script replaces whatever was built above.
						dtInput = new InputDateTime(this.getLocale(), this.getCalendar(), null, this.getName() + "_" + iRowNum, this.getLabel(), this.getDescription(), "db_form_field",
								type, this.getRequired(), this.getResources());
						js = dtInput.getJsValidation("form");
						break;

					case Types.TIME:
						dtInput = new InputDateTime(this.getLocale(), this.getCalendar(), null, this.getName() + "_" + iRowNum, this.getLabel(), this.getDescription(), "db_form_field",
								type, this.getRequired(), this.getResources());
						js = dtInput.getJsValidation("form");
						break;

					case Types.TIMESTAMP:
						dtInput = new InputDateTime(this.getLocale(), this.getCalendar(), null, this.getName() + "_" + iRowNum, this.evaluateLabel(req), this.evaluateDescription(req),
								"db_form_field", type, this.getRequired(), this.getResources());
						js = dtInput.getJsValidation("form");
						break;
				}
			}
			else
			{
				// For option lists only a plain select is checked; multi-value ARRAY fields get no
				// script.
				if (type != Types.ARRAY)
				{
					if (this.getForceSelection())
					{
						js += " // " + getName() + " selected\n";
						// Index 0 is the blank option that getHtmlFormInput adds when
						// forceSelection is set.
						js += " if (form." + getName() + "_" + iRowNum + ".selectedIndex == 0)\n";
						js += " {\n";
						js += "  alert('" + localize("Please enter a value for {0}", jsEscape(evaluateLabel(req))) + "');\n";
						js += "  form." + getName() + "_" + iRowNum + ".focus();\n";
						js += "  return  false;\n";
						js += " }\n";
					}
				}
			}
		}
		return js;
	}

	/**
	 * Loads options from a query result: column 1 is the value and column 2 the display text, both
	 * kept as the objects JDBC returns. Any option list set earlier is replaced. An SQLException
	 * ends the loop quietly, keeping the rows read before it.
	 */
	public void setOptions(ResultSet values)
	{
		vOptionValues = new Vector();
		vOptionDisplayValues = new Vector();
		try
		{
			while (values.next())
			{
				vOptionValues.addElement(values.getObject(1));
				vOptionDisplayValues.addElement(values.getObject(2));
			}
		}
		catch (SQLException e)
		{
		}
	}

	public String evaluateLabel(HttpServletRequest req)
	{
		// A null result becomes the empty string so it can be joined into HTML and script.
		Object label = evaluateExpression(getLabel(), req);
		return label == null ? "" : label.toString();
	}

	public String evaluateDescription(HttpServletRequest req)
	{
		Object description = evaluateExpression(getDescription(), req);
		return description == null ? "" : description.toString();
	}

	public Object evaluateForceValue(HttpServletRequest req)
	{
		// Unlike label and description, forced and default values may come back null, meaning no
		// value.
		return evaluateExpression(getForceValue(), req);
	}

	public Object evaluateDefaultValue(HttpServletRequest req)
	{
		return evaluateExpression(getDefaultValue(), req);
	}

	/**
	 * Three forms: 'now()' in any case gives the current time as yyyy-MM-dd HH:mm in the time zone
	 * of the field's calendar; '%name%' looks up the request parameter, then the session
	 * attribute, and gives null when neither exists; any other text is returned as is. A lone '%'
	 * stays literal because of the length check, and null gives null.
	 */
	public Object evaluateExpression(String sExpression, HttpServletRequest req)
	{
		if (sExpression == null)
			return null;

		if (sExpression.equalsIgnoreCase("now()"))
		{
			SimpleDateFormat nowDateTimeFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
			nowDateTimeFormat.setCalendar(this.getCalendar());
			return nowDateTimeFormat.format(new java.util.Date());
		}
		else if (sExpression.startsWith("%") && sExpression.charAt(sExpression.length() - 1) == '%' && sExpression.length() > 1)
		{
			// For '%user%' the variable name is 'user'.
			String variableName = sExpression.substring(1, sExpression.length() - 1);

			// Check request parameters
			String parameter = req.getParameter(variableName);
			if (parameter != null)
				return parameter;

			// Check session
			HttpSession session = req.getSession();
			Object attribute = session.getAttribute(variableName);
			if (attribute != null)
				return attribute;

			// Deal with not finding it somehow
			return null;
		}
		else
			return sExpression;
	}

	/**
	 * Binds value at position using this field's SQL type. Null binds SQL NULL; an empty number
	 * binds NULL only when the field is optional, otherwise parsing fails. A NumberFormatException
	 * becomes an SQLException naming the label, so 'abc' in a field labelled Price gives 'Price is
	 * not a number'.
	 */
	public void setStatementParameter(PreparedStatement statement, int position, Object value) throws SQLException
	{
		if (value == null)
		{
			statement.setNull(position, type);
		}
		else
		{
			try
			{
				switch (type)
				{
					case Types.INTEGER:
						if (value.toString().length() == 0 && !getRequired())
							statement.setNull(position, type);
						else
							statement.setInt(position, Integer.parseInt(value.toString()));
						break;

					case Types.NUMERIC:
						if (value.toString().length() == 0 && !getRequired())
							statement.setNull(position, type);
						else
							statement.setDouble(position, Double.parseDouble(value.toString()));
						break;

					case Types.DATE:
						// Dates try ISO yyyy-MM-dd first, then the field's d MMM yyyy display
						// format, so both ISO text and the read-only display form are accepted;
						// text matching neither binds NULL.
						String stringValue = value.toString();
						try
						{
							java.util.Date dateValue = new SimpleDateFormat("yyyy-MM-dd").parse(stringValue);
							java.sql.Date date = new java.sql.Date(dateValue.getTime());
							statement.setDate(position, date);
						}
						catch (java.text.ParseException x)
						{
							try
							{
								java.util.Date dateValue = localFormat("d MMM yyyy").parse(stringValue);
								java.sql.Date date = new java.sql.Date(dateValue.getTime());
								statement.setDate(position, date);
							}
							catch (java.text.ParseException xx)
							{
								statement.setNull(position, type);
							}
						}
						break;

					case Types.TIME:
						// Time text is parsed with HH:mm against a copy of the field calendar and
						// bound as a Timestamp through setTimestamp.
						stringValue = value.toString();
						try
						{
							java.util.Date dateValue = localFormat("HH:mm").parse(stringValue);
							java.sql.Timestamp timeStamp = new java.sql.Timestamp(dateValue.getTime());
							statement.setTimestamp(position, timeStamp);
						}
						catch (java.text.ParseException x)
						{
							statement.setNull(position, type);
						}
						break;

					case Types.TIMESTAMP:
						// Same two-step order as dates: yyyy-MM-dd HH:mm first, then the display
						// format d MMM yyyy h:mm a, otherwise NULL.
						stringValue = value.toString();
						try
						{
							java.util.Date dateValue = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(stringValue);
							java.sql.Timestamp timeStamp = new java.sql.Timestamp(dateValue.getTime());
							statement.setTimestamp(position, timeStamp);
						}
						catch (java.text.ParseException x)
						{
							try
							{
								java.util.Date dateValue = localFormat("d MMM yyyy h:mm a").parse(stringValue);
								java.sql.Timestamp timeStamp = new java.sql.Timestamp(dateValue.getTime());
								statement.setTimestamp(position, timeStamp);
							}
							catch (java.text.ParseException xx)
							{
								statement.setNull(position, type);
							}
						}
						break;

					case Types.VARCHAR:
					// VARCHAR and every other code, including BLOB, ARRAY and REF, bind the
					// value's string form.
					default:
						statement.setString(position, value.toString());
				}
			}
			catch (NumberFormatException x)
			{
				throw new SQLException(getLabel() + " is not a number", x);
			}
		}
	}

	/**
	 * Registers this field with the enclosing table when the tag closes. The direct parent must be
	 * the DbTable itself, not a tag further out. Any exception from addField is wrapped in a
	 * JspException.
	 */
	public int doEndTag() throws JspException
	{
		Tag parentTag = getParent();
		if (parentTag == null || !(parentTag instanceof DbTable))
			throw new JspException("field tag must be enclosed within a table tag");

		try
		{
			DbTable table = (DbTable) parentTag;

			// A copy is added because the container may reuse this handler for the next field tag,
			// and its fields would otherwise change under the table.
			table.addField(new DbField(this));

			return EVAL_PAGE;
		}
		catch (Exception x)
		{
			throw new JspException(x);
		}
	}

	public void doInitBody() throws JspException
	{
	}

	/**
	 * Restores attribute defaults and clears both option lists; fields not listed here keep their
	 * values.
	 */
	public void reset()
	{
		// Reset local datastructures for another run
		this.vOptionValues = null;
		this.vOptionDisplayValues = null;

		sName = null;
		sLabel = null;
		sDescription = null;
		sType = null;
		iSize = 16;
		iRows = 1;
		iColumns = 1;
		access = ACCESS_READ;
		sAccess = null;
		bIsId = false;
		iOrder = -1;
		sLinkAs = null;
		iDeleteQuery = -1;
		bRequired = false;
		sForceValue = null;
		sDefaultValue = null;
		sNewValueQuery = "";
		sOptionQuery = null;
		sOptionValues = null;
		iWhere = -1;
		sLabelQuery = null;
		htUi = null;
	}

	/**
	 * Replace tokens {name} in text with the value of the request parameter, request attribute or session attribute name
	 * @param sText text containing named tokens as "{" . name . "}"
	 * @return text with tokens replaced - unresolved tokens are not substituted
	 */
	public String evaluate(String sText)
	{
		// Without a parameter vector every resolved token is written straight into the text.
		return evaluate(sText, null);
	}

	/**
	 * As evaluate(sText), but with vParameters given, the text is SQL: a request parameter's value is added to
	 * vParameters and a ? stands for it, and for the quotes around it if it is written as '{name}'.
	 */
	public String evaluate(String sText, Vector vParameters)
	{
		try
		{
			String sResultText = "";

			// Before a page context exists there is no request, so the text is returned unchanged;
			// in the JSP tag lifecycle the context is set before attribute setters run.
			if (pageContext == null)
				return sText;
			HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

			// Pick up each open brace separately
			StringTokenizer startTokens = new StringTokenizer(sText, "{");
			// Are there any open braces?
			if (startTokens.countTokens() > 0)
			{
				// The tokenizer drops each '{', so text before the first brace is copied unless
				// the text starts with one. For 'id={row}' with parameter row=7, 'id=' is copied,
				// then 'row}' yields key row, value 7 and rest '', giving 'id=7'.
				if (!sText.startsWith("{"))
					sResultText += startTokens.nextToken();
				while (startTokens.hasMoreTokens())
				{
					String strThisStart = startTokens.nextToken();
					// Find matching closing brace
					int closeMarker = strThisStart.indexOf('}');
					// Is there one in this token?
					if (closeMarker < 0)
						sResultText += "{" + strThisStart;
					else
					{
						// Grab the key to be substituted and try to pick up the value
						String strKey = strThisStart.substring(0, closeMarker);
						// Lookup order is request parameter, request attribute, session attribute;
						// a token found in none is put back with its brace.
						Object oValue = (Object) request.getParameter(strKey);
						if (oValue == null)
						{
							oValue = request.getAttribute(strKey);
							if (oValue == null)
								oValue = (Object) request.getSession().getAttribute(strKey);
						}
						if (oValue == null)
							sResultText += "{" + strThisStart;
						else
						{
							// Grab the remaining text
							String strTheRest = strThisStart.substring(closeMarker + 1);
							// Only values from request parameters go through
							// DbTable.appendParameter, which receives the text so far, the value,
							// the rest and the vector and returns the new text; attribute and
							// session values are written in directly even for SQL text.
							if (vParameters != null && request.getParameter(strKey) != null)
								sResultText = DbTable.appendParameter(sResultText, oValue, strTheRest, vParameters);
							else
								sResultText += oValue.toString() + strTheRest;
						}
					}
				}
			}
			else
			{
				// No open braces
				sResultText = sText;
			}
			return sResultText;
		}
		catch (Throwable t)
		{
		}
		// Any failure, including a null text, returns the input unchanged.
		return sText;
	}

	public String localize(String s)
	{
		// The key is looked up in the resources; what comes back for a missing key depends on the
		// Properties object in use.
		return this.getResources().getProperty(s);
	}

	public String localize(String s, Object[] aArgs)
	{
		// The localized text is a MessageFormat pattern, so {0} is replaced by the first argument.
		MessageFormat fmt = new MessageFormat(localize(s));
		return fmt.format(aArgs);
	}

	public String localize(String s, int i)
	{
		// MessageFormat formats the number with the default locale's grouping, so 1234 appears as
		// 1,234 in an English locale.
		Object[] aArgs =
		{ new Integer(i) };
		return localize(s, aArgs);
	}

	public String localize(String s, Object o)
	{
		Object[] aArgs =
		{ o };
		return localize(s, aArgs);
	}

	public boolean isMultiLingual()
	{
		// Only text and rich text can be multilingual, and only with at least two languages; a
		// single language is handled as plain text.
		if (type != Types.VARCHAR && type != Types.BLOB)
			return false;
		if (vLanguages == null || vLanguages.size() <= 1)
			return false;
		return true;
	}

	// Utility to escape &, ", < and >
	public String xmlEscape(Object  s)
	{
		// The ampersand is replaced first so the ampersands of entities added after it are not
		// escaped again; none of the four characters is special in the regular expressions
		// replaceAll takes. A null argument throws NullPointerException.
		return s.toString()
			.replaceAll("&", "&amp;")
			.replaceAll("\"", "&quot;")
			.replaceAll("<", "&lt;")
			.replaceAll(">", "&gt;");
	}

	// Utility to escape text for use inside a JavaScript string literal
	static String jsEscape(String s)
	{
		// Backslash is doubled first so the escapes added after it stay intact; quotes, angle
		// brackets and ampersand become hex escapes, which stops a value from closing the string
		// literal or an enclosing script element.
		return s.replace("\\", "\\\\")
			.replace("'", "\\x27")
			.replace("\"", "\\x22")
			.replace("<", "\\x3c")
			.replace(">", "\\x3e")
			.replace("&", "\\x26")
			.replace("\r", "\\r")
			.replace("\n", "\\n");
	}
}
