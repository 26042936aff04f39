/*
 * Swing border that reserves two pixels at the top and draws a line there, inset five pixels from
 * each side, leaving the other edges empty.
 */
package nz.ac.zenrazo.ling.treediagram;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

public class TopBarBorder extends AbstractBorder {
	private static final long serialVersionUID = 0L;

	@Override
	public Insets getBorderInsets(Component component){
		return new Insets(2,0,0,0);
	}
	
	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, 
		int width, int height){
		g.drawLine(x+5,y+1,x+width-5,y+1);
	}
}
