/*
 * Runs the screen flow as a state machine: a load step, a title screen that loads seven item
 * images one per update, the running level, a result screen and a four-letter name picker. onKey
 * and setPendingCommand only store an event and call notifyAll on GameHost.lock; update applies it
 * first on its next call, then advances the current state. paint draws the current state inside a
 * bordered, margin-inset area, and updateCommands keeps the soft keys in step with each state
 * change. After reset, resume must run before update or input have any effect.
 */
package app.screen;

import text.TextUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Manages the title, result and name entry screens and drives the running game.
 * 
 */
public class GameScreen {
	private static final byte STATE_LOAD = 0;
	private static final byte STATE_TITLE_LOADING = 1;
	private static final byte STATE_TITLE = 2;
	private static final byte STATE_PLAYING = 3;
	private static final byte STATE_STATS = 4;
	private static final byte STATE_NAME_ENTRY = 7;

	public final GameHost host;
	/**
	 * Set by showStats when it unlocks a level; drawStats reads it.
	 */
	public boolean secondLevelNotice;
	public boolean thirdLevelNotice;
	public final int marginLeft = 2;
	public final int marginTop = 2;
	public final int areaWidth;
	public final int areaHeight;
	/**
	 * Counts active updates since startLevel; drawMenu also uses it to pace its animation.
	 */
	private int frame;
	private int timer;
	public final ImageCache itemList;
	private final GameScreen2 game;
	public byte state;
	private int pendingAction;
	private Command pendingCommand;
	/**
	 * False after reset until resume; while false, update and the key handlers return early and
	 * setPendingCommand drops commands.
	 */
	private boolean active;
	/**
	 * Counts title loading steps from 0 to 7; paint also shows it as the filled part of the
	 * progress bar.
	 */
	private int stepIndex;
	private int[] letterIndices = new int[4];
	private int cursor;
	private final int labelWidth;
	private final int letterStartX;
	private int spriteIndex;

	public GameScreen(GameHost host) {
		this.host = host;
		areaWidth = 132 - 2 * marginLeft;
		// The status bar height and both the top and bottom margins come off the 176-pixel screen
		// height.
		areaHeight = 176 - host.canvas.getStatusBarHeight() - marginTop * 2;
		itemList = new ImageCache(host);
		game = new GameScreen2(this);
		int maxWidth = 0;
		Font font = Fonts.boldFont;
		for (int i = 0; i < ResourceManager.letters.length; i++) {
			if (font.stringWidth(ResourceManager.letters[i]) > maxWidth) {
				maxWidth = font.stringWidth(ResourceManager.letters[i]);
			}
		}
		labelWidth = maxWidth;
		// Four boxes at a stride of labelWidth + 10 span about 4 * labelWidth + 30, centred in the
		// area; with labelWidth 10 the first box starts at (128 - 40 - 30) / 2 = 29.
		letterStartX = (areaWidth - labelWidth * 4 - 30) / 2;
		System.out.println("gameAreaLeftX: " + marginLeft + " gameAreaTopY: " + marginTop + " gameAreaWidth: " + areaWidth + " gameAreaHeight: "
				+ areaHeight);
	}

	public final int getFrame() {
		return frame;
	}

	public final void update(int delta) {
		// Pending commands are applied before the active check, so they run even on an inactive
		// screen.
		handlePendingCommand();
		if (!active) {
			return;
		}
		timer += delta;
		switch (state) {
		case STATE_LOAD:
			stepIndex = 0;
			state = STATE_TITLE_LOADING;
			clearStateCommands();
			break;
		case STATE_TITLE_LOADING:
			// One item image per update keeps each call short; the seven steps match the total
			// given to the progress bar in paint.
			if (stepIndex < 7) {
				itemList.load(stepIndex);
				stepIndex++;
			} else {
				host.resources.unloadResources();
				game.loadImages(itemList);
				// A paused game goes straight back to PLAYING instead of the title, since reset
				// keeps a paused game alive.
				if (!host.isPaused()) {
					state = STATE_TITLE;
				} else {
					state = STATE_PLAYING;
				}
				updateCommands();
			}
			break;
		case STATE_PLAYING:
			if (!host.isPaused()) {
				game.update(timer, frame);
			}
			break;
		}
		frame++;
	}

	/**
	 * Handles at most one event per call: a pending command, or else a pending direction during
	 * name entry. Back and Save return before updateCommands and before pendingCommand is cleared.
	 */
	private final void handlePendingCommand() {
		if (pendingCommand != null) {
			if (pendingCommand == host.okCommand) {
				startLevel();
				state = STATE_PLAYING;
			} else if (pendingCommand == host.pauseCommand) {
				host.pause();
			} else if (pendingCommand == host.resumeCommand) {
				host.resume();
			} else if (pendingCommand == host.cmdBack) {
				host.showMenu();
				return;
			} else if (pendingCommand == host.cmdEnterName) {
				loadNameLetters();
				state = STATE_NAME_ENTRY;
			} else if (pendingCommand == host.cmdContinue) {
				state = STATE_TITLE;
			} else if (pendingCommand == host.cmdSave && state == STATE_NAME_ENTRY) {
				SettingsStore.addScore(buildName(), game.score);
				host.showResults();
				return;
			}
			updateCommands();
			pendingCommand = null;
			return;
		}
		if (pendingAction != 0 && state == STATE_NAME_ENTRY) {
			switch (pendingAction) {
			// UP steps back through the letters, wrapping index 0 to the last one; DOWN steps
			// forward, wrapping the last back to 0. LEFT and RIGHT wrap the cursor the same way
			// over the four slots.
			case Canvas.UP:
				if (letterIndices[cursor] == 0) {
					letterIndices[cursor] = ResourceManager.letters.length - 1;
				} else {
					letterIndices[cursor]--;
				}
				break;
			case Canvas.DOWN:
				letterIndices[cursor] = (letterIndices[cursor] + 1) % ResourceManager.letters.length;
				break;
			case Canvas.LEFT:
				if (cursor == 0) {
					cursor = letterIndices.length - 1;
				} else {
					cursor--;
				}
				break;
			case Canvas.RIGHT:
				cursor = (cursor + 1) % letterIndices.length;
				break;
			}
			pendingAction = 0;
		}
	}

	/**
	 * Joins the four selected letters; indices {0, 0, 1, 2} give letters[0] + letters[0] +
	 * letters[1] + letters[2].
	 */
	private String buildName() {
		StringBuffer name = new StringBuffer(4);
		for (int i = 0; i < letterIndices.length; i++) {
			name.append(ResourceManager.letters[letterIndices[i]]);
		}
		return name.toString();
	}

	/**
	 * Letters not found in ResourceManager.letters keep their previous index. A stored name longer
	 * than four characters would overrun letterIndices.
	 */
	private void loadNameLetters() {
		StringBuffer name = new StringBuffer(4);
		// With no saved name all four indices start at 0; a saved name shorter than four leaves
		// the remaining slots at their previous values.
		if (SettingsStore.playerName.length() > 0) {
			name.append(SettingsStore.playerName);
		} else {
			name.append(ResourceManager.letters[0]).append(ResourceManager.letters[0]).append(ResourceManager.letters[0]).append(ResourceManager.letters[0]);
		}
		for (int i = 0; i < name.length(); i++) {
			char letter = name.charAt(i);
			for (int k = 0; k < ResourceManager.letters.length; k++) {
				// Only the first character of each letter string is compared; if several match,
				// the last index wins.
				if (ResourceManager.letters[k].charAt(0) == letter) {
					letterIndices[i] = k;
				}
			}
		}
	}

	private final void drawLetterPicker(Graphics graphics) {
		Font font = Fonts.boldFont;
		graphics.setFont(font);
		graphics.setColor(0);
		String prompt = host.resources.getString(27);
		int topY = 1;
		String[] promptLines = TextUtils.wrap(prompt, font, areaWidth);
		int y = drawLines(promptLines, topY, font, graphics);
		int boxHeight = font.getHeight() + 4;
		int boxX = letterStartX;
		// Centres the boxes in the space below the prompt: with areaHeight 156, y 30 and boxHeight
		// 20, boxY is 30 + 53 = 83.
		int boxY = y + (areaHeight - y - boxHeight) / 2;
		for (int i = 0; i < letterIndices.length; i++) {
			int letterWidth = font.stringWidth(ResourceManager.letters[letterIndices[i]]);
			// The box under the cursor gets a different outline colour; the colour is set back to
			// 0 before each letter is drawn.
			if (i == cursor) {
				graphics.setColor(16777215);
			} else {
				graphics.setColor(0);
			}
			graphics.drawRect(boxX, boxY, labelWidth + 3, boxHeight);
			graphics.setColor(0);
			graphics.drawString(ResourceManager.letters[letterIndices[i]], boxX + 3 + (labelWidth - letterWidth) / 2, boxY + 3, 20);
			boxX += labelWidth + 10;
		}
	}

	private final void drawStats(Graphics graphics) {
		Font font = Fonts.boldFont;
		graphics.setFont(font);
		graphics.setColor(0);
		String heading = host.resources.getString(30);
		int topY = 1;
		String[] headingLines = TextUtils.wrap(heading, font, areaWidth);
		int y = drawLines(headingLines, topY, font, graphics);
		Font smallFont = Fonts.smallFont;
		graphics.setFont(smallFont);
		String[] scoreLines = TextUtils.wrap(host.resources.getString(31) + " " + game.score, smallFont, areaWidth);
		y = drawLines(scoreLines, y, smallFont, graphics);
		// The notice shows only in the same session that showStats unlocked the level. drawMenu
		// clears both flags.
		if (SettingsStore.lockedLevels == 1 && secondLevelNotice || SettingsStore.lockedLevels == 0 && thirdLevelNotice) {
			String[] notice = TextUtils.wrap(host.resources.getString(38), smallFont, areaWidth);
			y = drawLines(notice, y, smallFont, graphics);
		}
		y++;
		if (SettingsStore.isHighScore(game.score)) {
			String[] nameLines = TextUtils.wrap(host.resources.getString(28), smallFont, areaWidth);
			drawLines(nameLines, y, smallFont, graphics);
		} else {
			String[] keyLines = TextUtils.wrap(host.resources.getString(32), smallFont, areaWidth);
			drawLines(keyLines, y, smallFont, graphics);
		}
	}

	/**
	 * Centres each line across the area and returns the y below the last line; two lines of height
	 * 14 starting at y 1 return 29.
	 */
	private int drawLines(String[] lines, int y, Font font, Graphics graphics) {
		for (int i = 0; i < lines.length; i++) {
			int width = font.stringWidth(lines[i]);
			int x = (areaWidth - width) / 2;
			graphics.drawString(lines[i], x, y, 20);
			y += font.getHeight();
		}
		return y;
	}

	private final void drawMenu(Graphics graphics) {
		secondLevelNotice = false;
		thirdLevelNotice = false;
		Font font = Fonts.boldFont;
		graphics.setFont(font);
		graphics.setColor(0);
		String title = itemList.labels[itemList.getIndex()];
		int width = font.stringWidth(title);
		int x = (areaWidth - width) / 2;
		graphics.drawString(title, x, 1, 20);
		// Places the prompt near the bottom: with font height 14 and areaHeight 156, topY is 156 -
		// 7 - 1 - 14 = 134 and the prompt starts at 129.
		int topY = areaHeight - font.getHeight() / 2 - 1 - font.getHeight();
		if (state == STATE_TITLE) {
			String[] prompt = TextUtils.wrap(host.resources.getString(29), font, areaWidth);
			drawLines(prompt, topY - 5, font, graphics);
		}
		graphics.drawImage(host.sprites[14], 33, 68, 20);
		graphics.drawImage(host.sprites[spriteIndex], 91, 60, 40);
		// Advances on each paint made while frame is a multiple of 5; past 12 it wraps to 9, so
		// sprites 9 to 12 repeat.
		if (frame % 5 == 0) {
			spriteIndex++;
		}
		if (spriteIndex > 12) {
			spriteIndex = 9;
		}
	}

	/**
	 * Left key: Continue on the result screen after a high score, nothing during name entry, Back
	 * otherwise. Right key: whatever commandForState returns.
	 */
	private final void updateCommands() {
		clearCommands();
		if (state == STATE_STATS && SettingsStore.isHighScore(game.score)) {
			host.canvas.addCommand(host.cmdContinue);
		} else if (state != STATE_NAME_ENTRY) {
			host.canvas.addCommand(host.cmdBack);
		}
		Command command = commandForState();
		if (command != null) {
			host.canvas.addCommand(command);
		}
	}

	/**
	 * Also used by onKey, so FIRE, or any key on the title, acts as the right soft key. Returns
	 * null in both loading states.
	 */
	private final Command commandForState() {
		Command command = null;
		switch (state) {
		case STATE_PLAYING:
			if (!host.isPaused()) {
				command = host.pauseCommand;
			} else {
				command = host.resumeCommand;
			}
			break;
		case STATE_STATS:
			if (SettingsStore.isHighScore(game.score)) {
				command = host.cmdEnterName;
			} else {
				command = host.okCommand;
			}
			break;
		case STATE_TITLE:
			command = host.okCommand;
			break;
		case STATE_NAME_ENTRY:
			command = host.cmdSave;
			break;
		}
		return command;
	}

	protected final void clearCommands() {
		clearStateCommands();
		host.canvas.removeCommand(host.cmdBack);
		host.canvas.removeCommand(host.cmdContinue);
	}

	private final void clearStateCommands() {
		host.canvas.removeCommand(host.pauseCommand);
		host.canvas.removeCommand(host.resumeCommand);
		host.canvas.removeCommand(host.okCommand);
		host.canvas.removeCommand(host.cmdEnterName);
		host.canvas.removeCommand(host.cmdSave);
	}

	/**
	 * Runs on the event thread: during play, keys go straight to the game unless it is paused;
	 * otherwise they are stored for update to apply.
	 */
	public final void onKey(int keyCode) {
		if (!active) {
			return;
		}
		int gameAction = host.canvas.getGameAction(keyCode);
		if (state == STATE_PLAYING) {
			if (!host.isPaused()) {
				game.onKeyPressed(keyCode, gameAction);
			}
		} else if (state == STATE_TITLE || gameAction == Canvas.FIRE) {
			setPendingCommand(commandForState());
		} else if (state == STATE_NAME_ENTRY) {
			// Stores the picker's direction for handlePendingCommand.
			pendingAction = gameAction;
			synchronized (GameHost.lock) {
				GameHost.lock.notifyAll();
			}
		}
	}

	public final void onKeyReleased(int keyCode) {
		if (active && !host.isPaused() && state == STATE_PLAYING) {
			game.onKeyReleased(keyCode, host.canvas.getGameAction(keyCode));
		}
	}

	public final void setPendingCommand(Command command) {
		if (active) {
			pendingCommand = command;
			synchronized (GameHost.lock) {
				GameHost.lock.notifyAll();
			}
		}
	}

	public final void onShow() {
		if (!isLevelFinished()) {
			updateCommands();
		}
	}

	/**
	 * Hiding the canvas mid-level calls host.pause and drops the soft keys.
	 */
	public final void onHide() {
		if (!isLevelFinished()) {
			host.pause();
			clearCommands();
		}
	}

	public final void paint(Graphics graphics) {
		graphics.translate(marginLeft, marginTop);
		graphics.setClip(0, 0, areaWidth, areaHeight);
		if (state != STATE_PLAYING) {
			int background = 12172373;
			graphics.setColor(background);
			graphics.fillRect(0, 0, areaWidth, areaHeight);
		}
		switch (state) {
		case STATE_TITLE_LOADING:
		case STATE_LOAD:
			drawMenu(graphics);
			host.drawProgressBar(28 - marginLeft, 120, 78, stepIndex, 7, graphics);
			break;
		case STATE_TITLE:
			drawMenu(graphics);
			break;
		case STATE_PLAYING:
			game.render(graphics);
			break;
		case STATE_STATS:
			drawStats(graphics);
			break;
		case STATE_NAME_ENTRY:
			drawLetterPicker(graphics);
			break;
		}
		// Undoes the translation and restores the full-screen clip before drawing the border; a
		// drawRect width of areaWidth - 1 covers exactly areaWidth pixels.
		graphics.translate(-marginLeft, -marginTop);
		graphics.setClip(0, 0, 132, 176);
		int borderColor = 16760576;
		graphics.setColor(borderColor);
		graphics.drawRect(marginLeft, marginTop, areaWidth - 1, areaHeight - 1);
	}

	public final void onItemChanged(int selectedIndex) {
		itemList.setIndex(selectedIndex);
	}

	/**
	 * A score of 1000 or more on item 0 with two levels locked unlocks the second. On item 1 with
	 * one locked it unlocks the third. Both can't happen in one call, since each needs a different
	 * selected item.
	 */
	public final void showStats() {
		state = STATE_STATS;
		updateCommands();
		if (game.score >= 1000) {
			if (SettingsStore.lockedLevels == 2 && host.screen.itemList.getIndex() == 0) {
				SettingsStore.lockedLevels = 1;
				SettingsStore.secondLevelUnlocked = true;
				secondLevelNotice = true;
			}
			if (SettingsStore.lockedLevels == 1 && host.screen.itemList.getIndex() == 1) {
				SettingsStore.lockedLevels = 0;
				SettingsStore.thirdLevelUnlocked = true;
				thirdLevelNotice = true;
			}
		}
	}

	/**
	 * Returns to an inactive LOAD state, drops queued input and commands, and clears the item
	 * images.
	 */
	public final void reset() {
		active = false;
		state = STATE_LOAD;
		pendingCommand = null;
		pendingAction = 0;
		clearCommands();
		itemList.clear();
		game.release();
		stepIndex = 0;
		spriteIndex = 10;
		synchronized (GameHost.lock) {
			GameHost.lock.notifyAll();
		}
		// A paused game is kept so the next load sends it back to PLAYING; otherwise it is
		// finished.
		if (host != null && !host.isPaused()) {
			finishGame();
		}
	}

	public final void finishGame() {
		game.finish();
	}

	private void startLevel() {
		game.reset();
		frame = 0;
		timer = 0;
		game.initLevel(itemList);
	}

	public final void resume() {
		updateCommands();
		active = true;
	}

	public final boolean isLevelFinished() {
		return game.isFinished();
	}
}
