/**
 * Wraps a measured TextBox built with alignment 129, placed so the box's center lies at (posx,
 * posy). When centered is true it uses those coordinates directly; otherwise they are offset by
 * the viewport's scroll. scale starts at 3 << 16, one unit above baseScale.
 */
final class SpeechBubble 
{
	public TextBox content;
	public int slotIndex;
	public int posX,posY,focusIndex;
	private int baseScale = 2 << 16;
	public int scale = baseScale + (1<<16);
	public boolean centered;
	public SpeechBubble(TextStyle font,String text,int slotIndex,int posx,int posy,boolean centered,int focusIndex)
	{
		this.content = new TextBox(129,font,text);
		content.measure();
		this.posX = posx;
		this.posY = posy;
		this.centered = centered;
		this.focusIndex = focusIndex;
		
		if (this.centered)
		{
			content.bounds.x = (short)(posx-content.bounds.width/2);
			content.bounds.y = (short)(posy-content.bounds.height/2);
		}
		else
		{
			content.bounds.x = (short)(GameScreen.viewport.offsetX+posx-content.bounds.width/2);
			content.bounds.y = (short)(GameScreen.viewport.offsetY+posy-content.bounds.height/2);
		}
	}
}
