import java.util.Vector;

public final class ResourceRegistry {

	/**
	 * Paths and sizes are appended as a pair, so their indices stay matched. Duplicates are not
	 * checked.
	 */
	public static void register(String name, Sizes size) {
		names.addElement(name);
		sizes.addElement(size);
	}

	// registered resource paths
	private static Vector names = new Vector();

	// size of each registered resource, at the same index as its path in names
	private static Vector sizes = new Vector();
}
