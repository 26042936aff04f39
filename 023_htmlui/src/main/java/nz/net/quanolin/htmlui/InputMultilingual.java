/*
 * Renders a JSP tag for one text field that holds a value in several languages. The combined value
 * is split into per-language parts by parseValues and kept in pValues. getHtml then writes a
 * hidden field for the combined value, a hidden field per language, a visible edit box and a
 * language selector. It also writes JavaScript that swaps the edit box between languages and
 * rebuilds the combined value on each change. When a validation function name is set,
 * getJsValidation adds checks that every language has a value, with alert text built through
 * localize from the resources.
 */
package nz.net.quanolin.htmlui;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.commons.lang.StringEscapeUtils;

///////////////////////////////////////////////////////
// Form entry input field for multi language values. //
///////////////////////////////////////////////////////

public class InputMultilingual extends SimpleTagSupport
{ 
   //////////////////
   // Private data //
   //////////////////

   // Input fields
   private String                    sValue;
   /**
    * Prefix for every generated control and script name: the combined field is the name itself,
    * the others are name_edit, name_lang, name_<lang>, name_select and name_change, so it must be
    * usable as a JavaScript identifier and form field name.
    */
   private String                    sName;
   private String                    sLabel;
   private String                    sTitle;
   private String                    sCssClass;
   /**
    * Ordered language codes. Their order fixes the option order in the selector and the index that
    * validation selects, and it must be set before getHtml, since every loop calls elements() on
    * it.
    */
   private Vector                    vLanguages;
   private int                       iSize=15;
   /**
    * Element name that parseValues expects around each language segment, as <tag
    * class="lang_xx">…</tag>.
    */
   private String                    sTag = "div";
   private Properties                pResources;  // translations
   /**
    * When still empty at parse time, parseValues sets this to the first language in the list.
    */
   private String                    sLanguage;   // current language
   /**
    * When set, getHtml emits a JavaScript function of this name containing the per-language
    * checks.
    */
   private String                    sValidationFunction; // function name for validation

   // Event handlers for edit field
   protected String                  sOnChange;
   protected String                  sOnKeyPress;

   // Element values
   protected Properties              pValues = new Properties();

   ///////////////////
   // Accessor data //
   ///////////////////

   // Input fields
   public String  getValue()               { return sValue;             }
   public void    setValue(String sValue)  { this.sValue = sValue;        }

   public String  getName()                { return sName;              }
   /**
    * Setting the name fills an unset label, and through setLabel an unset title, so a tag given
    * only a name still shows a title.
    */
   public void    setName(String sName)
   {
      this.sName = sName;
      if (sLabel == null )
         setLabel(this.sName);
   }

   public String  getLabel()               { return sLabel;             }
   public void    setLabel(String sLabel) 
   {
      this.sLabel = sLabel;
      if (sTitle == null )
         setTitle(this.sLabel);
   }
   public String  getTitle()               { return sTitle;             }
   public void    setTitle(String sTitle) 
   {
      this.sTitle = sTitle;
   }

   public String  getCssClass()            { return sCssClass;          }
   public void    setCssClass(String sCssClass) { this.sCssClass = sCssClass; }

   public Vector  getLanguages()           { return vLanguages;         }
   /**
    * Accepts either plain language strings or tables holding the code under "lang" or "language".
    */
   public void    setLanguages(Vector vLanguages) 
   { 
      this.vLanguages = vLanguages; 

      // Languages may also be given as a vector of hashtables with a "lang" or "language" key
      if (vLanguages != null && vLanguages.size() > 0 && vLanguages.elementAt(0) instanceof Hashtable)
      {
         // Only the first element decides the form, and a new vector replaces the caller's. For
         // example [{lang=en}, {language=mi}, {x=1}] becomes [en, mi], because a table with
         // neither key is skipped.
         this.vLanguages = new Vector<String>();
         for (Enumeration e=vLanguages.elements(); e.hasMoreElements(); )
         {
            Hashtable  table = (Hashtable) e.nextElement();
            String     lang  = (String) table.get("lang");
            if (lang == null)
               lang = (String) table.get("language");
            if (lang != null)
               this.vLanguages.add(lang);
         }
      }
   }

   public int   getSize() { return iSize;          }
   public void  setSize(int iSize) { this.iSize = iSize; }

   public String  getTag() { return sTag; }
   public void    setTag(String sTag) { this.sTag = sTag; }

   /**
    * Get Resources for internationalisation.
    * If none are set, an EchoProperties is returned.
    */
   public Properties getResources() 
   { 
      if (pResources == null)
         return new EchoProperties();
      return pResources; 
   }
   public void       setResources(Properties p) { pResources = p; }
   
   /**
    * Get current element language.
    * If not set, this is taken from the &quot;language&quot; attribute.
    */
   public String  getLanguage() { return sLanguage; }
   public void    setLanguage(String sLanguage) { this.sLanguage = sLanguage; }
   
   /**
    * Get name of validation JavaScript function.
    */
   public String  getValidationFunction() { return sValidationFunction; }
   public void    setValidationFunction(String sValidationFunction) { this.sValidationFunction = sValidationFunction; }

   // Event handlers
   public String  getOnChange() { return sOnChange; }
   public void    setOnChange(String sOnChange) { this.sOnChange = sOnChange; }
   
   public String  getOnKeyPress() { return sOnKeyPress; }
   public void    setOnKeyPress(String sOnKeyPress) { this.sOnKeyPress = sOnKeyPress; }

   ///////////////
   // Construct //
   ///////////////

   // Default constructor used when called from JSP
   public InputMultilingual()
   { }

   // Direct constructor used from within Java
   public InputMultilingual(String sValue, String sName, String sLabel, String sTitle, String sCssClass, Vector vLanguages)
   { 
      // setName runs first, so label and title default to the name; the later setLabel and
      // setTitle calls then overwrite them with the given arguments.
      setValue(sValue); setName(sName); setLabel(sLabel); setTitle(sTitle); setCssClass(sCssClass); setLanguages(vLanguages);
   }
      
   ////////////////////
   // Html Generator //
   ////////////////////

   public String getHtml()
   {
      // Get linked resources, even if deeply embedded in JSP page.
      if (pResources == null)
      { try { setResources((Properties)getJspContext().findAttribute("resources")); } catch (Throwable t) { } }
      // The page's language attribute is used only if none was set. Lookup failures, such as
      // having no JSP context when built from Java, are swallowed and leave the field null for
      // parseValues to fill.
      if (sLanguage == null)
      { try { setLanguage((String)getJspContext().findAttribute("language")); } catch (Throwable t) { } }

      // Must run before any markup is built, because it fills pValues and may set the current
      // language used for the edit box and the selected option.
      parseValues();
      // Start with dummy input field containing field value.
      String sHtml = "\n" + "<!-- " + sLanguage + " --><input type=\"hidden\" name=\"" + getName() + "\" id=\"" + getName() + "\" value=\"" + getValue().replaceAll("\\\"", "&quot;") + "\">";
      // Set Javascript hidden values for each language
      String sValue = (String) (pValues.getProperty(getLanguage()));
      // One hidden field per language carries that language's text; double quotes become &quot; so
      // the value attribute stays closed.
      for (Enumeration e = vLanguages.elements() ; e.hasMoreElements() ;) 
      { String sLang = (String)e.nextElement(); sHtml += "\n" + "<input type=\"hidden\" name=\"" + getName() + "_" + sLang + "\" " + "value=\"" + String.valueOf(pValues.get(sLang)).replaceAll("\\\"", "&quot;") + "\">"; }

      // Set up entry field
      sHtml += "\n"                     + "<table class=\"htmlui_multilingual\"><tr>\n"
            +  " <td><input type=\"text\" name=\"" + getName() + "_edit\"" + " onchange=\"" + getName() + "_change(this.form);" + (sOnChange!=null?sOnChange:"") + "\"" + (sOnKeyPress!=null?" onkeypress=\"" + sOnKeyPress + "\"":"") + " " + "value=\"" + String.valueOf(sValue).replaceAll("\\\"", "&quot;")+"\" title=\""+String.valueOf(getTitle()).replaceAll("\\\"", "&quot;")+"\" class=\""+getCssClass()+"\" size=\"" + getSize() + "\"></td>\n"
            +  " <td><select name=\"" + getName() + "_lang\" onchange=\"" + getName() + "_select(this.form);\">";
      // Option text is the language code itself, which the generated name_select and name_change
      // functions read to find the matching name_<lang> field.
      for (Enumeration e = vLanguages.elements() ; e.hasMoreElements() ;) 
      {
         String sLang = (String)e.nextElement();
         sHtml += "\n      <option" + (sLang.equals(getLanguage())?" selected=\"selected\"":"") + ">" + StringEscapeUtils.escapeHtml(sLang) +"</option>";
      }
      sHtml += "\n     </select></td>\n</tr></table>";

      // Set script for language control
      sHtml += "\n"
         +"<script type=\"text/javascript\">//<![CDATA[\n"
         +"// language selection\n"
         +"function " + getName() + "_select(frm)\n"
         +"{\n"
         +"   frm." + getName() + "_edit.value = frm[\"" + getName() + "_\" + frm." + getName() + "_lang.options[frm." + getName() + "_lang.selectedIndex].text].value;\n"
         +"   frm." + getName() + "_edit.focus();\n"
         +"}\n"
         +"// save change\n"
         +"function " + getName() + "_change(frm)\n"
         +"{\n"
         +"   frm[\"" + getName() + "_\" + frm." + getName() + "_lang.options[frm." + getName() + "_lang.selectedIndex].text].value = frm." + getName() + "_edit.value;\n"
         +"   frm." + getName() + ".value = \"\";";
      // Rebuilds the combined hidden value from every language field in list order, with < and >
      // turned into entities. For example en "Hi" and mi "Kia ora" give <div
      // class="lang_en">Hi</div><div class="lang_mi">Kia ora</div>.
      for (Enumeration e = vLanguages.elements() ; e.hasMoreElements() ;) 
      { String sLang = (String)e.nextElement(); sHtml += "\n   frm." + getName() + ".value += \"<div class=\\\"lang_" + sLang + "\\\">\" + frm." + getName() + "_" + sLang + ".value.replace(/</g,\"&lt;\").replace(/>/g,\"&gt;\") + \"</div>\";"; }
      sHtml += "\n}";

      // Set a validation function for all languages
      if (getValidationFunction() != null)
      {
         // The generated function returns false at the first empty language, otherwise true.
         sHtml += "\n"
         +"// validation\n"
         +"function " + getValidationFunction() + "(frm)\n"
         +"{";
         // "frm" is passed so the generated checks refer to the function's own parameter.
         sHtml += getJsValidation("frm");
         sHtml += "\n"
         +"  return true;\n"
         +"}";
      }
      sHtml += "\n"
      +"//]]></script>\n";
        
      return sHtml;
   }

   /**
    * Get Javascript Validation Function Code.
    * This might be helpful where its not good enough for just one field to be valid
    * and all languages must be set.
    */
   public String getJsValidation(String sParentObject)
   {
      // Emits one if-block per language testing whether name_<lang> is empty. A failing block
      // alerts a localized message naming the label and language, selects that language's option,
      // shows it in the edit box through name_select and returns false.
      String sHtml = "";

      // Get linked resources, even if deeply embedded in JSP page.
      if (pResources == null)
      { try { setResources((Properties)getJspContext().findAttribute("resources")); } catch (Throwable t) { } }

      ///////////////////
      // Field is valid //
      ///////////////////
      sHtml += ""
      +" // " + getName() + " check all language values are set\n";

      // Counts languages in list order, which equals the option index because the selector was
      // filled in the same order.
      int iLang = 0;
      for (Enumeration e = vLanguages.elements() ; e.hasMoreElements() ;) 
      {
         String sLang = (String)e.nextElement();
         sHtml += "\n"
          +"  if (" + sParentObject + "." + getName() + "_" + sLang + ".value == '')"
          +"  {\n"
          +"   alert('" + StringEscapeUtils.escapeJavaScript(localize("Value not set for {0} for language {1}", getLabel(), sLang)) + "');\n"
          +"   " + sParentObject + "." + getName() + "_lang.selectedIndex = " + (iLang++) + ";\n"
          +"   " + getName() + "_select(" + sParentObject + ");\n"
          +"   return  false;\n"
          +"  }\n";
      }
      
      return sHtml;
   }
   
   /////////////
   // Methods //
   /////////////

   // Do tag
   public void doTag() throws JspException
   {
      try 
      {
         // The whole markup is built before anything is written, so a failure in getHtml writes
         // nothing.
         JspWriter oJsp   = getJspContext().getOut();
         String    sHtml  = getHtml();
         oJsp.write(sHtml);

      } catch (Exception e) 
        {
           // Any failure, including the NullPointerException from an unset language list, reaches
           // the page as a JspException.
           throw new JspException( e );
        }
   } 

   /**
    * Parse input value into per-language components.
    */
   protected void parseValues()
   {
      // A missing value is treated as empty, so every language then gets an empty string.
      if (this.sValue == null)
         this.sValue = "";
      // Stays true only if no language segment was found anywhere in the value.
      boolean bNewValue = true;
      for (Enumeration<String> e = vLanguages.elements() ; e.hasMoreElements() ;) 
      {
         String sLang  = e.nextElement();
         String sValue = "";
         // Only the first pass can take this branch, so the current language defaults to the first
         // language listed.
         if (getLanguage() == null || getLanguage().length() == 0)
            setLanguage(sLang);

         // Matching is non-greedy and spans line breaks, and only the first segment per language
         // is used. For example, with tag "div", <div class="lang_en">Hi</div> gives en = "Hi".
         Pattern pLang = Pattern.compile("<"+sTag+" class=\"lang_"+sLang+"\">(.*?)</"+sTag+">",Pattern.DOTALL);
         Matcher mLang = pLang.matcher(this.sValue);
         
         if (mLang.find())
         {
            sValue = mLang.group(1);
            bNewValue = false;
         }
         // A language without a segment is stored as an empty string.
         pValues.setProperty(sLang,sValue);
      }
      
      // No tags found in input; ergo sValue is to be used as initial value for all languages.
      if (bNewValue && sValue.length()>0)
      {
         // Here sValue is the field again, not the loop variable, so plain text such as "Hello"
         // with languages [en, mi] becomes the value for both languages.
         Enumeration<String> el = vLanguages.elements();
         while (el.hasMoreElements())
         {
            String sLang = el.nextElement();
            pValues.setProperty(sLang,sValue);
         }
      }
   }

   /**
    * Look up a string in the resources.
    */
   public String localize(String sKey) { return getResources().getProperty(sKey); }

   /** Format String Template
    */
   public String localize(String sKey, Object[] oParams) 
   {
      // The translation is used as a MessageFormat pattern. For example "Value not set for {0} for
      // language {1}" with ("Title", "mi") gives "Value not set for Title for language mi".
      MessageFormat mf     = new MessageFormat(localize(sKey));
      String        sValue = mf.format(oParams);
      return sValue;
   }

   /** String Format with one integer parameter.
    */
   public String localize(String sKey, int i)                    { return localize(sKey, new Object[] {new Integer(i)});       }
   /**
    * Wraps a single argument in an array for the pattern's {0}.
    */
   public String localize(String sKey, Object                 o) { return localize(sKey, new Object[] {                 o});    }
   /**
    * Two arguments fill {0} and {1} in order.
    */
   public String localize(String sKey, Object o1, Object      o2) { return localize(sKey, new Object[] {              o1, o2}); }
}
