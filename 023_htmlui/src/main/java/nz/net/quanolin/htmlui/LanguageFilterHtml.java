/*
 * Reduces HTML to one language: while HtmlCleaner parses the input, a prune condition drops every
 * matching element whose attribute has the prefix but names another language, unless an ancestor
 * is the escape tag. The body is then serialized and its entities decoded, except those that stand
 * for markup characters.
 */
package nz.net.quanolin.htmlui;

import java.io.IOException;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SimpleHtmlSerializer;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;
import org.htmlcleaner.conditional.ITagNodeCondition;

public class LanguageFilterHtml
{
	/**
	 * Matches the named, decimal and hexadecimal entity forms of <, >, & and ".
	 */
	private static final Pattern MARKUP_ENTITY = Pattern.compile("&(?:lt|gt|amp|quot|#0*(?:60|62|38|34)|#[xX]0*(?:3[cCeE]|26|22));");

	/**
	 * Decodes the text between matches and copies each match unchanged. For example
	 * "&eacute;&lt;b&gt;" becomes "é&lt;b&gt;", so decoded text cannot turn into markup.
	 */
	private static String unescapeText(String s)
	{
		StringBuilder b = new StringBuilder();
		Matcher m = MARKUP_ENTITY.matcher(s);
		int last = 0;
		while (m.find())
		{
			b.append(StringEscapeUtils.unescapeHtml(s.substring(last, m.start()))).append(m.group());
			last = m.end();
		}
		b.append(StringEscapeUtils.unescapeHtml(s.substring(last)));
		return b.toString();
	}
	static public String FilterString(String sInHtml, final String language, final String tag, final String attribute, final String valuePrefix, final String escapeTag)
	    {
	  	  HtmlCleaner              oCleaner = new HtmlCleaner();
	      CleanerProperties        oCP      = oCleaner.getProperties();

	      oCP.addPruneTagNodeCondition(new ITagNodeCondition()
	      {
	          public boolean satisfy(TagNode tag_node)
	          {
                    // An empty tag name lets elements of any name qualify.
                    if (tag.length() != 0 && !tag.equals(tag_node.getName()))
                        return false;
                    String sAttribute;
                    if ((sAttribute = tag_node.getAttributeByName(attribute)) == null)
                        return false;

                    // Ignore tags whose attribute lacks the value prefix
                    if (valuePrefix.length() != 0 && sAttribute.startsWith(valuePrefix) != true)
                        return false;
                    
                    // Ignore tags with this language
                    if (sAttribute.equals(valuePrefix + language))
                        return false;
                    
                    // Ignore any languages embedded in escapeTag tags.
                    boolean escape = false;
                    // Ancestors are checked up to the root, and the escape tag name is compared
                    // ignoring case.
                    for (TagNode n = tag_node.getParent(); n!= null && escape == false; n = n.getParent())
                            if (n.getName().equalsIgnoreCase(escapeTag))
                                escape = true;
                    if (escape)
                        return false;
                    
                    return true;
	          }
	          
	      });
	      
	      TagNode root     = oCleaner.clean(sInHtml);

	      oCP.setOmitXmlDeclaration(true);
	      SimpleHtmlSerializer oSer    = new SimpleHtmlSerializer(oCP);
	      StringWriter         oOut    = new StringWriter();
	      
	      try
	      {
	          // Only the body element is written, without an XML declaration. Parse or write
	          // errors come back as the exception's text instead of being thrown.
	          oSer.write((TagNode)root.evaluateXPath("/body")[0], oOut, "UTF-8", true);
	        
	          return unescapeText(oOut.toString());
	          
	      } catch (XPatherException e) {
	          return e.toString();
	      } catch (IOException e) {
	          return e.toString();
	      }

	      
	    }
}
