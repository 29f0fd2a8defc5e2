/**
 * Static helpers for two-element 16.16 fixed-point vectors: formatVector writes "[x,y]" from each
 * part's decimal string, and normalize writes the unit vector into result and returns the fixed
 * length, zeroing both below a squared length of 0.25; (3.0,4.0) gives about (39321,52428) and
 * returns 327680.
 */
public final class FixedVector {
	public static final String formatVector(int[] vector) {
		return new StringBuffer().append("[").append(FixedPoint.toDecimalString(vector[0])).append(",").append(FixedPoint.toDecimalString(vector[1])).append("]").toString();
	}

	public static final int normalize(int[] result, int[] vector) {
		long x = vector[0];
		long y = vector[1];
		long lengthSq = (x * x >> 16) + (y * y >> 16);
		float length;
		if (lengthSq >> 14 == 0L) {
			result[0] = result[1] = 0;
			return 0;
		}
		if ((length = (float) Math.sqrt(lengthSq * 1.5258789e-05f)) < 1.0e-7) {
			result[0] = result[1] = 0;
			return 0;
		}
		float inverse = 1.0f / length;
		int fixedLength = (int) length << 16 | (int) ((length - (int) length) * 65536.0f);
		long fixedInverse = (int) inverse << 16 | (int) ((inverse - (int) inverse) * 65536.0f);
		result[0] = (int) (x * fixedInverse >> 16);
		result[1] = (int) (y * fixedInverse >> 16);
		return fixedLength;
	}
}
