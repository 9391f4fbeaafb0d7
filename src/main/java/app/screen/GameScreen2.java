/*
 * Runs one side-scrolling level. update advances timers, scroll counters, difficulty level and a
 * jump state machine for the player. render draws the scene, and through drawSprites it also
 * scrolls the ring buffers spriteData, bonusData and backWave past the player, so collisions,
 * pickups and hits are found while drawing rather than in update. loadImages must run before
 * initLevel and reset, because both read the image arrays it fills. initLevel refills the rings,
 * and reset sets state -1 so that the next update starts a timed type 2 effect.
 */
package app.screen;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen2 {
    private final GameScreen screen;
    private final Random random;
    /**
     * These scroll counters grow on every update by an amount tied to level. render and
     * drawSprites divide them down into pixel offsets and ring-slot offsets, so a higher level
     * scrolls faster.
     */
    private int bgScroll;
    private int pieceScroll;
    private int scrollOffsetC;
    /**
     * Advances every 300 ms, wrapping through 0..3, while wobbleCount counts the same ticks
     * without limit. Both choose animation frames for bonusData entries.
     */
    private int wobbleFrame;
    private int wobbleCount;
    private int lastAnimTime;
    private int cloudScroll;
    /**
     * Toggles between 0 and 1 every 250 ms. It is added to a piece kind to pick between two
     * pieceImages entries.
     */
    private int blinkPhase;
    private int lastBlinkTime;
    public int score;
    private int energy;
    private int lastDecayTime;
    private int level;
    private int maxLevel;
    private int lastLevelTime;
    private int currentTime;
    private int stateStartTime;
    /**
     * Filled by initWaveTable and indexed by a column offset from 0 to 179, giving an x pixel that
     * falls as the offset rises.
     */
    private short[] waveTable;
    // One y value per column, 0 where nothing is drawn.
    private short[] backWave;
    // Six shorts per slot: y, kind, active flag, path step, overlay sprite, slot state.
    private short[] spriteData;
    // Three shorts per slot: y, kind, vertical step.
    private short[] bonusData;
    /**
     * -1 just after reset, 0 on the ground, 1 first jump, 2 second jump, 3 failed with the curtain
     * drawing, 4 finished. Only states below 3 move the player or scroll the scene.
     */
    private int state;
    private int playerX;
    private int playerY;
    private int frame;
    private int velocityX;
    private int velocityY;
    /**
     * Compared in state 1 against differences of the tapTime argument to update. It sets how long
     * the player hovers at the top of the first jump.
     */
    private int tapThreshold;
    private int lastTapTime;
    private int lastFrameTime;
    private int effectStartTime;
    private int effectDuration;
    /**
     * Set by onKeyPressed and consumed by update in states 0 and 1. A tap made during state 2 is
     * not read and is dropped on landing.
     */
    private boolean tapPending;
    private int frameWidth;
    private int frameHeight;
    private int curtainHeight;
    /**
     * 0 means no effect. 1 is set by a bonus hit and cleared after 1000 ms. 2 is set after reset
     * and by kind 2 pickups, and cleared after effectDuration. It also picks host.sprites[3 +
     * effectType] in render.
     */
    private int effectType;
    private int groundY;
    private javax.microedition.lcdui.Image[] pieceImages;
    private javax.microedition.lcdui.Image shadowImage;
    private javax.microedition.lcdui.Image[] playerFrames;
    private javax.microedition.lcdui.Image[] backgroundImages;
    private javax.microedition.lcdui.Image bannerImage;
    /**
     * Score values read from the cache in initLevel: points for kind 0 and kind 2 pickups,
     * kind4Points for kind 4 pickups.
     */
    private byte points;
    private byte kind4Points;

    /**
     * The arrays hold 256 piece slots, 256 bonus slots and 128 shadow columns. drawSprites masks
     * indices with & 0xFF and & 0x7F, so each works as a ring.
     */
    public GameScreen2(GameScreen screen) {
        this.backWave = new short[128];
        this.spriteData = new short[256 * 6];
        this.bonusData = new short[256 * 3];
        this.screen = screen;
        this.random = new Random();
        this.initWaveTable();
    }

    /**
     * Builds the x table. Shifting up by Fonts.mode and back down gives the same floor as plain
     * division while nothing overflows. For idx 0: 180*186/180 = 186, minus 34 gives 152. For idx
     * 90: 90*186/180 = 93, minus 34 gives 59. For idx 179: 186/180 = 1, minus 34 gives -33.
     */
    private final void initWaveTable() {
        final int count = 180;
        this.waveTable = new short[count];
        for (int idx = 0; idx < count; ++idx) {
            final int scaled = (count - idx) * 186 << Fonts.mode;
            this.waveTable[idx] = (short)((scaled / count) >>> Fonts.mode);
            this.waveTable[idx] -= 34;
        }
    }

    /**
     * Advances one tick. now drives every timer, while tapTime is used only to time the hover in
     * state 1.
     */
    public final void update(final int now, final int tapTime) {
        this.currentTime = now;
        // The first tick after reset starts a 3000 ms type 2 effect. Since bonus hits need
        // effectType 0, this gives a short grace period before normal play in state 0.
        if (this.state == -1) {
            this.effectStartTime = now;
            this.effectDuration = 3000;
            this.effectType = 2;
            this.state = 0;
        } else if (this.state < 3) {
            // Energy drops by one each second of play. When it reaches zero, addEnergy calls fail.
            if (now - this.lastDecayTime >= 1000) {
                this.lastDecayTime = now;
                this.addEnergy(-1);
            }
            this.bgScroll += this.level;
            this.pieceScroll += this.level + 4;
            this.cloudScroll += this.level;
            this.scrollOffsetC += this.level + 6;
            if (now - this.lastBlinkTime > 250) {
                this.blinkPhase = ((this.blinkPhase == 0) ? 1 : 0);
                this.lastBlinkTime = now;
            }
            if (now - this.lastAnimTime >= 300) {
                this.lastAnimTime = now;
                ++this.wobbleCount;
                this.wobbleFrame = ++this.wobbleFrame % 4;
            }
            // The level rises at most once every 40 s, up to maxLevel. The hover threshold is
            // recomputed because it depends on level.
            if (this.level < this.maxLevel && now - this.lastLevelTime > 40000) {
                ++this.level;
                this.lastLevelTime = now;
                this.updateTapThreshold();
            }
            // Type 1 always lasts 1000 ms, while type 2 lasts effectDuration, which is 3000 after
            // reset or 8000 after a kind 2 pickup.
            if (this.effectType != 0) {
                if (this.effectType == 1 && now - this.effectStartTime >= 1000) {
                    this.effectType = 0;
                } else if (this.effectType == 2 && now - this.effectStartTime >= this.effectDuration) {
                    this.effectType = 0;
                }
            }
            switch (this.state) {
                case 0: {
                    // A tap on the ground starts the first jump, rising 3 pixels per tick.
                    if (this.tapPending) {
                        this.state = 1;
                        this.velocityY = -3;
                        this.tapPending = false;
                        break;
                    }
                    // While idle, the frame advances every 80 ms through 0..11.
                    if (now - this.lastFrameTime > 80) {
                        this.lastFrameTime = now;
                        if (++this.frame >= 12) {
                            this.frame = 0;
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 1: {
                    // At or above y 96 the player hovers, with velocity 0, until tapThreshold has
                    // passed since lastTapTime, then falls. Rising from 120 at 3 per tick reaches
                    // 96 after 8 ticks.
                    if (this.playerY <= 96) {
                        if (tapTime - this.lastTapTime >= this.tapThreshold) {
                            this.velocityY = 3;
                        }
                        else {
                            this.velocityY = 0;
                        }
                        if (this.tapPending) {
                            this.state = 2;
                            this.velocityY = -3;
                            this.frame = 14;
                            this.tapPending = false;
                            break;
                        }
                        break;
                    }
                    else {
                        // While rising below 96, lastTapTime keeps being refreshed, so the hover
                        // timer starts at the last rising tick.
                        if (this.velocityY == -3) {
                            this.frame = 12;
                            this.lastTapTime = tapTime;
                            if (this.tapPending) {
                                this.state = 2;
                                this.velocityY = -3;
                                this.frame = 14;
                                this.tapPending = false;
                                break;
                            }
                            break;
                        }
                        else if (this.playerY < 120 + this.velocityY) {
                            this.frame = 13;
                            break;
                        }
                        else if (this.playerY >= 120) {
                            this.playerY = 120;
                            this.velocityY = 0;
                            this.velocityX = 0;
                            this.frame = 0;
                            this.state = 0;
                            this.tapPending = false;
                            break;
                        }
                        break;
                    }
                }
                case 2: {
                    // The second jump rises to y 20 or above before falling. Frames cycle 14 to 16
                    // while airborne.
                    if (this.playerY <= 20) {
                        this.velocityY = 3;
                    }
                    else if (this.velocityY > 0 && this.playerY >= 120) {
                        this.playerY = 120;
                        this.velocityY = 0;
                        this.velocityX = 0;
                        this.frame = 0;
                        this.state = 0;
                        this.tapPending = false;
                    }
                    if (++this.frame > 16) {
                        this.frame = 14;
                        break;
                    }
                    break;
                }
            }
            // The current frame's size is read here because the right-edge test and render's
            // effect placement depend on it.
            this.frameWidth = this.playerFrames[this.frame].getWidth();
            this.frameHeight = this.playerFrames[this.frame].getHeight();
            // At a side edge an airborne player is bounced back at speed 3, while a grounded one
            // only loses velocity toward the edge.
            if (this.playerX <= 0) {
                if (this.state != 0) {
                    this.velocityX = 3;
                }
                else if (this.velocityX < 0) {
                    this.velocityX = 0;
                }
            }
            else if (this.playerX + this.frameWidth >= this.screen.areaWidth) {
                if (this.state != 0) {
                    this.velocityX = -3;
                }
                else if (this.velocityX > 0) {
                    this.velocityX = 0;
                }
            }
            this.playerX += this.velocityX;
            this.playerY += this.velocityY;
        }
        else if (this.state == 3 && now - this.stateStartTime >= 2000) {
            this.state = 4;
            this.screen.showStats();
        }
    }

    /**
     * Setting state 3 stops the scrolling and movement branch of update and makes render draw the
     * curtain.
     */
    private final void fail() {
        this.screen.clearCommands();
        this.state = 3;
        this.screen.host.sound.playFailSound();
    }

    /**
     * Reads playerFrames, so loadImages must have run first.
     */
    public final void reset() {
        this.bgScroll = 0;
        this.pieceScroll = 0;
        this.scrollOffsetC = 0;
        this.cloudScroll = 0;
        this.wobbleFrame = 0;
        this.wobbleCount = 0;
        this.frame = 0;
        this.blinkPhase = 0;
        this.tapPending = false;
        this.lastAnimTime = 0;
        this.lastBlinkTime = 0;
        this.lastLevelTime = 0;
        this.lastFrameTime = 0;
        this.lastDecayTime = 0;
        this.stateStartTime = 0;
        this.velocityY = 0;
        this.velocityX = 0;
        // Centres the player: (areaWidth - width) >>> 1, since the shift binds looser than the
        // subtraction.
        this.playerX = this.screen.areaWidth - this.playerFrames[this.frame].getWidth() >>> 1;
        this.playerY = 120;
        this.frameWidth = this.playerFrames[this.frame].getWidth();
        this.frameHeight = this.playerFrames[this.frame].getHeight();
        this.curtainHeight = 8;
        // -1 makes the next update start the initial type 2 effect.
        this.state = -1;
        // Energy is zeroed first, so a run that ended below zero still starts the next one full.
        this.energy = 0;
        this.addEnergy(100);
        this.effectType = 0;
        this.score = 0;
    }

    public final void release() {
        this.pieceImages = null;
        this.playerFrames = null;
        this.backgroundImages = null;
        this.bannerImage = null;
    }

    /**
     * From state 4, render draws nothing and update does nothing.
     */
    public final void finish() {
        this.state = 4;
    }

    /**
     * Draws back to front: background, ground, effect, player, ring sprites, HUD, then the curtain
     * or pause overlay. Pickups and hits happen inside drawSprites.
     */
    public final void render(final javax.microedition.lcdui.Graphics graphics) {
        if (this.state == 4) {
            return;
        }
        // The background scrolls one pixel per 10 bgScroll units and wraps every 128 pixels. Three
        // copies 128 apart keep the view covered at any offset.
        final int offset = -(this.bgScroll / 10 & 0x7F);
        graphics.drawImage(this.backgroundImages[0], offset, 0, 20);
        graphics.drawImage(this.backgroundImages[0], offset + 128, 0, 20);
        graphics.drawImage(this.backgroundImages[0], offset + 256, 0, 20);
        graphics.setColor(16514042);
        // The ground is a flat fill from the bottom of the background image to the bottom of the
        // area.
        graphics.fillRect(0, this.groundY, this.screen.areaWidth, this.screen.areaHeight - this.groundY);
        if (this.effectType != 0) {
            final int imageX = this.playerX + (this.frameWidth - 46) / 2;
            final int imageY = this.playerY - (this.frameHeight + 46) / 2;
            graphics.drawImage(this.screen.host.sprites[3 + this.effectType], imageX, imageY, 20);
        }
        // Anchor 36 is BOTTOM|LEFT, so playerY is the player's bottom edge.
        graphics.drawImage(this.playerFrames[this.frame], this.playerX, this.playerY, 36);
        this.drawSprites(graphics);
        this.drawHud(graphics);
        // Each frame the curtain sprite is drawn lower inside a clip that grows 4 pixels, plus its
        // top 4 rows. Heights 8, 12, ... 76 take 18 frames, then the whole sprite is drawn.
        if (this.state == 3) {
            if (this.curtainHeight <= 78) {
                graphics.setClip(47, 30, 36, this.curtainHeight);
                graphics.drawImage(this.screen.host.sprites[2], 47, 30 + this.curtainHeight, 36);
                graphics.setClip(47, 30, 36, 4);
                graphics.drawImage(this.screen.host.sprites[2], 47, 30, 20);
                this.curtainHeight += 4;
                this.stateStartTime = this.currentTime;
            }
            else {
                graphics.setClip(0, 0, this.screen.areaWidth, this.screen.areaHeight);
                graphics.drawImage(this.screen.host.sprites[2], 47, 30, 20);
            }
        }
        else if (this.screen.host.isPaused()) {
            graphics.setClip(0, 0, this.screen.areaWidth, this.screen.areaHeight);
            graphics.drawImage(this.screen.host.sprites[1], this.screen.areaWidth / 2, this.screen.areaHeight / 2, 3);
        }
    }

    /**
     * Walks 19 columns of three rings at once: pieces from spriteData, bonuses from bonusData, and
     * shadows from backWave. It draws each one and applies any collision result.
     */
    private void drawSprites(final javax.microedition.lcdui.Graphics graphics) {
        // Each ring moves by one slot per 40 scroll units and by one waveTable step per 4 units.
        // The slot start is negative and wraps through the mask.
        int backIdx = -(this.pieceScroll >> 2) / 10;
        int pieceX = (this.pieceScroll >> 2) % 10;
        int cloudRow = -(this.cloudScroll >> 2) / 10;
        int cloudX = (this.cloudScroll >> 2) % 10;
        int bonusRow = -(this.scrollOffsetC >> 2) / 10;
        int bonusFrame = 0;
        int bonusX = (this.scrollOffsetC >> 2) % 10;
        // Column offsets start at 0..9 and grow by 9, so the largest index, 9 + 18*9 = 171, stays
        // inside the 180-entry waveTable.
        for (int row = 0; row <= 18; ++row) {
            final int pieceIdx = cloudRow++ & 0xFF;
            final short pieceY = this.spriteData[pieceIdx * 6];
            final short backY = this.backWave[backIdx++ & 0x7F];
            short state;
            // Slot state 2 marks pieces placed by initLevel, which stay in their slot. State 1
            // marks pieces created by spawnPiece, which move to a new slot every frame.
            if ((state = this.spriteData[pieceIdx * 6 + 5]) > 0) {
                if (this.spriteData[pieceIdx * 6 + 2] == 1) {
                    final short type = this.spriteData[pieceIdx * 6 + 1];
                    if (state == 2) {
                        // Anchor 24 is TOP|RIGHT, so the hit box passed below spans pieceY to
                        // pieceY + 10, 13 pixels wide.
                        graphics.drawImage(this.pieceImages[type + this.blinkPhase], this.waveTable[cloudX], pieceY, 24);
                        // Placed pieces are collected only while airborne, in states 1 or 2, and
                        // not during the type 1 hit flash.
                        if (this.state >= 1 && this.state < 3 && this.effectType != 1 && this.collides(this.waveTable[cloudX], pieceY + 10, 13, 10, graphics)) {
                            this.spriteData[pieceIdx * 6 + 2] = 0;
                            // The placed slot keeps state 2 but loses its active flag, while a
                            // moving copy of the same kind starts along the layoutB path.
                            this.spawnPiece(pieceIdx, false);
                            this.screen.host.sound.onItemPicked();
                            this.addScore(1);
                        }
                    }
                    else if (state == 1 && this.waveTable[cloudX] > 0) {
                        int imageIdx;
                        switch (type) {
                            case 2: {
                                imageIdx = 7;
                                break;
                            }
                            case 4: {
                                imageIdx = 8;
                                break;
                            }
                            default: {
                                imageIdx = 6;
                                break;
                            }
                        }
                        graphics.drawImage(this.screen.host.sprites[imageIdx], this.waveTable[cloudX], pieceY, 40);
                        final short overlayIdx = this.spriteData[pieceIdx * 6 + 4];
                        graphics.drawImage(this.screen.host.sprites[overlayIdx], this.waveTable[cloudX], pieceY, 40);
                        // Moving pieces are caught only on the ground, in state 0. Each kind then
                        // gives its own reward.
                        if (this.state == 0 && this.effectType != 1 && this.collides(this.waveTable[cloudX], pieceY, 8, 8, graphics)) {
                            switch (type) {
                                case 0: {
                                    this.addEnergy(8);
                                    this.addScore(this.points);
                                    break;
                                }
                                case 2: {
                                    this.effectType = 2;
                                    this.effectStartTime = this.currentTime;
                                    this.effectDuration = 8000;
                                    this.addScore(this.points);
                                    break;
                                }
                                case 4: {
                                    this.addScore(this.kind4Points);
                                    break;
                                }
                            }
                            this.screen.host.sound.onPieceCaught();
                            this.clearSprite(pieceIdx);
                        }
                        else {
                            // When not caught, the piece is rewritten into the next slot on its
                            // path, which also clears this one.
                            this.spawnPiece(pieceIdx, true);
                        }
                    }
                    else {
                        // A moving piece at x 0 or less is removed.
                        this.clearSprite(pieceIdx);
                    }
                }
                else if (this.waveTable[cloudX] >= this.screen.areaWidth) {
                    this.spriteData[pieceIdx * 6 + 2] = 1;
                }
            }
            final int bonusIdx = bonusRow++ & 0xFF;
            int bonusY = this.bonusData[bonusIdx * 3];
            if (bonusY > 0) {
                final short kind = this.bonusData[bonusIdx * 3 + 1];
                // The frame is an index into backgroundImages. Kind 1 uses 1..3, kind 4 uses 4..7,
                // and kinds 8 and 9 use 8..9. Kinds 8 and 9 occur only when the cache index is
                // above zero, the same case in which loadImages makes the array 10 long.
                switch (kind) {
                    case 1: {
                        bonusFrame = kind + this.wobbleCount % 3;
                        break;
                    }
                    case 4: {
                        bonusFrame = kind + this.wobbleFrame;
                        break;
                    }
                    case 8: {
                        bonusFrame = kind + this.wobbleCount % 2;
                        break;
                    }
                    case 9: {
                        // Moves up and down between y 15 and 65, reversing at the bounds.
                        final short step = this.bonusData[bonusIdx * 3 + 2];
                        bonusFrame = kind - 1 + this.wobbleCount % 2;
                        if (bonusY + step > 65 || bonusY + step < 15) {
                            this.bonusData[bonusIdx * 3 + 2] = (short)(-step);
                            break;
                        }
                        bonusY += step;
                        this.bonusData[bonusIdx * 3] = (short)bonusY;
                        break;
                    }
                }
                // Anchor 40 is BOTTOM|RIGHT. collides treats x and y as the right and bottom edges
                // in the same way.
                graphics.drawImage(this.backgroundImages[bonusFrame], this.waveTable[bonusX], bonusY, 40);
                // A bonus hit only counts before the curtain and while no effect is running. The
                // 1000 ms type 1 flash that follows makes the player immune.
                if (this.state < 3 && this.effectType == 0 && this.collides(this.waveTable[bonusX], bonusY, this.backgroundImages[bonusFrame].getWidth(), this.backgroundImages[bonusFrame].getHeight(), graphics)) {
                    this.effectStartTime = this.currentTime;
                    this.addEnergy(-5);
                    this.effectType = 1;
                    // Kind 4 entries, placed on the ground at y 120, cost energy but do not knock
                    // the player back.
                    if (kind != 4) {
                        this.velocityX = -3;
                        this.velocityY = 3;
                    }
                    this.screen.host.sound.onHit(kind);
                    this.screen.host.sound.vibrate();
                }
            }
            // A shadow is drawn only for backWave columns that initLevel filled.
            if (backY > 0) {
                graphics.drawImage(this.shadowImage, this.waveTable[pieceX], backY, 40);
            }
            cloudX += 9;
            pieceX += 9;
            bonusX += 9;
        }
    }

    /**
     * Copies a piece one path step forward. Fonts.layoutB holds a slot delta and a y delta for
     * each step.
     */
    private final void spawnPiece(final int index, final boolean clearOld) {
        final int pathStep = this.spriteData[index * 6 + 3];
        final short pieceY = this.spriteData[index * 6];
        final short pieceKind = this.spriteData[index * 6 + 1];
        int pieceSprite = this.spriteData[index * 6 + 4];
        if (clearOld) {
            this.clearSprite(index);
        }
        // Find the nearest free slot at or before the target offset.
        int slot;
        // With clearOld set, the current slot is freed first, so it can itself be found as the
        // free slot.
        for (slot = index + Fonts.layoutB[pathStep * 2] & 0xFF; this.spriteData[slot * 6 + 5] > 0; --slot, slot &= 0xFF) {}
        int newY = pieceY + Fonts.layoutB[pathStep * 2 + 1];
        int newStep;
        // A piece reaching y 120 before step 7 is clamped to 120 and jumps to step 7. Step 6 and
        // the last pair repeat. Every other step advances by one.
        if (newY >= 120 && pathStep < 7) {
            newStep = 7;
            newY = 120;
        }
        else if (pathStep >= 6 && (pathStep < 7 || pathStep >= Fonts.pairCount - 1)) {
            newStep = pathStep;
        }
        else {
            newStep = pathStep + 1;
        }
        this.spriteData[slot * 6] = (short)newY;
        this.spriteData[slot * 6 + 1] = (short)pieceKind;
        this.spriteData[slot * 6 + 2] = 1;
        this.spriteData[slot * 6 + 3] = (short)newStep;
        // The overlay sprite moves on when the screen frame is a multiple of 5 and wraps from
        // above 12 back to 9.
        if (this.screen.getFrame() % 5 == 0) {
            ++pieceSprite;
        }
        if (pieceSprite > 12) {
            pieceSprite = 9;
        }
        this.spriteData[slot * 6 + 4] = (short)pieceSprite;
        this.spriteData[slot * 6 + 5] = 1;
    }

    private final void clearSprite(final int index) {
        this.spriteData[index * 6] = 0;
        this.spriteData[index * 6 + 1] = 0;
        this.spriteData[index * 6 + 2] = 0;
        this.spriteData[index * 6 + 3] = 0;
        this.spriteData[index * 6 + 4] = 0;
        this.spriteData[index * 6 + 5] = 0;
    }

    /**
     * Tests an object box given by its right edge x and bottom edge y against the player box from
     * Fonts.layoutA, which holds four values per frame. The player box spans from playerTop - hitH
     * up to playerTop.
     */
    private final boolean collides(final int x, final int y, final int w, final int h, final javax.microedition.lcdui.Graphics graphics) {
        final int playerLeft = this.playerX + Fonts.layoutA[this.frame * 4];
        final int playerTop = this.playerY + Fonts.layoutA[this.frame * 4 + 1];
        final int hitW = Fonts.layoutA[this.frame * 4 + 2];
        final int hitH = Fonts.layoutA[this.frame * 4 + 3];
        return x >= playerLeft && x - w <= playerLeft + hitW && y - h <= playerTop && y >= playerTop - hitH;
    }

    public final void loadImages(final ImageCache cache) {
        this.pieceImages = (javax.microedition.lcdui.Image[])cache.get(0);
        this.playerFrames = (javax.microedition.lcdui.Image[])cache.get(1);
        this.bannerImage = (javax.microedition.lcdui.Image)cache.get(5);
        this.shadowImage = (javax.microedition.lcdui.Image)cache.get(6);
        // Index 0 holds the background, then the frames from cache entry 3. When getIndex() is
        // above zero, two more slots are added for cache entry 4.
        this.backgroundImages = new javax.microedition.lcdui.Image[(cache.getIndex() > 0) ? 10 : 8];
        this.backgroundImages[0] = (javax.microedition.lcdui.Image)cache.get(2);
        final javax.microedition.lcdui.Image[] images = (javax.microedition.lcdui.Image[])cache.get(3);
        System.arraycopy(images, 0, this.backgroundImages, 1, images.length);
        int count = images.length + 1;
        if (cache.getIndex() > 0) {
            final javax.microedition.lcdui.Image[] images2 = (javax.microedition.lcdui.Image[])cache.get(4);
            System.arraycopy(images2, 0, this.backgroundImages, count, images2.length);
        }
        // The cache is cleared after copying, so later reads must use these fields.
        cache.clear();
        System.gc();
    }

    /**
     * Fills the level from the loaded images and the cache. It reads backgroundImages and
     * playerFrames, so it must follow loadImages.
     */
    public final void initLevel(final ImageCache cache) {
        this.groundY = this.backgroundImages[0].getHeight();
        // maxLevel grows by 3 for each step of SettingsStore.difficulty. The starting level comes from
        // the cache.
        this.maxLevel = 18 + SettingsStore.difficulty * 3;
        this.level = cache.getStartLevel();
        this.points = cache.getPoints();
        this.kind4Points = cache.getKind4Points();
        this.updateTapThreshold();
        final int trackLen = 180;
        // segLen is 5. At each multiple of 5 the next shadow column is drawn from that segment, so
        // there is at most one shadow per segment, and a pick equal to the current column is
        // already past and yields none.
        final int segLen = trackLen / 32;
        int nextSeg = this.randomRange(0, segLen);
        for (int col = 0; col < this.backWave.length; ++col) {
            if (col == nextSeg) {
                // Shadow y values fall between 100 and 121, since randomRange excludes its upper
                // bound.
                this.backWave[col] = (short)this.randomRange(100, 122);
            }
            else {
                this.backWave[col] = 0;
            }
            if (col % segLen == 0) {
                nextSeg = this.randomRange(col, col + segLen);
            }
        }
        final int rowLen = trackLen / 15;
        int nextRow = this.randomRange(0, rowLen);
        final int halfLen = trackLen / 2;
        int nextHalf = this.randomRange(0, halfLen);
        final int sixthLen = trackLen / 6;
        int nextSixth = this.randomRange(0, sixthLen);
        for (int row = 0; row < this.spriteData.length / 6; ++row) {
            // One pick per span: kind 2 every 90 slots, kind 4 every 30, kind 0 every 12. The
            // first match wins where picks coincide, and y falls in 10..59.
            if (row == nextHalf) {
                this.spriteData[row * 6] = (short)this.randomRange(10, 60);
                this.spriteData[row * 6 + 1] = 2;
                this.spriteData[row * 6 + 5] = 2;
            }
            else if (row == nextSixth) {
                this.spriteData[row * 6] = (short)this.randomRange(10, 60);
                this.spriteData[row * 6 + 1] = 4;
                this.spriteData[row * 6 + 5] = 2;
            }
            else if (row == nextRow) {
                this.spriteData[row * 6] = (short)this.randomRange(10, 60);
                this.spriteData[row * 6 + 1] = 0;
                this.spriteData[row * 6 + 5] = 2;
            }
            else {
                this.spriteData[row * 6] = 0;
                this.spriteData[row * 6 + 1] = 0;
                this.spriteData[row * 6 + 2] = 0;
                this.spriteData[row * 6 + 3] = 0;
                this.spriteData[row * 6 + 4] = 0;
                this.spriteData[row * 6 + 5] = 0;
            }
            // Every slot gets overlay sprite 10, empty ones too, so a respawned piece starts its
            // overlay cycle from there. No slot keeps the active flag or path step of the last run.
            this.spriteData[row * 6 + 2] = 0;
            this.spriteData[row * 6 + 3] = 0;
            this.spriteData[row * 6 + 4] = 10;
            if (row % rowLen == 0) {
                nextRow = this.randomRange(row, row + rowLen);
            }
            if (row % halfLen == 0) {
                nextHalf = this.randomRange(row, row + halfLen);
            }
            if (row % sixthLen == 0) {
                nextSixth = this.randomRange(row, row + sixthLen);
            }
        }
        final int thirdLen = trackLen / 3;
        int nextThird = this.randomRange(0, thirdLen);
        final int sevenLen = trackLen / 7;
        int nextSeven = this.randomRange(0, sevenLen);
        final int fifthLen = trackLen / 5;
        int nextFifth = this.randomRange(0, fifthLen);
        for (int idx = 0; idx < this.bonusData.length / 3; ++idx) {
            if (idx == nextThird) {
                // Kind 4 entries sit on the ground line at 120. Kind 1 entries are placed every 25
                // slots at y 15..64.
                this.bonusData[idx * 3] = 120;
                this.bonusData[idx * 3 + 1] = 4;
                this.bonusData[idx * 3 + 2] = 0;
            }
            else if (idx == nextSeven) {
                this.bonusData[idx * 3] = (short)this.randomRange(15, 65);
                this.bonusData[idx * 3 + 1] = 1;
                this.bonusData[idx * 3 + 2] = 0;
            }
            else if (cache.getIndex() > 0 && idx == nextFifth) {
                this.bonusData[idx * 3] = (short)this.randomRange(15, 65);
                this.bonusData[idx * 3 + 1] = (short)((cache.getIndex() == 2) ? 9 : 8);
                if (cache.getIndex() == 2) {
                    // randomRange(0, 10) returns 0..9, so values 6..9, four out of ten, give step
                    // -2.
                    this.bonusData[idx * 3 + 2] = (short)((this.randomRange(0, 10) > 5) ? -2 : 2);
                }
                else {
                    this.bonusData[idx * 3 + 2] = 0;
                }
            }
            else {
                this.bonusData[idx * 3] = 0;
                this.bonusData[idx * 3 + 1] = 0;
                this.bonusData[idx * 3 + 2] = 0;
            }
            if (idx % thirdLen == 0) {
                nextThird = this.randomRange(idx, idx + thirdLen);
            }
            if (idx % sevenLen == 0) {
                nextSeven = this.randomRange(idx, idx + sevenLen);
            }
            if (cache.getIndex() > 0 && idx % fifthLen == 0) {
                nextFifth = this.randomRange(idx, idx + fifthLen);
            }
        }
    }

    /**
     * The hover threshold shrinks as level rises. For example, if the two widths add up to 60,
     * level 0 gives 2 + 60/6 = 12 and level 12 gives 2 + 60/18 = 5.
     */
    private final void updateTapThreshold() {
        this.tapThreshold = 2 + (this.playerFrames[4].getWidth() * 2 + this.backgroundImages[4].getWidth()) / (this.level + 6);
    }

    /**
     * Energy is capped at 100. Any change that leaves it at zero or below calls fail.
     */
    private final void addEnergy(final int amount) {
        this.energy += amount;
        if (this.energy <= 0) {
            this.fail();
        }
        else if (this.energy > 100) {
            this.energy = 100;
        }
    }

    private final void addScore(final int amount) {
        this.score += amount;
    }

    private final void drawHud(final javax.microedition.lcdui.Graphics graphics) {
        graphics.drawImage(this.screen.host.sprites[3], 2, 2, 20);
        graphics.setColor(16768512);
        // The bar scales energy 0..100 onto 0..62 pixels, so 50 gives 31.
        graphics.fillRect(42, 6, this.energy * 62 / 100, 3);
        int place = 1000;
        int digitX = 4;
        final int digitY = 3;
        int rest = this.score;
        // Four digits, each clipped out of a horizontal strip of 8-pixel glyphs.
        for (int digitIndex = 0; digitIndex < 4; ++digitIndex) {
            int digit = rest / place;
            // Digits are clamped, so 12345 shows as 9999: 12 becomes 9 and leaves 3345, 33 becomes
            // 9 and leaves 2445, and so on.
            if (digit > 9) {
                digit = 9;
            }
            rest -= digit * place;
            place /= 10;
            graphics.setClip(digitX, digitY, 8, 10);
            // The strip is shifted left by digit*8, so the clip shows only the wanted glyph.
            graphics.drawImage(this.screen.host.sprites[13], digitX - digit * 8, digitY, 20);
            digitX += 8;
        }
    }

    /**
     * Returns a value in [min, max). min - max is negative, and Java's remainder takes the sign of
     * nextInt, so the absolute value lies in 0..max-min-1. Equal bounds divide by zero and throw
     * ArithmeticException.
     */
    public final int randomRange(final int min, final int max) {
        return min + Math.abs(this.random.nextInt() % (min - max));
    }

    public final void onKeyPressed(final int keyCode, final int action) {
        // Fire, 5 or up queues a tap for update. Left and right set a horizontal speed that update
        // applies and bounds at the edges.
        if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || action == Canvas.UP) {
            this.tapPending = true;
        }
        else if (action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
            this.velocityX = -3;
        }
        else if (action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
            this.velocityX = 3;
        }
    }

    public final void onKeyReleased(final int keyCode, final int action) {
        // Releasing any key stops horizontal movement, including keys that did not start it.
        this.velocityX = 0;
    }

    public final boolean isFinished() {
        return this.state == 4;
    }
}
