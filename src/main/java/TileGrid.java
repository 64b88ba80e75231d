/**
 * Keeps per-sprite game state beside the inherited sprite data, in parallel arrays indexed by
 * layer and sprite slot, and runs the per-frame game rules for those sprites. Each frame, onUpdate
 * branches on the layer. The player layer tracks which object the player touches, fires
 * tile-triggered tasks and replays recorded player positions for trailing sprites. Layer 0 handles
 * touchable scenery, layer 4 short-lived hazards and effects, and layer 1 ordinary enemies and two
 * bosses. onFrameEnd then spawns the bosses' attack projectiles and applies each sprite's stored
 * value as its next phase, and onDraw adds reward text and health bars. Every phase or facing
 * change goes through applyState, which looks up the animation frame in GameData tables by type
 * and phase; allocateLayers must run before allocateColumn for each layer, and releaseArrays drops
 * all of it.
 */
public final class TileGrid extends SpriteLayer
{
    /**
     * Per-sprite byte that applyState reloads from GameData.phaseValues on every phase change.
     * onFrameEnd passes it to setPhase, so for a visible sprite it is the phase taken at the end
     * of the frame. setValue overrides it only until the next phase change.
     */
    private byte[][] values;
    /**
     * Current phase per sprite. assign sets it to -1 before the first applyState so that the first
     * phase always counts as a change.
     */
    private byte[][] phases;
    /**
     * Type index per sprite. It is the row used in every GameData per-type table (frames,
     * variants, values, bounds, extras).
     */
    private byte[][] types;
    /**
     * Current facing per sprite. Together with the phase it picks the frame and the mirror flag in
     * applyState.
     */
    private byte[][] facings;
    /**
     * Extra int slots per sprite, sized by GameData.extraCounts for the type and filled with
     * extraDefaults in assign. The row stays null for types whose count is zero.
     */
    private int[][][] extras;
    
    /**
     * Frame-variant codes that applyState compares against GameData.phaseVariants. Any other
     * variant keeps the base frame and draws it unmirrored.
     */
    private byte MODE_NONE = 0;
    private byte MODE_ONE = 1;
    private byte MODE_THREE = 3;
    
    /**
     * Stage state that the callbacks read for enemy and effect counters, locks and pending counts.
     * It must be assigned before onUpdate, onFrameEnd or onDraw reach layers 1 or 4.
     */
    public StageLogic session;
    
    // Box types: 0 = scene bounds, 1 = frame box A, 2 = frame box E.
    // The second box is always read from layer 2.
    public final boolean overlaps(int layer, int index, byte boxType, int otherLayer, int otherIndex, byte otherBoxType)
    {
        // All eight edges start at zero. A box type other than 0, 1 or 2 therefore leaves a
        // zero-width box, and the test at the end returns false for it.
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        int otherLeft = 0;
        int otherRight = 0;
        int otherTop = 0;
        int otherBottom = 0;

        // Box type 1 is built from frame channels A to D: the X offset is mirrored when flipped,
        // and the Y offset and both sizes are read as they are.
        if(boxType == 1)
        {
            left = this.getLeftEdgeA(layer, index);
            top = this.getTopEdgeA(layer, index);
            right = this.getRightEdgeA(layer, index);
            bottom = this.getBottomEdgeA(layer, index);
        }
        else if(boxType == 0)
        {
            // Box type 0 uses the per-type scene bounds, which do not depend on the animation
            // frame or the flip.
            left = this.getMinX(layer, index);
            top = this.getMinY(layer, index);
            right = this.getMaxX(layer, index);
            bottom = this.getMaxY(layer, index);
        }
        else if(boxType == 2)
        {
            // Box type 2 is built from frame channels E, F and G.
            left = this.getLeftEdge(layer, index);
            top = this.getTopEdge(layer, index);
            right = this.getRightEdge(layer, index);
            bottom = this.getBottomEdge(layer, index);
        }

        if(otherBoxType == 1)
        {
            otherLeft = this.getLeftEdgeA(2, otherIndex);
            otherTop = this.getTopEdgeA(2, otherIndex);
            otherRight = this.getRightEdgeA(2, otherIndex);
            otherBottom = this.getBottomEdgeA(2, otherIndex);
        }
        else if(otherBoxType == 0)
        {
            otherLeft = this.getMinX(2, otherIndex);
            otherTop = this.getMinY(2, otherIndex);
            otherRight = this.getMaxX(2, otherIndex);
            otherBottom = this.getMaxY(2, otherIndex);
        }
        else if(otherBoxType == 2)
        {
            otherLeft = this.getLeftEdge(2, otherIndex);
            otherTop = this.getTopEdge(2, otherIndex);
            otherRight = this.getRightEdge(2, otherIndex);
            otherBottom = this.getBottomEdge(2, otherIndex);
        }

        // A box whose right equals its left counts as absent, so neither box may have zero width.
        // Height is not checked. Edges are inclusive, so boxes that merely share an edge overlap:
        // [10,20] against [20,30] gives neither right<otherLeft (20<20) nor left>otherRight
        // (10>30), so with vertical overlap the result is true.
        return right != left && otherRight != otherLeft && (right < otherLeft || left > otherRight || top > otherBottom || bottom < otherTop ? false : true);
    }
	/**
	 * Returns the stored type byte widened to int.
	 */
	public final int getType(int layer, int index)
	{
		return this.types[layer][index];
	}
	
	/**
	 * Writes the inherited X offset for this frame; onUpdate hands the offsets to applyOffset at
	 * its end while the layer's mode is 0.
	 */
	public final void setOffsetX(int layer, int index, byte value)
    {
        super.offsetX[layer][index] = value;
    }
	
	public final void setOffsetY(int layer, int index, byte value)
    {
        super.offsetY[layer][index] = value;
    }
	
	/**
	 * Left edge of the scene bounds: the position plus the per-type minimum. With posX 100 and
	 * sceneMinX -8 this gives 92.
	 */
	public final int getMinX(int layer, int index)
	{
		return this.getPosX(layer, index) + GameData.sceneMinX[this.types[layer][index]];
	}
	
	/**
	 * sceneMaxX is added to the left edge, so it acts as a width; getBoxWidth returns the same
	 * entry. Continuing the example, a sceneMaxX of 16 puts the right edge at 108.
	 */
	public final int getMaxX(int layer, int index)
    {
        return this.getMinX(layer, index) + GameData.sceneMaxX[this.types[layer][index]];
    }

    /**
     * Top of the scene bounds, built the same way as getMinX but on the Y axis.
     */
    public final int getMinY(int layer, int index)
    {
        return this.getPosY(layer, index) + GameData.sceneMinY[this.types[layer][index]];
    }

    /**
     * sceneMaxY is a height added to the top edge, as in getMaxX.
     */
    public final int getMaxY(int layer, int index)
    {
        return this.getMinY(layer, index) + GameData.sceneMaxY[this.types[layer][index]];
    }
    
    /**
     * Same table entry that getMaxX adds, so this is the box width in pixels.
     */
    public final int getBoxWidth(int layer, int index)
    {
        return GameData.sceneMaxX[this.types[layer][index]];
    }

    public final int getBoxHeight(int layer, int index)
    {
        return GameData.sceneMaxY[this.types[layer][index]];
    }
	
	/**
	 * Unflipped, the box starts at the signed channel E offset; flipped, it is mirrored about posX
	 * to start at -E-F. With E=4 and F=12 the box covers posX+4..posX+16 unflipped and
	 * posX-16..posX-4 flipped. The sum is cast to byte, so it must stay within -128..127 to keep
	 * its value.
	 */
	private int getLeftEdge(int layer, int index)
    {
        int posX = this.getPosX(layer, index);
        byte offset;

        if(this.flipped[layer][index])
        {
            offset = (byte)(-this.frameChannelE[layer][index] - ByteUtil.unsignedByte(this.frameChannelF[layer][index]));
        }
        else
        {
            offset = this.frameChannelE[layer][index];
        }
        return posX + offset;
    }

    /**
     * Channel F is read as an unsigned width of 0 to 255 and added to the left edge, whether or
     * not the sprite is flipped.
     */
    private int getRightEdge(int layer, int index)
    {
        return this.getLeftEdge(layer, index) + ByteUtil.unsignedByte(this.frameChannelF[layer][index]);
    }
    
    private int getTopEdge(int layer, int index)
    {
        return this.getPosY(layer, index) + this.getWidth(layer, index);
    }

    /**
     * Channel G is an unsigned height of 0 to 255 measured down from the top edge.
     */
    private int getBottomEdge(int layer, int index)
    {
        return this.getTopEdge(layer, index) + ByteUtil.unsignedByte(this.frameChannelG[layer][index]);
    }
    
    /**
     * Same mirroring as getLeftEdge, using channel A as the offset and channel C as the width.
     */
    private int getLeftEdgeA(int layer, int index)
    {
        int posX = this.getPosX(layer, index);
        byte offset;

        if(this.flipped[layer][index])
        {
            offset = (byte)(-this.frameChannelA[layer][index] - ByteUtil.unsignedByte(this.frameChannelC[layer][index]));
        }
        else
        {
            offset = this.frameChannelA[layer][index];
        }

        return posX + offset;
    }

    private int getRightEdgeA(int layer, int index)
    {
        return this.getLeftEdgeA(layer, index) + ByteUtil.unsignedByte(this.frameChannelC[layer][index]);
    }
	
	/**
	 * The vertical offset comes from the signed channel B; flipping only mirrors horizontally, so
	 * it is never negated here.
	 */
	private int getTopEdgeA(int layer, int index)
    {
        return this.getPosY(layer, index) + this.frameChannelB[layer][index];
    }

    /**
     * Channel D is the unsigned height below the top edge.
     */
    private int getBottomEdgeA(int layer, int index)
    {
        return this.getTopEdgeA(layer, index) + ByteUtil.unsignedByte(this.frameChannelD[layer][index]);
    }
	
	/**
	 * Runs the game rules for one sprite for one frame. It branches on the layer, and a break out
	 * of updateLayer skips the rest of that layer's rules. At the end the sprite's offsets are
	 * applied unless applyMotion was cleared or the layer's mode is not 0. Sprite data is read
	 * through GameData.cellGrid, while the final applyOffset and layerMode check use this
	 * instance.
	 */
	protected final void onUpdate(int layerIdx, int spriteIdx)
	{
		StageLogic stage = this.session;
		
		// Type and phase are captured once, so a phase set later in this call does not change
		// which branch the sprite takes this frame.
		int actorType = GameData.cellGrid.getType(layerIdx, spriteIdx);
		byte phase = GameData.cellGrid.getPhase(layerIdx, spriteIdx);
        // The player's position is also taken before anything moves, so effects spawned at the
        // player this frame use the position from the start of the frame.
        int playerX = GameData.cellGrid.getPosX(GameData.playerLayer, GameData.playerIndex);
        int playerY = GameData.cellGrid.getPosY(GameData.playerLayer, GameData.playerIndex);
				
		// Cleared only on layer 1 while GameSession.paused is set; that path also leaves
		// updateLayer, so the sprite gets no offset this frame.
		boolean applyMotion = true;

        // Leaving this block early skips the remaining per-layer checks.
        updateLayer:
        if(layerIdx == GameData.playerLayer)
        {
            // For other sprites on the player layer while GameSession.active is off, touchedSlot
            // and touchedLayer record the one object the player currently overlaps. The test uses
            // this sprite's box E against the player's scene bounds.
            if(spriteIdx != GameData.playerIndex && !GameSession.active)
            {
                // A sprite that already holds the touch releases it only once the overlap ends and
                // touchedLayer still names this layer.
                if(GameSession.touchedSlot == spriteIdx)
                {
                    if(GameSession.touchedLayer == layerIdx && !GameData.cellGrid.overlaps(2, spriteIdx, (byte)2, 2, GameData.playerIndex, (byte)0))
                    {
                        GameSession.touchedSlot = -1;
                        GameSession.touchedLayer = -1;
                    }
                }
                else if(GameData.cellGrid.overlaps(2, spriteIdx, (byte)2, 2, GameData.playerIndex, (byte)0))
                {
                    // Only one sprite can hold the touch; a later sprite in the same frame that
                    // also overlaps replaces it.
                    GameSession.touchedSlot = spriteIdx;
                    GameSession.touchedLayer = GameData.playerLayer;
                    // On the frame a touch begins, this skips the task, trailing-sprite and
                    // moveEntity steps for the sprite. applyMotion stays true, so its offsets are
                    // still applied at the end.
                    break updateLayer;
                }
            }

            int actor = spriteIdx;
            int actorLayer = layerIdx;

            int posX = GameData.cellGrid.getPosX(actorLayer, actor);
            int posY = GameData.cellGrid.getPosY(actorLayer, actor);

            // The steps below run only for the player sprite itself.
            if(GameData.playerIndex == actor)
            {
                byte levelId = GameData.stageManager.getSceneId();
                // Pixel position to tile cell by integer division; with posX 100 and a cellWidth
                // of 16, tileX is 6.
                int tileX = posX / ScreenConfig.cellWidth;
                int tileY = posY / ScreenConfig.cellHeight;
                
                int eventIndex;

                // A non-negative result from matchTask is the index of a matching task. Its script
                // is loaded and started, task 0 is finished and eventChecked is set, so the delay
                // step below does not run on the same frame.
                if((eventIndex = TaskPool.matchTask(3, levelId, 0, tileX, tileY)) >= 0)
                {
					GameEngine.host.loadScript(TaskPool.getName(eventIndex));
                    GameEngine.host.startScript(TaskPool.getFinishName(eventIndex));
                    
                    TaskPool.finishTask(0);
                    
                    GameEngine.eventChecked = true;
                }
                else if(!GameEngine.eventChecked)
                {
                    // While eventChecked is false, each frame with a positive ScenePlayer.timer
                    // calls tickDelay. The first frame with a timer of zero or less sets the flag
                    // and stops this.
                    if(ScenePlayer.timer > 0)
                    {
						GameEngine.host.tickDelay();
                    }
                    else
                    {
                        GameEngine.eventChecked = true;
                    }
                }

                // Shows a marker over the touched object. The marker's slot on layer 4 is kept in
                // lastTouchRow, and finished allows one spawn per touch.
                if(!ScenePlayer.paused)
                {
                    if(GameSession.touchedSlot != -1)
                    {
                        // finished allows one spawn per touch; it is cleared as soon as the marker
                        // is spawned.
                        if(GameSession.finished)
                        {
                            GameSession.finished = false;

                            int targetX = GameData.cellGrid.getPosX(GameSession.touchedLayer, GameSession.touchedSlot);
                            int targetY = GameData.cellGrid.getPosY(GameSession.touchedLayer, GameSession.touchedSlot);

                            // A type 67 at touchedSlot on layer 0 gets no marker unless
                            // GameEngine.markerCount is positive.
                            if(GameData.cellGrid.getType(0, GameSession.touchedSlot) != 67 || GameEngine.markerCount > 0)
                            {
                                // The marker is sprite type 24 on layer 4, 20 pixels above the
                                // touched object. Its slot is kept so that it can be freed when
                                // the touch ends.
                                GameSession.lastTouchRow = GameData.cellGrid.spawn(4, targetX, targetY - 20, (short)24, (byte)9, (byte)0, (byte)0, (byte)0, (byte)0, (short)-1);
                            }
                        }

                        // lastTouchCol is the slot seen on the previous frame. On the first frame
                        // of a new touch it differs, so the marker spawned just above is freed
                        // again here and finished is set back. The next frame spawns it again, and
                        // it stays while the touch holds.
                        if(GameSession.lastTouchCol != GameSession.touchedSlot)
                        {
                            GameSession.finished = true;

                            // The slot is freed only while it is still occupied.
                            if(GameSession.lastTouchRow != -1 && !GameData.cellGrid.isFree(4, GameSession.lastTouchRow))
                            {
                                GameData.cellGrid.setFree(4, GameSession.lastTouchRow, true);
                            }

                            GameSession.lastTouchRow = -1;
                        }

                        GameSession.lastTouchCol = GameSession.touchedSlot;
                    }
                    else
                    {
                        // With nothing touched, the flag is set back and any marker still shown is
                        // freed, so the next touch can spawn a new one.
                        GameSession.finished = true;

                        if(GameSession.lastTouchRow != -1 && !GameData.cellGrid.isFree(4, GameSession.lastTouchRow))
                        {
                            GameData.cellGrid.setFree(4, GameSession.lastTouchRow, true);
                        }

                        GameSession.lastTouchRow = -1;
                    }
                }
                else
                {
                    // During ScenePlayer.paused the marker is freed but lastTouchRow keeps its
                    // value, so later paused frames free the same slot again until an unpaused
                    // frame resets it to -1.
                    GameSession.finished = true;

                    if(GameSession.lastTouchRow != -1)
                    {
                        GameData.cellGrid.setFree(4, GameSession.lastTouchRow, true);
                    }
                }
            }
			
            
            // Type 3 records the player's trail. On each active frame in which the player has a
            // non-zero offset, it writes the player position plus this sprite's phase and facing
            // into row clearCount of GameSession.cellGrid, then advances the row.
            if(GameData.cellGrid.getType(actorLayer, actor) == 3)
            {
				
                if(GameSession.active)
                {
                    int followIndex = actor;
                    int followLayer = actorLayer;
                    int playerPosX = GameData.cellGrid.getPosX(followLayer, GameData.playerIndex);
                    int playerPosY = GameData.cellGrid.getPosY(followLayer, GameData.playerIndex);
                    int playerOffsetX = GameData.cellGrid.getOffsetX(followLayer, GameData.playerIndex);
                    int playerOffsetY = GameData.cellGrid.getOffsetY(followLayer, GameData.playerIndex);

                    if(GameSession.active && (playerOffsetX != 0 || playerOffsetY != 0))
                    {
                        GameSession.cellGrid[GameSession.clearCount][2] = GameData.cellGrid.getPhase(followLayer, followIndex);
                        GameSession.cellGrid[GameSession.clearCount][3] = GameData.cellGrid.getFacing(followLayer, followIndex);

                        if(GameSession.cellGrid[GameSession.clearCount][0] != playerPosX)
                        {
                            GameSession.cellGrid[GameSession.clearCount][0] = playerPosX;
                        }

                        if(GameSession.cellGrid[GameSession.clearCount][1] != playerPosY)
                        {
                            GameSession.cellGrid[GameSession.clearCount][1] = playerPosY;
                        }

                        // clearCount wraps to 0 after the last row; with 16 rows it runs 0 to 15
                        // and then back to 0.
                        if(GameSession.clearCount < GameSession.cellGrid.length - 1)
                        {
							GameSession.clearCount += 1;
                        }
                        else
                        {
							GameSession.clearCount = 0;
                        }

                        // Once row 5 holds a recorded position (either coordinate not -1),
                        // retryCount advances and wraps in step with clearCount and so trails it.
                        // Row 10 does the same for errorCount. The type 18 and type 19 branches
                        // replay from these two read indexes.
                        if(GameSession.cellGrid[5][0] != -1 || GameSession.cellGrid[5][1] != -1)
                        {
                            if(GameSession.retryCount < GameSession.cellGrid.length - 1)
                            {
								GameSession.retryCount += 1;
                            }
                            else
                            {
								GameSession.retryCount = 0;
                            }
                        }

                        if(GameSession.cellGrid[10][0] != -1 || GameSession.cellGrid[10][1] != -1)
                        {
                            if(GameSession.errorCount < GameSession.cellGrid.length - 1)
                            {
								GameSession.errorCount += 1;
                            }
                            else
                            {
								GameSession.errorCount = 0;
                            }
                        }
                    }
                }
            }
            else if(GameData.cellGrid.getType(actorLayer, actor) == 18)
            {
				
                // While GameSession.paused is set, a type 18 sprite counts roundNumber down by one
                // each frame and keeps the screen busy: it refills the particle slots, shakes the
                // map and spawns type 81 sprites. When the count is used up, it sweeps layer 1 and
                // ends the pause.
                if(GameSession.paused)
                {
                    if(GameSession.roundNumber > 0)
                    {
						GameSession.roundNumber -= 1;

                        // Only empty slots (colour id 0) are refilled, so live particles keep
                        // their place. Each new one starts at y = slot*4, for example 40 for slot
                        // 10.
                        for(int slot = 0; slot < 100; ++slot)
                        {
                            if(GameSession.colorIds[slot] == 0)
                            {
                                GameSession.colorIds[slot] = RandomUtil.randomBetween(12, 18);
                                GameSession.yPositions[slot] = slot << 2;
                                GameSession.xPositions[slot] = RandomUtil.randomBetween(0, GameData.particleRange);
                            }
                        }

						GameData.tileMap.startShake((byte)1, (byte)5, (byte)5, (short)10);

                        // frameCounter/2%2 is 0 for frames 0 and 1, not for 2 and 3, and so on, so
                        // type 81 spawns on two frames out of every four.
                        if(GameEngine.frameCounter / 2 % 2 == 0)
                        {
                            // The spawn point is random inside a 170 by 200 box centred on the
                            // screen, offset by the view origin. With a screen width of 240, x
                            // ranges from viewX+35 up to about viewX+205.
                            GameData.cellGrid.spawn(4, TileMapRenderer.viewParams[0][3] + RandomUtil.randomBetween((GameData.screenWidth - 170) / 2, (GameData.screenWidth - 170) / 2 + 170), TileMapRenderer.viewParams[1][3] + RandomUtil.randomBetween((GameData.screenHeight - 200) / 2, (GameData.screenHeight - 200) / 2 + 200), (short)81, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (short)-1);
                        }
                    }
                    else
                    {
                        // The length of depthOrder[1] is used as the slot count of layer 1.
                        for(int slot = 0; slot < GameData.cellGrid.depthOrder[1].length; ++slot)
                        {
                            // Visible, occupied type 76 and 89 sprites are cleared through the
                            // stage, except in scene 1. Each clear lowers pendingClears, which the
                            // type 94 boss waits on before it unlocks.
                            if((GameData.cellGrid.getType(1, slot) == 76 || GameData.cellGrid.getType(1, slot) == 89) && GameData.cellGrid.isVisible(1, slot) && !GameData.cellGrid.isFree(1, slot) && GameData.stageManager.getSceneId() != 1)
                            {
                                stage.spawnEnemies(1, slot, 4);
                                stage.clearCell(1, slot, false);

                                if(stage.pendingClears != 0)
                                {
                                    stage.pendingClears -= 1;
                                }
                            }
                        }
                        
                        // onFrameEnd sets these modes to 1 when the player reaches phase 5. While
                        // a mode is not 0, onUpdate skips applyOffset for that layer, so resetting
                        // them lets layers 1 and 2 move again.
                        GameData.cellGrid.layerMode[2] = (byte)0;
                        GameData.cellGrid.layerMode[1] = (byte)0;

                        GameSession.paused = false;

                        // All 100 particle slots are zeroed, so the next pause starts from empty
                        // slots.
                        for(int slot = 0; slot < 100; ++slot)
                        {
                            GameSession.colorIds[slot] = 0;
                            GameSession.yPositions[slot] = 0;
                            GameSession.xPositions[slot] = 0;
                        }
                    }
                }

                // The player's phase and value are read before this branch changes anything.
                // getRowValue always reads layer 2.
                byte playerPhase = GameData.cellGrid.getPhase(2, GameData.playerIndex);
                byte playerValue = GameData.cellGrid.getRowValue(2, GameData.playerIndex);
                

                // While row 5 is still empty, this sprite idles in phase 0 and copies the player's
                // facing. Once it is filled and buffer[0] is 0, updateCell is given this sprite
                // and the trailing index retryCount.
                if(GameSession.active)
                {
                    if(GameSession.cellGrid[5][0] == -1 && GameSession.cellGrid[5][1] == -1)
                    {
                        if(GameData.cellGrid.getPhase(actorLayer, actor) != 0)
                        {
                            GameData.cellGrid.setPhase(actorLayer, actor, (byte)0);
                            GameData.cellGrid.setFacing(actorLayer, actor, GameData.cellGrid.getFacing(actorLayer, GameData.playerIndex));
                        }
                    }
                    else if(GameSession.buffer[0] == 0)
                    {
						GameSession.updateCell(actor, GameSession.retryCount);
                    }
                }

                // Because onFrameEnd applies a sprite's value as its next phase, these writes
                // chain the player's phase from 2 to 3, 3 to 4 and 4 back to 2. Each write happens
                // only when the value is not already the target.
                if(GameData.cellGrid.getType(2, GameData.playerIndex) == 18 && GameSession.soundOn)
                {
                    if(playerPhase == 2 && playerValue != 3)
                    {
                        GameData.cellGrid.setValue(2, GameData.playerIndex, (byte)3);
                    }
                    else if(playerPhase == 3 && playerValue != 4)
                    {
                        GameData.cellGrid.setValue(2, GameData.playerIndex, (byte)4);
                    }
                    else if(playerPhase == 4 && playerValue != 2)
                    {
                        GameData.cellGrid.setValue(2, GameData.playerIndex, (byte)2);
                    }
                }
            }
            else if(GameData.cellGrid.getType(actorLayer, actor) == 19 && GameSession.active)
            {
				
                // Type 19 follows the same idle-or-replay rule as type 18, but uses row 10,
                // buffer[1] and errorCount.
                if(GameSession.cellGrid[10][0] == -1 && GameSession.cellGrid[10][1] == -1)
                {
                    if(GameData.cellGrid.getPhase(actorLayer, actor) != 0)
                    {
                        GameData.cellGrid.setPhase(actorLayer, actor, (byte)0);
                        GameData.cellGrid.setFacing(actorLayer, actor, GameData.cellGrid.getFacing(actorLayer, GameData.playerIndex));
                    }
                }
                else if(GameSession.buffer[1] == 0)
                {
					GameSession.updateCell(actor, GameSession.errorCount);
                }
            }
			
            // Every player-layer sprite that did not break out this frame is moved through
            // CollisionHelper.
            CollisionHelper.moveEntity(layerIdx, spriteIdx);
        }
        else if(layerIdx == 0)
        {
            // The first-frame cleanup in scene 1 frees sprites whose tile id matches a
            // cleared-tile entry (entries of -1 are skipped). It also frees a fixed set of types
            // when the task flag is 15.
            if(!GameEngine.stageInitialized)
            {
                if(GameData.stageManager.getSceneId() == 1)
                {
                    for(int zone = 0; zone < GameEngine.clearedTiles.length; ++zone)
                    {
                        if(GameEngine.clearedTiles[zone] != -1 && GameData.cellGrid.getTileId(layerIdx, spriteIdx) == GameEngine.clearedTiles[zone] && !GameData.cellGrid.isFree(layerIdx, spriteIdx))
                        {
                            GameData.cellGrid.setFree(layerIdx, spriteIdx, true);
                        }
                    }

                    // The loop leaves flagValue set to the slot id of the last active task, or 0
                    // when no task is active.
                    int flagValue = 0;

                    for(int eventSlot = 0; eventSlot < TaskPool.activeCount; ++eventSlot)
                    {
                        flagValue = TaskPool.getSlotId(eventSlot);
                    }

                    if(flagValue == 15 && (actorType == 108 || actorType == 109 || actorType == 72 || actorType == 73 || actorType == 22 || actorType == 88) && !GameData.cellGrid.isFree(layerIdx, spriteIdx))
                    {
                        GameData.cellGrid.setFree(layerIdx, spriteIdx, true);
                    }
                }
                // This runs for each sprite of the stage's first frame; GameEngine sets the flag
                // once the layer is done, so the cleanup does not repeat every frame.
            }

            // These types are touchable scenery. They use the same shared touch record as the
            // player layer, but the check here does not depend on GameSession.active, and in scene
            // 0 a touch never starts.
            if(actorType == 67 || actorType == 21 || actorType == 22 || actorType == 35 || actorType == 72 || actorType == 73 || actorType == 74 || actorType == 85 || actorType == 86 || actorType == 87 || actorType == 88 || actorType == 91 || actorType == 92 || actorType == 97 || actorType == 98 || actorType == 99 || actorType == 100 || actorType == 101 || actorType == 102 || actorType == 107)
            {
                if(GameSession.touchedSlot != spriteIdx)
                {
                    if(GameData.stageManager.getSceneId() != 0)
                    {
                        if(GameData.cellGrid.overlaps(0, spriteIdx, (byte)2, 2, GameData.playerIndex, (byte)0))
                        {
                            GameSession.touchedSlot = spriteIdx;
                            GameSession.touchedLayer = 0;
                        }
                    }
                }
                else if(GameSession.touchedLayer == layerIdx && !GameData.cellGrid.overlaps(0, spriteIdx, (byte)2, 2, GameData.playerIndex, (byte)0))
                {
                    GameSession.touchedSlot = -1;
                    GameSession.touchedLayer = -1;
                }
            }
            else if(GameData.cellGrid.getType(layerIdx, spriteIdx) == 109 || GameData.cellGrid.getType(layerIdx, spriteIdx) == 108)
            {
                // Types 108 and 109 are given to CellUpdater with the player's slot and then
                // moved.
                CellUpdater.updateCell(layerIdx, spriteIdx, GameData.playerLayer, GameData.playerIndex);
                CollisionHelper.moveEntity(layerIdx, spriteIdx);
            }
        }
        else if(layerIdx == 3)
        {
            if(actorType == 75)
            {
                // Type 75 is pinned to the view origin plus (20, 53) every frame, so it stays at a
                // fixed screen position while the map scrolls.
                GameData.cellGrid.setPosition(layerIdx, spriteIdx, TileMapRenderer.viewParams[0][3] + 20, TileMapRenderer.viewParams[1][3] + 53);
            }
        }
        else if(layerIdx == 4)
        {
            if(!GameData.cellGrid.isFree(layerIdx, spriteIdx))
            {
                // Type 23 loops through three states kept in stage.effectState for its slot. State
                // 0 stores the start position in [3] and [4] and draws speeds into [1] and [2].
                // State 1 moves by those speeds each frame. State 2 jumps back to the start
                // position and returns to state 1.
                if(actorType == 23)
                {
                    if(stage.effectState[spriteIdx][0] == 0)
                    {
						stage.effectState[spriteIdx][0] = 1;
						stage.effectState[spriteIdx][3] = GameData.cellGrid.getPosX(layerIdx, spriteIdx);
						stage.effectState[spriteIdx][4] = GameData.cellGrid.getPosY(layerIdx, spriteIdx);
                        // The horizontal speed has a random sign: a coin flip picks
                        // randomBetween(-2,-5) or randomBetween(2,5).
                        stage.effectState[spriteIdx][1] = (RandomUtil.randomBetween(0, 2) == 0) ? RandomUtil.randomBetween(-2, -5) : RandomUtil.randomBetween(2, 5);
                        stage.effectState[spriteIdx][2] = RandomUtil.randomBetween(2, 5);
                    }
                    else if(stage.effectState[spriteIdx][0] == 1)
                    {
                        GameData.cellGrid.setOffset(layerIdx, spriteIdx, (byte)stage.effectState[spriteIdx][1], (byte)stage.effectState[spriteIdx][2]);

                        int posX = GameData.cellGrid.getPosX(layerIdx, spriteIdx);
                        int posY = GameData.cellGrid.getPosY(layerIdx, spriteIdx);

                        // The sprite counts as on screen while x lies within the view's width and
                        // y is not below its bottom edge; the top edge is not tested. Leaving that
                        // area sends it to state 2.
                        if(posX >= TileMapRenderer.viewParams[0][3] && posX <= TileMapRenderer.viewParams[0][3] + GameData.screenWidth && posY <= TileMapRenderer.viewParams[1][3] + GameData.screenHeight)
                        {
                            ;
                        }
                        else
                        {
							stage.effectState[spriteIdx][0] = 2;
                        }
                    }
                    else if(stage.effectState[spriteIdx][0] == 2)
                    {
                        GameData.cellGrid.setPosition(layerIdx, spriteIdx, stage.effectState[spriteIdx][3], stage.effectState[spriteIdx][4]);
						stage.effectState[spriteIdx][0] = 1;
                    }
                }
                else if(actorType == 28)
                {
                    // Type 28 is placed around the player by its phase: phases 1 and 5 put it 50
                    // above, 2 and 3 put it 30 to the left or right and 15 up, and 4 puts it 20
                    // below. Other phases leave it in place.
                    if(phase == 1)
                    {
                        GameData.cellGrid.setPosition(layerIdx, spriteIdx, playerX, playerY - 50);
                    }
                    else if(phase == 2)
                    {
                        GameData.cellGrid.setPosition(layerIdx, spriteIdx, playerX - 30, playerY - 15);
                    }
                    else if(phase == 3)
                    {
                        GameData.cellGrid.setPosition(layerIdx, spriteIdx, playerX + 30, playerY - 15);
                    }
                    else if(phase == 4)
                    {
                        GameData.cellGrid.setPosition(layerIdx, spriteIdx, playerX, playerY + 20);
                    }
                    else if(phase == 5)
                    {
                        GameData.cellGrid.setPosition(layerIdx, spriteIdx, playerX, playerY - 50);
                    }
                }
                else if(actorType == 96)
                {
                    // Type 96 falls 20 pixels a frame while it is above the bottom of the view,
                    // hurting the player on contact; once it passes that edge its slot is freed.
                    if(GameData.cellGrid.getPosY(layerIdx, spriteIdx) < TileMapRenderer.viewParams[1][3] + GameData.screenHeight)
                    {
                        // The hit test uses this sprite's scene bounds against the player's box E.
                        if(GameData.cellGrid.overlaps(4, spriteIdx, (byte)0, 2, GameData.playerIndex, (byte)2))
                        {
                            if(GameSession.health > 0 && GameSession.invincibleTimer <= 0)
                            {
                                int damage;

                                // Damage is 40 minus half of the defense, and at least 1. A
                                // defense of 30 gives 25; a defense of 80 gives 0, which becomes
                                // 1.
                                if((damage = 40 - GameSession.defense / 2) <= 0)
                                {
                                    damage = 1;
                                }

								GameSession.health -= damage;
                                // The player is put in phase 7 and sprite type 104 is spawned at
                                // the player.
                                GameData.cellGrid.setPhase(2, GameData.playerIndex, (byte)7);
                                GameData.cellGrid.spawn(4, playerX, playerY, (short)104, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (short)-1);
                            }

                            // When health is 0 or less, the code switches to screen 10 with 6 as
                            // the next screen, resets introTimer, releases the text box and stops
                            // the music. This runs on every overlapping frame, even when no damage
                            // was dealt on that frame.
                            if(GameSession.health <= 0)
                            {
								GameEngine.screenId = 10;
                                GameEngine.nextScreenId = 6;
                                GameEngine.introTimer = 0;

								DataLoader.textBox.release();

								MidiPlayer.stop();
                            }
                        }

                        GameData.cellGrid.setOffsetY(layerIdx, spriteIdx, (byte)20);
                    }
                    else if(!GameData.cellGrid.isFree(layerIdx, spriteIdx))
                    {
                        GameData.cellGrid.setFree(layerIdx, spriteIdx, true);
                    }
                }
                else if(actorType == 94)
                {
                    // Type 94 on layer 4 frees its slot once it is no longer visible. While
                    // visible, it hits with box A using the same 40-point damage rule and falls 20
                    // pixels a frame.
                    if(!GameData.cellGrid.isVisible(layerIdx, spriteIdx))
                    {
                        if(!GameData.cellGrid.isFree(layerIdx, spriteIdx))
                        {
                            GameData.cellGrid.setFree(layerIdx, spriteIdx, true);
                        }
                    }
                    else
                    {
                        if(GameData.cellGrid.overlaps(4, spriteIdx, (byte)1, 2, GameData.playerIndex, (byte)2))
                        {
                            if(GameSession.health > 0 && GameSession.invincibleTimer <= 0)
                            {
                                int damage;

                                if((damage = 40 - GameSession.defense / 2) <= 0)
                                {
                                    damage = 1;
                                }

                                GameSession.health -= damage;

                                GameData.cellGrid.setPhase(2, GameData.playerIndex, (byte)7);
                                GameData.cellGrid.spawn(4, playerX, playerY, (short)104, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (short)-1);
                            }

                            if(GameSession.health <= 0)
                            {
                                GameEngine.screenId = 10;
								GameEngine.nextScreenId = 6;

								GameEngine.introTimer = 0;

								DataLoader.textBox.release();

								MidiPlayer.stop();
                            }
                        }

                        GameData.cellGrid.setOffsetY(layerIdx, spriteIdx, (byte)20);
                    }
                }
                else if(actorType == 95)
                {
                    // Type 95 stays only while stage.locked is set; once the lock is released, its
                    // slot is freed.
                    if(!stage.locked)
                    {
                        if(!GameData.cellGrid.isFree(layerIdx, spriteIdx))
                        {
                            GameData.cellGrid.setFree(layerIdx, spriteIdx, true);
                        }
                    }
                }
                else if(actorType == 105)
                {
                    // Type 105 hits with box A for 60 minus half the defense, at least 1, and
                    // moves down 10 pixels a frame. Nothing in this branch frees it.
                    if(GameData.cellGrid.overlaps(4, spriteIdx, (byte)1, 2, GameData.playerIndex, (byte)2))
                    {
                        if(GameSession.health > 0 && GameSession.invincibleTimer <= 0)
                        {
                            int damage;

                            if((damage = 60 - GameSession.defense / 2) <= 0)
                            {
                                damage = 1;
                            }

                            GameSession.health -= damage;

                            GameData.cellGrid.setPhase(2, GameData.playerIndex, (byte)7);
                            GameData.cellGrid.spawn(4, playerX, playerY, (short)104, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (short)-1);
                        }

                        if(GameSession.health <= 0)
                        {
                            GameEngine.screenId = 10;
                            GameEngine.nextScreenId = 6;

                            GameEngine.introTimer = 0;

                            DataLoader.textBox.release();

                            MidiPlayer.stop();
                        }
                    }

                    GameData.cellGrid.setOffsetY(layerIdx, spriteIdx, (byte)10);
                }
                else if(GameData.cellGrid.getType(layerIdx, spriteIdx) == 106)
                {
                    // Type 106 tests its scene bounds and deals the 60-point damage. onFrameEnd
                    // frees it at the end of the frame in which it is updated, so this check gets
                    // a single frame.
                    if(GameData.cellGrid.overlaps(4, spriteIdx, (byte)0, 2, GameData.playerIndex, (byte)2))
                    {
                        if(GameSession.health > 0 && GameSession.invincibleTimer <= 0)
                        {
                            int damage;

                            if((damage = 60 - GameSession.defense / 2) <= 0)
                            {
                                damage = 1;
                            }

                            GameSession.health -= damage;

                            GameData.cellGrid.setPhase(2, GameData.playerIndex, (byte)7);
                            GameData.cellGrid.spawn(4, playerX, playerY, (short)104, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (short)-1);
                        }

                        if(GameSession.health <= 0)
                        {
                            GameEngine.screenId = 10;
                            GameEngine.nextScreenId = 6;
                            GameEngine.introTimer = 0;

                            DataLoader.textBox.release();

                            MidiPlayer.stop();
                        }
                    }
                }
            }
        }
        else if(layerIdx == 1)
        {
            // When getLayer reports 1 or more for this enemy, the layer 5 sprite at
            // stage.targetCell is placed on it.
            if(GameData.cellGrid.getLayer(layerIdx, spriteIdx) >= 1)
            {
                int spriteX = GameData.cellGrid.getPosX(layerIdx, spriteIdx);
                int spriteY = GameData.cellGrid.getPosY(layerIdx, spriteIdx);

                GameData.cellGrid.setPosition(5, stage.targetCell, spriteX, spriteY);
            }

            // Leaving this block early still runs the checks that follow it.
            enemyUpdate:
            if(!ScenePlayer.paused)
            {
                // enemyState[7] is set by the ScenePlayer.paused branch below so that its phase
                // reset runs once per pause; it is cleared again here on the first unpaused frame.
                if(stage.enemyState[spriteIdx][7] == 1)
                {
                    stage.enemyState[spriteIdx][7] = 0;
                }

                // GameSession.paused freezes layer 1: leaving updateLayer skips the type 82 check
                // as well as the final applyOffset.
                if(GameSession.paused)
                {
                    applyMotion = false;
                    break updateLayer;
                }
                else if(actorType == 76 || actorType == 89)
                {
                    // First update of a type 76 or 89 enemy. [6] comes from the sprite sheet id,
                    // [9] = [6]+40 is the damage it deals, and [5] and [11] are current and
                    // maximum health, [6]*100+100. With a sheet id of 2 that gives 300 health and
                    // 42 damage. The reward countdown and reward amount start at 0.
                    if(stage.enemyState[spriteIdx][0] == 0)
                    {
						stage.enemyState[spriteIdx][0] = 1;
                        stage.enemyState[spriteIdx][6] = GameData.cellGrid.spriteSheetId[layerIdx][spriteIdx];
                        stage.enemyState[spriteIdx][9] = stage.enemyState[spriteIdx][6] + 40;

                        stage.enemyState[spriteIdx][11] = stage.enemyState[spriteIdx][5] = stage.enemyState[spriteIdx][6] * 100 + 100;
                        stage.enemyState[spriteIdx][10] = 0;
                        stage.enemyState[spriteIdx][stage.rewardSlot] = 0;
                    }

                    // This enemy's box E against the player's box A means the player has struck
                    // it. The enemy's phase is advanced through GameData.nextPhase, and the attack
                    // is subtracted on every overlapping frame while health is still positive.
                    if(GameData.cellGrid.overlaps(1, spriteIdx, (byte)2, 2, GameData.playerIndex, (byte)1))
                    {
                        GameData.cellGrid.refresh(layerIdx, spriteIdx);
                        stage.spawnEnemies(layerIdx, spriteIdx, GameData.cellGrid.getPhase(2, GameData.playerIndex));

                        if(stage.enemyState[spriteIdx][5] > 0)
                        {
                            stage.enemyState[spriteIdx][5] -= GameSession.attack;
                        }

                        // At 0 health the enemy enters phase 4 and [10] starts a 10-frame
                        // countdown; onDraw uses it to show the reward.
                        if(stage.enemyState[spriteIdx][5] <= 0)
                        {
                            stage.enemyState[spriteIdx][10] = 10;

                            GameData.cellGrid.setPhase(layerIdx, spriteIdx, (byte)4);
                        }

                        // combo is set to 15 and hitCount is counted on each overlapping frame.
                        GameSession.combo = 15;
                        GameSession.hitCount += 1;
                    }

                    // The enemy's box A against the player's box E means the enemy strikes the
                    // player. Damage is [9] minus half the defense, at least 1; with [9] at 42 and
                    // a defense of 20 that is 32.
                    if(GameData.cellGrid.overlaps(1, spriteIdx, (byte)1, 2, GameData.playerIndex, (byte)2))
                    {
                        if(GameSession.health > 0 && GameSession.invincibleTimer <= 0)
                        {
                            int damage;

                            if((damage = stage.enemyState[spriteIdx][9] - GameSession.defense / 2) <= 0)
                            {
                                damage = 1;
                            }

                            GameSession.health -= damage;
                            GameData.cellGrid.setPhase(2, GameData.playerIndex, (byte)7);
                            GameData.cellGrid.spawn(4, playerX, playerY, (short)104, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (short)-1);
                        }

                        if(GameSession.health <= 0)
                        {
                            GameEngine.screenId = 10;
                            GameEngine.nextScreenId = 6;
                            GameEngine.introTimer = 0;

                            DataLoader.textBox.release();

                            MidiPlayer.stop();
                        }
                    }

                    // After the hit tests, the enemy is updated and moved; onFrameEnd calls
                    // CollisionHelper.moveEntity for these types again.
                    CellUpdater.updateCell(layerIdx, spriteIdx, GameData.playerLayer, GameData.playerIndex);
                    CollisionHelper.moveEntity(layerIdx, spriteIdx);
                }
                else if(actorType == 94)
                {
					
                    // First update of the type 94 boss: 60000 health, the same value as maximum
                    // and as stage.targetLayer (the health before the last hit), the lock released
                    // and no music started yet.
                    if(stage.enemyState[spriteIdx][0] == 0)
                    {
                        stage.locked = false;
						stage.enemyState[spriteIdx][0] = 1;
                        stage.enemyState[spriteIdx][6] = 40;
                        stage.enemyState[spriteIdx][5] = 60000;
                        stage.enemyState[spriteIdx][11] = stage.targetLayer = stage.enemyState[spriteIdx][5];
                        stage.pendingCount = 0;
                    }

                    int boss = spriteIdx;
                    int bossLayer = layerIdx;
                    

                    // All of the boss behaviour runs only while getLayer for the boss is not 1.
                    if(GameData.cellGrid.getLayer(bossLayer, boss) != 1)
                    {
                        // pendingCount works as a "music started" flag, so playMusic(1) fires once
                        // while getLayer is 0.
                        if(GameData.cellGrid.getLayer(bossLayer, boss) == 0 && stage.pendingCount == 0)
                        {
                            stage.pendingCount = 1;

                            GameEngine.playMusic(1);
                        }

                        // Tile coordinates here use a fixed 16-pixel cell, not ScreenConfig.
                        int playerTileX = GameData.cellGrid.getPosX(2, GameData.playerIndex) / 16;
                        int playerTileY = GameData.cellGrid.getPosY(2, GameData.playerIndex) / 16;
                        int bossTileX = GameData.cellGrid.getPosX(bossLayer, boss) / 16;
                        int bossTileY = GameData.cellGrid.getPosY(bossLayer, boss) / 16;
                        int moveX = 0;
                        int moveY = 0;
                        byte bossPhase = GameData.cellGrid.getPhase(bossLayer, boss);

                        // Phases 1, 2 and 3 are attack phases whose projectiles onFrameEnd spawns.
                        // During them the boss neither deals contact damage nor takes hits, and it
                        // does not move.
                        if(bossPhase == 1 || bossPhase == 2 || bossPhase == 3)
                        {
                            ;
                        }
                        else
                        {
                            if(GameData.cellGrid.overlaps(1, boss, (byte)1, 2, GameData.playerIndex, (byte)2))
                            {
                                if(GameSession.health > 0 && GameSession.invincibleTimer <= 0)
                                {
                                    int damage;

                                    if((damage = 40 - GameSession.defense / 2) <= 0)
                                    {
                                        damage = 1;
                                    }

                                    GameSession.health -= damage;
                                    GameData.cellGrid.setPhase(2, GameData.playerIndex, (byte)7);
                                    GameData.cellGrid.spawn(4, GameData.cellGrid.getPosX(2, GameData.playerIndex), GameData.cellGrid.getPosY(2, GameData.playerIndex), (short)104, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (short)-1);
                                }

                                if(GameSession.health <= 0)
                                {
                                    GameEngine.screenId = 10;
                                    GameEngine.nextScreenId = 6;
									GameEngine.introTimer = 0;
                                    DataLoader.textBox.release();
                                    MidiPlayer.stop();
                                }
                            }

                            // Unlocked, the boss can be hit or chases the player; locked, it walks
                            // back to the centre and waits there for its spawned enemies to be
                            // cleared.
                            if(!stage.locked)
                            {
                                if(GameData.cellGrid.overlaps(1, boss, (byte)2, 2, GameData.playerIndex, (byte)1))
                                {
                                    stage.spawnEnemies(bossLayer, boss, GameData.cellGrid.getPhase(2, GameData.playerIndex));

                                    if(stage.enemyState[boss][5] > 0)
                                    {
                                        stage.enemyState[boss][5] -= GameSession.attack;
                                    }

                                    // Defeat happens only while getLayer is 0. A task matched by
                                    // the boss's tile id runs its script and adds 10 to the score;
                                    // the boss is then set to 2 with setLayer, the music goes back
                                    // to 0 and pendingCount is cleared.
                                    if(stage.enemyState[boss][5] <= 0 && GameData.cellGrid.getLayer(bossLayer, boss) == 0)
                                    {
										int eventIndex;

										if((eventIndex = TaskPool.findByKind(GameData.cellGrid.getTileId(bossLayer, boss))) >= 0)
										{
											GameEngine.host.loadScript(TaskPool.getName(eventIndex));
											GameEngine.host.startScript(TaskPool.getFinishName(eventIndex));
											TaskPool.finishTask(0);
											GameEngine.score += 10;
										}

										GameData.cellGrid.setLayer(bossLayer, boss, (byte)2);
										GameEngine.playMusic(0);
                                        stage.pendingCount = 0;
                                    }

                                    // The boss locks when a hit crosses a multiple of 5000, except
                                    // on the first hit from full health and at 900 or less.
                                    // Example: from 55100 a hit of 200 leaves 54900; 55100/5000 is
                                    // 11 and 54900/5000 is 10, so it locks and enters phase 4.
                                    if(stage.targetLayer < 60000 && stage.targetLayer > 900 && stage.targetLayer / 5000 != stage.enemyState[boss][5] / 5000)
                                    {
                                        stage.locked = true;

                                        GameData.cellGrid.setPhase(bossLayer, boss, (byte)4);
                                    }

                                    // The health after this hit becomes the baseline for the next
                                    // crossing test.
                                    stage.targetLayer = stage.enemyState[boss][5];

									GameSession.combo = 15;
                                    GameSession.hitCount += 1;
                                }
                                else
                                {
                                    // While below the player, the counter still climbs; at 100 it
                                    // forces phase 3 and skips the rest of this frame's movement.
                                    if(bossTileY > playerTileY)
                                    {
                                        if(stage.enemyState[boss][8] >= 100)
                                        {
                                            GameData.cellGrid.setPhase(bossLayer, boss, (byte)3);
                                            break enemyUpdate;
                                        }

										stage.enemyState[boss][8] += 1;
                                    }

                                    // The boss chases only while the player is inside the tile box
                                    // from x 9 to 19 and y 11 to 25, inclusive. X is closed first,
                                    // then Y, with a 2-tile dead zone. Player at (12,20) with the
                                    // boss at (12,17): X is equal and 20 > 19, so moveY is 2.
                                    if(playerTileX >= 9 && playerTileX <= 19 && playerTileY >= 11 && playerTileY <= 25)
                                    {
                                        if(playerTileX < bossTileX)
                                        {
											moveX = -2;
                                        }
                                        else if(playerTileX > bossTileX)
                                        {
											moveX = 2;
                                        }
                                        else if(playerTileY < bossTileY - 2)
                                        {
											moveY = -2;
                                        }
                                        else if(playerTileY > bossTileY + 2)
                                        {
											moveY = 2;
                                        }
                                    }

                                    // Counter [8] paces the boss. Standing still, it idles until
                                    // the counter reaches 30, then picks phase 3 if it is below the
                                    // player and phase 1 otherwise. Chasing, it walks until 100,
                                    // then switches to phase 2 and drops the motion.
                                    if(moveX == 0 && moveY == 0)
                                    {
                                        if(stage.enemyState[boss][8] < 30)
                                        {
											stage.enemyState[boss][8] += 1;

                                            if(bossPhase != 0)
                                            {
												GameData.cellGrid.setPhase(bossLayer, boss, (byte)0);
                                            }
                                        }
                                        else
                                        {
                                            if(bossPhase == 0)
                                            {
                                                if(bossTileY > playerTileY)
                                                {
													GameData.cellGrid.setPhase(bossLayer, boss, (byte)3);
                                                }
                                                else
                                                {
													GameData.cellGrid.setPhase(bossLayer, boss, (byte)1);
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if(stage.enemyState[boss][8] < 100)
                                        {
											stage.enemyState[boss][8] += 1;

                                            if(bossPhase != 4)
                                            {
												GameData.cellGrid.setPhase(bossLayer, boss, (byte)4);
                                            }
                                        }
                                        else
                                        {
                                            if(bossPhase == 0 || bossPhase == 4)
                                            {
												GameData.cellGrid.setPhase(bossLayer, boss, (byte)2);
												moveX = 0;
												moveY = 0;
                                            }
                                        }
                                    }

                                    // Offsets are applied only when the phase read at the start of
                                    // this frame was 4. The frame that first sets phase 4
                                    // therefore does not move, and movement starts on the next
                                    // frame.
                                    if(bossPhase == 4)
                                    {
                                        GameData.cellGrid.setOffsetX(bossLayer, boss, (byte)moveX);
                                        GameData.cellGrid.setOffsetY(bossLayer, boss, (byte)moveY);
                                    }
                                }
                            }
                            else
                            {
                                // Walk back to the arena centre at tile (14, 18).
                                int coordinate = bossTileX;
                                // Each axis takes a fixed step of 3 pixels toward the centre tile,
                                // or 0 once the boss is on it, so both axes move on the same
                                // frame.
                                int step = 0;

                                if(coordinate < 14)
                                {
                                    step = 3;
                                }
                                else if(coordinate > 14)
                                {
                                    step = -3;
                                }

                                moveX = step;

                                coordinate = bossTileY;
                                step = 0;

                                if(coordinate < 18)
                                {
                                    step = 3;
                                }
                                else if(coordinate > 18)
                                {
                                    step = -3;
                                }

                                moveY = step;

                                // At the centre the boss goes back to phase 0 once. If no spawned
                                // enemies are pending, it spawns four type 76 enemies on layer 1
                                // at fixed map positions, registers them, and sets pendingClears
                                // to 4.
                                if(moveX == 0 && moveY == 0)
                                {
                                    if(bossPhase != 0)
                                    {
                                        GameData.cellGrid.setPhase(bossLayer, boss, (byte)0);

                                        if(stage.pendingClears <= 0)
                                        {
                                            stage.pendingClears = 4;

                                            SceneSprites.register(bossLayer, GameData.cellGrid.spawn(1, 189, 384, (short)76, (byte)1, (byte)0, (byte)0, (byte)0, (byte)10, (short)0), 76, 189, 384, 50, 50);
                                            SceneSprites.register(bossLayer, GameData.cellGrid.spawn(1, 282, 384, (short)76, (byte)1, (byte)0, (byte)0, (byte)0, (byte)10, (short)0), 76, 282, 384, 50, 50);
                                            SceneSprites.register(bossLayer, GameData.cellGrid.spawn(1, 182, 266, (short)76, (byte)1, (byte)0, (byte)0, (byte)0, (byte)10, (short)0), 76, 182, 266, 50, 50);
                                            SceneSprites.register(bossLayer, GameData.cellGrid.spawn(1, 282, 266, (short)76, (byte)1, (byte)0, (byte)0, (byte)0, (byte)10, (short)0), 76, 282, 266, 50, 50);
                                        }
                                    }

                                    // frameCounter/2%3 is 0 on two frames out of every six, so the
                                    // boss regains 6 health on those frames, never above its
                                    // maximum in [11].
                                    if(GameEngine.frameCounter / 2 % 3 == 0)
                                    {
										stage.enemyState[boss][5] += 6;

                                        if(stage.enemyState[boss][5] > stage.enemyState[boss][11])
                                        {
											stage.enemyState[boss][5] = stage.enemyState[boss][11];
                                        }
                                    }

                                    // The lock is released only after pendingClears reaches 0,
                                    // which happens as the spawned enemies are cleared.
                                    if(stage.pendingClears == 0)
                                    {
										stage.locked = false;
                                    }
                                }
                                else
                                {
                                    if(bossPhase != 4)
                                    {
										GameData.cellGrid.setPhase(bossLayer, boss, (byte)4);
                                    }

									GameData.cellGrid.setOffsetX(bossLayer, boss, (byte)moveX);
									GameData.cellGrid.setOffsetY(bossLayer, boss, (byte)moveY);
                                }
                            }
                        }
                    }
                }
                else if(actorType == 103)
                {
					
                    // First update of the type 103 boss: [6] is 40, so health and maximum are
                    // 4000, and stage.targetLayer starts at the same value.
                    if(stage.enemyState[spriteIdx][0] == 0)
                    {
						stage.enemyState[spriteIdx][0] = 1;

                        stage.enemyState[spriteIdx][6] = 40;
                        stage.enemyState[spriteIdx][5] = stage.enemyState[spriteIdx][6] * 100;
                        stage.enemyState[spriteIdx][11] = stage.targetLayer = stage.enemyState[spriteIdx][5];
                    }

                    int boss = spriteIdx;
                    int bossLayer = layerIdx;
                    int playerTileX = GameData.cellGrid.getPosX(2, GameData.playerIndex) / 16;
                    int playerTileY = GameData.cellGrid.getPosY(2, GameData.playerIndex) / 16;
                    int bossTileX = GameData.cellGrid.getPosX(bossLayer, boss) / 16;
                    int bossTileY = GameData.cellGrid.getPosY(bossLayer, boss) / 16;
                    int moveX = 0;
                    int moveY = 0;
                    byte bossPhase = GameData.cellGrid.getPhase(bossLayer, boss);

                    // Offsets are zeroed at the start of every frame, so the boss moves only on
                    // frames where the chase below sets them again.
                    GameData.cellGrid.setOffsetX(bossLayer, boss, (byte)0);
                    GameData.cellGrid.setOffsetY(bossLayer, boss, (byte)0);

                    // Same hit rule as the other enemies: its box E against the player's box A,
                    // with the attack subtracted on each overlapping frame. This boss has no lock.
                    if(GameData.cellGrid.overlaps(1, boss, (byte)2, 2, GameData.playerIndex, (byte)1))
                    {
                        stage.spawnEnemies(bossLayer, boss, GameData.cellGrid.getPhase(2, GameData.playerIndex));

                        System.out.println("HP:" + stage.enemyState[boss][5]);

                        if(stage.enemyState[boss][5] > 0)
                        {
                            stage.enemyState[boss][5] -= GameSession.attack;
                        }

                        // Defeat happens only while getLayer is 0: a task matched by the boss's
                        // tile id runs its script and adds 10 to the score, and the boss is set to
                        // 2 with setLayer.
                        if(stage.enemyState[boss][5] <= 0)
                        {
                            if(GameData.cellGrid.getLayer(bossLayer, boss) == 0)
                            {
								int eventIndex;

								if((eventIndex = TaskPool.findByKind(GameData.cellGrid.getTileId(bossLayer, boss))) >= 0)
								{
									GameEngine.host.loadScript(TaskPool.getName(eventIndex));
									GameEngine.host.startScript(TaskPool.getFinishName(eventIndex));
									TaskPool.finishTask(0);
									GameEngine.score += 10;
								}

                                GameData.cellGrid.setLayer(bossLayer, boss, (byte)2);
                            }
                            else
                            {
                                ;
                            }
                        }

                        GameSession.combo = 15;
                        GameSession.hitCount += 1;
                    }
                    else
                    {
                        if(bossPhase == 3)
                        {
                            // In phase 3, when the animation reaches frame 6, a type 106 hazard
                            // spawns at the boss's position; onFrameEnd frees it at the end of its
                            // first updated frame.
                            if(GameData.cellGrid.frameNumber[bossLayer][boss] == 6)
                            {
                                GameData.cellGrid.spawn(4, GameData.cellGrid.getPosX(bossLayer, boss), GameData.cellGrid.getPosY(bossLayer, boss), (short)106, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (short)-1);
                            }
                        }

                        if(bossPhase == 1 || bossPhase == 2 || bossPhase == 3)
                        {
                            ;
                        }
                        else
                        {
                            // Counter [8] caps the chase at 50. After that the boss switches to
                            // phase 1, and onFrameEnd resets the counter in phase 1.
                            if(stage.enemyState[boss][8] < 50)
                            {
								stage.enemyState[boss][8] += 1;

                                // The chase area here is tiles x 4 to 18 and y 5 to 17, inclusive.
                                // On Y the target is the row 2 below the boss: with the boss at
                                // row 10, a player at row 11 moves it up, a player at row 13 moves
                                // it down, and only row 12 stops it.
                                if(playerTileX >= 4 && playerTileX <= 18 && playerTileY >= 5 && playerTileY <= 17)
                                {
                                    if(playerTileX < bossTileX)
                                    {
										moveX = -2;
                                    }
                                    else if(playerTileX > bossTileX)
                                    {
										moveX = 2;
                                    }
                                    else if(playerTileY < bossTileY + 2)
                                    {
										moveY = -2;
                                    }
                                    else if(playerTileY > bossTileY + 2)
                                    {
										moveY = 2;
                                    }
                                }

                                if(moveX == 0 && moveY == 0)
                                {
                                    // Idle frames also count here, so [8] rises by two per idle
                                    // frame; starting from 0 it reaches 30 after 15 idle frames,
                                    // and after that the boss switches to phase 3.
                                    if(stage.enemyState[boss][8] < 30)
                                    {
                                        stage.enemyState[boss][8] += 1;

                                        if(bossPhase != 0)
                                        {
                                            GameData.cellGrid.setPhase(bossLayer, boss, (byte)0);
                                        }
                                    }
                                    else
                                    {
                                        GameData.cellGrid.setPhase(bossLayer, boss, (byte)3);
                                    }
                                }
                                else
                                {
                                    if(bossPhase != 4)
                                    {
                                        GameData.cellGrid.setPhase(bossLayer, boss, (byte)4);
                                    }

									// Unlike the type 94 boss, the offsets are set on the same
									// frame the chase starts.
									GameData.cellGrid.setOffsetX(bossLayer, boss, (byte)moveX);
									GameData.cellGrid.setOffsetY(bossLayer, boss, (byte)moveY);
                                }
                            }
                            else
                            {
                                GameData.cellGrid.setPhase(bossLayer, boss, (byte)1);
                            }
                        }
                    }
                }
            }
            else
            {
                // While ScenePlayer.paused, types 76 and 89 drop to phase 0 once per pause; every
                // layer 1 enemy sets flag [7] so this does not repeat.
                if(stage.enemyState[spriteIdx][7] == 0)
                {
                    if(actorType == 76 || actorType == 89)
                    {
                        GameData.cellGrid.setPhase(layerIdx, spriteIdx, (byte)0);
                    }

                    stage.enemyState[spriteIdx][7] = 1;
                }
            }
			
            // Type 82 stays in phase 0 while GameEngine.waitTimer is positive. When the timer runs
            // out it switches once to phase 1, resets the scroll and starts scrolling string 39.
            // The phase check keeps that from restarting each frame.
            if(actorType == 82)
            {
                if(GameEngine.waitTimer > 0)
                {
                    if(phase != 0)
                    {
                        GameData.cellGrid.setPhase(layerIdx, spriteIdx, (byte)0);
                    }
                }
                else
                {
                    if(phase != 1)
                    {
						ScenePlayer.resetScroll();
						GameEngine.host.startScroll(GameEngine.strings[39], 0);
                        GameData.cellGrid.setPhase(layerIdx, spriteIdx, (byte)1);
                    }
                }
            }
        }
		
        // layerMode 1 on a layer (set by onFrameEnd) blocks offsets for every sprite on it, even
        // when applyMotion is true.
        if(applyMotion)
        {
            if(this.layerMode[layerIdx] == 0)
            {
                this.applyOffset(layerIdx, spriteIdx);
            }
        }
	}
	
	/**
	 * Runs after the update for one sprite. It handles the player's layer-freeze trigger, boss
	 * projectile spawns by phase and the freeing of type 106 hazards. It then sets the sprite's
	 * phase to its stored value, except for layer 1 sprites while GameSession.paused, whose phases
	 * stay frozen.
	 */
	protected final void onFrameEnd(int layerIdx, int spriteIdx)
	{
		StageLogic stage = this.session;
		
		boolean visible = true;
        
        if(layerIdx == GameData.playerLayer)
        {
            if(spriteIdx == GameData.playerIndex)
            {
                // A type 18 player reaching phase 5 sets layers 1 and 2 to mode 1, which stops
                // their offsets. The type 18 branch of onUpdate sets them back to 0 when the pause
                // countdown ends.
                if(GameData.cellGrid.getPhase(layerIdx, GameData.playerIndex) == 5 && GameData.cellGrid.getType(2, GameData.playerIndex) == 18)
                {
                    GameData.cellGrid.layerMode[2] = (byte)1;
                    GameData.cellGrid.layerMode[1] = (byte)1;
                }
            }
        }
        else if(layerIdx == 1)
        {
            visible = true;

            if(GameSession.paused)
            {
                visible = false;
            }
            else if(GameData.cellGrid.getType(layerIdx, spriteIdx) == 76 || GameData.cellGrid.getType(layerIdx, spriteIdx) == 89)
            {
                if(GameData.cellGrid.getPhase(layerIdx, spriteIdx) == 4)
                {
                    // Phase 4 is the dying phase; the cell is cleared at the end of that frame.
                    stage.clearCell(layerIdx, spriteIdx, true);
                }

                // Types 76 and 89 advance their state and move once more, unless
                // ScenePlayer.paused is set.
                if(!ScenePlayer.paused)
                {
                    CellUpdater.advanceState(layerIdx, spriteIdx);
                    CollisionHelper.moveEntity(layerIdx, spriteIdx);
                }

                visible = true;
            }
            else if(GameData.cellGrid.getType(layerIdx, spriteIdx) == 94)
            {
                // Type 94 resets its pacing counter [8] at the end of each attack phase frame, so
                // it starts its next approach from 0.
                if(GameData.cellGrid.getPhase(layerIdx, spriteIdx) == 1)
                {
					stage.enemyState[spriteIdx][8] = 0;
                }
                else if(GameData.cellGrid.getPhase(layerIdx, spriteIdx) == 3)
                {
					// Phase 3 drops a type 96 hazard from the top of the view at the boss's x; it
					// then falls in onUpdate.
					stage.enemyState[spriteIdx][8] = 0;

                    int spriteX = GameData.cellGrid.getPosX(layerIdx, spriteIdx);
                    int spawnY = TileMapRenderer.viewParams[1][3];

                    GameData.cellGrid.spawn(4, spriteX, spawnY, (short)96, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (short)-1);
                }
                else if(GameData.cellGrid.getPhase(layerIdx, spriteIdx) == 2)
                {
                    int spriteX = GameData.cellGrid.getPosX(layerIdx, spriteIdx);
                    int spriteY = GameData.cellGrid.getPosY(layerIdx, spriteIdx);

                    // Phase 2 fires five type 94 hazards in phase 5 in a spread around the boss,
                    // 15 to 30 pixels to the sides. This repeats on every frame the boss ends in
                    // this phase.
                    GameData.cellGrid.spawn(4, spriteX + 30, spriteY - 10, (short)94, (byte)5, (byte)0, (byte)0, (byte)0, (byte)0, (short)-1);
                    GameData.cellGrid.spawn(4, spriteX - 30, spriteY - 10, (short)94, (byte)5, (byte)0, (byte)0, (byte)0, (byte)0, (short)-1);
                    GameData.cellGrid.spawn(4, spriteX + 15, spriteY, (short)94, (byte)5, (byte)0, (byte)0, (byte)0, (byte)0, (short)-1);
                    GameData.cellGrid.spawn(4, spriteX - 15, spriteY, (short)94, (byte)5, (byte)0, (byte)0, (byte)0, (byte)0, (short)-1);
                    GameData.cellGrid.spawn(4, spriteX, spriteY + 10, (short)94, (byte)5, (byte)0, (byte)0, (byte)0, (byte)0, (short)-1);

					stage.enemyState[spriteIdx][8] = 0;
                }
            }
            else if(GameData.cellGrid.getType(layerIdx, spriteIdx) == 103)
            {
                int spriteX = GameData.cellGrid.getPosX(layerIdx, spriteIdx);
                int spriteY = GameData.cellGrid.getPosY(layerIdx, spriteIdx);

                if(GameData.cellGrid.getPhase(layerIdx, spriteIdx) == 1)
                {
					// Phase 1 of type 103 resets the counter and fires three type 105 hazards: one
					// 40 above the boss and two 60 above and 50 to either side.
					stage.enemyState[spriteIdx][8] = 0;

                    GameData.cellGrid.spawn(4, spriteX - 50, spriteY - 60, (short)105, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (short)-1);
                    GameData.cellGrid.spawn(4, spriteX, spriteY - 40, (short)105, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (short)-1);
                    GameData.cellGrid.spawn(4, spriteX + 50, spriteY - 60, (short)105, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (short)-1);
                }
                else if(GameData.cellGrid.getPhase(layerIdx, spriteIdx) == 2)
                {
					stage.enemyState[spriteIdx][8] = 0;
                }
                else if(GameData.cellGrid.getPhase(layerIdx, spriteIdx) == 3)
                {
                    stage.enemyState[spriteIdx][8] = 0;
                }
            }
        }
		else if(layerIdx == 4 && GameData.cellGrid.getType(layerIdx, spriteIdx) == 106)
        {
            // Type 106 hazards are freed at the end of the frame they were updated in.
            if(!GameData.cellGrid.isFree(layerIdx, spriteIdx))
            {
                GameData.cellGrid.setFree(layerIdx, spriteIdx, true);
            }
        }

        if(visible)
        {
            // Applies the stored value as the next phase. applyState ignores it when phase and
            // facing are unchanged, and a negative value frees the sprite.
            this.setPhase(layerIdx, spriteIdx, this.values[layerIdx][spriteIdx]);
        }
	}
	
	/**
	 * Draws overlays for one sprite: a floating reward number and a small health bar over type 76,
	 * or a screen-wide health bar for the two bosses.
	 */
	protected final void onDraw(int layerIdx, TileRenderer renderer, int spriteIdx)
    {
		StageLogic stage = this.session;
		
        int screenX = TileMapRenderer.toScreenX(GameData.cellGrid.getPosX(layerIdx, spriteIdx));
        int screenY = TileMapRenderer.toScreenY(GameData.cellGrid.getPosY(layerIdx, spriteIdx));
        
        // The starting colour depends on the scene id; the health bars below set their own
        // colours.
        if(GameData.stageManager.getSceneId() == 26 || GameData.stageManager.getSceneId() == 27 || GameData.stageManager.getSceneId() == 28 || GameData.stageManager.getSceneId() == 29 || GameData.stageManager.getSceneId() == 33 || GameData.stageManager.getSceneId() == 34 || GameData.stageManager.getSceneId() == 35)
        {
            renderer.setColor(5309457);
        }
        else
        {
            renderer.setColor(16777215);
        }
		
        // The clip is reset to the full screen so that overlays are not cut off by an earlier
        // clip.
        renderer.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);

        if(layerIdx == 1 && GameData.cellGrid.getType(layerIdx, spriteIdx) == 76)
        {
            // enemyState[10] counts down from 10 once the enemy is defeated. The text is drawn at
            // screenY plus the count, so it rises from 9 pixels below the sprite to 0 over ten
            // frames.
            if(stage.enemyState[spriteIdx][10] > 0)
            {
				stage.enemyState[spriteIdx][10] -= 1;

                int reward = 0;

                // The reward is rolled only on the first drawn frame: a random value times
                // (difficulty+1), added to coins once and stored so later frames show the same
                // number. A stored 0 means not rolled yet.
                if(stage.enemyState[spriteIdx][stage.rewardSlot] == 0)
                {
                    reward = RandomUtil.randomBetween(1, 21) * (GameEngine.difficulty + 1);
                    stage.enemyState[spriteIdx][stage.rewardSlot] = reward;

                    GameSession.coins += reward;
                }
                else
                {
					reward = stage.enemyState[spriteIdx][stage.rewardSlot];
                }

                // The text is prefix string 25, then the decimal digits of the reward as char
                // codes, then suffix string 26; a reward of 42 adds the two codes for '4' and '2'.
                char[] digits;
                int prefixLength = GameEngine.strings[25].length;
                int suffixLength = GameEngine.strings[26].length;
                int digitCount = (digits = new StringBuffer(String.valueOf(reward)).toString().toCharArray()).length;
                short[] text = new short[prefixLength + suffixLength + digitCount];

                for(int i = 0; i < prefixLength; ++i)
                {
                    text[i] = GameEngine.strings[25][i];
                }

                for(int i = 0; i < digitCount; ++i)
                {
                    text[prefixLength + i] = (short)digits[i];
                }

                for(int i = 0; i < suffixLength; ++i)
                {
                    text[prefixLength + digitCount + i] = GameEngine.strings[26][i];
                }
				
                TextRenderer.drawString(renderer, text, screenX, screenY + stage.enemyState[spriteIdx][10], 17);
            }

            // A 20 by 3 outline 40 pixels above the sprite frames the small health bar.
            renderer.setColor(0);
            renderer.drawRect(screenX - 10, screenY - 40, 20, 3);

            int hp = 0;

            // Health at 0 or below is drawn as 1, which still rounds to an empty bar.
            if((hp = stage.enemyState[spriteIdx][5]) <= 0)
            {
                hp = 1;
            }

            // A non-positive maximum is replaced by 1 in the state itself, so the division below
            // cannot be by zero.
            if(stage.enemyState[spriteIdx][11] <= 0)
            {
                stage.enemyState[spriteIdx][11] = 1;
            }
			
            // Health in thousandths of the maximum, then scaled to 19 pixels: 150 of 300 gives 500
            // and a bar 9 pixels wide.
            int ratio = hp * 1000 / stage.enemyState[spriteIdx][11];
			
            renderer.setColorRgb(255, 0, 0);
            renderer.fillRect(screenX - 9, screenY - 39, ratio * 19 / 1000, 2);
        }
        else
        {
            // Boss health is drawn as a bar across the bottom of the screen, 40 pixels narrower
            // than the screen, and is hidden while ScenePlayer.paused.
            if(layerIdx == 1 && GameData.cellGrid.getType(layerIdx, spriteIdx) == 94 || layerIdx == 1 && GameData.cellGrid.getType(layerIdx, spriteIdx) == 103)
            {
                if(!ScenePlayer.paused)
                {
                    renderer.setColor(0);
                    renderer.drawRect(20, GameData.screenHeight - 40, GameData.screenWidth - 40, 5);

                    // 30000 of 60000 health gives 500 thousandths, so the bar fills half the inner
                    // width.
                    int bossRatio = stage.enemyState[spriteIdx][5] * 1000 / stage.enemyState[spriteIdx][11];
					
                    renderer.setColorRgb(255, 0, 0);
                    renderer.fillRect(21, GameData.screenHeight - 39, bossRatio * (GameData.screenWidth - 40) / 1000, 4);
                }
            }
        }
    }
	
	/**
	 * Allocates only the outer per-layer arrays; each layer's rows come from allocateColumn, which
	 * must run before any sprite on that layer is used.
	 */
	protected final void allocateLayers(int arrLen)
    {
        allocate(arrLen);
        this.phases = new byte[arrLen][];
        this.types = new byte[arrLen][];
        this.facings = new byte[arrLen][];
        this.extras = new int[arrLen][][];
        this.values = new byte[arrLen][];
        SceneSprites.allocateSpriteRows(arrLen);
    }
	
	/**
	 * Allocates the state rows for one layer's columnLen slots. The extras rows start null, and
	 * assign creates them for types that need them.
	 */
	protected final void allocateColumn(int layerIndex, int columnLen)
    {
        allocateCell(layerIndex, columnLen);
        this.phases[layerIndex] = new byte[columnLen];
        this.types[layerIndex] = new byte[columnLen];
        this.facings[layerIndex] = new byte[columnLen];
        this.extras[layerIndex] = new int[columnLen][];
        this.values[layerIndex] = new byte[columnLen];
        SceneSprites.allocateSprites(layerIndex, columnLen);
    }
	
	/**
	 * Releases the rows of each of layerCount layers, using the length of depthOrder to find the
	 * slot count, then the outer arrays and the sprite data through dispose. Any later getter or
	 * setter call throws NullPointerException until the arrays are allocated again.
	 */
	protected final void releaseArrays()
    {
        for(int i = 0; i < layerCount; ++i)
        {
            for(int k = 0; k < this.depthOrder[i].length; ++k)
            {
                this.extras[i][k] = null;
            }

            this.extras[i] = null;
            this.phases[i] = null;
            this.values[i] = null;
            this.types[i] = null;
            this.facings[i] = null;
        }

        this.extras = null;
        this.phases = null;
        this.types = null;
        this.facings = null;
        this.values = null;

		SceneSprites.releaseAll();
		
        super.dispose();
    }
	
	public final byte getPhase(int layerIndex, int actorIndex)
    {
        return this.phases[layerIndex][actorIndex];
    }
	
	/**
	 * The layer argument is not used; the value is always read from layer 2.
	 */
	public final byte getRowValue(int layerIndex, int actorIndex)
    {
        return this.values[2][actorIndex];
    }

    public final byte getFacing(int layerIndex, int actorIndex)
    {
        return this.facings[layerIndex][actorIndex];
    }
	
	/**
	 * Changes the phase and always reloads its first frame, unless phase and facing are both
	 * unchanged.
	 */
	public final void setPhase(int layerIndex, int actorIndex, byte phase)
    {
        applyState(layerIndex, actorIndex, phase, this.facings[layerIndex][actorIndex], true);
    }

    /**
     * Changes only the facing, reloading the frame only when it differs from the one being shown.
     */
    public final void setFacing(int layerIndex, int actorIndex, byte facing)
    {
        applyState(layerIndex, actorIndex, this.phases[layerIndex][actorIndex], facing, false);
    }
	
	/**
	 * Moves the sprite to the phase listed in GameData.nextPhase for its type and current phase; a
	 * negative entry frees the slot.
	 */
	public final void refresh(int layerIndex, int actorIndex)
    {
        setPhase(layerIndex, actorIndex, GameData.nextPhase[this.types[layerIndex][actorIndex]][this.phases[layerIndex][actorIndex]]);
    }

    public final void setValue(int layerIndex, int actorIndex, byte value)
    {
        this.values[layerIndex][actorIndex] = value;
    }
	
	private void applyState(int layerIndex, int actorIndex, byte phase, byte facing, boolean applyToPhysics)
    {
        boolean flip = false;

        // A negative phase frees the slot and returns before the table lookups, which would
        // otherwise index with a negative value.
        if(phase < 0)
        {
            setFree(layerIndex, actorIndex, true);
            return;
        }

        // Both tables are indexed by type and phase, so the phase must lie inside that type's row.
        byte variant = GameData.phaseVariants[this.types[layerIndex][actorIndex]][phase];
        int frame = GameData.phaseFrames[this.types[layerIndex][actorIndex]][phase];

        // Nothing happens when both phase and facing are unchanged, so calling setPhase every tick
        // with the current phase does not restart the animation.
        if(this.phases[layerIndex][actorIndex] != phase || this.facings[layerIndex][actorIndex] != facing)
        {
            this.phases[layerIndex][actorIndex] = phase;
            // Each change resets the sprite's value from the table, so a value written by setValue
            // lasts only until the next phase change.
            this.values[layerIndex][actorIndex] = GameData.phaseValues[this.types[layerIndex][actorIndex]][phase];
            this.facings[layerIndex][actorIndex] = facing;

            flip = false;

            // Variant MODE_NONE has a single frame. Facing 2 mirrors it, and facings 0 and 1 keep
            // whatever flip is already set.
            if(variant == MODE_NONE)
            {
                if(facing == 2)
                {
                    flip = true;
                }
                else if(facing == 1 || facing == 0)
                {
                    flip = isFlipped(layerIndex, actorIndex);
                }
            }
            else
            {
                // Variant MODE_ONE keeps separate frames per facing: facing 1 adds 1; facing 2 adds 2
                // and draws it mirrored; facing 3 adds 2 unmirrored. Facing 0 keeps the base frame.
                if(variant == MODE_ONE)
                {
                    if(facing == 1)
                    {
						frame += 1;
                    }
                    else if(facing == 2)
                    {
						frame += 2;
						flip = true;
                    }
                    else if(facing == 3)
                    {
						frame += 2;
                    }
                }
                else if(variant == MODE_THREE)
                {
                    // Variant MODE_THREE: facing 2 mirrors the base frame, facing 1 uses the next
                    // frame and keeps the current flip, and facing 0 keeps both. Facing 3 leaves
                    // the frame unmirrored.
                    if(facing == 2)
                    {
						flip = true;
                    }
                    else if(facing == 1)
                    {
                        ++frame;
                        flip = isFlipped(layerIndex, actorIndex);
                    }
                    else if(facing == 0)
                    {
                        flip = isFlipped(layerIndex, actorIndex);
                    }
                }
            }
			
            // setFacing reloads the frame only when the computed frame differs from the stored one,
            // so changing facing within the same frame keeps the animation's progress. setPhase
            // always reloads.
            if(!applyToPhysics)
            {
                // The computed frame is compared with the frame index stored in sequence.
                if(frame != this.sequence[layerIndex][actorIndex])
                {
                    loadFrame(layerIndex, actorIndex, frame, 0);
                }
            }
            else
            {
                loadFrame(layerIndex, actorIndex, frame, 0);
            }

            // The flip is written only when something changed, so an unchanged call leaves the
            // mirror state alone.
            this.flipped[layerIndex][actorIndex] = flip;
        }
    }
	
	/**
	 * The draw mode and draw layer arguments are not forwarded; zeros are passed instead.
	 */
	public final int spawn(int layerIndex, int posX, int posY, short spriteType, byte phase, byte facing, byte drawMode, byte drawLayer, byte delay, short id)
    {
        // insertSprite picks the slot and returns its index. assign then sets the type, extras and
        // the first phase and facing, and the index is returned so callers can keep it, as the
        // touch marker does.
        int index = insertSprite(layerIndex, GameData.typeSprites[spriteType], posX, posY, spriteType, (byte)0, false, "", (byte)0, (byte)0, delay, (byte)0, id);
        assign(layerIndex, index, spriteType, phase, facing);
		return index;
    }

    private void assign(int layerIndex, int actorIndex, int typeIndex, byte phase, byte facing)
    {
        // The type is stored as a byte, so every lookup through types uses that byte as its index.
        this.types[layerIndex][actorIndex] = (byte)typeIndex;

        if(this.extras[layerIndex][actorIndex] != null)
        {
            this.extras[layerIndex][actorIndex] = null;
        }
		
        // A type with an extra count of zero keeps a null extras row.
        if(GameData.extraCounts[this.types[layerIndex][actorIndex]] > 0)
        {
            this.extras[layerIndex][actorIndex] = new int[GameData.extraCounts[this.types[layerIndex][actorIndex]]];

            for(int i = 0; i < GameData.extraCounts[this.types[layerIndex][actorIndex]]; ++i)
            {
                this.extras[layerIndex][actorIndex][i] = GameData.extraDefaults[this.types[layerIndex][actorIndex]][i];
            }
        }

        // Setting the phase to -1 forces applyState to see a change, so the first frame always
        // loads even when the stored phase already equals the new phase.
        this.phases[layerIndex][actorIndex] = -1;

        applyState(layerIndex, actorIndex, phase, facing, true);
    }
	
	/**
	 * Same setup as spawn, but into the given slot through addSprite, and drawMode and drawLayer
	 * are passed on.
	 */
	public final void spawnAt(int layerIndex, int actorIndex, int posX, int posY, short spriteType, byte phase, byte facing, byte drawMode, byte drawLayer, byte delay, short id)
    {
        addSprite(layerIndex, actorIndex, GameData.typeSprites[spriteType], posX, posY, spriteType, (byte)0, false, "", drawMode, drawLayer, delay, (byte)0, id);
        assign(layerIndex, actorIndex, spriteType, phase, facing);
    }
}
