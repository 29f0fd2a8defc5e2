/*
 * Holds a sound resource's bytes with a read cursor for little-endian integers and encoded
 * strings. Bytes come from the resource /name.vth starting at offset, and any open or read failure
 * is swallowed, so data may be left null.
 */
import java.io.InputStream;

public final class SoundData {
    public byte[] data;
    int position;
    int length;

    protected SoundData(SoundData source) {
        this.length = source.length;
        // The byte array is shared with source, not copied; only the cursor starts fresh.
        this.data = source.data;
        this.position = 0;
    }

    protected SoundData(String name, int offset, int size) {
        this.position = 0;
        this.length = size;

        try {
            InputStream in;
            (in = this.getClass().getResourceAsStream("/" + name + ".vth")).skip(offset);
            if(size == 0) {
                // 24-bit little-endian length prefix
                int low = in.read() & 255;
                int mid = in.read() & 255;
                size = in.read() & 255;
                // Bytes 0x10, 0x02, 0x00 give 16 + 512 = 528.
                this.length = low | mid << 8 | size << 16;
            }

            this.data = new byte[this.length];

            for(int index = 0; index < this.length; ++index) {
                this.data[index] = (byte)in.read();
            }

            in.close();
        } catch (Exception e) {
            ;
        }
    }

    public final byte readByte() {
        return this.data[this.position++];
    }

    public final int readInt() {
        int b0 = this.data[this.position++] & 255;
        int b1 = this.data[this.position++] & 255;
        int b2 = this.data[this.position++] & 255;
        int b3 = this.data[this.position++] & 255;
        // Bytes 01 00 00 00 read as 1, and the cursor moves by four.
        return (b3 << 24 | b2 << 16 | b1 << 8 | b0);
    }

    public final String readString() {
        String result = "";

        int value;
        do {
            if((value = this.data[this.position++] & 255) != 0) {
                // Each non-zero byte b becomes char 255 - b, so 190 becomes 65; a zero byte ends
                // the string and is consumed.
                value = (char)(255 - (value & 255));
                result = result + (char)value;
            }
        } while(value != 0);

        return result;
    }
}
