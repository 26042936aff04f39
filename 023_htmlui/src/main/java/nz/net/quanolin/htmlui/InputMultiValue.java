package nz.net.quanolin.htmlui;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * A JSP tag for displaying an HTML multi-value control made of
 * checkboxes and an 'other' text field.
 */
public class InputMultiValue extends SimpleTagSupport
{
	/**
	 * The current value or values of the element (identical to the value attribute of a $input tag,
     * except that in this case multiple delimited values are allowed).
	 */
	String		sValue = "";

	/** The field name of the element and the element ID. */
	private String		sName;

	/** The HTML title of the element. */
	private String		sTitle = "";

	/** The CSS class identifier to style the element. */
	private String	sCssClass;

	/** Translations and localizations for the element's text keyed on the default text. */
	private Properties	pResources;

	/** The ID of the element if that is different from the field name. */
	private String	sId;

	/** The delimiter string between values. */
	private String	sDelimiter = "|";

	/** The possible values. */
	private Vector vPossibleValues = new Vector();

	/** The script to call on key press. */
	protected String sOnKeyPress;

	/** The script to call on change. */
	protected String sOnChange;

	/**
	 * Get the current value or values of the element (identical to the value attribute of a $input tag,
     * except that in this case multiple delimited values are allowed).
	 */
	public String getValue() {return (sValue);};

	/**
	 * Set the current value or values of the element (identical to the value attribute of a $input tag,
     * except that in this case multiple delimited values are allowed).
	 */
	public void setValue(String sNewValue) {sValue = sNewValue;};

	/** Get the field name of the element and the element ID. */
	public String getName() {return (sName);};

	/** Set the field name of the element and the element ID. */
	public void setName(String sNewValue) {sName = sNewValue;};

	/** Get the HTML title of the element. */
	public String getTitle() {return (sTitle);};

	/** Set the HTML title of the element. */
	public void setTitle(String sNewValue) {sTitle = sNewValue;};

	/** Get the CSS class identifier to style the element. */
	public String getCssClass() {return (sCssClass);};

	/** Set the CSS class identifier to style the element. */
	public void setCssClass(String sNewValue) {sCssClass = sNewValue;};

	/** Get the translations and localizations for the element's text keyed on the default text. */
	public Properties getResources() {if (pResources == null) {return(new EchoProperties());} else {return (pResources);}};

	/** Set the translations and localizations for the element's text keyed on the default text. */
	public void setResources(Properties p) {pResources = p;};

	/** Get the ID of the element if that is different from the field name. */
    // falls back to the field name if no ID is set
	public String getId() {if (sId == null) {return (getName());} else {return (sId);}};

	/** Set the ID of the element if that is different from the field name. */
	public void setId(String sNewValue) {sId = sNewValue;};

	/** Get the delimiter string between values. */
	public String getDelimiter() {return (sDelimiter);};

	/** Set the delimiter string between values. */
	public void setDelimiter(String sNewValue) {sDelimiter = sNewValue;};

	/** Get the possible values of the element. */
	public Vector getPossibleValues() {return (vPossibleValues);};

	/** Set the possible values of the element. */
    // notice the needed 'clear' and 'trim'
	public void setPossibleValues(Vector vNewValue)
	{
		// vPossibleValues starts as an empty Vector, so this branch always runs unless it has been
		// nulled; a null argument throws.
		if (vPossibleValues != null)
		{
			vPossibleValues.clear();
			Enumeration en = vNewValue.elements();
			while (en.hasMoreElements())
			{
				// Values are trimmed so they match the trimmed tokens of the current value in
				// getHtml.
				vPossibleValues.addElement(en.nextElement().toString().trim());
			}
		}
	};

    /** Get the possible values of the element as a string. */
	public String getPossibleValuesString()
	{
        String sPossibleValuesString = "";
        Enumeration en = vPossibleValues.elements();
        while (en.hasMoreElements())
        {
            // Every entry, the last included, is followed by the delimiter, e.g. "a|b|".
            sPossibleValuesString += en.nextElement().toString() + this.sDelimiter;
        }
        return sPossibleValuesString;
    };

	/** Set the possible values of the element as a string. */
    // notice the needed 'clear'
	public void setPossibleValuesString(String sNewValue)
	{
		if (sNewValue != null)
		{
			vPossibleValues.clear();
            // The delimiter string is treated as a set of single characters, and empty tokens are
            // skipped.
            StringTokenizer st = new StringTokenizer(sNewValue, sDelimiter);
            while (st.hasMoreTokens())
            {
                vPossibleValues.addElement(st.nextToken());
            }
		}
	};

	/** Get the script to call on key press. */
	public String getOnKeyPress() {return (sOnKeyPress);};

	/** Set the script to call on key press. */
	public void setOnKeyPress(String sNewValue) {sOnKeyPress = sNewValue;};

	/** Get the script to call on change. */
	public String getOnChange() {return (sOnChange);};

	/** Set the script to call on change. */
	public void setOnChange(String sNewValue) {sOnChange = sNewValue;};

    /** The default constructor. */
	public InputMultiValue() {};

    /**
	 * The main constructor.
	 *
	 * @param sNewValue The current value or values of the element (identical to the value attribute of a $input tag,
     * except that in this case multiple delimited values are allowed).
	 * @param sNewName The field name of the element and the element ID.
	 * @param sNewLabel The shorthand label for the element (unused).
	 * @param sNewTitle The HTML title of the element.
	 * @param sNewCssClass The CSS class identifier to style the element.
	 * @param sNewId The ID of the element if that is different from the field name.
     * @param sNewDelimiter The delimiter string between values.
     * @param vNewPossibleValues The possible values.
	 */
	public InputMultiValue(
        String sNewValue,
        String sNewName,
        String sNewLabel,
        String sNewTitle,
        String sNewCssClass,
        String sNewId,
        String sNewDelimiter,
        Vector vNewPossibleValues)
    {
        this.setValue(sNewValue);
        this.setName(sNewName);
        this.setTitle(sNewTitle);
        this.setCssClass(sNewCssClass);
        this.setId(sNewId);
        this.setDelimiter(sNewDelimiter);
        this.setPossibleValues(vNewPossibleValues);
    };

    /**
	 * The constructor with resources.
	 *
	 * @param sNewValue The current value or values of the element (identical to the value attribute of a $input tag,
     * except that in this case multiple delimited values are allowed).
	 * @param sNewName The field name of the element and the element ID.
	 * @param sNewLabel The shorthand label for the element (unused).
	 * @param sNewTitle The HTML title of the element.
	 * @param sNewCssClass The CSS class identifier to style the element.
	 * @param sNewId The ID of the element if that is different from the field name.
     * @param sNewDelimiter The delimiter string between values.
     * @param vNewPossibleValues The possible values.
	 * @param pNewResources The translations and localizations for the element's text keyed on the default text.
	 */
	public InputMultiValue(
        String sNewValue,
        String sNewName,
        String sNewLabel,
        String sNewTitle,
        String sNewCssClass,
        String sNewId,
        String sNewDelimiter,
        Vector vNewPossibleValues,
        Properties pNewResources)
    {
        this.setValue(sNewValue);
        this.setName(sNewName);
        this.setTitle(sNewTitle);
        this.setCssClass(sNewCssClass);
        this.setId(sNewId);
        this.setDelimiter(sNewDelimiter);
        this.setPossibleValues(vNewPossibleValues);
        this.setResources(pNewResources);
    };

    /**
	* get some HTML for a checkbox entry.
	*/
	public String getHtml()
	{
        // possible resources variable
        if (pResources == null)
        {
            try
            {
                setResources((Properties) this.getJspContext().findAttribute("resources"));
            }
            catch (Throwable t)
            {
            	// don't throw the exception just because the attribute cannot be found, just leave it null
            }
        }

        if (sValue == null) {sValue = "";}
        Vector vCurrentValues = new Vector();
        StringTokenizer st = new StringTokenizer(sValue, sDelimiter);
        while (st.hasMoreTokens())
        {
            String sNextValue = st.nextToken().trim();
            vCurrentValues.addElement(sNextValue);
            // Current values that are not in the list are appended, so each of them gets a
            // checkbox; this changes the list kept in this tag.
            if (vPossibleValues.contains(sNextValue) == false)
            {
                vPossibleValues.addElement(sNextValue);
            }
        }

		String s = "";

        if (this.getCssClass() != null)
        {
            s += "<span class=\"" + this.getCssClass() + "\">";
        }

		int iCount = 1;
		Enumeration en = vPossibleValues.elements();
        int iOptionCount = 0;
		String sNextOptionValue = null;
		while (en.hasMoreElements())
		{
			sNextOptionValue = en.nextElement().toString();
            String sSelected = "";
            // An option is checked when it equals one of the trimmed current values.
            if (vCurrentValues.contains(sNextOptionValue))
            {
                sSelected = "checked=\"checked\"";
            }
            iOptionCount++;
			// Checkboxes are numbered from 1 in list order, and the script below must number them
			// the same way.
			s += "<span class=\"inputmultivalue_option\"><input type=\"checkbox\" name=\"" + this.getName() + "_" + iOptionCount + "\"" +
                " id=\"" + this.getId() + "_" + iOptionCount + "\"" +
                " title=\"" + this.getTitle() + "\"" +
                " onclick=\"set" + this.getId() + "Value(this.form);" +(sOnChange!=null?sOnChange:"") + "\"" +
                " value=\"" + escapeHtml(sNextOptionValue) + "\"" + sSelected + "/>" + escapeHtml(sNextOptionValue) + "</span>\n";
		}
		// The "other" checkbox takes its value from the text field on change, so free text is
		// added to the hidden field.
		s += "<span class=\"inputmultivalue_option\"><input type=\"checkbox\" name=\"" + this.getName() + "_check_other\"" +
            " id=\"" + this.getId() + "_check_other\"" +
            " title=\"" + this.getTitle() + "\"" +
            " onclick=\"set" + this.getId() + "Value(this.form);\"" +
            " value=\"\"/>" + localize("Other") + ":\n";

		s += "<input type=\"text\" name=\"" + this.getName() + "_other\"" +
            " id=\"" + this.getId() + "_other\"" +
            " title=\"" + this.getTitle() + "\"" +
            " value=\"\"" +
            " onchange=\"document.getElementById('" + this.getId() + "_check_other').value = this.value; document.getElementById('" + this.getId() + "_check_other').checked = true;set" + this.getId() + "Value(this.form);" + (sOnChange!=null?sOnChange:"") + "\"" +
            (sOnKeyPress!=null?" onkeypress=\"" + sOnKeyPress + "\"":"") + "/></span>\n";

		// This hidden field holds the delimited value that is submitted; the script rewrites it on
		// each click.
		s += "<input name=\"" + this.getName() + "\" id=\"" + this.getId() + "\" type=\"hidden\" value=\"" + escapeHtml(this.getValue()) + "\">";

        if (this.getCssClass() != null)
        {
            s += "</span><!-- " + this.getCssClass() + " -->";
        }

		// create a JavaScript function to gather and set the HTML value
		s += "<script type=\"text/javascript\">//<![CDATA[\n";
		s += " // set value\n";
		s += "function set" + this.getId() + "Value(frm)\n";
		s += "{\n";
        // The form fields are found by name while the function is named by id, so the two must be
        // usable as JavaScript identifiers.
        s += "   var input = frm." + this.getName() + ";\n";
        s += "   input.value = \"\";\n";
		// Goes over the same list in the same order as the checkboxes, so the indexes match.
		en = this.vPossibleValues.elements();
        iOptionCount = 0;
		while (en.hasMoreElements())
		{
			sNextOptionValue = en.nextElement().toString();
			iOptionCount++;
			// Trims the value and spaces around the first delimiter, then adds a delimiter, e.g. "
			// a " becomes "a|". The delimiter is escaped before it goes into the regular expression.
			s += "   if (frm." + this.getName() + "_" + iOptionCount + ".checked) input.value += frm." + this.getName() + "_" + iOptionCount + ".value.replace(/^\\s*/,'').replace(/\\s*$/,'').replace(/\\s*" + escapeRegex(this.sDelimiter) + "\\s*/,'" + this.sDelimiter + "') + \"" + this.sDelimiter + "\";\n";
		}
        s += "   // other?\n";
        s += "   if (frm." + this.getName() + "_check_other.checked) input.value += frm." + this.getName() + "_other.value.replace(/^\\s*/,'').replace(/\\s*$/,'').replace(/\\s*" + escapeRegex(this.sDelimiter) + "\\s*/,'" + this.sDelimiter + "') + \"" + this.sDelimiter + "\";\n";
		s += "}\n";
		s += "//]]></script>\n";

		return (s);
	};


    private static String escapeRegex(String s)
    {
        StringBuffer sb = new StringBuffer(s.length() * 2);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if ("\\^$.|?*+()[]{}/".indexOf(c) >= 0) {sb.append('\\');}
            sb.append(c);
        }
        return sb.toString();
    }

    private static String escapeHtml(String s)
    {
        if (s == null) {return null;}
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
	* Process the tag.
	*/
    public void doTag() throws JspException
    {
        try
        {
            JspWriter out = getJspContext().getOut();
            out.write(getHtml());
        }
        catch(Exception ex)
        {
            throw new JspException(ex);
        }
    };

        /**
     * Localise a string.
     * @param sText The text to localise.
     * @return The localised text.
     */
    public String localize(String sText)
    {
        // With no resources set, an EchoProperties is used, so the text is returned unchanged.
        return(this.getResources().getProperty(sText));
    };

    /**
     * Localise a string.
     * @param sText The text to localise.
     * @param aArgs The string formatting arguments.
     * @return The localised text.
     */
    public String localize(String sText, Object[] aArgs)
    {
        // The localised text is a MessageFormat pattern, e.g. "{0} items" with 3 gives "3 items".
        return(new MessageFormat(localize(sText)).format(aArgs));
    };

    /**
     * Localise a string.
     * @param sText The text to localise.
     * @param iArg The string formatting argument.
     * @return The localised text.
     */
    public String localize(String sText, int iArg)
    {
        return(localize(sText, new Object[]{new Integer(iArg)}));
    };

    /**
     * Localise a string.
     * @param sText The text to localise.
     * @param oArg The string formatting argument.
     * @return The localised text.
     */
    public String localize(String sText, Object oArg)
    {
        return(localize(sText, new Object[]{oArg}));
    };


};
