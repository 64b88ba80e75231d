/*
 * Connects a QQForum_2 instance to the rest of the program by serving as its InfoListener. The
 * forum calls notifyInfo with a caller code, and this class copies the server status into message
 * and state, then sets ready. Other code polls ready, state and message after starting a forum
 * request. navigateTo asks the same forum object to open a page.
 */
import QQForum.InfoListener;
import QQForum.QQForum_2;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Wrapper around QQForum_2 that records the latest server response.
 */
public final class ForumNavigator implements InfoListener{

    public QQForum_2 forum;

    /**
     * False after construction and set true at the end of every notifyInfo call, whichever branch
     * ran; no shown code sets it back to false.
     */
    public boolean ready;

    public long startTime;

    public long endTime;

    public static byte STATE_DONE = 10;

    public byte state; // 最后一次回调的状态

    public static byte STATE_NONE = 0;

    private static byte STATE_ERROR = 1;

    public static byte STATE_EMPTY = 2;

    public String message; // 消息内容

    public String[][] items;

    // 构造函数
    public ForumNavigator(MIDlet midlet, Display disp, Displayable displayable, int reserved1, int reserved2, int top, int left, int width, int height){
        this.ready = false;
        this.message = "";
        this.forum = new QQForum_2(midlet, disp, displayable, -6, -7, 176, 208, 17, 122, "");
    }

    // 处理引擎事件
    public final void notifyInfo(int caller){
        // The -1 remains when no branch below assigns a state, for example caller 1 with status
        // "-1", or any status other than "0", "-1" or the empty string.
        this.state = -1;
        String[] res = null;

        if(caller == 1){
            // Index 0 of the response is compared as the status code and index 1 is taken as the
            // message text.
            if((res = this.forum.getServerRespone())[0].equals("0")){
            //0:正常返回
                this.message = res[1];
                this.state = STATE_NONE;
            }else if(res[0].equals("-1")){
            //-1:异常返回
                this.message = res[1];
            }else if(res[0].equals("")){
            //未知
                this.message = res[1];
                this.state = STATE_EMPTY;
            }
        }else if(caller == 2){
            if((res = this.forum.getServerRespone())[0].equals("0")){
                // On success for caller 2 the message is left unchanged and the user information
                // is requested next.
                this.forum.getUserInfo();
                this.state = STATE_NONE;
            }else if(res[0].equals("-1")){
                this.message = res[1];
                this.state = STATE_ERROR;
            }
        }else if(caller == 3){
            if((res = this.forum.getServerRespone())[0].equals("0")){
                this.forum.getOppUserInfo();
                this.state = STATE_NONE;
            }else if(res[0].equals("-1")){
                this.message = res[1];
                this.state = STATE_ERROR;
            }
        }else if(caller == 4){
            // Caller 4 does not read the server response at all.
            this.forum.getPlayersInfo();
            this.state = STATE_NONE;
        }
        this.ready = true;
    }

    // 跳转到指定页面
    public final void navigateTo(int window){
        if(!this.forum.isInForumBBS()){
            this.forum.enterPage(window);
        }
    }
}
