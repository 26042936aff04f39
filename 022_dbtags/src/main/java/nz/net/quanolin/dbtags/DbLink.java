/*
 * Renders one link configured inside an enclosing DbTable tag. The url, text and icon setters pass
 * their values through evaluate, which fills {key} placeholders with escaped request or session
 * values. doEndTag hands a copy of the link to the parent DbTable, and getHtml turns the stored
 * values plus a query string into markup.
 */
package nz.net.quanolin.dbtags;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

public class DbLink extends BodyTagSupport
{
  private String sUrl;
  public String getUrl()
  {
    return(sUrl);
  }
  public void setUrl(String sNewUrl)
  {
    sUrl = evaluate(sNewUrl);
  }
  private String sText;
  public String getText()
  {
    return(sText);
  }
  public void setText(String sNewText)
  {
    sText = evaluate(sNewText);
  }
  private String sIcon;
  public String getIcon()
  {
    return(sIcon);
  }
  public void setIcon(String sNewIcon)
  {
    sIcon = evaluate(sNewIcon);
  }
  /**
   * An unset title falls back to the link text.
   */
  private String sHtmlTitle;
  public String getHtmlTitle()
  {
    if (sHtmlTitle != null)
      return(sHtmlTitle);
    else
      return(getText());
  }
  public void setHtmlTitle(String sNewHtmlTitle)
  {
    sHtmlTitle = sNewHtmlTitle;
  }
  protected String sEnabledSql;
  public String getEnabledSql()
  {
    return(sEnabledSql);
  }
  public void setEnabledSql(String sNewEnabledSql)
  {
    sEnabledSql = sNewEnabledSql;
  }
  
  public DbLink()
  {
    // Default constructor
  }
  /**
   * Copies the five attribute values; the copy's pageContext is null, so evaluate on it returns
   * text unchanged.
   */
  public DbLink(DbLink copyFrom) 
  {
    sUrl = copyFrom.sUrl;
    sText = copyFrom.sText;
    sIcon = copyFrom.sIcon;
    sHtmlTitle = copyFrom.sHtmlTitle;
    sEnabledSql = copyFrom.sEnabledSql;
  }
  /**
   * Three shapes: no icon gives a text anchor, an icon with empty text gives an image input that
   * navigates by script, and an icon with text gives an anchor around the image and the text. A
   * non-empty strQueryString follows '&amp;' when the URL has a '?', else '?': list.jsp?a=1 with
   * page=2 gives list.jsp?a=1&amp;page=2. strQueryString must not be null.
   */
  public String getHtml(String strQueryString)
  {
    String html;
    if ((getIcon() == null) )
    {
      html = "<a href=\"" + getUrl();
      if (strQueryString.length() > 0)
      {
        if ((getUrl().indexOf('?') >= 0))
          html += "&amp;";
        else
          html += "?";
        html += strQueryString;
      }
      html += "\" title=\"" + getHtmlTitle() + "\" class=\"db_link\">" + getText() + "</a>" ;
    }
    else
    {
      if ((getText() == null) || (getText().length() == 0))
      {
        // The URL goes inside a single-quoted script string, hence jsStringUrl.
        html = "<input type=\"image\" onclick=\"document.location='" + jsStringUrl(getUrl());
        if (strQueryString.length() > 0)
        {
          if ((getUrl().indexOf('?') >= 0))
            html += "&amp;";
          else
            html += "?";
          html += strQueryString;
        }
        html += "';return false;\" src=\"" + getIcon() + "\" alt=\"" + getHtmlTitle() + "\" title=\"" + getHtmlTitle() + "\" class=\"db_link\"/>";
      }
      else
      {
        html = "<span class=\"db_link\"><a href=\"" + getUrl();
        if (strQueryString.length() > 0)
        {
          if ((getUrl().indexOf('?') >= 0))
            html += "&amp;";
          else
            html += "?";
          html += strQueryString;
        }
        html += "\" title=\"" + getHtmlTitle() + "\"><img src=\"" + getIcon() + "\" alt=\"" + getHtmlTitle() + "\"/>" + getText() + "</a></span>" ;
      }
    }
    return(html);
  }
  public int doEndTag()
    throws JspException
  {
    Tag parentTag = getParent();
    if ((parentTag == null) || !(parentTag instanceof DbTable))
    {
      throw new JspException("link tag must be enclosed within a table tag");
    }
    try
    {
      DbTable table = (DbTable)parentTag;
      // A copy is stored since the container may reuse this handler for later tags.
      table.addLink(new DbLink(this));
      return(Tag.EVAL_PAGE);
    }
    catch (Exception exception)
    {
      throw new JspException(exception);
    }
  }
  /**
   * Splits on '{'; a piece with '}' names a key, looked up as a request parameter, then a request
   * attribute, then a session attribute. A found value is HTML-escaped and replaces {key};
   * otherwise the piece is kept with its '{'. Example: view.jsp?id={id}&x with id=7 gives pieces
   * view.jsp?id= and id}&x, then view.jsp?id=7&x.
   */
  public String evaluate(String sText)
  {
    try
    {
      String sResultText = "";
      
      if (pageContext == null)
        return(sText);
      
      HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
      
      // Adjacent '{' characters count as one delimiter, so {{a} acts like {a}.
      StringTokenizer startTokens = new StringTokenizer(sText, "{");
      if (startTokens.countTokens() > 0)
      {
        // Text starting with '{' has no literal prefix, so its first piece is treated as a
        // placeholder.
        if (!sText.startsWith("{"))
          sResultText += startTokens.nextToken();
        while (startTokens.hasMoreTokens())
        {
          String strThisStart = startTokens.nextToken();
          int closeMarker = strThisStart.indexOf('}');
          if (closeMarker < 0)
            sResultText += "{" + strThisStart;
          else
          {
            String strKey = strThisStart.substring(0, closeMarker);
            Object oValue = request.getParameter(strKey);
            if (oValue == null)
            {
              oValue = request.getAttribute(strKey);
              if (oValue == null)
                oValue = request.getSession().getAttribute(strKey);
            }
            if (oValue == null)
              sResultText += "{" + strThisStart;
            else
            {
              String strTheRest = strThisStart.substring(closeMarker + 1);
              sResultText += htmlEscapeValue(oValue.toString()) + strTheRest;
            }
          }  
        }
      }
      else
      {
        sResultText = sText;
      }
      return(sResultText);
    }
    catch (Throwable t)
    {
      // Any failure, such as null text reaching the tokenizer, returns the input unchanged.
      return(sText);
    }
  }
  private static String htmlEscapeValue(String s)
  {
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
    return(sb.toString());
  }
  private static String jsStringUrl(String s)
  {
    if (s == null)
      return(s);
    // Backslashes are doubled first so those added before quotes are not doubled again; then each
    // ' becomes \' and each &#39; gets a leading backslash.
    return(s.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'").replaceAll("&#39;", "\\\\&#39;"));
  }
}
