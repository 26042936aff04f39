/*
 * Lets a page show and edit a properties file. doEndTag loads the properties from the named file
 * or the given File. If the request carries formAction, it copies the submitted values into the
 * properties and saves the file. It then writes either a read-only table or a form with one text
 * field per key. The form has no action and includes the hidden formAction field, so submitting it
 * posts back to the same URL and the values return through handleForm. With
 * bEmbedFieldsInOtherForm the form tags and submit button are left out, so the fields can sit
 * inside another form.
 */
package nz.net.quanolin.dbtags;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

public class PropertiesPage extends BodyTagSupport
{
  private String sHtmlTableProperties;
  public String getHtmlTableProperties()
  {
    return(sHtmlTableProperties == null ? "" : sHtmlTableProperties);
  }
  public void setHtmlTableProperties(String sNewHtmlTableProperties)
  {
    sHtmlTableProperties = sNewHtmlTableProperties;
  }
  private String sSaveButton;
  public String getSaveButton()
  {
    return(sSaveButton);
  }
  public void setSaveButton(String sNewSaveButton)
  {
    sSaveButton = sNewSaveButton;
  }
  protected String sSaveText = "Save";
  public String getSaveText()
  {
    return(sSaveText);
  }
  public void setSaveText(String sNewSaveText)
  {
    sSaveText = sNewSaveText;
  }
  private boolean bReadOnly = false;
  public boolean getReadOnly()
  {
    return(bReadOnly);
  }
  public void setReadOnly(boolean bNewReadOnly)
  {
    bReadOnly = bNewReadOnly;
  }
  private boolean bEmbedFieldsInOtherForm = false;
  

  protected Properties pProperties;
  protected File fPropertiesFile;
  protected String sPropertiesFileName;
  
  public boolean getEmbedFieldsInOtherForm()
  {
    return(bEmbedFieldsInOtherForm);
  }
  public void setEmbedFieldsInOtherForm(boolean bNewEmbedFieldsInOtherForm)
  {
    bEmbedFieldsInOtherForm = bNewEmbedFieldsInOtherForm;
  }
  public Properties getProperties()
  {
    return(pProperties);
  }
  public void setProperties(Properties pNewProperties)
  {
    pProperties = pNewProperties;
  }
  public File getPropertiesFile()
  {
    return(fPropertiesFile);
  }
  public void setPropertiesFile(File fNewPropertiesFile)
  {
    fPropertiesFile = fNewPropertiesFile;
  }
  public String getPropertiesFileName()
  {
    return(sPropertiesFileName);
  }
  public void setPropertiesFileName(String sNewPropertiesFileName)
  {
    sPropertiesFileName = sNewPropertiesFileName;
  }
  /**
   * A file name, when set, replaces any File. With a file, a fresh Properties replaces one given
   * through setProperties; with neither, the given one is used unchanged.
   */
  public void loadProperties()
          throws IOException
  {
    if (sPropertiesFileName != null)
    {
      fPropertiesFile = new File (sPropertiesFileName);
    }

    if (fPropertiesFile != null)
    {
      pProperties = new Properties();
      FileInputStream is = new FileInputStream(fPropertiesFile);
      pProperties.load(is);
      is.close();
    }
  }
  /**
   * Only keys already present are updated, in enumeration order, and pProperties must be non-null.
   * A key missing from the request throws: keys handled before it stay changed in memory, but the
   * file is not written.
   */
  public void handleForm()
          throws IOException
  {
    HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();

    if ( (request.getParameter("formAction") != null) )
    {
      for(Enumeration enKeys = pProperties.propertyNames(); enKeys.hasMoreElements();)
      {
        String sKey = (String)enKeys.nextElement();
        if (request.getParameter(sKey) == null)
          throw new IOException("Value for \"" + sKey + "\" is null");
          
        pProperties.setProperty(sKey, request.getParameter(sKey));
      }
      
      if (fPropertiesFile != null)
      {
        FileOutputStream os = new FileOutputStream(fPropertiesFile);
        pProperties.store(os, null);
        os.close();
      }
    }
  }
  public void sendForm()
          throws IOException
  {
    Writer writer = pageContext.getOut();
    
    if (!bEmbedFieldsInOtherForm)
      writer.write("<form name=\"frm\" accept-charset=\"utf-8\" method=\"POST\"" + ">\n");
    
    writer.write("<input name=\"formAction\" type=\"hidden\" value=\"save\">\n");

    writer.write("<table class=\"pr_table\">\n");

    // Keys are sorted through a TreeSet so the fields appear in alphabetical order.
    Iterator enKeys = (new TreeSet(pProperties.keySet())).iterator();
    while(enKeys.hasNext())
    {
      String sKey = (String)enKeys.next();
      // The input name is the key itself, which is how handleForm finds each value again.
      writer.write("<tr><th class=\"pr_form_label\">" + sKey + "</th><td class=\"pr_form_field\"><input type=\"text\" name=\"" + xmlEscape(sKey) + "\" value=\"" + xmlEscape(pProperties.getProperty(sKey)) + "\" title=\"" + xmlEscape(sKey) + "\"/></td></tr>\n");
    }

    if (!bEmbedFieldsInOtherForm)
    {
      writer.write("<tr><td colspan=\"2\" class=\"db_submit\">");
      // A save button image, when set, replaces the text submit button and uses the save text as
      // its alt and title.
      if (getSaveButton() == null)
        writer.write("<input type=\"submit\" value=\"" + getSaveText() + "\" class=\"db_submit\">");
      else
        writer.write("<input type=\"image\" src=\"" + getSaveButton() + "\" alt=\"" + getSaveText() + "\" title=\"" + getSaveText() + "\" class=\"db_submit\">");
      writer.write("</td></tr>\n");
    }

    writer.write("</table>\n");
    
    if (!bEmbedFieldsInOtherForm)
      writer.write("</form>\n");
  }
  public void sendList()
          throws IOException
  {
    Writer writer = pageContext.getOut();
    
    // Table properties go into the tag as given; when unset they add nothing.
    writer.write("<table class=\"pr_table\" " + getHtmlTableProperties() + ">\n");

    Iterator enKeys = (new TreeSet(pProperties.keySet())).iterator();
    while(enKeys.hasNext())
    {
      String sKey = (String)enKeys.next();
      writer.write("<tr><th class=\"pr_form_label\">" + sKey + "</th><td class=\"pr_form_field\">" + xmlEscape(pProperties.getProperty(sKey)) + "</td></tr>\n");
    }

    writer.write("</table>\n");
  }
  public void doInitBody()
      throws JspException
  {
  }
  /**
   * Loading must come before handleForm, which updates the loaded properties, and both come before
   * rendering so the page shows the saved values.
   */
  public int doEndTag()
      throws JspException
  {
    try
    {
      loadProperties();
      handleForm();
      if (getReadOnly())
        sendList();
      else
        sendForm();
      return(Tag.EVAL_PAGE);
    }
    catch (Exception exception)
    {
      throw new JspException(exception);
    }
  }
  /**
   * Starts true, so doAfterBody normally skips after one pass; when it is false, one extra pass
   * runs and the flag is set back to true.
   */
  boolean bAlreadyDoneBody = true;
  public int doAfterBody()
      throws JspException
  {
    if (!bAlreadyDoneBody)
    {
      bAlreadyDoneBody = true;
      return(BodyTag.EVAL_BODY_AGAIN);
    }
    else
      return(Tag.SKIP_BODY);
  }
  public String xmlEscape(Object s)
  {
    // & is replaced first so the ampersands of the later entities are not escaped again; a null
    // argument throws.
    return(s.toString().replaceAll("&", "&amp;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;").replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
  }
}
