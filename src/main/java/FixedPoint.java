/*
 * Provides 16.16 fixed-point arithmetic on ints: multiplication, truncation, clamped
 * interpolation, table-driven sine and cosine, square roots, and decimal string conversion. Most
 * methods build on mul and the FP_ constants; sin and cos read tables that loadTables fills from
 * the MATH resource, so it must run before either is called.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class FixedPoint {

	// fixed-point product; rounds toward zero when a and b differ in sign
	public static final int mul(int a, int b) {
		// Negating the negative operand before the 64-bit shift truncates toward zero: -1 raw unit
		// times 0.5 (32768) gives -((1 * 32768) >> 16) = 0, where a plain arithmetic shift would
		// give -1. The long cast keeps the product from overflowing before the shift.
		return ((a ^ b) & 0x80000000) != 0 ? -(int) ((long) -a * b >> FP_SHIFT)
				: (int) ((long) a * b >> FP_SHIFT);
	}

	// integer part, truncated toward zero
	public static final int wholePart(int value) {
		// -1.5 (-98304) gives -(98304 >> 16) = -1, where a plain shift would give -2.
		return value < 0 ? -(-value >> FP_SHIFT) : value >> FP_SHIFT;
	}

	public static final int lerp(int t, int a, int b) {
		// Clamping t to [0, 1.0] keeps the result between a and b; t = 0.5 with a = 0 and b = 2.0
		// gives 1.0.
		if (t < 0) {
			t = 0;
		} else if (t > FP_ONE) {
			t = FP_ONE;
		}
		return a + mul((b - a), t);
	}

	public static final int sin(int angle) {
		if (angle < 0) {
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The whole part masked to 0..255 picks an entry and the fraction blends linearly toward
		// the next, so angles wrap every 256.0 and sinTable needs at least 257 entries.
		int index = angle >> FP_SHIFT & 0xff;
		int frac = angle & FP_MASK;
		return mul(sinTable[index], FP_ONE - frac) + mul(sinTable[index + 1], frac);
	}

	public static final int cos(int angle) {
		int index = 0;
		int phase = 0;
		boolean invert = false;
		if (angle < 0) {
			angle = -angle;
			invert = true;
		}
		// Below 0.75 the angle is scaled by about 85.33: 0.5 gives a phase near 42.67, blending
		// entries 42 and 43 with fraction 0.67.
		if (angle < 49152) {
			phase = (int) ((long) angle * angleScale >> FP_SHIFT);
		} else {
			// inputs from 0.75 up use the finer second part of the table
			phase = (angle - 49152) * 768;
			// 0.875 gives (57344 - 49152) * 768 = 96.0, so the index is 65 + 96 = 161.
			index = 65;
		}
		int val;
		// Reached from an input of 1.0 upward, since (65536 - 49152) * 768 = 192.0.
		if (phase >= 12582912) {
			val = 4194304;
		} else {
			index += wholePart(phase);
			int frac = phase & FP_MASK;
			val = mul(cosTable[index], FP_ONE - frac) + mul(cosTable[index + 1], frac);
		}
		if (invert) {
			return -val;
		} else {
			return val;
		}
	}

	public static final int sqrt(int value) {
		// Bit starts at max(value, 1.0) and halves down to zero; result gains bit whenever bit *
		// (2 * result + bit), the growth of result squared, still fits in remainder, so result
		// grows toward the root from below.
		int bit = value > FP_ONE ? value : FP_ONE;
		int remainder = value;
		int result = 0;
		do {
			long product;
			if ((product = (long) bit * ((result << 1) + bit) >> FP_SHIFT) <= remainder) {
				remainder = (int) (remainder - product);
				result += bit;
			}
		} while ((bit >>= 1) != 0);
		return result;
	}

	public static final int sqrtLong(long value) {
		long bit = value > FP_ONE ? value : FP_ONE;
		long remainder = value;
		long result = 0;
		do {
			long product;
			if ((product = (bit * ((result << 1) + bit)) >> FP_SHIFT) <= remainder) {
				remainder -= product;
				result += bit;
			}
		} while ((bit >>= 1) != 0);
		return (int) result;
	}

	public static final String toDecimalString(int value) {
		boolean negative;
		if (negative = value < 0) {
			value = -value;
		}
		// Five fractional digits, zero-padded: 1.5 gives 32768 * 100000 / 65536 = 50000, printed
		// as 1.50000.
		long fraction = ((long) (value & FP_MASK)) * 100000 / FP_ONE;
		String leadingZeros = "";
		if (fraction < 10) {
			leadingZeros = "0000";
		} else if (fraction < 100) {
			leadingZeros = "000";
		} else if (fraction < 1000) {
			leadingZeros = "00";
		} else if (fraction < 10000) {
			leadingZeros = "0";
		}
		return (negative ? "-" : "") + (value >> FP_SHIFT) + "." + leadingZeros + fraction;
	}

	public static final int parse(String input) {
		// All digits accumulate into result regardless of the point; decimalPlaces becomes 1 at
		// the point and gains a factor of 10 per later digit, ending as 10 to the number of
		// fractional digits. Other characters are skipped.
		long result = 0;
		int decimalPlaces = 0;
		boolean isNegative = false;
		for (int i = 0; i < input.length(); i++) {
			char cur = input.charAt(i);
			if (cur == '.') {
				if (decimalPlaces != 0) {
					String pState = "\n\n*******************************************************\n"
							+ "FixedPoint.stringToFP() - "
							+ input
							+ " BAD NUMBER FORMAT: found 2+ decimal points"
							+ "\n*******************************************************\n\n";
				}
				decimalPlaces = 1;
			} else if (cur == '-') {
				if (isNegative || result != 0) {
					String pState = "\n\n*******************************************************\n"
							+ "FixedPoint.stringToFP() - "
							+ input
							+ " BAD NUMBER FORMAT: found 2+ minus signs or minus sign not at start of number"
							+ "\n*******************************************************\n\n";
				}
				isNegative = true;
			} else if (cur >= '0' && cur <= '9') {
				result *= 10;
				decimalPlaces *= 10;
				result += (cur - '0');
			}
		}
		if (isNegative) {
			result = -result;
		}
		// "0.7" gives (7 << 16) / 10 = 45875; with no point, "3" is simply shifted to 196608.
		if (decimalPlaces > 1) {
			return (int) (((long) (int) result << FP_SHIFT) / decimalPlaces);
		} else if ((int) result < 0) {
			return -((int) -result << FP_SHIFT);
		} else {
			return (int) result << FP_SHIFT;
		}
	}

	public static int bitCount(int i) {
		// Counts bits per 2-bit, then 4-bit, then 8-bit field; the multiply sums the four byte
		// counts into the top byte, so 0b1011 gives 3.
		i = i - ((i >> 1) & 0x55555555);
		i = (i & 0x33333333) + ((i >> 2) & 0x33333333);
		i = ((i + (i >> 4)) & 0x0f0f0f0f);
		return (i * 0x01010101) >> 24;
	}

	public static final void loadTables() {
		SoundData file;
		if ((file = Game.instance.loadData("MATH")) == null) {
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Big-endian layout, as DataInputStream reads it: a short count and that many ints for
		// sinTable, then two shorts whose sum sizes cosTable, then that many ints.
		byte[] data = file.data;
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data, 0, file.length);
		DataInputStream dataStream = new DataInputStream(byteStream);
		try {
			short sinEntries;
			sinTable = new int[sinEntries = dataStream.readShort()];
			for (int i = 0; i < sinEntries; i++) {
				sinTable[i] = dataStream.readInt();
			}
			short cosSlotA, cosSlotB;
			cosSlotA = dataStream.readShort();
			cosSlotB = dataStream.readShort();
			cosTable = new int[cosSlotA + cosSlotB];
			for (int i = 0; i < cosSlotA + cosSlotB; i++) {
				cosTable[i] = dataStream.readInt();
			}
		} catch (Exception e) {
			return;
		}
	}

	// lookup table for sin(), loaded from the MATH resource
	private static int[] sinTable = null;
	// lookup table for cos(), loaded from the MATH resource
	private static int[] cosTable = null;

	// scales inputs below 0.75 to positions in cosTable
	private static final int angleScale = FixedPoint.parse("85.33333");

	// useful constants
	public static final int FP_SHIFT = 16;
	public static final int FP_ONE = 1 << FP_SHIFT;
	public static final int FP_MASK = FP_ONE - 1;

}
