package nz.net.quanolin.htmlui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Strip tags from a body.
 * The body is processed line by line, so tags spanning several lines are not removed.
 * It does not change whitespace structure - other than erasing tags.
 * <p>
 * So <code>This is &lt;b&gt;ACE&lt;/b&gt;</code>
 * &hellip; becomes <code>This is ACE</code>
 */
public class StripTags extends BodyTagSupport
{
	private static final long serialVersionUID = 1L;

	@Override
    public int doAfterBody() throws JspException
    {
        try
        {
        	JspWriter        oOut  = getBodyContent().getEnclosingWriter();
            Reader         bodyR = getBodyContent().getReader();
            BufferedReader bodyB = new BufferedReader(bodyR);
            String line;
            for (line=bodyB.readLine(); line!=null; line=bodyB.readLine())
            {
            	// Each line is written with the writer's line separator, so line ends may change
            	// but the number of lines does not.
            	oOut.println(StripTags(line));
            }
                
           return SKIP_BODY; // this body is already rendered
            
        } catch (IOException e)
          {
            throw new JspException(e);
          }
    }

	static public String StripTags(String in)
	{
		// Removes any < ... > run within one line. A lone < stays, so "a < b" is unchanged, while
		// "x <b>y" becomes "x y".
		return in.replaceAll("<[^>]+>","");
	}
}
