/*
 * Splits text into upper-cased word labels held in a TextFlow that wraps at screen width and
 * centers its lines, then sizes the box to the flow's content. measure copies the box's bounds
 * into the flow, lays it out and reads contentRect back. paint moves the flow to the box's
 * position before drawing it.
 */
import javax.microedition.lcdui.Graphics;

public final class TextBox extends Widget
{
	private TextFlow layout = new TextFlow();
	private boolean visible = true;

	
	public TextBox(int alignment,TextStyle font,String text)
	{
		// 129 sets TextFlow bit 128 (width taken from the screen) and bit 1 (each line centered).
		layout.alignment = 129;
		
		layout.lineSpacing = font.getHeight();
		
		layout.laidOut = false;
		
		int position=0,spacepos,breakpos;
		while (position<text.length()) 
		{
			if (layout.dirty)
			{
				layout.addLineBreak(layout.children.size());
				layout.dirty = false;
			}

			int temppos = position;
			spacepos = (int)( text.indexOf(' ', temppos)+1 );
			breakpos = (int)( text.indexOf('\n', temppos)+1 );

			text = text.toUpperCase();
			
			// Each word keeps its trailing space or newline. Example: "hi there\nbye" yields "HI
			// ", "THERE\n" and "BYE", with a line break before the third label.
			if( spacepos>0 && ( spacepos<breakpos || breakpos==0) ) 
			{				
				position = spacepos;
			}
			else if( breakpos>0 ) 
			{			
				position = breakpos;
				
				layout.dirty = true;				
			}
			else 
			{	
				position = text.length();					
			}			
			String wrd = text.substring(temppos,position);
			TextLabel label = new TextLabel(font,wrd);	
			
			layout.children.addElement(label);
			
			if (layout.dirty)
			{
				// The break is registered at the index of the next child.
				layout.addLineBreak(layout.children.size());
				layout.dirty = false;
			}
		}
	}
	
	public final void measure()
	{
		layout.bounds.x =bounds.x;
		layout.bounds.y = bounds.y;
		layout.bounds.width = bounds.width;
		layout.bounds.height = bounds.height;
		layout.layout();
		bounds.width = layout.contentRect.width;
		bounds.height=layout.contentRect.height;	
	}
	public final void paint(Graphics g)
	{		
		if (this.visible)
		{			
			layout.bounds.x =bounds.x;
			layout.bounds.y = bounds.y;
			layout.paint(g);
		}		
	}
}
