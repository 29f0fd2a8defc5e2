/*
 * Lays out child widgets in left-to-right lines. A line wraps when the next child would overflow
 * the flow's width, or when a line break is registered at that child's index. Children can then be
 * shifted to align them horizontally and vertically, chosen by bits of alignment. layout first
 * lays out every child, then places each one in coordinates local to this flow and records the
 * result in contentRect. paint clips each visible child to the flow and gives it absolute bounds
 * while it draws. laidOut stays false from reset until the next layout ends, and paint draws
 * nothing in that time.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextFlow extends Container
{	
	/**
	 * Child indices that must begin a new line, stored as Integer objects because Vector holds
	 * objects.
	 */
	private Vector lineBreaks = new Vector();
	public int alignment = 0;
    /**
     * Vertical advance per line in pixels; -1 means each line advances by the height of its
     * tallest child.
     */
    public int lineSpacing = -1;
    boolean breakPending = false;
    /**
     * Filled by layout: the content height and the vertical offset used for centering; its width
     * copies the flow's width.
     */
    public Rect contentRect = new Rect(0, 0, 0, 0);
    private int usedWidth = 0;
    private int usedHeight = 0;
    /**
     * Cleared at the start of layout and set again at its end; paint skips drawing while it is
     * false.
     */
    public boolean laidOut = true;
    private Rect savedBounds =null;
    /**
     * The same Rect is reused for every child during paint, so a child must not keep this
     * reference after paint returns.
     */
    private Rect clipBounds =  new Rect(0, 0, 0, 0);
    
	public final void invalidate()
	{
		layout();			
	}		
	
	/**
	 * Clears the children and line breaks; laidOut stays false, so nothing paints until layout
	 * runs again.
	 */
	public final void reset()
	{			
		breakPending = false;		
		this.children.removeAllElements();		
		this.lineBreaks.removeAllElements();
		this.contentRect.height = 0;
		this.laidOut = false;
	}	
	
	/**
	 * The child at this index starts a new line even if it would fit on the current one;
	 * duplicates do no harm because only membership is checked.
	 */
	public final void addLineBreak(int index) 
	{		
		this.lineBreaks.addElement(new Integer(index));		
	}	
	
	private boolean hasLineBreak( int index ) 
	{		
		for( int i=0; i < this.lineBreaks.size(); i++ ) 
		{			
			Integer lb = (Integer)lineBreaks.elementAt(i);			
			if( lb.intValue() == index ) 
			return true;			
		}		
		return false;		
	}	
	
	public final void layout() 
	{
		laidOut=false;
		
		usedWidth = 0;
		usedHeight = 0;
		int n = children.size();		
		// Children are laid out first so their sizes are final before they are placed.
		for( int i=0; i<n; i++ ) {						
			Widget widget = (Widget)children.elementAt(i);
			widget.layout();			
		}		
		int lineWidth=0;
		int verPos=0;
		int childCount = 0;
		Vector lineWidths = new Vector();
		Vector childCounts = new Vector();
		int verSize=0;
		int vWidth=0;
		
		// Bit 128: lines first wrap at the full screen width, then the width shrinks to the widest
		// line further down.
		if((this.alignment & 128) != 0) 
		{			
			this.bounds.width = (short)Viewport.screenWidth;	
		}
		
		short maxElementHeight=0;
	  
		for( int i=0; i<n; i++ ) 
		{			
			Widget widget = (Widget)children.elementAt(i);
			Rect bounds = widget.bounds;
			if( ((childCount>0) && ((lineWidth+bounds.width) > this.bounds.width))||(hasLineBreak(i)))
			{
				verPos+= ((lineSpacing == -1)?maxElementHeight:lineSpacing);				
				
				vWidth = vWidth>lineWidth?vWidth:lineWidth;
				lineWidths.addElement(new Integer(lineWidth));
				childCounts.addElement(new Integer(childCount));
				lineWidth = 0;
				childCount = 0;
				maxElementHeight=0;
			}			
			
			maxElementHeight = ((maxElementHeight>bounds.height)?maxElementHeight:bounds.height);
			bounds.x = (short)lineWidth;
			bounds.y = (short)verPos;
			lineWidth += bounds.width;
			childCount++;
		}		
		
		// Closes the last line; in the example verPos ends at 12 + 8 = 20, which becomes the
		// content height.
		verPos=verPos + ((lineSpacing == -1)?maxElementHeight:lineSpacing);
		vWidth = vWidth>lineWidth?vWidth:lineWidth;
		
		lineWidths.addElement(new Integer(lineWidth));
		childCounts.addElement(new Integer(childCount));
		
		if((this.alignment & 128) != 0) 
		{			
			this.bounds.width = (short)vWidth;
		}
		
		verSize = verPos;
		
		if(this.alignment != 0) 
		{			
			int i = 0;
			int lineCount = lineWidths.size();
			int checkNumber = ((Integer)childCounts.elementAt(0)).intValue();
			int checkWidth = ((Integer)lineWidths.elementAt(0)).intValue();
			int checkY = 0;
			int checkLineNumber = 0;
			int indexInLine = 0;
			
			short curMaxHeight=0;
			
			for( i=0; i<n; i++ ) {				
				Widget child = (Widget)children.elementAt(i);
				Rect rect1 = child.bounds;
				if( (checkY != rect1.y)||(hasLineBreak(i))) {					
					checkY = rect1.y;
					indexInLine = 0;
					checkLineNumber++;
					checkWidth = ((Integer)lineWidths.elementAt(checkLineNumber)).intValue();
					checkNumber = ((Integer)childCounts.elementAt(checkLineNumber)).intValue();
					
					curMaxHeight=0;
				}			
				
				curMaxHeight = curMaxHeight>rect1.height?curMaxHeight:rect1.height;
				
				// Bit 1 centers each line: a 70-wide line in a 100-wide flow shifts each of its
				// children right by 15.
				if ((this.alignment & 1)!=0)
					rect1.x += (this.bounds.width - checkWidth) / 2;
				else if ((this.alignment & 4)!=0)
				{
				if ((this.alignment & 0x14)!=0)
				{				    
					if(checkNumber > 1) 
					{
						// Spreads the spare width over the gaps. With a 70-wide line of 2 children
						// in width 100, the second child moves by 30 * 1 / 1 = 30, so it ends at
						// the right edge.
						rect1.x += (this.bounds.width - checkWidth) * indexInLine / (checkNumber - 1);
					}
					else 
					{
						// A single child on its line is centered instead.
						rect1.x += (this.bounds.width - checkWidth) / 2;
					}
				}
				else
				{
					rect1.x += ((this.bounds.width - checkWidth) * (indexInLine + 1) / (checkNumber + 2));
				}					
				}
				else if ((this.alignment & 0x200)!=0)
				{
					// Bit 0x200 right-aligns the line.
					rect1.x += (this.bounds.width - checkWidth);
				}		
				
				if ((this.alignment & 2)!=0)
				{
					// Bit 2 centers the whole block vertically, but only when the block is shorter
					// than the flow.
					int differ = (this.bounds.height - verSize) / 2;
					
					if (differ > 0) 
					{
						rect1.y += differ;
					}							
				}
				else if ((this.alignment & 8)!=0)
				{
				if ((this.alignment & 0x28)!=0)
				{
					if(lineCount > 1) {
						rect1.y += (this.bounds.height - verSize) * checkLineNumber / (lineCount - 1);
					}
				}	
				else
				{
					rect1.y += (this.bounds.height - verSize) / 2;
				}
				}
			
			// Centers a shorter child within its line. With fixed spacing it centers against that
			// spacing; otherwise it centers against the tallest child met so far on the same line.
			if (lineSpacing != -1 && lineSpacing>rect1.height)
				rect1.y+= (lineSpacing-rect1.height)>>1;
			
			if (lineSpacing == -1 && curMaxHeight > rect1.height)
				rect1.y+= (curMaxHeight-rect1.height)>>1;
			
				indexInLine++;
				
			}		
			
		}
		
		this.contentRect.x = 0;
		// Mirrors the bit-2 vertical offset, clamped to zero when the content is taller than the
		// flow.
		this.contentRect.y = (short)(((alignment & 2)!=0) ? (this.bounds.height - verSize) / 2 : 0);

		this.contentRect.y = (0>this.contentRect.y?0:this.contentRect.y);
		this.contentRect.width = (this.bounds.width);
		this.contentRect.height =  (short)(verSize);
		
		// Bit 0x100 shrinks the flow's height to fit its content.
		if ((this.alignment & 0x100)!=0)
			this.bounds.height=this.contentRect.height;
		
		laidOut=true;
	}
	
	public final void paint( Graphics g )
	{
		if (!laidOut) return;
		
		Viewport.pushClip(bounds);
		
		for( int i=0; i<children.size(); i++ ) 
		{			
			Widget w = (Widget)children.elementAt(i);
			
			// only children that overlap the visible area are painted
			if (((0+bounds.width)>(w.bounds.x))&&(((w.bounds.x+w.bounds.width))>+0)&&
			    ((0+bounds.height)>(w.bounds.y))&&(((w.bounds.y+w.bounds.height))>+0))
			{					
				if (!laidOut) break;
				
				// A child's own bounds are local to this flow. They are restored after painting,
				// so the next layout and paint still see local positions.
				savedBounds = w.bounds;
				
				// Adds this flow's origin to get screen coordinates, then cuts width and height at
				// the flow's right and bottom edges. Example: flow x 10, width 100 and child x 80,
				// width 40 give clip x 90, width 20.
				clipBounds.x = (short)(bounds.x+w.bounds.x);
				clipBounds.y = (short)(bounds.y+w.bounds.y);
				
				clipBounds.width = (short)(((clipBounds.x+w.bounds.width<bounds.x+bounds.width)?(clipBounds.x+w.bounds.width):(bounds.x+bounds.width))-clipBounds.x);
				clipBounds.height = (short)(((clipBounds.y+w.bounds.height<bounds.y+bounds.height)?(clipBounds.y+w.bounds.height):(bounds.y+bounds.height))-clipBounds.y);
				
				w.bounds = clipBounds;
				w.paint(g);			
				
				
				w.bounds = savedBounds;
			}
		}
		
		Viewport.popClip();
	}	
	public final void update() 
	{		
		for( int i=0; i<children.size(); i++ ) {			
			Widget w = (Widget)children.elementAt(i);
			// Each child's refreshChildren call sits between shiftBy and unshiftBy, both given
			// this flow's bounds.
			w.bounds.shiftBy(bounds);
			w.refreshChildren();
			w.bounds.unshiftBy(bounds);
		}
	}	
}
