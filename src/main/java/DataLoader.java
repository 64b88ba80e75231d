/*
 * Reads a packed configuration resource and draws a purchase prompt. loadData parses a two-byte
 * header, nine length-prefixed UTF-8 strings into fields and an optional embedded image, then
 * turns fields 5 to 7 into the logo colour values; its result and these statics are shared
 * globally. drawPrompt reads the textBox and painter statics, so both must be set before it is
 * called.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class DataLoader {

    static ForumNavigator loader;
    static SmsPurchase painter;

    public static MarkupText textBox;
    static int uploadState = 0;

    static String operatorCode = "017";
    static String deviceModel = "N7610";
    static String smsMode = "sms";
    static String titleText = "少年包拯";

    static boolean ready = false;
    static String emptyText = "";
    static String[] fields;
    static String aboutText = "";

    static int valueA = 0;

    static int logoRed = 0;

    static int logoGreen = 0;

    static int logoBlue = 0;

    static int valueE = 0;

    static byte[] header;

    static byte flag = 0;

    static Image logo;

    static String defaultText = "";

	/**
	 * Any exception during reading or number parsing is printed and swallowed. The image decoded
	 * so far is still returned, and null is returned when the logo length is zero or reading fails
	 * before the image.
	 */
	static Image loadData(String resourcePath) {

		fields = null;
		fields = new String[9];
		Image img = null;

    	header = new byte[2];
    	byte[] length = null;
    	byte[] data = null;
    	short len = 0;
        Object obj = new Object();
        try {
            DataInputStream is = new DataInputStream(obj.getClass().getResourceAsStream(
            		resourcePath));
            length = new byte[1];
            is.read(length);
            header[0] = length[0];
            is.read(length);
            header[1] = length[0];
            len = 0;
            // 读取配置
            for (int i = 0; i < 9; i++) {
                length = new byte[2];
                is.read(length);
                // Each field is preceded by a two-byte little-endian length; a length of zero
                // gives an empty string.
                len = readShort(length);
                data = new byte[len];
                is.readFully(data);
                fields[i] = readString(data);
                System.out.println("data=" + fields[i]);
            }

            /* 读取Logo */
            length = new byte[2];
            is.read(length);
            len = readShort(length);
            // A logo length of zero means no image follows, so img stays null.
            if (len != 0) {
                data = new byte[len];
                is.readFully(data);
                img = Image.createImage(data, 0, data.length);
            }
            is.close();

            // Fields 5, 6 and 7 must be decimal integers; if one fails to parse, the colours from
            // that one onward keep their previous values.
            logoRed = Integer.parseInt(fields[5]);
            logoGreen = Integer.parseInt(fields[6]);
            logoBlue = Integer.parseInt(fields[7]);

            System.gc();
        } catch (Exception ee) {
            System.out.println("LoadData:" + ee.toString());
            ee.printStackTrace();
        }
        return img;
    }
	
	// 按低字节在前读取short
    private static short readShort(byte[] sTags) {
        // Example: bytes {0x10, 0x01} give 0x0110, which is 272. The result is a short, so a high
        // byte of 0x80 or more yields a negative value, and the array allocation in loadData then
        // throws.
        short sHigh = 0;
        short sLow = 0;
        sLow = (short) (sTags[0] & 0xFF);
        sHigh = (short) (sTags[1] & 0xFF);
        sHigh <<= 8;
        return ((short) (sHigh | sLow));
    }

    // 需要统一格式, 如utf-8
    private static String readString(byte[] data) {
        // Surrounding whitespace is trimmed; on an unsupported encoding the error is printed and
        // an empty string is returned.
        String ret = "";
        try {
            ret = new String(data, "UTF-8");
            ret = ret.trim();
        } catch (Exception e) {
            System.out.println("getString:" + e.toString());
        }
        return ret;
    }

	/**
	 * Clears the screen to black, then builds a message from the painter's name, base price, unit
	 * count and per-message price for itemIndex, adding the service code only when sendSms is set.
	 * The text is laid out to the screen size minus 30 and drawn at (10, 10), with the two choice
	 * labels at the bottom-left and bottom-right corners.
	 */
	static void drawPrompt(TileRenderer g, int itemIndex, boolean flag) {
		g.setColor(0x0);
		g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.setColor(0xffffff);
		final MarkupText box = textBox;
		final SmsPurchase purchase = painter;
		String message = new StringBuffer(String.valueOf(purchase.itemNames[itemIndex]))
				.append(",只需支付信息费").append(purchase.basePrices[itemIndex]).append("元,需发送")
				.append(purchase.getUnitCount(itemIndex)).append("条短信,").append(
						purchase.getSmsPrice(itemIndex)).append("元/条(不含通信费).")
				.toString();
		if (purchase.sendSms)
			message = new StringBuffer(String.valueOf(message)).append("\n客服电话:").append(
					purchase.serviceCode).toString();
		box.layout(message, GameData.screenWidth - 30,
				GameData.screenHeight - 30, false, 0);
		textBox.draw(g, 10, 10);
		g.drawText("是", 0, GameData.screenHeight, 36);
		g.drawText("否", GameData.screenWidth, GameData.screenHeight, 40);
	}
}
