// Stand-in for the forum SDK's client (no registry serves the SDK, and there is no forum server
// here). It keeps the scores uploaded in this run and answers the ranking from them, calling the
// listener back as the SDK does; with no score it answers a failure. The forum page is a plain
// screen whose Back command returns to the game.
package QQForum;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class QQForum_2 implements CommandListener {
    private static final Vector scores = new Vector();
    private final Display display;
    private final Displayable back;
    private Form page;
    private String[] response = {"-1", "null"};

    public QQForum_2(MIDlet midlet, Display display, Displayable back, int leftKey, int rightKey, int width, int height, int gameId, int channelId, String extra) {
        this.display = display;
        this.back = back;
    }

    public String[] getServerRespone() {
        return response;
    }

    public void getUserInfo() {
    }

    public void getOppUserInfo() {
    }

    public void getPlayersInfo() {
    }

    public boolean isInForumBBS() {
        return page != null;
    }

    public void enterPage(int pageId) {
        page = new Form("Forum");
        page.append("Forum page " + pageId + ": no forum server here.");
        page.addCommand(new Command("Back", Command.BACK, 1));
        page.setCommandListener(this);
        display.setCurrent(page);
    }

    public void commandAction(Command c, Displayable d) {
        page = null;
        display.setCurrent(back);
    }

    /** Answers the scores of this run, highest first, as "score|name|#" records. */
    public void getRankData(int type, InfoListener listener) {
        if (scores.isEmpty()) {
            response = new String[] {"-1", "null"};
        } else {
            StringBuffer records = new StringBuffer();
            for (int i = 0; i < scores.size(); i++) {
                String[] record = (String[]) scores.elementAt(i);
                records.append(record[0]).append('|').append(record[1]).append("|#\n");
            }
            response = new String[] {"0", records.toString()};
        }
        listener.notifyInfo(1);
    }

    public void uploadUserData(int score, String name, int a, int b, String c, String d, String e, InfoListener listener) {
        int i = 0;
        while (i < scores.size() && Integer.parseInt(((String[]) scores.elementAt(i))[0]) >= score) {
            i++;
        }
        scores.insertElementAt(new String[] {String.valueOf(score), name}, i);
        response = new String[] {"0", "ok"};
        listener.notifyInfo(1);
    }
}
