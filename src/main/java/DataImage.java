/*
 * Builds sprite frames from packed data files by assembling a PNG in memory for each frame and
 * decoding it with the platform Image class. load adds basePath and calls loadFrom, which skips a
 * path equal to the current name and only parses paths containing ".dat". loadDataImages reads a
 * palette and an extra chunk once. For each frame it writes the width, height and four check bytes
 * into the static header and joins the pieces. release drops the frames, and createBlank makes one
 * empty drawable frame.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class DataImage {
    public String name = null;
    protected Image[] frames;
    public static String basePath = "/da/";
    /**
     * The three tables are static and shared by every instance; loadDataImages overwrites parts of
     * pngHeader for each frame, so the header holds the values of the latest frame built.
     */
    private static byte[] pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
    private static byte[] pngEnd = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    private static byte[] pngHeader = new byte[]{0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 8, 0, 0, 0, 8, 4, 3, 0, 0, 0, 54, 33, -93, -72};

    /**
     * Sizes come from frame 0, which is null when the enabled filter skipped it, and then these
     * calls throw.
     */
    public final int getHeight() {
        return this.frames[0].getHeight();
    }

    public final int getWidth() {
        return this.frames[0].getWidth();
    }

    public final int getFrameHeight(int n) {
        return this.frames[n].getHeight();
    }

    public final int getFrameWidth(int n) {
        return this.frames[n].getWidth();
    }

    public final int getFrameCount() {
        return this.frames.length;
    }

    public final boolean matchesName(String other) {
        if (name == null){
            return false;
        }
        else{
            return name.equals(other);
        }
    }

    public final void release() {
        this.name = null;
        if (this.frames != null) {
            for (int i = 0; i < this.frames.length; ++i){
                this.frames[i] = null;
            }
            this.frames = null;
        }
    }

    // rebuilds each frame as a PNG from the shared palette chunks and its own header and data
    public final void loadDataImages(String file, boolean[] enabled) throws IOException {
        DataReader r = new DataReader();
        r.open(file);
        int version = r.readInt();
        String type = r.readUtf8String();
        if (version == 400) {
            if (type.equals("SEPNGDATA")) {
                // b stays true when no enabled array is given, so every frame is built.
                boolean b = true;
                try {
                    short count = r.readShort();
                    this.frames = new Image[count];
                    short paletteLength = r.readShort();
                    String paletteInfo = "ColorPaletteLen=" + paletteLength;
                    byte[] palette = new byte[paletteLength];
                    r.readBytes(palette, 0, palette.length);
                    // The first four palette bytes give a big-endian size, three bytes per colour:
                    // a size of 48 gives 16 colours and depth 4, a size of 51 gives 17 colours and
                    // depth 8.
                    int paletteSize = (palette[0] << 24 | palette[1] << 16 | palette[2] << 8 | (palette[3] & 0xFF));
                    int colorCount = paletteSize / 3;
                    // bit depth of the IHDR chunk
                    if (colorCount > 16) {
                        DataImage.pngHeader[16] = 8;
                    } else {
                        DataImage.pngHeader[16] = 4;
                    }
                    short extraLength = r.readShort();
                    byte[] extraChunk = new byte[extraLength];
                    r.readBytes(extraChunk, 0, extraChunk.length);
                    for (short frame = 0; frame < count; ++frame) {
                        // Sizes are single signed bytes; adding 256 to a negative one restores the
                        // range 0 to 255, so a byte of -56 becomes 200.
                        short width = (short)r.readByte();
                        short height = (short)r.readByte();
                        byte[] crc = new byte[4];
                        r.readBytes(crc, 0, crc.length);
                        if (width < 0) {
                            width += 256;
                        }
                        if (height < 0) {
                            height += 256;
                        }
                        // Width fills header bytes 8 to 11 and height bytes 12 to 15, most
                        // significant first; the four bytes read after the sizes fill bytes 21 to
                        // 24.
                        DataImage.pngHeader[8] = (byte)(width >> 24);
                        DataImage.pngHeader[9] = (byte)(width >> 16);
                        DataImage.pngHeader[10] = (byte)(width >> 8);
                        DataImage.pngHeader[11] = (byte)width;
                        DataImage.pngHeader[12] = (byte)(height >> 24);
                        DataImage.pngHeader[13] = (byte)(height >> 16);
                        DataImage.pngHeader[14] = (byte)(height >> 8);
                        DataImage.pngHeader[15] = (byte)height;
                        DataImage.pngHeader[21] = crc[0];
                        DataImage.pngHeader[22] = crc[1];
                        DataImage.pngHeader[23] = crc[2];
                        DataImage.pngHeader[24] = crc[3];
                        // The frame data is read even when the frame is skipped, keeping the
                        // stream in step for the next frame.
                        short dataLength = r.readShort();
                        byte[] imgData = new byte[dataLength];
                        r.readBytes(imgData, 0, imgData.length);
                        if (enabled != null) {
                            b = enabled[frame];
                        }
                        if (b) {
                            // srcPos grows by each piece's length before it serves as the next
                            // destination, so the pieces lie back to back in the order summed in
                            // this size.
                            byte[] dst = new byte[DataImage.pngSignature.length + DataImage.pngHeader.length + palette.length + extraChunk.length + imgData.length + DataImage.pngEnd.length];
                            int srcPos = 0;
                            System.arraycopy(DataImage.pngSignature, 0, dst, 0, DataImage.pngSignature.length);
                            System.arraycopy(DataImage.pngHeader, 0, dst, srcPos += DataImage.pngSignature.length, DataImage.pngHeader.length);
                            System.arraycopy(palette, 0, dst, srcPos += DataImage.pngHeader.length, palette.length);
                            System.arraycopy(extraChunk, 0, dst, srcPos += palette.length, extraChunk.length);
                            System.arraycopy(imgData, 0, dst, srcPos += extraChunk.length, imgData.length);
                            final int endPos = srcPos + imgData.length;
                            System.arraycopy(DataImage.pngEnd, 0, dst, endPos, DataImage.pngEnd.length);
                            this.frames[frame] = Image.createImage(dst, 0, dst.length);
                        }
                    }
                }
                catch (Exception ex) {
                    // Any failure, including a short file, closes the reader and is rethrown as an
                    // IOException naming the file; frames may be left partly filled.
                    final String error = "se_loadDataImageFile Err: " + ex.toString() + ", File Name=";
                    r.close();
                    throw new IOException(error + file);
                }
            } else {
                System.out.println("error data type");
            }
        }
        r.close();
    }

    public static DataImage createBlank(int width, int height) {
        DataImage image = new DataImage();
        image.frames = new Image[1];
        image.frames[0] = Image.createImage(width, height);
        return image;
    }

    /**
     * The name starts as the bare file name; loadFrom compares it with basePath plus that name,
     * finds no match and replaces it with the full path.
     */
    public static DataImage load(String fileName) throws IOException {
        DataImage image = new DataImage();
        image.name = fileName;
        image.loadFrom(basePath + fileName);
        return image;
    }

    public final void loadFrom(String path) throws IOException {
        if (this.matchesName(path)) {
            return;
        }
        this.name = null;
        this.name = path;
        // Other paths are only recorded as the name and leave frames as they were.
        if (path.indexOf(".dat") != -1) {
            this.loadDataImages(path, null);
        }
    }
}
