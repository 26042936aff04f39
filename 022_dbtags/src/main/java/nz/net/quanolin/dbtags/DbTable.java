/*
 * Renders one database table as an HTML list or form inside a JSP body tag, and applies posted
 * updates, deletes and inserts before it renders. During the body, addField, addLink and
 * addAttributePage collect the fields, link columns and attribute pages, and doInitBody first
 * empties those collections. At the end tag, doGet loads resources and runs handleForm when the
 * posted tableName matches this table. It then builds one SELECT from the collected fields and
 * binds its parameters. It writes the rows, pagination, the buttons and a validation script, and
 * finally drops the cached connection. Several attribute setters pass their text through evaluate,
 * which replaces {name} tokens from the current request and, for SQL attributes, turns
 * request-parameter values into ? placeholders.
 */
package nz.net.quanolin.dbtags;

import java.io.IOException;
import java.io.Writer;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * The instance holds both tag attributes and the per-use collections, so the same object carries
 * state from the setters through the body into doEndTag; everything that doGet and handleForm read
 * must be in place by the end tag.
 */
public class DbTable extends BodyTagSupport
{

	/**
	 * Codes kept in type. setType maps "editdelete" and "edit" case-insensitively and maps every
	 * other value to TYPE_VIEW; the two edit codes add a form, and TYPE_EDITDELETE also adds
	 * delete buttons.
	 */
	private static final int TYPE_VIEW     = 0;
	private static final int TYPE_EDIT       = 1;
	private static final int TYPE_EDITDELETE = 2;
	/**
	 * Codes kept in view; setView selects VIEW_FORM only for "form", and any other text gives the
	 * list table.
	 */
	private static final int VIEW_LIST         = 0;
	private static final int VIEW_FORM         = 1;

	/**
	 * Table name used verbatim in every generated SELECT, UPDATE, DELETE and INSERT, and as a
	 * prefix for HTML ids, form names and JavaScript function names, so it must also be usable as
	 * an identifier in all those places.
	 */
	private String sTableName;

	public String getTableName()
	{
		return sTableName;
	}

	public void setTableName( String sNewTableName )
	{
		// The name is substituted with evaluate's plain-text form, so a {name} token becomes its
		// value inline. The title is copied from it only while no title is set: setting the title
		// first keeps it, while setting it afterwards replaces the copied name.
		sTableName = evaluate( sNewTableName );
		if ( sTitle == null )
			sTitle = sTableName;
	}

	private String sTitle;
	public String getTitle()
	{
		return sTitle;
	}
	public void setTitle( String sNewTitle )
	{
		// Title text is evaluated like the table name; doGet prints it as a heading only when it
		// is non-null and non-empty.
		sTitle = evaluate( sNewTitle );
	}

	private String sJdbcDriver;
	public String getJdbcDriver()
	{
		return sJdbcDriver;
	}
	public void setJdbcDriver( String sNewJdbcDriver )
	{
		sJdbcDriver = sNewJdbcDriver;
	}

	private String sConnect;
	public String getConnect()
	{
		return sConnect;
	}
	public void setConnect( String sNewConnect )
	{
		sConnect = sNewConnect;
	}

	private String sUsername;
	public String getUsername()
	{
		return sUsername;
	}
	public void setUsername( String sNewUsername )
	{
		sUsername = sNewUsername;
	}

	private String sPassword;
	public String getPassword()
	{
		return sPassword;
	}
	public void setPassword( String sNewPassword )
	{
		sPassword = sNewPassword;
	}

	private String sJdbcDriverParameter;
	public String getJdbcDriverParameter()
	{
		return sJdbcDriverParameter;
	}
	public void setJdbcDriverParameter( String sNewJdbcDriverParameter )
	{
		sJdbcDriverParameter = sNewJdbcDriverParameter;
		// Stores the parameter name and then looks up the driver class name under that name in the
		// servlet context's init parameters, so pageContext must already be set when this
		// attribute is applied; an absent init parameter yields null.
		setJdbcDriver( pageContext.getServletContext().getInitParameter( sJdbcDriverParameter ) );
	}

	private String sConnectParameter;
	public String getConnectParameter()
	{
		return sConnectParameter;
	}
	public void setConnectParameter( String sNewConnectParameter )
	{
		sConnectParameter = sNewConnectParameter;
		// Same lookup for the connect string. A non-null connect string also makes doGet's finally
		// block close the connection after rendering.
		setConnect( pageContext.getServletContext().getInitParameter( sConnectParameter ) );
	}

	private String sUsernameParameter;
	public String getUsernameParameter()
	{
		return sUsernameParameter;
	}
	public void setUsernameParameter( String sNewUsernameParameter )
	{
		sUsernameParameter = sNewUsernameParameter;
		// Username comes from the servlet context init parameter named by the attribute; it is
		// only used when getConnection opens a connection through DriverManager.
		setUsername( pageContext.getServletContext().getInitParameter( sUsernameParameter ) );
	}

	private String sPasswordParameter;
	public String getPasswordParameter()
	{
		return sPasswordParameter;
	}
	public void setPasswordParameter( String sNewPasswordParameter )
	{
		sPasswordParameter = sNewPasswordParameter;
		// Password comes from the init parameter named by the attribute, and like the username it
		// only feeds the DriverManager call in getConnection.
		setPassword( pageContext.getServletContext().getInitParameter( sPasswordParameter ) );
	}

	/**
	 * Name of a request attribute that holds a ready Connection; when set, getConnection takes
	 * that connection instead of opening one through DriverManager.
	 */
	private String sConnectionAttribute;
	public String getConnectionAttribute()
	{
		return sConnectionAttribute;
	}
	public void setConnectionAttribute( String sNewConnectionAttribute )
	{
		sConnectionAttribute = sNewConnectionAttribute;
	}

	/**
	 * The extra WHERE text and the values for its placeholders, kept together: getWhereCondition
	 * appends sWhere after the where-field conditions, and doGet binds vWhereParameters after the
	 * where-field values, so the two must stay paired.
	 */
	private String sWhere = "";
	private Vector vWhereParameters = new Vector();
	public String getWhere()
	{
		return sWhere;
	}
	public void setWhere( String sNewWhere )
	{
		// A fresh vector each time, so setting the attribute again does not leave values from an
		// earlier text. Example: "status = '{s}'" with request parameter s=open becomes "status =
		// ?" with the vector holding "open". A null argument makes evaluate return null, which
		// becomes the empty string.
		vWhereParameters = new Vector();
		sWhere = evaluate( sNewWhere, vWhereParameters );
		if ( sWhere == null )
			sWhere = "";
	}

	private String sDeleteQuery = "";
	public String getDeleteQuery()
	{
		return sDeleteQuery;
	}
	/**
	 * Values taken from request parameters named in the delete query text. handleForm binds them
	 * after the posted values of the deleteQueryFields.
	 */
	private Vector vDeleteQueryParameters = new Vector();
	public void setDeleteQuery( String sNewDeleteQuery )
	{
		// The delete query is a check run before each delete: handleForm reads the first column of
		// its first row, and when that number is above zero the row is not deleted and
		// sDeleteError is shown instead.
		vDeleteQueryParameters = new Vector();
		sDeleteQuery = evaluate( sNewDeleteQuery, vDeleteQueryParameters );
	}

	private String sDeleteError = "Record could not be deleted.";
	public String getDeleteError()
	{
		return sDeleteError;
	}
	public void setDeleteError( String sNewDeleteError )
	{
		// Error text shown when the delete check query counts above zero; the built-in message
		// returns whenever evaluation yields null.
		sDeleteError = evaluate( sNewDeleteError );
		if ( sDeleteError == null )
			sDeleteError = "Record could not be deleted.";
	}

	/**
	 * One or more statements separated by ';', run by handleForm after the delete check and before
	 * the DELETE. Each one is bound with the row's deleteQueryFields values, so each must have
	 * exactly that many placeholders. This text is not evaluated.
	 */
	private String sDeleteAuxiliarySql = "";
	public String getDeleteAuxiliarySql()
	{
		return sDeleteAuxiliarySql;
	}
	public void setDeleteAuxiliarySql( String sNewDeleteAuxiliarySql )
	{
		sDeleteAuxiliarySql = sNewDeleteAuxiliarySql;
	}

	private String sDeleteRedirect;
	public String getDeleteRedirect()
	{
		return sDeleteRedirect;
	}
	public void setDeleteRedirect( String sNewDeleteRedirect )
	{
		// When this is non-null, a successful delete writes a script that alerts and then
		// navigates to this address instead of writing the usual "Record deleted." paragraph.
		sDeleteRedirect = evaluate( sNewDeleteRedirect );
	}

	/**
	 * SQL expression selected per row as _deleteButton. The delete button is drawn only when that
	 * column is non-null, not "0" and not empty; a null expression shows the button on every row.
	 */
	protected String sDeleteButtonSql;
	public String getDeleteButtonSql()
	{
		return sDeleteButtonSql;
	}
	public void setDeleteButtonSql( String sNewDeleteButtonSql )
	{
		sDeleteButtonSql = sNewDeleteButtonSql;
	}

	private String sInsertError = "A record with that ID already exists.";
	public String getInsertError()
	{
		return sInsertError;
	}
	public void setInsertError( String sNewInsertError )
	{
		// Message for an insert whose id values already match a row, as counted by the COUNT(*)
		// check in handleForm; a null evaluation restores the built-in text.
		sInsertError = evaluate( sNewInsertError );
		if ( sInsertError == null )
			sInsertError = "A record with that ID already exists.";
	}

	private int type = TYPE_VIEW;
	private String sType = "view";
	public String getType()
	{
		return sType;
	}
	public void setType( String sNewType )
	{
		// A null type throws at equalsIgnoreCase, so the attribute must always carry text; "view"
		// and any unknown word both fall to TYPE_VIEW.
		sType = sNewType;
		if ( sType.equalsIgnoreCase( "editdelete" ) )
			type = TYPE_EDITDELETE;
		else if ( sType.equalsIgnoreCase( "edit" ) )
			type = TYPE_EDIT;
		else
			type = TYPE_VIEW;
	}

	private int view = VIEW_LIST;
	private String sView = "list";
	public String getView()
	{
		return sView;
	}
	public void setView( String sNewView )
	{
		// Only "form" (in any case) selects the form layout; any other text selects the list
		// table.
		sView = sNewView;
		if ( sView.equalsIgnoreCase( "form" ) )
			view = VIEW_FORM;
		else
			view = VIEW_LIST;
	}

	/**
	 * Width of one form-view row in column units. Each visible field's getColumns() counts against
	 * it, and a field that would pass it starts a new row div.
	 */
	private int iColumns = 3;
	public int getColumns()
	{
		return iColumns;
	}
	public void setColumns( int iNewColumns )
	{
		iColumns = iNewColumns;
	}

	/**
	 * Rows shown per page. The pagination paragraph is written only when the paginator reports a
	 * value above zero, so the default of 0 gives no page links.
	 */
	private int iRowsPerPage = 0;
	public int getRowsPerPage()
	{
		return iRowsPerPage;
	}
	public void setRowsPerPage( int iNewRowsPerPage )
	{
		iRowsPerPage = iNewRowsPerPage;
	}

	/**
	 * True writes a link for every page number; false writes only previous and next arrows around
	 * the current page number.
	 */
	private boolean bLinksToAllPages = false;
	public boolean getLinksToAllPages()
	{
		return bLinksToAllPages;
	}
	public void setLinksToAllPages( boolean bNewLinksToAllPages )
	{
		bLinksToAllPages = bNewLinksToAllPages;
	}

	/**
	 * Passed straight to ListPaginator together with bFullHintField; the page links it produces
	 * come from there.
	 */
	private String sPaginationHintField;
	public String getPaginationHintField()
	{
		return sPaginationHintField;
	}
	public void setPaginationHintField( String sNewPaginationHintField )
	{
		sPaginationHintField = sNewPaginationHintField;
	}

	protected boolean bFullHintField;
	public boolean getFullHintField()
	{
		return bFullHintField;
	}
	public void setFullHintField( boolean bNewFullHintField )
	{
		bFullHintField = bNewFullHintField;
	}

	private String sHtmlTableProperties;
	public String getHtmlTableProperties()
	{
		// Null is turned into "" so the property text can be concatenated into the table tag
		// without printing "null".
		return sHtmlTableProperties == null ? "" : sHtmlTableProperties;
	}
	public void setHtmlTableProperties( String sNewHtmlTableProperties )
	{
		sHtmlTableProperties = sNewHtmlTableProperties;
	}

	/**
	 * When true, both views add a new-record row with inputs numbered 0, and the validation script
	 * checks row 0 when its formAction is 'insert'.
	 */
	private boolean bInsert = false;
	public boolean getInsert()
	{
		return bInsert;
	}
	public void setInsert( boolean bNewInsert )
	{
		bInsert = bNewInsert;
	}

	private String sDeleteButton;
	public String getDeleteButton()
	{
		return sDeleteButton;
	}
	public void setDeleteButton( String sNewDeleteButton )
	{
		// Image URLs for the delete, insert and save buttons. Null gives a plain text button; a
		// URL gives an image input, or, with bIconAndText, a button or link showing the image and
		// the text.
		sDeleteButton = evaluate( sNewDeleteButton );
	}

	private String sInsertButton;
	public String getInsertButton()
	{
		return sInsertButton;
	}
	public void setInsertButton( String sNewInsertButton )
	{
		sInsertButton = evaluate( sNewInsertButton );
	}

	private String sSaveButton;
	public String getSaveButton()
	{
		return sSaveButton;
	}
	public void setSaveButton( String sNewSaveButton )
	{
		sSaveButton = evaluate( sNewSaveButton );
	}

	private boolean bIconAndText = false;
	public boolean getIconAndText()
	{
		return bIconAndText;
	}
	public void setIconAndText( boolean bNewIconAndText )
	{
		bIconAndText = bNewIconAndText;
	}

	private String sFckEditorBasePath;
	public String getFckEditorBasePath()
	{
		return sFckEditorBasePath;
	}
	public void setFckEditorBasePath( String sNewFckEditorBasePath )
	{
		// Script base path for richtext and html fields. addField supplies a default from the
		// context path when such a field arrives with none set, and doGet writes the script
		// include whenever it is non-null.
		sFckEditorBasePath = evaluate( sNewFckEditorBasePath );
	}

	/**
	 * Every field in the order added; SELECT columns, INSERT columns, cells and inputs all follow
	 * this order.
	 */
	private Vector   fields         = new Vector();
	/**
	 * These maps are keyed by each field's non-negative position number, so they iterate in
	 * ascending number and not in the order added; two fields with the same number leave only the
	 * later one.
	 */
	private TreeMap  orderFields   = new TreeMap();
	private TreeMap  whereFields   = new TreeMap();
	private TreeMap  deleteQueryFields   = new TreeMap();
	private Vector   links          = new Vector();
	private String   validateJavascript  = "";
	/**
	 * Fields marked as ids in the order added; they form the WHERE of UPDATE, DELETE and the
	 * insert uniqueness check, and they are left out of the UPDATE's SET list.
	 */
	private Vector   idFields       = new Vector();

	/**
	 * Values produced by new-value queries during an insert, keyed by field name; doGet reads them
	 * when a where field has no request value, so the page shown after an insert selects the new
	 * record.
	 */
	private Properties savedValues   = new Properties();

	/**
	 * Attribute pages drawn under each record in form view. Their presence also keeps the save
	 * button visible from the start.
	 */
	private Vector vAttributePages   = new Vector();

	private Connection cxnConnection;
	/**
	 * The connection is opened lazily and cached until doGet's finally block clears it. If the
	 * named request attribute holds nothing, it stays null and the next call reads the attribute
	 * again.
	 */
	public Connection getConnection()
		throws SQLException
	{
		if ( cxnConnection == null )
		{
			if ( getConnectionAttribute() != null )
			{
				setConnection( (Connection)pageContext.getRequest().getAttribute( getConnectionAttribute() ) );
			}
			else
			{
				setConnection( DriverManager.getConnection( getConnect(), getUsername(), getPassword() ) );
			}
		}
		return cxnConnection;
	}
	/**
	 * The quote style is read from the driver only while none has been set, so an explicit quote
	 * style attribute wins. Any failure is ignored, leaving identifiers unquoted. JDBC reports a
	 * single space when the driver has no quoting, and that space is then used as both quotes.
	 */
	public void setConnection( Connection cxnNewConnection )
	{
		cxnConnection = cxnNewConnection;

		if ( sQuoteStyle == null )
		{
			try // to find quotestring from JDBC driver
			{
				setQuoteStyle( cxnConnection.getMetaData().getIdentifierQuoteString() );
			}
			catch ( Throwable t ) { /* do nothing - whatever */ }
		}
	}

	private Properties pResources;
	/**
	 * A new EchoProperties object is returned on every call while no resources are set; it is not
	 * stored. Fields added before doGet loads resources from the request therefore receive such an
	 * object unless resources were set earlier.
	 */
	public Properties getResources()
	{
		if ( pResources == null )
			return new EchoProperties();
		else
			return pResources;
	}
	public void setResources( Properties pNewResources )
	{
		pResources = pNewResources;
	}

	private boolean bDebug = false;
	public boolean getDebug()
	{
		return bDebug;
	}
	public void setDebug( boolean bNewDebug )
	{
		bDebug = bNewDebug;
	}

	///////////////////////
	// identifierQuoting //

	private String     sOpenQuote = "";
	/**
	 * Opening and closing characters that quote() wraps around column names; setQuoteStyle derives
	 * them, and both are empty by default.
	 */
	private String     sCloseQuote = "";

	private String sQuoteStyle = null;
	public String getQuoteStyle()
	{
		return sQuoteStyle;
	}
	public void setQuoteStyle( String sNewQuoteStyle )
	{
		sQuoteStyle = sNewQuoteStyle;
		// Null or empty turns quoting off. Otherwise the first character opens and the second, if
		// present, closes: "[]" gives "[" and "]", while "`" gives "`" for both. Characters after
		// the second are ignored.
		if ( sQuoteStyle == null || sQuoteStyle.length() == 0 )
		{
			sOpenQuote = "";
			sCloseQuote = "";
		}
		else
		{
			sOpenQuote = sQuoteStyle.substring( 0, 1 );
			if ( sQuoteStyle.length() > 1 )
				sCloseQuote = sQuoteStyle.substring( 1, 2 );
			else
				sCloseQuote = sOpenQuote;
		}
	}


	/**
	 * When true, the form posts into a hidden iframe with terse=true, so the page is not redrawn,
	 * and processMessage reads the result paragraphs from the iframe.
	 */
	protected boolean bInSituUpdates = false;
	public boolean getInSituUpdates()
	{
		return bInSituUpdates;
	}
	public void setInSituUpdates( boolean bNewInSituUpdates )
	{
		bInSituUpdates = bNewInSituUpdates;
	}


	public void addField(DbField field)
		throws ServletException
	{
		// Resources are handed to the field first so they are in place before anything reads them.
		// The field is then registered in the id list and in each positional map whose number is
		// zero or above; a negative number leaves it out of that map.
		fields.addElement(field);
		field.setResources( getResources() );
		if (field.getIsId())
			idFields.addElement( field );
		if (field.getOrder() >= 0)
			orderFields.put(new Integer(field.getOrder()), field);
		if (field.getWhere() >= 0)
			whereFields.put(new Integer(field.getWhere()), field);
		if (field.getDeleteQuery() >= 0)
			deleteQueryFields.put(new Integer(field.getDeleteQuery()), field);

		if (field.getOptionQuery() != null)
		{
			try
			{
				// The option query runs at once, during the body, so the connection is opened here
				// before doGet runs. Its result set is scroll-insensitive, and the field's own
				// parameter values are bound from index 1.
				PreparedStatement statement
					= getConnection().prepareStatement( field.getOptionQuery(),
					                                    ResultSet.TYPE_SCROLL_INSENSITIVE,
					                                    ResultSet.CONCUR_READ_ONLY );
				setParameters( statement, 1, field.vOptionQueryParameters );
 				ResultSet queryResult = statement.executeQuery();
				field.setOptions( queryResult );
				queryResult.close();
				statement.close();
			}
			catch (SQLException exception)
			{
				// SQL failures become ServletException carrying only the exception text, and this
				// stops the tag.
				throw new ServletException(exception.toString());
			}
		}

		if( field.getLabelQuery()!= null)
		{
			try
			{
				PreparedStatement statement
					= getConnection().prepareStatement( field.getLabelQuery(),
					                                    ResultSet.TYPE_SCROLL_INSENSITIVE,
					                                    ResultSet.CONCUR_READ_ONLY );
				setParameters( statement, 1, field.vLabelQueryParameters );
				ResultSet queryResult = statement.executeQuery();
				// Only the first row counts: column 1 becomes the label and column 2 the
				// description. With no rows the field keeps the label and description it already
				// had.
				if( queryResult.next())
				{
					field.setLabel( queryResult.getObject(1).toString());
					field.setDescription( queryResult.getObject(2).toString());
				}

				queryResult.close();
				statement.close();
			}
			catch( SQLException exception)
			{
				throw new ServletException(exception.toString());
			}
		}

		// Applies only when no base path has been given; the default is the request's context path
		// followed by "/FCKeditor/", and any failure (for example a request that is not HTTP)
		// leaves it unset.
		if ( (  field.getType().equalsIgnoreCase( "richtext" )
		     || field.getType().equalsIgnoreCase( "html" ) )
		  && ( getFckEditorBasePath() == null || getFckEditorBasePath().length() == 0 ) )
		{
			try
			{
				setFckEditorBasePath( ((HttpServletRequest)pageContext.getRequest()).getContextPath() + "/FCKeditor/" );
			}
			catch ( Throwable t ) { /* do nothing - use default */ }
		}
	}

	public void addLink( DbLink link )
	{
		// Links are kept in order; the position of each link is the N in its enableLinkN column,
		// so this order must match linksEnabledFields and the loops that read those columns.
		links.add( link );
	}

	public void addAttributePage( AttributePage attributePage )
	{
		vAttributePages.add( attributePage );
	}

	public void doInitBody()
		throws JspException
	{
		// Clears everything collected by a previous use of this instance before the new body adds
		// fields, links and pages again. The attribute-derived settings are not touched.
		fields         = new Vector();
		orderFields   = new TreeMap();
		whereFields   = new TreeMap();
		deleteQueryFields = new TreeMap();
		links          = new Vector();
		validateJavascript  = "";
		idFields       = new Vector();
		savedValues		= new Properties();
		vAttributePages		= new Vector();
	}

	boolean bAlreadyDoneBody = true;
	public int doAfterBody() throws JspException
	{
		// When the flag is false, one extra body pass is requested and the flag is set, so the
		// body runs at most twice. Since it starts true, the body normally runs once.
		if ( ! bAlreadyDoneBody )
		{
			bAlreadyDoneBody = true;
			return EVAL_BODY_AGAIN;
		}
		else
		{
			return SKIP_BODY;
		}
	}

	public Writer getWriter()
	{
		// Output goes to the writer enclosing the buffered body, straight into the page; this
		// class does not copy the buffered body text out. It needs body content, so it works only
		// after the body has been buffered.
		return getBodyContent().getEnclosingWriter();
	}

	public int doEndTag()
		throws JspException
	{
		try
		{
			// All rendering happens at the end tag, after the body has registered every field; any
			// exception, checked or not, is rethrown as a JspException.
			doGet( (HttpServletRequest)pageContext.getRequest() );
			return EVAL_PAGE;
		}
		catch ( Exception exception )
		{
			throw new JspException( exception );
		}
	}


	public void doGet(HttpServletRequest req)
		throws ServletException, IOException, JspException
	{
		Writer w = getWriter();

		// Resources are looked up only while none are set. The session is tried only when the
		// request lookup throws, for example when the attribute is not a Properties. A missing
		// request attribute sets null, and localize then uses getResources' fallback.
		if ( pResources == null )
		{
			try // to get the resource bundle
			{
				setResources( (Properties)req.getAttribute( "resources" ) );
			}
			catch ( Throwable t )
			{
				try
				{
					setResources( (Properties)req.getSession().getAttribute( "resources" ) );
				}
				catch ( Throwable t2 ) { /* not found */ }
			}
		}

		if ( getFckEditorBasePath() != null )
		{
			w.write( "<script type=\"text/javascript\" src=\"" + getFckEditorBasePath() + "/fckeditor.js\"></script>\n" );
			w.write( "<script type=\"text/javascript\">\n var sFCKeditorBasePath = '" + getFckEditorBasePath() + "' ;\n" );
			w.write( "</script>\n" );
		}

		// Only a post whose tableName names this table is processed, so several tables on one page
		// each act on their own form. It runs before the SELECT, so the list shown already
		// reflects the saved changes.
		if ( getTableName().equals( req.getParameter( "tableName" ) ) )
			handleForm(req);

		if ( getTitle() != null && getTitle().length() > 0 )
			w.write( "<h1 class=\"db_title\">" + getTitle() + "</h1>\n" );

		// In-situ posts send terse=true, so the response carries only the title and handleForm's
		// message paragraphs, which processMessage reads from the iframe.
		if ( "true".equals( req.getParameter( "terse" ) ) )
		{
			w.write( "<p>[terse output does not redisplay form]</p>\n" );
			return;
		}
		// Example: fields id and name, double-quote quoting, one where field owner, where text
		// "status = ?", an order field name and one link without enabled SQL give SELECT "id",
		// "name", 1 AS enableLink0 FROM t WHERE "owner" = ? AND status = ? ORDER BY "name".
		String strSql = "SELECT " + commaSeperatedFields()
		              + ( sDeleteButtonSql == null ? "" : ", (" + sDeleteButtonSql + ") AS _deleteButton" )
		              + linksEnabledFields() + " FROM " + getTableName()
		              + getWhereCondition() + getOrder();
		try
		{
			PreparedStatement statement;
				statement =  getConnection().prepareStatement( strSql,
					                                             ResultSet.TYPE_SCROLL_INSENSITIVE,
					                                             ResultSet.CONCUR_READ_ONLY );

			// repopulate parameterised values
			int j = 1;
			// Binds the where fields in ascending position. Each value is taken from the request
			// parameter, then savedValues, then the request attribute, then the field's force
			// value. An empty string counts as missing only for id fields. If no source gives a
			// value, the query is not run and the page offers a new record instead.
			Iterator i = whereFields.values().iterator();
			boolean enteringNewRecord = false;
			while ( i.hasNext() )
			{
				DbField field = (DbField)i.next();
				String theValue = req.getParameter( field.getName() );
				if ( theValue == null
				  || ( theValue.length() == 0
				    && field.getIsId() ) )
				{
					theValue = savedValues.getProperty( field.getName() );
				}
				if ( theValue == null
				  || ( theValue.length() == 0
				    && field.getIsId() ) )
				{
					theValue = (String)req.getAttribute( field.getName() );
				}
				if ( theValue == null )
				{
					theValue = (String) field.evaluateForceValue( req );
				}
				if ( theValue == null )
				{
					enteringNewRecord = true;
					break;
				}
				field.setStatementParameter( statement, j++, theValue );
			}
			// then the request parameters of the where attribute
			setParameters( statement, j, vWhereParameters );


			ResultSet queryResult = null;
			if ( enteringNewRecord == false )
				queryResult = statement.executeQuery();

			// When a new record is being entered, no query runs and a null result set goes to the
			// paginator.
			ListPaginator paginator
				= new ListPaginator( queryResult, req, getRowsPerPage(), getPaginationHintField(), getFullHintField() );
			// True when at least one non-id field exists; this decides whether a save button is
			// written in either view.
			boolean bThereAreUpdatableFields = ( updateFieldsList().length() > 0 );


			// Wrapper class db_table_form or db_table_list, chosen by the view; the closing div is
			// written after the script.
			w.write( "<div class=\"db_table_" + ( view == VIEW_FORM ? "form" : "list" ) + "\">\n" );
			// set up a form to deal with all this.
			if ( type == TYPE_EDIT || type == TYPE_EDITDELETE )
			{
				// The form posts back to the same URI. Its name frm plus the table name is what
				// the generated scripts use to find it, and the submit is blocked unless the
				// generated validate function returns true.
				w.write( " <form method=\"post\" accept-charset=\"utf-8\" action=\"" + req.getRequestURI() + "\" name=\"frm" + getTableName() + "\" id=\"frm" + getTableName()
				         + "\" onsubmit=\"return validate" + getTableName() + "(this);\"" + ( bInSituUpdates ? ( " target=\"" + getTableName() + "_iframe\"" ) : "" ) + "><div class=\"db_hidden_fields\">\n" );
				// The hidden tableName is what doGet compares on the next request before it calls
				// handleForm.
				w.write( "  <input name=\"tableName\" type=\"hidden\" value=\"" + getTableName() + "\"/>\n" );
				Iterator it = whereFields.values().iterator();
				while ( it.hasNext() )
				{
					// The where values are carried as hidden inputs so the posted page selects the
					// same records. A force value is preferred to the request value, and a field
					// with neither is written as the text null.
					DbField field = (DbField)it.next();
					String sValue = (String)field.evaluateForceValue( req );
					if ( sValue == null )
						sValue = req.getParameter( field.getName() );
					w.write( "  <input name=\"" + field.getName() + "\" type=\"hidden\" value=\"" + field.xmlEscape( String.valueOf( sValue ) ) + "\"/>\n" );
				}

				// unsaved changes
				w.write( "  <input name=\"formDirty\" type=\"hidden\" value=\"\"/>\n" );
				w.write( "  <input name=\"terse\" type=\"hidden\" value=\"" + ( bInSituUpdates ? "true" : "" ) + "\"/></div>\n" );

				// The hidden iframe is the form's target under in-situ updates; its onload calls
				// processMessage for the table once the post response has loaded.
				if ( bInSituUpdates )
					w.write( " <iframe style=\"display: none;\" onload=\"processMessage_" + getTableName() + "(this);\" name=\"" + getTableName() + "_iframe\" id=\"" + getTableName() + "_iframe\"></iframe>" );
			}


			// here's where we start repeating for every row...
			int iRowNum = 0;
			// iRowNum counts the records drawn, from 1. Its final value is posted as rowCount,
			// which bounds handleForm's loop, and it also sets how many rows the validation script
			// checks.
			switch ( view )
			{
				case VIEW_FORM :  // vertical format
				{
					w.write( "<div class=\"db_table\" " + getHtmlTableProperties() + ">\n" );
					Enumeration fieldsEnum;
					int col = 0;

					// The class flips before each record, so records 1, 2, 3 get odd, even, odd;
					// processMessage's error branch restores the class with the same parity rule.
					String strRowClass = "db_form_evenrow";
					if ( enteringNewRecord == false )
					{
						// Holds hidden inputs (the formAction input and fields with access value
						// 0) until the next visible cell, where they are written inside its label.
						// It lives across records, so inputs left over after a record's last
						// visible field appear in the next record's first visible cell.
						String sInNextCell = "";
						while ( paginator.nextRowOnPage() && paginator.next() )
						{
							// Numbers the divs of one record, giving ids such as t_3_1 and t_3_2.
							// Each new div takes the next number, and the delete script and
							// processMessage walk these ids from 1 until one is missing.
							int iTableRowsPerRow = 1;


							// setup how we're gonna do the ever-alternating rows.
							++iRowNum;
							if ( strRowClass.equals( "db_form_oddrow" ) )
							{
								strRowClass = "db_form_evenrow";
							}
							else
							{
								strRowClass = "db_form_oddrow";
							}

							col = 0;
							w.write( " <div class=\"db_record\">" );
							w.write( " <div class=\"db_row " + strRowClass + "\" id=\"" + getTableName() + "_" + iRowNum + "_" + (iTableRowsPerRow++) + "\">\n" );
							fieldsEnum = fields.elements();
							// write form action control
							sInNextCell += "<input name=\"formAction_" + iRowNum + "\" id=\"" + getTableName() + "_formAction_" + iRowNum + "\" type=\"hidden\" value=\"\"/>\n";

							String strLinksQueryString = "";

							for (  ;
							       fieldsEnum.hasMoreElements() ;
							      )
							{
								DbField field = (DbField)fieldsEnum.nextElement();
								// The value is read by column name, so every field's name must be
								// a selected column; SQL null is shown as an empty string.
								Object value = paginator.resultSet.getObject( field.getName() );
								if ( value == null )
									value = "";

								// Only visible fields take up width. Example: with 3 columns and
								// widths 2 then 2, col becomes 2, then 4 exceeds 3, so a new row
								// div opens and col restarts at 2.
								if ( field.getAccessValue() != 0 )
								{
									col += field.getColumns();
									if ( col > getColumns() )
									{
										w.write( " </div><div class=\"db_row " + strRowClass + "\" id=\"" + getTableName() + "_" + iRowNum + "_" + (iTableRowsPerRow++) + "\">\n" );
										col = field.getColumns();
									}
								}

								// Builds name=value pairs from fields with a linkAs name, joined
								// by "&" in this view, for link.getHtml; the values are not
								// encoded.
								if ( field.getLinkAs() != null )
								{
									if ( strLinksQueryString.length() > 0 )
										strLinksQueryString += "&";

									strLinksQueryString += field.getLinkAs() + "=" + value;
								}

								// View mode writes label and value for visible fields only; fields
								// with access value 0 produce nothing at all.
								if ( type == TYPE_VIEW )
								{
									if ( field.getAccessValue() != 0 )
									{
										if ( field.getHelpHref() != null && field.getHelpHref().length() > 0 )
										{
											String sTarget = "";
											if ( field.getHelpHrefTarget() != null && field.getHelpHrefTarget().length() > 0 )
											{
												sTarget = " target=\"" + field.getHelpHrefTarget() + "\"";
											}
											w.write( "<span class=\"db_cell colspan_"+field.getColumns()+"\" title=\"" + field.getDescription() + "\"><label class=\"db_form_label\"><a href=\"" + field.getHelpHref() + "\"" + sTarget + " title=\"Help\">" + field.evaluateLabel( req ) + "</a></label><span class=\"db_value\">" + value + "</span></span>\n" );
										}
										else
										{
											w.write( "<span class=\"db_cell colspan_"+field.getColumns()+"\" title=\"" + field.getDescription() + "\"><label class=\"db_form_label\">" + field.evaluateLabel( req ) + "</label><span class=\"db_value\">" + value + "</span></span>\n" );
										}
									}
								}
								else
								{
									// Edit mode turns fields with access value 0 into hidden
									// inputs that are queued for the next visible cell, and
									// visible fields into labelled inputs numbered with iRowNum.
									if ( field.getAccessValue() == 0 )
									{
										sInNextCell += field.getHtmlFormInput( value, false, req, this, iRowNum ) + "\n";
									}
									else
									{
										if ( field.getHelpHref() != null && field.getHelpHref().length() > 0 )
										{
											String sTarget = "";
											if ( field.getHelpHrefTarget() != null && field.getHelpHrefTarget().length() > 0 )
											{
												sTarget = " target=\"" + field.getHelpHrefTarget() + "\"";
											}
											w.write( "<span class=\"db_cell colspan_"+field.getColumns()+"\" title=\"" + field.getDescription() + "\"><label class=\"db_form_label\">" + sInNextCell + "<a href=\"" + field.getHelpHref() + "\"" + sTarget + " title=\"" + localize( "Help" ) + "\">" + field.evaluateLabel( req ) + "</a></label><span class=\"db_value\">" + field.getHtmlFormInput( value, false, req, this, iRowNum ) + "</span></span>\n" );
										}
										else
										{
											w.write( "<span class=\"db_cell colspan_"+field.getColumns()+"\" title=\"" + field.getDescription() + "\"><label class=\"db_form_label\">" + sInNextCell + field.evaluateLabel( req ) + "</label><span class=\"db_value\">" + field.getHtmlFormInput( value, false, req, this, iRowNum ) + "</span></span>\n" );
										}
										sInNextCell = "";
									}
								}
							}

							// finish off neatly
							for ( col++; col <= getColumns(); col++ )
							{
								w.write( "<span colspan=\"2\">&nbsp;</span>\n" );
							}

							// Attribute pages are skipped for a record that this request just
							// marked for deletion. The posted formAction index matches iRowNum
							// only while the records are drawn in the same order as before.
							if ( ! "delete".equalsIgnoreCase( req.getParameter( "formAction_" + iRowNum ) ) )
							{
								Enumeration enAttributePages = vAttributePages.elements();
								for ( ; enAttributePages.hasMoreElements();  )
								{
									AttributePage page = (AttributePage)enAttributePages.nextElement();
									w.write( " </div><div class=\"db_row " + strRowClass + "\" id=\"" + getTableName() + "_" + iRowNum + "_" + (iTableRowsPerRow++) + "\">\n" );
									w.write( "<div class=\"pr_table\">\n" );
		
									// Each page gets the current connection and the id of this
									// table's form before sendHtml runs, and it sits in its own
									// numbered row div.
									page.setConnection( getConnection() );
									page.setOtherFormId( "frm" + getTableName() );
		
									w.write( page.sendHtml() );
									w.write( "\n</div>" );
								}
							}

							// form button(s) on next row
							if ( type == TYPE_EDIT || type == TYPE_EDITDELETE )
							{
								// The controls get their own numbered div, so the delete script
								// also marks it while deleting.
								w.write( " </div><div class=\"controls " + strRowClass + "\" id=\"" + getTableName() + "_" + iRowNum + "_" + (iTableRowsPerRow++) + "\">\n" );

								// delete button
								if ( type == TYPE_EDITDELETE &&
								     ( sDeleteButtonSql == null ||
								       ( queryResult.getString( "_deleteButton" ) != null
								         && ! queryResult.getString( "_deleteButton" ).equals( "0" )
								         && queryResult.getString( "_deleteButton" ).length() != 0 ) ) )
								{
									// Builds class changes for every div of this record. Example:
									// divs 1 to 3 give iTableRowsPerRow 4; with links, the links
									// div written later takes number 4, so the loop runs while iR
									// < 5 to include it.
									String sInvisibilityScript = "";
									int iR;
									for ( iR = 1; iR < iTableRowsPerRow + ( links.size() > 0 ? 1 : 0 ); iR++ )
									{
										sInvisibilityScript += " document.getElementById('" + getTableName() + "_" + iRowNum + "_" + iR + "').className = 'db_deleting_row';";
									}
									// The plain variant is a submit input, so a click posts the
									// form whether or not the user confirms. The image and
									// icon-and-text variants return false, so they only mark the
									// row and reveal the save button.
									if ( getDeleteButton() == null )
									{
										w.write( "<span id=\"" + getTableName() + "_" + iRowNum + "_delete\"><input type=\"submit\" value=\"" + localize( "Delete" ) + "\" onclick=\"if (confirm('" + localize( "Are you sure you want to delete this record?" ) + "')) { this.form.formAction_" + iRowNum + ".value='delete';" + sInvisibilityScript + " saveVisibility_" + getTableName() + "(true); }\" class=\"db_submit\"/></span>" );
									}
									else if ( ! getIconAndText() )
									{
										w.write( "<span id=\"" + getTableName() + "_" + iRowNum + "_delete\"><input type=\"image\" src=\"" + getDeleteButton() + "\""
										         + " alt=\"" + localize( "Delete" ) + "\" title=\"" + localize( "Delete" ) + "\" onMouseOver=\"window.status='" + localize( "Delete" ) + "';return true;\" onMouseOut=\"window.status='';return true;\"" );
										w.write( " onclick=\"if (confirm('" + localize( "Are you sure you want to delete this record?" ) + "')) {"
										         + " this.form.formAction_" + iRowNum + ".value='delete';" + sInvisibilityScript + " saveVisibility_" + getTableName() + "(true); } return false;\"" );
										w.write( " class=\"db_submit\"/></span>" );
									}
									else
									{
										w.write( "<span id=\"" + getTableName() + "_"+iRowNum+"_delete\"><button class=\"db_submit\" onclick=\"if (confirm('" + localize( "Are you sure you want to delete this record?" ) + "')) {"
										         + " document.getElementById('frm" + getTableName() + "').formAction_" + iRowNum + ".value='delete';" + sInvisibilityScript + " saveVisibility_" + getTableName() + "(true); } return false;\""
										         + " title=\"" + localize( "Delete" ) + "\"><img src=\"" + getDeleteButton() + "\" alt=\"" + localize( "Delete" ) + "\"/>" + localize( "Delete" ) + "</button></span>" );
									}
								}
							}

							// Shows a link only when its enableLinkN column is non-null, not "0"
							// and not empty; otherwise an HTML comment keeps the place.
							if ( links.size() > 0 )
							{
								w.write( " </div><div class=\"db_form_link\" id=\"" + getTableName() + "_" + iRowNum + "_" + (iTableRowsPerRow++) + "\"><span  class=\"db_form_link\">\n" );
								Enumeration linksEnum = links.elements();

								int iLink = 0;
								while ( linksEnum.hasMoreElements() )
								{
									DbLink link = (DbLink)linksEnum.nextElement();
									if ( queryResult.getString( "enableLink" + (iLink) ) != null
									     && ! queryResult.getString( "enableLink" + (iLink) ).equals( "0" )
									     && queryResult.getString( "enableLink" + (iLink) ).length() != 0 )
									{
										w.write( "  " + link.getHtml( strLinksQueryString ) + "\n" );
									}
									else
									{
										w.write( "<!-- link " + iLink + " disabled -->\n" );
									}
									iLink++;
								}
								w.write( "  </span>\n" );
							}

							w.write( " </div>\n" ); // wrap up single record
							w.write( " </div>\n" ); // end of repetition
						} // while next row exists on this page
					} // if not entering new record

					// save changes button
					if ( bThereAreUpdatableFields )
					{
						// Starts hidden unless attribute pages exist; saveVisibility(true), called
						// when a delete is confirmed, makes it visible.
						w.write( "<div class=\"db_save controls\">" );
						if ( getSaveButton() == null )
						{
							w.write( "<span id=\"" + getTableName() + "_save\"" + ( vAttributePages.size() > 0 ? "" : " style=\"visibility:hidden;\"" ) + ">"
									 + "<input type=\"submit\" value=\"" + localize( "Save Changes" ) + "\" title=\"" + localize( "Save all changes" ) + "\" class=\"db_submit\"/></span>" );
						}
						else if ( ! getIconAndText() )
						{
							w.write( "<span id=\"" + getTableName() + "_save\"" + ( vAttributePages.size() > 0 ? "" : " style=\"visibility:hidden;\"" ) + ">"
									 + "<input type=\"image\" src=\"" + getSaveButton() + "\" alt=\"" + localize( "Save Changes" ) + "\" title=\"" + localize( "Save all changes" ) + "\" class=\"db_submit\"/></span>" );
						}
						else
						{
							w.write( "<span id=\"" + getTableName() + "_save\"" + ( vAttributePages.size() > 0 ? "" : " style=\"visibility:hidden;\"" ) + ">"
							         + "<button class=\"db_submit\"onclick=\"if (validate" + getTableName() + "(document.getElementById('frm" + getTableName() + "'))) { document.getElementById('frm" + getTableName() + "').submit(); }\""
									 + " title=\"" + localize( "Save all changes" ) + "\"><img src=\"" + getSaveButton() + "\" alt=\"" + localize( "Save Changes" ) + "\"/>" + localize( "Save Changes" ) + "</button></span>" );
						}
						w.write( "</div>\n" );
					}

					// add new row
					if ( getInsert() == true || enteringNewRecord == true )
					{
						// Form view also draws the new-record row when no where value was found,
						// so an empty selection becomes an entry form. Its values come from
						// evaluateDefaultValue, and its inputs are numbered 0.
						String sInNextCell = "";
						sInNextCell += "  <input name=\"formAction_0\" type=\"hidden\" value=\"\"/>\n";

						w.write( " <div class=\"db_row db_newrow\">\n" );
						fieldsEnum = fields.elements();
						col = 0;
						for (  ;
						       fieldsEnum.hasMoreElements() ;
						      )
						{
							DbField field = (DbField)fieldsEnum.nextElement();
							Object value = field.evaluateDefaultValue( req );

							if ( field.getAccessValue() != 0 )
							{
								col += field.getColumns();
								if ( col > getColumns() )
								{
									w.write( " </div><div class=\"db_row db_newrow\">\n" );
									col = field.getColumns();
								}
							}

							if ( field.getAccessValue() == 0 )
							{
								sInNextCell += field.getHtmlFormInput( value, false, req, this, 0 );
							}
							else
							{
								if ( field.getHelpHref() != null && field.getHelpHref().length() > 0 )
								{
									String sTarget = "";
									if ( field.getHelpHrefTarget() != null && field.getHelpHrefTarget().length() > 0 )
									{
										sTarget = " target=\"" + field.getHelpHrefTarget() + "\"";
									}
									w.write( "<span class=\"db_cell colspan_"+field.getColumns()+"\" title=\"" + field.getDescription() + "\"><label class=\"db_form_label\">" + sInNextCell + "<a href=\"" + field.getHelpHref() + "\"" + sTarget + " title=\"" + localize( "Help" ) + "\">" + field.evaluateLabel( req ) + "</a></label><span class=\"db_value\">" + field.getHtmlFormInput( value, true, req, this, 0 ) + "</span></span>\n" );
								}
								else
								{
									w.write( "<span class=\"db_cell colspan_"+field.getColumns()+"\" title=\"" + field.getDescription() + "\"><label class=\"db_form_label\">" + sInNextCell + field.evaluateLabel( req ) + "</label><span class=\"db_value\">" + field.getHtmlFormInput( value, true, req, this, 0 ) + "</span></span>\n" );
								}
								sInNextCell = "";
							}
						}

						// The insert control clears the form's target and terse before posting, so
						// an insert always reloads the whole page even under in-situ updates; the
						// icon-and-text variant checks validation itself and clears formAction_0
						// again on failure.
						w.write( " </div><div class=\"db_row db_newrow\">\n" );

						// form button(s) on next row
						if ( getInsertButton() == null )
						{
							w.write( "<span class=\"controls\"><input type=\"submit\" value=\"" + localize( "New" ) + "\""
							         + " onclick=\"this.form.target = ''; this.form.terse.value = ''; this.form.formAction_0.value='insert';return true;\" class=\"db_submit\"/></span>\n" );
						}
						else if ( ! getIconAndText() )
						{
							w.write( "<span class=\"controls\"><input type=\"image\" src=\"" + getInsertButton() + "\" alt=\"" + localize( "New" ) + "\" title=\"" + localize( "New" ) + "\""
							         + " onclick=\"this.form.target = ''; this.form.terse.value = ''; this.form.formAction_0.value='insert';return true;\" class=\"db_submit\"/></span>\n" );
						}
						else
						{
							w.write( "<span class=\"controls\"><button class=\"db_submit\" onclick=\"document.getElementById('frm" + getTableName() + "').formAction_0.value='insert'; if (validate" + getTableName() + "(document.getElementById('frm" + getTableName() + "'))) { document.getElementById('frm" + getTableName() + "').target = ''; document.getElementById('frm" + getTableName() + "').terse.value = ''; document.getElementById('frm" + getTableName() + "').submit(); return true; } else { document.getElementById('frm" + getTableName() + "').formAction_0.value=''; return false; }\" title=\"" + localize( "New" ) + "\"><img src=\"" + getInsertButton() + "\" alt=\"" + localize( "New" ) + "\"/>" + localize( "New" ) + "</button></span>\n" );
						}
						w.write( " </div>\n" );
					}

					w.write( "</div>\n" ); // end of "table"

					// Pagination links are written only when the paginator reports a positive page
					// size.
					if ( paginator.getRowsPerPage() > 0 )
					{
						// work out number of pages
						paginator.determinePageCount();


						// parameters to carry to next page (all parameters of step one query)
						Iterator iFields = whereFields.values().iterator();
						// Carries every where field's request value, URL-encoded in UTF-8, to the
						// other pages. Example: owner=5 gives "owner=5&", and the paginator's link
						// text follows; an absent parameter is sent as the text null.
						String sParameters = "";
						while ( iFields.hasNext() )
						{
							DbField field = (DbField)iFields.next();
							sParameters += field.getName() + "=" + URLEncoder.encode( String.valueOf( req.getParameter( field.getName() ) ), "UTF-8" ) + "&";
						}

						w.write( "<p class=\"db_pagination\">" );

						if ( getLinksToAllPages() )
						{
							// Pages are numbered from 1 up to getNumPages(); the current page is a
							// span, and every other page is a link.
							for ( int p = 1; p <= paginator.getNumPages(); p++ )
							{
								if ( p == paginator.getPage() )
								{
									w.write( " <span class=\"db_pagination_current\" title=\"" + localize( "Page {0}", p ) + "\">" + paginator.nominatedPageHint( p ) + "</span>" );
								}
								else
								{
									w.write( " <a href=\"?" + sParameters + paginator.htmlNominatedPageLink( p ) + "\" class=\"db_pagination\" title=\"" + localize( "Page {0}", p ) + "\">" + paginator.nominatedPageHint( p ) + "</a>" );
								}
							}
						}
						else // just accept Prev and Next links
						{
							if ( ! paginator.isFirstPage() )
								w.write( "<a href=\"?" + sParameters + paginator.htmlPreviousPageLink() + "\" class=\"db_pagination\">&lt;</a>" );

							w.write( "&nbsp;<span class=\"db_pagination_current\">" + localize( "Page&nbsp;{0}", paginator.getPage() ) + "</span>&nbsp;" );

							paginator.determinePageCount();

							if ( ! paginator.isLastPage() )
								w.write( "<a href=\"?" + sParameters + paginator.htmlNextPageLink() + "\" class=\"db_pagination\">&gt;</a>" );
						}

						w.write( "</p>\n" );
					} // if paginating

					break;
				}
				default : // list
				{
					// In the list view the headings, the footer and the body share one table, and
					// only fields with a non-zero access value get a heading or a cell.
					w.write( "<table class=\"db_table_list\" " + getHtmlTableProperties() + ">\n" );
					// write list headings row
					Enumeration fieldsEnum = fields.elements();
					w.write( " <thead><tr>\n" );
					int iColumnCount = 0;
					while ( fieldsEnum.hasMoreElements() )
					{
						DbField field = (DbField)fieldsEnum.nextElement();
						if ( field.getAccessValue() != 0 )
						{
							// The count of visible columns; the save row's leading filler cell
							// spans this many columns so the button lands after them.
							iColumnCount++;
							if ( field.getHelpHref() != null && field.getHelpHref().length() > 0 )
							{
								String sTarget = "";
								if ( field.getHelpHrefTarget() != null && field.getHelpHrefTarget().length() > 0 )
								{
									sTarget = " target=\"" + field.getHelpHrefTarget() + "\"";
								}
								w.write( "  <th><a href=\"" + field.getHelpHref() + "\" title=\"" + localize( "Help" ) + "\">" + field.evaluateLabel( req ) + "</a></th>\n" );
							}
							else
							{
								w.write( "  <th>" + field.evaluateLabel( req ) + "</th>\n" );
							}
						}
					}
					w.write( " </tr></thead>\n" );
					w.write( " <tfoot>\n" );

					if ( bThereAreUpdatableFields )
					{

						// The footer is written before tbody in the markup; the save cell spans
						// two columns when links exist and starts hidden unless attribute pages
						// exist.
						w.write( "<tr class=\"db_save\"><td colspan=\"" + iColumnCount + "\">&nbsp;</td>" );

						if ( getSaveButton() == null )
						{
							w.write( "<td id=\"" + getTableName() + "_save\"" + ( vAttributePages.size() > 0 ? "" : " style=\"visibility:hidden;\"" ) + ( links.size() > 0 ? " colspan=\"2\"" : "" ) + "><input type=\"submit\" value=\"" + localize( "Save Changes" ) + "\" title=\"" + localize( "Save all changes" ) + "\" class=\"db_submit\"/></td>\n" );
						}
						else if ( ! getIconAndText() )
						{
							w.write( "<td id=\"" + getTableName() + "_save\"" + ( vAttributePages.size() > 0 ? "" : " style=\"visibility:hidden;\"" ) + ( links.size() > 0 ? " colspan=\"2\"" : "" ) + "><input type=\"image\" src=\"" + getSaveButton() + "\" alt=\"" + localize( "Save Changes" ) + "\" title=\"" + localize( "Save all changes" ) + "\" class=\"db_submit\"/></td>" );
						}
						else
						{
							w.write( "<td id=\"" + getTableName() + "_save\"" + ( vAttributePages.size() > 0 ? "" : " style=\"visibility:hidden;\"" ) + ( links.size() > 0 ? " colspan=\"2\"" : "" ) + "><span class=\"db_submit\"><a href=\"javascript:\" onclick=\"if (validate" + getTableName() + "(document.getElementById('frm" + getTableName() + "'))) { document.getElementById('frm" + getTableName() + "').submit(); }\""
									 + " title=\"" + localize( "Save all changes" ) + "\"><img src=\"" + getSaveButton() + "\" alt=\"" + localize( "Save Changes" ) + "\"/>" + localize( "Save Changes" ) + "</a></span></td>" );
						}
						w.write( "</tr>\n" );
					}

					// In the list view the insert row depends only on the insert attribute; unlike
					// the form view, finding no record does not add it.
					if ( getInsert() == true )
					{
						String sInNextCell = "";
						sInNextCell += "<input name=\"formAction_0\" type=\"hidden\" value=\"\"/>\n";

						fieldsEnum = fields.elements();
						w.write( " <tr class=\"db_newrow\">\n" );
						while ( fieldsEnum.hasMoreElements() )
						{
							DbField field = (DbField)fieldsEnum.nextElement();
						Object value = field.evaluateDefaultValue( req );
							if ( field.getAccessValue() == 0 ) // not displayed
							{
								// New-row fields with access value 0 become hidden inputs, queued
								// into the next visible cell.
								sInNextCell += field.getHtmlFormInput( value, true, req, this, 0 );
							}
							else
							{
								w.write( "<td class=\"db_form_field\">" + sInNextCell + field.getHtmlFormInput( value, true, req, this, 0 ) + "</td>\n" );
								sInNextCell = "";
							}
						}

						// insert button
						if ( getInsertButton() == null )
						{
							w.write( "<td><input type=\"submit\" value=\"" + localize( "New" ) + "\""
							         + " onclick=\"this.form.target = ''; this.form.terse.value = ''; this.form.formAction_0.value='insert';return true;\" class=\"db_submit\"/></td>\n" );
						}
						else if ( ! getIconAndText() )
						{
							w.write( "<td><input type=\"image\" src=\"" + getInsertButton() + "\" alt=\"" + localize( "New" ) + "\" title=\"" + localize( "New" ) + "\""
							         + " onclick=\"this.form.target = ''; this.form.terse.value = ''; this.form.formAction_0.value='insert';return true;\" class=\"db_submit\"/></td>\n" );
						}
						else
						{
							w.write( "<td><span class=\"db_submit\"><a href=\"javascript:\" onclick=\"document.getElementById('frm" + getTableName() + "').formAction_0.value='insert'; if (validate" + getTableName() + "(document.getElementById('frm" + getTableName() + "'))) { document.getElementById('frm" + getTableName() + "').target = ''; document.getElementById('frm" + getTableName() + "').terse.value = ''; document.getElementById('frm" + getTableName() + "').submit(); } else { document.getElementById('frm" + getTableName() + "').formAction_0.value=''; }\""
									 + " title=\"" + localize( "New" ) + "\"><img src=\"" + getInsertButton() + "\" alt=\"" + localize( "New" ) + "\"/>" + localize( "New" ) + "</a></span></td>\n" );
						}

						if ( links.size() > 0 )
						{
							// A blank cell spanning the link columns keeps the insert row as wide
							// as the data rows.
							w.write( "<td colspan=\"" + links.size() + "\">&nbsp;</td>\n" );
						}


						w.write( " </tr>\n" );
					}

					w.write( " </tfoot>\n" );
					w.write( " <tbody>\n" );

					String strRowClass = "db_list_evenrow";
					while ( paginator.nextRowOnPage() && paginator.next() )
					{
						++iRowNum;
						if ( strRowClass.equals( "db_list_oddrow" ) )
						{
							strRowClass = "db_list_evenrow";
						}
						else
						{
							strRowClass = "db_list_oddrow";
						}

						String sInNextCell = "";
						// Edit modes add the row's formAction input to the queue, and with
						// pagination on they write the paginator's per-row element before the row.
						if ( type == TYPE_EDIT || type == TYPE_EDITDELETE )
						{
							// write form action control
							sInNextCell += "<input name=\"formAction_" + iRowNum + "\" id=\"" + getTableName() + "_formAction_" + iRowNum + "\" type=\"hidden\" value=\"\"/>\n";

							if ( paginator.getRowsPerPage() > 0 )
								w.write( paginator.htmlPageElement() + "\n" );
						}

						// The row id, table name plus "_" plus row number, is what the delete
						// handlers and processMessage change.
						w.write( " <tr class=\"" + strRowClass + "\" id=\"" + getTableName() + "_" + iRowNum + "\">\n" );
						fieldsEnum = fields.elements();

						String strLinksQueryString = "";

						while ( fieldsEnum.hasMoreElements() )
						{
							DbField field = (DbField)fieldsEnum.nextElement();
							Object value = paginator.resultSet.getObject( field.getName() );
							if ( value == null )
								value = "";

							// Same name=value pairs as in the form view, but joined by "&amp;" in
							// this view.
							if ( field.getLinkAs() != null )
							{
								if ( strLinksQueryString.length() > 0 )
									strLinksQueryString += "&amp;";

								strLinksQueryString += field.getLinkAs() + "=" + value;
							}

							if ( type == TYPE_VIEW )
							{
								if ( field.getAccessValue() != 0 )
									w.write( "<td valign=\"top\" title=\"" + field.getDescription() + "\">" + value + "</td>\n" );
							}
							else
							{
								// Fields with access value 0 are queued as hidden inputs and
								// written into the next visible cell; a visible cell empties the
								// queue.
								if ( field.getAccessValue() == 0 ) // not displayed
									sInNextCell += field.getHtmlFormInput( value, false, req, this, iRowNum ) + "\n";
								else
								{
									w.write( "<td class=\"db_form_field\">" + sInNextCell + field.getHtmlFormInput( value, false, req, this, iRowNum ) + "</td>\n" );
									sInNextCell = "";
								}
							}
						}

						if ( ( type == TYPE_EDIT || type == TYPE_EDITDELETE ) )
						{
							if ( type == TYPE_EDITDELETE )
							{
								// The delete cell also writes out any hidden inputs still queued
								// after the last visible field.
								w.write( "<td valign=\"top\" id=\"" + getTableName() + "_" + iRowNum + "_delete\">" + sInNextCell );
								sInNextCell = "";
								// The same three checks on _deleteButton as in the form view
								// decide whether this row gets a button.
								if ( sDeleteButtonSql == null
								     || ( queryResult.getString( "_deleteButton" ) != null
								          && ! queryResult.getString( "_deleteButton" ).equals( "0" )
								          && queryResult.getString( "_deleteButton" ).length() != 0 ) )
								{
									if ( getDeleteButton() == null )
									{
										// The plain variant is a button input and does not submit.
										// Every variant sets this row's formAction to delete,
										// marks the row, and shows the save button, which then
										// posts the form.
										w.write( "<input type=\"button\" value=\"" + localize( "Delete" ) + "\""
										         + " onclick=\"if (confirm('" + localize( "Are you sure you want to delete this record?" ) + "')) { this.form.formAction_" + iRowNum + ".value='delete'; document.getElementById('" + getTableName() + "_" + iRowNum + "').className = 'db_deleting_row'; saveVisibility_" + getTableName() + "(true); }\" class=\"db_submit\"/>" );
									}
									else if ( ! getIconAndText() )
									{
										w.write( "<input type=\"image\" src=\"" + getDeleteButton() + "\""
										         + " alt=\"" + localize( "Delete" ) + "\" title=\"" + localize( "Delete" ) + "\" onclick=\"if (confirm('" + localize( "Are you sure you want to delete this record?" ) + "')) {"
										         + " this.form.formAction_" + iRowNum + ".value='delete';document.getElementById('" + getTableName() + "_" + iRowNum + "').className = 'db_deleting_row'; saveVisibility_" + getTableName() + "(true); } return false;\" class=\"db_submit\"/>" );
									}
									else
									{
										w.write( "<span class=\"db_submit\"><a href=\"javascript:\" onclick=\"if (confirm('" + localize( "Are you sure you want to delete this record?" ) + "')) {"
										         + " document.getElementById('frm" + getTableName() + "').formAction_" + iRowNum + ".value='delete'; document.getElementById('" + getTableName() + "_" + iRowNum + "').className = 'db_deleting_row'; saveVisibility_" + getTableName() + "(true); } return false;\""
												 + " title=\"" + localize( "Delete" ) + "\"><img src=\"" + getDeleteButton() + "\" alt=\"" + localize( "Delete" ) + "\"/>" + localize( "Delete" ) + "</a></span>" );
									}
								}
								w.write( "</td>\n" );
							}
						}

						// links columns
						Enumeration linksEnum = links.elements();
						// Link columns are read by position from enableLinkN; a disabled link
						// writes only a comment, not a cell, so that row has one cell fewer.
						int iLink = 0;
						while ( linksEnum.hasMoreElements() )
						{
							DbLink link = (DbLink)linksEnum.nextElement();

							if ( queryResult.getString( "enableLink" + (iLink) ) != null
							     && ! queryResult.getString( "enableLink" + (iLink) ).equals( "0" )
							     && queryResult.getString( "enableLink" + (iLink) ).length() != 0 )
							{
								w.write( "<td class=\"db_form_link\">" + link.getHtml( strLinksQueryString ) + "</td>\n" );
							}
							else
							{
								w.write( "<!-- link " + iLink + " disabled -->\n" );
							}
							iLink++;
						}

						w.write( " </tr>\n" );
					} // while next row exists on this page

					// With no records drawn, a single empty row keeps the table body from being
					// empty.
					if ( iRowNum == 0 )
						w.write( "<tr><td></td></tr>\n" );

					w.write( " </tbody>\n" );
					w.write( "</table>\n" );

					if ( paginator.getRowsPerPage() > 0 )
					{
						// work out number of pages
						paginator.determinePageCount();

						// parameters to carry to next page (all parameters of step one query)
						Iterator iFields = whereFields.values().iterator();
						String sParameters = "";
						while ( iFields.hasNext() )
						{
							DbField field = (DbField)iFields.next();
							// Builds the same query string as the form view, so the page links
							// keep the current selection.
							sParameters += field.getName() + "=" + URLEncoder.encode( String.valueOf( req.getParameter( field.getName() ) ), "UTF-8" ) + "&";
						}


						w.write( "<p class=\"db_pagination\">" );

						if ( getLinksToAllPages() )
						{
							for ( int p = 1; p <= paginator.getNumPages(); p++ )
							{
								if ( p == paginator.getPage() )
									w.write( " <span class=\"db_pagination_current\" title=\"" + localize( "Page {0}", p ) + "\">" + paginator.nominatedPageHint( p ) + "</span>" );
								else
									w.write( " <a href=\"?" + sParameters + paginator.htmlNominatedPageLink( p ) + "\" class=\"db_pagination\" title=\"" + localize( "Page {0}", p ) + "\">" + paginator.nominatedPageHint( p ) + "</a>" );
							}
						}
						else // just accept Prev and Next links
						{
							if ( ! paginator.isFirstPage() )
								w.write( "<a href=\"?" + sParameters + paginator.htmlPreviousPageLink() + "\" class=\"db_pagination\">&lt;</a>" );

							w.write( "&nbsp;<span class=\"db_pagination_current\">" + localize( "Page&nbsp;{0}", paginator.getPage() ) + "</span>&nbsp;" );

							if ( ! paginator.isLastPage() )
								w.write( "<a href=\"?" + sParameters + paginator.htmlNextPageLink() + "\" class=\"db_pagination\">&gt;</a>" );
						}

						w.write( "</p>" );
					}

					break;
				}
			}
			// rowCount tells handleForm the highest row number to scan, and row 0, the new record,
			// is always scanned as well.
			if ( type == TYPE_EDIT || type == TYPE_EDITDELETE )
			{
				w.write( "<div class=\"db_hidden_fields\"><input name=\"rowCount\" type=\"hidden\" value=\"" + iRowNum + "\"/></div>\n" );
				w.write( "</form>\n" ); // finish the form
			}
			w.write( "<script type=\"text/javascript\">//<![CDATA[\n" );

				// The unload prompt looks up the form by id, and its message is the localized
				// text.
				w.write( " window.onbeforeunload = function()\n" );
				w.write( " {\n" );
				w.write( "    if (document.getElementById('frm" + getTableName() + "').formDirty.value != '')\n" );
				w.write( "    {\n" );
				w.write( "       return '" + localize( "If you leave this page, your unsaved changes will be discarded. Do you want to discard your changes and leave this page?" ) + "';\n" );
				w.write( "    }\n" );
				w.write( "    else\n" );
				w.write( "    {\n" );
				w.write( "       return;\n" );
				w.write( "    }\n" );
				w.write( " }\n" );

				// Validation for each drawn row runs only when its formAction is 'update'. The
				// markup written here only ever sets 'delete', 'insert' or '', and each field
				// supplies its own checks through getJsValidation.
				w.write( "function validate" + getTableName() + "(form)\n" );
				w.write( "{\n" );

				// check editable fields
				for ( int iRow = 1; iRow <= iRowNum; iRow++ )
				{
					w.write( " // Row " + iRow + "\n" );
					w.write( " if (form.formAction_" + iRow + ".value == 'update')\n" );
					w.write( " { // not deleting\n" );
					Enumeration fieldsEnum;
					fieldsEnum = fields.elements();
					while ( fieldsEnum.hasMoreElements() )
					{
						DbField field = (DbField)fieldsEnum.nextElement();
						w.write( field.getJsValidation( req, iRow ) );
					}
					w.write( " } // not deleting\n" );
				}

				// check new row
				if ( getInsert() == true )
				{
					// Row 0 is checked only when the insert attribute is true and formAction_0 is
					// 'insert'.
					w.write( " // new row\n" );
					w.write( " if (form.formAction_0.value == 'insert')\n" );
					w.write( " { // new row\n" );
					Enumeration fieldsEnum;
					fieldsEnum = fields.elements();
					while ( fieldsEnum.hasMoreElements() )
					{
						DbField field = (DbField)fieldsEnum.nextElement();
						w.write( field.getJsValidation( req, 0 ) );
					}
					w.write( " } // new row\n" );
				}

				// A form that passes validation clears formDirty so the unload prompt does not
				// fire while the form is being submitted.
				w.write( " form.formDirty.value = \"\";\n" );
				w.write( " return true;\n" );
				w.write( "}\n" );


				if ( bInSituUpdates )
				{
					// Reads the p elements the post response wrote into the iframe and alerts each
					// message. A localized "Record saved." hides the save button and clears that
					// row's formAction. The row number is the id text after the last "_", so
					// "message_3" gives 3.
					w.write( "\n" +
					         " // display in-situ messages from given iframe\n" +
					         " function processMessage_" + getTableName() + "(ifFrame)\n" +
					         " {\n" +
					         "  var aMessages;\n" +
					         "  var fDoc = (ifFrame.contentWindow || ifFrame.contentDocument);\n" +
					         "  if (fDoc.document) fDoc = fDoc.document;\n" +
					         "  aMessages = fDoc.getElementsByTagName(\"p\");\n" +
					         "  if (aMessages != null)\n" +
					         "  {\n" +
					         "   var i;\n" +
					         "   for (i = 0; i < aMessages.length; i++)\n" +
					         "   {\n" +
					         "    if (aMessages[i].className == \"db_message\")\n" +
					         "    {\n" +
					         "     alert(aMessages[i].innerHTML);\n" +
					         "     if (aMessages[i].innerHTML.indexOf(\"" + localize( "Record saved." ) + "\") >= 0)\n" +
					         "     {\n" +
					         "       saveVisibility_" + getTableName() + "(false);\n" +
					         "       document.getElementById('" + getTableName() + "_formAction_' + aMessages[i].id.substr(aMessages[i].id.lastIndexOf('_') + 1)).value=\"\";\n" +
					         "     }\n"
					);

					// For a delete, every numbered div of a form-view record, or the single row of
					// the list view, is hidden and given the db_deleted_row class.
					w.write( "     else if (aMessages[i].innerHTML.indexOf(\"" + localize( "Record deleted." ) + "\") >= 0)\n" +
					         "     {\n"
					);
					w.write( "       var iRow = aMessages[i].id.substr(aMessages[i].id.lastIndexOf('_') + 1);\n" );
					w.write( "       saveVisibility_" + getTableName() + "(false);\n" );
					w.write( "       document.getElementById('" + getTableName() + "_formAction_' + iRow).value=\"\";" );
					if ( view == VIEW_FORM )
					{
						w.write( "\n" +
						         "       var i;\n" +
						         "       for (i = 1; document.getElementById('" + getTableName() + "_' + iRow + '_' + i) != null; i++)\n" +
						         "         document.getElementById('" + getTableName() + "_' + iRow + '_' + i).style.visibility = 'hidden';  // ensure it's hidden whether there's a db_deleted_row style or not\n" +
						         "         document.getElementById('" + getTableName() + "_' + iRow + '_' + i).className = 'db_deleted_row';"
						);
					}
					else
					{
						w.write( "\n" +
								 "       document.getElementById('" + getTableName() + "_' + iRow).style.visibility = 'hidden';  // ensure it's hidden whether there's a db_deleted_row style or not\n" +
								 "       document.getElementById('" + getTableName() + "_' + iRow).className = 'db_deleted_row';"
						);
				    }
					w.write( "\n" +
							 "     }\n" +
							 "    } // is message\n" +
							 "    else if (aMessages[i].className == \"db_error\")\n" +
							 "    {\n" +
							 "       var iRow = aMessages[i].id.substr(aMessages[i].id.lastIndexOf('_') + 1);\n"
					);

					// Errors clear the row's formAction and restore its stripe class by parity,
					// matching the alternation used when the rows were drawn.
					if ( view == VIEW_FORM )
					{
						w.write( "     alert(aMessages[i].innerHTML);\n" +
								 "     // reset form, as action failed\n" +
						         "     saveVisibility_" + getTableName() + "(false);\n" +
						         "     //document.getElementById(\"frm" + getTableName() + "\").reset();\n" +
						         "     document.getElementById('" + getTableName() + "_formAction_' + iRow).value=\"\";" +
						         "\n" +
						         "       var i;\n" +
						         "       for (i = 1; document.getElementById('" + getTableName() + "_' + iRow + '_' + i) != null; i++)\n" +
						         "         document.getElementById('" + getTableName() + "_' + iRow + '_' + i).className = (iRow%2==0?\"db_form_evenrow\":\"db_form_oddrow\");"
						);
					}
					else
					{
						w.write( "     alert(aMessages[i].innerHTML);\n" +
								 "     // reset form, as action failed\n" +
								 "     saveVisibility_" + getTableName() + "(false);\n" +
								 "     //document.getElementById(\"frm" + getTableName() + "\").reset();\n" +
								 "     document.getElementById('" + getTableName() + "_formAction_' + iRow).value=\"\";" +
								 "\n" +
								 "     document.getElementById('" + getTableName() + "_' + iRow).className = (iRow%2==0?\"db_list_evenrow\":\"db_list_oddrow\");"
						);
					}
					w.write( "\n" +
					         "    } // is error\n" +
							 "   } // next possible message\n" +
							 "  } // messages to show\n" +
							 " } // processMessage_" + getTableName()
					);
				}


				// Shows the save button and marks the form dirty, or clears the mark. The button
				// is hidden again only when there are no attribute pages, because with pages it
				// stays visible.
				w.write( "\n" +
				         " // make save button visible/invisible\n" +
				         " function saveVisibility_" + getTableName() + "(bVisibility)\n" +
				         " {\n" +
				         "   if (bVisibility)\n" +
				         "   {\n" +
				         "     document.getElementById(\"" + getTableName() + "_save\").style.visibility = \"visible\";\n" +
				         "     document.getElementById(\"frm" + getTableName() + "\").formDirty.value = \"true\";\n" +
				         "   }\n" +
				         "   else\n" +
				         "   {" + ( vAttributePages.size() > 0 ? "" : "\n" +
				                    "     document.getElementById(\"" + getTableName() + "_save\").style.visibility = \"hidden\";" ) + "\n" +
				         "     document.getElementById(\"frm" + getTableName() + "\").formDirty.value = \"\";\n" +
						 "   }\n" +
						 " }"
				);

			w.write( "//]]></script>\n" );

			w.write( "</div>\n" ); // end of db_table_ div

			// The result set is null when no query ran, so only the statement is sure to need
			// closing.
			if ( queryResult != null )
			{
				queryResult.close();
			}
			statement.close();
		}
		catch (SQLException exception)
		{
			// The error carries the generated SELECT text so the failing SQL is visible.
			throw new ServletException( "SQL Error: (" + strSql + ") " + exception.toString() );
		}
		finally
		{
			// The connection is closed only when a connect string is set; one taken from a request
			// attribute without a connect string is left open. The cache is always cleared, so the
			// next use fetches a connection again.
			if ( cxnConnection != null && getConnect() != null )
			{
				try { cxnConnection.close(); } catch ( SQLException e ) { }
			}
			cxnConnection = null;
		}
	}


	public void handleForm(HttpServletRequest req)
		throws ServletException, IOException
	{
		// Without rowCount nothing is processed. A non-numeric rowCount throws
		// NumberFormatException out of this method.
		if ( req.getParameter( "rowCount" ) == null )
			return;

		int iNumRows = Integer.parseInt( req.getParameter( "rowCount" ) );
		// Scans rows 0 to rowCount inclusive, where 0 is the new-record row. Rows without a
		// formAction are skipped, and an empty or unknown action matches no branch.
		for ( int iRow = 0; iRow <= iNumRows; iRow++ )
		{
			String action = req.getParameter("formAction_" + iRow);
			if ( action == null )
				continue;

			String strSql = "";
			try
			{
				// Example: fields id (an id), name and qty give UPDATE t SET name = ?, qty = ?
				// WHERE id = ?, bound from row 3 as name_3, qty_3 and then id_3.
				if (action.equalsIgnoreCase("update"))
				{
					strSql = "UPDATE " + getTableName() + " SET " + updateFieldsList()
						+ " WHERE " + idFieldsList();

					if ( getDebug() )
						getWriter().write( "\n<!-- DbTable.handleForm() - SQL: " + strSql + " -->" );

					PreparedStatement statement = getConnection().prepareStatement( strSql );

					int i = 1;
					Enumeration fieldsEnum = fields.elements();
					while ( fieldsEnum.hasMoreElements() )
					{
						DbField field = (DbField)fieldsEnum.nextElement();

						if ( !field.getIsId() )
						{
							// A field's force value takes precedence over the posted name_row
							// value.
							Object theValue = field.evaluateForceValue( req );
							if ( theValue == null )
								theValue = req.getParameter( field.getName() + "_" + iRow );

							if ( getDebug() )
								getWriter().write( "\n<!-- DbTable.handleForm() - Parameter " + i + " ("
								        + field.getName() + "): " + theValue + " (" + field.getType() + ") -->" );

							field.setStatementParameter( statement, i++, theValue );
						}
					}

					// The id values are bound after all the SET values, which matches the order of
					// updateFieldsList followed by idFieldsList.
					fieldsEnum = idFields.elements();
					while ( fieldsEnum.hasMoreElements() )
					{
						DbField field = (DbField)fieldsEnum.nextElement();

						if ( getDebug() )
							getWriter().write( "\n<!-- DbTable.handleForm() - ID Parameter " + i + " ("
							        + field.getName() + "): " + req.getParameter( field.getName() + "_" + iRow ) + " ("
							        + field.getType() + ") -->" );

						field.setStatementParameter( statement, i++, req.getParameter( field.getName() + "_" + iRow ) );
					}

					statement.executeUpdate();

					// The paragraph id message_ plus the row number is what processMessage reads.
					getWriter().write( "<p class=\"db_message\" id=\"message_" + iRow + "\">" + localize( "Record saved." ) + "</p>" );
				}
				else if (action.equalsIgnoreCase("delete"))
				{
					// The check query is bound with the row's values of the deleteQueryFields in
					// ascending position, followed by its request-parameter values. If the first
					// row's first column is above zero, an error is written and the row is
					// skipped; the finally block still closes the statement and result set.
					if ( getDeleteQuery().length() != 0 )
					{
						PreparedStatement deleteQueryStm = null;
						ResultSet deleteQueryResult = null;
						try
						{
							deleteQueryStm = getConnection().prepareStatement( getDeleteQuery(),
								                                                 ResultSet.TYPE_SCROLL_INSENSITIVE,
								                                                 ResultSet.CONCUR_READ_ONLY );

							int i = 1;
							Iterator fieldsEnum = deleteQueryFields.values().iterator();
							while ( fieldsEnum.hasNext() )
							{
								DbField field = (DbField)fieldsEnum.next();

								if ( field.getSqlType() == Types.INTEGER )
								{
									// INTEGER fields are parsed with parseInt, so a missing or
									// non-numeric posted value throws NumberFormatException rather
									// than SQLException.
									deleteQueryStm.setInt( i++, Integer.parseInt ( req.getParameter( field.getName() + "_" + iRow ) ) );
								}
								else
								{
									deleteQueryStm.setObject( i++, req.getParameter( field.getName() + "_" + iRow ), field.getSqlType() );
								}
							}
							setParameters( deleteQueryStm, i, vDeleteQueryParameters );
							deleteQueryResult = deleteQueryStm.executeQuery();
							deleteQueryResult.next();
							if ( deleteQueryResult.getInt( 1 ) > 0 )
							{
								getWriter().write("<p class=\"db_error\" id=\"message_" + iRow + "\">" + getDeleteError() + "</p>" );
								continue;
							}
						}
						finally
						{
							if ( deleteQueryResult != null )
								try { deleteQueryResult.close(); } catch ( Exception e ) { /* do nothing */ }
							if ( deleteQueryStm != null )
								try { deleteQueryStm.close(); } catch ( Exception e ) { /* do nothing */ }
						}
					}
					if ( getDeleteAuxiliarySql().length() != 0 )
					{
						// The text is split at every ';', including any inside string literals,
						// and each piece runs as its own update before the main DELETE.
						StringTokenizer sqlCommands = new StringTokenizer( getDeleteAuxiliarySql(), ";" );
						while ( sqlCommands.hasMoreTokens() )
						{
							PreparedStatement deleteCommandStm = getConnection().prepareStatement( sqlCommands.nextToken() );

							int i = 1;
							Iterator fieldsEnum = deleteQueryFields.values().iterator();
							while ( fieldsEnum.hasNext() )
							{
								DbField field = (DbField)fieldsEnum.next();

								if ( field.getSqlType() == Types.INTEGER )
								{
									deleteCommandStm.setInt( i++, Integer.parseInt ( req.getParameter( field.getName() + "_" + iRow ) ) );
								}
								else if ( field.getSqlType() == Types.NUMERIC )
								{
									// NUMERIC values are bound as float, so they carry float
									// precision.
									deleteCommandStm.setFloat( i++, Float.parseFloat ( req.getParameter( field.getName() + "_" + iRow ) ) );
								}
								else
								{
									deleteCommandStm.setObject( i++, req.getParameter( field.getName() + "_" + iRow ), field.getSqlType() );
								}
							}

							deleteCommandStm.executeUpdate();
							deleteCommandStm.close();
						}
					}


					// The row is deleted by its id fields, joined with AND. INTEGER ids are parsed
					// as in the check query, and all other ids are bound with setObject using the
					// field's SQL type.
					strSql = "DELETE FROM " + getTableName()
							+ " WHERE " + idFieldsList();

					PreparedStatement statement = getConnection().prepareStatement(strSql);

					int i = 1;
					Enumeration fieldsEnum = idFields.elements();
					while ( fieldsEnum.hasMoreElements() )
					{
						DbField field = (DbField)fieldsEnum.nextElement();

						if ( field.getSqlType() == Types.INTEGER )
						{
							statement.setInt( i++, Integer.parseInt ( req.getParameter( field.getName() + "_" + iRow ) ) );
						}
						else
						{
							statement.setObject( i++, req.getParameter( field.getName() + "_" + iRow ), field.getSqlType() );
						}
					}
					statement.executeUpdate();

					String strJs;
					if ( getDeleteRedirect() == null )
					{
						// Without a redirect, the message paragraph lets processMessage hide the
						// deleted row.
						getWriter().write( "<p class=\"db_message\" id=\"message_" + iRow + "\">" + localize( "Record deleted." ) + "</p>" );
					}
					else
					{
						strJs = "<script type=\"text/javascript\">//<![CDATA[";
						strJs += " // delete redirect\n";
						strJs += " alert('" + localize( "Record deleted." ) + "');\n";
						// The redirect address is escaped for a JavaScript string before it is
						// written into document.location.
						strJs += " document.location='" + DbField.jsEscape( getDeleteRedirect() ) + "';\n";
						strJs += "//]]></script>\n";
						getWriter().write( strJs );
					}
				}
				else if (action.equalsIgnoreCase("insert"))
				{
					// check if already exists
					PreparedStatement uniqueCheckSql
						= getConnection().prepareStatement( "SELECT COUNT(*) FROM " + getTableName()
						                                      + " WHERE " + idFieldsList() );
					// Counts the id values bound into the COUNT(*) check; with none bound, the
					// check is skipped.
					int iUniqueCheckField = 0;

					// compile list of values, executing query to make pseudo-fields if necessary
					Vector insertValues = new Vector();
					// Builds one value per field in field order, so that the INSERT can pair
					// insertValues with fields.
					Enumeration fieldsEnum = fields.elements();
					while ( fieldsEnum.hasMoreElements() )
					{
						DbField field = (DbField)fieldsEnum.nextElement();
						// A field with a new-value query takes the first column of the query's
						// first row. That value is also saved in savedValues and as a request
						// attribute, so doGet's where lookup can select the record just created.
						if ( field.getNewValueQuery().length() > 0 )
						{
							PreparedStatement newValueSql
								= getConnection().prepareStatement( field.getNewValueQuery() );
							setParameters( newValueSql, 1, field.vNewValueQueryParameters );
							ResultSet newValueResult = newValueSql.executeQuery();
							newValueResult.next();
							Object obj = newValueResult.getObject( 1 );
							insertValues.addElement( obj );
							if ( field.getIsId() )
							{
								iUniqueCheckField++;
								field.setStatementParameter( uniqueCheckSql, iUniqueCheckField, obj );
							}
							// secret handling to make sure the new values flow onto next query
							String att = obj.toString();
							savedValues.setProperty( field.getName(), att );
							req.setAttribute( field.getName(), att );
							try { newValueResult.close(); } catch ( Exception e ) {}
							try { newValueSql.close(); } catch ( Exception e ) {}
						}
						else
						{
							// Otherwise the force value wins over the posted name_row value. Id
							// fields are also bound into the uniqueness check in field order.
							Object theValue = field.evaluateForceValue( req );
							if ( theValue == null )
							{
								theValue = req.getParameter( field.getName() + "_" + iRow );
								insertValues.addElement( theValue );
								if ( field.getIsId() )
								{
									iUniqueCheckField++;
									field.setStatementParameter( uniqueCheckSql, iUniqueCheckField, theValue );
								}
							}
							else
							{
								insertValues.addElement( theValue );
								if ( field.getIsId() )
								{
									iUniqueCheckField++;
									field.setStatementParameter( uniqueCheckSql, iUniqueCheckField, theValue );
								}
							}
						}
					} // foreach field

					// key constraint check if necessary
					if ( iUniqueCheckField > 0 )
					{
						// A count above zero means a row with these ids exists, so an insert error
						// is written and the row is skipped.
						ResultSet uniqueCheckResult = uniqueCheckSql.executeQuery();
						uniqueCheckResult.next();
						if ( uniqueCheckResult.getInt( 1 ) > 0 )
						{
							getWriter().write( "<p class=\"db_error\" id=\"message_" + iRow + "\">" + getInsertError() + "</p>" );
							try { uniqueCheckResult.close(); } catch ( Exception e ) {}
							try { uniqueCheckSql.close(); } catch ( Exception e ) {}
							continue;
						}
						try { uniqueCheckResult.close(); } catch ( Exception e ) {}
					}
					try { uniqueCheckSql.close(); } catch ( Exception e ) {}

					// finally create statement
					strSql = "INSERT INTO " + getTableName() + " (" + commaSeperatedFields()
					         + ") VALUES (" + commaSeperatedParameters() + ")";
					// One placeholder per field. Values are bound by walking fields and
					// insertValues together, which works because both were built in the same
					// order.
					PreparedStatement statement = getConnection().prepareStatement( strSql );

					int i = 1;
					fieldsEnum = fields.elements();
					Enumeration valuesEnum = insertValues.elements();
					while ( valuesEnum.hasMoreElements() )
					{
						DbField field = (DbField)fieldsEnum.nextElement();
						field.setStatementParameter( statement, i++, valuesEnum.nextElement() );
					}

					statement.executeUpdate();

					getWriter().write( "<p class=\"db_message\" id=\"message_" + iRow + "\">" + localize( "Record created." ) + "</p>" );
				}
			}
			catch (SQLException exception)
			{
				// Any SQL failure in this row becomes an error paragraph carrying the exception
				// text and the row number, and the loop goes on to the next row.
				getWriter().write( "<p class=\"db_error\" id=\"message_" + iRow + "\">" + exception.toString() + " " + iRow + "</p>" );
			}
		}
	}

	/**
	 * Joins the quoted field names with ", " in field order. It returns null when there are no
	 * fields.
	 */
	public String commaSeperatedFields()
	{
		String strFields = null;
		Enumeration fieldsEnum = fields.elements();
		while (fieldsEnum.hasMoreElements())
		{
			DbField field = (DbField)fieldsEnum.nextElement();
			if (strFields == null)
			{
				strFields = sOpenQuote + field.getName() + sCloseQuote;
			}
			else
			{
				strFields += ", " + quote( field.getName() );
			}
		}

		return strFields;
	}
	/**
	 * Adds one column per link. Example: the first link with enabled SQL "x > 0" and the second
	 * with none give ", (x > 0) AS enableLink0, 1 AS enableLink1".
	 */
	public String linksEnabledFields()
	{
		String sSelect = "";
		Enumeration linksEnum = links.elements();
		int iLink = 0;
		while ( linksEnum.hasMoreElements() )
		{
			// add to field list
			DbLink link = (DbLink)linksEnum.nextElement();
			sSelect += ", ";
			if ( link.getEnabledSql() != null && link.getEnabledSql().length() > 0 )
			{
				sSelect += "(" + link.getEnabledSql() + ")";
			}
			else
			{
				sSelect += "1";
			}
			sSelect += " AS enableLink" + iLink;

			iLink++;
		}

		return sSelect;
	}


	/**
	 * One ? per field, for example "?, ?, ?" for three fields; null when there are none.
	 */
	public String commaSeperatedParameters()
	{
		String strFields = null;
		Enumeration fieldsEnum = fields.elements();
		while (fieldsEnum.hasMoreElements())
		{
			fieldsEnum.nextElement();
			if (strFields == null)
			{
				strFields = "?";
			}
			else
			{
				strFields += ", ?";
			}
		}

		return strFields;
	}

	/**
	 * Lists the non-id fields as quoted name = ?. An empty result, when every field is an id,
	 * tells doGet there is nothing to save.
	 */
	public String updateFieldsList()
	{
		String strFields = "";
		Enumeration fieldsEnum = fields.elements();
		while ( fieldsEnum.hasMoreElements() )
		{
			DbField field = (DbField)fieldsEnum.nextElement();
			if ( ! field.getIsId() )
			{
				if ( strFields.length() == 0 )
				{
					strFields = quote( field.getName() ) + " = ?";
				}
				else
				{
					strFields += ", " + quote( field.getName()) + " = ?";
				}
			}
		}

		return strFields;
	}

	/**
	 * Joins the id fields with AND; the placeholder order is the idFields order, which the binding
	 * loops follow.
	 */
	public String idFieldsList()
	{
		String strFields = "";
		Enumeration fieldsEnum = idFields.elements();
		while ( fieldsEnum.hasMoreElements() )
		{
			DbField field = (DbField)fieldsEnum.nextElement();
			if ( strFields.length() == 0 )
			{
				strFields = quote( field.getName() ) + " = ?";
			}
			else
			{
				strFields += " AND " + quote( field.getName() ) + " = ?";
			}
		}

		return strFields;
	}

	/**
	 * The where fields come first, in ascending position, and then the where text. Example: fields
	 * owner and kind plus where text "x = ?" give " WHERE owner = ? AND kind = ? AND x = ?", the
	 * order in which doGet binds them.
	 */
	public String getWhereCondition()
	{
		String whereCondition = "";

		if ( whereFields.size() > 0 )
		{
			Iterator i = whereFields.values().iterator();

			while ( i.hasNext() )
			{
				if (whereCondition.length() == 0)
				{
					whereCondition = " WHERE ";
				}
				else
				{
					whereCondition += " AND ";
				}
				DbField field = (DbField)i.next();
				whereCondition += quote( field.getName() ) + " = ?";
			}
		}

		if ( getWhere().length() > 0 )
		{
			if (whereCondition.length() == 0)
			{
				whereCondition = " WHERE ";
			}
			else
			{
				whereCondition += " AND ";
			}
			whereCondition += getWhere();
		}

		return whereCondition;
	}

	/**
	 * Ordering uses orderFields in ascending position number, with no direction given, so each
	 * column takes the database's default direction.
	 */
	public String getOrder()
	{
		String orderBy = "";

		if ( orderFields.size() > 0 )
		{
			Iterator i = orderFields.values().iterator();

			while ( i.hasNext() )
			{
				if (orderBy.length() == 0)
				{
					orderBy = " ORDER BY ";
				}
				else
				{
					orderBy += ", ";
				}
				DbField field = (DbField)i.next();
				orderBy += quote( field.getName() );
			}
		}

		return orderBy;
	}

	/**
	 * With no parameter vector, every substituted value goes into the text as a literal.
	 */
	public String evaluate( String sText )
	{
		return evaluate( sText, null );
	}

	/**
	 * Replaces tokens {name} in text with the value of the request parameter, request attribute or session attribute name.
	 * With vParameters given, the text is SQL: a request parameter's value is added to vParameters and a ? stands
	 * for it, and for the quotes around it if it is written as '{name}'.
	 */
	public String evaluate( String sText, Vector vParameters )
	{
		// Without a pageContext the text is returned unchanged. Any exception, including a null
		// text, also returns the input as it was.
		try
		{
			String sResultText = "";

			if ( pageContext == null )
				return sText;

			HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

			// Splitting on "{" drops empty pieces. Example: "a{x}b{y" with x=1 and no y gives "a",
			// then "1b", then "{y" put back, so the result is "a1b{y".
			StringTokenizer startTokens = new StringTokenizer( sText, "{" );

			if ( startTokens.countTokens() > 0 )
			{
				if ( ! sText.startsWith( "{" ) )
					sResultText = startTokens.nextToken();

				for ( ; startTokens.hasMoreTokens(); )
				{
					// got to an open curly... ignore if it's not terminated
					String strThisStart = startTokens.nextToken();
					int closeMarker = strThisStart.indexOf( '}' );
					if ( closeMarker < 0 ) // if no '}' close tag
					{
						sResultText += "{" + strThisStart; // back we go
						continue;
					}

					// get stuff before close tag
					String strKey = strThisStart.substring( 0, closeMarker );
					// parameter, attribute or session attribute
					Object oValue = request.getParameter( strKey );
					// Keys are looked up as a request parameter, then a request attribute, then a
					// session attribute; getSession() creates a session when none exists.
					if ( oValue == null )
					{
						oValue = request.getAttribute( strKey );
						if ( oValue == null )
							oValue = request.getSession().getAttribute( strKey );
					}
					if ( oValue == null )
					{
						// not valid "field", put whole string back
						sResultText += "{" + strThisStart;
						continue;
					}

					// everything after tag goes to output
					String strTheRest = strThisStart.substring( closeMarker + 1 );
					// output
					if ( vParameters != null && request.getParameter( strKey ) != null )
						sResultText = appendParameter( sResultText, oValue, strTheRest, vParameters );
					else
						sResultText += oValue.toString() + strTheRest;
				}
			}
			else
			{
				sResultText = sText;
			}

			return sResultText;
		}
		catch ( Throwable t )
		{
			return sText;
		}
	}

	/**
	 * Appends a ? for oValue and then sRest to the SQL text sText, and adds oValue to vParameters;
	 * written '{name}', the ? stands for the quotes too.
	 */
	static String appendParameter( String sText, Object oValue, String sRest, Vector vParameters )
	{
		// Example: text "status = '", rest "'" gives "status = ?" with the quotes dropped. Text
		// ending "= " with rest " AND" gives "= ? AND". The quotes are removed only when both
		// sides have one.
		vParameters.add( oValue );
		if ( sText.endsWith( "'" ) && sRest.startsWith( "'" ) )
			return sText.substring( 0, sText.length() - 1 ) + "?" + sRest.substring( 1 );
		return sText + "?" + sRest;
	}

	/** Sets the statement's parameters from position iFirst on to the values, in order. */
	static void setParameters( PreparedStatement statement, int iFirst, Vector vValues ) throws SQLException
	{
		// Bound with setObject and no SQL type, so the driver infers the type from each value's
		// Java class.
		for ( Object oValue : vValues )
			statement.setObject( iFirst++, oValue );
	}

	public String localize( String s )
	{
		// The result is whatever getResources() gives for the key, so the key text itself is the
		// lookup name.
		return getResources().getProperty( s );
	}
	public String localize( String s, Object[] aArgs )
	{
		// The localized text is used as a MessageFormat pattern, so any single quotes in it are
		// treated as quoting characters and do not appear as written.
		MessageFormat fmt = new MessageFormat( localize( s ) );
		return fmt.format( aArgs );
	}
	public String localize( String s, int i )
	{
		// The int is boxed for MessageFormat, which formats numbers by locale; under comma
		// grouping page 1234 shows as "1,234".
		Object[] aArgs = { new Integer( i ) };
		return localize( s, aArgs );
	}

	public String quote( String sId )
	{
		// Example: with quote style "[]", quote("name") gives "[name]"; with no style, the name is
		// returned bare.
		return sOpenQuote + sId + sCloseQuote;
	}

}
