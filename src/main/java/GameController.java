/*
 * Runs the game's top-level screen flow. init sets up shared data, text and the SMS purchase
 * helper, then starts a transition to the menu. After that, update, paint and the key handlers
 * each branch on the static state byte. A transition (state 1) takes several update calls: it
 * frees the screen being left, builds the one being entered and fills a progress bar before it
 * switches state. Inside the menu (state 2), GameState.menuScreen picks the sub-screen, and
 * keyPressed and paint must agree on its values. The purchase dialog (state 4) is driven by
 * DataLoader.painter.state, and paint grants the bought item when a purchase completes.
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

public final class GameController {
    /**
     * Owns the progress-bar drawing used while state is 1. Its images live in the static
     * LoadingScreen.images array, which init fills and release clears together with this
     * reference.
     */
    private LoadingScreen loadingScreen;
    /**
     * Set by init. Menu screens reach the MIDlet through it to read app properties and make
     * platform requests, and releaseHost forwards to it. It is static, so every controller
     * instance shares the same canvas.
     */
    static GameCanvas host;
    /**
     * The live menu object. Transition phase 1 releases it when leaving the menu, and phase 2
     * creates a fresh one whenever the menu is entered.
     */
    private GameState menu;
    /**
     * The live stage engine. It is released and nulled only when going from stage to menu. A
     * stage-to-stage transition keeps the object and only restarts it.
     */
    private GameEngine stage;
    /**
     * Top-level mode read by every dispatcher. 0 paints a pause notice and waits for a key, 1 runs
     * a transition, 2 is the menu, 3 is the running stage and 4 is the SMS purchase dialog.
     */
    static byte state;
    StageLogic stageLogic;

    /**
     * prevState and nextState are captured by startTransition. phase walks 0 to 4 across
     * successive update calls. progress is the bar value, kept between 0 and 100.
     */
    private byte prevState = 0;
    private byte nextState = 0;
    private byte phase = 0;
    private byte progress = 0;
    /**
     * Becomes true only when a transition reaches its final phase. paint draws the loading bar
     * only while it is true, so nothing is drawn during the first transition that init starts.
     */
    private boolean loadingDone = false;

    /**
     * When keyPressed leaves state 0, it restores the state held here. While loading is true, key
     * presses in state 0 are ignored and state stays 0.
     */
    byte afterLoadState = 0;
    byte tempState = 0;
    boolean loading = false;

    /**
     * Seven soft-key label strings. They are public and static, so other classes can index them by
     * the same label byte that paintSoftKeys receives.
     */
    public static String[] buttonLabels;

    static {
        buttonLabels = new String[]{"确认", "返回", "是", "否", "跳过", "退出", "变更"};
    }

    private static boolean renderFlag = true;
    private byte extraState = 0;
    /**
     * Selects an extra action at the end of each menu paint. -1 does nothing. 0 prints a divider
     * once and returns to -1. 1 clears the frame, prints an alert and moves to 2. 2 keeps clearing
     * the frame on every menu paint.
     */
    private byte drawAction = -1;
    private int spareCounter = 0;
    private byte spareA = 0;
    private byte spareB = 0;

    /**
     * The order matters. The StageLogic must exist before it is linked into GameData.cellGrid. The
     * loading screen and its sprites must be ready before the first transition paints its bar. The
     * purchase helper depends on values read from DataLoader.header and DataLoader.fields.
     */
    protected final void init(GameCanvas canvas) {
        try {
            host = canvas;
            DataImage.basePath = "/da/";
            GameData.loadConfig();
            GameData.debugMode = true;
            this.stageLogic = new StageLogic();
            // Links the shared cell grid to this controller's StageLogic, so grid code works on
            // the same session object the controller created.
            GameData.cellGrid.session = this.stageLogic;
            this.loadingScreen = new LoadingScreen();
            this.loadingScreen.host = this;
            // The array is sized to the sprite name list. A sprite whose .dat load throws
            // IOException is printed and left null, and loading continues with the next name.
            LoadingScreen.images = new DataImage[this.loadingScreen.spriteNames.length];

            for (int i = 0; i < this.loadingScreen.spriteNames.length; ++i) {
                try {
                    LoadingScreen.images[i] = DataImage.load(this.loadingScreen.spriteNames[i] + ".dat");
                } catch (IOException e) {
                    System.out.println("图片错误跳过");
                }
            }

            // Starts the transition to the menu right away, so update begins building GameState on
            // the next frames. Everything below runs inside the catch-all. If a later step throws,
            // the transition is still pending and the menu still appears.
            this.startTransition((byte) 2);
            GameEngine.strings = TextRenderer.loadShortTable("/wenzi.str");
            TextRenderer.initialize(new int[]{16777215}, 14, 14);
            MIDlet midlet = host.midlet;
            DataLoader.textBox = new MarkupText();
            DataLoader.uploadState = 0;
            // Font metrics are optional. When they are null, MarkupText's font, colours, tab
            // spacing and line height are not touched here.
            if (GameCanvas.fontMetrics != null) {
                MarkupText.font = GameCanvas.fontMetrics;
                MarkupText.digitColors = new int[]{16777215, 16777215, 16776960, 65280, 255};
                // The tab width and line height are copied from the font metrics, so markup layout
                // follows the canvas font.
                MarkupText.tabSpacing = MarkupText.font.cjkWidth;
                MarkupText.lineHeight = MarkupText.font.lineHeight;
            }

            // The navigator is created only if none exists, so calling init again reuses the one
            // from the first call.
            if (DataLoader.loader == null) {
                DataLoader.loader = new ForumNavigator(midlet, host.midlet.display, host, -6, -7, 176, 208, 17, 122);
            }

            // The ready flag comes from header[1]: a zero byte sets it true, and any other value
            // sets it false. It is passed on to the purchase helper below.
            if (DataLoader.header[1] == 0) {
                DataLoader.ready = true;
            } else {
                DataLoader.ready = false;
            }
            midlet.getAppProperty("QQGameUrl");
            DataLoader.emptyText = DataLoader.fields[3];
            // parseInt throws NumberFormatException if fields[4] is not a decimal integer. The
            // outer catch takes it, and the purchase setup and about text below are then skipped.
            DataLoader.valueA = Integer.parseInt(DataLoader.fields[4]);
            // As with the navigator, one purchase helper is kept across calls. initialize still
            // runs on every init, with the current DataLoader values.
            if (DataLoader.painter == null) {
                DataLoader.painter = new SmsPurchase();
            }

            // The two resource names come from smsMode with the suffixes .smc2 and .smt2. The 176
            // by 208 size becomes the helper's screenWidth and screenHeight, which the purchase
            // dialog paint uses for its fill and clip.
            DataLoader.painter.initialize(midlet, DataLoader.operatorCode, DataLoader.deviceModel, DataLoader.smsMode + ".smc2", DataLoader.smsMode + ".smt2", DataLoader.emptyText, DataLoader.ready, DataLoader.valueA, DataLoader.valueE, 176, 208);
            DataLoader.painter.cursor = 16777215;
            SmsPurchase.isSmsSupported();
            // Builds the text that menu screen 8 lays out on its first paint. The title comes from
            // DataLoader.titleText, and fields 2, 3 and 8 fill the remaining slots.
            DataLoader.aboutText = "游戏名称：#r" + DataLoader.titleText + "#r代理发行：#r" + DataLoader.fields[2] + "#r内容提供：#r示例游戏工作室#r客服电话：" + DataLoader.fields[3] + "#r客服邮箱：" + DataLoader.fields[8];
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Frees the loading images, then the menu, then the stage, then all GameData resources. Each
     * object is released only if it still exists, so calling this twice does not release anything
     * a second time.
     */
    protected final void release() {
        if (this.loadingScreen != null) {
            LoadingScreen.images = null;
            this.loadingScreen = null;
        }

        if (this.menu != null) {
            this.menu.release();
            this.menu = null;
        }

        if (this.stage != null) {
            this.stage.release();
            this.stage = null;
        }

        GameData.unloadAll();
    }

    /**
     * Routes a key by the top-level state: 3 is the running stage, 2 is the menu (sub-screen
     * chosen by GameState.menuScreen), 4 is the SMS purchase dialog, and 0 waits on the loader. State
     * 1, the transition, drops keys.
     */
    protected final void keyPressed(int keyCode) {
        if (state == 3) {
            this.stage.keyPressed(keyCode);
        } else {
            if (state == 2) {
                // GameState.menuScreen selects which menu sub-screen is showing, and paint() uses the
                // same values, so key and paint cases must stay paired.
                switch (GameState.menuScreen) {
                    case 0:
                        // Screen 0 is the timed splash. Any key resets its timer and advances
                        // menu.state. paint moves on to screen 1 once menu.state reaches zero or
                        // more.
                        menu.timer = 0;
                        ++menu.state;
                        break;
                    case 1:
                        if (keyCode == 12) {
                            GameState.menuScreen = 3;
                        } else if (keyCode == 13) {
                            GameCanvas.running = false;
                        }
                        break;
                    case 2:
                        // Screen 2 asks about music. Key 12 turns music on and starts the looping
                        // MIDI. Key 13 turns music off and also sets GameState.version to 0.
                        // Either answer continues to screen 4.
                        if (keyCode == 12) {
                            GameState.menuScreen = 4;
                            GameState.musicOn = true;
                            MidiPlayer.load("/5.mid");
                            MidiPlayer.play(true, 50);
                        } else if (keyCode == 13) {
                            GameState.menuScreen = 4;
                            GameState.version = 0;
                            GameState.musicOn = false;
                        }
                    case 3:
                    case 13:
                    case 15:
                    case 16:
                    default:
                        break;
                    case 4:
                        // Screen 4 is the title picture. Any key opens the main menu (screen 5).
                        GameState.menuScreen = 5;
                        break;
                    case 5:
                        // Keys 2 and 3 move through menu.order and wrap at both ends. With four
                        // entries, stepping back from 0 gives 3, and stepping forward from 3 gives
                        // 0.
                        if (keyCode == 2) {
                            menu.state = (byte) (--menu.state < 0 ? menu.order.length - 1 : menu.state);
                        } else if (keyCode == 3) {
                            menu.state = (byte) (++menu.state > menu.order.length - 1 ? 0 : menu.state);
                        } else if (keyCode == 12 || keyCode == 18 || keyCode == 4) {
                            System.out.println("menuData[mMenuIndex]" + menu.order[menu.state]);
                            // The action depends on the value stored in menu.order at the cursor,
                            // not on the cursor position. Reordering or trimming that array
                            // changes which entries appear without changing this mapping.
                            switch (menu.order[menu.state]) {
                                case 0:
                                    GameState.menuScreen = 12;
                                    break;
                                case 1:
                                    GameState.menuScreen = 6;
                                    break;
                                case 2:
                                    GameEngine.textRenderer.reset();
                                    GameState.menuScreen = 7;
                                    break;
                                case 3:
                                    GameEngine.textRenderer.reset();
                                    GameState.menuScreen = 8;
                                    break;
                                case 4:
                                    GameState.menuScreen = 19;
                                    break;
                                case 5:
                                    // Entry 5 stops the game loop and then asks the platform to
                                    // open the GameCenterUrl app property. If the request throws
                                    // ConnectionNotFoundException, the exception is only printed.
                                    MIDlet midlet = host.midlet;
                                    String url = host.midlet.getAppProperty("GameCenterUrl");
                                    GameCanvas.running = false;

                                    try {
                                        midlet.platformRequest(url);
                                    } catch (ConnectionNotFoundException e) {
                                        e.printStackTrace();
                                    }

                                    GameCanvas.running = false;
                                    break;
                                case 6:
                                    // Entry 6 hands control to the navigator by moving it to its
                                    // STATE_DONE state.
                                    DataLoader.loader.navigateTo(ForumNavigator.STATE_DONE);
                                    break;
                                case 7:
                                    GameState.menuScreen = 17;
                                    // Entry 7 opens the ranking screen (17). It marks the
                                    // navigator not ready, stamps the start time, allows 10000 ms
                                    // and asks the forum for rank data with the navigator as the
                                    // receiver. menu.phase is reset so screen 17 starts over.
                                    ForumNavigator navigator = DataLoader.loader;
                                    navigator.ready = false;
                                    navigator.startTime = System.currentTimeMillis();
                                    navigator.endTime = 10000L;
                                    navigator.forum.getRankData(3, navigator);
                                    menu.phase = 0;
                                    break;
                                case 8:
                                    GameState.menuScreen = 18;
                                    break;
                            }
                        }
                        break;
                    case 6:
                        try {
                            // Screen 6, the music setting: key 12 toggles music, stopping and
                            // releasing the player or reloading and looping the MIDI, and key 13
                            // returns to the main menu. Player exceptions are printed and do not
                            // escape.
                            if (keyCode == 12) {
                                if (GameState.musicOn) {
                                    GameState.musicOn = false;
                                    MidiPlayer.stop();
                                    MidiPlayer.release();
                                    System.out.println("11111111111");
                                } else {
                                    GameState.musicOn = true;
                                    MidiPlayer.load("/5.mid");
                                    MidiPlayer.play(true, 50);
                                    System.out.println("222222222");
                                }
                            } else if (keyCode == 13) {
                                GameState.menuScreen = 5;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 7:
                        // Screen 7, help: keys 14 and 0 page back, keys 15 and 1 page forward, and
                        // key 13 returns to the main menu.
                        if (keyCode != 14 && keyCode != 0) {
                            if (keyCode == 15 || keyCode == 1) {
                                GameEngine.textRenderer.nextPage();
                            }
                        } else {
                            GameEngine.textRenderer.prevPage();
                        }

                        if (keyCode == 13) {
                            GameState.menuScreen = 5;
                        }
                        break;
                    case 8:
                        if (keyCode == 12) {
                        } else if (keyCode == 13) {
                            // Leaving the about screen stops its text, and keys 0/14 and 1/15 page
                            // through it. Key 12 does nothing here.
                            GameState.menuScreen = 5;
                            menu.aboutText.stop();
                        } else if (keyCode == 0 || keyCode == 14) {
                            menu.aboutText.previousPage();
                        } else if (keyCode == 1 || keyCode == 15) {
                            menu.aboutText.nextPage();
                        }
                        break;
                    case 9:
                        if (keyCode == 12) {
                        }

                        if (keyCode == 13) {
                            // Screen 9 reacts only to key 13, which returns to the main menu.
                            GameState.menuScreen = 5;
                        }
                        break;
                    case 10:
                        if (keyCode == 12) {
                        }

                        if (keyCode == 13) {
                            // Screen 10 is the no-save notice. Key 13 goes back to the save-slot
                            // screen (12), not to the main menu.
                            GameState.menuScreen = 12;
                        }
                        break;
                    case 11:
                        // Screen 11: key 12 quits the game loop, and key 13 returns to the main
                        // menu.
                        if (keyCode == 12) {
                            GameCanvas.running = false;
                        } else if (keyCode == 13) {
                            GameState.menuScreen = 5;
                        }
                        break;
                    case 12:
                        // Screen 12 chooses between continue (selected 0) and new game (selected
                        // 1). Keys 12, 18 and 4 confirm. Both branches check for a save by opening
                        // the store named by ScenePlayer.storePrefix for reading.
                        if (keyCode == 12 || keyCode == 18 || keyCode == 4) {
                            if (menu.selected == 0) {
                                // continue: only possible when a save exists
                                if (!RecordStoreIO.openForRead(ScenePlayer.storePrefix)) {
                                    GameState.menuScreen = 10;
                                } else {
                                    // Continue sets both pending flags true before asking for the
                                    // stage transition. A new game, below, clears both instead.
                                    GameEngine.pendingSave = true;
                                    GameEngine.textRenderer.reset();
                                    menu.controller.startStage();
                                    GameEngine.pendingLoad = true;
                                }
                            } else if (!RecordStoreIO.openForRead(ScenePlayer.storePrefix)) {
                                // With no save on record, a new game skips the overwrite prompt
                                // and goes straight to the intro story (screen 14) with music
                                // restarted.
                                GameEngine.pendingSave = false;
                                GameEngine.pendingLoad = false;
                                GameState.menuScreen = 14;
                                menu.showStoryPage();
                                GameState.restartMusic();
                            } else if (menu.overwritePrompt == 0) {
                                // ask before overwriting the existing save
                                menu.overwritePrompt = 1;
                            } else if (menu.overwritePrompt == 1) {
                                GameEngine.pendingSave = false;
                                GameEngine.pendingLoad = false;
                                GameState.menuScreen = 14;
                                menu.showStoryPage();
                                GameState.restartMusic();
                                menu.overwritePrompt = 0;
                            }
                        } else if (keyCode == 14 || keyCode == 0) {
                            // The selection has two entries and wraps: moving up from 0 gives 1,
                            // and moving down from 1 gives 0.
                            menu.selected = --menu.selected < 0 ? 1 : menu.selected;
                        } else if (keyCode == 15 || keyCode == 1) {
                            menu.selected = ++menu.selected > 1 ? 0 : menu.selected;
                        }

                        // Key 13 is checked after the branches above. It first dismisses an open
                        // overwrite prompt, and only a second press leaves to the main menu.
                        if (keyCode == 13) {
                            if (menu.overwritePrompt == 1) {
                                menu.overwritePrompt = 0;
                            } else {
                                GameState.menuScreen = 5;
                            }
                        }
                        break;
                    case 14:
                        // The intro story can be skipped only with the key code held in
                        // GameData.rightSoftKey.
                        if (keyCode == GameData.rightSoftKey) {
                            GameEngine.textRenderer.reset();
                            menu.controller.startStage();
                        }
                        break;
                    case 17:
                        if (keyCode == 12) {
                        }
                        if (keyCode == 13) {
                            // Leaving the ranking screen restarts the menu music if music is on.
                            GameState.menuScreen = 5;
                            if (GameState.musicOn) {
                                GameState.stopAll();
                                GameState.playMusic();
                            }
                        }
                        break;
                    case 18:
                        if (keyCode == 12) {
                        }
                        if (keyCode == 13) {
                            GameState.menuScreen = 5;
                        }
                        break;
                    case 19:
                        if (keyCode == 12) {
                            // Screen 19, quit confirmation: key 12 ends the game loop, and key 13
                            // returns to the main menu.
                            GameCanvas.running = false;
                            GameCanvas.running = false;
                        } else if (keyCode == 13) {
                            GameState.menuScreen = 5;
                        }
                }
            } else if (state != 0 && state != 1) {
                if (state == 4) {
                    // In state 4, keys are routed by the purchase helper's own state, which
                    // matches the values paint uses to draw the dialog.
                    switch (DataLoader.painter.state) {
                        case 1:
                            // On the price confirmation (1), the arrow keys are ignored. Key 12
                            // moves the helper to its waiting state, and key 13 closes the
                            // purchase.
                            if (keyCode != 14 && keyCode != 0 && keyCode != 15 && keyCode != 1) {
                                if (keyCode == 12) {
                                    DataLoader.painter.state = DataLoader.painter.stateWaiting;
                                } else if (keyCode == 13) {
                                    GameEngine.closePurchase();
                                }
                            }
                        case 2:
                        case 4:
                        default:
                            break;
                        case 3:
                            SmsPurchase purchase;
                            // On the failure screen (3), key 12 retries by moving to the waiting
                            // state. Key 13 resets to 0 and re-selects the same item and
                            // sub-entry. Both act only while the helper reports its failed state.
                            if (keyCode == 12) {
                                purchase = DataLoader.painter;
                                if (purchase.state == purchase.stateFailed) {
                                    purchase.state = purchase.stateWaiting;
                                }
                            } else if (keyCode == 13) {
                                purchase = DataLoader.painter;
                                if (purchase.state == purchase.stateFailed) {
                                    purchase.state = 0;
                                    purchase.select(purchase.selectedIndex, purchase.selectedSub);
                                }
                            }
                            break;
                        case 5:
                            // On the success screen (5), key 12 closes the dialog according to
                            // GameEngine.selectedItem. Items 2 to 4 also start a scroll with
                            // string 34, while items 0, 1, 5 and 6 set screenId to 0. Any of these
                            // paths then resumes music and releases the shared text box.
                            if (keyCode == 12) {
                                if (GameEngine.selectedItem != 0 && GameEngine.selectedItem != 1) {
                                    if (GameEngine.selectedItem >= 2 && GameEngine.selectedItem <= 4) {
                                        GameEngine.closePurchase();
                                        GameEngine.clearPrompt();
                                        GameEngine.host.startScroll(GameEngine.strings[34], 0);
                                    } else if (GameEngine.selectedItem == 6) {
                                        GameEngine.closePurchase();
                                        GameEngine.clearPrompt();
                                        GameEngine.screenId = 0;
                                    } else if (GameEngine.selectedItem == 5) {
                                        GameEngine.closePurchase();
                                        GameEngine.clearPrompt();
                                        GameEngine.screenId = 0;
                                    }
                                } else {
                                    GameEngine.closePurchase();
                                    GameEngine.clearPrompt();
                                    GameEngine.screenId = 0;
                                }

                                GameState.playMusic();
                                DataLoader.textBox.release();
                            }
                    }
                }
            } else {
                // Any key in state 0 restores afterLoadState unless loading is still true. Music
                // restarts on resume only if it is enabled and the restored state is not the
                // purchase dialog.
                if (state == 0) {
                    if (!this.loading) {
                        if (state == 0) {
                            state = this.afterLoadState;
                            if (GameState.musicOn && state != 4) {
                                MidiPlayer.load("/5.mid");
                                MidiPlayer.play(true, 50);
                            }
                        }
                    }
                }
            }
        }

    }

    protected final void keyReleased(int keyCode) {
        // Key releases and repeats matter only to the running stage. In every other state they are
        // dropped.
        if (state == 3) {
            this.stage.keyReleased(keyCode);
        }

    }

    protected final void keyRepeated(int keyCode) {
        if (state == 3) {
            this.stage.keyRepeated(keyCode);
        }

    }

    /**
     * Each transition phase runs on its own update call. Phase 0 stops the music, phase 1 frees
     * the old screen, phase 2 builds the new one, phase 3 fills the bar and phase 4 switches
     * state. Progress also grows by 1 on every call, which shortens the fill.
     */
    protected final void update() {
        if (state == 3) {
            this.stage.update();
        } else if (state != 0 && state == 1) {
            // transition: stop music, free the old screen, build the new one, then fill the bar
            if (this.phase == 0) {
                this.phase = 1;
                MidiPlayer.stop();
                MidiPlayer.release();
            } else if (this.phase == 1) {
                // Leaving the menu frees the menu object. Leaving the stage for the menu releases
                // the stage state and the engine object. Going from stage to stage releases only
                // the stage state, so phase 2 reuses the engine.
                if (this.prevState == 2) {
                    if (this.menu != null) {
                        this.menu.release();
                        this.menu = null;
                    }
                } else if (this.prevState == 3) {
                    if (this.nextState == 2) {
                        if (this.stage != null) {
                            GameEngine.releaseStage();
                            this.stage.release();
                            this.stage = null;
                        }
                    } else if (this.nextState == 3 && this.stage != null) {
                        GameEngine.releaseStage();
                    }
                }

                // Garbage collection runs after the old screen is dropped and before phase 2
                // allocates the new one, which keeps the peak memory use lower.
                System.gc();
                this.phase = 2;
            } else if (this.phase == 2) {
                if (this.nextState == 2) {
                    this.menu = new GameState();
                    this.menu.init(this);
                } else if (this.nextState == 3) {
                    // The engine is created and initialised only when no engine exists. A reused
                    // engine is just started again.
                    if (this.stage == null) {
                        this.stage = new GameEngine();
                        this.stage.init(this);
                    }

                    this.stage.start();
                }

                System.gc();
                this.phase = 3;
            } else if (this.phase == 3) {
                // Phase 3 adds 10 and the common step adds 1, so progress grows by 11 per call.
                // Starting from 3 after phase 2, it goes 14, 25, 36, 47, 58, 69, 80 and 91. The
                // next call reaches 101, which switches to phase 4, and the increment below gives
                // 102, which is clamped to 100.
                this.progress += 10;
                if (this.progress >= 100) {
                    this.phase = 4;
                }
            } else if (this.progress >= 100 && this.phase == 4) {
                state = this.nextState;
                if (!this.loadingDone) {
                    this.loadingDone = true;
                }

                if (GameState.musicOn) {
                    GameState.playMusic();
                }
            }

            // The clamp keeps the bar value at 100 and keeps the byte well below its maximum of
            // 127 while phase 4 waits.
            ++this.progress;
            if (this.progress > 100) {
                this.progress = 100;
            }
        }

    }

    /**
     * Only the stage has post-paint work. In every other state this method does nothing.
     */
    protected final void afterPaint() {
        if (state == 3) {
            this.stage.afterPaint();
        }

    }

    protected final void paint(TileRenderer renderer) {
        if (state == 3) {
            this.stage.paint(renderer);
        } else {
            if (state == 2) {
                switch (GameState.menuScreen) {
                    case 0:
                        if (menu.state >= 0) {
                            menu.timer = 0;
                            menu.state = 0;
                            GameEngine.textRenderer.reset();
                            GameState.menuScreen = 1;
                        } else if (menu.timer < 45) {
                            ++menu.timer;
                        } else if (menu.state < 0) {
                            menu.timer = 0;
                            ++menu.state;
                        }
                        break;
                    case 1:
                        renderer.fillBackgroundRgb(0, 0, 0);
                        renderer.setColorRgb(255, 255, 255);
                        renderer.drawText("版权信息", GameData.halfScreenWidth, 10, 17);
                        GameEngine.textRenderer.setText(GameEngine.strings[28], GameData.screenWidth - 30, 310, false, 0);
                        renderer.setColor(16777215);
                        GameEngine.textRenderer.draw(renderer, 20, 45);
                        menu.controller.paintSoftKeys(renderer, (byte) 0, (byte) 5, 0, 0, GameData.screenWidth, GameData.screenHeight);
                        break;
                    case 2:
                        renderer.setColor(0);
                        renderer.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                        renderer.drawFrame(menu.images[0], GameData.halfScreenWidth, GameData.halfScreenHeight, 3);
                        renderer.drawFrame(menu.images[1], GameData.halfScreenWidth, GameData.halfScreenHeight + menu.images[0].getHeight() + 5, 3);
                        renderer.setColor(16777215);
                        menu.controller.paintSoftKeys(renderer, (byte) 2, (byte) 3, 0, 0, GameData.screenWidth, GameData.screenHeight);
                        break;
                    case 3:
                        // menu.tick counts frames on this screen. Ticks 0 and 1 draw
                        // DataLoader.logo on its own background colour straight through the canvas
                        // graphics. Ticks 2 to 21 draw picture 20. Tick 22 moves to the music
                        // question and drops the logo reference.
                        if (menu.tick < 2) {
                            GameCanvas.graphics.setColor(DataLoader.logoRed, DataLoader.logoGreen, DataLoader.logoBlue);
                            GameCanvas.graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                            GameCanvas.graphics.drawImage(DataLoader.logo, GameData.halfScreenWidth, GameData.halfScreenHeight, 3);
                        } else if (menu.tick < 22) {
                            renderer.setColor(0);
                            renderer.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                            renderer.drawFrame(menu.images[20], GameData.halfScreenWidth, GameData.halfScreenHeight, 3);
                        } else {
                            GameState.menuScreen = 2;
                            if (DataLoader.logo != null) {
                                DataLoader.logo = null;
                            }
                        }

                        ++menu.tick;
                        break;
                    case 4:
                        renderer.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                        renderer.setColor(16777215);

                        // The background is 13 rows by 11 columns of 16-pixel tiles. The tile
                        // index runs row by row, so row 2, column 3 draws tile 25 at x 48, y 32.
                        for (int row = 0; row < 13; ++row) {
                            for (int col = 0; col < 11; ++col) {
                                renderer.drawTile(menu.images[2], 11 * row + col, col << 4, row << 4, 0);
                            }
                        }

                        // cursor / 2 % 2 switches between images 3 and 4 every two frames to blink
                        // the prompt.
                        renderer.drawFrame(menu.images[3 + menu.frameCount / 2 % 2], GameData.halfScreenWidth, GameData.screenHeight - 30, 17);
                        break;
                    case 5:
                        renderer.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                        renderer.setColor(16777215);

                        for (int row = 0; row < 13; ++row) {
                            for (int col = 0; col < 11; ++col) {
                                renderer.drawTile(menu.images[2], 11 * row + col, col << 4, row << 4, 0);
                            }
                        }

                        // Menu entries are laid out 17 pixels apart. With halfScreenWidth 120,
                        // entry 2's frame sits at x 35 + 120 - 110 + 34 = 79. The cursor entry is
                        // raised by 15 or 16 pixels, switching every four frames.
                        for (int item = 0; item < menu.order.length; ++item) {
                            // the highlighted entry is raised and bobs
                            int lift;
                            if (menu.state == item) {
                                lift = 15 + menu.frameCount / 4 % 2;
                            } else {
                                lift = 0;
                            }

                            renderer.drawFrame(menu.images[15], 35 + GameData.halfScreenWidth - 110 + item * 17, GameData.screenHeight - 90 - lift, 0);
                            renderer.drawFrame(menu.images[6 + menu.order[item]], 32 + GameData.halfScreenWidth - 110 + 5 + item * 17, GameData.screenHeight - 85 - lift, 0);
                        }

                        // Two tile-30 arrows bracket the menu row and move apart and together by
                        // one pixel every four frames. The second one is drawn through
                        // drawTileAligned with an extra argument of 2.
                        renderer.drawTile(menu.uiData.tileSet, 30, 35 + GameData.halfScreenWidth - 110 + menu.frameCount / 4 % 2 - 10, GameData.screenHeight - 60, 0);
                        renderer.drawTileAligned(menu.uiData.tileSet, 30, 145 - GameData.halfScreenWidth + 110 - menu.frameCount / 4 % 2, GameData.screenHeight - 60, 0, 2);
                        break;
                    case 6:
                        renderer.setColor(30121);
                        renderer.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                        HudRenderer.drawFrame(renderer, 8199194, 0, 0, GameData.screenWidth, GameData.screenHeight, LoadingScreen.images[6], LoadingScreen.images[5]);
                        renderer.setColor(16777215);
                        // Shows the current music setting, with the back label drawn bottom-right
                        // and the confirm label bottom-left.
                        if (GameState.musicOn) {
                            renderer.drawText("开", GameData.screenWidth / 2 - 10, GameData.screenHeight / 2, 0);
                        } else {
                            renderer.drawText("关", GameData.screenWidth / 2 - 10, GameData.screenHeight / 2, 0);
                        }

                        renderer.setColor(16777215);
                        renderer.drawText("返回", GameData.screenWidth - 5, GameData.screenHeight - 5, 40);
                        renderer.drawText("确定", 5, GameData.screenHeight - 5, 36);
                        break;
                    case 7:
                        renderer.setColor(30121);
                        renderer.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                        menu.uiData.drawFrame(renderer, 19, null, 0, 0);
                        renderer.setColor(16777215);
                        // The help page text is set from helpText[0] on each frame. The page
                        // indicator strings are looked up in helpText by the renderer's
                        // currentPage and pageCount.
                        GameEngine.textRenderer.setText(GameState.helpText[0], GameData.screenWidth - 30, 140, false, 0);
                        GameEngine.textRenderer.draw(renderer, 20, 45);
                        TextRenderer.drawString(renderer, GameState.helpText[GameEngine.textRenderer.currentPage], GameData.halfScreenWidth - 10, GameData.screenHeight - 10, 3);
                        TextRenderer.drawString(renderer, GameState.helpText[GameEngine.textRenderer.pageCount], GameData.halfScreenWidth + 10, GameData.screenHeight - 10, 3);
                        break;
                    case 8:
                        menu.uiData.drawFrame(renderer, 20, null, 0, 0);
                        renderer.setColor(16777215);
                        // The about text is laid out lazily. The first frame only runs layout and
                        // draws no body, and later frames draw the laid-out pages.
                        if (menu.aboutText.text == null) {
                            menu.aboutText.layout(DataLoader.aboutText, GameData.screenWidth - 30, GameData.screenHeight - 20 - 30, false, 25);
                        } else {
                            menu.aboutText.draw(renderer, 15, 20);
                        }

                        renderer.drawText(menu.aboutText.pageCount + "", GameData.screenWidth / 2 + 15, GameData.screenHeight - 3, 36);
                        renderer.drawText(menu.aboutText.currentPage + "", GameData.screenWidth / 2 - 15, GameData.screenHeight - 3, 40);
                        break;
                    case 9:
                        renderer.fillBackgroundRgb(0, 0, 0);
                        renderer.setColorRgb(255, 255, 255);
                        renderer.drawText("更多", GameData.halfScreenWidth, 10, 17);
                        menu.controller.paintSoftKeys(renderer, (byte) 0, (byte) 1, 0, 0, GameData.screenWidth, GameData.screenHeight);
                        break;
                    case 10:
                        renderer.fillBackgroundRgb(0, 0, 0);
                        renderer.setColorRgb(255, 255, 255);
                        HudRenderer.drawFrame(renderer, 8199194, 0, 0, GameData.screenWidth, GameData.screenHeight, LoadingScreen.images[6], LoadingScreen.images[5]);
                        renderer.setColor(16777215);
                        renderer.drawText("无存档", GameData.halfScreenWidth, GameData.halfScreenHeight - 10, 17);
                        renderer.drawText("请返回菜单开始新游戏", GameData.halfScreenWidth, GameData.halfScreenHeight + 10, 17);
                        menu.controller.paintSoftKeys(renderer, (byte) -1, (byte) 1, 0, 0, GameData.screenWidth, GameData.screenHeight);
                        break;
                    case 11:
                    case 13:
                    case 15:
                    case 16:
                    default:
                        break;
                    case 12:
                        renderer.setColor(30121);
                        renderer.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                        // The two-entry cursor is drawn at y 78 for entry 0 and y 115 for entry 1
                        // (37 pixels apart). Its arrows swing by one pixel every two frames.
                        if (menu.overwritePrompt == 0) {
                            menu.uiData.drawFrame(renderer, 18, null, 0, 0);
                            renderer.drawTile(menu.uiData.tileSet, 30, 0 + menu.frameCount / 2 % 2 + 136, 78 + menu.selected * 37, 0);
                            renderer.drawTileAligned(menu.uiData.tileSet, 30, 0 - menu.frameCount / 2 % 2 + 30, 78 + menu.selected * 37, 0, 2);
                        } else {
                            renderer.setColor(30121);
                            renderer.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                            renderer.setColor(16777215);
                            renderer.drawText("新建游戏将", GameData.screenWidth / 2, GameData.screenHeight / 2 - 15, 17);
                            renderer.drawText("会覆盖进度", GameData.screenWidth / 2, GameData.screenHeight / 2 + 15, 17);
                            renderer.drawText("确定", 5, GameData.screenHeight - 5, 36);
                            renderer.drawText("返回", GameData.screenWidth - 5, GameData.screenHeight - 5, 40);
                        }
                        break;
                    case 14:
                        renderer.setColor(0);
                        renderer.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                        // The story picture for the current page slides at 8 pixels per frame.
                        // Pages 0 and 2 come in from a negative scrollX, and page 1 comes in from
                        // a positive one.
                        renderer.drawFrame(menu.images[17 + menu.storyPage], menu.scrollX, 0, 0);
                        renderer.setColor(16777215);
                        renderer.drawText("跳过", GameData.screenWidth, GameData.screenHeight, 40);
                        // slide the story picture into place before showing its text
                        if (menu.storyPage == 0 || menu.storyPage == 2) {
                            if (menu.scrollX < 0) {
                                menu.scrollX += 8;
                            } else {
                                menu.pictureInPlace = true;
                            }
                        } else if (menu.storyPage == 1) {
                            if (menu.scrollX > 0) {
                                menu.scrollX -= 8;
                            } else {
                                menu.pictureInPlace = true;
                            }
                        }

                        // Once the picture is in place, the page text stays for 60 frames. Then
                        // pages 0 and 1 advance to the next page, and page 2 starts the stage.
                        if (menu.pictureInPlace) {
                            renderer.setColor(16777215);
                            GameEngine.textRenderer.draw(renderer, 20, GameData.halfScreenHeight + 30);
                            if (menu.storyTimer < 60) {
                                ++menu.storyTimer;
                            } else if (menu.storyPage < 2) {
                                ++menu.storyPage;
                                menu.showStoryPage();
                            } else {
                                GameEngine.textRenderer.reset();
                                menu.controller.startStage();
                            }
                        }
                        break;
                    case 17:
                        // The ranking screen draws itself through the menu object, using the state
                        // set up when its menu entry was chosen.
                        menu.paint(renderer);
                        break;
                    case 18:
                        HudRenderer.drawFrame(renderer, 8199194, 0, 0, GameData.screenWidth, GameData.screenHeight, LoadingScreen.images[6], LoadingScreen.images[5]);
                        renderer.setColor(16776960);
                        renderer.drawText("推荐游戏", GameData.halfScreenWidth, 10, 17);
                        renderer.drawTile(menu.uiData.tileSet, 13, GameData.screenWidth - 5, GameData.screenHeight - 5, 40);
                        break;
                    case 19:
                        renderer.setColor(0);
                        renderer.fillRect(0, 0, 240, 320);
                        renderer.fillBackgroundRgb(0, 0, 0);
                        renderer.setColorRgb(255, 255, 255);
                        renderer.drawText("是否退出", GameData.halfScreenWidth, 10, 17);
                        menu.controller.paintSoftKeys(renderer, (byte) 0, (byte) 1, 0, 0, GameData.screenWidth, GameData.screenHeight);
                }

                // menu.frameCount counts painted frames and drives all the blinking and bobbing above.
                ++menu.frameCount;
                // Runs after the sub-screen has drawn, so the drawAction fills cover that frame's
                // menu drawing.
                switch (this.drawAction) {
                    case 0:
                        this.drawAction = -1;
                        LoadingScreen.printDivider();
                        break;
                    case 1:
                        renderer.fillBackground(0);
                        this.drawAction = 2;
                        LoadingScreen.printAlert();
                        break;
                    case 2:
                        renderer.fillBackground(0);
                }
            } else if (state == 0) {
                // State 0 paints a pause notice. keyPressed leaves this state on the next key
                // unless loading is set.
                renderer.fillBackgroundRgb(0, 0, 0);
                renderer.setColor(16777215);
                renderer.drawText("暂停", GameData.halfScreenWidth, 10, 17);
                renderer.drawText("按任意键恢复", GameData.halfScreenWidth, 35, 17);
            } else if (state == 1) {
                // During a transition, the bar shows progress out of 100, but only after an
                // earlier transition has finished.
                if (this.loadingDone) {
                    this.loadingScreen.paint(renderer, this.progress, 100);
                }
            } else if (state == 4) {
                // The dialog is drawn over a black fill sized to the purchase helper's own screen
                // dimensions, not the game's screen size.
                renderer.setColor(0);
                renderer.fillRect(0, 0, DataLoader.painter.screenWidth, DataLoader.painter.screenHeight);
                switch (DataLoader.painter.state) {
                    case 1:
                        renderer.setClip(0, 0, DataLoader.painter.screenWidth, DataLoader.painter.screenHeight);
                        // Once the spending limit is reached, the dialog offers the item for free.
                        // Otherwise it shows the message count, the price per message and the
                        // number sent so far, and names the next message as count plus one.
                        if (DataLoader.painter.isLimitReached()) {
                            DataLoader.painter.drawWrappedText(renderer, "您已经付满" + DataLoader.painter.spendingLimit + "元的付费上限，可以免费购买此功能，点击'确定'继续。", DataLoader.painter.screenWidth - 20, 10, 10, 25);
                        } else {
                            DataLoader.painter.drawWrappedText(renderer, "共需发送" + DataLoader.painter.getUnitCount(DataLoader.painter.selectedIndex) + "条短信，信息费" + DataLoader.painter.getSmsPrice(DataLoader.painter.selectedIndex) + "元/条(不含通信费)。\n已成功发送" + DataLoader.painter.purchaseCounts[DataLoader.painter.selectedIndex] + "条，\n将要发送第" + (DataLoader.painter.purchaseCounts[DataLoader.painter.selectedIndex] + 1) + "条,点击'确定'继续。", DataLoader.painter.screenWidth - 20, 10, 10, 25);
                        }

                        // Channel 0 puts back on the right and confirm on the left. Any other
                        // channel swaps the two sides.
                        if (DataLoader.painter.channel == 0) {
                            renderer.drawText("返回", DataLoader.painter.screenWidth - 25, DataLoader.painter.screenHeight - 25, 17);
                            renderer.drawText("确定", 25, DataLoader.painter.screenHeight - 25, 17);
                        } else {
                            renderer.drawText("返回", 25, DataLoader.painter.screenHeight - 25, 17);
                            renderer.drawText("确定", DataLoader.painter.screenWidth - 25, DataLoader.painter.screenHeight - 25, 17);
                        }
                        break;
                    case 2:
                        // The state is moved to 100 before the helper's thread starts, so later
                        // frames show the sending notice and this case cannot start a second
                        // thread.
                        DataLoader.painter.state = 100;
                        new Thread(DataLoader.painter).start();
                        break;
                    case 3:
                        renderer.setClip(0, 0, DataLoader.painter.screenWidth, DataLoader.painter.screenHeight);
                        DataLoader.painter.drawWrappedText(renderer, "发送第" + (DataLoader.painter.purchaseCounts[DataLoader.painter.selectedIndex] + 1) + "条信息失败,需要重新发送么?", DataLoader.painter.screenWidth - 20, 10, 10, 25);
                        if (DataLoader.painter.channel == 0) {
                            renderer.drawText("返回", DataLoader.painter.screenWidth - 25, DataLoader.painter.screenHeight - 25, 17);
                            renderer.drawText("确定", 25, DataLoader.painter.screenHeight - 25, 17);
                        } else {
                            renderer.drawText("返回", 25, DataLoader.painter.screenHeight - 25, 17);
                            renderer.drawText("确定", DataLoader.painter.screenWidth - 25, DataLoader.painter.screenHeight - 25, 17);
                        }
                        break;
                    case 4:
                        renderer.setClip(0, 0, DataLoader.painter.screenWidth, DataLoader.painter.screenHeight);
                        if (DataLoader.painter.isLimitReached()) {
                            DataLoader.painter.drawWrappedText(renderer, "请返回游戏!", DataLoader.painter.screenWidth - 20, 10, 10, 25);
                        } else {
                            DataLoader.painter.drawWrappedText(renderer, "信息发送成功!", DataLoader.painter.screenWidth - 20, 10, 10, 25);
                        }
                        break;
                    case 5:
                        renderer.setClip(0, 0, DataLoader.painter.screenWidth, DataLoader.painter.screenHeight);
                        if (DataLoader.painter.isLimitReached()) {
                            DataLoader.painter.drawWrappedText(renderer, "请返回游戏!", DataLoader.painter.screenWidth - 20, 10, 10, 25);
                        } else {
                            DataLoader.painter.drawWrappedText(renderer, "信息发送成功!请返回游戏!", DataLoader.painter.screenWidth - 20, 10, 10, 25);
                        }

                        if (DataLoader.painter.channel == 0) {
                            renderer.drawText("确定", 25, DataLoader.painter.screenHeight - 25, 17);
                        } else {
                            renderer.drawText("确定", DataLoader.painter.screenWidth - 25, DataLoader.painter.screenHeight - 25, 17);
                        }
                        break;
                    case 100:
                        renderer.setClip(0, 0, DataLoader.painter.screenWidth, DataLoader.painter.screenHeight);
                        DataLoader.painter.drawWrappedText(renderer, "发送中...", DataLoader.painter.screenWidth - 20, 10, 10, 25);
                }

                // purchase finished: grant the bought item
                if (DataLoader.painter.state == DataLoader.painter.stateDone) {
                    DataLoader.painter.state = DataLoader.painter.stateSkipped;
                    if (GameEngine.selectedItem == 0) {
                        GameEngine.clueState = 1;
                        GameSession.coins += 5000;
                        GameEngine.bonusCount += 4;
                    } else if (GameEngine.selectedItem == 1) {
                        GameEngine.altClueState = 1;
                        GameSession.coins += 2000;
                        GameEngine.bonusCount += 2;
                    } else if (GameEngine.selectedItem == 2) {
                        GameSession.coins += 8888;
                        GameEngine.bonusCount += 2;
                    } else if (GameEngine.selectedItem == 3) {
                        GameEngine.hintLevel = 4;
                        GameEngine.bonusCount += 2;
                    } else if (GameEngine.selectedItem == 4) {
                        GameEngine.resumeFlag = 1;
                        GameSession.pauseFlag = 30;
                        GameEngine.bonusCount += 2;
                    } else if (GameEngine.selectedItem == 5) {
                        ScenePlayer.mode = 1;
                        GameEngine.textRenderer.reset();
                        DataLoader.textBox.release();
                        GameEngine.bonusCount += 2;
                    } else if (GameEngine.selectedItem == 6) {
                        // Item 6 revives a player at zero health with full health, 60 frames of
                        // invincibility and a 60-frame skip entry for the player's grid cell. It
                        // also raises tickCount to at least 10.
                        if (GameSession.health <= 0) {
                            GameSession.health = GameSession.maxHealth;
                            GameSession.invincibleTimer = 60;
                            GameData.cellGrid.skipCount[GameData.playerLayer][GameData.playerIndex] = 60;
                        }

                        if (GameSession.tickCount <= 10) {
                            GameSession.tickCount = 10;
                            ScenePlayer.mode = 1;
                        }

                        ScenePlayer.flag = false;
                        GameEngine.textRenderer.reset();
                        DataLoader.textBox.release();
                        GameEngine.bonusCount += 2;
                    }

                    // Awards are tied to exact totals. Starting from 0, buying item 0 gives 4 and
                    // triggers award 30, and then item 1 gives 6 and triggers award 31.
                    if (GameEngine.bonusCount == 4) {
                        GameEngine.awardOnce(30);
                    } else if (GameEngine.bonusCount == 6) {
                        GameEngine.awardOnce(31);
                    } else if (GameEngine.bonusCount == 10) {
                        GameEngine.awardOnce(32);
                    }

                    // Shop data is saved after every grant, so the granted item and the bonus
                    // count persist.
                    ScenePlayer.saveShop();
                }
            }

        }
    }

    /**
     * Starts a transition only from the menu. In any other state the call does nothing.
     */
    public final void startStage() {
        if (state == 2) {
            this.startTransition((byte) 3);
        }

    }

    /**
     * Starts a transition back to the menu only from the running stage.
     */
    public final void backToMenu() {
        if (state == 3) {
            this.startTransition((byte) 2);
        }

    }

    /**
     * Records where the transition starts and where it goes, resets the phase and the bar, and
     * enters state 1. update then finishes the work over the next frames.
     */
    void startTransition(byte target) {
        this.prevState = state;
        this.nextState = target;
        this.phase = 0;
        this.progress = 0;
        state = 1;
    }

    public static void releaseHost() {
        host.release();
    }

    /**
     * Draws the soft keys' labels from buttonLabels; a label index of -1 draws nothing on that side.
     */
    public final void paintSoftKeys(TileRenderer renderer, byte leftLabel, byte rightLabel, int x, int y, int width, int height) {
        // The clip starts at 0,0 and covers width by height.
        renderer.setClip(0, 0, width, height);
        if (leftLabel != -1) {
            this.paintSoftKey(renderer, leftLabel, true, 0, 0, width, height);
        }

        if (rightLabel != -1) {
            this.paintSoftKey(renderer, rightLabel, false, 0, 0, width, height);
        }

    }

    /**
     * Left labels go to LoadingScreen.drawLeft and right labels to drawRight, whatever renderFlag
     * holds.
     */
    private void paintSoftKey(TileRenderer renderer, byte label, boolean left, int x, int y, int width, int height) {
        if (renderFlag) {
            if (left) {
                LoadingScreen.drawLeft(renderer, label);
            } else {
                LoadingScreen.drawRight(renderer, label);
            }
        } else if (left) {
            LoadingScreen.drawLeft(renderer, label);
        } else {
            LoadingScreen.drawRight(renderer, label);
        }

    }
}
