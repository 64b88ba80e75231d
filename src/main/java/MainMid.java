/*
 * Application entry point: the constructor builds the one GameCanvas and sets ready. startApp
 * starts the canvas thread only when none exists, seeding its three key fields with 125, and shows
 * the canvas on every call. pauseApp forwards to hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMid extends MIDlet {
    Display display;
    //单实例句柄
    private GameCanvas game = null;
    //标志游戏画布是否已创建完毕
    private boolean ready = false;

	public MainMid() {

        ready = false;
        display = Display.getDisplay(this);
        game = new GameCanvas(this);
        ready = true;
	}



	// destroy the application
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		notifyDestroyed();
	}

    protected void pauseApp() {
        game.hideNotify();
    }

	// start the application
	protected void startApp() throws MIDletStateChangeException {
		//Resume or Start
        if(ready)
        {
            // Resuming does not start a second thread while gameThread is still set.
            if(game.gameThread==null)
            {
                game.currentKey=125;
                game.pressedKey=125;
                game.releasedKey=125;
                game.gameThread= new Thread(game);
                game.gameThread.start();
            }
        }
        display.setCurrent(game);

	}
}//end class MainMid
