import javax.microedition.lcdui.Graphics;

/**
 * base component with empty update and a draw that only reports misuse.
 */
public class Component extends Widget {

	private int flags = 0;
	private SpriteSheet imageSequence;
    
    public Component() {
    }

	public Component(int flags) {
		
		imageSequence = null;
		// The flags argument is ignored and flags always stays 0.
		this.flags = 0;
    }

	public void update() {
    }

	/**
	 * Subclasses must override this. The base version only prints a stack trace and draws nothing.
	 */
	public void draw(Graphics g) {

        try {
		    throw new Exception();
        }
        catch (Exception e){
           e.printStackTrace();
        }
	}

}
