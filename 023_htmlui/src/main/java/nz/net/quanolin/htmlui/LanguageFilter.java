package nz.net.quanolin.htmlui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Filter the body content down to a single language.
 * <p>
 * Elements with the configured tag whose configured attribute begins with the value prefix
 * (by default <code>class</code> starting with &quot;<code>lang_</code>&quot;) are removed,
 * except those whose attribute is the prefix followed by the selected language.
 * Elements inside the escape tag are left unchanged.
 */

public class LanguageFilter extends BodyTagSupport 
{
	private static final long serialVersionUID = 1L;

    private String  sLanguage;
    private boolean bEscapeXml;
    /**
     * setTag ignores null or empty values, so this always names a tag and elements are never
     * matched on the attribute alone.
     */
    private String  sTag        = "div";
    protected String attribute  = "class";
    protected String valuePrefix = "lang_";
    protected String escapeTag = "languageFilter";

    public String  getLanguage()           { return sLanguage;       }
    public void    setLanguage(String sLanguage) { this.sLanguage = sLanguage; }

    public boolean getEscapeXml()          { return bEscapeXml;      }
    public void    setEscapeXml(boolean e) { bEscapeXml = e;         }

    public String  getTag()                { return sTag;            }
    public void    setTag(String sTag)     { if (sTag != null && sTag.length() > 0) this.sTag = sTag;         }

    public String  getAttribute() { return attribute; }
    public void    setAttribute(String attribute) { this.attribute = attribute; }
    
    public String  getValuePrefix() { return valuePrefix; }
    public void    setValuePrefix(String valuePrefix) { this.valuePrefix = valuePrefix; }
    
    public String  getEscapeTag() { return escapeTag; }
    public void    setEscapeTag(String value) { this.escapeTag = value; }
    
    @Override
    public int doAfterBody() throws JspException 
    {
        try {
            Reader            oBodyReader   = getBodyContent().getReader();
            BufferedReader    oBodyBuffer   = new BufferedReader(oBodyReader);
            JspWriter         oOutWriter    = getBodyContent().getEnclosingWriter();
            StringBuffer      oOut          = new StringBuffer();
            String            sLine;
            // readLine drops line ends. Each line is ended again with \n, so CR LF becomes LF and
            // the last line always ends with a newline.
            for (sLine=oBodyBuffer.readLine(); sLine!=null; sLine=oBodyBuffer.readLine())
                oOut.append(sLine).append("\n");
            // The filtered text goes to the enclosing writer, and the raw body content is not
            // written.
            oOutWriter.print(LanguageFilterHtml.FilterString(oOut.toString(), getLanguage(), getTag(), getAttribute(), getValuePrefix(), getEscapeTag()));
            
            return SKIP_BODY; // this body is already rendered
            
        } catch (IOException e) {
            throw new JspException(e);
        }
    }
    
    /**
     * Filter HTML to a single language using the default attribute, prefix and escape tag.
     * @param sInHtml Input HTML/XML data containing any given or no language divs
     * @param sLanguage Code of required language or blank to strip ALL translations.
     * @param sTag Tag name of language elements
     * @return Output HTML/XML data containing a selected language or no translations
     */
    static public String FilterString(String sInHtml, String sLanguage, String sTag)
    {
    	// With an empty language, only an attribute exactly equal to "lang_" is kept, so all
    	// translations are removed.
    	return LanguageFilterHtml.FilterString(sInHtml, sLanguage, sTag, "class", "lang_", "languageEscape");
    }
}
