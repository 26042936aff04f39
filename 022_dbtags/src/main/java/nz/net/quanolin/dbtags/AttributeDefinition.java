package nz.net.quanolin.dbtags;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import nz.net.quanolin.htmlui.InputDateTime;

import org.apache.commons.lang.StringEscapeUtils;

/**
	Attribute definition.
	One attribute of an AttributePage: its name, type, label, style and current value,
	and the HTML that edits or shows it.
	<p>The type and style words are those of DbField's style editor:
	<ul>
	 <li>select: <code>[radio] [other] [multiple]</code> - options come from the page's option table</li>
	 <li>boolean: "" (checkbox), <code>radio</code> or <code>select</code></li>
	 <li>integer, number: <code>SIZE MIN-MAX MINLABEL|MAXLABEL [slider]</code></li>
	 <li>string: <code>SIZE</code></li>
	 <li>text: <code>COLSxROWS</code></li>
	 <li>date, time, datetime: <code>STARTYEAR ENDYEAR [now]</code></li>
	</ul>
	Several selected values are kept one a line.
 */
public class AttributeDefinition
{
	private String sAttribute;
	private String sType;
	private String sLabel;
	private String sDescription;
	private String sStyle;
	private boolean bRequired;
	private String sCategory;
	private Locale lLocale;
	private Properties pResources;
	/**
	 * Never null, because setValue maps null to "". hasValue and split need no null check.
	 */
	private String sValue = "";

	/**
		Constructor.
	 */
	public AttributeDefinition(String sAttribute, String sType, String sLabel, String sDescription,
		String sStyle, boolean bRequired, String sCategory, Locale lLocale, Properties pResources)
	{
		this.sAttribute = sAttribute;
		// A null type becomes "string". getHtml also renders any unknown type as a string box.
		this.sType = sType == null ? "string" : sType;
		// Without a label, the attribute name is shown.
		this.sLabel = sLabel == null ? sAttribute : sLabel;
		this.sDescription = sDescription == null ? "" : sDescription;
		this.sStyle = sStyle == null ? "" : sStyle;
		this.bRequired = bRequired;
		this.sCategory = sCategory;
		this.lLocale = lLocale;
		this.pResources = pResources;
	} // end of constructor

	/** Attribute name, which is also the name of its form control. */
	public String getAttribute() { return sAttribute; }
	/** Type: select, boolean, integer, number, string, text, date, time, datetime or hidden. */
	public String getType() { return sType; }
	/** Label. */
	public String getLabel() { return sLabel; }
	/** Description. */
	public String getDescription() { return sDescription; }
	/** Style, never null. */
	public String getStyle() { return sStyle; }
	/** Whether a value is required. */
	public boolean getRequired() { return bRequired; }
	/** Category, or null. */
	public String getCategory() { return sCategory; }
	/** Current value; several values are one a line. */
	public String getValue() { return sValue; }
	/** Current value; several values are one a line. */
	public void setValue(String sNewValue) { sValue = sNewValue == null ? "" : sNewValue; }

	/**
		Encode text for an HTML attribute value or element content.
	 */
	private static String html(String s)
	{ return StringEscapeUtils.escapeHtml(s == null ? "" : s); }

	/**
		Whether the current value includes the given value.
	 */
	private boolean hasValue(String sPossibleValue)
	{ return Arrays.asList(sValue.split("\n")).contains(sPossibleValue); }

	/**
		The style's words.
	 */
	private List<String> styleWords()
	{ return Arrays.asList(sStyle.trim().split("\\s+")); }

	/**
		The options of a select attribute, value to description, in order, from the page's option table.
	 */
	private Map<String,String> options(AttributePage page) throws SQLException
	{
		// LinkedHashMap keeps the query's order, which is the option order field when one is set.
		Map<String,String> options = new LinkedHashMap<String,String>();
		PreparedStatement sql = page.getConnection().prepareStatement(
			"SELECT "+page.quote(page.getOptionValueField())+", "+page.quote(page.getOptionDescriptionField())
			+" FROM "+page.getOptionDefinitionTable()
			+" WHERE "+page.quote(page.getOptionAttributeField())+" = ?"
			+(page.getOptionClassIdField()==null?"":" AND "+page.quote(page.getOptionClassIdField())+" = ?")
			+(page.getOptionOrderField()==null?"":" ORDER BY "+page.quote(page.getOptionOrderField())));
		sql.setString(1, sAttribute);
		// The second parameter exists only when the class ID clause was added above, so the two
		// conditions must stay the same.
		if (page.getOptionClassIdField() != null) sql.setString(2, page.getClassId());
		ResultSet rs = sql.executeQuery();
		while (rs.next())
		{
			String sDescription = rs.getString(2);
			// An option with no description is shown by its value.
			options.put(rs.getString(1), sDescription == null ? rs.getString(1) : sDescription);
		}
		rs.close();
		sql.close();
		return options;
	} // end of options

	/**
		The label cell of a row.
	 */
	private String labelCell()
	{
		return "<td class=\"db_form_label\" title=\""+html(sDescription)+"\">"
			+html(sLabel)+(bRequired?"<span class=\"db_required\">*</span>":"")+"</td>";
	}

	/**
		The cells of one form row: the label and the control that edits the attribute.
		For type "hidden" it is a bare hidden input.
	 */
	public String getHtml(AttributePage page)
	{
		String sName = html(sAttribute);
		// A hidden attribute gets no label or cells, only the bare input.
		if (sType.equals("hidden"))
			return "<input type=\"hidden\" name=\""+sName+"\" value=\""+html(sValue)+"\"/>";
		// An empty style gives one empty word, [""], not an empty list. That is why the branches
		// below test that the first word's length is greater than 0.
		List<String> style = styleWords();
		StringBuilder control = new StringBuilder();
		try
		{
			if (sType.equals("select"))
			{
				Map<String,String> options = options(page);
				boolean bMultiple = style.contains("multiple");
				// "other" is tested before "radio", so a style of "radio other" gives the text
				// box. The list attribute ties the box to the datalist through the id name +
				// "_options".
				if (style.contains("other"))
				{ // a text box that offers the options
					control.append("<input type=\"text\" name=\""+sName+"\" value=\""+html(sValue)+"\" list=\""+sName+"_options\"/>"
						+"<datalist id=\""+sName+"_options\">");
					for (Map.Entry<String,String> o : options.entrySet())
						control.append("<option value=\""+html(o.getKey())+"\">"+html(o.getValue())+"</option>");
					control.append("</datalist>");
				}
				else if (style.contains("radio"))
				{ // radio buttons, or check boxes for several values
					// With "multiple" these become check boxes sharing one name, so the form can
					// send several values, one per checked box.
					for (Map.Entry<String,String> o : options.entrySet())
						control.append("<label><input type=\""+(bMultiple?"checkbox":"radio")+"\" name=\""+sName
							+"\" value=\""+html(o.getKey())+"\""+(hasValue(o.getKey())?" checked=\"checked\"":"")+"/>"
							+html(o.getValue())+"</label> ");
				}
				else
				{
					control.append("<select name=\""+sName+"\""+(bMultiple?" multiple=\"multiple\"":"")+">");
					// A single select gets an empty first option so that no value can be chosen. A
					// multiple select needs none.
					if (!bMultiple) control.append("<option value=\"\"></option>");
					for (Map.Entry<String,String> o : options.entrySet())
						control.append("<option value=\""+html(o.getKey())+"\""+(hasValue(o.getKey())?" selected=\"selected\"":"")+">"
							+html(o.getValue())+"</option>");
					control.append("</select>");
				}
			}
			else if (sType.equals("boolean"))
			{
				// Boolean values are stored as "1" and "0"; any other value leaves nothing checked
				// or selected.
				String sYes = html(page.localize("Yes"));
				String sNo = html(page.localize("No"));
				if (style.contains("radio"))
				{
					control.append("<label><input type=\"radio\" name=\""+sName+"\" value=\"1\""+("1".equals(sValue)?" checked=\"checked\"":"")+"/>"+sYes+"</label> "
						+"<label><input type=\"radio\" name=\""+sName+"\" value=\"0\""+("0".equals(sValue)?" checked=\"checked\"":"")+"/>"+sNo+"</label>");
				}
				else if (style.contains("select"))
				{
					control.append("<select name=\""+sName+"\"><option value=\"\"></option>"
						+"<option value=\"1\""+("1".equals(sValue)?" selected=\"selected\"":"")+">"+sYes+"</option>"
						+"<option value=\"0\""+("0".equals(sValue)?" selected=\"selected\"":"")+">"+sNo+"</option></select>");
				}
				else
				{
					// An unchecked box sends nothing, not "0".
					control.append("<input type=\"checkbox\" name=\""+sName+"\" value=\"1\""+("1".equals(sValue)?" checked=\"checked\"":"")+"/>");
				}
			}
			else if (sType.equals("integer") || sType.equals("number"))
			{ // SIZE MIN-MAX MINLABEL|MAXLABEL [slider]
				// For example, style "5 1-7 Never|Always slider" gives size 5, min 1, max 7, and
				// labels Never and Always on a range input. An empty first word gives size 10.
				String sSize = style.size() > 0 && style.get(0).length() > 0 ? style.get(0) : "10";
				// The range splits at the first "-": "1-5" gives min 1 and max 5, and "-5" gives
				// only max 5. An empty bound is left out.
				String[] aRange = style.size() > 1 ? style.get(1).split("-", 2) : new String[0];
				// The third word holds labels unless it is "slider", so "5 1-7 slider" has no
				// labels.
				String[] aLabels = style.size() > 2 && !style.get(2).equals("slider") ? style.get(2).split("\\|", 2) : new String[0];
				boolean bSlider = style.contains("slider");
				if (aLabels.length > 0) control.append("<span class=\"db_min_label\">"+html(aLabels[0])+"</span> ");
				control.append("<input type=\""+(bSlider?"range":"number")+"\" name=\""+sName+"\" size=\""+html(sSize)+"\""
					+(aRange.length > 0 && aRange[0].length() > 0?" min=\""+html(aRange[0])+"\"":"")
					+(aRange.length > 1 && aRange[1].length() > 0?" max=\""+html(aRange[1])+"\"":"")
					+(sType.equals("number")?" step=\"any\"":"")
					+" value=\""+html(sValue)+"\"/>");
				if (aLabels.length > 1) control.append(" <span class=\"db_max_label\">"+html(aLabels[1])+"</span>");
			}
			else if (sType.equals("text"))
			{ // COLSxROWS
				// This uses the whole style, not its words: "60x8" gives 60 columns and 8 rows,
				// and "" gives 40 by 4.
				String[] aSize = sStyle.trim().split("x");
				String sCols = aSize.length > 0 && aSize[0].length() > 0 ? aSize[0] : "40";
				String sRows = aSize.length > 1 ? aSize[1] : "4";
				control.append("<textarea name=\""+sName+"\" cols=\""+html(sCols)+"\" rows=\""+html(sRows)+"\">"+html(sValue)+"</textarea>");
			}
			else if (sType.equals("date") || sType.equals("time") || sType.equals("datetime"))
			{ // STARTYEAR ENDYEAR [now]
				int iType = sType.equals("date")?Types.DATE:sType.equals("time")?Types.TIME:Types.TIMESTAMP;
				InputDateTime input = new InputDateTime(lLocale, Calendar.getInstance(), sValue, sAttribute, sLabel,
					sDescription, "db_form_field", iType, bRequired, pResources);
				// A missing or non-numeric year throws and is ignored, leaving InputDateTime's own
				// range. This includes an absent second word, where get(1) is out of bounds.
				try { input.setFirstYear(Integer.parseInt(style.get(0))); } catch (Exception x) {}
				try { input.setLastYear(Integer.parseInt(style.get(1))); } catch (Exception x) {}
				input.setNowButton(style.contains("now"));
				control.append(input.getHtml());
			}
			else
			{ // string: SIZE
				String sSize = style.size() > 0 && style.get(0).length() > 0 ? style.get(0) : "40";
				control.append("<input type=\"text\" name=\""+sName+"\" size=\""+html(sSize)+"\" value=\""+html(sValue)+"\"/>");
			}
		}
		catch (SQLException exception)
		{
			// A failed option query shows its message in the control cell instead of failing the
			// whole form.
			control.append("<span class=\"db_error\">"+html(exception.getMessage())+"</span>");
		}
		return labelCell()+"<td class=\"db_form_input\">"+control+"</td>";
	} // end of getHtml

	/**
		The cells of one read-only row: the label and the value, with the descriptions of
		selected options, and one line for each of several values.
	 */
	public String getReadOnlyHtml(AttributePage page)
	{
		String sShown = sValue.trim();
		try
		{
			if (sType.equals("select"))
			{
				Map<String,String> options = options(page);
				StringBuilder s = new StringBuilder();
				// Each stored line is shown as its option's description. A value with no option is
				// shown as stored.
				for (String sOne : sShown.split("\n"))
				{
					if (s.length() > 0) s.append("\n");
					s.append(options.containsKey(sOne) ? options.get(sOne) : sOne);
				}
				sShown = s.toString();
			}
			else if (sType.equals("boolean"))
			{
				sShown = "1".equals(sShown) ? page.localize("Yes") : "0".equals(sShown) ? page.localize("No") : sShown;
			}
		}
		catch (SQLException exception)
		{ // show the stored value
		}
		// Escaping happens before newlines become <br/>, so the tags aren't escaped.
		return labelCell()+"<td class=\"db_form_value\">"+html(sShown).replace("\n", "<br/>")+"</td>";
	} // end of getReadOnlyHtml

} // end of class AttributeDefinition
