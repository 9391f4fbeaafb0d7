/*
 * Runs a menu panel as a state machine on mode: 0 means not yet built, 1 is a main menu of six
 * pages switched with left and right, 2 is a level list and 3 is a locked-level notice. onKey and
 * onCommand only store the event and wake waiters on GameHost.lock. update applies the event
 * through processInput, builds the menu when mode is 0 and steps the arrow animation. paint draws
 * a title box with arrows above a bordered body chosen by mode and page. reset drops the state and
 * deactivates the panel; restart sets mode 0 so the next update rebuilds it.
 */
package app.screen;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import text.TextUtils;

public class InfoPanel {
    /**
     * Counts update calls; tick++ == 3 fires on every fourth call outside mode 0, and tick then
     * returns to 0.
     */
    private int tick = 0;
    private boolean descending = false;

    private final GameHost owner;
    private Image iconImage;
    /**
     * Arrow frame, swung by update as 0, 1, 2, 1, 0, 1 and so on, so it stays within 0..2.
     */
    private int phase;
    private final int panelWidth;
    private final int innerWidth;
    public byte mode;
    /**
     * Page index: 0..5 in mode 1; setMode(2, 0) and setMode(3, 0) leave it at 0 in the other
     * modes.
     */
    private int selected;
    /**
     * Highlighted row in items, kept between 0 and items.size() - 1 by processInput and reset to 0
     * on every select.
     */
    private int focus;
    /**
     * Pixels scrolled by paintLines; reset when pages 3 to 5 are selected and when mode 3 opens at
     * 0.
     */
    private int scrollOffset;
    /**
     * One String[] per title for the current mode, from buildPageTitles; its size bounds left and
     * right paging.
     */
    private Vector pages;
    /**
     * Rows of the body list, each a one- or two-element String[] drawn as label and value; null
     * when the page has no list.
     */
    private Vector items;
    private String[] helpLines;
    private String[] aboutLines;
    public String[] scoreLines;
    private String[] lockedLines;
    private final String[] menuLabels;
    private final String[] levelsLabels;
    private final String[] lockedLabels;
    /**
     * 0 and null mean no event is pending; each event is consumed once by processInput and then
     * cleared.
     */
    private int pendingKey;
    private Command pendingCommand;
    /**
     * False until update has built the menu; while false, keys and commands are dropped and paint
     * shows string 36.
     */
    private boolean active;

    public InfoPanel(GameHost owner) {
        this.owner = owner;
        mode = 0;
        panelWidth = 128;
        // Wrap width for help, about, locked and score text: 126 pixels, two less than the panel.
        innerWidth = panelWidth - 2;
        helpLines = TextUtils.wrap(owner.resources.getHelpText(), Fonts.smallFont, innerWidth);
        aboutLines = TextUtils.wrap(owner.resources.getString(25), Fonts.smallFont, innerWidth);
        menuLabels =
                new String[]{
                    owner.resources.getString(0),
                    owner.resources.getString(1),
                    owner.resources.getString(2),
                    owner.resources.getString(3),
                    owner.resources.getString(4),
                    owner.resources.getString(5)};
        levelsLabels = new String[]{owner.resources.getString(6)};
        lockedLabels = new String[]{owner.resources.getString(39)};
        lockedLines = TextUtils.wrap(owner.resources.getString(40), Fonts.smallFont, innerWidth);
    }

    /**
     * On a finished level, page 0 is redirected to page 1 in mode 1. Rebuilding items, zeroing
     * focus and re-registering soft-key commands follow every page change, since all three depend
     * on mode and selected.
     */
    public final void select(int i) {
        if (mode == 1 && owner.screen.isLevelFinished() && i == 0) {
            selected = 1;
        } else {
            selected = i;
        }

        if (selected >= 3 && selected <= 5) {
            scrollOffset = 0;
        }

        if (mode == 3 && i == 0) {
            scrollOffset = 0;
        }

        items = buildItemLabels();
        focus = 0;
        registerCommands();
    }

    /**
     * Returns null for any mode other than 1 to 3; mode 1 yields six titles, and modes 2 and 3 one
     * each.
     */
    private final Vector buildPageTitles() {
        String[] labels = null;
        if (mode == 1) {
            labels = menuLabels;
        } else if (mode == 2) {
            labels = levelsLabels;
        } else if (mode == 3) {
            labels = lockedLabels;
        }

        Vector pages = null;
        if (labels != null) {
            pages = new Vector(labels.length);
            for (int i = 0; i < labels.length; ++i) {
                pages.addElement(TextUtils.splitLines(labels[i]));
            }
        }
        return pages;
    }

    /**
     * Only the options page of mode 1 (selected 2) and the level list of mode 2 produce rows;
     * everywhere else items is null, which makes processInput skip up and down.
     */
    private final Vector buildItemLabels() {
        String[] labels = null;
        if (mode == 1) {
            if (selected == 2) {
                Vector labelsAlt = new Vector(4);
                String s;
                // Collects option rows until getMenuText returns null. Sound and vibration rows
                // are omitted when unsupported, so the list has 2 to 4 entries. A missing
                // sound row also hides the vibration row.
                for (int i = 0; (s = getMenuText(i)) != null; ++i) {
                    labelsAlt.addElement(s);
                }
                labels = new String[labelsAlt.size()];
                labelsAlt.copyInto(labels);
            }
        } else if (mode == 2) {
            labels = new String[owner.screen.itemList.labels.length];
            for (int i = 0; i < labels.length; ++i) {
                labels[i] = owner.screen.itemList.labels[i];
            }
        }

        Vector items = null;
        if (labels != null) {
            items = new Vector(labels.length);
            for (int i = 0; i < labels.length; ++i) {
                items.addElement(TextUtils.splitLines(labels[i]));
            }
        }
        return items;
    }

    /**
     * Builds option row 0..3 as its label, a newline and its value: the difficulty value is string
     * 10 + difficulty, and each flag uses string 13 when true and 14 when false. Returns null for
     * an unsupported device feature or any id above 3.
     */
    private final String getMenuText(int id) {
        String label = null;
        switch (id) {
            case 0:
                label = owner.resources.getString(7) + '\n' + owner.resources.getString(10 + SettingsStore.difficulty);
                break;
            case 1:
                label = owner.resources.getString(37) + '\n' + (SettingsStore.musicOn ? owner.resources.getString(13) : owner.resources.getString(14));
                break;
            case 2:
                if (owner.sound.canPlaySounds()) {
                    label = owner.resources.getString(8) + '\n' + (SettingsStore.sfxOn ? owner.resources.getString(13) : owner.resources.getString(14));
                }
                break;
            case 3:
                if (owner.sound.canVibrate()) {
                    label = owner.resources.getString(9) + '\n' + (SettingsStore.vibrationOn ? owner.resources.getString(13) : owner.resources.getString(14));
                }
                break;
        }
        return label;
    }

    /**
     * Called with focus as id; rows stop at the first missing one, so row position and id agree.
     * Changes the setting for that row and returns its refreshed text.
     */
    private final String applyOption(int id) {
        switch (id) {
            case 0:
                // Cycles the difficulty 0 → 1 → 2 → 0. The label reads resource string
                // 10 + difficulty, so difficulty must stay within 0..2.
                SettingsStore.difficulty = (SettingsStore.difficulty + 1) % 3;
                break;
            case 1:
                // Music is started or stopped at once to match the new flag; the other flags only
                // change the stored value.
                SettingsStore.musicOn = !SettingsStore.musicOn;
                if (SettingsStore.musicOn) {
					owner.sound.startMusic();
                } else {
					owner.sound.stopMusic();
				}
                break;
            case 2:
                SettingsStore.sfxOn = !SettingsStore.sfxOn;
                break;
            case 3:
                SettingsStore.vibrationOn = !SettingsStore.vibrationOn;
                break;
        }

        return getMenuText(id);
    }

    /**
     * mode is stored first because select, buildItemLabels and registerCommands all branch on it.
     */
    private final void setMode(int mode, int selected) {
        this.mode = (byte) mode;
        select(selected);
        pages = buildPageTitles();
    }

    public final void update() {
        // Input is applied first, then either the one-time setup for mode 0 or the animation step.
        processInput();
        if (mode == 0) {
            iconImage = owner.resources.getSpImage();
            // Keeps selected, which reset sets to 0; setMode also builds pages, which the left and
            // right paging in processInput needs.
            setMode(1, selected);
            // Set only after pages and items exist, since onKey and onCommand drop events until
            // then.
            active = true;
        } else if (tick++ == 3) {
            // swing the arrow animation phase back and forth between 0 and 2
            if (phase == 2) {
                descending = true;
            }
            if (phase == 0) {
                descending = false;
            }

            if (!descending) {
                ++phase;
            } else {
                --phase;
            }
            tick = 0;
        }
    }

    private final void processInput() {
        if (pendingKey != 0) {
            int keyAction = owner.canvas.getGameAction(pendingKey);

            if (keyAction != 0) {
                if (mode == 1) {
                    if (keyAction == Canvas.LEFT) {
                        // The lowest page is 0, or 1 once the level is finished; stepping left
                        // from it wraps to the last page, 5. Right wraps 5 to 0, and select then
                        // turns 0 into 1 on a finished level.
                        if (selected == (!owner.screen.isLevelFinished() ? 0 : 1)) {
                            selected = pages.size() - 1;
                        } else {
                            --selected;
                        }

                        select(selected);
                    } else if (keyAction == Canvas.RIGHT) {
                        select((selected + 1) % pages.size());
                    }
                }

                if (keyAction == Canvas.FIRE) {
                    // Fire is turned into the soft-key command for the current page and handled
                    // further down in this same call.
                    pendingCommand = commandForSelection();
                } else if (items != null) {
                    // Up and down move focus within the list, clamped at both ends; for example,
                    // down on the last of 3 rows leaves focus at 2.
                    if (keyAction == Canvas.UP) {
                        if (--focus < 0) {
                            focus = 0;
                        }
                    } else if (keyAction == Canvas.DOWN) {
                        if (++focus > items.size() - 1) {
                            focus = items.size() - 1;
                        }
                    }
                }
            }
            pendingKey = 0;
        }

        if (pendingCommand != null) {
            if (pendingCommand == owner.exitCommand) {
                owner.stop();
            } else if (pendingCommand == owner.cmdBack) {
                if (mode == 2) {
                    setMode(1, 0);
                } else if (mode == 3) {
                    setMode(2, 0);
                }
            } else if (pendingCommand == owner.cycleCommand) {
                if (items != null && focus < items.size()) {
                    // Only the changed row is rebuilt and replaced, so the other rows and focus
                    // stay as they are.
                    items.setElementAt(TextUtils.splitLines(applyOption(focus)), focus);
                }
            } else if (pendingCommand == owner.okCommand) {
                if (mode == 1) {
                    // Page 0 enters the game; page 1 goes through back, which finishes a running
                    // game first.
                    if (selected == 0) {
                        owner.enterGame();
                    } else if (selected == 1) {
                        back();
                    }
                } else if (mode == 2 && selected == 0) {
                    // A focus of 1 or 2 starts the game only once that level has been
                    // unlocked. Otherwise the locked-level screen (mode 3) is shown first.
                    switch (focus) {
                        case 0:
                            // focus is the level number, 0..2.
                            owner.startGame(focus);
                            break;
                        case 1:
                            if (SettingsStore.secondLevelUnlocked) {
                                owner.startGame(focus); 
                            } else {
                                setMode(3, 0);
                            }
                            break;
                        case 2:
                            if (SettingsStore.thirdLevelUnlocked) {
                                owner.startGame(focus); 
                            } else {
                                setMode(3, 0);
                            }
                            break;
                    }

                } else if (mode == 3) {
                    setMode(2, 0);
                }
            } else if (pendingCommand == owner.infoCommand) {
                back();
            }
            // Cleared after handling so each command acts once.
            pendingCommand = null;
        }
    }

    /**
     * Ends the current game only if it is still running, then shows the level list at page 0.
     */
    private final void back() {
        if (!owner.screen.isLevelFinished()) {
            owner.screen.finishGame();
        }
        setMode(2, 0);
    }

    private final void paintContent(Graphics g) {
        // The title box sits at y 1, centred across the 132-pixel width, and the body fills from
        // two pixels below it to two pixels above the status bar. With a title ending at 15 and a
        // 20-pixel status bar, y = 17 and h = 176 - 20 - 2 - 17 = 137; contents then get y 18 and
        // h 135.
        g.setColor(0);
        g.setFont(Fonts.titleFont);
        int y = paintBox(g, (String[]) pages.elementAt(selected), 0, 1, 132, Graphics.HCENTER);
        y += 2;

        int h = 176 - owner.canvas.getStatusBarHeight() - 2 - y;
        int x = 2;
        g.setClip(x, y, panelWidth + 1, h);
        g.setColor(12172373);
        // Fill and border both span panelWidth - 1 by h - 1 so the border's right and bottom edges
        // stay inside the clip.
        g.fillRect(x, y, panelWidth - 1, h - 1);
        g.setColor(16760576);
        g.drawRect(x, y, panelWidth - 1, h - 1);
        h -= 2;
        y += 1;

        if (mode == 1) {
            paintSelected(g, y, h);
        } else if (mode == 2) {
            paintList(g, y, h);
        } else if (mode == 3) {
            g.setFont(Fonts.smallFont);
            paintLines(lockedLines, g, y, h, Graphics.HCENTER);
        }
    }

    private final void paintList(Graphics g, int y, int h) {
        paintItems(g, y, h);
    }

    private final void paintSelected(Graphics g, int y, int h) {
        switch (selected) {
            case 0:
            case 1: {
                // Pages 0 and 1 show the icon centred horizontally on the screen and vertically in
                // the body; iconImage is loaded in update before mode 1 is entered.
                int x = (132 - iconImage.getWidth()) / 2;
                g.clipRect(x + 1, y, panelWidth, h);
                y += (h - iconImage.getHeight()) / 2;
                g.drawImage(iconImage, x, y, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 2: {
                g.setFont(Fonts.boldFont);
                paintItems(g, y, h);
                break;
            }
            case 3: {
                g.setFont(Fonts.smallFont);
                // scoreLines comes from restart; reset sets it to null.
                paintLines(scoreLines, g, y, h, Graphics.LEFT);
                break;
            }
            case 4: {
                g.setFont(Fonts.smallFont);
                paintLines(helpLines, g, y, h, Graphics.HCENTER);
                break;
            }
            case 5: {
                g.setFont(Fonts.smallFont);
                paintLines(aboutLines, g, y, h, Graphics.HCENTER);
                break;
            }
        }
    }

    // draws the lines scrolling upwards, one pixel per call, restarting when all have passed
    private final void paintLines(String[] lines, Graphics g, int y, int h, int anchor) {
        // The scroll restarts once scrollOffset reaches totalHeight - 2 * rowHeight + h: with 10
        // rows of 12 pixels and h 100, that is 196. The first line starts at the bottom row
        // position and moves up one pixel per call. Rows are drawn only strictly between y and
        // bottomBound, so partly visible rows are skipped.
        Font font = g.getFont();
        g.setColor(0);
        int rowHeight = font.getHeight();
        int totalHeight = lines.length * rowHeight;
        if (scrollOffset - totalHeight + rowHeight + rowHeight - h >= 0) {
            scrollOffset = 0;
        } else {
            ++scrollOffset;
        }

        // Left-anchored text starts at x 3; right-anchored text ends at 129 and centred text is
        // centred on 132.
        int x = 3;
        int lineY = y + h - rowHeight - scrollOffset;

        int bottomBound = y + h - rowHeight;
        for (int i = 0; i < lines.length; ++i) {
            if (lineY > y && lineY < bottomBound) {
                if (anchor == Graphics.RIGHT) {
                    x = 129 - font.stringWidth(lines[i]);
                } else if (anchor == Graphics.HCENTER) {
                    x = (132 - font.stringWidth(lines[i])) / 2;
                }

                g.drawString(lines[i], x, lineY, Graphics.TOP | Graphics.LEFT);
            }

            lineY += rowHeight;
        }
    }

    /**
     * Shifts the list up just enough that the focused row ends at bottomBound. With y 20, h 100
     * and 12-pixel rows: h becomes 98, y1 21 and bottomBound 107; focus 9 gives offset 21 + 108 -
     * 107 = 22, so y1 starts at -1 and row 9 lands at 107. Rows starting above y are skipped.
     */
    private final void paintItems(Graphics g, int y, int h) {
        h -= 2;
        Font font = g.getFont();
        int rowHeight = font.getHeight();
        int y1 = y + 1;
        int bottomBound = y1 + h - rowHeight;
        int offset = y1 + focus * rowHeight - bottomBound;
        if (offset > 0) {
            y1 -= offset;
        }
        int x = 3;
		// Moves the highlight bar up by half the gap between row height and baseline; for example,
		// height 14 and baseline 11 give 1.
		int baselineAdjust= (rowHeight - font.getBaselinePosition()) / 2;
		String[] pair = null;
        for (int i = 0; i < items.size(); ++i) {
            if (y1 >= y && y1 <= bottomBound) {
                pair = (String[]) items.elementAt(i);
                if (i == focus) {
                    g.setColor(10858173);
                    g.fillRect(x, y1 - baselineAdjust, innerWidth, rowHeight);
                    g.setColor(0);
                    g.drawString(pair[0], x, y1, Graphics.TOP | Graphics.LEFT);

                    int width = font.stringWidth(pair[0]);
                    // The focused row draws its value in an arrow box right-aligned in the space
                    // after the label and a two-pixel gap.
                    if (pair.length == 2) {
                        paintBox(g,
                                new String[]{pair[1]},
                                x + width + 2,
                                y1,
                                innerWidth - 2 - width,
                                Graphics.RIGHT);
                    }
                } else {
                    // Levels that are not yet unlocked are greyed out
                    // in the level list.
                    if (i == 1
                            && selected == 0
                            && !SettingsStore.secondLevelUnlocked) {
                        g.setColor(10066329);
                    } else if (i == 2
                            && selected == 0
                            && !SettingsStore.thirdLevelUnlocked) {
                        g.setColor(10066329);
                    } else {
                        g.setColor(5592405);
                    }
                    g.drawString(pair[0], x, y1, Graphics.TOP | Graphics.LEFT);
                    if (pair.length == 2) {
                        // Unfocused values are right-aligned at x 116 without arrows.
                        g.drawString(pair[1], 116, y1, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            }

            y1 += rowHeight;
        }
    }

    // draws the lines centred in a box with animated arrows on both sides; returns the bottom y
    private final int paintBox(Graphics g, String[] lines, int x, int y, int w, int a) {
        // The caller's clip is saved here and restored at the end, since the text and each arrow
        // set their own clips.
        int clipX = g.getClipX(),
                clipY = g.getClipY(),
                clipWidth = g.getClipWidth(),
                clipHeight = g.getClipHeight();
        Font font = g.getFont();
        int width = 0;
        for (int i = 0; i < lines.length; ++i) {
            if (width < font.stringWidth(lines[i])) {
                width = font.stringWidth(lines[i]);
            }
        }
        // The added 26 pixels leave 13 on each side of the widest line, where the 12-pixel arrow
        // cells are drawn. For example, a widest line of 60 gives width 86, and centred in w 132
        // that puts x1 at 23.
        width += 26;
        int height = lines.length * font.getHeight();
        int x1 = x;

        if (a == Graphics.RIGHT) {
            x1 += w - width;
        } else if (a == Graphics.HCENTER) {
            x1 += (w - width) / 2;
        }

        g.setClip(x1, y, w, height);
        for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i],
                    x1 + (width - font.stringWidth(lines[i])) / 2,
                    y + i * font.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
        }

		// phase stays within 0..2 under update, so index equals phase here.
		int index= phase <= 2 ? phase : 3 - phase + 1;
        if (mode != 3) {
            // Each arrow is a 12x9 cell of owner.sprites[0], clipped and offset by 12 * index to
            // show one animation frame. The right arrow uses the mirrored frame, 2 - index,
            // shifted a further 36 pixels.
            g.setClip(x1 - 1, y + (height - 9) / 2, 12, 9);
            g.drawImage(owner.sprites[0],
                    x1 - 1 - 12 * index,
                    y + (height - 9) / 2,
                    Graphics.TOP | Graphics.LEFT);

            // The right arrow is drawn only when the box fits in w and ends within the 132-pixel
            // screen.
            if (width <= w && x1 + width <= 132) {
                g.setClip(x1 + 1 + width - 12, y + (height - 9) / 2, 12, 9);
                g.drawImage(owner.sprites[0],
                        x1 + 1 + width - 12 - 12 * (2 - index) - 36,
                        y + (height - 9) / 2,
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
        return y + height;
    }

    /**
     * Only stores the key and wakes the loop waiting on GameHost.lock. Keys arriving while
     * inactive are dropped.
     */
    public final void onKey(int code) {
        if (active) {
            pendingKey = code;
            // notifyAll needs the monitor of GameHost.lock, hence the synchronized block.
            synchronized (GameHost.lock) {
                GameHost.lock.notifyAll();
            }
        }
    }

    public final void paint(Graphics g) {
        // Until update activates the panel, a grey screen with string 36 centred in bold is shown;
        // all three active modes share paintContent.
        if (!active) {
            g.setColor(5592405);
            g.fillRect(0, 0, 132, 176 - owner.canvas.getStatusBarHeight());
            g.setFont(Fonts.boldFont);
            g.setColor(0);
            g.drawString(owner.resources.getString(36), 66, (176 - Fonts.boldFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        } else if (mode == 1) {
            paintContent(g);
        } else if (mode == 2) {
            paintContent(g);
        } else if (mode == 3) {
            paintContent(g);
        }
    }

    public final void reset() {
        // Removes this panel's soft-key commands and drops images, lists and pending events; mode
        // is kept until restart sets it to 0.
        active = false;
        iconImage = null;
        selected = 0;
        focus = 0;
        items = null;
        pages = null;
        pendingKey = 0;
        pendingCommand = null;
        scoreLines = null;
        removeAllCommands();
        System.gc();
    }

    public final void restart() {
        mode = 0;
        // Score lines are built here because reset clears them and page 3 of paintSelected draws
        // them.
        buildScoreLines();
    }

    private final void buildScoreLines() {
        scoreLines = new String[SettingsStore.names.length];
		String score=null;
        for (int i = 0; i < scoreLines.length; ++i) {
            score = String.valueOf(SettingsStore.scores[i]);
            // Each entry is the trimmed name and score separated by dots to fill the inner width.
            // SettingsStore.scores must be at least as long as names.
            scoreLines[i] = TextUtils.padBetween(SettingsStore.names[i].trim(), score, innerWidth, Fonts.smallFont, '.');
        }
    }

    private final Command commandForSelection() {
        // Maps the page to the command that fire triggers and that is added as a soft key: mode 1
        // pages 0 and 1 give ok, 2 gives cycle, 3 gives info, and 4 and 5 give none; mode 2 gives
        // ok and mode 3 none.
        Command command = null;
        if (mode == 1) {
            switch (selected) {
                case 0:
                case 1:
                    command = owner.okCommand;
                    break;
                case 2:
                    command = owner.cycleCommand;
                    break;
                case 3:
                    command = owner.infoCommand;
                    break;
            }
        } else if (mode == 2) {
            command = owner.okCommand;
        }
        return command;
    }

    private final void registerCommands() {
        // All five commands are removed first so none from an earlier mode or page stays on the
        // canvas; then exit is added in mode 1 or back in modes 2 and 3, plus the page command.
        removeAllCommands();
        if (mode == 1) {
            owner.canvas.addCommand(owner.exitCommand);
        } else if (mode == 2 || mode == 3) {
            owner.canvas.addCommand(owner.cmdBack);
        }

        Command command = commandForSelection();
        if (command != null) {
            owner.canvas.addCommand(command);
        }
    }

    private final void removeAllCommands() {
        owner.canvas.removeCommand(owner.cycleCommand);
        owner.canvas.removeCommand(owner.okCommand);
        owner.canvas.removeCommand(owner.infoCommand);
        owner.canvas.removeCommand(owner.cmdBack);
        owner.canvas.removeCommand(owner.exitCommand);
    }

    public final void onCommand(Command command) {
        // Same handoff as onKey: processInput acts on the stored command during the next update.
        if (active) {
            pendingCommand = command;
            synchronized (GameHost.lock) {
                GameHost.lock.notifyAll();
            }
        }
    }
}
