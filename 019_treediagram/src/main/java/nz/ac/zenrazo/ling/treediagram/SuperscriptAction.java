/*
 * Editor action named "sup" that adds the HTML SUP tag to the selection in the event's styled
 * editor, merging it with the character attributes the text already has.
 */
package nz.ac.zenrazo.ling.treediagram;

import java.awt.event.ActionEvent;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTML;

public class SuperscriptAction extends StyledEditorKit.StyledTextAction{
	private static final long serialVersionUID = 0L;

	public SuperscriptAction(){
		super("sup");
	}
	public void actionPerformed(ActionEvent e){
		SimpleAttributeSet superscript = new SimpleAttributeSet();
		superscript.addAttribute(HTML.Tag.SUP, HTML.Tag.SUP);
		setCharacterAttributes(getEditor(e), superscript, false);
	}
}
