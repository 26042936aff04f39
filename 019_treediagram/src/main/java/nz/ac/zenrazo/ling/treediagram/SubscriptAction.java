/*
 * Editor action named "sub" that adds the HTML SUB tag to the selection in the event's styled
 * editor, keeping whatever character attributes the text already has.
 */
package nz.ac.zenrazo.ling.treediagram;

import java.awt.event.ActionEvent;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTML;

public class SubscriptAction extends StyledEditorKit.StyledTextAction{
	private static final long serialVersionUID = 0L;

	public SubscriptAction(){
		super("sub");
	}
	public void actionPerformed(ActionEvent e){
		SimpleAttributeSet subscript = new SimpleAttributeSet();
		subscript.addAttribute(HTML.Tag.SUB, HTML.Tag.SUB);
		setCharacterAttributes(getEditor(e), subscript, false);
	}
}
