/*
 * Renders a colour field as one HTML string: a text (or hidden) input holding a '#RRGGBB' value, a
 * sample swatch, red, green and blue dropdowns of two-digit hex bytes, and an inline script that
 * keeps them in step. The setters feed getHtml, and doTag writes its result to the page. Ids and
 * script functions all carry the name as a suffix, so the name must be set before rendering, and
 * two pickers on one page need different names.
 */
package nz.net.quanolin.htmlui;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class InputColorPicker extends SimpleTagSupport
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
   * Defaults cascade: setName("bg") on a fresh tag also sets the label to "bg", which in turn sets
   * the title to "bg". A label or title already set is kept, so the result depends on the order
   * the setters run.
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

  public InputColorPicker() {};
  /**
   * Explicit l and ttl are applied after setName, so they replace the defaults it derives from n.
   * Passing null for l or ttl therefore leaves that field null instead of falling back to n.
   */
  public InputColorPicker(String v, String n, String l, String ttl, String cls)
  {
    this.setValue(v);
    this.setName(n);
    this.setLabel(l);
    this.setTitle(ttl);
    this.setCssClass(cls);
  }

  public String getHtml()
  {
    String sHtml = "";
    // The input's id is the bare name, which the script looks up. Its change handler repaints the
    // swatch, and the repaint also reselects the dropdowns from the typed text.
    sHtml +=
         "\n<input name=\"" + getName() + "\" id=\"" + getName() + "\" " +
         "type=\"" + (getHidden()?"hidden":"text") + "\" value=\"" + escapeHtml(getValue()) + "\" " +
         "title=\"" + getTitle() + "\" class=\"" + getCssClass() + "\" " +
         "size=\"7\" onchange=\"showColor_" + getName() + "();\">";
    sHtml +=
         "\n<span id=\"" + getName() + "_sample\" " +
         "title=\"" + getTitle() + "\" class=\"" + getCssClass() + "\" " +
         ">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</span>\n" +
         "";
    String[] aColorTypes = {"red","green","blue"};
    for (int i = 0; i < aColorTypes.length; i++)
    {
      sHtml +=
        "<select name=\"" + getName() + "_" + aColorTypes[i] + "\" id=\"" + getName() + "_" + aColorTypes[i] + "\" " +
        "type=\"text\" value=\"" + escapeHtml(getValue()) + "\" " +
        "title=\"" + getTitle() + " (" + aColorTypes[i] + ")" + "\" " +
        "onchange=\"partsToWhole_" + getName() + "();\" " +
        "class=\"" + getCssClass() + "\" " +
        "width=\"2\"" +
        ">";
      // Adds 256 options, 00 to FF, in order, so an option's index equals the byte it shows. For
      // example, j = 10 gives "a", uppercased to "A" and padded to "0A". The script relies on this
      // when it sets selectedIndex from a parsed hex pair.
      for (int j = 0; j <= 255; j++)
      {
        String sHex = Integer.toString(j,16).toUpperCase();
        if (sHex.length() == 1) {sHex = "0"+sHex;}
        sHtml += "\n <option>"+sHex+"</option>";
      }
      sHtml +=
        "</select>";
    }
    // The script joins the dropdowns as '#' + R + G + B and splits the text back with substr at
    // offsets 1, 3 and 5. For example, "#1A2B3C" gives "1A", and parseInt of 0x1A is 26, which
    // selects option 26, whose text is "1A". The closing call paints the swatch and syncs the
    // dropdowns as the page loads.
    sHtml +=
      "\n\n<script type=\"text/javascript\">//<![CDATA[\n" +
      // function to update hex value from the dropdowns
      " // convert dropdown values into colour\n" +
      " function partsToWhole_" + getName() + "()\n" +
      " {\n" +
      "   var whole = document.getElementById('" + getName() + "');\n" +
      "   var partR = document.getElementById('" + getName() + "_red');\n" +
      "   var partG = document.getElementById('" + getName() + "_green');\n" +
      "   var partB = document.getElementById('" + getName() + "_blue');\n" +
      "   whole.value = '#' + partR.value + partG.value + partB.value;\n" +
      "   showColor_" + getName() + "();\n" +
      " }\n\n" +
      // function to update dropdown colours from the hex value
      " // convert colour into dropdown values\n" +
      " function wholeToParts_" + getName() + "()\n" +
      " {\n" +
      "   var whole = document.getElementById('" + getName() + "');\n" +
      "   var partR = document.getElementById('" + getName() + "_red');\n" +
      "   var partG = document.getElementById('" + getName() + "_green');\n" +
      "   var partB = document.getElementById('" + getName() + "_blue');\n" +
      "   var sRGB = whole.value;\n" +
      "   var sR = sRGB.substr(1,2);\n" +
      "   var sG = sRGB.substr(3,2);\n" +
      "   var sB = sRGB.substr(5,2);\n" +
      "   partR.selectedIndex = parseInt('0x'+sR);\n" +
      "   partG.selectedIndex = parseInt('0x'+sG);\n" +
      "   partB.selectedIndex = parseInt('0x'+sB);\n" +
      " }\n\n" +
      // function to show the colour
      " // show sample colour\n" +
      " function showColor_" + getName() + "()\n" +
      " {\n" +
      "   var whole = document.getElementById('" + getName() + "');\n" +
      "   var theItem = document.getElementById('" + getName() + "_sample');\n" +
      "   theItem.style.background = whole.value;\n" +
      "   wholeToParts_" + getName() + "();\n" +
      " }\n\n" +
      // initialisation
      " // initialise\n" +
      " showColor_" + getName() + "();\n" +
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
   * Any exception from getting the writer or writing the markup is rethrown wrapped in a
   * JspException.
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
