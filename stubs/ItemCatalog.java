// Billing stand-in: the catalog of SMS billing codes that SmsPurchase reads. The real codes belong
// to the billing service; these are placeholders, and pricing mode 0 keeps composeMessage unused.
import javax.microedition.midlet.MIDlet;

public class ItemCatalog {
    static String typeCode = "T0";
    static String regionCode = "R0";
    static String colorCode = "C0";
    static String sizeCode = "S0";
    static String variant = "V0";
    static int[][] useCounts = {{0}, {0}};
    static String[][] codes = {{"CODE0"}, {"CODE0"}};
    static String[][] descriptions = {{"10000"}, {"10000"}};
    static int pricingMode = 0;

    public ItemCatalog(MIDlet midlet) {
    }

    public String[] composeMessage(int tier, int port) {
        return new String[] {codes[1][0] + " " + tier + " " + port, descriptions[1][0]};
    }
}
