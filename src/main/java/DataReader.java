import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class DataReader {
    private DataInputStream input;
    private static int formatVersion = 2;
    private static boolean verbose = false;

    /**
     * Reads big-endian-style records from a class-path resource; reopening closes the earlier
     * stream first.
     */
    public final void open(String file) throws IOException {
        if (input != null) {
            input.close();
            input = null;
        }

        input = new DataInputStream(getClass().getResourceAsStream(file));
    }

    public final void close() throws IOException {
        if (input != null) {
            input.close();
            input = null;
        }

    }

    /**
     * Skips by reading n bytes, so it fails with an IOException when fewer remain.
     */
    public final void skip(int n) throws IOException {
        byte[] buffer = new byte[n];
        this.input.readFully(buffer);
    }

    public final byte[] readBytes(byte[] buf, int offset, int length) throws IOException {
        this.input.readFully(buf, offset, length);
        return buf;
    }

    public final byte readByte() throws IOException {

        byte[] buffer = new byte[1];
        this.input.readFully(buffer);
        return buffer[0];
    }

    public final short readShortValue() throws IOException {
        return (short)ByteUtil.unsignedByte(this.readByte());
    }

    public final short readShort() throws IOException {

        return ByteUtil.bytesToShort(this.readByte(), this.readByte(), false);
    }

    public final int readInt() throws IOException {

        return ByteUtil.bytesToInt(this.readByte(), this.readByte(), this.readByte(), this.readByte(), false);
    }

    // one byte, or two bytes when the first is above 127 (7 bits each)
    public final int readCompactInt() throws IOException {
        int n;
        // A first byte above 127 uses its low 7 bits plus the next byte shifted by 7, e.g.
        // 0x85,0x02 gives 5 + 256 = 261; a second byte of 0 or 1 leaves the first byte unchanged.
        if ((n = this.readShortValue()) > 127) {
            int n2;
            if ((n2 = this.readShortValue()) != 0 && n2 != 1) {
                n = (n & 127 | n2 << 7);
            }
        }
        return n;
    }

    // one byte, or two bytes when the first is negative; a negative second byte negates the value
    public final short readCompactShort() throws IOException {
        short s = 0;
        byte b;
        if ((b = this.readByte()) < 0) {
            byte high = this.readByte();
            // Negative first byte: 7 bits from each byte, e.g. 0x83,0x01 gives 131; a negative
            // second byte negates the result.
            s = (short)((high & 127) << 7 | b & 127);
            if (high < 0) {
                s = (short)-s;
            }
        } else {
            s = b;
        }
        return s;
    }

    public final String readUtf8String() throws IOException {
        byte b;
        int numbytes = readCompactInt();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (int i = 0; i < numbytes; i++) {
            // Space bytes (32) are dropped, so the decoded string has no spaces.
            if ((b = this.readByte()) != 32) {
                baos.write(b);
            }
        }
        byte bt[] = baos.toByteArray();
        baos.reset();
        baos.close();
        return new String(bt, 0, bt.length, "UTF-8");
    }

    /**
     * Returns null when the stream has ended before the line; leading blank lines are skipped and
     * the line ends at the first CR or LF after content, or at the end of the stream.
     */
    public final String readLine() throws IOException {
        byte b = -1;
        boolean flag = true;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while (true) {
            // read() gives -1 at the end of the stream, where readByte would throw; as a byte,
            // 255 gives -1 too, which UTF-8 text never holds.
            if (b == -1){
                if ((b = (byte) this.input.read()) == -1){
                    return null;
                }
            }
            else{
                b = (byte) this.input.read();
            }
            if (b == -1){
                break;
            }
            if (b == 10 || b == 13){
                if (!flag){
                    break;
                }
                b = -1;
            }
            else{
                if (b != 32){
                    flag = false;
                }
                baos.write(b);
            }
        }
        byte bt[] = baos.toByteArray();
        baos.reset();
        baos.close();
        return new String(bt, 0, bt.length, "UTF-8");
    }
}
