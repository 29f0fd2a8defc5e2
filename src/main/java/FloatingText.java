/**
 * a text label placed either at fixed screen coordinates or relative
 * to the camera.
 */
final class FloatingText {

	private int baseLifetime = 0x20000;

	public TextWidget view;

	public int age;
	public int x;
	public int y;
	public int kind;
	public boolean fixed;
	/**
	 * Starts at baseLifetime plus one, which is 0x30000 (3.0 in 16.16).
	 */
	public int lifetime = baseLifetime + 0x10000;

	public FloatingText(FontStyle font, String text, int color, int x, int y, boolean fixed, int kind) {
		
		view = new TextWidget(129, font, text);
		// Update must run before the positions below, because it sets bounds.width and
		// bounds.height.
		view.update();
		this.x = x;
		this.y = y;

		this.fixed = fixed;
		this.kind = kind;

		if (this.fixed) {
			view.bounds.x = (short)(x - (view.bounds.width / 2 ));
			view.bounds.y = (short)(y - (view.bounds.height / 2));
		} else {
			// When not fixed, x and y are offsets from the camera, yet the label is still
			// centred on that point. The result is cut to a short.
			view.bounds.x = (short)((GameplayScreen.world.mapOffsetX + x) - (view.bounds.width / 2));
			view.bounds.y = (short)((GameplayScreen.world.mapOffsetY + y) - (view.bounds.height / 2));
		}

	}

}
