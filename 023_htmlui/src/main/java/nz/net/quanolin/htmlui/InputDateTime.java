/*
 * Renders a JSP tag that edits one date, time or timestamp as a set of select lists, plus a hidden
 * field that carries the combined value, and emits the JavaScript that keeps them in step.
 * setValue parses the incoming string into the shared Calendar cCalendar, choosing its formats by
 * type. getHtml reads the day, month, year, hour and minute back from that Calendar to mark the
 * selected options, and a time of Long.MIN_VALUE in it means no value. In the browser, every
 * select change calls set<name>DateValue, which rebuilds the hidden field from the parts; flags
 * add an optional checkbox, a Now button, a day-of-week display and a validation function. Setters
 * should run locale, then calendar, then type, then value, as the constructors do, because each
 * step depends on the formatters or type chosen before it.
 */
package nz.net.quanolin.htmlui;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * <p>Title: InputDateTime</p>
 * <p>Description: JSP tag library for date/time input.</p>
 * <p>Usage: &lt;htmlui:InputDateTime name="timestamp" value="${pageContext.request.parameter['timestamp']}" type="timestamp" label="Timestamp"/&gt;&lt;br/&gt;</p>
 */
public class InputDateTime extends SimpleTagSupport
{
    /**
     * These formatters start in the JVM default locale; setLocale replaces the five non-final ones
     * and setCalendar gives them calendars, while neither method touches the two ISO formatters
     * below.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy");
    private SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
    private SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE");
    private final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("d MMM yyyy h:mm a");
    private final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Pads month numbers to two digits, so option values run "01" to "12" and the hidden date
     * reads like 2025-03-7 with an unpadded day.
     */
    private static final DecimalFormat monthNumberFormat = new DecimalFormat("00");
    /**
     * Holds the edited value; a time of Long.MIN_VALUE, written by setValue for an empty or
     * unparsable string, marks "no value" everywhere below.
     */
    private Calendar cCalendar = Calendar.getInstance();
    private Locale lLocale = Locale.getDefault();
    private String sName;
    private String sLabel;
    /**
     * Starts as an empty string rather than null, so setLabel copies the label into the title only
     * after setTitle(null).
     */
    private String sTitle = "";
    private String sCssClass;
    /**
     * One of java.sql.Types DATE, TIME or TIMESTAMP; it starts at 0, which matches none of the
     * branches in getHtml, so a type must be set before rendering.
     */
    private int iType;
    private boolean bNowButton = false;
    private boolean bRequired;
    /**
     * Inclusive range of the year select; with these defaults it lists 201 years, and the Now
     * script's index arithmetic is built from iFirstYear.
     */
    private int iFirstYear = 1950;
    private int iLastYear = 2150;
    private Properties pResources;
    private boolean bShowDay = false;
    private String sId;
    private String sValidationFunction;
    /**
     * Script text appended to every select's onchange after the generated set<name>DateValue call.
     */
    protected String sOnChange;

    public Calendar getCalendar()
    {
        // Returns a copy so callers cannot move the stored value; getHtml reads fields through
        // these copies.
        return (Calendar)cCalendar.clone();
    }

    public void setCalendar(Calendar calendar)
    {
        // Copies the argument, then hands each formatter its own copy, so formatting and parsing,
        // which work through the formatter's calendar, never disturb the stored value. Call this
        // after setLocale, which builds new formatters without these calendars.
        cCalendar = (Calendar)calendar.clone();
        timeFormat.setCalendar(getCalendar());
        dateTimeFormat.setCalendar(getCalendar());
        dateFormat.setCalendar(getCalendar());
        monthFormat.setCalendar(getCalendar());
        dayFormat.setCalendar(getCalendar());
    }

    public Locale getLocale()
    {
        return lLocale;
    }

    public void setLocale(Locale l)
    {
        // Rebuilds the five locale-dependent formatters, discarding any calendars given by an
        // earlier setCalendar.
        lLocale = l;
        timeFormat = new SimpleDateFormat("HH:mm", lLocale);
        dateFormat = new SimpleDateFormat("d MMM yyyy", lLocale);
        monthFormat = new SimpleDateFormat("MMM", lLocale);
        dayFormat = new SimpleDateFormat("EEEE", lLocale);
        dateTimeFormat = new SimpleDateFormat("d MMM yyyy h:mm a", lLocale);
    }

    // for EL access return string
    public String getValue()
    {
        // The sentinel written by setValue means no value, which EL sees as null.
        if (getDateValue().getTime() == Long.MIN_VALUE)
        {
            return null;
        }
        // DATE gives e.g. 2025-03-07, TIME gives 14:05, and every other type falls through to
        // 2025-03-07 14:05.
        switch(getType())
        {
            case java.sql.Types.DATE: return isoDateFormat.format(getDateValue());
            case java.sql.Types.TIME: return timeFormat.format(getDateValue());
        }
        return isoDateTimeFormat.format(getDateValue());
    }

    public void setValue(String s)
    {
        // Empty or null input stores the sentinel rather than leaving any earlier value in place.
        if (s == null || s.length() == 0)
        {
            setDateValue(new Date(Long.MIN_VALUE)); // signal no initial date
            return;
        }
        try
        {
            // The ISO patterns are tried first because they match what the generated script posts,
            // e.g. 2025-03-07 for DATE; the type must already be set for the right pattern to be
            // chosen.
            switch(getType())
            {
                case java.sql.Types.DATE: setDateValue(isoDateFormat.parse(s)); break;
                case java.sql.Types.TIME: setDateValue(timeFormat.parse(s)); break;
                default:
                    setDateValue(isoDateTimeFormat.parse(s));
            }
        }
        catch (ParseException pe)
        {
            // The second attempt uses the locale's display patterns, e.g. "7 Mar 2025" in an
            // English locale; TIME also falls to the full date-time pattern here, so a time that
            // failed HH:mm is stored only if it is a complete date-time.
            try // try again with locale-specific format
            {
                switch(getType())
                {
                    case java.sql.Types.DATE: setDateValue(dateFormat.parse(s)); break;
                    default:
                        setDateValue(dateTimeFormat.parse(s));
                }
            }
            catch (ParseException pe2)
            {
                // Text neither pattern accepts is treated as no value rather than reported.
                setDateValue(new Date(Long.MIN_VALUE)); // signal no initial date
            }
        }
    }

    public String getName()
    {
        return sName;
    }

    public void setName(String name)
    {
        sName = name;
        // A name set before any label becomes the label, and setLabel may in turn fill a null
        // title.
        if (sLabel == null) setLabel(sName); // default to same as name
    }

    public String getLabel()
    {
        // Falls back to the name, so a null label, such as one passed to a constructor, reads as
        // the name.
        if (sLabel == null) return getName();
        return sLabel;
    }

    public void setLabel(String label)
    {
        sLabel = label;
        // Only a null title is filled; the initial empty title is left alone.
        if (sTitle == null) setTitle(sLabel); // default to same as label
    }

    public String getTitle()
    {
        return sTitle;
    }

    public void setTitle(String tooltip)
    {
        sTitle = tooltip;
    }

    public String getCssClass()
    {
        return sCssClass;
    }

    public void setCssClass(String s)
    {
        sCssClass = s;
    }

    /**
     * Get component type
     * @return int current type attribute as per java.sql.Types
     * @see java.sql.Types
     */
    public int getType()
    {
        return iType;
    }

    public void setType(int i)
    {
        iType = i;
    }

    /**
     * Maps the numeric type to the tag attribute word; any value other than DATE or TIME reads as
     * "timestamp".
     */
    public String getTypeString()
    {
        switch (getType())
        {
            case java.sql.Types.DATE: return "date";
            case java.sql.Types.TIME: return "time";
        }
        return "timestamp"; // default
    }

    public void setTypeString(String s)
    {
        // Null leaves the type unchanged; any word other than date or time, in any letter case,
        // selects TIMESTAMP.
        if (s == null) return;
        if (s.equalsIgnoreCase("date")) setType(java.sql.Types.DATE);
        else if (s.equalsIgnoreCase("time")) setType(java.sql.Types.TIME);
        else setType(java.sql.Types.TIMESTAMP);
    }

    public Date getDateValue()
    {
        // Returns a new Date from the stored Calendar; for an unset value its time is
        // Long.MIN_VALUE.
        return cCalendar.getTime();
    }

    public void setDateValue(Date dateValue)
    {
        // Replaces the instant of the stored Calendar while keeping its zone and other settings.
        cCalendar.setTime(dateValue);
    }

    public boolean getNowButton()
    {
        return bNowButton;
    }

    public void setNowButton(boolean config)
    {
        bNowButton = config;
    }

    /**
     * Get flag for required date or not
     * @return bool true if required
     */
    public boolean getRequired()
    {
        return bRequired;
    }

    /**
     * Set flag for required date or not
     * @param bool true if required
     */
    public void setRequired(boolean bool)
    {
        bRequired = bool;
    }

    public int getFirstYear()
    {
        return iFirstYear;
    }

    public void setFirstYear(int firstYear)
    {
        iFirstYear = firstYear;
    }

    public int getLastYear()
    {
        return iLastYear;
    }

    public void setLastYear(int lastYear)
    {
        iLastYear = lastYear;
    }

    public Properties getResources()
    {
        // With no resources set, each call returns a new EchoProperties rather than null, so
        // localize always has an object to ask.
        if (pResources == null) return new EchoProperties(); // return object that echoes key back (placeholder for default localization)
        return pResources;
    }

    public void setResources(Properties res)
    {
        pResources = res;
    }

    /**
     * Get flag for show day of week
     * @return bool true if showing day of week
     */
    public boolean getShowDay()
    {
        return bShowDay;
    }

    /**
     * Set flag for show day of week
     * @param bool true if show day of week
     */
    public void setShowDay(boolean bool)
    {
        bShowDay = bool;
    }

    public String getId()
    {
        // The id names the enable and ShowDay script functions and the day-name array; it defaults
        // to the name.
        if (sId == null) return getName();
        return sId;
    }

    public void setId(String sId)
    {
        this.sId = sId;
    }

    public String getValidationFunction()
    {
        return sValidationFunction;
    }

    public void setValidationFunction(String sValidationFunction)
    {
        this.sValidationFunction = sValidationFunction;
    }

    public String getOnChange()
    {
        return sOnChange;
    }

    public void setOnChange(String sOnChange)
    {
        this.sOnChange = sOnChange;
    }

    public InputDateTime()
    {
        // default constructor
    }

    /**
     * The call order matters: locale before calendar so the new formatters get the calendar, type
     * before value so setValue picks the matching pattern, and title after label so the given
     * title wins over any copied label.
     */
    public InputDateTime(Locale select_lLocale, Calendar select_cCalendar, String select_sValue, String select_sName, String select_sLabel, String select_sTitle, String select_sCssClass, int select_iType, boolean select_bRequired)
    {
        this.setLocale(select_lLocale);
        this.setCalendar(select_cCalendar);
        this.setType(select_iType);
        this.setValue(select_sValue);
        this.setName(select_sName);
        this.setLabel(select_sLabel);
        this.setTitle(select_sTitle);
        this.setCssClass(select_sCssClass);
        this.setRequired(select_bRequired);
    }

    /**
     * Same order as the constructor above, with a resources object supplied so getHtml does not
     * look one up.
     */
    public InputDateTime(Locale select_lLocale, Calendar select_cCalendar, String select_sValue, String select_sName, String select_sLabel, String select_sTitle, String select_sCssClass, int select_iType, boolean select_bRequired, Properties select_pResources)
    {
        this.setLocale(select_lLocale);
        this.setCalendar(select_cCalendar);
        this.setType(select_iType);
        this.setValue(select_sValue);
        this.setName(select_sName);
        this.setLabel(select_sLabel);
        this.setTitle(select_sTitle);
        this.setCssClass(select_sCssClass);
        this.setRequired(select_bRequired);
        this.setResources(select_pResources);
    }

    /**
     * Get html-markup
     * @return String html-markup for tag
     */
    public String getHtml()
    {
        // Resources are looked up lazily on first render, from the "resources" attribute in any
        // JSP scope.
        if (pResources == null)
        {
            // locate resources properties object in any JSP scope if there
            try
            {
                // With no JSP context, or an attribute that is not a Properties, the throwable is
                // swallowed; a missing attribute sets null, and in every such case getResources
                // falls back to its echoing object.
                setResources((Properties)getJspContext().findAttribute("resources"));
            }
            catch (Throwable ees)
            {
                // just use echo properties
            }
        }
        // Captured once so the hidden value, the checkbox state and every selected option agree on
        // whether a value exists.
        boolean bDateValueSet = (getDateValue().getTime() != Long.MIN_VALUE);

        // hidden main field
        String sReturnHtml = "<input name=\"" +
            getName() +
            "\" type=\"hidden\" value=\"" +
            (bDateValueSet? getValue(): "") +
            "\"/>";

        // Optional fields get a checkbox, checked when a value exists; clicking it calls
        // enable<id>, and set<name>DateValue ticks it again when any part changes.
        if (!getRequired()) sReturnHtml +=
            // enable checkbox
            "<input name=\"" +
            getName()+ "_chk" +
            "\" type=\"checkbox\" title=\"" +
            getTitle() +
            "\" onclick=\"enable" + getId() + "(this.form);\"" +
            (bDateValueSet? " checked=\"checked\"": "") +
            "/>\n";

        // DATE and TIMESTAMP get day, month and year selects; the time block below is added for
        // TIME and TIMESTAMP, so a timestamp shows both.
        if (getType() == java.sql.Types.DATE || getType() == java.sql.Types.TIMESTAMP)
        {
            // date input
            sReturnHtml += "<select name=\"" +
                getName() +
                "_day\" class=\"inputdatetime day-part\" title=\"" +
                getTitle() +
                "\" onchange=\"set" + getName() + "DateValue(this.form);" + (sOnChange!=null? sOnChange: "") + "\">\n";

            // The blank first option exists only for optional fields and shifts every real
            // option's index up by one; the Now and validation scripts add that shift back.
            if (!getRequired()) sReturnHtml += "<option></option>\n"; // blank day

            // construct day of month option list
            int iDate = getCalendar().get(Calendar.DAY_OF_MONTH);
            // Days 1 to 31 are listed for every month; combinations such as 31 April are caught
            // only by the generated validation.
            for (int i = 1; i <= 31; i++)
            {
                sReturnHtml += "<option value=\"" + i + "\"";
                if (bDateValueSet && i == iDate) sReturnHtml += " selected=\"selected\"";
                sReturnHtml += ">" + i + "</option>\n";
            }
            sReturnHtml += "</select>\n";

            // get localized month names from date format
            String sMonthNames[] = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
            // Month names come from monthFormat applied to a Calendar in the tag's locale,
            // replacing the English defaults in the array.
            Calendar cMonth = Calendar.getInstance(getLocale());
            // Day 1 is fixed before stepping the months so a current date like the 31st cannot
            // roll February or April into the next month and repeat a name.
            cMonth.set(Calendar.DAY_OF_MONTH, 1);
            for (int i = 0; i < 12; i++)
            {
                cMonth.set(Calendar.MONTH, i);
                sMonthNames[i] = this.monthFormat.format(cMonth.getTime());
            }

            // Calendar months are 0-based, matching the loop index i, while the option values are
            // i + 1.
            int iMonth = getCalendar().get(Calendar.MONTH);
            sReturnHtml += "<select name=\"" +
                getName() +
                "_month\" class=\"inputdatetime month-part\" title=\"" +
                getTitle() +
                "\" onchange=\"set" + getName() + "DateValue(this.form);" + (sOnChange!=null? sOnChange: "") + "\">\n";

            if (!getRequired()) sReturnHtml += "<option></option>\n"; // blank month

            // construct month option list
            for (int i = 0; i < 12; i++)
            {
                // Two-digit values let the script build dates such as 2025-03-7 with a zero-padded
                // month.
                sReturnHtml += "<option value=\"" + monthNumberFormat.format(i + 1) + "\"";
                if (bDateValueSet && i == iMonth) sReturnHtml += " selected=\"selected\"";
                sReturnHtml += ">" + sMonthNames[i] + "</option>\n";
            }
            sReturnHtml += "</select>\n";

            // A stored year outside iFirstYear to iLastYear leaves no year option selected.
            int iYear = getCalendar().get(Calendar.YEAR);
            sReturnHtml += "<select name=\"" +
                getName() +
                "_year\" class=\"inputdatetime year-part\" title=\"" +
                getTitle() +
                "\" onchange=\"set" + getName() + "DateValue(this.form);" + (sOnChange!=null? sOnChange: "") + "\">\n";

            if (!getRequired()) sReturnHtml += "<option></option>\n"; // blank year

            // construct year option list
            for (int i = getFirstYear(); i <= getLastYear(); i++)
            {
                sReturnHtml += "<option value=\"" + i + "\"";
                if (bDateValueSet && i == iYear) sReturnHtml += " selected=\"selected\"";
                sReturnHtml += ">" + i + "</option>\n";
            }
            sReturnHtml += "</select>\n";

            // display day of week (if requested)
            if (bShowDay) sReturnHtml += "<input type=\"text\" readonly=\"true\" name=\"" + getName() + "_dow" + "\" size=\"10\" style=\"border: none; background: none;\" value=\"" +
                (bDateValueSet? dayFormat.format(getDateValue()): "") +
                "\" title=\"" + getTitle() + "\"> ";
        }

        if (getType() == java.sql.Types.TIME || getType() == java.sql.Types.TIMESTAMP)
        {
            // time input
            int iHour = getCalendar().get(Calendar.HOUR_OF_DAY);
            // Hours run 0 to 23 with unpadded values, so 9 a.m. posts as 9 in the hidden time.
            sReturnHtml += "<select name=\"" +
                getName() +
                "_hour\" class=\"inputdatetime hour-part\" title=\"" +
                getTitle() +
                "\" onchange=\"set" + getName() + "DateValue(this.form);" + (sOnChange!=null? sOnChange: "") + "\">\n";

            if (!getRequired()) sReturnHtml += "<option></option>\n"; // blank hour

            // construct hour option list
            for (int i = 0; i < 24; i++)
            {
                sReturnHtml += "<option value=\"" + i + "\"";
                if (bDateValueSet && i == iHour) sReturnHtml += " selected=\"selected\"";
                sReturnHtml += ">" + i + "</option>\n";
            }
            sReturnHtml += "</select>\n";

            int iMinute = getCalendar().get(Calendar.MINUTE);
            sReturnHtml += ":<select name=\"" +
                getName() +
                "_minute\" class=\"inputdatetime minute-part\" title=\"" +
                getTitle() +
                "\" onchange=\"set" + getName() + "DateValue(this.form);" + (sOnChange!=null? sOnChange: "") + "\">\n";

            if (!getRequired()) sReturnHtml += "<option></option>\n"; // blank minute

            // construct minute option list
            for (int i = 0; i < 60; i+=5)
            {
                // Minutes are offered in steps of five, 00 to 55, padded to two digits; the stored
                // minute selects the step that contains it, e.g. 37 satisfies 35 <= 37 < 40 and
                // selects 35.
                String sMinuteValue = i + "";
                if (i < 10) sMinuteValue = "0" + i;
                sReturnHtml += "<option value=\"" + sMinuteValue + "\"";
                // note: just do first match for selected...
                if (bDateValueSet && i+5 > iMinute && i <= iMinute) sReturnHtml += " selected=\"selected\"";
                sReturnHtml += ">" + sMinuteValue + "</option>\n";
            }
            sReturnHtml += "</select>\n";
        }

        // The button fills every part from the browser's clock and is labelled by the localized
        // Today key for dates and Now otherwise.
        if (getNowButton())
        {
            String sButtonText;
            if (getType() == java.sql.Types.DATE) sButtonText = localize("Today");
            else sButtonText = localize("Now");
            // button to default date to current date
            sReturnHtml += "<input type=\"button\" onclick=\"set" +
                getName() +
                "Now(this.form);\" value=\"" +
                sButtonText +
                "\" class=\"form_button\" title=\"" +
                getTitle() +
                "\"/>\n";

            sReturnHtml += "<script type=\"text/javascript\">//<![CDATA[\n";
            sReturnHtml += " // set to now\n";
            sReturnHtml += "function set" + getName() + "Now(frm)\n";
            sReturnHtml += "{\n";
            sReturnHtml += " var now = new Date();\n";

            switch(getType())
            {
                case java.sql.Types.DATE:
                    sReturnHtml += " // " + getName() + " set to today\n";
                    // Index arithmetic from the option layout: with iFirstYear 1950 and an
                    // optional field, 2025 - 1949 gives 76, and index 76 holds 1950 + 75 = 2025
                    // after the blank at index 0.
                    sReturnHtml += " frm." + getName() + "_year.selectedIndex = now.getFullYear() - " + (getFirstYear()-(getRequired()? 0: 1)) + ";\n";
                    // getMonth is 0-based, so March (2) is index 2 for a required field and 3 when
                    // the blank option comes first.
                    sReturnHtml += " frm." + getName() + "_month.selectedIndex = now.getMonth() + " + (getRequired()? 0: 1) + ";\n";
                    // getDate is 1-based, so the 7th is index 6 for a required field and index 7
                    // behind the blank.
                    sReturnHtml += " frm." + getName() + "_day.selectedIndex = now.getDate() - " + (getRequired()? 1: 0) + ";\n";
                    break;
                case java.sql.Types.TIME:
                    sReturnHtml += " // " + getName() + " set to now\n";
                    // getHours already equals the option index for a required field; the blank
                    // adds one.
                    sReturnHtml += " frm." + getName() + "_hour.selectedIndex = now.getHours() + " + (getRequired()? 0: 1) + ";\n";
                    // Each option covers five minutes, so 37 minutes gives 7.4, aiming at step
                    // index 7, the 35 option, plus one for the blank when optional.
                    sReturnHtml += " frm." + getName() + "_minute.selectedIndex = (now.getMinutes()/5) + " + (getRequired()? 0: 1) + ";\n";
                    break;
                case java.sql.Types.TIMESTAMP:
                    sReturnHtml += " // " + getName() + " set to now\n";
                    sReturnHtml += " frm." + getName() + "_year.selectedIndex = now.getFullYear() - " + (getFirstYear()-(getRequired()? 0: 1)) + ";\n";
                    sReturnHtml += " frm." + getName() + "_month.selectedIndex = now.getMonth() + " + (getRequired()? 0: 1) + ";\n";
                    sReturnHtml += " frm." + getName() + "_day.selectedIndex = now.getDate() - " + (getRequired()? 1: 0) + ";\n";
                    sReturnHtml += " frm." + getName() + "_hour.selectedIndex = now.getHours() + " + (getRequired()? 0: 1) + ";\n";
                    sReturnHtml += " frm." + getName() + "_minute.selectedIndex = (now.getMinutes()/5) + " + (getRequired()? 0: 1) + ";\n";
                    break;
            }
            // Ends by rebuilding the hidden field, as a manual change would, so the submitted
            // value follows the new selection.
            sReturnHtml += " set" + getName() + "DateValue(frm);\n";
            sReturnHtml += "}\n";
            sReturnHtml += "//]]></script>\n";
        }
        // generate java-script to set value of hidden text field
        sReturnHtml += "<script type=\"text/javascript\">//<![CDATA[\n";
        // generate javascript functions
        sReturnHtml += " // set value\n";
        // Called from every select's onchange; it joins the part values into the hidden field in
        // the same format setValue parses first.
        sReturnHtml += "function set" + getName() + "DateValue(frm)\n";
        sReturnHtml += "{\n";

        // Choosing any part of an optional field ticks its checkbox.
        if (!bRequired) sReturnHtml += " frm." + getName() + "_chk.checked = true;\n"; // field is enabled if set

        switch(getType())
        {
            case java.sql.Types.DATE:
                sReturnHtml += " // " + getName() + " date-parts\n";
                sReturnHtml += " frm." + getName() + ".value = frm." + getName() + "_year.value + '-' + frm." + getName() + "_month.value + '-' + frm." + getName() + "_day.value\n";
                // With no part chosen the joined string is just "--", length 2, so the field is
                // cleared rather than submitted.
                sReturnHtml += " if (frm." + getName() + ".value.length == 2) frm." + getName() + ".value = '';\n";
                if (bShowDay) sReturnHtml += " " + getId() + "ShowDay(frm);\n";
                break;
            case java.sql.Types.TIME:
                sReturnHtml += " // " + getName() + " time-parts\n";
                sReturnHtml += " frm." + getName() + ".value = frm." + getName() + "_hour.value + ':' + frm." + getName() + "_minute.value;\n";
                // Both parts blank leave ":", which is cleared the same way.
                sReturnHtml += " if (frm." + getName() + ".value == ':') frm." + getName() + ".value = '';\n";
                break;
            case java.sql.Types.TIMESTAMP:
                sReturnHtml += " // " + getName() + " datetime-parts\n";
                sReturnHtml += " frm." + getName() + ".value = frm." + getName() + "_year.value + '-' + frm." + getName() + "_month.value + '-' + frm." + getName() + "_day.value + ' ' + frm." + getName() + "_hour.value + ':' + frm." + getName() + "_minute.value;\n";
                // All five parts blank join to "-- :", which is cleared the same way.
                sReturnHtml += " if (frm." + getName() + ".value == '-- :') frm." + getName() + ".value = '';\n";
                if (bShowDay) sReturnHtml += " " + getId() + "ShowDay(frm);\n";
                break;
        }
        sReturnHtml += "}\n";

        // Only optional fields render the checkbox whose onclick calls this function.
        if (!bRequired)
        {
            // "enable" function clears the date parts when the checkbox is unchecked
            sReturnHtml += "function enable" + getId() + "(frm)\n{\n";
            // Ticking the box does nothing here; parts chosen afterwards fill the field through
            // set<name>DateValue.
            sReturnHtml += "  if (frm." + getName() + "_chk.checked)\n";
            sReturnHtml += "  {\n";
            sReturnHtml += "    \n"; // do nothing if enabled
            sReturnHtml += "  }\n";
            sReturnHtml += "  else\n";
            sReturnHtml += "  {\n";
            // disable widget:
            switch(getType())
            {
                case java.sql.Types.DATE:
                    // Index 0 is the blank option in every select of an optional field, so this
                    // empties each part.
                    sReturnHtml += "    frm." + getName() + "_year.selectedIndex = 0;\n";
                    sReturnHtml += "    frm." + getName() + "_month.selectedIndex = 0;\n";
                    sReturnHtml += "    frm." + getName() + "_day.selectedIndex = 0;\n";
                    break;
                case java.sql.Types.TIME:
                    sReturnHtml += "    frm." + getName() + "_hour.selectedIndex = 0;\n";
                    sReturnHtml += "    frm." + getName() + "_minute.selectedIndex = 0;\n";
                    break;
                case java.sql.Types.TIMESTAMP:
                    sReturnHtml += "    frm." + getName() + "_year.selectedIndex = 0;\n";
                    sReturnHtml += "    frm." + getName() + "_month.selectedIndex = 0;\n";
                    sReturnHtml += "    frm." + getName() + "_day.selectedIndex = 0;\n";
                    sReturnHtml += "    frm." + getName() + "_hour.selectedIndex = 0;\n";
                    sReturnHtml += "    frm." + getName() + "_minute.selectedIndex = 0;\n";
                    break;
            }
            // Clearing the hidden field submits an empty value, which setValue turns into no
            // value.
            sReturnHtml += "    frm." + getName() + ".value = '';\n";
            sReturnHtml += "  }\n";
            sReturnHtml += "}\n";
        }

        // Day-of-week names are computed on the server in the tag's locale and copied into a
        // script array, so the browser needs no locale data.
        if (bShowDay)
        {
            // java-script array of day names
            sReturnHtml += "// display day of week\n";
            // The array name includes the id so several tags on one page keep separate arrays.
            sReturnHtml += "var aDays" + getId() + " = new Array();\n";
            Calendar cDow = Calendar.getInstance(getLocale());
            for (int i = 0; i < 7; i++)
            {
                // The names pushed here are indexed by JavaScript getDay() in the ShowDay function
                // below, where 0 is Sunday, i.e. Calendar.SUNDAY (1).
                cDow.set(Calendar.DAY_OF_WEEK, i+1);
                sReturnHtml += "aDays" + getId() + ".push('" + dayFormat.format(cDow.getTime()) + "');\n";
            }
            sReturnHtml += "function " + getId() + "ShowDay(frm)\n{\n";
            sReturnHtml += "  var dt = new Date();\n";
            // The day is 1 while year and month change, so today's 29th-31st can't roll them over.
            sReturnHtml += "  dt.setDate(1);\n";
            sReturnHtml += "  dt.setYear(frm." + getName() + "_year.value);\n";
            // The month select value is 1-based ("01".."12") and setMonth is 0-based.
            sReturnHtml += "  dt.setMonth(frm." + getName() + "_month.value - 1);\n";
            sReturnHtml += "  dt.setDate(frm." + getName() + "_day.value);\n";
            // The result is written into the read-only name_dow field rendered beside the date
            // selects.
            sReturnHtml += "  frm." + getName() + "_dow.value = aDays" + getId() + "[dt.getDay()];\n";
            sReturnHtml += "}\n";
        }

        // Emitted only when a function name was given; the function returns false at the first
        // failed check.
        if (getValidationFunction() != null)
        {
            // generate validation function
            sReturnHtml += "\n// validation\n";
            sReturnHtml += "function " + getValidationFunction() + "(frm)\n{";
            sReturnHtml += getJsValidation("frm");
            // Reached only when every generated check passed.
            sReturnHtml += "\n  return true;\n}";
        }

        sReturnHtml += "//]]></script>\n";

        return sReturnHtml;
    }

    /**
     * Builds the body of a validation function for the form variable named by the argument. It
     * first rebuilds the hidden field like set<name>DateValue, but without touching the checkbox
     * or day display. It then emits the checks, each of which alerts, focuses a part and returns
     * false.
     */
    public String getJsValidation(String select_sFormName)
    {
        String sJsValidation = "";
        switch(getType())
        {
            case java.sql.Types.DATE:
                sJsValidation += " // " + getName() + " date-parts\n";
                sJsValidation += " " + select_sFormName + "." + getName() + ".value = " + select_sFormName + "." + getName() + "_year.value + '-' + " + select_sFormName + "." + getName() + "_month.value + '-' + " + select_sFormName + "." + getName() + "_day.value\n";
                sJsValidation += " if (" + select_sFormName + "." + getName() + ".value.length == 2) " + select_sFormName + "." + getName() + ".value = '';\n";
                break;
            case java.sql.Types.TIME:
                sJsValidation += " // " + getName() + " date-parts\n";
                sJsValidation += " " + select_sFormName + "." + getName() + ".value = " + select_sFormName + "." + getName() + "_hour.value + ':' + " + select_sFormName + "." + getName() + "_minute.value;\n";
                sJsValidation += " if (" + select_sFormName + "." + getName() + ".value == ':') " + select_sFormName + "." + getName() + ".value = '';\n";
                break;
            case java.sql.Types.TIMESTAMP:
                sJsValidation += " // " + getName() + " date-parts\n";
                sJsValidation += " " + select_sFormName + "." + getName() + ".value = " + select_sFormName + "." + getName() + "_year.value + '-' + " + select_sFormName + "." + getName() + "_month.value + '-' + " + select_sFormName + "." + getName() + "_day.value + ' ' + " + select_sFormName + "." + getName() + "_hour.value + ':' + " + select_sFormName + "." + getName() + "_minute.value;\n";
                sJsValidation += " if (" + select_sFormName + "." + getName() + ".value == '-- :') " + select_sFormName + "." + getName() + ".value = '';\n";
                break;
        }

        // A blank part is an error only when another part was chosen; e.g. day 7 with no month
        // yields "2025--7", which is not empty, so the alert fires, while all parts blank yield an
        // empty field and pass.
        switch(getType())
        {
            case java.sql.Types.DATE:
                sJsValidation += " // " + getName() + " check date parts are all/none set\n";
                sJsValidation += " if(" + select_sFormName + "." + getName() + "_day.value == '' || " + select_sFormName + "." + getName() + "_month.value == '' || " + select_sFormName + "." + getName() + "_year.value == '')\n";
                sJsValidation += " {\n";
                sJsValidation += "  if(" + select_sFormName + "." + getName() + ".value != '')\n";
                sJsValidation += "  {\n";
                sJsValidation += "   alert('" + localize("Please enter a complete date for {0}", getLabel()) + "');\n";
                sJsValidation += "   " + select_sFormName + "." + getName() + "_day.focus();\n";
                sJsValidation += "   return  false;\n";
                sJsValidation += "  }\n";
                sJsValidation += " }\n";
                break;
            case java.sql.Types.TIME:
                sJsValidation += " // " + getName() + " check date parts are all/none set\n";
                sJsValidation += " if(" + select_sFormName + "." + getName() + "_hour.value == '' || " + select_sFormName + "." + getName() + "_minute.value == '')\n";
                sJsValidation += " {\n";
                sJsValidation += "  if(" + select_sFormName + "." + getName() + ".value != '')\n";
                sJsValidation += "  {\n";
                sJsValidation += "   alert('" + localize("Please enter a complete time for {0}", getLabel()) + "');\n";
                sJsValidation += "   " + select_sFormName + "." + getName() + "_hour.focus();\n";
                sJsValidation += "   return  false;\n";
                sJsValidation += "  }\n";
                sJsValidation += " }\n";
                break;
            case java.sql.Types.TIMESTAMP:
                sJsValidation += " // " + getName() + " check date parts are all/none set\n";
                sJsValidation += " if(" + select_sFormName + "." + getName() + "_day.value == '' || " + select_sFormName + "." + getName() + "_month.value == '' || " + select_sFormName + "." + getName() + "_year.value == '' || " + select_sFormName + "." + getName() + "_hour.value == '' || " + select_sFormName + "." + getName() + "_minute.value == '')\n";
                sJsValidation += " {\n";
                sJsValidation += "  if(" + select_sFormName + "." + getName() + ".value != '')\n";
                sJsValidation += "  {\n";
                sJsValidation += "   alert('" + localize("Please enter a complete date for {0}", getLabel()) + "');\n";
                sJsValidation += "   " + select_sFormName + "." + getName() + "_day.focus();\n";
                sJsValidation += "   return  false;\n";
                sJsValidation += "  }\n";
                sJsValidation += " }\n";
                break;
        }

        // Day checks use the month's selectedIndex rather than its value, so the blank option
        // shift is applied again.
        if (getType() == java.sql.Types.DATE || getType() == java.sql.Types.TIMESTAMP)
        {
            sJsValidation += " // " + getName() + " check valid date\n";
            // For a required field, indexes 3, 5, 8 and 10 are April, June, September and
            // November, where 31 is rejected; an optional field adds one for the blank.
            sJsValidation += " if(" + select_sFormName + "." + getName() + "_month.selectedIndex == " + (getRequired()? 8: 9) + " || " + select_sFormName + "." + getName() + "_month.selectedIndex == " + (getRequired()? 3: 4) + " || " + select_sFormName + "." + getName() + "_month.selectedIndex == " + (getRequired()? 5: 6) + " || " + select_sFormName + "." + getName() + "_month.selectedIndex == " + (getRequired()? 10: 11) + ")\n";
            sJsValidation += " {\n";
            sJsValidation += "  if(" + select_sFormName + "." + getName() + "_day.value == '31')\n";
            sJsValidation += "  {\n";
            sJsValidation += "   alert('" + localize("Invalid day for {0}", getLabel()) + "');\n";
            sJsValidation += "   " + select_sFormName + "." + getName() + "_day.focus();\n";
            sJsValidation += "   return  false;\n";
            sJsValidation += "  }\n";
            sJsValidation += " }\n";
            // Index 1, or 2 behind the blank, is February, where 30 and 31 are rejected.
            sJsValidation += " else if(" + select_sFormName + "." + getName() + "_month.selectedIndex == " + (getRequired()? 1: 2) + ")\n";
            sJsValidation += " {\n";
            sJsValidation += "  if(" + select_sFormName + "." + getName() + "_day.value == '31' || " + select_sFormName + "." + getName() + "_day.value == '30')\n";
            sJsValidation += "  {\n";
            sJsValidation += "   alert('" + localize("Invalid day for {0}", getLabel()) + "');\n";
            sJsValidation += "   " + select_sFormName + "." + getName() + "_day.focus();\n";
            sJsValidation += "   return  false;\n";
            sJsValidation += "  }\n";
            // Day 29 passes only when the year value is divisible by 4, e.g. 2024 passes and 2025
            // fails.
            sJsValidation += "  else if(" + select_sFormName + "." + getName() + "_day.value == '29' && " + select_sFormName + "." + getName() + "_year.value % 4 != 0)\n";
            sJsValidation += "  {\n";
            sJsValidation += "   alert('" + localize("Invalid day for {0}", getLabel()) + "');\n";
            sJsValidation += "   " + select_sFormName + "." + getName() + "_day.focus();\n";
            sJsValidation += "   return  false;\n";
            sJsValidation += "  }\n";
            sJsValidation += " }\n";
        }
        return sJsValidation;
    }

    /**
     * Generate html output
     * @throws JspException jsp error
     */
    public void doTag() throws JspException
    {
        try
        {
           // The whole markup is built as one string before writing; any exception from building
           // or writing it is wrapped in JspException.
           getJspContext().getOut().write(getHtml());
        }
        catch (Exception eee)
        {
            throw new JspException(eee);
        }
    }

    public String localize(String key)
    {
        // Returns whatever the resources give for the key, which becomes a button label or a
        // message pattern.
        return getResources().getProperty(key);
    }

    public String localize(String key, Object[] messageArgs)
    {
        // The localized text is a MessageFormat pattern, so {0} is replaced by the first argument,
        // here the field label.
        MessageFormat mfLocalized = new MessageFormat(localize(key));
        return mfLocalized.format(messageArgs);
    }

    public String localize(String key, int message1)
    {
        // Boxes the int so it fits the Object[] overload.
        return localize(key, new Object[]{new Integer(message1)});
    }

    public String localize(String key, Object message1)
    {
        return localize(key, new Object[]{message1});
    }
}
