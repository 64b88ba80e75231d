/**
 * Decides what a cell does for the frame.
 */
public final class CellUpdater extends SceneSprites {

	// phase of the attack that was just started
	private static int attackPhase;

	/**
	 * Runs one update for the cell at (layer, slot) against the target at (targetLayer,
	 * targetSlot). First it counts down the cell's cooldowns. Then it acts only if the cell's
	 * phase is idle, walk, alert or retreat, choosing its behaviour by the state value in
	 * spriteCache. States 5 and 8 do nothing here; advanceState moves them on.
	 */
	public static void updateCell(int layer, int slot, int targetLayer, int targetSlot) {
		int id = GameData.cellGrid.getType(layer, slot);

		// An empty slot returns before any cooldown is ticked, so its timers stay frozen.
		if (spriteCache[layer][slot] == null) {
			return;
		}
		// Each per-attack cooldown drops by one per call and stops at zero. Only the first
		// attackCount entries are touched.
		for (int i = 0; i < sceneData[spriteCache[layer][slot].dataIndex].attackCount; i++) {
			if (spriteCache[layer][slot].attackCooldowns[i] > 0) {
				spriteCache[layer][slot].attackCooldowns[i]--;
			}
		}
		// This shared cooldown blocks choosing any attack in state 9 until it reaches zero,
		// whatever the per-attack cooldowns are.
		if (spriteCache[layer][slot].cooldown > 0) {
			spriteCache[layer][slot].cooldown--;
		}
		// Any other phase, such as the attack phase set in state 3, skips the state machine. The
		// cooldowns above still tick in that case.
		if (GameData.cellGrid.getPhase(layer, slot) == sceneData[id].idlePhase || GameData.cellGrid.getPhase(layer, slot) == sceneData[id].walkPhase || GameData.cellGrid.getPhase(layer, slot) == sceneData[id].alertPhase
				|| GameData.cellGrid.getPhase(layer, slot) == sceneData[id].retreatPhase) {
			// In state 10, a result of 4 from nextState is not stored, so the cell stays in state
			// 10 and re-evaluates on the next call while walking.
			if (spriteCache[layer][slot].state == 10) {
				// nextState can change the timer as a side effect when it returns 7.
				int next = nextState(layer, slot, targetLayer, targetSlot);

				faceTarget(layer, slot, targetLayer, targetSlot);
				if (next != 4) {
					spriteCache[layer][slot].state = next;
				}
				GameData.cellGrid.setPhase(layer, slot, sceneData[id].walkPhase);
			} else if (spriteCache[layer][slot].state == 0) {
				// The sight rectangle starts at the cell position plus the scene's sight offset
				// and has the scene's sight size.
				int x1 = GameData.cellGrid.getPosX(layer, slot) + sceneData[id].sightOffsetX;
				int y1 = GameData.cellGrid.getPosY(layer, slot) + sceneData[id].sightOffsetY;
				short sightWidth = sceneData[id].sightWidth;
				short sightHeight = sceneData[id].sightHeight;

				// Both move modes treat a stuck cell the same way, by re-rolling its direction.
				// isStuck also counts the timer down on every call.
				if (spriteCache[layer][slot].moveMode == 0) {
					if (isStuck(layer, slot)) {
						randomizeDirection(layer, slot);
					}
				} else if (spriteCache[layer][slot].moveMode == 1) {
					if (isStuck(layer, slot)) {
						randomizeDirection(layer, slot);
					}
				}
				// A targetSlot of -1 skips detection, so the cell only wanders.
				if (targetSlot != -1) {
					int x2 = GameData.cellGrid.getPosX(targetLayer, targetSlot);
					int y2 = GameData.cellGrid.getPosY(targetLayer, targetSlot);
					// A scene with no attacks never reacts to the target.
					if (sceneData[id].attackCount > 0) {
						if (RandomUtil.inRect(x2, y2, x1, y1, sightWidth, sightHeight)) {
							// The timer is cleared because nextState returns 7 only when the timer
							// is exactly 0.
							spriteCache[layer][slot].timer = 0;
							// State 5 waits in the alert phase until advanceState turns it into 9.
							spriteCache[layer][slot].state = 5;
							faceTarget(layer, slot, targetLayer, targetSlot);
							GameData.cellGrid.setPhase(layer, slot, sceneData[id].alertPhase);
						}
					}
				}
			} else if (spriteCache[layer][slot].state == 9) {
				int sightX = GameData.cellGrid.getPosX(layer, slot) + sceneData[id].sightOffsetX;
				int sightY = GameData.cellGrid.getPosY(layer, slot) + sceneData[id].sightOffsetY;
				short sightWidth = sceneData[id].sightWidth;
				short sightHeight = sceneData[id].sightHeight;

				// The sight rectangle is checked again here. If the target has left it, the cell
				// goes back to its home area through setIdle.
				if (RandomUtil.inRect(GameData.cellGrid.getPosX(targetLayer, targetSlot), GameData.cellGrid.getPosY(targetLayer, targetSlot), sightX, sightY, sightWidth, sightHeight)) {
					// The flag stays true unless the shared cooldown is running or no attack could
					// be chosen. An attackMode other than 1 to 4 keeps the current attackIndex.
					boolean flag = true;

					if (spriteCache[layer][slot].cooldown > 0) {
						flag = false;
					} else if (sceneData[id].attackMode == 1) {
						// Mode 1 always uses the first attack and does not check its own cooldown.
						spriteCache[layer][slot].attackIndex = 0;
					} else if (sceneData[id].attackMode == 2) {
						// next ready attack after the current one, wrapping around
						int candidate = spriteCache[layer][slot].attackIndex + 1;

						// Example: attackCount 3, attackIndex 2, cooldowns [0,5,4]. The candidate
						// starts at 3, wraps to 0, is ready, and is picked. If the loop comes back
						// around to the current index, every other attack is cooling down. The
						// current one is then kept if it is ready, otherwise the result is -1.
						do {
							if (candidate > sceneData[id].attackCount - 1) {
								candidate = 0;
							}
							// With attackCount 1 the candidate wraps straight back to the current
							// index, so only that attack's cooldown decides.
							if (candidate == spriteCache[layer][slot].attackIndex) {
								if (spriteCache[layer][slot].attackCooldowns[candidate] > 0) {
									candidate = -1;
									break;
								}
							} else {
								if (spriteCache[layer][slot].attackCooldowns[candidate] > 0) {
									candidate++;
									continue;
								}
							}
							break;
						} while (true);
						if (candidate == -1) {
							flag = false;
						} else {
							spriteCache[layer][slot].attackIndex = candidate;
						}
					} else if (sceneData[id].attackMode == 3) {
						// weighted random pick
						int roll = RandomUtil.randomBetween(0, 100);
						// Mode 3 walks cumulative weights and ignores per-attack cooldowns.
						// Example with weights 30 and 50 and attackCount 3: a roll of 20 (below
						// 30) gives pick 0. Otherwise it re-rolls from 30, and the threshold
						// becomes 80. A roll below 80 gives pick 1, and anything else falls to the
						// last attack, 2.
						int threshold = sceneData[id].attacks[0].weight;
						int pick;

						// The pick is one past the band being tested, so the break on a hit steps
						// it back by one.
						for (pick = 1; ; pick++) {
							if (roll < threshold) {
								pick--;
								break;
							}
							if (pick >= sceneData[id].attackCount - 1) {
								pick = sceneData[id].attackCount - 1;
								break;
							}
							// The re-roll uses the previous threshold as its lower bound, before
							// this attack's weight is added.
							roll = RandomUtil.randomBetween(threshold, 100);
							threshold += sceneData[id].attacks[pick].weight;
						}
						if (pick == -1) {
							flag = false;
						} else {
							spriteCache[layer][slot].attackIndex = pick;
						}
					} else if (sceneData[id].attackMode == 4) {
						// first attack that is ready
						int attack = 0;

						// Mode 4 scans from attack 0 and takes the first whose cooldown is zero or
						// less. It gives -1 when none is ready.
						do {
							if (attack >= sceneData[id].attackCount) {
								attack = -1;
								break;
							}
							if (spriteCache[layer][slot].attackCooldowns[attack] <= 0) {
								break;
							}
							attack++;
						} while (true);
						if (attack == -1) {
							flag = false;
						} else {
							spriteCache[layer][slot].attackIndex = attack;
						}
					}
					// With nothing to fire, the cell wanders in state 6 with a newly rolled
					// direction until isStuck sends it back to state 9.
					if (!flag) {
						spriteCache[layer][slot].state = 6;
						randomizeDirection(layer, slot);
					} else {
						// nextState chooses to close in (1), back off (2), strike (3) or wait
						// aligned (7). A result of 4 means going back to the home area with the
						// idle timer.
						spriteCache[layer][slot].state = nextState(layer, slot, targetLayer, targetSlot);
						if (spriteCache[layer][slot].state == 4) {
							setIdle(layer, slot);
						}
					}
				} else {
					setIdle(layer, slot);
				}
			} else if (spriteCache[layer][slot].state == 6) {
				// isStuck is true only once the timer runs out, so the cell wanders for the
				// timer's length before trying to choose an attack again.
				if (isStuck(layer, slot)) {
					spriteCache[layer][slot].state = 9;
				}
			} else if (spriteCache[layer][slot].state == 7) {
				// State 7 holds the walk phase while it stays near the target. It switches to
				// retreat (state 2) when the condition below holds.
				byte facing = GameData.cellGrid.getFacing(layer, slot);
				int left = GameData.cellGrid.getMinX(layer, slot);
				int right = GameData.cellGrid.getMaxX(layer, slot);
				int top = GameData.cellGrid.getMinY(layer, slot);
				int bottom = GameData.cellGrid.getMaxY(layer, slot);
				int speedX = GameData.cellGrid.getOffsetX(layer, slot);
				int speedY = GameData.cellGrid.getOffsetY(layer, slot);
				int posX = GameData.cellGrid.getPosX(layer, slot);
				int posY = GameData.cellGrid.getPosY(layer, slot);

				GameData.cellGrid.setPhase(layer, slot, sceneData[id].walkPhase);
				// The cell leaves state 7 when its position is more than half its box away from
				// the target on either axis. It also leaves when, facing 3, 2 or 1, the edge one
				// offset step ahead hits the edge test and the tile 8 below its position lacks
				// attribute 192.
				if (!RandomUtil.inRange(GameData.cellGrid.getPosX(layer, slot), GameData.cellGrid.getPosX(targetLayer, targetSlot) - (GameData.cellGrid.getBoxWidth(layer, slot) >> 1), GameData.cellGrid.getPosX(targetLayer, targetSlot) + (GameData.cellGrid.getBoxWidth(layer, slot) >> 1)) || !RandomUtil.inRange(GameData.cellGrid.getPosY(layer, slot), GameData.cellGrid.getPosY(targetLayer, targetSlot) - (GameData.cellGrid.getBoxHeight(layer, slot) >> 1), GameData.cellGrid.getPosY(targetLayer, targetSlot) + (GameData.cellGrid.getBoxHeight(layer, slot) >> 1))
						|| facing == 3 && CollisionHelper.hitsHorizontalEdge(right + speedX, top, bottom, 8, 8) && !CollisionHelper.hasTileAttribute(posX, posY + 8, 192) || facing == 2 && CollisionHelper.hitsHorizontalEdge(left + speedX, top, bottom, 8, 4) && !CollisionHelper.hasTileAttribute(posX, posY + 8, 192) || facing == 1 && CollisionHelper.hitsVerticalEdge(top + speedY, left, right, 8, 1) && !CollisionHelper.hasTileAttribute(posX, posY + 8, 192)) {
					spriteCache[layer][slot].state = 2;
				}
			} else if (spriteCache[layer][slot].state == 1) {

				// Re-facing happens before nextState, so the attack box that nextState tests
				// points at the target. A result of 4 becomes the idle return.
				faceTarget(layer, slot, targetLayer, targetSlot);
				spriteCache[layer][slot].state = nextState(layer, slot, targetLayer, targetSlot);
				if (spriteCache[layer][slot].state == 4) {
					setIdle(layer, slot);
				}
				GameData.cellGrid.setPhase(layer, slot, sceneData[id].walkPhase);
			} else if (spriteCache[layer][slot].state == 2) {

				// faceTarget and nextState run while the state is still 2. A scene whose retreat
				// phase equals its walk phase therefore faces away from the target here.
				faceTarget(layer, slot, targetLayer, targetSlot);
				spriteCache[layer][slot].state = nextState(layer, slot, targetLayer, targetSlot);
				if (spriteCache[layer][slot].state == 4) {
					setIdle(layer, slot);
				}
				GameData.cellGrid.setPhase(layer, slot, sceneData[id].retreatPhase);
			} else if (spriteCache[layer][slot].state == 4) {
				// State 4 walks back into the home area. setIdle gave it a 75-call timer, which
				// counts down below.
				int posX = GameData.cellGrid.getPosX(layer, slot);
				int posY = GameData.cellGrid.getPosY(layer, slot);
				int areaX = spriteCache[layer][slot].areaX;
				int areaY = spriteCache[layer][slot].areaY;
				int areaW = spriteCache[layer][slot].areaWidth;
				int areaH = spriteCache[layer][slot].areaHeight;

				GameData.cellGrid.setPhase(layer, slot, sceneData[id].walkPhase);
				// Inside the area, a cell within 16 of homeX resumes wandering at once. Otherwise
				// it waits for the timer to run out and then moves its home to where it stands.
				if (RandomUtil.inRange(posX, areaX, areaX + areaW) && RandomUtil.inRange(posY, areaY, areaY + areaH)) {
					if (RandomUtil.inRange(posX, spriteCache[layer][slot].homeX - 16, spriteCache[layer][slot].homeX + 16)) {
						spriteCache[layer][slot].state = 0;
					} else if (spriteCache[layer][slot].timer <= 0) {
						// move the home point and its area to the current position
						AnimState cell = spriteCache[layer][slot];
						// The area keeps its offset from home. Example: areaX 100 and homeX 140
						// give an offset of -40; at posX 300, homeX becomes 300 and areaX becomes
						// 260. The area width and height are unchanged.
						int homeOffsetX = cell.areaX - cell.homeX;
						int homeOffsetY = cell.areaY - cell.homeY;

						cell.homeX = posX;
						cell.homeY = posY;
						cell.areaX = homeOffsetX + cell.homeX;
						cell.areaY = homeOffsetY + cell.homeY;
						spriteCache[layer][slot].state = 0;
					}
				} else if (posX > areaX + areaW) {
					GameData.cellGrid.setFacing(layer, slot, (byte) 2);
				} else if (posX < areaX) {
					GameData.cellGrid.setFacing(layer, slot, (byte) 3);
				} else if (posY > areaY + areaH) {
					GameData.cellGrid.setFacing(layer, slot, (byte) 1);
				} else if (posY < areaY) {
					GameData.cellGrid.setFacing(layer, slot, (byte) 0);
				}
				// The timer counts down on every call in state 4, including the call that just set
				// state 0.
				spriteCache[layer][slot].timer--;
			} else if (spriteCache[layer][slot].state == 3) {
				// State 3 starts the chosen attack. It sets the shared cooldown and that attack's
				// own cooldown, then switches to its phase and waits in state 8.
				int attack = spriteCache[layer][slot].attackIndex;

				spriteCache[layer][slot].cooldown = sceneData[id].attackCooldown;
				spriteCache[layer][slot].attackCooldowns[attack] = sceneData[id].attacks[attack].cooldown;
				// attackPhase is static and shared by all cells, so it holds the phase of the most
				// recently started attack.
				attackPhase = sceneData[id].attacks[attack].phase;
				// The attack phase is not one of the movement phases, so updateCell ignores this
				// cell until advanceState turns state 8 into 6.
				GameData.cellGrid.setPhase(layer, slot, (byte) attackPhase);
				spriteCache[layer][slot].state = 8;
			}
		}
	}

	/**
	 * Sends the cell back to its home area. After 75 calls inside the area but away from home,
	 * state 4 moves the home point to the cell.
	 */
	private static void setIdle(int layer, int slot) {
		spriteCache[layer][slot].state = 4;
		spriteCache[layer][slot].timer = 75;
	}

	/**
	 * Moves a cell out of the two states that wait on their phase: 5 (alerted) to 9 (choose an
	 * attack), and 8 (attacking) to 6 (wander).
	 */
	public static void advanceState(int layer, int slot) {
		if (spriteCache[layer][slot].state == 5) {
			spriteCache[layer][slot].state = 9;
		} else if (spriteCache[layer][slot].state == 8) {
			spriteCache[layer][slot].state = 6;
		}
	}

	/**
	 * Faces the cell along the axis with the larger distance to the target. Facing is 2 toward
	 * smaller x, 3 toward larger x, 1 toward smaller y and 0 toward larger y. Equal distances use
	 * the y axis. Identical positions leave the facing unchanged.
	 */
	private static void faceTarget(int layer, int slot, int targetLayer, int targetSlot) {
		int sceneIndex = GameData.cellGrid.getType(layer, slot);
		int x1 = GameData.cellGrid.getPosX(layer, slot);
		int y1 = GameData.cellGrid.getPosY(layer, slot);
		int x2 = GameData.cellGrid.getPosX(targetLayer, targetSlot);
		int y2 = GameData.cellGrid.getPosY(targetLayer, targetSlot);

		// Example: dx of 10 and dy of 4 choose a horizontal facing.
		if (Math.abs(x1 - x2) > Math.abs(y1 - y2)) {
			if (x1 > x2) {
				// A cell in state 2 whose retreat phase is the same as its walk phase faces away
				// from the target, so it backs off rather than walking toward it.
				if (sceneData[sceneIndex].retreatPhase != sceneData[sceneIndex].walkPhase || spriteCache[layer][slot].state != 2) {
					GameData.cellGrid.setFacing(layer, slot, (byte) 2);
				} else {
					GameData.cellGrid.setFacing(layer, slot, (byte) 3);
				}
			} else if (x1 < x2) {
				if (sceneData[sceneIndex].retreatPhase != sceneData[sceneIndex].walkPhase || spriteCache[layer][slot].state != 2) {
					GameData.cellGrid.setFacing(layer, slot, (byte) 3);
				} else {
					GameData.cellGrid.setFacing(layer, slot, (byte) 2);
				}
			}
		} else if (y1 > y2) {
			if (sceneData[sceneIndex].retreatPhase != sceneData[sceneIndex].walkPhase || spriteCache[layer][slot].state != 2) {
				GameData.cellGrid.setFacing(layer, slot, (byte) 1);
			} else {
				GameData.cellGrid.setFacing(layer, slot, (byte) 0);
			}
		} else if (y1 < y2) {
			if (sceneData[sceneIndex].retreatPhase != sceneData[sceneIndex].walkPhase || spriteCache[layer][slot].state != 2) {
				GameData.cellGrid.setFacing(layer, slot, (byte) 0);
			} else {
				GameData.cellGrid.setFacing(layer, slot, (byte) 1);
			}
		}
	}

	/**
	 * Returns 4 when the target is outside the sight rectangle. It returns 7 and rolls a new timer
	 * when the timer is 0 and the target is within one box width on x. It returns 3 when the
	 * target lies strictly inside the attack box. Otherwise it returns 1 or 2 depending on facing.
	 * When that value equals the current state, it falls through to 4.
	 */
	private static int nextState(int layer, int slot, int targetLayer, int targetSlot) {
		// The direction is read before faceTarget runs below, so the branches use the facing from
		// before this call's re-facing. The attack-box helpers use the new facing.
		byte direction = GameData.cellGrid.getFacing(layer, slot);
		int sceneIndex = GameData.cellGrid.getType(layer, slot);
		int x1 = GameData.cellGrid.getPosX(layer, slot) + sceneData[sceneIndex].sightOffsetX;
		int y1 = GameData.cellGrid.getPosY(layer, slot) + sceneData[sceneIndex].sightOffsetY;
		short sightWidth = sceneData[sceneIndex].sightWidth;
		short sightHeight = sceneData[sceneIndex].sightHeight;
		int x2 = GameData.cellGrid.getPosX(targetLayer, targetSlot);
		int y2 = GameData.cellGrid.getPosY(targetLayer, targetSlot);

		if (RandomUtil.inRect(x2, y2, x1, y1, sightWidth, sightHeight)) {
			int curX = GameData.cellGrid.getPosX(layer, slot);
			int targetX = GameData.cellGrid.getPosX(targetLayer, targetSlot);
			int spriteWidth = GameData.cellGrid.getBoxWidth(layer, slot);

			if (spriteCache[layer][slot].timer == 0 && Math.abs(curX - targetX) < spriteWidth) {
				// The timer comes from the scene's min to max range, cast to byte.
				spriteCache[layer][slot].timer = (byte) RandomUtil.randomBetween(sceneData[sceneIndex].minTimer, sceneData[sceneIndex].maxTimer);
				return 7;
			}
			faceTarget(layer, slot, targetLayer, targetSlot);
			// A scene with no attacks gets a box with every edge and size 0, so this test never
			// passes for it.
			if ((x2 > getLeftEdge(layer, slot) && x2 < getLeftEdge(layer, slot) + getWidth(layer, slot)) && (y2 > getTopEdge(layer, slot) && y2 < getTopEdge(layer, slot) + getHeight(layer, slot)))
				return 3;
			if (direction == 3) {
				if (getLeftEdge(layer, slot) < x2) {
					if (spriteCache[layer][slot].state != 1) {
						return 1;
					}
				} else if (getLeftEdge(layer, slot) + getWidth(layer, slot) > x2) {
					if (spriteCache[layer][slot].state != 2) {
						return 2;
					}
				}
			} else if (direction == 2) {
				if (getLeftEdge(layer, slot) < x2) {
					if (spriteCache[layer][slot].state != 2) {
						return 2;
					}
				} else if (getLeftEdge(layer, slot) + getWidth(layer, slot) > x2) {
					if (spriteCache[layer][slot].state != 1) {
						return 1;
					}
				}
			} else if (direction == 0) {
				if (getTopEdge(layer, slot) < y2) {
					if (spriteCache[layer][slot].state != 1) {
						return 1;
					}
				} else if (getTopEdge(layer, slot) + getHeight(layer, slot) > y2) {
					if (spriteCache[layer][slot].state != 2) {
						return 2;
					}
				}
			} else if (direction == 1) {
				if (getTopEdge(layer, slot) > y2) {
					if (spriteCache[layer][slot].state != 1) {
						return 1;
					}
				} else if (getTopEdge(layer, slot) + getHeight(layer, slot) < y2) {
					if (spriteCache[layer][slot].state != 2) {
						return 2;
					}
				}
			}
		}
		return 4;
	}

	/**
	 * Gives the world x of the left edge of the current attack's box. Facing 3 starts at posX plus
	 * offsetX. Facing 2 mirrors that to the left, also subtracting the width. Facings 1 and 0
	 * centre the box on posX, with the attack's height as its horizontal size. No attacks, or any
	 * other facing, give 0.
	 */
	private static int getLeftEdge(int layer, int slot) {
		if (sceneData[GameData.cellGrid.getType(layer, slot)].attackCount == 0) {
			return 0;
		}
		if (GameData.cellGrid.getFacing(layer, slot) == 3) {
			return GameData.cellGrid.getPosX(layer, slot) + sceneData[GameData.cellGrid.getType(layer, slot)].attacks[spriteCache[layer][slot].attackIndex].offsetX;
		} else if (GameData.cellGrid.getFacing(layer, slot) == 2) {
			return GameData.cellGrid.getPosX(layer, slot) - sceneData[GameData.cellGrid.getType(layer, slot)].attacks[spriteCache[layer][slot].attackIndex].offsetX - sceneData[GameData.cellGrid.getType(layer, slot)].attacks[spriteCache[layer][slot].attackIndex].width;
		} else if (GameData.cellGrid.getFacing(layer, slot) == 1 || GameData.cellGrid.getFacing(layer, slot) == 0) {
			return GameData.cellGrid.getPosX(layer, slot) - sceneData[GameData.cellGrid.getType(layer, slot)].attacks[spriteCache[layer][slot].attackIndex].height / 2;
		} else {
			return 0;
		}
	}

	/**
	 * Gives the world y of the top edge of the current attack's box. Facing 3 or 2 gives posY plus
	 * offsetY. Facing 1 puts the box above: with width 20, height 30 and posY 100, the edge is 100
	 * - (10 + 30) = 60. Facing 0 gives posY plus half the height.
	 */
	private static int getTopEdge(int layer, int slot) {
		if (sceneData[GameData.cellGrid.getType(layer, slot)].attackCount == 0) {
			return 0;
		}
		if (GameData.cellGrid.getFacing(layer, slot) != 3 && GameData.cellGrid.getFacing(layer, slot) != 2) {
			if (GameData.cellGrid.getFacing(layer, slot) == 1) {
				return GameData.cellGrid.getPosY(layer, slot) - (sceneData[GameData.cellGrid.getType(layer, slot)].attacks[spriteCache[layer][slot].attackIndex].width / 2 + sceneData[GameData.cellGrid.getType(layer, slot)].attacks[spriteCache[layer][slot].attackIndex].height);
			} else if (GameData.cellGrid.getFacing(layer, slot) == 0) {
				return GameData.cellGrid.getPosY(layer, slot) + sceneData[GameData.cellGrid.getType(layer, slot)].attacks[spriteCache[layer][slot].attackIndex].height / 2;
			} else {
				return 0;
			}
		} else {
			return GameData.cellGrid.getPosY(layer, slot) + sceneData[GameData.cellGrid.getType(layer, slot)].attacks[spriteCache[layer][slot].attackIndex].offsetY;
		}
	}

	/**
	 * Vertical facings swap the attack's width and height so the box turns with the cell.
	 * getHeight does the same.
	 */
	private static int getWidth(int layer, int slot) {
		if (sceneData[GameData.cellGrid.getType(layer, slot)].attackCount == 0) {
			return 0;
		}
		if (GameData.cellGrid.getFacing(layer, slot) == 3 || GameData.cellGrid.getFacing(layer, slot) == 2) {
			return sceneData[GameData.cellGrid.getType(layer, slot)].attacks[spriteCache[layer][slot].attackIndex].width;
		} else {
			return sceneData[GameData.cellGrid.getType(layer, slot)].attacks[spriteCache[layer][slot].attackIndex].height;
		}
	}

	/**
	 * Mirrors getWidth: height for facings 3 and 2, width otherwise, and 0 for a scene with no
	 * attacks.
	 */
	private static int getHeight(int layer, int slot) {
		if (sceneData[GameData.cellGrid.getType(layer, slot)].attackCount == 0) {
			return 0;
		}
		if (GameData.cellGrid.getFacing(layer, slot) == 3 || GameData.cellGrid.getFacing(layer, slot) == 2) {
			return sceneData[GameData.cellGrid.getType(layer, slot)].attacks[spriteCache[layer][slot].attackIndex].height;
		} else {
			return sceneData[GameData.cellGrid.getType(layer, slot)].attacks[spriteCache[layer][slot].attackIndex].width;
		}
	}

	/**
	 * Roll 0 stops with the idle phase, 1 walks in a random direction, 2 turns around and stands;
	 * each resets the timer. Only cells in the idle or walk phase change.
	 */
	private static void randomizeDirection(int layer, int slot) {
		int sceneIndex = GameData.cellGrid.getType(layer, slot);
		byte direction = GameData.cellGrid.getFacing(layer, slot);

		if (GameData.cellGrid.getPhase(layer, slot) == sceneData[sceneIndex].idlePhase || GameData.cellGrid.getPhase(layer, slot) == sceneData[sceneIndex].walkPhase) {
			int next;

			if ((next = RandomUtil.randomBetween(0, 3)) == 0) {
				GameData.cellGrid.setPhase(layer, slot, sceneData[sceneIndex].idlePhase);
			} else if (next == 1) {
				if ((next = RandomUtil.randomBetween(0, 4)) == 0) {
					GameData.cellGrid.setFacing(layer, slot, (byte) 0);
				} else if (next == 1) {
					GameData.cellGrid.setFacing(layer, slot, (byte) 1);
				} else if (next == 2) {
					GameData.cellGrid.setFacing(layer, slot, (byte) 2);
				} else if (next == 3) {
					GameData.cellGrid.setFacing(layer, slot, (byte) 3);
				}
				GameData.cellGrid.setPhase(layer, slot, sceneData[sceneIndex].walkPhase);
			} else if (next == 2) {
				// Turning around swaps 3 with 2 and 1 with 0.
				if (direction == 3) {
					GameData.cellGrid.setFacing(layer, slot, (byte) 2);
				} else if (direction == 2) {
					GameData.cellGrid.setFacing(layer, slot, (byte) 3);
				} else if (direction == 1) {
					GameData.cellGrid.setFacing(layer, slot, (byte) 0);
				} else if (direction == 0) {
					GameData.cellGrid.setFacing(layer, slot, (byte) 1);
				}
				GameData.cellGrid.setPhase(layer, slot, sceneData[sceneIndex].idlePhase);
			}
			// The timer is reset whichever roll came up, but only for cells in the idle or walk
			// phase.
			spriteCache[layer][slot].timer = (byte) RandomUtil.randomBetween(sceneData[sceneIndex].minTimer, sceneData[sceneIndex].maxTimer);
		}
	}

	/**
	 * Returns true only when the timer has run out. Otherwise it may turn the cell and then counts
	 * the timer down by one. A walking cell with zero offset turns to another direction chosen at
	 * random. A cell whose next step would leave its area turns back toward it, and its timer is
	 * set to minTimer.
	 */
	private static boolean isStuck(int layer, int slot) {
		int sceneIndex = GameData.cellGrid.getType(layer, slot);
		byte direction = GameData.cellGrid.getFacing(layer, slot);
		int curX = GameData.cellGrid.getPosX(layer, slot);
		int curY = GameData.cellGrid.getPosY(layer, slot);
		int dirX = GameData.cellGrid.getOffsetX(layer, slot);
		int dirY = GameData.cellGrid.getOffsetY(layer, slot);
		int areaX = spriteCache[layer][slot].areaX;
		int areaY = spriteCache[layer][slot].areaY;
		int areaW = spriteCache[layer][slot].areaWidth;
		int areaH = spriteCache[layer][slot].areaHeight;

		// This return skips the timer decrement at the end.
		if (spriteCache[layer][slot].timer <= 0) {
			return true;
		} else if (GameData.cellGrid.getPhase(layer, slot) == sceneData[sceneIndex].walkPhase && GameData.cellGrid.getOffsetX(layer, slot) == 0 && GameData.cellGrid.getOffsetY(layer, slot) == 0) {
			// A chance of 0 or 1 picks one fixed turn, and any other value picks the third of the
			// remaining directions.
			byte chance = (byte) RandomUtil.randomBetween(0, 3);
			if (direction == 3) {
				if (chance == 0) {
					GameData.cellGrid.setFacing(layer, slot, (byte) 2);
				} else if (chance == 1) {
					GameData.cellGrid.setFacing(layer, slot, (byte) 1);
				} else {
					GameData.cellGrid.setFacing(layer, slot, (byte) 0);
				}
			} else if (direction == 2) {
				if (chance == 0) {
					GameData.cellGrid.setFacing(layer, slot, (byte) 3);
				} else if (chance == 1) {
					GameData.cellGrid.setFacing(layer, slot, (byte) 1);
				} else {
					GameData.cellGrid.setFacing(layer, slot, (byte) 0);
				}
			} else if (direction == 1) {
				if (chance == 0) {
					GameData.cellGrid.setFacing(layer, slot, (byte) 3);
				} else if (chance == 1) {
					GameData.cellGrid.setFacing(layer, slot, (byte) 2);
				} else {
					GameData.cellGrid.setFacing(layer, slot, (byte) 0);
				}
			} else if (direction == 0) {
				if (chance == 0) {
					GameData.cellGrid.setFacing(layer, slot, (byte) 3);
				} else if (chance == 1) {
					GameData.cellGrid.setFacing(layer, slot, (byte) 1);
				} else {
					GameData.cellGrid.setFacing(layer, slot, (byte) 2);
				}
			}
		} else if (!RandomUtil.inRange(curX + dirX, areaX, areaX + areaW) || !RandomUtil.inRange(curY + dirY, areaY, areaY + areaH)) {
			if (dirX > 0 && curX + dirX > areaX + areaW) {
				GameData.cellGrid.setFacing(layer, slot, (byte) 2);
				spriteCache[layer][slot].timer = sceneData[sceneIndex].minTimer;
			} else if (dirX < 0 && curX + dirX < areaX) {
				GameData.cellGrid.setFacing(layer, slot, (byte) 3);
				spriteCache[layer][slot].timer = sceneData[sceneIndex].minTimer;
			}
			if (dirY > 0 && curY + dirY > areaY + areaH) {
				GameData.cellGrid.setFacing(layer, slot, (byte) 1);
				spriteCache[layer][slot].timer = sceneData[sceneIndex].minTimer;
			} else if (dirY < 0 && curY + dirY < areaY) {
				GameData.cellGrid.setFacing(layer, slot, (byte) 0);
				spriteCache[layer][slot].timer = sceneData[sceneIndex].minTimer;
			}
		}
		// The decrement also applies right after a turn set the timer to minTimer, so the new
		// count is one less.
		spriteCache[layer][slot].timer--;
		return false;
	}
}
