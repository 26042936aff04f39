/*
 * Splits a ResultSet into pages of iRowsPerPage rows, with the current page taken from the
 * request's page parameter. The constructor moves the cursor past earlier pages and records a hint
 * for each page from its first row. next() and rowOnPage serve reading the current page, and
 * determinePageCount reads the remaining rows to count pages and record their hints. Hints label
 * page links and are cut to distinguishing prefixes unless full hints are asked for. A page length
 * of zero disables paging.
 */
package nz.net.quanolin.dbtags;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class ListPaginator
{
  public ResultSet resultSet;
  private int iPage;
  /**
   * The current page's hint; next() fills it from the first row read while it is null, and the
   * constructor holds it at "" while skipping earlier pages.
   */
  private String sThisPageHint;
  private int iRowsPerPage;
  private int iNumPages;
  private int iNumRows;
  private int iFirstRow;
  private int iLastRow;
  private Vector vPageHints;
  private String sPaginationHintField;
  public String getPaginationHintField()
  {
    return(sPaginationHintField);
  }
  public void setPaginationHintField(String sNewPaginationHintField)
  {
    sPaginationHintField = sNewPaginationHintField;
  }
  protected boolean bFullHintField;
  public boolean getFullHintField()
  {
    return(bFullHintField);
  }
  public void setFullHintField(boolean bNewFullHintField)
  {
    bFullHintField = bNewFullHintField;
  }
  
  private String message;

  public ListPaginator(ResultSet rs, HttpServletRequest req, int pageLength, String paginationHintField, boolean bFullField)
  {
    vPageHints = new Vector();
    message = "";
    resultSet = rs;
    iRowsPerPage = pageLength;
    setPaginationHintField(paginationHintField);
    setFullHintField(bFullField);
    
    try
    {
      // A missing or non-numeric page parameter gives page 1 and a note in message.
      iPage = Integer.parseInt(req.getParameter("page"));
    }
    catch(Exception e)
    {
      message = "invalid page parameter";
      iPage = 1;
    }
    
    if (iRowsPerPage == 0)
    {
      iNumPages = 1;
    }
    else
    {
      try
      {
        sThisPageHint = "";
        iNumPages = 0;
        
        // Reads pages 1 to iPage-1; each page's hint is the hint field of its first row, or the
        // page number when there is no field or its value is null. Rows past the end only set
        // message.
        for (int i = 1; i < iPage; i++)
        {
          String sPageHint = null;
          for (int j = 0; j < iRowsPerPage; j++)
          {
            if (!next())
            {
              message = "reached the end";
            }
            else
            {
              if (sPageHint == null)
              {
                if (sPaginationHintField == null)
                {
                  sPageHint = "" + i;
                }
                else
                {
                  sPageHint = resultSet.getString(sPaginationHintField);
                  if (sPageHint == null)
                    sPageHint = "" + i;
                }
                vPageHints.add(sPageHint);
              }
            }
          }
        }
        
        if (iNumPages == 0)
        {
          // we did not get all the way and determine the real number of rows
          iNumPages = iPage + 1;
        }

        if ((iPage < 1) && (iNumRows > 0))
          iPage = 1;
        if ((iPage > iNumPages) && (iNumRows > 0))
          iPage = iNumPages;

        // Page 3 at 10 rows per page gives iLastRow 30 and iFirstRow 20, the bounds rowOnPage
        // compares getRow() against.
        iLastRow = iPage * iRowsPerPage;
        iFirstRow = iLastRow - iRowsPerPage;
        // Cleared so the next successful next(), on the current page's first row, records this
        // page's hint.
        sThisPageHint = null;
      }
      catch (Exception e)
      {
        // A database error leaves page -1, no rows and the error text in message.
        iNumPages = 0;
        iNumRows = 0;
        iFirstRow = 1;
        iLastRow = 1;
        iPage = -1;
        message = e.getMessage();
      }
    }
  }
  public int getNumPages()
  {
    return(iNumPages);
  }
  public int getRowsPerPage()
  {
    return(iRowsPerPage);
  }
  /**
   * On error the row counts as on the page, so it is shown, and the error goes to message.
   */
  public boolean rowOnPage()
  {
    if (iRowsPerPage == 0)
      return(true);
      
    try
    {
      return((resultSet.getRow() >= iFirstRow) && (resultSet.getRow() <= iLastRow));
    }
    catch (Exception e)
    {
      message = e.getMessage();
      return(true);
    }
  }
  public boolean nextRowOnPage()
  {
    if (iRowsPerPage == 0)
      return(true);

    try
    {
      return(((resultSet.getRow() + 1) >= iFirstRow) && ((resultSet.getRow() + 1) <= iLastRow));
    }
    catch (Exception e)
    {
      message = e.getMessage();
      return(true);
    }
  }
  /**
   * Keeps iNumRows at the cursor's row number, which is the total once the end is reached; a null
   * result set reads as empty.
   */
  public boolean next() throws SQLException
  {
    if (resultSet == null)
      return(false);
    boolean bNext = resultSet.next();
    if (bNext)
    {
      iNumRows = resultSet.getRow();
      if (sThisPageHint == null)
      {
        if (sPaginationHintField == null)
        {
          sThisPageHint = "" + iPage;
        }
        else
        {
          sThisPageHint = resultSet.getString(sPaginationHintField);
          if (sThisPageHint == null)
            sThisPageHint = "" + iPage;
        }
      }
    }
    return(bNext);
  }
  /**
   * Adds the current page's hint, then reads the remaining rows in groups of iRowsPerPage, taking
   * each group's first-row hint and numbering pages from iPage + 1. Hints stay in page order only
   * if this runs after next() has read the current page's first row. Returns false, with message
   * set, on a database error.
   */
  public boolean determinePageCount()
  {
    if (iRowsPerPage == 0)
      return(true);
    
    if ((sThisPageHint != null) && (sThisPageHint.length() > 0))
    {
      vPageHints.add(sThisPageHint);
    }

    try
    {
    
      boolean bStillRows = true;
      int iThisPage = iPage;
      while (bStillRows)
      {
        iThisPage++;
        String sPageHint = null;
        for (int j = 0; j < iRowsPerPage; j++)
        {
          if (bStillRows)
          {
            if (!next())
            {
              message = "reached the end";
              bStillRows = false;
            }
            else
            {
              if (sPageHint == null)
              {
                if (sPaginationHintField == null)
                {
                  sPageHint = "" + iThisPage;
                }
                else
                {
                  sPageHint = resultSet.getString(sPaginationHintField);
                  if (sPageHint == null)
                    sPageHint = "" + iThisPage;
                }
                vPageHints.add(sPageHint);
              }
            }
          }
        }
      }

      // Rounds up: 23 rows at 10 per page give (23 + 9) / 10 = 3.
      iNumPages = (iNumRows + (iRowsPerPage - 1)) / iRowsPerPage;   // round up to nearest whole number;
      
      if (!getFullHintField())
      {
        Vector vTruncatedHints = new Vector();
        new Vector();
        String sLastHint = "";
        // Each hint is cut to the shortest prefix that differs from the previous full hint: Adams,
        // Baker, Bates become A, B, Bat. The first hint is compared with an empty string, whose
        // substring throws, so it keeps one character; a hint equal to the previous one, or a
        // prefix of it, stays whole.
        for (Enumeration enPageHints = vPageHints.elements(); enPageHints.hasMoreElements();)
        {
          String sCurrentHint = (String)enPageHints.nextElement();
          int iLength = 1;
          
          if (sLastHint != null)
          {
            while (iLength <= sCurrentHint.length())
            {
              String sCurrentTruncated = sCurrentHint.substring(0, iLength);
              try
              {
                String sLastTruncated = sLastHint.substring(0, iLength);
                if (sLastTruncated.equals(sCurrentTruncated))
                  iLength++;
                else
                  break;     // we have different prefixes
              }
              catch (IndexOutOfBoundsException exception)
              {
                break;
              }
            }
          }
          
          vTruncatedHints.add(sCurrentHint.substring(0, Math.min(iLength, sCurrentHint.length())));
          sLastHint = sCurrentHint;
        }
        vPageHints = vTruncatedHints;
      }


      return(true);
    }
    catch(Exception e)
    {
      message = e.getMessage();
      return(false);
    }
  }
  public String info()
  {
    return(
      message +
      " NumPages:" + iNumPages +
      " NumRows:" + iNumRows +
      " FirstRow:" + iFirstRow + 
      " LastRow:" + iLastRow +
      " Page:" + iPage);
  }
  public String htmlPageElement()
  {
    return("<input type='hidden' name='page' value='" + iPage + "'/>");
  }
  public String htmlPreviousPageElement()
  {
    return("<input type='hidden' name='page' value='" + (iPage - 1) + "'/> <!-- " +
      iNumPages + " " + iNumRows + " " + iLastRow + " " + message + " -->");
  }
  public String htmlNextPageElement()
  {
    return("<input type='hidden' name='page' value='" + (iPage + 1) + "'/> <!-- " + 
      iNumPages + " " + iNumRows + " " + iLastRow + " " + message + " -->");
  }
  public String htmlNominatedPageElement(int page)
  {
    return("<input type='hidden' name='page' value='" + page + "'/>");
  }
  /**
   * page is 1-based; an empty hint shows as [page], and a page with no hint as *page.
   */
  public String nominatedPageHint(int page)
  {
    try
    {
      String sHint = (String)vPageHints.elementAt(page - 1);
      if ((sHint == null) || (sHint.length() == 0))
        sHint = "[" + page + "]";
      return(sHint);
    }
    catch (Exception exception)
    {
      return("*" + page);
    }
  }
  public String htmlPageLink()
  {
    return("page=" + iPage);
  }
  public String htmlPreviousPageLink()
  {
    return("page=" + (iPage - 1));
  }
  public String htmlNextPageLink()
  {
    return("page=" + (iPage + 1));
  }
  public String htmlNominatedPageLink(int page)
  {
    return("page=" + page);
  }
  public boolean isFirstPage()
  {
    return(iPage == 1);
  }
  /**
   * On the paged path iNumPages is iPage + 1 until determinePageCount runs, so this is false
   * before then.
   */
  public boolean isLastPage()
  {
    return(iPage == iNumPages);
  }
  public int getPage()
  {
    return(iPage);
  }
  private String getPageHint()
  {
    return(sThisPageHint);
  }
}
