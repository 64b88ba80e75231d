/*
 * Runs the game loop on its own thread on a full-screen canvas. run builds the renderer, font
 * metrics and controller. Each frame it forwards buffered keys, calls update, repaints
 * synchronously, calls afterPaint and then waits out the frame delay. Key callbacks only record
 * codes, which the loop consumes and resets to 125, so input reaches the controller on the game
 * thread. Until running is set, paint draws a logo screen. release clears running, which ends the
 * loop, releases the controller and destroys the midlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameCanvas extends Canvas implements Runnable {
    Thread gameThread = null;
    static boolean running = false;
    public MainMid midlet;
    private GameController controller = null;
    static Graphics graphics;
    private static TileRenderer renderer;
    static FontMetrics fontMetrics;
    /**
     * 125 marks "no key". pressedKey and releasedKey each hold one pending event for the loop,
     * while currentKey holds the key still held down.
     */
    int currentKey = 125;
    int pressedKey = 125;
    int releasedKey = 125;
    private long secondStart;
    private long frameStart;
    /**
     * This is the minimum frame length in milliseconds, so at 55 the loop runs at most about 18
     * frames per second (1000 / 55).
     */
    private int delay = 55;
    /**
     * Counts frames since the last one-second reset in run.
     */
    private int framesElapsed;

    public GameCanvas(MainMid midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        DataLoader.logo = DataLoader.loadData("/sms.dat");
    }

    protected final void keyPressed(int keyCode) {
        this.pressedKey = GameData.getKeyCode(keyCode);
        this.currentKey = this.pressedKey;
    }

    protected final void keyReleased(int keyCode) {
        this.releasedKey = GameData.getKeyCode(keyCode);
        // Clearing currentKey stops keyRepeated from sending the held key. The release itself is
        // delivered through releasedKey.
        this.currentKey = 125;
    }

    protected final void paint(Graphics g) {
        graphics = g;
        if (running) {
            // A pending resize is applied here on the painting pass, and only once, because the
            // flag is cleared right after.
            if (GameData.resizePending) {
                GameData.setScreen(getWidth(), getHeight());
                GameData.resizePending = false;
            }
            renderer.setTarget(g, GameData.screenWidth, GameData.screenHeight);
            renderer.setFont(fontMetrics);
            this.controller.paint(renderer);
            renderer.setColorRgb(0, 0, 255);
            renderer.setColorRgb(255, 255, 255);
            return;
        }
        // This branch runs before run sets running. The black fill is overpainted with the logo's
        // background color when the logo loaded, and anchor 3 (HCENTER | VCENTER) centers the
        // image on 88,104.
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (DataLoader.logo != null) {
            graphics.setColor(DataLoader.logoRed, DataLoader.logoGreen, DataLoader.logoBlue);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(DataLoader.logo, 88, 104, 3);
        }
    }

    public final void run() {
        System.out.print(new StringBuffer("启动剩余内存：").append(Runtime.getRuntime().freeMemory()).toString());
        renderer = new TileRenderer();
        fontMetrics = new FontMetrics(Font.getFont(0, 0, 8));
        fontMetrics.useMeasuredMetrics = true;
        fontMetrics.measureFont((byte) 16, (byte) 12, (byte) 8, (byte) 20);
        this.controller = new GameController();
        this.controller.init(this);
        renderer = new TileRenderer();
        running = true;
        this.secondStart = System.currentTimeMillis();
        while (running) {
            this.frameStart = System.currentTimeMillis();
            if (this.controller != null) {
                // keyRepeated fires only when no new press is pending, so a fresh press arrives as
                // keyPressed rather than as a repeat. A release is handled before a press in the
                // same frame.
                if (this.pressedKey == 125) {
                    this.controller.keyRepeated(this.currentKey);
                }
                if (this.releasedKey != 125) {
                    this.controller.keyReleased(this.releasedKey);
                    this.releasedKey = 125;
                }
                if (this.pressedKey != 125) {
                    this.controller.keyPressed(this.pressedKey);
                    this.pressedKey = 125;
                }
            }
            this.controller.update();
            // serviceRepaints blocks until paint has run, so update, paint and afterPaint happen in
            // that order once per frame.
            refreshCanvas();
            this.controller.afterPaint();
            // busy-wait until the frame delay has passed
            while (System.currentTimeMillis() - this.frameStart < this.delay) {
                Thread.yield();
            }
            // frame counter restarts every second
            if (System.currentTimeMillis() - this.secondStart >= 1000) {
                this.framesElapsed = 0;
                this.secondStart = System.currentTimeMillis();
            } else {
                this.framesElapsed++;
            }
        }
        // Reached on the game thread once running is false, after the current frame finishes.
        this.controller.release();
        this.controller = null;
        System.out.print(new StringBuffer("退出剩余内存：").append(Runtime.getRuntime().freeMemory()).toString());
        try {
            this.midlet.destroyApp(true);
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
    }

    final void release() {
        running = false;
    }

    protected final void refreshCanvas() {
        repaint();
        serviceRepaints();
    }

    protected final void hideNotify() {
        if (running) {
            // In states 1 to 3 the music is stopped and released and loading is set. In state 3
            // the player cell's phase is also reset to 0. Unless one of the listed screens is
            // active, the state is saved in afterLoadState and state drops to 0.
            switch (GameController.state) {
                case 0:
                default:
                    return;
                case 1:
                case 2:
                case 3:
                    MidiPlayer.stop();
                    MidiPlayer.release();
                    System.out.println("11222222222222222222");
                    if (GameController.state == 3) {
                        GameData.cellGrid.setPhase(GameData.playerLayer, GameData.playerIndex, (byte) 0);
                    }
                    this.controller.loading = true;
                    if (GameEngine.screenId == 8 || GameEngine.screenId == 9 || GameSession.runEndScreen == 5 || GameState.menuScreen == 17) {
                        return;
                    }
                    this.controller.afterLoadState = GameController.state;
                    GameController.state = 0;
                    return;
            }
        }
    }

    protected final void showNotify() {
        if (running) {
            // Only the loading flag is cleared here, and state and afterLoadState are left
            // unchanged.
            if (this.controller.loading) {
                this.controller.loading = false;
            }
        }
    }
}
