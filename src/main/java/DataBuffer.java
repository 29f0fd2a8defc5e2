/*
 * Reads a byte resource into memory and then walks it with a cursor, decoding single bytes, 32-bit
 * little-endian integers and zero-terminated inverted strings. Each read advances position, and
 * the copy constructor shares the same array with a fresh cursor at zero.
 */
import java.io.InputStream;

public final class DataBuffer {
  int     position;
  int     length;
  public byte[]  data;

  protected DataBuffer(DataBuffer dataBuffer) {
    length   = dataBuffer.length;
    data     = dataBuffer.data;
    position = 0;
  }

  // A size of 0 means the length is read from the resource as a 24-bit little-endian value
  protected DataBuffer(String fileName, int offset, int size) {
    position = 0;
    length = size;
    try {
      InputStream stream = getClass().getResourceAsStream("/" + fileName + ".vth");
      stream.skip(offset);
      if (size == 0) {
        int byte0 = stream.read() & 0xff;
        int byte1 = stream.read() & 0xff;
        int byte2 = stream.read() & 0xff;
        // For example, the bytes 0x10, 0x02, 0x00 give 0x10 | 0x200 = 528 bytes to read.
        length = byte0 | byte1 << 8 | byte2 << 16;
      }

      data = new byte[length];

      for (int i = 0; i < length; i++) {
        data[i] = (byte) stream.read();
      }

      stream.close();
    } catch (Exception exception) {
      return;
    }
  }

  public final byte readByte() {
    return data[position++];
  }

  public final int readInt() {
    // Java evaluates the operands left to right, so the first byte becomes the lowest; the bytes
    // 01 00 00 00 give 1, and position moves on by four.
    return (data[position++] & 0xff) | (data[position++] & 0xff) << 8 | (data[position++] & 0xff) << 16 | (data[position++] & 0xff) << 24;
  }

  // Zero-terminated string whose characters are stored inverted (255 - c)
  public final String readString() {
    String string = "";
    int i = 0;

    do {
      if ((i = data[position++] & 0xff) != 0) {
        // XOR with 0xff restores the character; a stored 0xBE becomes 0x41.
        i = (char) ((i ^ 0xff) & 0xff);
        string = string + (char) i;
      }
    } while (i != 0);

    return string;
  }
}
