/**
 * Normalizes a 16.16 fixed-point 2D vector into out and returns its length in 16.16, using float
 * only for the square root and inverse; describe prints a vector as two decimals.
 */
public final class FixedMath
{
    public static final String describe(int[] value) {
        return new StringBuffer().append("[" ).append(FixedPoint.toDecimalString(value[0])).append( "," ).append(FixedPoint.toDecimalString(value[1])).append("]").toString();
    }

    public static final int normalize(int[] out, int[] v) {

        long x = v[0];
        long y = v[1];
        long lengthSquared = (x * x >> 16) + (y * y >> 16);

        float inverseLength = 0;
        // A squared length below 0.25 (16384), that is a length under 0.5, counts as zero and
        // yields a zero vector.
        if (lengthSquared >> 14 == 0L) {

            out[0] = out[1] = 0;
            return 0;

        } else {

            float length = (float)Math.sqrt(lengthSquared * 1.5258789e-05F);

            if (length < 0.0000001) {
                out[0] = out[1] = 0;
                return 0;
            }
            // For (3.0, 4.0) the squared length is 25.0, the inverse 0.2 becomes 13107, out is
            // about (0.6, 0.8) and 5.0 (327680) is returned.
            inverseLength = 1 / length;
            int fLength = ((int)length << 16) | (int)((length - (int)length) * 65536.0F);
            long fInverseLength = ((int)inverseLength << 16) | (int)((inverseLength - (int)inverseLength) * 65536.0F);

            out[0] = (int)(x * fInverseLength >> 16);
            out[1] = (int)(y * fInverseLength >> 16);

            return fLength;
        }
    }
}
