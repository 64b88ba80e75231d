/*
 * Runs scripted scenes on top of the map. The interpreter held in `script` is driven from `paint`:
 * for each active channel it calls `applyCommand` once and, if that cannot finish at once, polls
 * `executeCommand` on later paint calls until it returns true, while `evaluate` answers the
 * interpreter's value queries. Long-running commands such as dialogue, result boxes, task panels,
 * image views and the quiz keep their progress in instance flags. `paint` draws whatever those
 * flags mark as open, and `onKey` sets the flags that the polled commands wait on (`dismissed`,
 * `resultDone`, `panelDone`, `closeRequested`, `lastChoice`, `lastKey`). Most state touched here
 * lives in static fields of GameEngine, GameSession, GameData and TaskPool, and the static save
 * and load methods write and read it through RecordStoreIO in a fixed field order.
 */
import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

// 剧本脚本调度器
// 管理剧本场景的执行、对话显示和交互
public final class ScenePlayer {

    // ------------------------------------------------------------------
    // 字段
    // ------------------------------------------------------------------

    /** 游戏引擎引用 */
    private GameEngine game;

    /** 脚本解释器 */
    SoundSequencer script;

    /** 上一条命令（调试用） */
    private int lastCommand;

    /** 按次数等待命令的计数器 */
    private int counter;

    /** 渐变计时值（0-45） */
    public static int timer;

    /** 渐变已开始标志 */
    private boolean started;

    /** 渐变完成标志 */
    private boolean finished;

    /** 对话框活跃标志 */
    private boolean active;

    /** 对话已被玩家确认关闭 */
    private boolean dismissed;

    /** 说话者位置（1 为左侧） */
    private int speakerSide;

    /** 说话者编号 */
    private int speaker;

    /**
     * 对话提示图片。
     */
    public DataImage[] images;

    /** 图片显示状态 */
    private boolean showingImage;

    /** 图片关闭标志 */
    private boolean closeRequested;

    /**
     * 背景图片（可能为null）。
     */
    private DataImage background;

    /** 滚动字幕文字 */
    private short[] pageData;

    /**
     * 页面滚动 X 偏移。
     */
    private static int scrollX;

    /** 为 0 时字幕滚动一次后结束，否则循环滚动 */
    private int scrollLimit;

    /**
     * 滚动激活标志。
     */
    private static boolean scrolling;

    /** 最后按下的按键位置（-1 为无） */
    private int lastKey;

    /** 结果显示激活标志 */
    private boolean showingResult;

    /** 结果显示完成标志 */
    private boolean resultDone;

    /**
     * 问答页文本（题目、四个选项和两段答案，共 7 段）。
     */
    public short[][] frames;

    /** 问答面板打开标志 */
    private boolean dialogOpen;

    /** 最后选择的选项索引 */
    private byte lastChoice;

    /** 问答面板显示模式 */
    static byte mode;

    /** 问答面板光标位置 */
    private byte step;

    /** 正确选项 */
    private static byte rightChoice;

    /** 已跳转到失败界面标志 */
    static boolean flag;

    /** 输入延迟计数器（防止快速点击） */
    private int delay;

    /** 花费金币查看答案的确认提示显示中 */
    private boolean showHelp;

    /** 同步标志数组 */
    public int[] flags;

    /** 镜头移动命令的阶段 */
    private int phase;

    /** 任务面板标志 */
    private boolean panelOpen;

    /** 任务面板完成标志 */
    private boolean panelDone;

    /** 任务面板类型 */
    private int panelType;

    /** 任务面板倒计时计数器 */
    private int panelTimer;

    /** 图文菜单激活标志 */
    static boolean menuOpen;

    /** 当前显示的图文索引 */
    private int menuIndex;

    /** 说话者编号对应的头像图块 */
    private int[] avatarTiles;

    /** 帧计数器 */
    public int frameCounter;

    /** 脚本正在执行命令 */
    public static boolean paused;

    /** 记录库名称前缀 */
    static String storePrefix = "baozi";

    // ------------------------------------------------------------------
    // 构造函数
    // ------------------------------------------------------------------

    public ScenePlayer(GameEngine gameEngine) {
        // Starting `lastCommand` at -1 lets `applyCommand` log the first command it receives, even
        // command 0, because -1 never equals a real command.
        this.lastCommand = -1;
        this.showHelp = false;
        this.phase = 0;
        this.counter = 0;
        this.showingImage = false;
        this.closeRequested = false;
        // Avatar tile for each speaker number, 0 to 16, indexed by `speaker` in `paint`.
        this.avatarTiles = new int[]{10, 9, 8, 7, 32, 45, 10, 119, 10, 51, 125, 126, 127, 128, 10, 10, 10};
        this.lastKey = 0;
        this.game = gameEngine;
        // The interpreter is built with this player as its first argument; `paint` later
        // dispatches each channel's command to the interpreter's host through `applyCommand` and
        // `executeCommand`.
        this.script = new SoundSequencer(this, false, 5, 5, 5);
        // `timer` is static, so constructing a player resets the shared fade value that cases 21,
        // 22 and 37 and `tickDelay` step.
        timer = 0;
        this.counter = 0;
        this.started = false;
        this.finished = false;
        this.closeRequested = false;
        this.showingImage = false;
        // `paused` is static as well; `applyCommand` sets it on every call and cases 18, 57 and 60
        // of `executeCommand` clear it again.
        paused = false;
        this.dialogOpen = false;
        this.background = null;
        // -1 means no quiz answer has been confirmed yet; case 53 keeps waiting until `onKey`
        // stores the correct choice here, and `loadScene` puts -1 back for each new question.
        this.lastChoice = -1;
        // The two prompt images alternate in `paint` through `frameCounter / 2 % 2`, so each one
        // shows for two paint calls in turn.
        this.images = new DataImage[2];
        this.frameCounter = 0;
        // Seven rows of quiz text, filled by `loadScene`: row 0 is the question, rows 1 to 4 the
        // options, and rows 5 and 6 the texts shown in modes 2 and 1.
        this.frames = new short[7][];
        // The script directory "/script/" and the ".str" suffix are given to the interpreter class
        // through a static call, before any script is loaded by name.
        SoundSequencer.setScriptPaths("/script/", ".str");
        // If either load throws, the trace is printed and construction still completes, with that
        // image entry left null.
        try {
            this.images[0] = DataImage.load("0_0.dat");
            this.images[1] = DataImage.load("0_1.dat");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    // ------------------------------------------------------------------
    // 脚本命令表达式求值
    // ------------------------------------------------------------------

    /**
     * 求值脚本查询命令，未知的操作码原样返回。
     */
    public final int evaluate(int op) {
        // Query arguments come from two places: cases 30, 65 and 82 read the interpreter stack
        // through `getStackValue`, while the cell queries 31 to 34 read the current command's
        // locals through `getLocal`.
        int result = op;
        switch (op) {
            // 30：取区间内的随机数
            case 30: {
                // Stack slots 0 and 1 are the two bounds handed to `RandomUtil.randomBetween`; the
                // result is returned to the script unchanged.
                int a = this.script.getStackValue(0);
                int b = this.script.getStackValue(1);
                result = RandomUtil.randomBetween(a, b);
                break;
            }
            // 31：读取单元格 X 坐标
            case 31: {
                // Unlike most cell commands in `executeCommand`, the second local is passed
                // straight through as a slot and is not first mapped with `findTileSlot`, so
                // scripts must supply a slot here, not a tile id.
                int layer = this.script.getLocal(0);
                int slot = this.script.getLocal(1);
                result = GameData.cellGrid.getPosX(layer, slot);
                break;
            }
            // 32：读取单元格 Y 坐标
            case 32: {
                int layer = this.script.getLocal(0);
                int slot = this.script.getLocal(1);
                result = GameData.cellGrid.getPosY(layer, slot);
                break;
            }
            // 33：读取单元格阶段值
            case 33: {
                int layer = this.script.getLocal(0);
                int slot = this.script.getLocal(1);
                result = GameData.cellGrid.getPhase(layer, slot);
                break;
            }
            // 34：读取单元格朝向
            case 34: {
                int layer = this.script.getLocal(0);
                int slot = this.script.getLocal(1);
                result = GameData.cellGrid.getFacing(layer, slot);
                break;
            }
            // 58：读取剩余次数，大于 0 时累计奖励
            case 58: {
                // This query has side effects: each evaluation while `tickCount` is above 0 adds 1
                // to `bonusCount` and 5 to `score`. For example, three evaluations starting from
                // `bonusCount` 0 add 15 to the score and call `awardOnce(9)` only on the first,
                // because the awards fire only when the count equals exactly 1, 10 or 20.
                if (GameSession.tickCount > 0) {
                    GameEngine.bonusCount++;
                    GameEngine.score += 5;
                    // 奖励次数达到阈值时触发事件
                    if (GameEngine.bonusCount == 1) {
                        GameEngine.awardOnce(9);
                    } else if (GameEngine.bonusCount == 10) {
                        GameEngine.awardOnce(10);
                    } else if (GameEngine.bonusCount == 20) {
                        GameEngine.awardOnce(11);
                    }
                }
                // The remaining count is returned whether or not a bonus was added, so a value of
                // 0 or below simply reports that nothing was counted.
                result = GameSession.tickCount;
                break;
            }
            // 65：读取存档槽字段
            case 65: {
                int index = this.script.getStackValue(0);
                result = GameEngine.itemBag.countOf(index);
                break;
            }
            // 67：读取最后一个任务槽位 ID
            case 67: {
                // The loop keeps only the id of the final active task slot, index `activeCount -
                // 1`; with no active tasks the loop never runs and the query returns 0. Cases 80,
                // 81, 79 and `checkTasks` use the same pattern.
                int lastSlot = 0;
                for (int i = 0; i < (TaskPool.activeCount); i++) {
                    lastSlot = TaskPool.getSlotId(i);
                }
                result = lastSlot;
                break;
            }
            // 72
            case 72: {
                result = GameSession.tempByte;
                break;
            }
            // 75
            case 75: {
                result = GameSession.coins;
                break;
            }
            // 80：根据最后一个任务槽位读取线索状态
            case 80: {
                int lastSlot = 0;
                for (int i = 0; i < (TaskPool.activeCount); i++) {
                    lastSlot = TaskPool.getSlotId(i);
                }

                // Slot 17 reads `clueState`; any other last slot reads `altClueState`. A stored
                // value of 3 is reset to 0 before it is returned, so the script sees 0 and the
                // reset remains in the shared field afterwards.
                if (lastSlot == 17) {
                    // 状态 3 时清回 0
                    if (GameEngine.clueState == 3) {
                        GameEngine.clueState = 0;
                    }
                    result = GameEngine.clueState;
                } else if (GameEngine.altClueState == 3) {
                    GameEngine.altClueState = 0;
                    result = GameEngine.altClueState;
                } else {
                    result = GameEngine.altClueState;
                }
                break;
            }
            // 81：读取最后一个任务槽位 ID
            case 81: {
                int peakSlot = 0;
                for (int i = 0; i < (TaskPool.activeCount); i++) {
                    peakSlot = TaskPool.getSlotId(i);
                }

                result = peakSlot;

                break;
            }
            // 82：第一个值落在后两个值之间时返回 0，否则返回 1
            case 82: {
                // As read here, stack slot 0 is compared with slot 1 and with slot 2, and the
                // result is 0 only when slot 1 < slot 0 < slot 2, strictly. For example, 5, 3, 8
                // gives 0, while 3, 3, 8 gives 1 because 3 is not greater than 3.
                int lowerBound = this.script.getStackValue(0);
                int midBound = this.script.getStackValue(1);

                int upperBound = this.script.getStackValue(0);

                int state = 1;
                if (lowerBound > midBound && upperBound < this.script.getStackValue(2)) {
                    state = 0;
                }
                result = state;

                break;
            }
            default:
                break;
        }
        return result;
    }

    // ------------------------------------------------------------------
    // 脚本命令分发
    // ------------------------------------------------------------------

    /**
     * 执行脚本命令。返回true表示命令完成。
     */
    public final boolean executeCommand(int op) {
        // Returning false makes `paint` call this again on its next pass for the same channel;
        // cases that `break` reach the final `return true`, and unknown commands fall to the
        // default, which returns false.
        switch (op) {
            // 等待地图移动完成
            case 0:
            // Commands 0 and 1 set a map target in `applyCommand`; when their third local is not 1
            // the channel ends up here and waits until the map reports it has settled.
            case 1: {
                return GameData.tileMap.isSettled();
            }

            // 镜头对准指定单元格并等待完成 [层, 索引]
            case 4: {
                int layer = this.script.getLocal(0);
                int index = this.script.getLocal(1);

                // `phase` carries this command across calls: the first call looks up the slot,
                // writes the lock parameters, switches the map to mode 2 and returns false; later
                // calls return true once the map settles and put `phase` back to 0 so the next
                // case 4 starts again. Only one case 4 can be in progress at a time because
                // `phase` is a single field.
                if (this.phase == 0) {
                    int cellIdx = GameData.cellGrid.findTileSlot(layer, index);

                    this.phase = 1;

                    // Row 2 of the lock parameters gets 15 and 15, the same row that
                    // `applyCommand` case 3 lets scripts set; row 6 gets the layer and the slot
                    // found above, so the target is given as a slot, not as a tile id.
                    GameData.tileMap.lockParams[2][0] = (short) 15;
                    GameData.tileMap.lockParams[2][1] = (short) 15;
                    GameData.tileMap.lockParams[6][0] = (short) layer;
                    GameData.tileMap.lockParams[6][1] = (short) cellIdx;
                    GameData.tileMap.mode = 2;
                } else if (GameData.tileMap.isSettled()) {
                    this.phase = 0;
                    return true;
                }
                return false;
            }

            // 新建一个格子单元 [定位方式, 层, x, y, 帧索引, ...]
            case 8: {
                // Local 0 picks how the position is computed; each of the five kinds differs only
                // in the x and y passed. Local 1 is the layer, local 4 goes in as a short, locals
                // 5 and 6 and 7 as bytes, and three zero bytes sit between them. Kind 0 multiplies
                // the column by `cellWidth` and the row by `cellHeight`: with both at 16, column 3
                // and row 2 give 48 and 32. A kind outside 0 to 4 spawns nothing but still returns
                // true.
                int kind = this.script.getLocal(0);
                if (kind == 0) {
                    // 按格子坐标定位
                    GameData.cellGrid.spawn(
                            this.script.getLocal(1),
                            this.script.getLocal(2) * ScreenConfig.cellWidth,
                            this.script.getLocal(3) * ScreenConfig.cellHeight,
                            (short) this.script.getLocal(4),
                            (byte) this.script.getLocal(5),
                            (byte) this.script.getLocal(6),
                            (byte) 0,
                            (byte) 0,
                            (byte) 0,
                            (byte) this.script.getLocal(7));
                } else if (kind == 1) {
                    // 按像素坐标定位
                    GameData.cellGrid.spawn(
                            this.script.getLocal(1),
                            this.script.getLocal(2),
                            this.script.getLocal(3),
                            (short) this.script.getLocal(4),
                            (byte) this.script.getLocal(5),
                            (byte) this.script.getLocal(6),
                            (byte) 0,
                            (byte) 0,
                            (byte) 0,
                            (byte) this.script.getLocal(7));
                } else if (kind == 2) {
                    // 相对视图原点定位
                    GameData.cellGrid.spawn(
                            this.script.getLocal(1),
                            TileMapRenderer.viewParams[0][3] + this.script.getLocal(2),
                            TileMapRenderer.viewParams[1][3] + this.script.getLocal(3),
                            (short) this.script.getLocal(4),
                            (byte) this.script.getLocal(5),
                            (byte) this.script.getLocal(6),
                            (byte) 0,
                            (byte) 0,
                            (byte) 0,
                            (byte) this.script.getLocal(7));
                } else if (kind == 3) {
                    // 放在另一个单元格的位置上，加上其 Y 偏移
                    int slot = GameData.cellGrid.findTileSlot(this.script.getLocal(2), this.script.getLocal(3));

                    // Locals 2 and 3 name the reference cell by layer and tile id; the new cell
                    // takes its x and its y plus its box height, and the height is narrowed to a
                    // byte before it is added.
                    int x = GameData.cellGrid.getPosX(this.script.getLocal(2), slot);
                    int y = GameData.cellGrid.getPosY(this.script.getLocal(2), slot);
                    byte y1 = (byte) GameData.cellGrid.getBoxHeight(this.script.getLocal(2), slot);

                    GameData.cellGrid.spawn(
                            this.script.getLocal(1),
                            x,
                            y + y1,
                            (short) this.script.getLocal(4),
                            (byte) this.script.getLocal(5),
                            (byte) this.script.getLocal(6),
                            (byte) 0,
                            (byte) 0,
                            (byte) 0,
                            (byte) this.script.getLocal(7));
                } else if (kind == 4) {
                    // 放在另一个单元格的位置上
                    int slot = GameData.cellGrid.findTileSlot(this.script.getLocal(2), this.script.getLocal(3));

                    int x = GameData.cellGrid.getPosX(this.script.getLocal(2), slot);
                    int y = GameData.cellGrid.getPosY(this.script.getLocal(2), slot);

                    GameData.cellGrid.spawn(
                            this.script.getLocal(1),
                            x,
                            y,
                            (short) this.script.getLocal(4),
                            (byte) this.script.getLocal(5),
                            (byte) this.script.getLocal(6),
                            (byte) 0,
                            (byte) 0,
                            (byte) 0,
                            (byte) this.script.getLocal(7));

                }
                return true;
            }

            // 移动单元格 [方式, 层, 索引, x, y]
            case 10: {
                // The slot of the cell being moved comes from locals 1 and 2 before the method in
                // local 0 is checked. Method 0 looks up the target cell by layer 3 and tile id 4
                // twice, once for x and once for y. Method 1 multiplies locals 3 and 4 by
                // `cellWidth` for both axes. Any other method moves nothing but still returns
                // true.
                int slot = GameData.cellGrid.findTileSlot(this.script.getLocal(1), this.script.getLocal(2));
                if (this.script.getLocal(0) == 0) {
                    // 0: 移到另一个单元格的位置
                    int x = GameData.cellGrid.getPosX(this.script.getLocal(3), GameData.cellGrid.findTileSlot(
                            this.script.getLocal(3), this.script.getLocal(4)));
                    int y = GameData.cellGrid.getPosY(this.script.getLocal(3), GameData.cellGrid.findTileSlot(
                            this.script.getLocal(3), this.script.getLocal(4)));
                    GameData.cellGrid.setPosition(
                            this.script.getLocal(1),
                            slot,
                            x,
                            y);
                } else if (this.script.getLocal(0) == 1) {
                    // 1: 移到格子坐标
                    GameData.cellGrid.setPosition(
                            this.script.getLocal(1),
                            slot,
                            this.script.getLocal(3) * ScreenConfig.cellWidth,
                            this.script.getLocal(4) * ScreenConfig.cellWidth);
                }
                return true;
            }

            // 设置单元格阶段 [层, 编号, 阶段]
            case 11: {
                // Local 1 is a tile id mapped to a slot through `findTileSlot`; cases 12 and 13
                // use the same lookup before setting the facing or freeing the cell.
                int slot = GameData.cellGrid.findTileSlot(this.script.getLocal(0), this.script.getLocal(1));

                GameData.cellGrid.setPhase(
                        this.script.getLocal(0),
                        slot,
                        (byte) this.script.getLocal(2));
                return true;
            }

            // 设置单元格朝向 [层, 编号, 朝向]
            case 12: {
                int slot = GameData.cellGrid.findTileSlot(this.script.getLocal(0), this.script.getLocal(1));
                GameData.cellGrid.setFacing(this.script.getLocal(0), slot, (byte) this.script.getLocal(2));
                return true;
            }

            // 释放单元格 [层, 编号]
            case 13: {
                int slot = GameData.cellGrid.findTileSlot(this.script.getLocal(0), this.script.getLocal(1));
                GameData.cellGrid.setFree(this.script.getLocal(0), slot, true);

                return true;
            }

            // 开始地图震动效果
            case 14: {
                // The shake always uses the same fixed arguments, 2, 5, 5 and 50; it runs until
                // case 15 stops it.
                GameData.tileMap.startShake(
                        (byte) 2,
                        (byte) 5,
                        (byte) 5,
                        (short) 50);
                return true;
            }

            // 停止地图震动效果
            case 15: {
                GameData.tileMap.stopShake();
                return true;
            }

            // 触发多个脚本入口 [数量, 入口名...]
            case 17: {
                // Local 0 is the number of entry names, and entry j is read from voice data slot j
                // + 1 and converted to a Java string before it is triggered. For example, a count
                // of 2 triggers the names in slots 1 and 2, in that order, all within this one
                // call.
                for (int j = 0; j < this.script.getLocal(0); j++) {
                    this.script.triggerEntry(TextRenderer.toJavaString(this.script.getVoiceData(j + 1)));
                }
                return true;
            }

            // 结束当前脚本
            case 18: {
                // Besides stopping the current script, this frees the layer-4 cell at the last
                // touched row if it is still in use, and then sets all three touch fields to -1 so
                // the next touch starts from nothing.
                this.script.stopCurrent();
                paused = false;
                if (GameSession.lastTouchRow != -1) {
                    if (!GameData.cellGrid.isFree(4, GameSession.lastTouchRow)) {
                        GameData.cellGrid.setFree(4, GameSession.lastTouchRow, true);
                    }
                }
                GameSession.lastTouchRow = -1;
                GameSession.touchedSlot = -1;
                GameSession.touchedLayer = -1;

                return true;
            }

            // 显示对话 [说话者, 位置, ?, 文本]
            case 20: {
                // Text comes from voice slot 3, the speaker from local 0 and the side from local
                // 1; local 2 is read and discarded. The first call loads the text at `screenWidth
                // - 20` wide and marks the dialogue active, then returns false. `paint` draws it
                // until `onKey` sets `dismissed` with key 0x12 or 0x04 after the page is done. The
                // next call then clears the renderer and returns true, so a line always takes at
                // least two calls.
                short[] str = this.script.getVoiceData(3);

                int speaker = this.script.getLocal(0);
                int side = this.script.getLocal(1);

                this.script.getLocal(2);

                if (!this.active) {
                    GameEngine.textRenderer.reset();
                    GameEngine.textRenderer.setText(str, (GameData.screenWidth - 20), 40, true, 0);
                    this.active = true;
                    this.dismissed = false;
                    // Side 1 draws the left frame with the avatar at the left edge; any other
                    // value draws frame 1 with the avatar anchored at the right edge.
                    this.speakerSide = (byte) side;
                    this.speaker = (byte) speaker;
                    System.out.println("说话的人是：" + (speaker));
                } else {
                    if (this.dismissed) {
                        GameEngine.textRenderer.reset();

                        this.dismissed = false;

                        this.active = false;

                        return true;
                    }
                }
                return false;
            }

            // 渐变：计时值从 0 增加到 45
            case 21: {
                // 没有剩余次数时关闭问答面板
                if (GameSession.tickCount <= 0) {
                    // Running out of tries closes the quiz panel before the fade steps. The first
                    // call sets `started` and puts `timer` at 0; after that, each call adds 3
                    // while `timer` is below 45. For example, from 0 it takes 15 more calls to
                    // reach 45 and a 17th call to see it and return true. `started` is shared with
                    // `tickDelay`.
                    this.dialogOpen = false;
                }
                if (this.started == false) {
                    this.started = true;
                    this.finished = false;
                    timer = 0;
                } else {
                    if (timer < 45) {
                        timer += 3;
                    } else {
                        this.finished = true;
                    }
                }
                if (this.finished) {
                    this.finished = false;
                    return true;
                }
                return false;
            }
            // 渐变：计时值从 45 减到 0
            case 22: {
                return this.tickDelay();
            }
            // 等待玩家按下指定按键
            case 36: {
                // `lastKey` is the code `onKey` stored for the latest key press, and it stays set
                // after a match, so a later wait for the same code finishes at once unless another
                // key came in between. It starts at 0, so a wait for code 0 can pass with no press
                // at all.
                if (this.script.getLocal(0) == this.lastKey) {
                    int hero = GameData.playerIndex;
                    // Only code 0 with `pauseFlag` at 30 or more and a layer-2 player cell of type
                    // 18 does extra work: the cell goes to phase 5, the session is paused with
                    // `roundNumber` 50, and `pauseFlag` is cleared only when `resumeFlag` is 0.
                    if (this.lastKey == 0 && GameSession.pauseFlag >= 30 && GameData.cellGrid.getType(2, hero) == 18) {
                        GameData.cellGrid.setPhase(2, hero, (byte) 5);

                        if (GameEngine.resumeFlag == 0) {
                            GameSession.pauseFlag = 0;
                        }

                        GameSession.paused = true;
                        GameSession.roundNumber = 50;
                    }
                    break;
                }
                return false;
            }

            case 37: {
                // Jumps the shared fade value straight to its end value of 45 and completes on the
                // same call.
                timer = 45;
                break;
            }

            // 按次数等待 [次数]
            case 38:
                // 每调用一次命令计数器就加 1，直到达到脚本要求次数才结束等待。
                this.counter++;
                // `counter` is one field shared by every channel. For a count of 3, calls 1 and 2
                // return false and call 3 resets the counter and returns true; a count of 0 or
                // less finishes on the first call.
                if (this.counter >= this.script.getLocal(0)) {
                    this.counter = 0;
                } else {
                    return false;
                }
                break;
            case 39: {
                // The cells it spawns go to layer 4, which case 40 clears as a whole.
                this.spawnRow();
                break;
            }
            case 40: {
                GameData.cellGrid.clearLayer(4);

                break;
            }
            // 单元格横向走到目标列 [层, 索引, 目标列, 行走种类, 停止种类]
            case 41: {
                int layer = this.script.getLocal(0);
                int tileId = this.script.getLocal(1);
                int target = this.script.getLocal(2);
                int walkPhase = this.script.getLocal(3);
                int idlePhase = this.script.getLocal(4);

                int slot = GameData.cellGrid.findTileSlot(layer, tileId);
                int cur = GameData.cellGrid.getPosX(layer, slot);

                // Converts the pixel position into a column by dividing by the cell height. The
                // facing is 2 toward smaller columns and 3 toward larger ones, and the idle
                // phase is set on arrival.
                int x1 = (cur / ScreenConfig.cellHeight);
                // The command only changes facing and phase; it keeps returning false until the
                // column derived from x equals the target. The walk phase is written only when it
                // differs, so the cell's phase is not overwritten on every call. For example, with
                // `cellHeight` 16, x 50 gives column 3, and a target of 5 sets facing 3.
                if (x1 > target) {
                    GameData.cellGrid.setFacing(layer, slot, (byte) 2);
                    if (GameData.cellGrid.getPhase(layer, slot) != walkPhase) {
                        GameData.cellGrid.setPhase(layer, slot, (byte) walkPhase);
                    }
                } else if (x1 < target) {
                    GameData.cellGrid.setFacing(layer, slot, (byte) 3);
                    if (GameData.cellGrid.getPhase(layer, slot) != walkPhase) {
                        GameData.cellGrid.setPhase(layer, slot, (byte) walkPhase);
                    }
                } else {
                    GameData.cellGrid.setPhase(layer, slot, (byte) idlePhase);
                    return true;
                }
                return false;
            }
            // 单元格纵向走到目标行 [层, 索引, 目标行, 行走种类, ?, 停止种类, ?]
            case 42: {
                int layer = this.script.getLocal(0);
                int tileId = this.script.getLocal(1);
                int target = this.script.getLocal(2);
                int walkPhase = this.script.getLocal(3);
                // Locals 4 and 6 are read and not used; only the target row, the walk phase and
                // the idle phase matter.
                this.script.getLocal(4);
                int idlePhase = this.script.getLocal(5);
                this.script.getLocal(6);

                int slot = GameData.cellGrid.findTileSlot(layer, tileId);
                int cur = GameData.cellGrid.getPosY(layer, slot);

                // Converts the pixel position into a row. The facing is 1 upward and 0
                // downward. It is changed only when the phase is not already the walk phase.
                int y1 = (cur / ScreenConfig.cellHeight);
                if (y1 > target) {
                    if (GameData.cellGrid.getPhase(layer, slot) != walkPhase) {
                        GameData.cellGrid.setPhase(layer, slot, (byte) walkPhase);
                        GameData.cellGrid.setFacing(layer, slot, (byte) 1);
                    }
                } else if (y1 < target) {

                    if (GameData.cellGrid.getPhase(layer, slot) != walkPhase) {
                        GameData.cellGrid.setFacing(layer, slot, (byte) 0);
                        GameData.cellGrid.setPhase(layer, slot, (byte) walkPhase);
                    }

                } else {

                    // On reaching the target row, the idle phase is set only if the cell is still
                    // in the walk phase, and the command returns true either way.
                    if (GameData.cellGrid.getPhase(layer, slot) == walkPhase) {
                        GameData.cellGrid.setPhase(layer, slot, (byte) idlePhase);
                    } else {
                        if (GameData.cellGrid.getPhase(layer, slot) == walkPhase) {
                            GameData.cellGrid.setPhase(layer, slot, (byte) idlePhase);
                        }
                    }
                    return true;

                }
                return false;
            }
            // 显示图片，等待玩家关闭
            case 43:
                // The first call only raises `showingImage`; `paint` then loads "xin.dat" into
                // `background` if needed and draws it. `onKey` swallows every key while the image
                // is up and sets `closeRequested` on the left soft key, after which the next call
                // clears both flags and drops `background`, so it is loaded again the next time.
                if (!this.showingImage) {
                    this.showingImage = true;
                } else if (this.closeRequested) {
                    this.closeRequested = false;

                    this.showingImage = false;

                    this.background = null;

                    return true;
                }
                return false;
            case 44:
                // `GameSession.active` is what the menu branch of `onKey` reads to choose
                // `tempByte` 0 or 1 when a task is taken.
                GameSession.active = true;

                break;
            case 45:
                GameSession.active = false;
                GameSession.touchedSlot = -1;
                GameSession.touchedLayer = -1;

                break;
            case 46: {
                // Layer-2 cells 1 and 2 are moved onto the current player cell's position only
                // when their `buffer` entry is 0; case 63 sets an entry to -1, which keeps that
                // cell where it is.
                int hero = GameData.playerIndex;
                int x = GameData.cellGrid.getPosX(2, hero);
                int y = GameData.cellGrid.getPosY(2, hero);
                if (GameSession.buffer[0] == 0) {
                    GameData.cellGrid.setPosition(2, 1, x, y);
                }
                if (GameSession.buffer[1] == 0) {
                    GameData.cellGrid.setPosition(2, 2, x, y);
                }
                GameSession.touchedSlot = -1;
                GameSession.touchedLayer = -1;
                break;
            }

            // 开始滚动字幕 [文本, 是否循环]
            case 47: {

                // Voice slot 0 is the text and local 1 the loop flag: 0 scrolls once and stops,
                // anything else restarts from the right edge. While a scroll is already running,
                // `startScroll` ignores the new text.
                startScroll(this.script.getVoiceData(0), this.script.getLocal(1));

                break;
            }
            // 停止滚动字幕
            case 48:
                // Stopping puts `scrollX` back at the screen width, so the next scroll starts its
                // text from the right-hand side of the screen.
                resetScroll();

                break;

            // 显示结果提示 [文本]
            case 49: {

                // Works like case 20, with a narrower text width of `screenWidth - 50`, 80 as the
                // third argument and -2 as the last; `onKey` sets `resultDone` on the left soft
                // key once the page is done, and the next call clears the renderer and returns
                // true.
                short[] str = this.script.getVoiceData(0);
                if (!this.showingResult) {
                    GameEngine.textRenderer.reset();
                    GameEngine.textRenderer.setText(str, GameData.screenWidth - 20 - 30, 80, true, -2);
                    this.showingResult = true;
                    this.resultDone = false;
                } else if (this.resultDone) {
                    GameEngine.textRenderer.reset();
                    this.resultDone = false;
                    this.showingResult = false;
                    return true;
                }
                return false;

            }
            case 50: {
                GameEngine.takeMission(this.script.getLocal(0));

                return true;
            }

            case 51: {
                // Local 0 chooses one of three player characters: it sets `playerIndex`, puts
                // layer-3 cell 3 into phase 0, 2 or 4, and sets `mapState` to 1, 3 or 5. Any other
                // value changes none of these, but the map is still centred on the current player
                // in layer 2.
                if (this.script.getLocal(0) == 0) {
                    GameData.playerIndex = 0;
                    GameData.cellGrid.setPhase(3, 3, (byte) 0);
                    this.game.mapState = 1;
                } else if (this.script.getLocal(0) == 1) {
                    GameData.cellGrid.setPhase(3, 3, (byte) 2);
                    GameData.playerIndex = 1;
                    this.game.mapState = 3;
                } else if (this.script.getLocal(0) == 2) {
                    GameData.cellGrid.setPhase(3, 3, (byte) 4);
                    GameData.playerIndex = 2;
                    this.game.mapState = 5;
                }
                GameData.tileMap.setCenter(0x02, GameData.playerIndex);
                return true;
            }
            // 打开问答面板 [题目编号]
            case 52:
                // Opening the panel completes at once; the quiz is then run by `paint` and
                // `onKey`, and a following case 53 is what waits for the answer.
                this.loadScene(this.script.getLocal(0));
                break;
            // 等待问答结果 [正确选项]
            case 53: {
                // The correct choice is stored on every call, so `onKey` compares against the
                // value of the latest poll. With `tickCount` at 0, the first poll switches to
                // screen 0x0b, queues screen 0x06, sets `flag` and returns false; later polls
                // return true. Otherwise the command returns true only once `onKey` has copied the
                // correct choice into `lastChoice`, and `loadScene` resets both `flag` and
                // `lastChoice`.
                rightChoice = (byte) this.script.getLocal(0);
                if (GameSession.tickCount == 0) {
                    // 次数用完时跳转一次到失败界面
                    if (flag == false) {
                        GameEngine.screenId = 0x0b;
                        GameEngine.nextScreenId = 0x06;
                        GameEngine.introTimer = 0x00;
                        flag = true;
                        DataLoader.textBox.release();
                        GameEngine.textRenderer.reset();
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    if (this.lastChoice == rightChoice) {
                        return true;
                    } else {
                        return false;
                    }
                }

            }
            case 54: {
                // Local 0 is the number of sync entries; every entry starts at -1, and case 55
                // waits until none is left at -1.
                this.allocFlags(this.script.getLocal(0));
                return true;
            }
            case 55: {
                return this.allFlagsSet();
            }
            case 56:
                // 清除单个同步标志
                this.flags[this.script.getLocal(0)] = 0;
                return true;
            case 57:
                // Clears the running marker and the text renderer without stopping the script,
                // unlike case 18.
                paused = false;
                GameEngine.textRenderer.reset();
                return true;
            case 59:
                // Waits through the end-of-run screen. While `runEndScreen` is not 4, each poll
                // sets `runEnding` and returns false. On screen 4 it keeps waiting while
                // `runEnding` is true; the left soft key in `onKey` clears it, and the next poll
                // sets `runEndScreen` to 0, puts the player cell in phase 0 and returns true.
                if (GameSession.runEndScreen != 4) {
                    GameSession.runEnding = true;
                    return false;
                } else {
                    if (GameSession.runEnding) {
                        return false;
                    } else {
                        GameSession.runEndScreen = 0;
                        GameData.cellGrid.setPhase(GameData.playerLayer, GameData.playerIndex, (byte) 0);
                    }
                }
                return true;
            // 设置起始位置 [列, ?, ?, x, y]
            case 60: {
                // Stops the current script before setting the new scene from local 0. Locals 1 and
                // 2 are read and ignored, and locals 3 and 4 are both scaled by `cellHeight`: with
                // `cellHeight` 16, column 4 and row 2 give a start of 64 and 32.
                this.script.stopCurrent();
                paused = false;
                GameEngine.sceneId = (byte) this.script.getLocal(0);
                this.script.getLocal(1);
                this.script.getLocal(2);
                GameEngine.startX = this.script.getLocal(3) * ScreenConfig.cellHeight;
                GameEngine.startY = this.script.getLocal(4) * ScreenConfig.cellHeight;

                return true;
            }

            case 61: {
                // Flips `toggle` between 0 and 1; a value other than 0 or 1 becomes 0.
                if (GameEngine.toggle == 0) {
                    GameEngine.toggle = 1;
                } else {
                    GameEngine.toggle = 0;
                }
                return true;
            }

            // 显示任务面板 [文本, 类型]
            case 62: {
                // Type 0 closes on its own: `panelTimer` starts at 45, `paint` takes it down by
                // one per call until it reaches 1, and the 45th paint call sets `panelDone`. Other
                // types show soft-key labels and close only when `onKey` sees the left soft key
                // after the page is done. Either way, the following poll resets the renderer and
                // returns true.
                short[] str = this.script.getVoiceData(0);
                int type = this.script.getLocal(1);

                if (!this.panelOpen) {
                    GameEngine.textRenderer.reset();
                    GameEngine.textRenderer.setText(str, (GameData.screenWidth - 10), (GameData.screenWidth - 30), true, -2);
                    this.panelOpen = true;
                    this.panelDone = false;
                    this.panelType = type;
                    this.panelTimer = 45;
                } else {
                    if (this.panelDone) {
                        GameEngine.textRenderer.reset();

                        this.panelDone = false;
                        this.panelOpen = false;
                        return true;
                    }
                }
                return false;
            }
            // 把会话缓冲项设为 -1
            case 63: {
                // Cases 63 and 64 set a session buffer entry to -1 or 0, which case 46 reads when
                // deciding whether to move layer-2 cells 1 and 2.
                GameSession.buffer[this.script.getLocal(0)] = -1;
                break;
            }
            // 把会话缓冲项清零
            case 64: {
                GameSession.buffer[this.script.getLocal(0)] = 0;
                break;
            }
            // 负数时从金币里减去（即增加），否则触发事件
            case 66: {
                // A non-negative argument is passed to `awardOnce` instead, with no change to the
                // coins.
                if (this.script.getLocal(0) < 0) {
                    // Subtracting a negative argument raises `GameSession.coins`. For example,
                    // an argument of -500 adds 500.
                    GameSession.coins -= this.script.getLocal(0);
                    break;

                }
                GameEngine.awardOnce(this.script.getLocal(0));
                break;
            }

            // 在第一个空槽位写入值
            case 68: {
                // The value from local 0 goes into the first slot that holds -1; if every slot is
                // filled, the value is dropped and the command still returns true.
                int i = 0;
                while (i < GameEngine.slots.length) {
                    if (GameEngine.slots[i] == -1) {
                        GameEngine.slots[i] = this.script.getLocal(0);
                        break;
                    }
                    i++;
                }
                return true;
            }
            // 设置第 1 层单元格标记
            case 69: {
                // Local 0 is a tile id in layer 1 mapped to a slot; local 1 is written as that
                // cell's layer byte.
                int cellIdx = GameData.cellGrid.findTileSlot(1, this.script.getLocal(0));


                GameData.cellGrid.setLayer(1, cellIdx, (byte) this.script.getLocal(1));
                break;
            }
            // 清除第 1 层单元格
            case 70: {

                // The cell is cleared through `StageLogic.clearCell` with `true` as the last
                // argument, not through `setFree` as in case 13.
                int cellIdx = GameData.cellGrid.findTileSlot(1, this.script.getLocal(0));


                StageLogic.clearCell(1, cellIdx, true);
                return true;
            }
            case 71: {
                // May open the random text menu; the menu's own key handling then loads the "task"
                // script and starts an entry, so this command completes at once.
                this.checkTasks();
                break;
            }
            // 显示提示并存档
            case 73: {
                // String 27 scrolls once, with an exit value of 0, and the full save runs
                // immediately, before the scroll has moved.
                startScroll(GameEngine.strings[27], 0);
                saveGame();
                return true;
            }
            case 74: {
                GameEngine.adjustCoins(this.script.getLocal(0));
                // 请求重绘分数面板。
                GameEngine.scrollRequest = true;
                // After adjusting coins, a further 200 is taken from `GameSession.coins`.
                GameSession.coins -= 200;
                break;
            }
            case 76: {
                // Refills the move count to its limit and completes at once.
                GameSession.moveCount = GameSession.moveLimit;
                return true;
            }
            // 累计次数达到阈值时触发事件
            case 77: {
                // Each call adds one, and an award fires only on the call that makes the count
                // exactly 3, 5 or 10; case 78 does the same for `collectedB` at 3, 8 and 15.
                GameEngine.collectedA++;
                if (GameEngine.collectedA == 3) {
                    GameEngine.awardOnce(24);
                } else if (GameEngine.collectedA == 5) {
                    GameEngine.awardOnce(25);
                } else if (GameEngine.collectedA == 10) {
                    GameEngine.awardOnce(26);
                }

                return true;
            }
            case 78: {
                GameEngine.collectedB++;
                if (GameEngine.collectedB == (3)) {
                    GameEngine.awardOnce(0x21);
                } else if (GameEngine.collectedB == (8)) {
                    GameEngine.awardOnce(0x22);
                } else if (GameEngine.collectedB == (15)) {
                    GameEngine.awardOnce(0x23);
                }


                return true;
            }
            case 79: {
                // When the last active task slot is 17, the command passes if `clueState` is 1 or
                // 3. Otherwise, if the game is on screen 0, it switches to screen 8 with
                // transition 1, releases the text box and stops all sound state. A last slot of 41
                // passes at once. In every other case it returns false while screen 8 is showing
                // and true once it is not.
                int lastSlot = 0;
                for (int i = 0; i < (TaskPool.activeCount); i++) {
                    lastSlot = TaskPool.getSlotId(i);
                }
                if (lastSlot == 17) {
                    if (GameEngine.clueState == 1 || GameEngine.clueState == 3) {
                        return true;
                    } else {
                        if (GameEngine.screenId == 0) {
                            GameEngine.screenId = 0x08;
                            GameEngine.transitionType = 0x01;
                            GameEngine.nextScreenId = 0;
                            DataLoader.textBox.release();
                            GameState.stopAll();
                        }
                    }
                } else {
                    if (lastSlot == 41) {
                        return true;
                    }
                }
                if (GameEngine.screenId == 0x08) {
                    return false;
                }
                return true;
            }

            default:
                return false;
        }
        return true;
    }

    // ------------------------------------------------------------------
    // 通用任务命令
    // ------------------------------------------------------------------

    /**
     * 执行一行通用脚本命令，返回 true 表示可以立即继续。
     */
    public final boolean applyCommand(int command) {
        // Every call marks the script as running through `paused`, even for commands it does not
        // handle. A false result sends the channel to state 4, and from then on `paint` polls
        // `executeCommand` with the same command number.
        boolean finished = false;
        paused = true;

        // The command is printed only when it differs from the previous one, so a run of the same
        // command logs once.
        if (lastCommand != command) {

            lastCommand = command;

            System.out.println("发布命令：" + command);
        }
        switch (command) {
            // ---- 地图移动 ----
            case 0: {
                // The two coordinates are shifted left by the per-axis amounts in `viewParams`
                // before being used as the map target. A third local of 1 finishes at once; any
                // other value sends the channel to `executeCommand` case 0, which waits for the
                // map to settle.
                GameData.tileMap.setTarget(this.script.getLocal(0) << TileMapRenderer.viewParams[0][17], this.script.getLocal(1) << TileMapRenderer.viewParams[1][18]);
                finished = (this.script.getLocal(2) == 1);
                break;
            }

            case 1: {
                // Direction codes: 0 moves down, 1 up, 2 left and 3 right, by the second argument
                // in pixels.
                if (this.script.getLocal(0) == 1) {
                    GameData.tileMap.setTarget(GameData.tileMap.getViewX(), GameData.tileMap.getViewY() - this.script.getLocal(1));
                } else if (this.script.getLocal(0) == 2) {
                    GameData.tileMap.setTarget(GameData.tileMap.getViewX() - this.script.getLocal(1), GameData.tileMap.getViewY());
                } else if (this.script.getLocal(0) == 0) {
                    GameData.tileMap.setTarget(GameData.tileMap.getViewX(), this.script.getLocal(1) + GameData.tileMap.getViewY());
                } else if (this.script.getLocal(0) == 3) {
                    GameData.tileMap.setTarget(GameData.tileMap.getViewX() + this.script.getLocal(1), GameData.tileMap.getViewY());
                }
                finished = (this.script.getLocal(2) == 1);
                break;
            }

            case 3: {
                // Sets the same lock-parameter row that `executeCommand` case 4 later overwrites
                // with 15 and 15.
                GameData.tileMap.lockParams[0x02][0] = (short) this.script.getLocal(0);
                GameData.tileMap.lockParams[0x02][1] = (short) this.script.getLocal(1);

                return true;
            }

            case 4: {
                // The first two locals are read and ignored here; unless the third local is 1, the
                // real work happens in `executeCommand` case 4, which locks the view on a cell and
                // waits.
                this.script.getLocal(0);
                this.script.getLocal(1);
                finished = (this.script.getLocal(2) == 1);
                break;
            }

            // 地图定位到单元格 [层, 索引]
            case 5: {
                // Unlike case 0, this moves the map at once to the cell's position and does not
                // wait for it to settle.
                int layer = this.script.getLocal(0);
                int slot = GameData.cellGrid.findTileSlot(layer, this.script.getLocal(1));

                GameData.tileMap.setPosition(GameData.cellGrid.getPosX(layer, slot), GameData.cellGrid.getPosY(layer, slot));

                return true;
            }

            // ---- 地图边界 ----
            case 6: {
                // Bounds are given in the same units as case 0's target and are shifted by the
                // same per-axis amounts; case 7 removes them.
                int left = this.script.getLocal(0);
                int top = this.script.getLocal(1);
                int right = this.script.getLocal(2);
                int bottom = this.script.getLocal(3);

                GameData.tileMap.setBounds(
                        left << TileMapRenderer.viewParams[0][17], top << TileMapRenderer.viewParams[1][18],
                        right << TileMapRenderer.viewParams[0][17], bottom << TileMapRenderer.viewParams[1][18]);
                return true;
            }

            case 7: {
                GameData.tileMap.resetBounds();
                return true;
            }

            case 23: {
                // Cases 23 and 24 set and clear `pauseInput`; `checkTasks` and the menu's right
                // soft key also clear it.
                GameEngine.pauseInput = true;
                return true;
            }

            case 24: {
                GameEngine.pauseInput = false;
                return true;
            }

            // Every other command, such as 8, 20 or 53, leaves `finished` false, so all of its
            // work is done by `executeCommand` on the following polls.
            default:
                break;
        }
        return finished;
    }

    // ------------------------------------------------------------------
    // 脚本加载与调度
    // ------------------------------------------------------------------

    /**
     * 按名称加载脚本文件
     */
    public final void loadScript(String scriptName) {
        try {
            // A failed load is ignored without a message, so triggering an entry afterwards works
            // against whatever script was already loaded.
            this.script.loadScript(scriptName, false);
        } catch (IOException ex) {
        }
    }

    /**
     * 触发脚本入口
     */
    public final boolean startScript(String entry) {
        // Always returns true, whether or not the entry exists in the loaded script.
        this.script.triggerEntry(entry);
        return true;
    }

    // ------------------------------------------------------------------
    // 渲染
    // ------------------------------------------------------------------

    /**
     * 绘制对话、字幕、问答面板等，并驱动脚本执行
     */
    public final void paint(TileRenderer g) {
        // Dialogue is drawn only between the first call of case 20 and the key that dismisses it;
        // `dy` combines a fixed 4-pixel lift with the map's vertical shake, so the box shakes with
        // the map.
        if (this.active && this.dismissed == false) {
            int w = GameData.screenWidth;
            int h = GameData.screenHeight;

            int dy = -4 + GameData.tileMap.shakeY;
            int dx = GameData.tileMap.shakeX;

            g.setClip(0, 0, w, h);

            if (this.speakerSide == 1) {

                // 说话者在左侧
                g.setClip(0, 0,
                        w, h);
                this.game.frame.drawFrame(g, 0, null, dx, h - 75 + dy);

                // `speaker` indexes `avatarTiles`, which has 17 entries. A speaker number outside 0 to
                // 16 throws here.
                g.drawTile(this.game.frame.tileSet, this.avatarTiles[this.speaker], 5 + dx,
                        h - 72 + dy, 0);
            } else {

                // 说话者在右侧
                g.setClip(0, 0,
                        w, h);
                this.game.frame.drawFrame(g, 1, null, dx, h - 75 + dy);

                g.drawTile(this.game.frame.tileSet, this.avatarTiles[this.speaker], w - 5 + dx,
                        h - 72 + dy, 0x18);
            }

            // The prompt image switches every two paint calls: `frameCounter` 0 and 1 pick image
            // 0, 2 and 3 pick image 1, and so on.
            g.drawFrame(this.images[this.frameCounter / 2 % 2], GameData.screenWidth - 10, h - 10, 0x03);


            //绘制文字内容
            g.setColor(0x00ffffff);
            GameEngine.textRenderer.draw(g, 15 + dx, h - 47 + dy);
            g.setClip(0, 0, w, h);
        }

        // 驱动脚本各行命令
        if (this.script.running) {
            // The interpreter itself is run only when its `stopWhenIdle` flag is set and
            // `SoundSequencer.activeCount` is above 0; the channel loop below runs whenever the
            // script is running.
            if (this.script.stopWhenIdle && SoundSequencer.activeCount > 0) {
                this.script.run();
            }
            // Each channel moves through its states in order. State 1 runs `applyCommand` once. If
            // that cannot finish at once, the channel moves to state 4, and `executeCommand` is then
            // polled every frame until it returns true. Channels in state 0 or 2 are skipped.
            for (int channel = 0; channel < this.script.maxChannels; channel++) {
                if (this.script.channelState[channel] != 0 && this.script.channelState[channel] != 2) {
                    this.script.currentChannel = channel;
                    int command = this.script.channelCommand[channel];
                    // Commands come back as signed bytes, and adding 256 maps the negative range
                    // to 128 to 255; for example, -56 becomes command 200.
                    if (command < 0) {
                        command += 256;
                    }
                    // A channel whose `applyCommand` returns false is never re-applied. From then on
                    // only `executeCommand` runs for it, so any one-time setup belongs in the
                    // apply step.
                    if (this.script.channelState[channel] == 1) {
                        if (this.script.host.applyCommand(command)) {
                            this.script.resumeChannel(channel);
                        } else {
                            this.script.channelState[channel] = 4;
                        }
                    } else if (this.script.channelState[channel] == 4 && this.script.host.executeCommand(command)) {
                        this.script.resumeChannel(channel);
                    }
                }
            }
        }

        if (scrolling) {
            // The text moves left 4 pixels per paint call until `scrollX` passes minus the text
            // width, `fontSize * pageData.length`. With a font size of 12 and 10 characters that
            // limit is -120. Past it, a limit of 0 ends the scroll, and any other value restarts
            // at the screen width. Text is drawn at `scrollX + 60`, so `startScroll`'s
            // `screenWidth - 60` starts it at the right edge.
            if (scrollX > -TextRenderer.fontSize * this.pageData.length) {
                scrollX -= 4;
            } else if (this.scrollLimit == 0) {
                scrolling = false;
            } else {
                scrollX = GameData.screenWidth;
            }

            HudRenderer.drawFrame(g, 0x007d1c1a, 0, 0, GameData.screenWidth, 32,
                    LoadingScreen.images[6], LoadingScreen.images[5]);

            g.setColor(0x00ffffff);
            g.setClip(10, 0, GameData.screenWidth - 20, 30);

            TextRenderer.drawString(g, this.pageData, scrollX + 60, 7, 0);
        }

        // The result box is drawn only between the first call of case 49 and the key that sets
        // `resultDone`, centred vertically in a 96-pixel band.
        if (this.showingResult == true && this.resultDone == false) {

            int w = GameData.screenWidth;
            int h = GameData.screenHeight;

            int dx = GameData.tileMap.shakeX;
            g.setClip(0, 0, w, h);
            HudRenderer.drawFrame(g, 0x007d1c1a, 0, (h - 96) / 2, GameData.screenWidth, 96,
                    LoadingScreen.images[6], LoadingScreen.images[5]);

            g.drawTile(this.game.frame.tileSet, 12, GameData.halfScreenWidth - 70,
                    h / 2 + 36, 3);

            //绘制文字内容
            g.setColor(0x00ffffff);
            GameEngine.textRenderer.draw(g, 23 + dx, h / 2 - 38);

            g.setClip(0, 0, w, h);

        }

        if (this.panelOpen == true && this.panelDone == false) {
            int w = GameData.screenWidth;
            int h = GameData.screenHeight;

            int dx = GameData.tileMap.shakeX;
            g.setClip(0, 0, w, h);


            //绘制文字内容
            g.setColor(0x00ffffff);
            // Type 0 text is indented to x 40; other types start at 10 to leave room for the
            // soft-key labels drawn below.
            if (this.panelType == 0) {
                GameEngine.textRenderer.draw(g, 40 + dx, h / 2 - 80);

            } else {
                GameEngine.textRenderer.draw(g, 10 + dx, h / 2 - 80);
            }
            g.setClip(0, 0, w, h);

            //倒计时
            if (this.panelType == 0) {
                // The countdown advances once per paint call only while the panel is drawn, so a
                // type-0 panel stays up for a fixed number of paint calls.
                if (this.panelTimer > 1) {
                    this.panelTimer--;
                } else {
                    this.panelDone = true;
                }
            } else if (this.panelType == 1) {
                TextRenderer.drawString(g, GameEngine.strings[0x18], 3, h, 0x24);
            } else {
                TextRenderer.drawString(g, GameEngine.strings[0x18], 3, h, 0x24);
                TextRenderer.drawString(g, GameEngine.strings[0x24], w - 3, h, 0x28);
            }

        }


        int width = GameData.screenWidth, height = GameData.screenHeight;
        int textX = 0;
        int textY = 0;
        if (this.dialogOpen == true) {
            // `delay` is set to 20 by `loadScene` and counts down here; `onKey` ignores quiz input
            // until it reaches 0, so a key held when the question opens does not answer it.
            if (this.delay > 0) {
                this.delay--;
            }

            // 问答面板背景
            g.setClip(0, 0,
                    GameData.screenWidth, GameData.screenHeight);
            this.game.frame.drawFrame(g, 2, null, 0, 0);

            // The remaining tries are drawn from tiles: 10 uses three fixed tiles, 1 to 9 uses
            // tile `19 + tickCount` (4 draws tile 23), and 0 or any other value draws a single
            // tile.
            if (GameSession.tickCount == 10) {
                // 剩余次数
                g.drawTile(this.game.frame.tileSet, 14, 83, 9, 0);
                g.drawTile(this.game.frame.tileSet, 14, 77, 9, 0);
                g.drawTile(this.game.frame.tileSet, 20, 71, 9, 0);

            } else if (GameSession.tickCount > 0 && GameSession.tickCount < 10) {
                // 剩余次数
                g.drawTile(this.game.frame.tileSet, (19 + GameSession.tickCount), 76, 9, 0);

                g.drawTile(this.game.frame.tileSet, 14, 82, 9, 0);
            } else {
                g.drawTile(this.game.frame.tileSet, 14, 98, 9, 0);
            }

            g.setColor(0x003a072a);
            g.setClip(0, 0, width, height);

            g.setColor(0x00ffffff);
            // Options 1 to 4 of `frames` are centred on screen, 15 pixels apart, starting 8 pixels
            // below the middle.
            for (int line = 0; line < 4; line++) {
                TextRenderer.drawString(g, this.frames[line + 1], GameData.halfScreenWidth, height / 2 + line * 15 + 8, 0x11);
            }


            // In mode 0 the cursor `step` runs from 0 to 5: 0 to 3 are the four options and 4 and
            // 5 are the two extra entries handled in `onKey`. Each arrow sits at `108 + step * 15`
            // and moves one pixel with the blink, and for steps above 3 the arrows are drawn
            // closer together.
            if (mode == 0) {
                // 题目与选择箭头
                GameEngine.textRenderer.setText(this.frames[0], 150, 60, false, 0);
                textX = 15;
                textY = 35;
                int rightArrowX = 145;
                int leftArrowX = 15;
                if (this.step > 3) {
                    rightArrowX = 125;
                    leftArrowX = 35;
                }

                g.drawTile(this.game.frame.tileSet, 30, rightArrowX + this.frameCounter / 2 % 2,
                        108 + this.step * 15, 0);

                g.drawTileAligned(this.game.frame.tileSet, 30, leftArrowX - this.frameCounter / 2 % 2,
                        108 + this.step * 15, 0, 0x02);
            } else if (mode == 3) {

                // 答错
                GameEngine.textRenderer.setText(GameEngine.strings[0], 160, 25, false, 0);
                textX = 20;
                textY = 60;
                this.game.frame.drawFrame(g, 5, null, 0, GameData.halfScreenHeight - 60);

            } else if (mode == 2) {

                GameEngine.textRenderer.setText(this.frames[5], 140, 90, false, 0);
                textX = 20;
                textY = 83;

                this.game.frame.drawFrame(g, 3, null, GameData.halfScreenWidth - 75,
                        GameData.halfScreenHeight - 50);

            } else if (mode == 1) {

                GameEngine.textRenderer.setText(this.frames[6], 140, 90, false, 0);
                textX = 20;
                textY = 83;

                this.game.frame.drawFrame(g, 3, null, GameData.halfScreenWidth - 75, GameData.halfScreenHeight - 50);
            }
            g.setClip(0, 0, width, height);
            // 问答页文本内容
            g.setColor(0x00ffffff);
            int scrollDelta = 0;

            // 多页时显示翻页箭头
            if (GameEngine.textRenderer.pageCount > 1) {
                // A scroll value of -1 is passed only when the text has more than one page.
                scrollDelta = -1;
            }
            GameEngine.textRenderer.draw(g, textX, textY, scrollDelta, 60, true);

            // The confirmation page covers the whole quiz panel while the first press on step 5
            // waits for a second one.
            if (this.showHelp) {

                g.setColor(0x00000000);
                g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);


                g.setColor(0x00ffffff);
                g.drawText("查看答案将花费", GameData.halfScreenWidth, GameData.halfScreenHeight - 45, 0x11);
                g.drawText("3000金币,金钱不", GameData.halfScreenWidth, GameData.halfScreenHeight - 15, 0x11);
                g.drawText("足时点击确定将", GameData.halfScreenWidth, GameData.halfScreenHeight + 15, 0x11);
                g.drawText("进入充值界面。", GameData.halfScreenWidth, GameData.halfScreenHeight + 45, 0x11);


                g.drawText("确定", 0, GameData.screenHeight - 5, 0x24);
                g.drawText("返回", GameData.screenWidth, GameData.screenHeight - 5, 0x28);


            }
        }
        // `checkTasks` opens this menu with a random text index; its text is set again on every
        // paint call while the menu is open.
        if (menuOpen) {
            this.game.frame.drawFrame(g, 29, null, 0, 0);

            GameEngine.textRenderer.setText(GameEngine.strings[this.menuIndex], GameData.screenWidth - 20, 80, false, 0);
            int scrollDelta = 0;
            if (GameEngine.textRenderer.pageCount > 1) {
                scrollDelta = -1;
            }
            g.setColor(0x00ffffff);
            GameEngine.textRenderer.draw(g, 10, 50, scrollDelta, 50, true);
        }
        if (this.showingImage == true) {
            // The image is loaded only when `background` is null and stays loaded until case 43
            // finishes and sets it back to null.
            if (background == null) {
                try {
                    this.background = DataImage.load("xin.dat");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            g.drawFrame(this.background, GameData.halfScreenWidth, GameData.halfScreenHeight, 3);

            // The grid covers 13 rows by 11 columns of 16-pixel tiles, with tile index `row * 11 +
            // col`; for example, row 2 and column 3 draw tile 25 at x 48 and y 32.
            for (int row = 0; row < 13; row++) {
                for (int col = 0; col < 11; col++) {

                    g.drawTile(background, row * 11 + col, col << 4, row << 4, 0);
                }
            }

            g.drawTile(this.game.frame.tileSet, 12, GameData.halfScreenWidth - 70,
                    GameData.halfScreenHeight + 90, 3);

        }
        // `frameCounter` climbs to 100 and then starts again at 0; the blinking code reads it only
        // through `/ 2 % 2`.
        if (frameCounter < 100) {
            this.frameCounter++;
        } else {
            this.frameCounter = 0;
        }
    }

    // ------------------------------------------------------------------
    // 输入处理
    // ------------------------------------------------------------------

    /**
     * 按键处理
     */
    public final void onKey(int keyId) {

        // While an image is shown, every key is consumed here; only the left soft key does
        // anything, by letting case 43 finish on its next poll.
        if (this.showingImage) {
            if (keyId == GameData.leftSoftKey) {
                this.closeRequested = true;
            }
            return;
        }
        // On end screen 4 the left soft key clears `runEnding`, which lets case 59 finish, resets
        // the run counters and adds one to the win streak of the current difficulty. An item is
        // added when a streak reaches exactly 8, 5 or 3 for difficulties 0, 1 and 2.
        if (GameSession.runEndScreen == 4) {
            if (keyId == GameData.leftSoftKey) {

                GameSession.runEnding = false;
                GameSession.spawnCount = 0;
                GameSession.streakC = 0;
                GameSession.dropCount = 0;

                if (GameEngine.difficulty == 0) {
                    GameEngine.streakA++;
                    if (GameEngine.streakA == 8) {//成就
                        GameEngine.itemBag.addItems(20, 1);
                    }
                } else if (GameEngine.difficulty == 1) {
                    GameEngine.streakB++;
                    if (GameEngine.streakB == 5) {//成就
                        GameEngine.itemBag.addItems(19, 1);
                    }
                } else if (GameEngine.difficulty == 2) {
                    GameEngine.streakC++;
                    if (GameEngine.streakC == 3) {//成就
                        GameEngine.itemBag.addItems(18, 1);
                    }
                }

                System.out.println("==S：" + GameEngine.streakA);
                System.out.println("==A：" + GameEngine.streakB);
                System.out.println("==B：" + GameEngine.streakC);

            }
        } else if (GameSession.runEndScreen == 5) {

            // On screen 5, key 12 with `uploadState` 0 starts the upload of the summed points and
            // sets the state to 1. With state 2 it leaves to screen 10, zeroes the five point
            // counters and saves them. For example, points of 10, 20, 30, a score of 40 and 0
            // upload a total of 100.
            if (keyId == 12) {
                if (DataLoader.uploadState == 0) {
                    DataLoader.uploadState = 1;

                    // 上传积分
                    int total = GameEngine.pointsA + GameEngine.pointsB + GameEngine.pointsC + GameEngine.score + GameEngine.pointsE;
                    DataLoader.loader.ready = false;
                    DataLoader.loader.startTime = System.currentTimeMillis();
                    DataLoader.loader.endTime = 10000L;
                    DataLoader.loader.forum.uploadUserData(total, "", 0, 0, "", "", "", DataLoader.loader);

                } else if (DataLoader.uploadState == 2) {
                    DataLoader.textBox.stop();

                    DataLoader.loader.navigateTo(10);

                    // 清空本局积分
                    GameEngine.pointsA = 0;
                    GameEngine.pointsB = 0;
                    GameEngine.pointsC = 0;
                    GameEngine.score = 0;
                    GameEngine.pointsE = 0;

                    saveScore();
                }
            } else if (keyId == 13) {
                // Key 13 goes back to screen 4 and saves the points in states 0 and 2, but in
                // state 3 only returns to state 0 and stops the text box.
                if (DataLoader.uploadState == 0) {
                    DataLoader.textBox.stop();
                    GameSession.runEndScreen = 4;
                    saveScore();
                } else if (DataLoader.uploadState == 2) {
                    DataLoader.textBox.stop();
                    GameSession.runEndScreen = 4;
                    saveScore();
                } else if (DataLoader.uploadState == 3) {
                    DataLoader.uploadState = 0;
                    DataLoader.textBox.stop();
                }
            } else if (keyId != 14 && keyId != 0) {
                if (keyId == 16 || keyId == 1) {
                    if (DataLoader.uploadState == 0) {
                        DataLoader.textBox.nextPage();
                    } else if (DataLoader.uploadState == 2) {
                        DataLoader.textBox.nextPage();
                    }
                }
            } else if (DataLoader.uploadState == 0) {
                DataLoader.textBox.previousPage();
            } else if (DataLoader.uploadState == 2) {
                DataLoader.textBox.previousPage();
            }

        } else {
            // On other screens the left soft key copies the current move, drop and spawn counts
            // into the session streak fields.
            if (keyId == GameData.leftSoftKey) {

                GameSession.streakA = GameSession.moveCount;

                GameSession.streakB = GameSession.dropCount;
                GameSession.streakC = GameSession.spawnCount;
            }
        }
        // The result and panel flags are set only when the text renderer reports its page is done,
        // so a long text must be paged through before it can close. Type-0 panels are excluded
        // because they close on their timer.
        if (this.showingResult && keyId == GameData.leftSoftKey && GameEngine.textRenderer.stepPageIsDone()) {
            this.resultDone = true;
        }
        if (this.panelOpen && this.panelType != 0 && keyId == GameData.leftSoftKey && GameEngine.textRenderer.stepPageIsDone()) {
            this.panelDone = true;
        }

        // Raw key codes are folded into the 0 to 9 codes that case 36 compares with; several pairs
        // share a code, so 0x10 and 0x02 both give 4. Any unlisted key stores -1, which clears an
        // earlier match.
        if (keyId == 0x05) {
            this.lastKey = 0;
        } else if (keyId == 0x06) {
            this.lastKey = 1;
        } else if (keyId == 0x0e || keyId == 0x00) {
            this.lastKey = 2;
        } else if (keyId == 0x07) {
            this.lastKey = 3;
        } else if (keyId == 0x10 || keyId == 0x02) {
            this.lastKey = 4;
        } else if (keyId == 0x12) {
            this.lastKey = 5;
        } else if (keyId == 0x11 || keyId == 0x03) {
            this.lastKey = 6;
        } else if (keyId == 0x08) {
            this.lastKey = 7;
        } else if (keyId == 0x0f || keyId == 0x01) {
            this.lastKey = 8;
        } else if (keyId == 0x09) {
            this.lastKey = 9;
        } else {
            this.lastKey = -1;
        }
        // Only keys 0x12 and 0x04 dismiss dialogue, and only once the current page has finished.
        if (this.active && (keyId == 0x12 || keyId == 0x04) && GameEngine.textRenderer.stepPageIsDone()) {
            this.dismissed = true;
        }
        int i;
        if (this.dialogOpen == true && this.delay <= 0) {
            // Keys 0x0f and 0x01 move the cursor down and 0x0e and 0x00 move it up, clamped to 0
            // to 5 and only in mode 0.
            if (keyId == 0x0f || keyId == 0x01) {
                if (mode == 0) {
                    if (this.step < 5) {
                        this.step++;
                    }
                }
            } else if (keyId == 0x0e || keyId == 0x00) {
                if (mode == 0) {
                    if (this.step > 0) {
                        this.step--;
                    }
                }
            } else if (keyId == 0x12 || keyId == 0x04 || keyId == 12) {
                if (mode == 0) {
                    // Confirming steps 0 to 3 checks the answer: a match stores the choice and
                    // closes the panel, a miss shows mode 3 and costs 2 tries. Step 4 shows mode 2
                    // for the same cost of 2. Step 5 needs two presses, the first showing the
                    // 3000-coin prompt and the second paying, or switching to screen 8 when coins
                    // are short.
                    if (this.step < 4) {
                        // 和正确选项比较
                        if (rightChoice == this.step) {
                            this.lastChoice = rightChoice;
                            this.dialogOpen = false;
                        } else {
                            mode = 3;
                            GameSession.tickCount -= 2;
                        }
                    } else if (this.step == 4) {
                        mode = 2;
                        GameSession.tickCount -= 2;
                    } else {
                        if (this.showHelp == false) {
                            this.showHelp = true;
                        } else {
                            // 花费 3000 金币查看答案，不足时进入充值界面
                            if (GameSession.coins >= 3000) {
                                GameSession.coins -= 3000;
                                mode = 1;
                                this.showHelp = false;
                            } else {
                                GameEngine.screenId = 0x8;
                                GameEngine.nextScreenId = 0x02;
                                GameEngine.transitionType = 0x01;
                                DataLoader.textBox.release();
                            }
                        }

                    }
                } else {
                    // In any mode other than 0, confirming returns to the question; the renderer
                    // is reset so `paint` reloads the question text.
                    if (mode == 3) {
                        mode = 0;
                        GameEngine.textRenderer.reset();
                    } else {
                        if (mode != 3) {
                            mode = 0;
                        }
                    }
                }
                GameEngine.textRenderer.reset();

                // Tries are clamped at 0. For example, one try left and a wrong answer gives -1,
                // which becomes 0 here, and on its next poll case 53 sends the game to the failure
                // screen.
                if (GameSession.tickCount < 0) {
                    GameSession.tickCount = 0;
                }

            } else if (keyId == GameData.rightSoftKey) {
                // The right soft key leaves an answer page (modes 1 and 2) and always cancels the
                // coin prompt; mode 3 is left only by confirming.
                if (mode == 2 || mode == 1) {
                    mode = 0;
                    GameEngine.textRenderer.reset();
                }
                this.showHelp = false;
                GameEngine.textRenderer.reset();
            }
        }

        if (menuOpen) {

            if (keyId == GameData.leftSoftKey) {

                // `tempByte` records whether the session was active when the task was taken, 0 if
                // so and 1 if not, and `evaluate` case 72 returns it to scripts.
                if (GameSession.active) {
                    GameSession.tempByte = 0;
                } else {
                    GameSession.tempByte = 1;
                }
                GameEngine.textRenderer.reset();
                menuOpen = false;
                i = this.menuIndex;

                TaskPool.slotFlags[i] = 0;
                GameEngine.takeMission(this.menuIndex);

                this.loadScript("task");

                // After the task is taken and the "task" script is loaded, indices above 58 start
                // "task2" and the rest start "task1".
                if (this.menuIndex > 58) {
                    this.startScript("task2");
                    return;
                }
                this.startScript("task1");
                return;

            }
            // Closing without taking the task also re-enables input, since `checkTasks` leaves
            // `pauseInput` as it is when it opens the menu.
            if (keyId == GameData.rightSoftKey) {
                GameEngine.textRenderer.reset();
                menuOpen = false;
                GameEngine.pauseInput = false;
            }

        }
    }

    // ============================================================
    // 渐变与滚动
    // ============================================================

    /**
     * 渐变：计时值从 45 减到 0
     */
    public final boolean tickDelay() {
        // Mirrors case 21 in the other direction, sharing `started` with it. The first call sets
        // `timer` to 45, each later call subtracts 3 while it is above 0, and the call after it
        // reaches 0 returns true, 17 calls in all from the start.
        if (!this.started) {
            this.started = true;
            this.finished = false;
            timer = 45;
        } else {
            if (timer > 0) {
                timer -= 3;
            } else {
                this.finished = true;
            }
        }
        if (this.finished) {
            this.finished = false;
            return true;
        }
        return false;
    }

    /**
     * 在视图顶端生成一排随机单元格
     */
    private static void spawnRow() {
        // Spawns 24 layer-4 cells 10 pixels apart along the top of the view, 10 pixels above its
        // origin. Each uses frame 23 with a random value between 0 and 3 as the first byte and
        // `200 + i` as the last, so the row carries values 200 to 223.
        for (int i = 0; i < 24; i++) {
            GameData.cellGrid.spawn(4, TileMapRenderer.viewParams[0][3] + i * 10,
                    TileMapRenderer.viewParams[1][3] - 10, (short) 23,
                    (byte) RandomUtil.randomBetween(0, 3), (byte) 0, (byte) 0,
                    (byte) 0, (byte) 0, (byte) (200 + i));
        }
    }

    /**
     * 开始滚动
     */
    public final boolean startScroll(short[] text, int exit) {
        // A call while a scroll is running changes nothing, so the first text keeps scrolling; the
        // method always returns false and callers do not use the result.
        if (!scrolling) {
            GameEngine.textRenderer.reset();
            scrolling = true;
            scrollX = GameData.screenWidth - 60;
            this.pageData = text;
            this.scrollLimit = exit;
        }
        return false;
    }

    /**
     * 重置滚动
     */
    public static void resetScroll() {
        scrolling = false;
        scrollX = GameData.screenWidth;
    }

    /**
     * 打开问答面板
     */
    private void loadScene(int scene) {
        // Rows 0 to 6 of the quiz table for this question are copied into `frames`, matching the
        // seven rows `paint` reads.
        for (int i = 0; i < 7; i++) {
            this.frames[i] = GameEngine.quizTexts.getRow(scene, i);
        }

        // Opening a question resets the failure flag, the mode, the cursor and the confirmed
        // answer, so a case 53 that follows waits for this question only.
        this.dialogOpen = true;
        flag = false;
        mode = 0;
        GameEngine.textRenderer.reset();
        this.lastChoice = -1;

        // 设置当前游标索引
        this.step = 0;

        // 将题目编号记入已出现列表
        boolean found = false;
        int i = 0;
        // The question id is appended to `unlocked` only if it is not already listed, and
        // `unlockedCount` grows by one each time it is.
        while (i < GameEngine.unlocked.length) {
            if (GameEngine.unlocked[i] == scene) {
                found = true;
                break;
            }
            i++;
        }
        if (!found) {
            GameEngine.unlocked[GameEngine.unlockedCount] = scene;
            GameEngine.unlockedCount++;
        }
        this.delay = 20;
    }

    /**
     * 分配同步标志
     */
    private void allocFlags(int count) {
        // Any earlier array is replaced, so setting up a new group drops the old group's entries.
        if (this.flags != null) {
            this.flags = null;
        }
        this.flags = new int[count];
        for (int i = 0; i < this.flags.length; i++) {
            this.flags[i] = -1;
        }
    }

    /**
     * 检查同步标志是否全部设置
     */
    private boolean allFlagsSet() {
        // An array of length 0 passes at once, because no entry can still be -1.
        for (int i = 0; i < this.flags.length; i++) {
            if (this.flags[i] == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * 按最后一个任务槽位决定是否弹出随机图文
     */
    private void checkTasks() {
        int lastSlot = 0;
        for (int i = 0; i < (TaskPool.activeCount); i++) {
            lastSlot = TaskPool.getSlotId(i);
        }
        // For a last slot of 18 or more, other than 45 and 49, the menu opens with a random index
        // between 54 and 64 and any running scroll is stopped. A call while the menu is already
        // open changes nothing. All other slots, including no active task, re-enable input.
        if (lastSlot >= 18 && lastSlot != 45 && lastSlot != 49) {
            if (menuOpen == false) {
                GameEngine.textRenderer.reset();
                menuOpen = true;
                int b = 64;
                int a = 54;
                this.menuIndex = RandomUtil.randomBetween(a, b);
                resetScroll();
            }
            return;
        }
        GameEngine.pauseInput = false;
    }

    // ============================================================
    // 保存游戏
    // ============================================================
    private static void saveGame() {
        // Write order: six bytes first, then shorts. `loadGame` must read in exactly this order.
        // The first byte is read back into `sceneId`, and the two layer-2 position shorts into
        // `startX` and `startY`.
        RecordStoreIO.openForWrite(storePrefix, 200);
        RecordStoreIO.writeByte(GameData.stageManager.getSceneId());
        RecordStoreIO.writeByte(GameData.playerIndex);
        RecordStoreIO.writeByte(GameSession.tickCount);
        RecordStoreIO.writeByte(GameSession.tempByte);
        RecordStoreIO.writeByte(GameSession.buffer[0]);
        RecordStoreIO.writeByte(GameSession.buffer[1]);
        // 第 2 层单元格的位置
        RecordStoreIO.writeShort(GameData.cellGrid.getPosX(2, GameData.playerIndex));
        RecordStoreIO.writeShort(GameData.cellGrid.getPosY(2, GameData.playerIndex));

        RecordStoreIO.writeShort(GameEngine.unlockedCount);
        RecordStoreIO.writeShort(GameEngine.livesLeft);
        RecordStoreIO.writeShort(GameEngine.bonusCount);
        RecordStoreIO.writeShort(GameEngine.bonusLevel);
        RecordStoreIO.writeShort(GameSession.itemCount);
        RecordStoreIO.writeShort(GameEngine.streakA);
        RecordStoreIO.writeShort(GameEngine.streakB);
        RecordStoreIO.writeShort(GameEngine.streakC);
        for (int i = 0; i < 30; i++) {
            RecordStoreIO.writeShort(GameEngine.unlocked[i]);
        }

        RecordStoreIO.writeShort(GameEngine.bestA);
        RecordStoreIO.writeShort(GameEngine.collectedA);
        RecordStoreIO.writeShort(GameSession.pressCount);
        RecordStoreIO.writeShort(GameSession.itemCount);
        RecordStoreIO.writeShort(GameEngine.collectedB);
        for (int i = 0; i < 10; i++) {
            RecordStoreIO.writeShort(GameEngine.slots[i]);
        }
        RecordStoreIO.writeShort(GameSession.pauseFlag);
        RecordStoreIO.writeShort(GameEngine.extraA);
        RecordStoreIO.writeShort(GameEngine.extraB);
        try {
            // The task record size is counted first: one byte per slot flag, then for each task
            // one flag byte plus two id bytes when present, one byte for the active count, and for
            // each active task two id bytes, one length byte and two bytes per count. For example,
            // 3 flags, tasks null and present, and one active task with 2 counts need 3 + 4 + 1 +
            // 7 = 15 bytes.
            int len2 = TaskPool.slotFlags.length;
            int i = 0;
            for (i = 0; i < TaskPool.tasks.length; i++) {
                if (TaskPool.tasks[i] == null) {
                    len2++;
                } else {
                    len2 += 3;
                }
            }
            //储存任务池的大小
            len2++;
            for (i = 0; i < TaskPool.activeCount; i++) {
                len2 += 2;
                if (TaskPool.counts[i] == null) {
                    len2++;
                } else {
                    len2++;
                    //任务的累计进度
                    for (int j = 0; j < TaskPool.counts[i].length; j++) {
                        len2 += 2;
                    }
                }
            }

            byte[] data = new byte[len2];

            int zz = 0;
            for (i = 0; i < TaskPool.slotFlags.length; i++) {
                data[zz++] = TaskPool.slotFlags[i];
            }

            for (i = 0; i < TaskPool.tasks.length; i++) {
                if (TaskPool.tasks[i] == null) {
                    data[zz++] = 0;
                } else {
                    data[zz++] = 1;
                    // Ids and counts are stored low byte first; `loadGame` joins each pair back
                    // together with `TaskPool.combineBytes`.
                    data[zz++] = (byte) TaskPool.tasks[i].id;
                    data[zz++] = (byte) (TaskPool.tasks[i].id >> 8);
                }
            }

            //任务的总数量
            data[zz++] = TaskPool.activeCount;
            for (i = 0; i < TaskPool.activeCount; i++) {
                //储存任务n 的id
                data[zz++] = (byte) TaskPool.ids[i];
                data[zz++] = (byte) (TaskPool.ids[i] >> 8);

                if (TaskPool.counts[i] == null) {
                    data[zz++] = 0;
                } else {
                    //任务的累计进度
                    data[zz++] = (byte) TaskPool.counts[i].length;
                    for (int j = 0; j < TaskPool.counts[i].length; j++) {
                        //储存累计进度
                        data[zz++] = (byte) TaskPool.counts[i][j];
                        data[zz++] = (byte) (TaskPool.counts[i][j] >> 8);
                    }
                }
            }
            // The task bytes go into a separate record named "Tasks0", and the item bag is saved
            // into slot 0; a failure in either is printed and the main store is still closed.
            RecordStoreIO.writeRecord("Tasks" + 0, data, len2);
            GameEngine.itemBag.save(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RecordStoreIO.close();

        // Every full save also rewrites the shop store.
        saveShop();
    }


    /**
     * 加载游戏
     */
    static void loadGame() {
        // Nothing is read when the store cannot be opened, so every field keeps its current value.
        if (RecordStoreIO.openForRead(storePrefix)) {

            GameEngine.sceneId = RecordStoreIO.readByte();
            GameData.playerIndex = RecordStoreIO.readByte();
            GameSession.tickCount = RecordStoreIO.readByte();
            GameSession.tempByte = RecordStoreIO.readByte();
            GameSession.buffer[0] = RecordStoreIO.readByte();
            GameSession.buffer[1] = RecordStoreIO.readByte();

            //移动到指定位置
            GameEngine.startX = RecordStoreIO.readShort();
            GameEngine.startY = RecordStoreIO.readShort();
            GameEngine.unlockedCount = RecordStoreIO.readShort();

            GameEngine.livesLeft = RecordStoreIO.readShort();
            GameEngine.bonusCount = RecordStoreIO.readShort();
            GameEngine.bonusLevel = RecordStoreIO.readShort();

            GameSession.itemCount = RecordStoreIO.readShort();
            GameEngine.streakA = RecordStoreIO.readShort();
            GameEngine.streakB = RecordStoreIO.readShort();
            GameEngine.streakC = RecordStoreIO.readShort();

            for (int i = 0; i < 30; i++) {
                GameEngine.unlocked[i] = RecordStoreIO.readShort();
            }
            GameEngine.bestA = RecordStoreIO.readShort();

            GameEngine.collectedA = RecordStoreIO.readShort();

            GameSession.pressCount = RecordStoreIO.readShort();

            GameSession.itemCount = RecordStoreIO.readShort();

            GameEngine.collectedB = RecordStoreIO.readShort();


            try {
                int i = 0;
                byte[] data = RecordStoreIO.readRecord("Tasks" + 0);
                int zz = 0;
                //恢复任务池的数据
                for (i = 0; i < TaskPool.count; i++) {
                    TaskPool.slotFlags[i] = data[zz++];
                }

                // Only entries flagged 1 are rebuilt from "/mission.dat" by id; an entry flagged 0
                // is left as it was before the load.
                for (i = 0; i < TaskPool.tasks.length; i++) {
                    byte flag2;
                    if ((flag2 = data[zz++]) == 1) {
                        TaskPool.tasks[i] = new ItemInfo();
                        short id = TaskPool.combineBytes(data[zz++], data[zz++]);

                        TaskPool.tasks[i].load("/mission.dat", id);
                    }
                }

                TaskPool.activeCount = data[zz++];
                for (i = 0; i < TaskPool.activeCount; i++) {
                    TaskPool.ids[i] = TaskPool.combineBytes(data[zz++], data[zz++]);
                    byte j;
                    // Count arrays are created only for a stored length above 0; an active task
                    // with length 0 keeps whatever array it already had.
                    if ((j = data[zz++]) > 0) {
                        //任务的累计进度
                        TaskPool.counts[i] = new short[j];
                        for (int k = 0; k < j; k++) {
                            TaskPool.counts[i][k] = TaskPool.combineBytes(data[zz++], data[zz++]);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The main store is read on after the task record, in the same order `saveGame` wrote
            // the slots, `pauseFlag`, `extraA` and `extraB`.
            for (int i = 0; i < 10; i++) {
                GameEngine.slots[i] = RecordStoreIO.readShort();
            }
            GameSession.pauseFlag = RecordStoreIO.readShort();
            GameEngine.extraA = RecordStoreIO.readShort();
            GameEngine.extraB = RecordStoreIO.readShort();
            try {
                // The item bag is restored from slot 0, the same slot `saveGame` wrote.
                GameEngine.itemBag.load(0);
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 保存商店数据
     */
    static void saveShop() {

        System.out.println("存储");
        // Fifteen shorts are written in a fixed order; `loadShop` must read them back in this same
        // order.
        RecordStoreIO.openForWrite(ScenePlayer.storePrefix + "shop", 100);

        RecordStoreIO.writeShort(GameEngine.clueState);

        RecordStoreIO.writeShort(GameEngine.hintLevel);

        RecordStoreIO.writeShort(GameEngine.resumeFlag);

        RecordStoreIO.writeShort(GameEngine.altClueState);

        RecordStoreIO.writeShort(GameSession.coins);

        RecordStoreIO.writeShort(GameSession.moveLimit);

        RecordStoreIO.writeShort(GameSession.moveCount);

        RecordStoreIO.writeShort(GameSession.bonusA);

        RecordStoreIO.writeShort(GameSession.bonusB);

        RecordStoreIO.writeShort(GameSession.stageIndex);

        RecordStoreIO.writeShort(GameSession.timerA);

        RecordStoreIO.writeShort(GameSession.timerB);

        RecordStoreIO.writeShort(GameSession.scoreDelta);

        RecordStoreIO.writeShort(GameSession.shopItemA);

        RecordStoreIO.writeShort(GameSession.shopItemB);


        RecordStoreIO.close();

    }

    /**
     * 加载商店
     */
    static void loadShop() {
        if (RecordStoreIO.openForRead(ScenePlayer.storePrefix + "shop")) {

            GameEngine.clueState = RecordStoreIO.readShort();

            GameEngine.hintLevel = RecordStoreIO.readShort();

            GameEngine.resumeFlag = RecordStoreIO.readShort();

            // The first three values are always restored, but the other twelve are read only when
            // `pendingSave` is set; otherwise they keep their current values.
            if (GameEngine.pendingSave) {
                GameEngine.altClueState = RecordStoreIO.readShort();

                GameSession.coins = RecordStoreIO.readShort();

                GameSession.moveLimit = RecordStoreIO.readShort();

                GameSession.moveCount = RecordStoreIO.readShort();

                GameSession.bonusA = RecordStoreIO.readShort();

                GameSession.bonusB = RecordStoreIO.readShort();

                GameSession.stageIndex = RecordStoreIO.readShort();

                GameSession.timerA = RecordStoreIO.readShort();

                GameSession.timerB = RecordStoreIO.readShort();

                GameSession.scoreDelta = RecordStoreIO.readShort();

                GameSession.shopItemA = RecordStoreIO.readShort();

                GameSession.shopItemB = RecordStoreIO.readShort();
                System.out.println();
            }

        }

    }

    /**
     * 保存积分
     */
    static void saveScore() {

        // Stores the five point counters in their own store; `onKey` calls this after an upload
        // clears them and when leaving the upload screen.
        RecordStoreIO.openForWrite(ScenePlayer.storePrefix + "jifen", 50);

        RecordStoreIO.writeShort(GameEngine.pointsA);
        RecordStoreIO.writeShort(GameEngine.pointsB);
        RecordStoreIO.writeShort(GameEngine.pointsC);
        RecordStoreIO.writeShort(GameEngine.score);
        RecordStoreIO.writeShort(GameEngine.pointsE);

        RecordStoreIO.close();
    }
}
