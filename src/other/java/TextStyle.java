/*
 * Maps mode 0 to the toolkit's small font and mode 1 to its large font for height, width and
 * drawing. Any other mode yields zero height and width and draws nothing. The name argument is not
 * stored.
 */
import javax.microedition.lcdui.Graphics;

public final class TextStyle
{
	public int mode;
	public TextStyle(String name,int mode)
	{	
		this.mode = mode;
	}
	public final short getHeight()
	{
		short result = 0;
		if(this.mode == 0)
		{
			result =(short)Engine.toolkit.smallHeight;
		}
		else if(this.mode == 1)
		{
			result = (short)Engine.toolkit.largeHeight;
		}
		
		return result;
	}
	public final short measureWidth(String text)
	{
		short result = 0;
				
		if(this.mode == 0)
		{
			result =(short) Engine.toolkit.measureText(text,0,false);
		}
		else if(this.mode == 1)
		{
			result = (short)Engine.toolkit.measureText(text,0,true);
		}
		
		return result;
	}		
	public final void drawText(Graphics g,String text,int x,int y)
	{
		if(this.mode == 0)
		{
			Engine.toolkit.drawText(g,text,x,y,0,12,0,0);
		}
		else if(this.mode == 1)
		{
			Engine.toolkit.drawText(g,text,x,y,0,0,0,0);
		}		
	
	}
	
}
