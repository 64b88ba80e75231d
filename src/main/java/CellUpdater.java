/**
 * Decides what a cell does for the frame.
 */
public final class CellUpdater extends SceneSprites {

	// image chosen for the attack that was just started
	private static int direction;

	public static void updateCell(int x, int y, int pX, int pY) {
		int id = GameData.cellGrid.loadImage(x, y);

		if (spriteCache[x][y] == null) {
			return;
		}
		for (int i = 0; i < sceneData[spriteCache[x][y].dataIndex].attackCount; i++) {
			if (spriteCache[x][y].attackCooldowns[i] > 0) {
				spriteCache[x][y].attackCooldowns[i]--;
			}
		}
		if (spriteCache[x][y].cooldown > 0) {
			spriteCache[x][y].cooldown--;
		}
		if (GameData.cellGrid.getPhase(x, y) == sceneData[id].idleImage || GameData.cellGrid.getPhase(x, y) == sceneData[id].walkImage || GameData.cellGrid.getPhase(x, y) == sceneData[id].alertImage
				|| GameData.cellGrid.getPhase(x, y) == sceneData[id].retreatImage) {
			// State 10 only chases: it turns toward the target and walks, and keeps its state when
			// nextState answers 4 rather than going idle.
			if (spriteCache[x][y].state == 10) {
				int target_y = pY;
				int target_x = pX;
				int i = y;
				int j = x;
				int index = GameData.cellGrid.loadImage(j, i);
				// nextState runs before faceTarget here, so its direction tests use the facing
				// from the previous frame.
				int next = nextState(j, i, target_x, target_y);

				faceTarget(j, i, target_x, target_y);
				if (next != 4) {
					spriteCache[j][i].state = next;
				}
				GameData.cellGrid.setKind(j, i, sceneData[index].walkImage);
			} else if (spriteCache[x][y].state == 0) {
				int targetY = pY;
				int targetX = pX;
				int i = y;
				int j = x;
				int index = GameData.cellGrid.loadImage(j, i);
				int x1 = GameData.cellGrid.getPosX(j, i) + sceneData[index].sightOffsetX;
				int y1 = GameData.cellGrid.getPosY(j, i) + sceneData[index].sightOffsetY;
				short sight = sceneData[index].sightWidth;
				short width = sceneData[index].sightHeight;

				if (spriteCache[j][i].moveMode == 0) {
					if (isStuck(j, i)) {
						randomizeDirection(j, i);
					}
				} else if (spriteCache[j][i].moveMode == 1) {
					if (isStuck(j, i)) {
						randomizeDirection(j, i);
					}
				}
				if (targetY != -1) {
					int x2 = GameData.cellGrid.getPosX(targetX, targetY);
					int y2 = GameData.cellGrid.getPosY(targetX, targetY);
					if (sceneData[GameData.cellGrid.loadImage(j, i)].attackCount > 0) {
						if (RandomUtil.inRect(x2, y2, x1, y1, sight, width)) {
							spriteCache[j][i].timer = 0;
							spriteCache[j][i].state = 5;
							faceTarget(j, i, targetX, targetY);
							GameData.cellGrid.setKind(j, i, sceneData[GameData.cellGrid.loadImage(j, i)].alertImage);
						}
					}
				}
			} else if (spriteCache[x][y].state == 9) {
				int target_y = pY;
				int target_x = pX;
				int cellY = y;
				int cellX = x;
				int index = GameData.cellGrid.loadImage(cellX, cellY);
				int sightX = GameData.cellGrid.getPosX(cellX, cellY) + sceneData[index].sightOffsetX;
				int sightY = GameData.cellGrid.getPosY(cellX, cellY) + sceneData[index].sightOffsetY;
				short sight = sceneData[index].sightWidth;
				short width = sceneData[index].sightHeight;

				if (RandomUtil.inRect(GameData.cellGrid.getPosX(target_x, target_y), GameData.cellGrid.getPosY(target_x, target_y), sightX, sightY, sight, width)) {
					int selfY = cellY;
					int selfX = cellX;
					int selfIndex = GameData.cellGrid.loadImage(selfX, selfY);
					boolean flag = true;

					if (spriteCache[selfX][selfY].cooldown > 0) {
						flag = false;
					} else if (sceneData[selfIndex].attackMode == 1) {
						spriteCache[selfX][selfY].attackIndex = 0;
					} else if (sceneData[selfIndex].attackMode == 2) {
						// next ready attack after the current one, wrapping around
						int loopY = selfY;
						int loopX = selfX;
						int loopIndex = GameData.cellGrid.loadImage(loopX, loopY);
						int candidate = spriteCache[loopX][loopY].attackIndex + 1;

						// Example with 3 attacks, current 1 and cooldowns {0, 0, 5}: candidate 2
						// is cooling, wraps to 0, which is ready, so 0 is picked.
						do {
							// Wraps past the last attack back to slot 0; with a start index of
							// attackCount - 1 the first candidate becomes 0.
							if (candidate > sceneData[loopIndex].attackCount - 1) {
								candidate = 0;
							}
							// Coming back round to the current attack means every other slot was
							// cooling down; the current one is kept only if it is ready too,
							// otherwise -1 blocks the attack.
							if (candidate == spriteCache[loopX][loopY].attackIndex) {
								if (spriteCache[loopX][loopY].attackCooldowns[candidate] > 0) {
									candidate = -1;
									break;
								}
							} else {
								if (spriteCache[loopX][loopY].attackCooldowns[candidate] > 0) {
									candidate++;
									continue;
								}
							}
							break;
						} while (true);
						if (candidate == -1) {
							flag = false;
						} else {
							spriteCache[selfX][selfY].attackIndex = candidate;
						}
					} else if (sceneData[selfIndex].attackMode == 3) {
						// weighted random pick
						int weightIndex = GameData.cellGrid.loadImage(selfX, selfY);
						int roll = RandomUtil.randomBetween(0, 100);
						int threshold = sceneData[weightIndex].attacks[0].weight;
						int pick;

						// Walks the cumulative weights: the pick is the first slot whose running
						// total exceeds the roll, and the last slot takes whatever is left once
						// pick reaches attackCount - 1.
						for (pick = 1; ; pick++) {
							if (roll < threshold) {
								pick--;
								break;
							}
							if (pick >= sceneData[weightIndex].attackCount - 1) {
								pick = sceneData[weightIndex].attackCount - 1;
								break;
							}
							// Each missed step rolls again from the threshold just passed, so the
							// roll never falls back below weight already skipped.
							roll = RandomUtil.randomBetween(threshold, 100);
							threshold += sceneData[weightIndex].attacks[pick].weight;
						}
						// pick never reaches -1 here, so in this mode flag stays true whenever the
						// cooldown allows it; the chosen slot's own cooldown is not checked.
						if (pick == -1) {
							flag = false;
						} else {
							spriteCache[selfX][selfY].attackIndex = pick;
						}
					} else if (sceneData[selfIndex].attackMode == 4) {
						// first attack that is ready
						int freeY = selfY;
						int freeX = selfX;
						int freeIndex = GameData.cellGrid.loadImage(freeX, freeY);
						int slot = 0;

						do {
							// Running past the last slot means every attack is cooling down; -1
							// blocks the attack.
							if (slot >= sceneData[freeIndex].attackCount) {
								slot = -1;
								break;
							}
							if (spriteCache[freeX][freeY].attackCooldowns[slot] <= 0) {
								break;
							}
							slot++;
						} while (true);
						if (slot == -1) {
							flag = false;
						} else {
							spriteCache[selfX][selfY].attackIndex = slot;
						}
					}
					// A blocked attack puts the cell in state 6 with a random direction; state 6
					// returns to 9 once isStuck reports the wander has run out.
					if (!flag) {
						spriteCache[x][y].state = 6;
						randomizeDirection(x, y);
					} else {
						spriteCache[x][y].state = nextState(x, y, target_x, target_y);
						// 4 from nextState means the target left the sight box or no move was
						// chosen, so the cell gives up and heads home.
						if (spriteCache[x][y].state == 4) {
							setIdle(x, y);
						}
					}
				} else {
					setIdle(x, y);
				}
			} else if (spriteCache[x][y].state == 6) {
				int i = x;
				int j = y;

				if (isStuck(i, j)) {
					spriteCache[i][j].state = 9;
				}
			} else if (spriteCache[x][y].state == 7) {
				int target_y = pY;
				int target_x = pX;
				int selfY = y;
				int selfX = x;
				int index = GameData.cellGrid.loadImage(selfX, selfY);
				byte facing = GameData.cellGrid.getFlag(selfX, selfY);
				int offsetA = GameData.cellGrid.advanceFrame(selfX, selfY);
				int offsetB = GameData.cellGrid.getMaxX(selfX, selfY);
				int offsetC = GameData.cellGrid.getMinY(selfX, selfY);
				int offsetD = GameData.cellGrid.getMaxY(selfX, selfY);
				int speedX = GameData.cellGrid.getOffsetX(selfX, selfY);
				int speedY = GameData.cellGrid.getOffsetY(selfX, selfY);
				int posX = GameData.cellGrid.getPosX(selfX, selfY);
				int posY = GameData.cellGrid.getPosY(selfX, selfY);

				GameData.cellGrid.setKind(selfX, selfY, sceneData[index].walkImage);
				// State 7 switches to 2 once the target leaves the half-bounds box around the
				// cell, or when the step in the facing direction would hit an edge over a tile
				// without attribute 192.
				if (!RandomUtil.inRange(GameData.cellGrid.getPosX(selfX, selfY), GameData.cellGrid.getPosX(target_x, target_y) - (GameData.cellGrid.getOffsetX2(selfX, selfY) >> 1), GameData.cellGrid.getPosX(target_x, target_y) + (GameData.cellGrid.getOffsetX2(selfX, selfY) >> 1)) || !RandomUtil.inRange(GameData.cellGrid.getPosY(selfX, selfY), GameData.cellGrid.getPosY(target_x, target_y) - (GameData.cellGrid.getOffsetY2(selfX, selfY) >> 1), GameData.cellGrid.getPosY(target_x, target_y) + (GameData.cellGrid.getOffsetY2(selfX, selfY) >> 1))
						|| facing == 3 && CollisionHelper.hitsHorizontalEdge(offsetB + speedX, offsetC, offsetD, 8, 8) && !CollisionHelper.hasTileAttribute(posX, posY + 8, 192) || facing == 2 && CollisionHelper.hitsHorizontalEdge(offsetA + speedX, offsetC, offsetD, 8, 4) && !CollisionHelper.hasTileAttribute(posX, posY + 8, 192) || facing == 1 && CollisionHelper.hitsVerticalEdge(offsetC + speedY, offsetA, offsetB, 8, 1) && !CollisionHelper.hasTileAttribute(posX, posY + 8, 192)) {
					spriteCache[selfX][selfY].state = 2;
				}
			} else if (spriteCache[x][y].state == 1) {
				int target_y = pY;
				int target_x = pX;
				int i = y;
				int j = x;
				int _data_id = GameData.cellGrid.loadImage(j, i);

				faceTarget(j, i, target_x, target_y);
				spriteCache[j][i].state = nextState(j, i, target_x, target_y);
				if (spriteCache[j][i].state == 4) {
					setIdle(j, i);
				}
				GameData.cellGrid.setKind(j, i, sceneData[_data_id].walkImage);
			} else if (spriteCache[x][y].state == 2) {
				int target_y = pY;
				int target_x = pX;
				int i = y;
				int j = x;
				int index = GameData.cellGrid.loadImage(j, i);

				faceTarget(j, i, target_x, target_y);
				spriteCache[j][i].state = nextState(j, i, target_x, target_y);
				if (spriteCache[j][i].state == 4) {
					setIdle(j, i);
				}
				GameData.cellGrid.setKind(j, i, sceneData[index].retreatImage);
			} else if (spriteCache[x][y].state == 4) {
				int j = y;
				int i = x;
				int index = GameData.cellGrid.loadImage(i, j);
				int posX = GameData.cellGrid.getPosX(i, j);
				int posY = GameData.cellGrid.getPosY(i, j);
				int areaX = spriteCache[i][j].areaX;
				int areaY = spriteCache[i][j].areaY;
				int areaW = spriteCache[i][j].areaWidth;
				int areaH = spriteCache[i][j].areaHeight;

				GameData.cellGrid.setKind(i, j, sceneData[index].walkImage);
				// Back inside its area the cell resumes state 0 only near its home X (within 16
				// either side) or once the 75-frame timer set by setIdle has run out.
				if (RandomUtil.inRange(posX, areaX, areaX + areaW) && RandomUtil.inRange(posY, areaY, areaY + areaH)) {
					if (RandomUtil.inRange(posX, spriteCache[i][j].homeX - 16, spriteCache[i][j].homeX + 16)) {
						spriteCache[i][j].state = 0;
					} else if (spriteCache[i][j].timer <= 0) {
						// move the home point and its area to the current position
						int newY = posY;
						int newX = posX;
						AnimState cell = spriteCache[i][j];
						int homeOffsetX = cell.areaX - cell.homeX;
						int homeOffsetY = cell.areaY - cell.homeY;

						cell.homeX = newX;
						cell.homeY = newY;
						cell.areaX = homeOffsetX + cell.homeX;
						cell.areaY = homeOffsetY + cell.homeY;
						spriteCache[i][j].state = 0;
					}
				} else if (posX > areaX + areaW) {
					GameData.cellGrid.setState(i, j, (byte) 2);
				} else if (posX < areaX) {
					GameData.cellGrid.setState(i, j, (byte) 3);
				} else if (posY > areaY + areaH) {
					GameData.cellGrid.setState(i, j, (byte) 1);
				} else if (posY < areaY) {
					GameData.cellGrid.setState(i, j, (byte) 0);
				}
				// Counts down every frame in state 4, whether or not the cell is inside its area.
				spriteCache[i][j].timer--;
			} else if (spriteCache[x][y].state == 3) {
				int i = y;
				int j = x;
				int _data_id = GameData.cellGrid.loadImage(j, i);
				int attack = spriteCache[j][i].attackIndex;

				// Starting an attack sets both the shared cooldown and the chosen attack's own
				// cooldown; updateCell counts each down by one per frame until it reaches 0.
				spriteCache[j][i].cooldown = sceneData[_data_id].attackCooldown;
				spriteCache[j][i].attackCooldowns[attack] = sceneData[_data_id].attacks[attack].cooldown;
				direction = sceneData[_data_id].attacks[attack].image;
				// The attack image is not one of the movement images, so updateCell ignores this
				// cell until advanceState turns state 8 into 6.
				GameData.cellGrid.setKind(j, i, (byte) direction);
				spriteCache[j][i].state = 8;
			}
		}
	}

	private static void setIdle(int x, int y) {
		spriteCache[x][y].state = 4;
		// 75 frames before state 4 may move the home point instead of walking back to it.
		spriteCache[x][y].timer = 75;
	}

	/**
	 * Moves a cell out of the two states that wait on their image: 5 (alerted) to 9 (choose an
	 * attack), and 8 (attacking) to 6 (wander).
	 */
	public static void advanceState(int i, int j) {
		if (spriteCache[i][j].state == 5) {
			spriteCache[i][j].state = 9;
		} else if (spriteCache[i][j].state == 8) {
			spriteCache[i][j].state = 6;
		}
	}

	/**
	 * Faces along the axis with the larger distance to the target; on a tie it uses the Y axis,
	 * and when the positions are equal it leaves the direction as it is.
	 */
	private static void faceTarget(int x, int y, int pX, int pY) {
		int sceneIndex = GameData.cellGrid.loadImage(x, y);
		int x1 = GameData.cellGrid.getPosX(x, y);
		int y1 = GameData.cellGrid.getPosY(x, y);
		int x2 = GameData.cellGrid.getPosX(pX, pY);
		int y2 = GameData.cellGrid.getPosY(pX, pY);

		if (Math.abs(x1 - x2) > Math.abs(y1 - y2)) {
			if (x1 > x2) {
				// A cell in state 2 whose retreat image is the same as its walk image faces away
				// from the target, so it backs off rather than walking toward it.
				if (sceneData[sceneIndex].retreatImage != sceneData[sceneIndex].walkImage || spriteCache[x][y].state != 2) {
					GameData.cellGrid.setState(x, y, (byte) 2);
				} else {
					GameData.cellGrid.setState(x, y, (byte) 3);
				}
			} else if (x1 < x2) {
				if (sceneData[sceneIndex].retreatImage != sceneData[sceneIndex].walkImage || spriteCache[x][y].state != 2) {
					GameData.cellGrid.setState(x, y, (byte) 3);
				} else {
					GameData.cellGrid.setState(x, y, (byte) 2);
				}
			}
		} else if (y1 > y2) {
			if (sceneData[sceneIndex].retreatImage != sceneData[sceneIndex].walkImage || spriteCache[x][y].state != 2) {
				GameData.cellGrid.setState(x, y, (byte) 1);
			} else {
				GameData.cellGrid.setState(x, y, (byte) 0);
			}
		} else if (y1 < y2) {
			if (sceneData[sceneIndex].retreatImage != sceneData[sceneIndex].walkImage || spriteCache[x][y].state != 2) {
				GameData.cellGrid.setState(x, y, (byte) 0);
			} else {
				GameData.cellGrid.setState(x, y, (byte) 1);
			}
		}
	}

	/**
	 * Returns 7 for a close pass once the timer has reached 0, 3 when the target is inside the
	 * current attack's box, 1 or 2 to move toward or away from the target, and 4 when the target
	 * is out of sight or no move applies.
	 */
	private static int nextState(int x, int y, int pX, int pY) {
		byte direction = GameData.cellGrid.getFlag(x, y);
		int sceneIndex = GameData.cellGrid.loadImage(x, y);
		int x1 = GameData.cellGrid.getPosX(x, y) + sceneData[sceneIndex].sightOffsetX;
		int y1 = GameData.cellGrid.getPosY(x, y) + sceneData[sceneIndex].sightOffsetY;
		short sight = sceneData[sceneIndex].sightWidth;
		short width = sceneData[sceneIndex].sightHeight;
		int x2 = GameData.cellGrid.getPosX(pX, pY);
		int y2 = GameData.cellGrid.getPosY(pX, pY);

		if (RandomUtil.inRect(x2, y2, x1, y1, sight, width)) {
			int curX = GameData.cellGrid.getPosX(x, y);
			int targetX = GameData.cellGrid.getPosX(pX, pY);
			int spriteWidth = GameData.cellGrid.getOffsetX2(x, y);

			// The timer set here is stored as a byte, so minTimer and maxTimer must fit in a byte.
			if (spriteCache[x][y].timer == 0 && Math.abs(curX - targetX) < spriteWidth) {
				spriteCache[x][y].timer = (byte) RandomUtil.randomBetween(sceneData[sceneIndex].minTimer, sceneData[sceneIndex].maxTimer);
				return 7;
			}
			faceTarget(x, y, pX, pY);
			if ((x2 > getLeftEdge(x, y) && x2 < getLeftEdge(x, y) + getWidth(x, y)) && (y2 > getTopEdge(x, y) && y2 < getTopEdge(x, y) + getHeight(x, y)))
				return 3;
			// direction was read before faceTarget above, so these tests use the facing from
			// before this call.
			if (direction == 3) {
				if (getLeftEdge(x, y) < x2) {
					if (spriteCache[x][y].state != 1) {
						return 1;
					}
				} else if (getLeftEdge(x, y) + getWidth(x, y) > x2) {
					if (spriteCache[x][y].state != 2) {
						return 2;
					}
				}
			} else if (direction == 2) {
				if (getLeftEdge(x, y) < x2) {
					if (spriteCache[x][y].state != 2) {
						return 2;
					}
				} else if (getLeftEdge(x, y) + getWidth(x, y) > x2) {
					if (spriteCache[x][y].state != 1) {
						return 1;
					}
				}
			} else if (direction == 0) {
				if (getTopEdge(x, y) < y2) {
					if (spriteCache[x][y].state != 1) {
						return 1;
					}
				} else if (getTopEdge(x, y) + getHeight(x, y) > y2) {
					if (spriteCache[x][y].state != 2) {
						return 2;
					}
				}
			} else if (direction == 1) {
				if (getTopEdge(x, y) > y2) {
					if (spriteCache[x][y].state != 1) {
						return 1;
					}
				} else if (getTopEdge(x, y) + getHeight(x, y) < y2) {
					if (spriteCache[x][y].state != 2) {
						return 2;
					}
				}
			}
		}
		// Also reached when the chosen move equals the current state, so a cell already in state 1
		// or 2 gets 4 rather than its own state.
		return 4;
	}

	/**
	 * The edge, width and height helpers give the current attack's box turned to the cell's
	 * facing: 2 and 3 are horizontal, 0 and 1 vertical. With no attacks each returns 0.
	 */
	private static int getLeftEdge(int x, int y) {
		if (sceneData[GameData.cellGrid.loadImage(x, y)].attackCount == 0) {
			return 0;
		}
		if (GameData.cellGrid.getFlag(x, y) == 3) {
			return GameData.cellGrid.getPosX(x, y) + sceneData[GameData.cellGrid.loadImage(x, y)].attacks[spriteCache[x][y].attackIndex].offsetX;
		} else if (GameData.cellGrid.getFlag(x, y) == 2) {
			return GameData.cellGrid.getPosX(x, y) - sceneData[GameData.cellGrid.loadImage(x, y)].attacks[spriteCache[x][y].attackIndex].offsetX - sceneData[GameData.cellGrid.loadImage(x, y)].attacks[spriteCache[x][y].attackIndex].width;
		} else if (GameData.cellGrid.getFlag(x, y) == 1 || GameData.cellGrid.getFlag(x, y) == 0) {
			return GameData.cellGrid.getPosX(x, y) - sceneData[GameData.cellGrid.loadImage(x, y)].attacks[spriteCache[x][y].attackIndex].height / 2;
		} else {
			return 0;
		}
	}

	private static int getTopEdge(int x, int y) {
		if (sceneData[GameData.cellGrid.loadImage(x, y)].attackCount == 0) {
			return 0;
		}
		if (GameData.cellGrid.getFlag(x, y) != 3 && GameData.cellGrid.getFlag(x, y) != 2) {
			if (GameData.cellGrid.getFlag(x, y) == 1) {
				return GameData.cellGrid.getPosY(x, y) - (sceneData[GameData.cellGrid.loadImage(x, y)].attacks[spriteCache[x][y].attackIndex].width / 2 + sceneData[GameData.cellGrid.loadImage(x, y)].attacks[spriteCache[x][y].attackIndex].height);
			} else if (GameData.cellGrid.getFlag(x, y) == 0) {
				return GameData.cellGrid.getPosY(x, y) + sceneData[GameData.cellGrid.loadImage(x, y)].attacks[spriteCache[x][y].attackIndex].height / 2;
			} else {
				return 0;
			}
		} else {
			return GameData.cellGrid.getPosY(x, y) + sceneData[GameData.cellGrid.loadImage(x, y)].attacks[spriteCache[x][y].attackIndex].offsetY;
		}
	}

	private static int getWidth(int x, int y) {
		if (sceneData[GameData.cellGrid.loadImage(x, y)].attackCount == 0) {
			return 0;
		}
		if (GameData.cellGrid.getFlag(x, y) == 3 || GameData.cellGrid.getFlag(x, y) == 2) {
			return sceneData[GameData.cellGrid.loadImage(x, y)].attacks[spriteCache[x][y].attackIndex].width;
		} else {
			return sceneData[GameData.cellGrid.loadImage(x, y)].attacks[spriteCache[x][y].attackIndex].height;
		}
	}

	private static int getHeight(int x, int y) {
		if (sceneData[GameData.cellGrid.loadImage(x, y)].attackCount == 0) {
			return 0;
		}
		if (GameData.cellGrid.getFlag(x, y) == 3 || GameData.cellGrid.getFlag(x, y) == 2) {
			return sceneData[GameData.cellGrid.loadImage(x, y)].attacks[spriteCache[x][y].attackIndex].height;
		} else {
			return sceneData[GameData.cellGrid.loadImage(x, y)].attacks[spriteCache[x][y].attackIndex].width;
		}
	}

	/**
	 * Roll 0 stops with the idle image, 1 walks in a random direction, 2 turns around and stands;
	 * each resets the timer. Only cells showing the idle or walk image change.
	 */
	private static void randomizeDirection(int x, int y) {
		int sceneIndex = GameData.cellGrid.loadImage(x, y);
		byte direction = GameData.cellGrid.getFlag(x, y);

		if (GameData.cellGrid.getPhase(x, y) == sceneData[sceneIndex].idleImage || GameData.cellGrid.getPhase(x, y) == sceneData[sceneIndex].walkImage) {
			int next;

			if ((next = RandomUtil.randomBetween(0, 3)) == 0) {
				GameData.cellGrid.setKind(x, y, sceneData[sceneIndex].idleImage);
			} else if (next == 1) {
				if ((next = RandomUtil.randomBetween(0, 4)) == 0) {
					GameData.cellGrid.setState(x, y, (byte) 0);
				} else if (next == 1) {
					GameData.cellGrid.setState(x, y, (byte) 1);
				} else if (next == 2) {
					GameData.cellGrid.setState(x, y, (byte) 2);
				} else if (next == 3) {
					GameData.cellGrid.setState(x, y, (byte) 3);
				}
				GameData.cellGrid.setKind(x, y, sceneData[sceneIndex].walkImage);
			} else if (next == 2) {
				if (direction == 3) {
					GameData.cellGrid.setState(x, y, (byte) 2);
				} else if (direction == 2) {
					GameData.cellGrid.setState(x, y, (byte) 3);
				} else if (direction == 1) {
					GameData.cellGrid.setState(x, y, (byte) 0);
				} else if (direction == 0) {
					GameData.cellGrid.setState(x, y, (byte) 1);
				}
				GameData.cellGrid.setKind(x, y, sceneData[sceneIndex].idleImage);
			}
			spriteCache[x][y].timer = (byte) RandomUtil.randomBetween(sceneData[sceneIndex].minTimer, sceneData[sceneIndex].maxTimer);
		}
	}

	/**
	 * True only once the timer has run out. It also turns a walking cell that has stopped moving,
	 * and turns back a cell whose next step would leave its area, shortening its timer to
	 * minTimer.
	 */
	private static boolean isStuck(int x, int y) {
		int sceneIndex = GameData.cellGrid.loadImage(x, y);
		byte direction = GameData.cellGrid.getFlag(x, y);
		int curX = GameData.cellGrid.getPosX(x, y);
		int curY = GameData.cellGrid.getPosY(x, y);
		int dirX = GameData.cellGrid.getOffsetX(x, y);
		int dirY = GameData.cellGrid.getOffsetY(x, y);
		int areaX = spriteCache[x][y].areaX;
		int areaY = spriteCache[x][y].areaY;
		int areaW = spriteCache[x][y].areaWidth;
		int areaH = spriteCache[x][y].areaHeight;

		if (spriteCache[x][y].timer <= 0) {
			return true;
		} else if (GameData.cellGrid.getPhase(x, y) == sceneData[sceneIndex].walkImage && GameData.cellGrid.getOffsetX(x, y) == 0 && GameData.cellGrid.getOffsetY(x, y) == 0) {
			// The new direction is never the current one: each roll picks one of the other three.
			byte chance = (byte) RandomUtil.randomBetween(0, 3);
			if (direction == 3) {
				if (chance == 0) {
					GameData.cellGrid.setState(x, y, (byte) 2);
				} else if (chance == 1) {
					GameData.cellGrid.setState(x, y, (byte) 1);
				} else {
					GameData.cellGrid.setState(x, y, (byte) 0);
				}
			} else if (direction == 2) {
				if (chance == 0) {
					GameData.cellGrid.setState(x, y, (byte) 3);
				} else if (chance == 1) {
					GameData.cellGrid.setState(x, y, (byte) 1);
				} else {
					GameData.cellGrid.setState(x, y, (byte) 0);
				}
			} else if (direction == 1) {
				if (chance == 0) {
					GameData.cellGrid.setState(x, y, (byte) 3);
				} else if (chance == 1) {
					GameData.cellGrid.setState(x, y, (byte) 2);
				} else {
					GameData.cellGrid.setState(x, y, (byte) 0);
				}
			} else if (direction == 0) {
				if (chance == 0) {
					GameData.cellGrid.setState(x, y, (byte) 3);
				} else if (chance == 1) {
					GameData.cellGrid.setState(x, y, (byte) 1);
				} else {
					GameData.cellGrid.setState(x, y, (byte) 2);
				}
			}
		} else if (!RandomUtil.inRange(curX + dirX, areaX, areaX + areaW) || !RandomUtil.inRange(curY + dirY, areaY, areaY + areaH)) {
			if (dirX > 0 && curX + dirX > areaX + areaW) {
				GameData.cellGrid.setState(x, y, (byte) 2);
				spriteCache[x][y].timer = sceneData[sceneIndex].minTimer;
			} else if (dirX < 0 && curX + dirX < areaX) {
				GameData.cellGrid.setState(x, y, (byte) 3);
				spriteCache[x][y].timer = sceneData[sceneIndex].minTimer;
			}
			if (dirY > 0 && curY + dirY > areaY + areaH) {
				GameData.cellGrid.setState(x, y, (byte) 1);
				spriteCache[x][y].timer = sceneData[sceneIndex].minTimer;
			} else if (dirY < 0 && curY + dirY < areaY) {
				GameData.cellGrid.setState(x, y, (byte) 0);
				spriteCache[x][y].timer = sceneData[sceneIndex].minTimer;
			}
		}
		// Counts down on every call that does not return true, so the timer reaches 0 and ends the
		// walk on a later frame.
		spriteCache[x][y].timer--;
		return false;
	}
}
