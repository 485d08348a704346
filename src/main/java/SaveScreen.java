/*
 * Runs a menu scene whose entries start the game, resume from the save record, toggle sound, show
 * help or about text, or quit. onEvent(1) loads the images and the save record, and picks the
 * first entry. paintScene reads keys and draws for the current state, and confirm acts on the
 * chosen entry. setState clears pending keys on every change.
 */
import javax.microedition.lcdui.Graphics;

public final class SaveScreen extends Scene
{
	byte slot;
	private byte cursorRow;
	private byte subState;
	byte[] saveData;
	private byte confirmAnim;

	public SaveScreen(GameCanvas canvas) {
		super(canvas);

		slot = 0;
		subState = 0;
		cursorRow = 0;
		confirmAnim = 0;
		saveData = null;
	}

	public final void onEvent(byte eventId) {
		switch (eventId) {
			case 1: {
				game.menuImage = Game.loadFrames("menu.png", 30);
				game.arrowImage = Game.loadImage("door.png");
				Game.items.selectFrame = Game.loadImage("panelselect.png");

				// The cursor starts on entry 1 when a save record exists, and on entry 0
				// otherwise.
				saveData = Game.readRecord(true, null, "save");

				if (saveData == null) {
					slot = 0;
				} else {
					slot = 1;
				}

				subState = 0;
				cursorRow = 0;

				// The wrapped text is built once, at width 131, and reused on later visits.
				if (game.helpText == null) {
					game.helpText = Game.wrapText(Game.getText(17), 131, game.font, true);
				}

				if (game.aboutText == null) {
					game.aboutText = Game.wrapText(game.aboutString, 131, game.font, true);
				}

				break;
			}

			default: {
				break;
			}
		}
	}

	private void confirm() {
		switch (slot) {
			// Entry 0 rewrites the save record, then resets the level and enters the game scene on
			// map 54. Entry 1 enters on map 53 from the existing record, and does nothing when
			// there is none.
			case 0: {
				game.stopMusic();
				Game.saveData(true, null, "save");
				GameCanvas.resetLevel();
				Player.restore(Game.player);
				game.textScroll = 0;
				Game.mapId = 54;
				game.changeScene(game.gameScene, (byte)1, (byte)-1);
				return;
			}

			case 1: {
				if (saveData != null) {
					game.stopMusic();
					GameCanvas.resetLevel();
					Player.restore(Game.player);
					Game.mapId = 53;
					clearKeys();
					game.changeScene(game.gameScene, (byte)1, (byte)-1);
					return;
				}
				break;
			}

			// Entries 2 to 4 open states 3 to 5 (sound, help, about); entry 5 stores settings and
			// ends the MIDlet.
			case 2: {
				setState((byte)3);
				return;
			}

			case 3: {
				setState((byte)4);
				return;
			}

			case 4: {
				setState((byte)5);
				return;
			}

			case 5: {
				game.saveSettings();
				game.midlet.notifyDestroyed();
				return;
			}

			default: {
				break;
			}
		}
	}

	/**
	 * Coming back while in the menu state shows the press-fire screen, state 7, first.
	 */
	public final void onEnter() {
		if (state ==  1) {
			setState((byte)7);
		}
	}

	public final void onLeave(byte eventId) {
		switch (eventId) {
			case -1: {
				game.menuImage = null;
				game.arrowImage = null;
				Game.items.selectFrame = null;
				break;
			}

			default : {
				break;
			}
		}

		System.gc();
	}

	public final void setState(byte newState) {
		state = newState;
		clearKeys();
		switch (newState) {
			// State 4 falls through into 5, so both reset the text scroll.
			case 4: {
			}

			case 5: {
				game.textScroll = 0;

			}

			default: {
				return;
			}
		}

	}

	public final void paintScene(Graphics g) {
		int x;
		switch (state) {
			case 1: {
				if (game.keyPressed != 0) {
					switch (subState) {
						case 0:
							if (pollKey(GameCanvas.keyFire)) {
								// Entry 0 asks for confirmation first (subState 1); entry 1
								// without a save shows a notice (subState 2).
								if (slot == 0) {
									subState = 1;
								} else if (slot == 1) {
									if (saveData == null) {
										subState = 2;
									} else {
										confirm();
									}
								} else {
									confirm();
								}
							} else if (pollKey(GameCanvas.keyUp)) {
								if (slot > 0) {
									// Game.slotScroll is the first of four visible entries and
									// moves only when the cursor would leave that window. For
									// example, with scroll 0 and the cursor on row 3, the next
									// down key raises the scroll to 1, at most saveSlots[0].length
									// - 4.
									if (slot - Game.slotScroll == 0 && Game.slotScroll > 0) {
										Game.slotScroll--;
									}

									slot--;
								}
							} else if (pollKey(GameCanvas.keyDown)) {
								if (slot < Game.saveSlots[0].length - 1) {
									if (slot - Game.slotScroll == 3 && Game.slotScroll < Game.saveSlots[0].length - 4) {
										Game.slotScroll++;
									}

									slot++;
								}
							}
							break;

						case 1:
							// Up selects confirm (cursorRow 1) and down selects cancel. Fire runs
							// confirm only when cursorRow is 1, and cancel or back returns to the
							// list.
							if (pollKeyAndClear(GameCanvas.keyUp)) {
								confirmAnim = 0;
								cursorRow = 1;
							} else if (pollKeyAndClear(GameCanvas.keyDown)) {
								confirmAnim = 0;
								cursorRow = 0;
							} else if (pollKeyAndClear(GameCanvas.keyFire)) {
								confirmAnim = 0;
								if (cursorRow == 0) {
									subState = 0;
								} else {
									confirm();
								}
							} else if (pollKeyAndClear(GameCanvas.keyBack)) {
								cursorRow = 0;
								confirmAnim = 0;
								subState = 0;
							}
							break;

						case 2:
							if (game.keyPressed != 0)
									subState = 0;
							break;
					}
					clearKeys();
				}
				game.menuImage.draw(g, 88, 0, 17);

				for (int i = 0; i < 4; i++)
				{
					int[] colors = new int[2];
					colors[0] = 0;
					colors[1] = 16711680;
					if (slot - Game.slotScroll == i)
					{
						colors[0] = 16774510;
						colors[1] = 16711680;
					}
					// Each entry owns four consecutive slotLabels strings, drawn as a column.
					int j = (i + Game.slotScroll) * 4;
					Game.drawOutlinedText(g, game.slotLabels[j], 42 + i * 26 + 7, 125, 17, colors[0], colors[1]);
					Game.drawOutlinedText(g, game.slotLabels[j + 1], 42 + i * 26 + 7, 145, 17, colors[0], colors[1]);
					Game.drawOutlinedText(g, game.slotLabels[j + 2], 42 + i * 26 + 7, 165, 17, colors[0], colors[1]);
					Game.drawOutlinedText(g, game.slotLabels[j + 3], 42 + i * 26 + 7, 185, 17, colors[0], colors[1]);
				}

				// frameCount % 7 is folded into a bounce from 0 to 3 and back (5 becomes 1), which
				// nudges the scroll arrows sideways.
				x = Game.frameCount % 7;
				if (x > 3) {
					x = 6 - x;
				}

				if (Game.slotScroll > 0) {
					game.arrowImage.drawRegion(g, x, 150, 0, 0, 38, 22, 2);
				}

				if (Game.slotScroll < 2) {
					game.arrowImage.draw(g, x + 135, 150, 20);
				}

				if (subState == 1)
				{
					WindowFrame.drawFrame(g, 28, 80, 120, 60);
					g.setColor(16777215);
					g.drawString("清空存档？", 88, 95, 17);
					x = 51;
					if (cursorRow == 0) {
						x = 126;
					}

					game.softKeyImages[0].draw(g, 51, 120, 3);
					game.softKeyImages[1].draw(g, 126, 120, 3);
					Game.items.selectFrame.drawRegion(g, x - 12, 110, 0, 0, 24, 24, confirmAnim);
					if (confirmAnim < 3) {
						confirmAnim++;
					}
				}
				else if (subState == 2)
				{
					WindowFrame.drawFrame(g, 28, 80, 120, 60);
					g.setColor(16777215);
					g.drawString("无存档", 88, 95, 17);
				}
				break;
			}

			case 3: {
				game.drawBackground(g);
				game.softKeyImages[1].draw(g, 170, 218, 40);
				if (pollKey(GameCanvas.keyBack)) {
					setState((byte)1);
					break;
				}
				// The chosen option is drawn white and the other grey.
				if (pollKey(GameCanvas.keyUp)) {
					Game.soundEnabled = true;
				} else if (pollKey(GameCanvas.keyDown)) {
					Game.soundEnabled = false;
				}

				clearKeys();
				g.setColor(16776960);
				g.drawString(Game.getText(18), 88, 70, 17);
				g.setColor(Game.soundEnabled ? 16777215 : 8947848);
				g.drawString(Game.getText(19), 68, 130, 17);
				g.setColor(Game.soundEnabled ? 8947848 : 16777215);
				g.drawString(Game.getText(20), 108, 130, 17);
				break;
			}

			case 4: {
			}

			case 5: {
				game.drawBackground(g);
				String[] lines;
				// Help and about share this drawing and differ only in title and lines.
				if (state == 5) {
					lines = game.aboutText;
					Game.drawOutlinedText(g, Game.getText(4), 88, 5, 17, 16776960, 16711680);
				} else {
					lines = game.helpText;
					Game.drawOutlinedText(g, Game.getText(3), 88, 5, 17, 16776960, 16711680);
				}

				game.drawScrollText(g, lines, 40, 150, GameCanvas.scrollStep);
				g.setClip(0, 0, 176, 220);
				game.softKeyImages[1].draw(g, 170, 218, 40);
				if (pollKey(GameCanvas.keyBack)) {
					setState((byte)1);
				}

				break;
			}

			case 7: {
				GameCanvas.fillScreen(g, 0, null);
				Game.drawOutlinedText(g, "按确定继续", 88, 110, 17, 16777215, 144872);
				if (pollKeyAndClear(GameCanvas.keyFire)) {
					setState((byte)1);
				}
				break;
			}

			default: {
				break;
			}
		}
	}
}
