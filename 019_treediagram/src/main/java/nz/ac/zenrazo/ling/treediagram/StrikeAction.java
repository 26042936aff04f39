/*
 * Editor action named "strike" that adds the HTML S tag to the selected text in the styled editor
 * firing the event, keeping the text's existing attributes instead of replacing them.
 */
package nz.ac.zenrazo.ling.treediagram;

import java.awt.event.ActionEvent;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTML;

public class StrikeAction extends StyledEditorKit.StyledTextAction{
	private static final long serialVersionUID = 0L;

	public StrikeAction(){
		super("strike");
	}
	public void actionPerformed(ActionEvent e){
		SimpleAttributeSet strike = new SimpleAttributeSet();
		strike.addAttribute(HTML.Tag.S, HTML.Tag.S);
		setCharacterAttributes(getEditor(e), strike, false);
	}
}
