/*
 * Renders a CSS border field as one HTML string: a text (or hidden) input holding a value such as
 * 'border: solid thin', a sample swatch, a dropdown of border styles, a dropdown of widths, and an
 * inline script that syncs them. The setters feed getHtml, and doTag writes its output. Ids and
 * script functions all carry the name as a suffix, so the name must be set before rendering. In
 * the browser the dropdowns drive the sample: editing the text only reselects them, and changing a
 * dropdown rewrites the text.
 */
package nz.net.quanolin.htmlui;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class InputCssBorderPicker extends SimpleTagSupport
{
  private String    sValue;
  private String    sName;
  private String    sLabel;
  private String    sTitle;
  private String    sCssClass;
  private boolean   bHidden = false;

  ///////////////////////////////////////////////////////////////////////////
  // Simple 'getter' and 'setter' functions.
  ///////////////////////////////////////////////////////////////////////////

  public String  getValue() {return (sValue);};
  public void    setValue(String sNewValue) {sValue = sNewValue;};

  public String  getName() {return (sName);};
  /**
   * A fresh tag given only a name gets that name as its label and, through setLabel, as its title.
   * A label or title set earlier is not overwritten.
   */
  public void    setName(String sNewValue) {sName = sNewValue; if (sLabel == null) {setLabel(sName);}};

  public String  getLabel() {return (sLabel);};
  public void    setLabel(String sNewValue) {sLabel = sNewValue; if (sTitle == null) {setTitle(sLabel);}};

  public String  getTitle() {return (sTitle);};
  public void    setTitle(String sNewValue) {sTitle = sNewValue;};

  public String  getCssClass() {return (sCssClass);};
  public void    setCssClass(String sNewValue) {sCssClass = sNewValue;};

  public boolean   getHidden() {return (bHidden);};
  public void      setHidden(boolean bNewValue) {bHidden = bNewValue;};

  public InputCssBorderPicker() {};
  /**
   * Explicit l and ttl, applied after setName, override the defaults it derives from n, even when
   * they are null.
   */
  public InputCssBorderPicker(String v, String n, String l, String ttl, String cls)
  {
    this.setValue(v);
    this.setName(n);
    this.setLabel(l);
    this.setTitle(ttl);
    this.setCssClass(cls);
  }

  /**
   * Going from text to dropdowns, wholeToParts splits the value on single spaces and passes the
   * second and third words to setPart. setPart matches a word against the style option texts
   * first, then the width texts, and selects the first hit. So "border: solid thin" and "border:
   * thin solid" both select solid and thin. A word matching neither list, or a missing word,
   * leaves that dropdown as it was, so an empty initial value keeps the first options, none and
   * thin.
   */
  public String getHtml()
  {
    // The text input's change handler calls wholeToParts, which reselects the dropdowns and
    // repaints the sample. partsToWhole writes back the fixed form 'border: ' + style + ' ' +
    // width, for example 'border: dashed 2px'.
    String sHtml = "";

    ///////////////////////////////////////////////////
    // the display/edit of the complete border
    ///////////////////////////////////////////////////
    sHtml +=
         "\n<input name=\"" + getName() + "\" id=\"" + getName() + "\" " +
         "type=\"" + (getHidden()?"hidden":"text") + "\" value=\"" + escapeHtml(getValue()) + "\" " +
         "title=\"" + getTitle() + "\" class=\"" + getCssClass() + "\" " +
         "size=\"7\" onchange=\"wholeToParts_" + getName() + "();\">";

    // showBorder sets the sample span's border from the two dropdowns' current values, not from
    // the text, and the script's closing wholeToParts call sets both as the page loads. Because
    // setPart reads option texts, an option added to either list below is recognised without other
    // changes. A text present in both lists would always be taken as a style.
    sHtml +=
         "\n<span id=\"" + getName() + "_sample\" " +
         "title=\"" + getTitle() + "\" class=\"" + getCssClass() + "\" " +
         ">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</span>\n" +
         "";

    ///////////////////////////////////////////////////
    // the style part
    ///////////////////////////////////////////////////
    sHtml +=
        "\n<select name=\"" + getName() + "_style\" id=\"" + getName() + "_style\" " +
        "type=\"text\" value=\"" + escapeHtml(getValue()) + "\" " +
        "title=\"" + getTitle() + "\" " +
        "onchange=\"partsToWhole_" + getName() + "();\" " +
        "class=\"" + getCssClass() + "\"" +
        ">";
    // the possible styles
    sHtml +=
        "\n <option>none</option>" +
        "\n <option>hidden</option>" +
        "\n <option>dotted</option>" +
        "\n <option>dashed</option>" +
        "\n <option>solid</option>" +
        "\n <option>double</option>" +
        "\n <option>groove</option>" +
        "\n <option>ridge</option>" +
        "\n <option>inset</option>" +
        "\n <option>outset</option>";
    // end of style
    sHtml += "\n</select>";

    ///////////////////////////////////////////////////
    // the width part
    ///////////////////////////////////////////////////
    sHtml +=
        "\n<select name=\"" + getName() + "_width\" id=\"" + getName() + "_width\" " +
        "type=\"text\" value=\"" + escapeHtml(getValue()) + "\" " +
        "title=\"" + getTitle() + "\" " +
        "onchange=\"partsToWhole_" + getName() + "();\" " +
        "class=\"" + getCssClass() + "\"" +
        ">";
    // the possible widths
    sHtml +=
        "\n <option>thin</option>" +
        "\n <option>medium</option>" +
        "\n <option>thick</option>" +
        "\n <option>1px</option>" +
        "\n <option>2px</option>" +
        "\n <option>3px</option>" +
        "\n <option>4px</option>" +
        "\n <option>5px</option>";
    // end of width
    sHtml += "\n</select>";


    ///////////////////////////////////////////////////
    // the convert/format into/from the parts to the whole
    ///////////////////////////////////////////////////
    sHtml +=
      "\n\n<script type=\"text/javascript\">//<![CDATA[\n" +
      // function to update the style value from the dropdowns
      " // convert dropdown values into CSS style\n" +
      " function partsToWhole_" + getName() + "()\n" +
      " {\n" +
      "   var whole = document.getElementById('" + getName() + "');\n" +
      "   var partStyle = document.getElementById('" + getName() + "_style');\n" +
      "   var partWidth = document.getElementById('" + getName() + "_width');\n" +
      "   whole.value = 'border: ' + partStyle.value + ' ' + partWidth.value;\n" +
      "   showBorder_" + getName() + "();\n" +
      " }\n\n" +
      // function to update dropdown styles from the style
      " // convert CSS style into dropdown values\n" +
      " function wholeToParts_" + getName() + "()\n" +
      " {\n" +
      "   var whole = document.getElementById('" + getName() + "');\n" +
      "   var aParts = whole.value.split(' ');\n" +
      "   setPart_" + getName() + "(aParts[1]);\n" +
      "   setPart_" + getName() + "(aParts[2]);\n" +
      "   showBorder_" + getName() + "();\n" +
      " }\n\n" +
      // interpret a part of the style
      " // interpret a part of the style\n" +
      " function setPart_" + getName() + "(sPart)\n" +
      " {\n" +
      "   var partStyle = document.getElementById('" + getName() + "_style');\n" +
      "   var partWidth = document.getElementById('" + getName() + "_width');\n" +
      "   var i;\n" +
      "   // is it a style option?\n" +
      "   for (i = 0; i < partStyle.length; i++)\n" +
      "   {\n" +
      "      if (sPart == partStyle.options[i].text)\n" +
      "      {\n" +
      "         partStyle.selectedIndex = i;\n" +
      "         return;\n" +
      "      }\n" +
      "   }\n" +
      "   // is it a width option?\n" +
      "   for (i = 0; i < partWidth.length; i++)\n" +
      "   {\n" +
      "      if (sPart == partWidth.options[i].text)\n" +
      "      {\n" +
      "         partWidth.selectedIndex = i;\n" +
      "         return;\n" +
      "      }\n" +
      "   }\n" +
      " }\n\n" +
      // function to show the border
      " // show sample colour\n" +
      " function showBorder_" + getName() + "()\n" +
      " {\n" +
      "   var whole = document.getElementById('" + getName() + "');\n" +
      "   var theItem = document.getElementById('" + getName() + "_sample');\n" +
      "   var partStyle = document.getElementById('" + getName() + "_style');\n" +
      "   var partWidth = document.getElementById('" + getName() + "_width');\n" +
      "   theItem.style.border = partStyle.value + ' ' + partWidth.value;\n" +
      " }\n\n" +
      // initialisation
      " // initialise\n" +
      " wholeToParts_" + getName() + "();\n" +
      "//]]></script>";

    return sHtml;
  }

  /**
   * Replaces &, <, >, " and ' with entities before the value goes into an attribute; null input is
   * returned as null.
   */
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
   * Wraps any exception from getting the writer or writing the markup in a JspException.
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
  }
}
