import java.io.IOException;

/**
 * The stage, top-level state 3 of GameController: it builds the scene the player is in, moves
 * the controlled hero, follows it with the camera and draws the map, the sprites (whose update
 * runs while they are painted), the HUD and the scene player's panels, which also run the scene
 * scripts. Its statics are the progress and the texts the scripts, the grid and the menus share.
 */
public final class GameEngine {
    /** Slots per grid layer: 0 scenery and people, 1 enemies, 2 the heroes, 3 screen icons, 4 effects, 5 carried things. */
    private static final int[] LAYER_SLOTS = {32, 32, 4, 4, 64, 8};

    static TextRenderer textRenderer = new TextRenderer();
    static short[][] strings;
    static TileMap quizTexts;
    static ItemBag itemBag;
    static ScenePlayer host;

    /** The screen of the stage: 0 play, 6 game over, 8 the shop, 10 and 11 on the way to game over. */
    static int screenId;
    static int nextScreenId;
    static int introTimer;
    static int transitionType;
    static int frameCounter;
    static boolean stageInitialized;
    static boolean eventChecked;
    static int[] clearedTiles = new int[0];
    static int markerCount;
    static int waitTimer;

    static boolean pendingSave;
    static boolean pendingLoad;
    static boolean pauseInput;
    static boolean scrollRequest;
    static boolean isDemo;

    /** The scene to load and the hero's position in it; startX -1 keeps where the session put the hero. */
    static byte sceneId;
    static int startX;
    static int startY;

    static int selectedItem = -1;
    static int bonusCount;
    static int clueState;
    static int altClueState;
    static int hintLevel;
    static int resumeFlag;
    static int score;
    static int pointsA;
    static int pointsB;
    static int pointsC;
    static int pointsE;
    static int streakA;
    static int streakB;
    static int streakC;
    static int difficulty;
    static int collectedA;
    static int collectedB;
    static int unlockedCount;
    static int livesLeft;
    static int bonusLevel;
    static int bestA;
    static int extraA;
    static int extraB;
    static int toggle;
    static int[] slots = new int[10];
    static int[] unlocked = new int[30];

    /** The shop's cursor, and whether the price prompt of the item under it is open. */
    private static int shopItem;
    private static boolean promptOpen;

    NinePatchFrame frame;
    int mapState;
    private GameController controller;

    /** Creates what lasts while the player stays in the stage; a new game starts from its beginning. */
    void init(GameController controller) {
        this.controller = controller;
        try {
            this.frame = new NinePatchFrame();
            this.frame.load("ui.dat", "/da/ui.bin");
            TaskPool.init(0, 0, 0);
            quizTexts = new TileMap();
            quizTexts.loadRows("/quiz.str");
            quizTexts.loadIndices("/quiz.idx");
        } catch (IOException e) {
            e.printStackTrace();
        }
        itemBag = new ItemBag(0, 0);
        host = new ScenePlayer(this);
        // A continued game keeps these progress values so that loadGame in start can fill them. A
        // new game clears every slot and unlock to -1.
        if (!pendingLoad) {
            sceneId = 1;
            startX = -1;
            for (int i = 0; i < slots.length; i++) {
                slots[i] = -1;
            }
            for (int i = 0; i < unlocked.length; i++) {
                unlocked[i] = -1;
            }
        }
        ScenePlayer.loadShop();
    }

    /** Builds the scene sceneId: the grid, the heroes, a saved game if one is continued, the map and its sprites, the camera and the scene's script. */
    void start() {
        screenId = 0;
        introTimer = 0;
        stageInitialized = false;
        eventChecked = false;
        pauseInput = false;
        TileGrid grid = GameData.cellGrid;
        // Layers must exist before their columns are sized.
        grid.allocateLayers(LAYER_SLOTS.length);
        for (int layer = 0; layer < LAYER_SLOTS.length; layer++) {
            grid.allocateColumn(layer, LAYER_SLOTS[layer]);
            // Only the scenery of layer 0 stands still in x order; the other layers are scanned whole.
            grid.layerActive[layer] = layer != 0;
        }
        // Only the first value of each enemy and effect record is cleared. The other values remain
        // from the last scene.
        for (int i = 0; i < grid.session.enemyState.length; i++) {
            grid.session.enemyState[i][0] = 0;
        }
        for (int i = 0; i < grid.session.effectState.length; i++) {
            grid.session.effectState[i][0] = 0;
        }
        // The session is reset first so that a loaded save overwrites its defaults. pendingLoad is
        // cleared so the next start does not load again.
        new GameSession().reset(this);
        if (pendingLoad) {
            ScenePlayer.loadGame();
            pendingLoad = false;
        }
        TileMapRenderer map = GameData.tileMap;
        try {
            // A failed load is printed and start carries on with whatever scene state is left.
            GameData.stageManager.load(sceneId, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Placed after the scene load, so this position wins over the scene's placement of the
        // hero.
        if (startX >= 0) {
            grid.setPosition(GameData.playerLayer, GameData.playerIndex, startX, startY);
        }
        // lockParams[3] holds the half screen. update subtracts it, clamps, and adds it back,
        // which keeps the followed sprite centred until the view meets a lock bound.
        map.lockParams[2][0] = 8;
        map.lockParams[2][1] = 8;
        map.lockParams[3][0] = (short) GameData.halfScreenWidth;
        map.lockParams[3][1] = (short) GameData.halfScreenHeight;
        map.setCenter(GameData.playerLayer, GameData.playerIndex);
        // The script is loaded before its start entry is run.
        host.loadScript("scene" + sceneId);
        host.startScript("start");
    }

    /** Frees the scene but keeps the stage, for the next start or for the menu. */
    static void releaseStage() {
        GameData.stageManager.exitScene();
        ScenePlayer.resetScroll();
        ScenePlayer.menuOpen = false;
        host.script.reset();
        // Every voice still held is released, so no sound outlives the scene.
        for (int i = 0; i < host.script.voiceCount; i++) {
            if (host.script.voices[i] != null) {
                host.script.releaseSlot(i);
            }
        }
    }

    void release() {
        host.script.shutdown();
        this.frame = null;
        quizTexts = null;
        // The bag is emptied before it is dropped.
        itemBag.clear();
        itemBag = null;
        host = null;
    }

    /** Whether the player moves the hero now: in play, with no script running. */
    private static boolean playing() {
        return screenId == 0 && !pauseInput && !ScenePlayer.paused && !ScenePlayer.menuOpen;
    }

    void keyPressed(int key) {
        // The screen the key was pressed on, and whether the hero had the keys: a key that the scene
        // player takes, closing a panel or changing the screen, does nothing more.
        int screen = screenId;
        boolean play = playing();
        host.onKey(key);
        TileGrid grid = GameData.cellGrid;
        if (screen == 6) {
            if (key == GameData.leftSoftKey) {
                this.controller.backToMenu();
            }
        } else if (screen == 8) {
            keyShop(key);
        } else if (play) {
            // The press itself starts the walk, so the hero moves from the first frame without
            // waiting for a repeat.
            keyRepeated(key);
            // Keys 4 and 18 are fire and the digit 5.
            if (key == 4 || key == 18) {
                if (GameSession.touchedSlot != -1 && GameSession.touchedLayer == 0) {
                    // The person the hero touches plays their entry of the scene's script.
                    host.loadScript("scene" + sceneId);
                    host.startScript("npc" + grid.getTileId(0, GameSession.touchedSlot));
                } else {
                    // With no person touched, the hero goes to phase 2 instead.
                    grid.setPhase(GameData.playerLayer, GameData.playerIndex, (byte) 2);
                }
            } else if (key == GameData.rightSoftKey) {
                this.controller.backToMenu();
            }
        }
    }

    private static void keyShop(int key) {
        // The item list must not be empty, or the modulo below divides by zero.
        int items = DataLoader.painter.itemNames.length;
        if (promptOpen) {
            if (key == 12) {
                selectedItem = shopItem;
                DataLoader.painter.select(shopItem, 0);
                // State 4 is the purchase dialog, and closePurchase returns from it to state 3.
                GameController.state = 4;
            } else if (key == 13) {
                clearPrompt();
            }
        } else if (key == 0 || key == 14) {
            // Adding items - 1 wraps upward without a negative remainder. With 5 items, cursor 0
            // moves to (0 + 4) % 5 = 4.
            shopItem = (shopItem + items - 1) % items;
        } else if (key == 1 || key == 15) {
            shopItem = (shopItem + 1) % items;
        } else if (key == 12 || key == 4 || key == 18) {
            promptOpen = true;
        } else if (key == 13) {
            // The right soft key leaves the shop for play.
            screenId = 0;
        }
    }

    /** A held direction key walks the hero that way. */
    void keyRepeated(int key) {
        TileGrid grid = GameData.cellGrid;
        byte phase = grid.getPhase(GameData.playerLayer, GameData.playerIndex);
        byte facing;
        if (key == 0 || key == 14) {
            facing = 1;
        } else if (key == 1 || key == 15) {
            facing = 0;
        } else if (key == 2 || key == 16) {
            facing = 2;
        } else if (key == 3 || key == 17) {
            facing = 3;
        } else {
            return;
        }
        // Only standing (0) or walking (1) can turn into a walk, so any other phase plays out
        // first.
        if (playing() && (phase == 0 || phase == 1)) {
            grid.setFacing(GameData.playerLayer, GameData.playerIndex, facing);
            grid.setPhase(GameData.playerLayer, GameData.playerIndex, (byte) 1);
        }
    }

    /** Letting go of a direction key stops the walk. */
    void keyReleased(int key) {
        TileGrid grid = GameData.cellGrid;
        // The released key is not checked: releasing any key stops a walk.
        if (grid.getPhase(GameData.playerLayer, GameData.playerIndex) == 1) {
            grid.setPhase(GameData.playerLayer, GameData.playerIndex, (byte) 0);
        }
    }

    void update() {
        frameCounter++;
        TileMapRenderer map = GameData.tileMap;
        for (int axis = 0; axis < 2; axis++) {
            // Mode 1 aims at the fixed point lockParams[5], offset by the half screen.
            if (map.mode == 1) {
                map.updateAxis(axis, map.lockParams[5][axis] + map.lockParams[3][axis]);
            } else if (map.mode == 2) {
                // Following a sprite, the camera stops at the map's lock bounds as setTarget's does.
                int layer = map.lockParams[6][0];
                int slot = map.lockParams[6][1];
                int at = axis == 0 ? GameData.cellGrid.getPosX(layer, slot) : GameData.cellGrid.getPosY(layer, slot);
                // For example, with a 176-wide screen and the hero at x 50, 50 - 88 clamps to a
                // lock bound of 0, and the camera gets 88.
                map.updateAxis(axis, RandomUtil.clamp(at - map.lockParams[3][axis], map.lockParams[0][axis], map.lockParams[1][axis]) + map.lockParams[3][axis]);
            }
            // Scrolling advances on both axes every frame, in every mode.
            TileMapRenderer.updateScroll((byte) axis);
        }
        if (map.shakeMode != 0) {
            // Shake: the view jumps to either side of where it was, each frame, until its time is up.
            int side = (++map.shakeTimer & 1) == 0 ? 1 : -1;
            map.shakeX = (byte) (side * map.shakeAmplitudeX);
            map.shakeY = (byte) (side * map.shakeAmplitudeY);
            TileMapRenderer.setViewParams(map.originX + map.shakeX, map.originY + map.shakeY, map.screenWidth, map.screenHeight);
            if (map.shakeTimer >= map.shakeDuration) {
                map.stopShake();
            }
        }
        // Counts down to 0 and stays there.
        if (GameSession.invincibleTimer > 0) {
            GameSession.invincibleTimer--;
        }
        // A script waiting on the end of a run (its runEnding flag) gets the upload screen, then the
        // result screen; the upload's answer, or ten seconds without one, decides its outcome.
        if (GameSession.runEnding && GameSession.runEndScreen == 0) {
            GameSession.runEndScreen = 5;
            DataLoader.uploadState = 0;
        }
        ForumNavigator forum = DataLoader.loader;
        // The upload finishes when the reply is ready or endTime milliseconds have passed. It
        // counts as a success (2) only when it is ready with state 0; a timeout gives 3.
        if (DataLoader.uploadState == 1 && (forum.ready || System.currentTimeMillis() - forum.startTime > forum.endTime)) {
            DataLoader.uploadState = forum.ready && forum.state == 0 ? 2 : 3;
        }
        // Screens 10 and 11 last 30 frames, then give way to nextScreenId.
        if (screenId == 10 || screenId == 11) {
            if (++introTimer >= 30) {
                screenId = nextScreenId;
                introTimer = 0;
            }
        }
        // At most one finished task runs its script per frame. Others wait for the following
        // frames.
        for (int i = 0; i < TaskPool.activeCount; i++) {
            if (TaskPool.slotFlags[TaskPool.getSlotId(i)] == 3) {
                host.loadScript(TaskPool.getName(TaskPool.ids[i]));
                host.startScript(TaskPool.getFinishName(i));
                TaskPool.finishTask(i);
                break;
            }
        }
    }

    void paint(TileRenderer g) {
        int w = GameData.screenWidth;
        int h = GameData.screenHeight;
        short[][] view = TileMapRenderer.viewParams;
        TileMapRenderer map = GameData.tileMap;
        g.setClip(0, 0, w, h);
        g.fillBackground(0);
        // The tile counts add 2 to the cells that fit the screen. With cells 16 pixels wide, 176 /
        // 16 + 2 gives 13 columns.
        map.paintLayer(g, 0, view[0][6], view[1][6], view[0][7], view[1][7], w / view[0][9] + 2, h / view[1][9] + 2, 0, 0, w, h, false);
        TileGrid grid = GameData.cellGrid;
        // Layers are painted in order. Depth-sorted sprites only queue here and are drawn together
        // by the flush.
        for (int layer = 0; layer < grid.layerCount; layer++) {
            grid.paintLayer(layer, g);
        }
        // The first frame's update of layer 0 has cleaned up the stage's sprites.
        stageInitialized = true;
        GameData.renderQueue.flush(g);
        g.setClip(0, 0, w, h);
        // HUD: the hero's health and the coins.
        g.setColor(0xff0000);
        // Full health fills 60 pixels: 15 of 30 gives 30. maxHealth must not be 0.
        g.fillRect(4, 4, GameSession.health * 60 / GameSession.maxHealth, 4);
        g.setColor(0xffff00);
        g.drawText(String.valueOf(GameSession.coins), w - 4, 2, 24);
        // Cleared every frame, before the scene player paints.
        scrollRequest = false;
        host.paint(g);
        g.setClip(0, 0, w, h);
        if (ScenePlayer.timer > 0) {
            // Fade: black bands that close as the timer climbs to 45.
            g.setColor(0);
            for (int y = 0; y < h; y += 3) {
                // Band height is timer / 15. At 15, 30 and 45 the bands are 1, 2 and 3 pixels, and
                // at 3 they fill every 3-pixel step.
                g.fillRect(0, y, w, ScenePlayer.timer / 15);
            }
        }
        // The run-end screens cover everything drawn so far and take precedence over game over and
        // the shop.
        if (GameSession.runEndScreen == 5 || GameSession.runEndScreen == 4) {
            paintRunEnd(g);
        } else if (screenId == 6) {
            g.fillBackground(0);
            g.setColor(0xffffff);
            g.drawText("游戏结束", GameData.halfScreenWidth, GameData.halfScreenHeight, 33);
            LoadingScreen.drawLeft(g, (byte) 0);
        } else if (screenId == 8) {
            paintShop(g);
        }
    }

    /** What the upload screen has laid out: its state when it was, -1 for nothing. */
    private static int uploadShown = -1;

    /** The end of a run: the upload of its points (runEndScreen 5), then its result (4). */
    private static void paintRunEnd(TileRenderer g) {
        // Upload states 0 to 3 pick the text below. 4 stands for the result screen.
        int shown = GameSession.runEndScreen == 5 ? DataLoader.uploadState : 4;
        // Text is laid out once per shown state rather than every frame.
        if (uploadShown != shown || DataLoader.textBox.text == null) {
            int points = pointsA + pointsB + pointsC + score + pointsE;
            String[] upload = {"本局积分:" + points + "#r是否上传积分?", "上传中...", "上传成功!#r进入论坛?", "上传失败"};
            DataLoader.textBox.stop();
            DataLoader.textBox.layout(shown == 4 ? "本局结束#r积分:" + points : upload[shown], GameData.screenWidth - 20, GameData.screenHeight - 40, false, 0);
            uploadShown = shown;
        }
        g.fillBackground(0);
        g.setColor(0xffffff);
        DataLoader.textBox.draw(g, 10, 10);
        // No soft keys are offered while uploading. The result screen offers only the left one.
        if (shown != 1) {
            LoadingScreen.drawLeft(g, (byte) 0);
        }
        if (shown != 1 && shown != 4) {
            LoadingScreen.drawRight(g, (byte) 1);
        }
    }

    private static void paintShop(TileRenderer g) {
        if (promptOpen) {
            DataLoader.drawPrompt(g, shopItem, false);
            return;
        }
        g.fillBackground(0);
        g.setColor(0xffffff);
        String[] names = DataLoader.painter.itemNames;
        for (int i = 0; i < names.length; i++) {
            g.drawText((i == shopItem ? ">" : "") + names[i], 20, 20 + i * 20, 20);
        }
        LoadingScreen.drawLeft(g, (byte) 0);
        LoadingScreen.drawRight(g, (byte) 1);
    }

    /** After the frame: a scene change asked for by a script happens here, once all is drawn. */
    void afterPaint() {
        // A script changes sceneId. The loaded scene still has the old id until the transition
        // runs.
        if (sceneId != GameData.stageManager.getSceneId()) {
            this.controller.startTransition((byte) 3);
        }
    }

    /** Ends the purchase dialog and goes back to the stage. */
    static void closePurchase() {
        GameController.state = 3;
    }

    static void clearPrompt() {
        promptOpen = false;
        DataLoader.textBox.release();
    }

    /** Gives achievement id once. */
    static void awardOnce(int id) {
        if (itemBag.countOf(id) == 0) {
            itemBag.addItems(id, 1);
        }
    }

    /**
     * Takes mission id from /mission.dat, unless it is under way: it becomes active with its targets
     * still to do. A mission already held goes on as it was; with every mission slot taken, none is taken.
     */
    static void takeMission(int id) {
        // Flag 2 marks a mission already under way.
        if (TaskPool.slotFlags[id] == 2) {
            return;
        }
        int slot = TaskPool.addTask("/mission.dat", id);
        if (slot < 0) {
            return;
        }
        // A task slot already among the active ones is only marked, so it is never counted twice.
        for (int i = 0; i < TaskPool.activeCount; i++) {
            if (TaskPool.ids[i] == slot) {
                TaskPool.slotFlags[id] = 2;
                return;
            }
        }
        ItemInfo task = TaskPool.tasks[slot];
        int active = TaskPool.activeCount;
        // The new mission is appended after the active ones.
        TaskPool.ids[active] = (short) slot;
        if (task.type == 0 || task.type == 1) {
            // Types 0 and 1 keep every second data value from index 1. Data {a, 3, b, 5} gives
            // counts {3, 5}, and a trailing odd value is ignored.
            TaskPool.counts[active] = new short[task.data.length / 2];
            for (int i = 0; i < TaskPool.counts[active].length; i++) {
                TaskPool.counts[active][i] = task.data[i * 2 + 1];
            }
        }
        TaskPool.activeCount++;
        TaskPool.slotFlags[id] = 2;
    }

    static void adjustCoins(int amount) {
        GameSession.coins += amount;
    }

    /** Music 0 is the stage's, 1 the boss's. */
    static void playMusic(int id) {
        if (GameState.musicOn) {
            // Music 0 loads /5.mid and music 1 loads /6.mid. Nothing plays while music is off.
            MidiPlayer.load("/" + (5 + id) + ".mid");
            MidiPlayer.play(true, 50);
        }
    }
}
