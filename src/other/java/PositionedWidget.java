/**
 * Holds a text block built as WrappedText with 129 and the given font, plus slot, position,
 * z-order and a flag. Its bounds are centred on (x, y), shifted by the tile map's map offset
 * unless centered is true, and maxScale starts at 0x30000.
 */
final class PositionedWidget {
	public WrappedText content;
	public int slot;
	public int posX;
	public int posY;
	public int zOrder;
	private int defaultScale = 0x20000;
	public int maxScale = defaultScale + 0x10000;
	public boolean centered;

	public PositionedWidget(FontWrapper font, String text, int slot, int x, int y, boolean centered, int zOrder) {
		content = new WrappedText(129, font, text);
		content.updateBounds();
		this.slot = slot;
		this.posX = x;
		this.posY = y;
		this.centered = centered;
		this.zOrder = zOrder;
		if (this.centered) {
			content.bounds.x = (short) (x - content.bounds.width / 2);
			content.bounds.y = (short) (y - content.bounds.height / 2);
		} else {
			content.bounds.x = (short) (World.tileMap.mapOffsetX + x - content.bounds.width / 2);
			content.bounds.y = (short) (World.tileMap.mapOffsetY + y - content.bounds.height / 2);
		}
	}
}
