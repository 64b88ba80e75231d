/*
 * Runs a menu-side screen. init loads the MIDI track on the first call only, then the UI frame
 * data from ui.dat and ui.bin, one DataImage per resourceNames entry, and the menu and help text
 * tables. paint waits in phase 0 until DataLoader.loader is ready, then on each call parses
 * loader.message into two-field rows in loader.items and draws up to ten of them. showStoryPage
 * places a story picture and its text page, release takes uiData apart field by field, and the
 * static helpers load, play and stop the track.
 */
import java.io.IOException;

public final class GameState {
    byte phase;
    GameController controller;
    public boolean pictureInPlace;
    public DataImage[] images;
    /**
     * Images are stored in this order; showStoryPage reads slots 17 to 19 by index.
     */
    public String[] resourceNames = new String[]{"sound_0", "sound_1", "menu", "an_0", "an_1", "00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "donghua1", "donghua2", "donghua3", "sphinx_0"};
    int overwritePrompt = 0;
    byte state = 0;
    public int scrollX = 0;
    public static boolean musicOn;
    int tick = 0;
    public int[] order;
    public int frameCount;
    public int selected;
    public int storyPage;
    public int storyTimer;
    public short[][] menuText;
    MarkupText aboutText = new MarkupText();
    int timer = 0;
    private byte lastKey = 0;
    static int version;
    public NinePatchFrame uiData;
    static boolean firstLoad = true;
    static byte menuScreen = 3;
    static short[][] helpText;

    protected final void init(GameController controller) {
        this.controller = controller;
        // Only the first init loads the music; later inits just set menuScreen to 5.
        if (firstLoad) {
            firstLoad = false;
            MidiPlayer.load("/5.mid");
        } else {
            menuScreen = 5;
        }

        this.tick = 0;
        this.order = new int[8];
        this.order[0] = 0;
        this.order[1] = 5;
        this.order[2] = 6;
        this.order[3] = 7;
        this.order[4] = 1;
        this.order[5] = 2;
        this.order[6] = 3;
        this.order[7] = 4;
        this.state = 0;
        this.selected = 0;
        this.phase = 0;

        try {
            // uiData is set before load, so a failed load still leaves a non-null, partly filled
            // frame, which release and paint dereference without a check.
            this.uiData = new NinePatchFrame();
            this.uiData.load("ui.dat", "/da/ui.bin");
        } catch (IOException e) {
            System.out.println("在载UI错误");
        }

        // A file that fails to load leaves its slot null, and loading carries on with the next
        // name.
        this.images = new DataImage[this.resourceNames.length];

        for(int i = 0; i < this.resourceNames.length; ++i) {
            try {
                this.images[i] = DataImage.load(this.resourceNames[i] + ".dat");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.storyPage = 0;
        this.storyTimer = 0;
        this.menuText = TextRenderer.loadShortTable("/menu.str");
        helpText = TextRenderer.loadShortTable("/help.str");
        this.pictureInPlace = false;
    }

    protected final void release() {
        this.controller = null;
        this.images = null;
        NinePatchFrame frame = this.uiData;

        int i;
        // The loop header clears colors once; when proFrameParts is set, the body empties it and
        // the update nulls it, so the body runs at most once.
        for(frame.colors = null; frame.proFrameParts != null; frame.proFrameParts = null) {
            for(i = 0; i < frame.proFrameParts.length; ++i) {
                frame.proFrameParts[i] = null;
            }
        }

        int j;
        // partTypes is cleared using partData's indices, so it has to be at least as long as
        // partData.
        if (frame.partData != null) {
            for(i = 0; i < frame.partData.length; ++i) {
                if (frame.partData[i] != null) {
                    for(j = 0; j < frame.partData[i].length; ++j) {
                        frame.partData[i][j] = null;
                    }

                    frame.partData[i] = null;
                    frame.partTypes[i] = null;
                }
            }

            frame.partData = null;
            frame.partTypes = null;
        }

        if (frame.groups != null) {
            for(i = 0; i < frame.groups.length; ++i) {
                if (frame.groups[i] != null) {
                    for(j = 0; j < frame.groups[i].length; ++j) {
                        frame.groups[i][j] = null;
                    }

                    frame.groups[i] = null;
                }
            }

            frame.groups = null;
        }

        if (frame.pageCount > 0) {
            frame.pageData = null;
        }

        frame.frameCount = 0;
        frame.frameTotal = 0;
        frame.groupTotal = 0;
        frame.colorCount = 0;
        frame.pageCount = 0;
        if (frame.tileSet != null) {
            frame.tileSet.release();
            frame.tileSet = null;
        }

        this.uiData = null;
        this.order = null;
        this.frameCount = 0;
        this.state = 0;
        this.selected = 0;
        this.menuText = null;
    }

    public final void paint(TileRenderer renderer) {
        HudRenderer.drawFrame(renderer, 8199194, 0, 0, GameData.screenWidth, GameData.screenHeight, LoadingScreen.images[6], LoadingScreen.images[5]);
        // Phase 0 shows a waiting message; the switch to phase 1 once the loader is ready takes
        // effect on the next paint.
        if (this.phase == 0) {
            renderer.setColor(16777215);

            renderer.drawText("下载信息", GameData.halfScreenWidth, GameData.halfScreenHeight, 17);
            if (DataLoader.loader.ready) {
                this.phase = 1;
            }
        } else if (this.phase == 1) {
            ForumNavigator loader = DataLoader.loader;
            String text = DataLoader.loader.message;
            // items is rebuilt from message on every phase 1 paint, so the old rows are dropped
            // first.
            if (loader.items != null) {
                for(int i = 0; i < loader.items.length; ++i) {
                    if (loader.items[i] != null) {
                        loader.items[i] = null;
                    }
                }

                loader.items = null;
            }

            // records are counted by '#', their two fields are separated by '|'
            if (!text.toLowerCase().endsWith("null")) {
                int count = 0;
                int pos = 0;

                // Counts one record per '#' found after pos; for "a|b|#c|d|#" the count is 2, and a
                // text with no '#' holds none.
                while(pos < text.length() - 2) {
                    pos = text.indexOf('#', pos + 1);
                    if (pos < 0) {
                        break;
                    }
                    ++count;
                }

                loader.items = new String[count][2];

                // Each row takes the text before the first '|' and the text between it and the
                // next '|', then drops that bar and two more characters: "7|90|#x8|75|#x" gives
                // rows 7, 90 and 8, 75.
                for(int row = 0; row < loader.items.length; ++row) {
                    int separator = text.indexOf('|');
                    loader.items[row][0] = text.substring(0, separator);
                    String rest = text.substring(separator + 1, text.length());
                    separator = rest.indexOf('|');
                    loader.items[row][1] = rest.substring(0, separator);
                    text = rest.substring(separator + 3, rest.length());
                }
            }

            // items stays null when message ends in "null" in any letter case, which leads here to
            // the failure text.
            if (DataLoader.loader.items != null) {
                renderer.setColor(16776960);
                renderer.drawText("积分榜单", GameData.halfScreenWidth, 10, 17);
                renderer.drawText("排名   分数   QQ昵称", 10, 35, 0);
                renderer.setColor(16777215);
                String[][] items = DataLoader.loader.items;
                // At most ten rows are drawn, numbered from 1, with row i at y 60 + 25i, so the
                // tenth sits at y 285.
                int shown = items.length > 10 ? 10 : items.length;

                for(int i = 0; i < shown; ++i) {
                    renderer.drawText((new StringBuffer()).append(i + 1).append("        ").append(items[i][0]).append("     ").append(items[i][1]).toString(), 15, 60 + i * 25, 0);
                }
            } else {
                renderer.setColor(16777215);
                renderer.drawText("网路连接失败", GameData.halfScreenWidth, GameData.halfScreenHeight, 33);
            }
        }
        // This tile is drawn in every phase, so paint needs uiData and its tile set loaded.
        renderer.drawTile(this.uiData.tileSet, 13, GameData.screenWidth - 5, GameData.screenHeight - 5, 40);
    }

    public final void showStoryPage() {
        this.pictureInPlace = false;
        this.storyTimer = 0;
        // Pages 0 and 2 start scrollX at minus the width of image 17 or 19, just off the left
        // edge; any other page starts at the screen width, off the right edge.
        if (this.storyPage != 0 && this.storyPage != 2) {
            this.scrollX = GameData.screenWidth;
        } else {
            this.scrollX = 0 - this.images[17 + this.storyPage].getWidth();
        }

        GameEngine.textRenderer.reset();
        // The page index also selects the menuText row, passed with the screen width less 40.
        GameEngine.textRenderer.setText(this.menuText[this.storyPage], GameData.screenWidth - 40, 50, true, -2);
    }

    /**
     * A failing release is ignored so the reload still runs; the track is loaded but not started.
     */
    static void restartMusic() {
        try {
            try {
                MidiPlayer.release();
            } catch (Exception e) {
            }

            MidiPlayer.load("/5.mid");
        } catch (Exception e) {
        }

    }

    static void playMusic() {
        // Plays only when musicOn is set; failures are ignored.
        if (musicOn) {
            try {
                MidiPlayer.load("/5.mid");
                MidiPlayer.play(true, 50);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Stop and release share one try, so a failing stop skips the release.
     */
    public static void stopAll() {
        try {
            MidiPlayer.stop();
            MidiPlayer.release();
        } catch (Exception e) {
        }

    }
}
