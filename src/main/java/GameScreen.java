/*
 * Runs the play scene as a per-frame state machine in paintScene, where each state both reads keys
 * and draws: play (1), pause menu (0), help (2), dialog (8), shop (14), weapon swap (15), item
 * screens (16) and place selection (17). onEvent(1) prepares a map by loading sprites, placing the
 * player and calling loadMapData, which reads the binary map, spawns actors and scenery, fills the
 * collision grid and sets up parallax layers and the camera. Play frames turn keys into player
 * states, update the buffs, monsters, effects, NPCs and particles held in static arrays on Game,
 * then paint back to front. onLeave(0) empties that shared state for the next map.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Scene-local fields hold only menu cursors, pending flags and layer images; gameplay data is read
 * from and written to static fields on Game, Player and ScriptRunner.
 */
public final class GameScreen extends Scene {

    /**
     * Scroll-layer images, indexed like the rows of scrollLayers; onLeave(0) replaces the array so
     * a new map starts with none loaded.
     */
    private GameImage[] backTiles;
    /**
     * menuIndex is the pause-menu cursor. quickCount1/2 hold the bag count of each quick item,
     * refreshed every play frame while that quick slot is set, and start at -1. comboAnim counts
     * up to 2 while a combo is shown and resets when it ends; frameCounter counts the frames of a
     * hit pause.
     */
    private int menuIndex = 0, quickCount2, quickCount1, comboAnim, frameCounter;
    /**
     * Each scrollLayers row holds seven ints: [0] x in fixed point (pixels after >> 7), [1] y in
     * pixels, [2] speed in fixed point, [3] image width in pixels used as the wrap period, [4]
     * scroll mode, [5] vertical mode (2 keeps y on screen, other values subtract cameraY, non-zero
     * enables scrollOffset) and [6] vertical travel for that offset. null means the map has no
     * layers.
     */
    private int[][] scrollLayers = null, scrollLayersAlt = null;
    /**
     * scrollOffset is recomputed for each layer just before that layer is drawn. pendingWait
     * counts play frames on map 52 before event 116 runs.
     */
    private int scrollOffset = 0, pendingWait;
    private GameImage[] frontTiles;
    /**
     * Images indexed by tile or scenery kind, loaded on first use by loadMapData and
     * addSignObject; 120 slots, reallocated empty by onLeave(0).
     */
    private GameImage[] tileImages;
    /**
     * Shop cursor, 0..7, wrapped in drawShopMenu and reset by setState(14) and setState(18).
     */
    private byte menuCursor;
    private byte subMenuIndex;
    /**
     * Frames the bag-full box stays up; counted down by drawBattleHud or drawShopMenu on each draw
     * while the box shows.
     */
    private byte messageTimer;
    /**
     * swapLeftPending and swapRightPending are set by one key press in state 15 and applied on the
     * next frame, so the HUD draws one frame without the weapon panel. canAfford false shows the
     * bag-full box; panelOpen false shows the needs-quest box on the place-select screen instead
     * of taking cursor input.
     */
    private boolean swapLeftPending, swapRightPending, canAfford, panelOpen;

    /**
     * Quick counts start at -1 and both boxes start closed (canAfford and panelOpen true); the
     * layer and tile arrays are sized 20 and 120, the same sizes onLeave(0) reallocates.
     */
    public GameScreen(GameCanvas midlet) {
        super(midlet);
        backTiles = new GameImage[15 + 5];
        frontTiles = new GameImage[15 + 5];
        menuCursor = 0;
        swapLeftPending = false;
        swapRightPending = false;
        canAfford = true;
        messageTimer = 0;
        quickCount1 = -1;
        quickCount2 = -1;
        pendingWait = 0;
        subMenuIndex = 0;
        frameCounter = 0;
        tileImages = new GameImage[15 * 8];
        comboAnim = 0;
        panelOpen = true;
    }

    // kind is the tile kind read from the map; column and row give its map cell
    private void addSignObject(int kind, int column, int row) {
        // Defaults cover kinds 8 and 19: the collision row runs from the tile's own column through
        // 3 columns to its right. Kind 9 narrows it to columns column-3 .. column and shifts the
        // picture 72 px further left.
        int offset = 0;
        int shiftX = 0;
        int end = 4;
        switch (kind) {
            case 9:
                end = 1;
                shiftX = 72;
                offset = -3;
                break;
        }
        // Picture position in world pixels: kind 8 at column 10, row 4 gives x = 240 - 44 = 196
        // and y = 96 - 7 = 89; kind 9 in the same cell gives x = 124.
        int realX = (column * 24) - (44 + shiftX);
        int realY = (row * 24) - 7;
        // The cells are marked 31, so the later collision pass in loadMapData, which only writes
        // cells still below 30, leaves them as they are.
        for (int k = offset; k < end; k++) {
            Game.collisionMap[row][column + k] = 31;
        }
        // Every kind uses the same 168 x 54 box and image 82, so only the position and the
        // collision columns differ between kinds.
        Game.addMapObject(realX, realY, 168, 54, 82);
        // The image is loaded once and shared by every sign on the map.
        if (tileImages[82] == null) {
            tileImages[82] = Game.loadImage("" + 82 + ".png");
        }
    }

    /**
     * Applies a horizontal key to the player: action is the direction code compared with
     * player.direction (0 comes from right keys, 2 from left keys). Ground states 0, 1, 14, 15, 24
     * and 25 turn or walk, states 18 and 19 always restart state 0, states 2 and 16 turn into
     * state 2, states 3 and 17 into state 3, and 10, 29 and 34 turn while keeping their state. Any
     * other state ignores the key.
     */
    public static void setPlayerAction(byte action) {
        switch (Game.player.state) {
            case 0:
            case 1:
            case 14:
            case 15:
            case 24:
            case 25:
                // A new direction turns the player; the same direction only marks holdDirection,
                // which the end of the play frame reads to pin the walk frame.
                if (action != Game.player.direction) {
                    // Reversing late in the stand-still animation plays action 20 instead of
                    // turning, and direction is left unchanged. isAtFullStride decides what counts
                    // as late.
                    if (isAtFullStride()) {
                        Game.player.setState((byte) 20);
                        return;
                    }
                    // Turning early in the stand-still animation sets the new direction and
                    // restarts state 0.
                    Game.player.direction = action;
                    Game.player.setState((byte) 0);
                    return;
                } else {
                    // setState(0) is skipped when the player already has the state that stateTable
                    // lists at entry 0 for this hero form, so holding one direction does not call
                    // setState again each frame.
                    Game.player.holdDirection = true;
                    if (Game.player.state != Game.stateTable[Game.heroForm][0]) {
                        Game.player.setState((byte) 0);
                    }
                    return;
                }
            case 18:
            case 19:
                if (action != Game.player.direction) {
                    // From states 18 and 19 any horizontal key, same direction or not, re-enters
                    // state 0.
                    Game.player.direction = action;
                    Game.player.setState((byte) 0);
                } else {
                    Game.player.holdDirection = true;
                    Game.player.setState((byte) 0);
                }
                // When the speed left over from a jump is above walking speed, the walk animation
                // jumps to the per-form frame from getStrideFrame: 13 for form 0, 7 for form 1.
                if (Game.abs(Game.moveSpeed) > Game.player.speed) {
                    Game.player.frameIndex = getStrideFrame();
                }
                return;
            case 2:
            case 16:
                // A turn here always ends in state 2, even when the player was in state 16; a key
                // in the facing direction changes nothing.
                if (action != Game.player.direction) {
                    Game.player.direction = action;
                    Game.player.setState((byte) 2);
                    return;
                }
                return;
            // States 3 and 17 follow the same rule as 2 and 16 but settle in state 3.
            case 3:
            case 17:
                if (action != Game.player.direction) {
                    Game.player.direction = action;
                    Game.player.setState((byte) 3);
                    return;
                }
                return;
            case 10:
                if (action != Game.player.direction) {
                    Game.player.direction = action;
                    // When the previous frame was already in state 10 the turn uses
                    // setStateQuietly; only a state entered during this frame goes through
                    // setState.
                    if (Game.player.initialState != 10) {
                        Game.player.setState((byte) 10);
                        return;
                    }
                    Game.player.setStateQuietly((byte) 10);
                    return;
                }
                return;
            // States 29 and 34 use the same turn rule as state 10, each re-entering its own state.
            case 29:
                if (action != Game.player.direction) {
                    Game.player.direction = action;
                    if (Game.player.initialState != 29) {
                        Game.player.setState((byte) 29);
                        return;
                    }
                    Game.player.setStateQuietly((byte) 29);
                    return;
                }
                return;
            case 34:
                if (action != Game.player.direction) {
                    Game.player.direction = action;
                    if (Game.player.initialState != 34) {
                        Game.player.setState((byte) 34);
                        return;
                    }
                    Game.player.setStateQuietly((byte) 34);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Uses the clearing poll, so the down press is taken from the key state when read.
     */
    private boolean isDownPressed() {
        if (pollKeyAndClear(GameCanvas.keyDown)) {
            return true;
        }
        return false;
    }

    /**
     * Clears the screen to black, shifted down by the shake offset, then moves and paints the
     * parallax layers behind everything else; since drawScrollLayers moves the layers while
     * drawing, layer motion happens once per call of this method.
     */
    private void drawBackdrop(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, Game.shakeOffset, 176, 220);
        drawScrollLayers(g, false);
    }

    /**
     * Lays out up to six icons in a 3 x 2 grid with its first centre at (38, 42) and 19 px steps.
     * Slot 0 is taken first by the equipped weapon's own buff icon when buffSkill is not -3; each
     * active buff then fills the first free slot in array order, and a buff finding no free slot
     * is not drawn.
     */
    private void drawBuffIcons(Graphics g) {
        int[] slotUsed = {0, 0, 0, 0, 0, 0};
        if (Game.items.getEquipped(0) != null && Game.items.getEquipped(0).stats.buffSkill != -3) {
            Game.iconSprite.setAction(Game.items.getEquipped(0).stats.buffIcon);
            Game.iconSprite.paint(g, 38, 42);
            drawFrame(g, 28, 24, 17, 17, 5);
            slotUsed[0] = 1;
        }
        for (int i = 0; i < Game.buffs.length; i++) {
            if (Game.buffs[i] != null) {
                for (int j = 0; j < 6; j++) {
                    if (slotUsed[j] == 0) {
                        // Slot j sits in column j % 3 and row j / 3, so slot 4 is centred at (57,
                        // 61).
                        int tx = 38 + ((j % 3) * 19);
                        int ty = 42 + ((j / 3) * 19);
                        Game.iconSprite.setAction(Game.buffs[i].icon);
                        Game.iconSprite.paint(g, tx, ty);
                        // The black cover grows as remaining falls: with duration 100 and
                        // remaining 25 it is 75 * 17 / 100 = 12 px of the 17 px icon.
                        int coverHeight = ((Game.buffs[i].duration - Game.buffs[i].remaining) * 17) / Game.buffs[i].duration;
                        g.setColor(0x000000);
                        g.fillRect(tx - 9, ty - 17, 17, coverHeight);
                        drawFrame(g, tx - 10, ty - 18, 17, 17, 5);
                        slotUsed[j] = 1;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Paints effects in two passes, the back list and then the front list, each a slot array of
     * indexes into Game.effects where -1 marks an empty slot. A count of 0 skips its pass.
     */
    private static void drawEffects(Graphics g) {
        int count;
        if (Game.backEffectCount > 0) {
            count = 0;
            for (int i = 0; i < Game.backEffectSlots.length; i++) {
                Effect eff = null;
                if (Game.backEffectSlots[i] != -1) {
                    eff = Game.effects[Game.backEffectSlots[i]];
                }
                if (eff != null) {
                    switch (eff.state) {
                        case -1:
                            eff.paint(g);
                            break;
                        default:
                            eff.paint(g);
                            break;
                    }
                    count++;
                }
                // The count check runs after every slot, empty or not, so the scan ends right
                // after the last live effect instead of walking the rest of the slot array.
                if (count >= Game.backEffectCount) {
                    break;
                }
            }
        }
        if (Game.frontEffectCount > 0) {
            count = 0;
            for (int i = 0; i < Game.frontEffectSlots.length; i++) {
                Effect eff = null;
                if (Game.frontEffectSlots[i] != -1) {
                    eff = Game.effects[Game.frontEffectSlots[i]];
                }
                if (eff != null) {
                    eff.paint(g);
                    count++;
                }
                if (count >= Game.frontEffectCount) {
                    break;
                }
            }
        }
    }

    /**
     * Paints monsters in the order given by the first drawCount entries of drawOrder; each entry
     * names a slot, and the slot holds the index into Game.monsters or -1. Monsters outside state
     * -1 also get a health bar while hurtEffect is set.
     */
    private void drawMonsters(Graphics g) {
        for (int i = 0; i < Game.drawCount; i++) {
            if (Game.monsterSlots[Game.drawOrder[i]] != -1) {
                int monsterIndex = Game.monsterSlots[Game.drawOrder[i]];
                if (Game.monsters[monsterIndex] != null) {
                    switch (Game.monsters[monsterIndex].state) {
                        case -1:
                            Game.monsters[monsterIndex].render(g);
                            break;
                        default:
                            Game.monsters[monsterIndex].render(g);
                            if (Game.monsters[monsterIndex].hurtEffect) {
                                Game.monsters[monsterIndex].drawHealthBar(g);
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Paints every NPC that Game.isNpcActive accepts, scanning the whole array because empty
     * entries can sit anywhere in it.
     */
    private static void drawNpcs(Graphics g) {
        for (int i = 0; i < Game.npcs.length; i++) {
            if (Game.npcs[i] != null) {
                if (Game.isNpcActive(Game.npcs[i])) {
                    switch (Game.npcs[i].state) {
                        case -1:
                            Game.npcs[i].paint(g);
                            break;
                        default:
                            Game.npcs[i].paint(g);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Two shapes share this method. Types 1 and 5 draw an open-cornered square outline of side
     * width, cyan or white. Types 2, 3 and 4 draw a 3 px high bar: height is the full length,
     * drawn first in grey, and width is the filled part in yellow, cyan or red, with type 3 adding
     * dark outlines. The clamp keeps the fill within the bar.
     */
    private static void drawFrame(Graphics g, int x, int y, int width, int height, int type) {
        // For example drawFrame(g, 25, 15, 50, 39, 4) fills all 39 px red because 50 is cut to 39.
        if (width > height) {
                width = height;
            }
        switch (type) {
            case 1:
                g.setColor(0x00FFFF);
                g.drawLine(x + 1, y, x + width, y);
                g.drawLine(x, y + 1, x, y + width);
                g.drawLine(x + width + 1, y + 1, x + width + 1, y + width);
                g.drawLine(x + 1, y + width + 1, x + width, y + width + 1);
                break;
            case 2:
                g.setColor(0x484848);
                g.drawLine(x, y, x + height, y);
                g.drawLine(x, y + 1, x + height, y + 1);
                g.drawLine(x, y + 2, x + height, y + 2);
                g.setColor(0xE0CB15);
                g.drawLine(x, y, x + width, y);
                g.setColor(0xFFFE16);
                g.drawLine(x, y + 1, x + width, y + 1);
                g.drawLine(x, y + 2, x + width, y + 2);
                break;
            case 3:
                g.setColor(0x484848);
                g.drawLine(x, y, x + height, y);
                g.drawLine(x, y + 1, x + height, y + 1);
                g.drawLine(x, y + 2, x + height, y + 2);
                g.setColor(0x00FFFF);
                g.drawLine(x, y, x + width, y);
                g.drawLine(x, y + 1, x + width, y + 1);
                g.setColor(0x00A7BD);
                g.drawRect(x, y - 1, width, 3);
                g.setColor(0x000000);
                g.drawRect(x - 1, y - 1, height + 2, 4);
                break;
            case 4:
                g.setColor(0x484848);
                g.drawLine(x, y, x + height, y);
                g.drawLine(x, y + 1, x + height, y + 1);
                g.drawLine(x, y + 2, x + height, y + 2);
                g.setColor(0xE50000);
                g.drawLine(x, y, x + width, y);
                g.setColor(0xFF0004);
                g.drawLine(x, y + 1, x + width, y + 1);
                g.drawLine(x, y + 2, x + width, y + 2);
                break;
            case 5:
                g.setColor(0xFFFFFF);
                g.drawLine(x + 1, y, x + width, y);
                g.drawLine(x, y + 1, x, y + width);
                g.drawLine(x + width + 1, y + 1, x + width + 1, y + width);
                g.drawLine(x + 1, y + width + 1, x + width, y + width + 1);
                break;
        }
    }

    /**
     * Draws the map tiles inside the 176 x 220 view: the first cell is camera / 24 and the last
     * one past the cell at the far edge, cut to the last row and column. With cameraX 100 the
     * columns are 4 to 12.
     */
    private void drawTiles(Graphics g) {
        int cols = Game.tileMap[0].length;
        int rows = Game.tileMap.length;
        int startCol = Game.cameraX / 24;
        int startRow = Game.cameraY / 24;
        int endCol = (Game.cameraX + 176) / 24 + 1;
        if (endCol >= cols) {
            endCol = cols - 1;
        }
        int endRow = (Game.cameraY + 220) / 24 + 1;
        if (endRow >= rows) {
            endRow = rows - 1;
        }
        for (int i = startRow; i <= endRow; i++) {
            for (int j = startCol; j <= endCol; j++) {
                // Nonzero tiles are drawn and then fall through into case 0's break; tile 0 draws
                // nothing.
                switch (Game.tileMap[i][j]) {
                    default:
                        int realX = 24 * j - Game.cameraX;
                        int realY = 24 * i - Game.cameraY + Game.shakeOffset;
                        tileImages[Game.tileMap[i][j]].draw(g, realX, realY, Graphics.LEFT | Graphics.TOP);
                    case 0:
                        break;
                }
            }
        }
    }

    /**
     * Per layer, x is moved first (skipped for mode 1, which is fixed to the world) and the layer
     * drawn after. Mode 0 moves opposite to moveSpeed, mode 2 at half of that and mode 5 scaled by
     * the layer's speed field, all three only while the camera scrolled horizontally this frame;
     * mode -1 drifts by its speed on every call. x then wraps by the image width.
     */
    private void drawScrollLayers(Graphics g, boolean alt) {
        int backScrollX = 0;
        if (!alt && scrollLayers != null) {
            for (byte i = 0; i < scrollLayers.length; i++) {
                if (scrollLayers[i][4] != 1) {
                    backScrollX = 0;
                    switch (scrollLayers[i][4]) {
                        case 0:
                            if (Game.scrollingLeft || Game.scrollingRight) {
                                backScrollX = -Game.moveSpeed;
                            }
                            break;
                        case 2:
                            if (Game.scrollingLeft || Game.scrollingRight) {
                                backScrollX = -(Game.moveSpeed >> 1);
                            }
                            break;
                        case 5:
                            if (Game.scrollingLeft || Game.scrollingRight) {
                                switch (i) {
                                    case -1:
                                        backScrollX = -((Game.moveSpeed * 140) >> 7);
                                        break;
                                    default:
                                        // [2] is fixed point, so [2] >> 7 is its pixel value used
                                        // as a factor over 128: a value of 64 moves the layer at
                                        // half of moveSpeed.
                                        backScrollX = -((Game.moveSpeed * (scrollLayers[i][2] >> 7)) >> 7);
                                        break;
                                }
                            }
                            break;
                        case -1:
                            backScrollX = -scrollLayers[i][2];
                            break;
                    }
                    if (scrollLayers[i][5] != 0) {
                        // weight is how far the camera sits below its top limit of 24, as a
                        // fraction of 260 px in units of 1/128: with cameraY 154 it is (130 << 7)
                        // / 260 = 64, so a layer with [6] = 40 shifts 64 * 40 >> 7 = 20 px.
                        int weight = ((Game.cameraY - 24) << 7) / 260;
                        scrollOffset = (weight * scrollLayers[i][6]) >> 7;
                    } else {
                        scrollOffset = 0;
                    }
                    if (backScrollX != 0) {
                        scrollLayers[i][0] += backScrollX;
                    }
                    // Wrapping keeps the pixel x within about 0..176: a layer 176 px wide at -3 px
                    // moves to 173 px, and one past 176 px moves back by 176.
                    if (scrollLayers[i][0] < 0) {
                        scrollLayers[i][0] += Game.toFixed(scrollLayers[i][3]);
                    }
                    if (scrollLayers[i][0] >> 7 > 176) {
                        scrollLayers[i][0] -= Game.toFixed(scrollLayers[i][3]);
                    }
                }
                // never reached: alt is always false inside this loop
                if (alt) {
                    int realX = scrollLayersAlt[i][0] >> 7;
                    int realY;
                    if (scrollLayersAlt[i][5] == 2) {
                        realY = scrollLayersAlt[i][1] + Game.shakeOffset;
                    } else {
                        realY = scrollLayersAlt[i][1] - Game.cameraY + Game.shakeOffset;
                    }
                    if (scrollLayersAlt[i][4] != 1) {
                        if (scrollLayersAlt[i][3] < 176) {
                            frontTiles[i].draw(g, realX, realY, Graphics.LEFT | Graphics.TOP);
                            frontTiles[i].draw(g, realX - scrollLayersAlt[i][3], realY, Graphics.LEFT | Graphics.TOP);
                            frontTiles[i].draw(g, realX - (scrollLayersAlt[i][3] << 1), realY, Graphics.LEFT | Graphics.TOP);
                            frontTiles[i].draw(g, realX + scrollLayersAlt[i][3], realY, Graphics.LEFT | Graphics.TOP);
                        } else {
                            frontTiles[i].draw(g, realX, realY, Graphics.LEFT | Graphics.TOP);
                            frontTiles[i].draw(g, realX - scrollLayersAlt[i][3], realY, Graphics.LEFT | Graphics.TOP);
                        }
                    } else {
                        realX = realX - Game.cameraX;
                        frontTiles[i].draw(g, realX, realY, Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    // x comes from the wrapped layer position; y is a screen position for vertical
                    // mode 2 and a world position otherwise, and both follow the shake and
                    // scrollOffset.
                    int realX = scrollLayers[i][0] >> 7;
                    int realY;
                    if (scrollLayers[i][5] == 2) {
                        realY = scrollLayers[i][1] + Game.shakeOffset + scrollOffset;
                    } else {
                        realY = scrollLayers[i][1] - Game.cameraY + Game.shakeOffset + scrollOffset;
                    }
                    // Mode 1 layers are fixed to the world. On the listed maps the layer image is
                    // drawn at x - cameraX; on every other map the layer's place in the draw order
                    // paints the scenery objects that loadMapData registered through addMapObject,
                    // each only when Game.isOnScreen accepts its box.
                    if (scrollLayers[i][4] == 1) {
                        switch (Game.mapId) {
                            case 32:
                            case 33:
                            case 34:
                            case 47:
                            case 48:
                            case 49:
                            case 50:
                            case 51:
                            case 52:
                            case 53:
                            case 57:
                                realX = realX - Game.cameraX;
                                backTiles[i].draw(g, realX, realY, Graphics.LEFT | Graphics.TOP);
                                break;
                            default:
                                if (Game.mapObjectCount > 0) {
                                    for (int h = 0; h < Game.mapObjectCount; h++) {
                                        int dx = Game.mapObjects[h][0];
                                        int dy = Game.mapObjects[h][1];
                                        if (Game.isOnScreen(dx, dy, Game.mapObjects[h][2], Game.mapObjects[h][3])) {
                                            tileImages[Game.mapObjects[h][4]].draw(g, dx - Game.cameraX, dy - Game.cameraY + Game.shakeOffset, Graphics.LEFT | Graphics.TOP);
                                        }
                                    }
                                }
                                break;
                        }
                    } else {
                        // Mode 6 paints the overlay objects registered through addOverlayObject in
                        // the same way.
                        if (scrollLayers[i][4] == 6) {
                            if (Game.overlayCount > 0) {
                                for (int h = 0; h < Game.overlayCount; h++) {
                                    int dx = Game.overlayObjects[h][0];
                                    int dy = Game.overlayObjects[h][1];
                                    if (Game.isOnScreen(dx, dy, Game.overlayObjects[h][2], Game.overlayObjects[h][3])) {
                                        tileImages[Game.overlayObjects[h][4]].draw(g, dx - Game.cameraX, dy - Game.cameraY + Game.shakeOffset, Graphics.LEFT | Graphics.TOP);
                                    }
                                }
                            }
                        } else if (scrollLayers[i][3] < 176) {
                            // A layer narrower than the screen is drawn four times, at x - 2w, x -
                            // w, x and x + w, so its copies cover the 176 px view; a wider one
                            // needs only x and x - w. With w = 176 and x = 100 the copies land at
                            // 100 and -76.
                            backTiles[i].draw(g, realX, realY, Graphics.LEFT | Graphics.TOP);
                            backTiles[i].draw(g, realX - scrollLayers[i][3], realY, Graphics.LEFT | Graphics.TOP);
                            backTiles[i].draw(g, realX - (scrollLayers[i][3] << 1), realY, Graphics.LEFT | Graphics.TOP);
                            backTiles[i].draw(g, realX + scrollLayers[i][3], realY, Graphics.LEFT | Graphics.TOP);
                        } else {
                            backTiles[i].draw(g, realX, realY, Graphics.LEFT | Graphics.TOP);
                            backTiles[i].draw(g, realX - scrollLayers[i][3], realY, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
            }
        }
    }

    /**
     * One row per place on the selection screen: [0] and [1] give the picture position, [2] and
     * [3] the name position (the cursor sits beside it), [4] the map id the place enters, [5] the
     * quest index that must be at status 3 or 4, or -1 for none, and [6] and [7] two numbers drawn
     * under the picture with numberImages[10] between them. drawMapSelect adds a 12, 9 margin to
     * every position.
     */
    private static final short[][] layoutTable = {
        {11, 34, 67, 24, 0, -1, 1, 4},
        {18, 107, 5, 97, 4, 0, 5, 8},
        {76, 68, 134, 62, 8, 1, 9, 12},
        {79, 141, 135, 130, 12, 2, 13, 16},};

    /**
     * Draws the place-select screen and handles its keys in the same call. worldIndex selects
     * which rows of layoutTable are shown and Game.selectIndex is the cursor within them, wrapping
     * at both ends. Fire enters the place when its quest requirement is met and otherwise opens
     * the needs-quest box; back returns to play and moves the player sideways, 50 px right in
     * world 0 and 60 px left otherwise.
     */
    private void drawMapSelect(Graphics g) {
        g.setColor(0x565454);
        g.fillRect(0, 0, 176, 220);
        int offset = 0;
        int count = 4;
        if (Game.worldIndex == 0) {
            offset = 0;
            count = 4;
        } else {
            offset = 4;
            count = 5;
        }
        for (int k = 0; k < count; k++) {
            // Each place shows its picture, its two numbers 19 and 37 px right of the picture and
            // 34 px down with the separator at 26 px, and three name lines from stageNames at k, k
            // + 4 and k + 8, 18 px apart.
            game.placeImages[k + offset].draw(g, layoutTable[k + offset][0] + 12, layoutTable[k + offset][1] + 9, Graphics.LEFT | Graphics.TOP);
            Game.drawNumber(g, game.numberImages, layoutTable[k + offset][6], layoutTable[k + offset][0] + 12 + 19, layoutTable[k + offset][1] + 9 + 34, false);
            game.numberImages[10].draw(g, layoutTable[k + offset][0] + 12 + 13 + 13, layoutTable[k + offset][1] + 9 + 34, Graphics.LEFT | Graphics.TOP);
            Game.drawNumber(g, game.numberImages, layoutTable[k + offset][7], layoutTable[k + offset][0] + 12 + 13 + 24, layoutTable[k + offset][1] + 9 + 34, true);
            g.setColor(0xffffff);
            g.drawString(game.stageNames[k + offset], layoutTable[k + offset][2] + 12, layoutTable[k + offset][3] + 9, Graphics.LEFT | Graphics.TOP);
            g.drawString(game.stageNames[k + offset + 4], layoutTable[k + offset][2] + 12, layoutTable[k + offset][3] + 9 + 18, Graphics.LEFT | Graphics.TOP);
            g.drawString(game.stageNames[k + offset + 8], layoutTable[k + offset][2] + 12, layoutTable[k + offset][3] + 9 + 36, Graphics.LEFT | Graphics.TOP);
        }
        // The cursor is drawn by Game.items.drawCursor beside the selected place's name.
        Game.items.drawCursor(g, layoutTable[Game.selectIndex + offset][2] + 7 + 12, layoutTable[Game.selectIndex + offset][3] + 10 + 9, 0);
        if (!panelOpen) {
            WindowFrame.drawFrame(g, 28, 80, 120, 60);
            g.setColor(0xffffff);
            g.drawString("需任务开启", 88, 95, 17);
        }
        if (panelOpen) {
            if (pollKeyAndClear(GameCanvas.keyUp)) {
                Game.items.frameTicks[0] = 0;
                Game.selectIndex--;
                if (Game.selectIndex < 0) {
                    Game.selectIndex = count - 1;
                }
            } else if (pollKeyAndClear(GameCanvas.keyDown)) {
                Game.items.frameTicks[0] = 0;
                Game.selectIndex++;
                if (Game.selectIndex >= count) {
                    Game.selectIndex = 0;
                }
            } else if (pollKeyAndClear(GameCanvas.keyFire)) {
                // A place is open when its row's quest field is -1 or that quest's status is 3 or
                // 4.
                boolean open = false;
                if (layoutTable[Game.selectIndex + offset][5] == -1) {
                    open = true;
                } else if (ScriptRunner.quests[layoutTable[Game.selectIndex + offset][5]].status == 4 || ScriptRunner.quests[layoutTable[Game.selectIndex + offset][5]].status == 3) {
                    open = true;
                }
                if (!open) {
                    panelOpen = false;
                } else {
                    // Once quest 0 is at status 4, entering a place first needs fee 0 paid. A bag
                    // with fewer than 9 free slots shows the "bag full" box and steps the player
                    // away from the panel instead. If beginSend returns true, the entry waits
                    // for that flow and the scene does not switch here.
                    if (!isDone((byte) 0) && ScriptRunner.quests[0].status == 4) {
                        if (!hasFreeSlots(9)) {
                            Game.items.frameTicks[0] = 0;
                            Game.selectIndex = 0;
                            setState((byte) 1);
                            if (Game.worldIndex == 0) {
                                Game.player.posX += Game.toFixed(50);
                            } else {
                                Game.player.posX -= Game.toFixed(60);
                            }
                            messageTimer = 30;
                            canAfford = false;
                            return;
                        } else if (beginSend((byte) 0)) {
                            return;
                        }
                    }
                    // mapId comes from the row's field [4], and entryPoint 2 makes loadMapData
                    // place the player one tile right of the kind 54 marker; the cursor resets for
                    // the next visit.
                    Game.items.frameTicks[0] = 0;
                    Game.mapId = layoutTable[Game.selectIndex + offset][4];
                    Game.entryPoint = 2;
                    Game.selectIndex = 0;
                    changeScreen((byte) 1, (byte) 0);
                }
            } else if (pollKeyAndClear(GameCanvas.keyBack)) {
                // Back takes the same exit steps as the bag-full path above, without the message
                // box.
                Game.items.frameTicks[0] = 0;
                Game.selectIndex = 0;
                setState((byte) 1);
                if (Game.worldIndex == 0) {
                    Game.player.posX += Game.toFixed(50);
                } else {
                    Game.player.posX -= Game.toFixed(60);
                }
            }
        } else {
            // Any key closes the "needs quest" box, and is used up by it.
            if (game.keyPressed != 0) {
                panelOpen = true;
                clearKeys();
            }
        }
    }

    /**
     * Paints the player group in a fixed order: overhead icon 30 px above the player, clone
     * images, aura, the player unless in state -1, its health bar while hurtEffect is set, and the
     * pet last, on top.
     */
    private void drawPlayerOverlay(Graphics g) {
        if (Game.player.overheadIcon[0] > 0) {
            Game.iconSprite.setAction(Game.player.overheadIcon[1]);
            Game.iconSprite.paint(g, Game.player.getScreenX(), Game.player.getScreenY() - 30);
        }
        if (Game.cloneActive || Game.cloneBuff) {
            for (int k = 0; k < Game.clones.length; k++) {
                Game.clones[k].paint(g, Game.clones[k].getScreenX(), Game.clones[k].getScreenY());
            }
        }
        if (Game.auraActive) {
            Game.auraPlayer.paint(g, Game.auraPlayer.getScreenX(), Game.auraPlayer.getScreenY());
        }
        if (Game.player.state != -1) {
            Game.player.render(g);
        }
        if (Game.player.hurtEffect) {
            Game.player.drawHealthBar(g);
        }
        Game.pet.paint(g, Game.pet.getScreenX(), Game.pet.getScreenY());
    }

    /**
     * Paints the in-play HUD and runs the timers of its messages. Bar lengths are proportional: hp
     * uses 39 px, so hp 30 of 60 gives 19 px; exp also uses 39 px and weapon durability 55 px. The
     * weapon panel follows the player in state 15 and is hidden while a swap is pending. Skill
     * slots show a cooldown cover, the message line rises and blinks, and the bag-full box closes
     * on its timer or any key.
     */
    private void drawBattleHud(Graphics g) {
        int weaponX = 111;
        int weaponY = 23;
        int durabilityWidth = 0;
        if (Game.items.getEquipped(0) != null) {
            // Integer division: durability 7 of 20 gives 7 * 55 / 20 = 19 px.
            durabilityWidth = (Game.items.getEquipped(0).stats.durability * 55) / Game.items.getEquipped(0).stats.maxDurability;
        }
        int hpWidth = (Game.player.hp * 39) / Game.player.maxHp;
        int expWidth = (Player.exp * 39) / Player.nextExp;
        if (state == 15) {
            weaponX = Game.player.getScreenX() - 20;
            weaponY = Game.player.getScreenY() - 50;
        }
        if (!swapRightPending && !swapLeftPending) {
            if (Game.items.getEquipped(0) != null) {
                drawFrame(g, weaponX - 9 - 1, weaponY - 17 - 1, 17, 17, 1);
                g.setColor(0x2D0138);
                g.fillRect(weaponX - 9, weaponY - 17, 17, 17);
                Game.iconSprite.setAction(Game.items.getEquipped(0).iconId);
                Game.iconSprite.paint(g, weaponX, weaponY);
            }
            if (Game.items.getEquipped(1) != null) {
                game.weaponImages[Game.items.getEquipped(1).stats.imageIndex].draw(g, 13 + weaponX, -15 + weaponY, Graphics.LEFT | Graphics.TOP);
            }
            if (Game.items.getEquipped(2) != null) {
                game.weaponImages[Game.items.getEquipped(2).stats.imageIndex].draw(g, 33 + weaponX, -15 + weaponY, Graphics.LEFT | Graphics.TOP);
            }
            drawFrame(g, weaponX - 9, weaponY + 5, durabilityWidth, 55, 3);
        }
        drawFrame(g, 25, 15, hpWidth, 39, 4);
        drawFrame(g, 25, 15 + 4, expWidth, 39, 2);
        // Maps below 16 show the place and stage: mapId 6 takes name lines from stageNames[1], [5]
        // and [9] and shows stage 6 % 4 + 1 = 3.
        if (Game.mapId < 16) {
            int i = (Game.mapId >> 2);
            Game.drawOutlinedText(g, game.stageNames[i], 5, 37, 20, 0xffffff, 0x0235E8);
            Game.drawOutlinedText(g, game.stageNames[i + 4], 5, 55, 20, 0xffffff, 0x0235E8);
            Game.drawOutlinedText(g, game.stageNames[i + 8], 5, 73, 20, 0xffffff, 0x0235E8);
            Game.drawOutlinedText(g, "" + ((Game.mapId % 4) + 1) + "", 7, 95 + 1, 20, 0xffffff, 0x0235E8);
        }
        // The combo text appears only from a combo of 2 upward.
        if (Game.combo > 1) {
            Game.drawOutlinedText(g, Game.combo + "  连击!!", 175, 80, 24, 0xffffff, 0x0235E8);
            if (comboAnim < 2) {
                comboAnim++;
            }
        } else {
            comboAnim = 0;
        }
        game.hudFrame.draw(g, 0, 0, Graphics.LEFT | Graphics.TOP);
        game.hudBadge.draw(g, 14 + 8, 14, Graphics.LEFT | Graphics.TOP);
        Game.drawNumber(g, Game.items.moneyDigits, Player.level, 8, 2 + 16, true);
        game.hudLeftCap.draw(g, 5, 195, Graphics.LEFT | Graphics.TOP);
        game.hudRightCap.draw(g, 171, 195, Graphics.TOP | Graphics.RIGHT);
        Game.items.moneyDigits[7].draw(g, 33 + 3, 183 + 8, Graphics.LEFT | Graphics.TOP);
        Game.items.moneyDigits[9].draw(g, 60 + 3, 183 + 8, Graphics.LEFT | Graphics.TOP);
        Game.items.moneyDigits[11].draw(g, 87 + 3, 183 + 8, Graphics.LEFT | Graphics.TOP);
        Game.items.moneyDigits[12].draw(g, 114 + 3, 183 + 8, Graphics.LEFT | Graphics.TOP);
        Game.items.rectFrame.draw(g, 33 + 5, 181 + 18, Graphics.LEFT | Graphics.TOP);
        Game.items.rectFrame.draw(g, 60 + 5, 181 + 18, Graphics.LEFT | Graphics.TOP);
        Game.items.rectFrame.draw(g, 87 + 5, 181 + 18, Graphics.LEFT | Graphics.TOP);
        Game.items.rectFrame.draw(g, 114 + 5, 181 + 18, Graphics.LEFT | Graphics.TOP);
        // A ready skill gets a white frame; while it cools, a black cover (cooldown << 4) /
        // maximum px high is drawn over the icon, so 30 of 60 frames gives 8 of 16 px.
        if ((Game.items.getEquipped(0) != null) && (Game.items.getEquipped(0).stats.skill1 != -3)) {
            Game.iconSprite.setAction(Game.items.getEquipped(0).stats.skill1Icon);
            if (Game.items.getEquipped(0).stats.skill1Cooldown[0] == 0) {
                drawFrame(g, 34 + 5, 175 + 25, 17, 17, 5);
                Game.iconSprite.paint(g, 44 + 5, 193 + 25);
            } else {
                Game.iconSprite.paint(g, 44 + 5, 194 + 25);
                int coverHeight = (Game.items.getEquipped(0).stats.skill1Cooldown[0] << 4) / Game.items.getEquipped(0).stats.skill1Cooldown[1];
                g.setColor(0x000000);
                g.fillRect(35 + 5, 176 + 25, 16, coverHeight);
            }
        }
        if ((Game.items.getEquipped(0) != null) && (Game.items.getEquipped(0).stats.skill2 != -3)) {
            Game.iconSprite.setAction(Game.items.getEquipped(0).stats.skill2Icon);
            if (Game.items.getEquipped(0).stats.skill2Cooldown[0] == 0) {
                drawFrame(g, 60 + 6, 175 + 25, 17, 17, 5);
                Game.iconSprite.paint(g, 70 + 6, 193 + 25);
            } else {
                Game.iconSprite.paint(g, 70 + 6, 194 + 25);
                int coverHeight = (Game.items.getEquipped(0).stats.skill2Cooldown[0] << 4) / Game.items.getEquipped(0).stats.skill2Cooldown[1];
                g.setColor(0x000000);
                g.fillRect(61 + 6, 176 + 25, 16, coverHeight);
            }
        }
        drawBuffIcons(g);
        // messageTick rises by one per draw: the colour alternates on each tick, the text moves up
        // 1 px per tick, and after the tick passes 15 the message is hidden and the tick reset, so
        // a message lasts 16 draws.
        if (Game.messageVisible) {
            if ((++Game.messageTick) % 2 == 0) {
                g.setColor(250, 70, 70);
            } else {
                g.setColor(250, 255, 255);
            }
            String str = null;
            // Only types 50, 56 and 57 set a text: 50 shows the experience gained, 56 the
            // durability warning and 57 the cooldown warning raised by useSkillSlot. Type 54 draws
            // nothing.
            switch (Game.messageType) {
                case 50:
                    str = "经验 +" + Game.expGained + "";
                    break;
                case 56:
                    str = "武器耐久不足";
                    break;
                case 57:
                    str = "技能正在冷却中";
                    break;
            }
            if (Game.messageType == 52 || Game.messageType == 53) {
                if (Game.messageTick % 2 == 0) {
                    Game.drawOutlinedText(g, str, 88 - 23, 48, 20, 0xffffff, 0x0235E8);
                }
            } else if (Game.messageType != 54) {
                g.drawString(str, 88, 220 - Game.messageTick - 5, Graphics.BOTTOM | Graphics.HCENTER);
            }
            if (Game.messageTick > 15) {
                Game.messageVisible = false;
                Game.messageTick = 0;
            }
        }
        // Quick-item icons with their bag counts from quickCount1/2, shown only while a quick item
        // is set.
        if (Game.quickItem1 > -1) {
            Game.iconSprite.setAction(Game.quickIcon1);
            Game.iconSprite.paint(g, 103, 218);
            Game.drawNumber(g, game.numberImages, quickCount1, 113, 210, false);
        }
        if (Game.quickItem2 > -1) {
            Game.iconSprite.setAction(Game.quickIcon2);
            Game.iconSprite.paint(g, 130, 218);
            Game.drawNumber(g, game.numberImages, quickCount2, 140, 210, false);
        }
        // The bag-full box closes when messageTimer runs out or when any key is down; the key is
        // not cleared here.
        if (!canAfford) {
            WindowFrame.drawFrame(g, 28, 80, 120, 60);
            g.setColor(0xffffff);
            g.drawString("背包空间不足!", 88, 95, 17);
            if (messageTimer > 0) {
                messageTimer--;
            } else {
                canAfford = true;
            }
            if (game.keyPressed != 0) {
                messageTimer = 0;
                canAfford = true;
            }
        }
    }

    /**
     * Shop menu with 8 entries. Entries 0–6 show the price from game.smsRequired[3+i] times smsPrice,
     * and entry 7 returns to the pause menu. Entry 0 becomes the 4x EXP offer after fee 1 is paid,
     * and a plain notice once fee 3 is paid. Item entries first check that bag 0 has room for the
     * whole reward.
     */
    private void drawShopMenu(Graphics g) {
        // The entry texts are rebuilt on every call, so entry 0 always reflects the fees paid so
        // far.
        int offset = 0;
        g.setColor(0x565454);
        g.fillRect(0, 0, 176, 220);
        Game.drawOutlinedText(g, "随身商店", 88, 0 + 9, 17, 0xffffff, 0xf55200);
        String[] sz = new String[]{"双倍经验", "获得魔晶石", "极品装备", "恢复品礼包", "百宝箱礼包", "大发横财", "富可敌国", "系统菜单"};
        g.setColor(0x000000);
        for (int i = 0; i < sz.length; i++) {
            // Order matters: the 4x label is set before the price is appended, and the fee 3
            // notice then replaces the whole text, price included.
            if (i == 0 && isDone((byte) 1)) {
                sz[i] = "四倍经验";
            }
            if (i != 7) {
                // Entry i's price is smsRequired[3 + i] * smsPrice, so entry 0 reads index 3 and
                // entry 6 index 9.
                sz[i] = sz[i] + "(" + (game.smsRequired[3 + i] * game.smsPrice) + "元)";
            }
            if (i == 0 && isDone((byte) 3)) {
                sz[i] = "四倍经验已开启";
            }
            g.drawString(sz[i], 35, offset + 9 + 20 * i + 20, Graphics.LEFT | Graphics.TOP);
        }
        Game.items.drawCursor(g, 17, offset + 9 + 20 * menuCursor + 28, 0);
        if (!canAfford) {
            WindowFrame.drawFrame(g, 28, 80, 120, 60);
            g.setColor(0xffffff);
            g.drawString("背包空间不足!", 88, 95, 17);
            if (messageTimer > 0) {
                messageTimer--;
            } else {
                canAfford = true;
            }
            // The key is not cleared here, so the key checks below still poll it during this call.
            if (game.keyPressed != 0) {
                messageTimer = 0;
                canAfford = true;
            }
        }
        game.softKeyImages[0].draw(g, 7, 218, Graphics.LEFT | Graphics.BOTTOM);
        game.softKeyImages[1].draw(g, 170, 218, Graphics.RIGHT | Graphics.BOTTOM);
        if (pollKeyAndClear(GameCanvas.keyFire)) {
            // Each item entry asks hasFreeSlots for as many slots as startSend makes add calls for
            // its id: one addItems call for id 4, five addItem calls for id 5, four calls for id 6
            // and eleven for id 7. Too few opens the bag-full box for 30 draws. Gold entries 5 and
            // 6 need no room.
            switch (menuCursor) {
                case 0:
                    // Entry 0 asks for fee 1 first, fee 3 once fee 1 is done, and does nothing
                    // after fee 3.
                    if (!isDone((byte) 3)) {
                        if (isDone((byte) 1)) {
                            beginSend((byte) 3);
                        } else {
                            beginSend((byte) 1);
                        }
                    }
                    break;
                case 1:
                    if (hasFreeSlots(1)) {
                        beginSend((byte) 4);
                    } else {
                        messageTimer = 30;
                        canAfford = false;
                    }
                    break;
                case 2:
                    if (hasFreeSlots(5)) {
                        beginSend((byte) 5);
                    } else {
                        messageTimer = 30;
                        canAfford = false;
                    }
                    break;
                case 3:
                    if (hasFreeSlots(4)) {
                        beginSend((byte) 6);
                    } else {
                        messageTimer = 30;
                        canAfford = false;
                    }
                    break;
                case 4:
                    if (hasFreeSlots(11)) {
                        beginSend((byte) 7);
                    } else {
                        messageTimer = 30;
                        canAfford = false;
                    }
                    break;
                case 5:
                    beginSend((byte) 8);
                    break;
                case 6:
                    beginSend((byte) 9);
                    break;
                // Entry 7 opens the pause menu, whereas back returns straight to play.
                case 7:
                    setState((byte) 0);
                    break;
            }
        } else if (pollKeyAndClear(GameCanvas.keyBack)) {
            setState((byte) 1);
        } else if (pollKeyAndClear(GameCanvas.keyUp)) {
            Game.items.frameTicks[0] = 0;
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = (byte) (sz.length - 1);
            }
        } else if (pollKeyAndClear(GameCanvas.keyDown)) {
            Game.items.frameTicks[0] = 0;
            menuCursor++;
            if (menuCursor > (byte) (sz.length - 1)) {
                menuCursor = 0;
            }
        }
    }

    /**
     * Runs the action of a dialog whose name is a number; only 104 has one. It empties bag and
     * equipment, adds item 177 and calls replaceMainBag, clears the bag again, puts items 108,
     * 142, 121 and 145 in equipment pages 0, 3, 4 and 5, adds ten each of items 160 and 163,
     * recomputes stats and schedules map 53 at entry 0, which the next play frame carries out.
     */
    private static void runDialogAction(int id) {
        switch (id) {
            default:
                break;
            case 104:
                Game.items.bagGrid.reset();
                Game.items.equipment.reset();
                Game.items.bagGrid.addItem(new Item(177));
                Game.items.bagGrid.replaceMainBag(Game.items.pageIndex, Game.items.cursorSlot);
                Game.items.bagGrid.reset();
                Game.items.equipment.pages[0].putItem(new Item(108));
                Game.items.equipment.pages[3].putItem(new Item(142));
                Game.items.equipment.pages[4].putItem(new Item(121));
                Game.items.equipment.pages[5].putItem(new Item(145));
                Game.items.bagGrid.addItems(new Item(160), 10);
                Game.items.bagGrid.addItems(new Item(163), 10);
                Player.recalculate(Game.player);
                Game.nextMapId = 53;
                Game.entryPoint = 0;
                Game.mapChangePending = true;
                break;
        }
    }

    /**
     * The attack input: number key 5 or fire, held down, and only in hero forms other than 0.
     */
    private boolean isAttackHeld() {
        // Uses pollKey rather than the clearing poll, so the check keeps reporting true while the
        // key is down and can chain attack states 9, 11, 12 and 13 frame after frame.
        if (Game.heroForm != 0 && (pollKey((byte) 5) || pollKey(GameCanvas.keyFire))) {
            return true;
        }
        return false;
    }

    /**
     * Sets up parallax rows by map group: most groups get a screen-fixed layer moving at half
     * speed over a world-anchored layer 300 px down, maps 8 to 10 and 53 one screen-fixed layer,
     * and maps 1, 4, 7, 14 and 55 one mode-1 row that only marks where scenery objects are
     * painted. Rows are written in pixels and converted afterwards. Maps in no group keep the
     * current scrollLayers, which onLeave(0) sets to null.
     */
    private void loadMapLayers() {
        Game.backgroundScroll = 0;
        switch (Game.mapId) {
            case 0:
            case 5:
            case 11:
            case 15:
            case 54:
                scrollLayers = new int[][]{{24, 0, 0, 176, 2, 2, 0}, {24, 300, 0, 176, 0, 0, 0}};
                backTiles[0] = Game.loadImage("backmap0.png");
                backTiles[1] = Game.loadImage("backmap1.png");
                break;
            case 1:
            case 4:
            case 7:
            case 14:
            case 55:
                scrollLayers = new int[][]{{0, 0, 0, 0, 1, 0, 0}};
                break;
            case 2:
            case 3:
            case 6:
            case 12:
            case 13:
            case 56:
            case 57:
                scrollLayers = new int[][]{
                    {24, 0, 0, 176, 2, 2, 0},
                    {24, 300, 0, 176, 0, 0, 0},};
                backTiles[0] = Game.loadImage("backmap40.png");
                backTiles[1] = Game.loadImage("backmap41.png");
                break;
            case 8:
            case 9:
            case 10:
            case 53:
                scrollLayers = new int[][]{{24, 0, 0, 176, 0, 2, 0}};
                backTiles[0] = Game.loadImage("backmap90.png");
                break;
        }
        // Only x and speed are converted; y and width stay in pixels, as drawScrollLayers expects.
        // An x of 24 becomes toFixed(24) and reads back as 24 px after >> 7.
        if (scrollLayers != null) {
            for (int i = 0; i < scrollLayers.length; i++) {
                scrollLayers[i][0] = Game.toFixed(scrollLayers[i][0]);
                scrollLayers[i][2] = Game.toFixed(scrollLayers[i][2]);
            }
        }
    }

    /**
     * Gives each level map its stage number 1 to 15 (maps 54 to 57 reuse the numbers of maps 0 to
     * 3) and makes sure that stage's enemy sprite set is loaded; other maps give 0 and load
     * nothing. loadMapData passes the result to spawnMonster for every monster it places.
     */
    private int getStageIndex() {
        int stageNum = 0;
        switch (Game.mapId) {
            case 0:
            case 54:
                stageNum = 1;
                loadEnemySprite((byte) 10);
                break;
            case 1:
            case 55:
                stageNum = 2;
                loadEnemySprite((byte) 0);
                break;
            case 2:
            case 56:
                stageNum = 3;
                loadEnemySprite((byte) 10);
                break;
            case 3:
            case 57:
                stageNum = 4;
                loadEnemySprite((byte) 10);
                break;
            case 4:
                stageNum = 5;
                loadEnemySprite((byte) 0);
                break;
            case 5:
                stageNum = 6;
                loadEnemySprite((byte) 7);
                break;
            case 6:
                stageNum = 7;
                loadEnemySprite((byte) 10);
                break;
            case 7:
                stageNum = 8;
                loadEnemySprite((byte) 0);
                break;
            case 8:
                stageNum = 9;
                loadEnemySprite((byte) 7);
                break;
            case 9:
                stageNum = 10;
                loadEnemySprite((byte) 10);
                break;
            case 10:
                stageNum = 11;
                loadEnemySprite((byte) 0);
                break;
            case 11:
                stageNum = 12;
                loadEnemySprite((byte) 7);
                break;
            case 12:
                stageNum = 13;
                loadEnemySprite((byte) 7);
                break;
            case 13:
                stageNum = 14;
                loadEnemySprite((byte) 0);
                break;
            case 14:
                stageNum = 15;
                loadEnemySprite((byte) 7);
                break;
        }
        return stageNum;
    }

    /**
     * Builds the current map from its resource file. The stream holds two shorts (columns, rows),
     * a boolean, then one byte per cell for objects and one byte per cell for collision, both row
     * by row. The object pass spawns NPCs, monsters and scenery and sets the player's start; the
     * collision pass fills the remaining cells. Layers, map limits, per-map events and the clamped
     * camera follow.
     */
    private void loadMapData(boolean forceLoad) {
        // The file name depends only on mapId: map 12 reads /res/map12.map.
        InputStream is = new Object().getClass().getResourceAsStream("/res/map" + Game.mapId + ".map");
        DataInputStream dis = new DataInputStream(is);
        try {
            Game.mapCols = dis.readShort();
            Game.mapRows = dis.readShort();
            // The boolean is read only to move the stream on to the cell data.
            dis.readBoolean();
            Game.collisionMap = new byte[Game.mapRows][Game.mapCols];
            Game.tileMap = new byte[Game.mapRows][Game.mapCols];
            for (int i = 0; i < Game.mapRows; i++) {
                for (int j = 0; j < Game.mapCols; j++) {
                    byte type = dis.readByte();
                    switch (type) {
                        case 45:
                            // Kinds 45, 46 and 52 to 55 each spawn NPC type 19 with one parameter
                            // (4, 5, 2, 0, 1, 3); 52, 53 and 54 also set the player's start for
                            // entry points 0, 1 and 2.
                            Game.spawnNpc(j * 24, i * 24, (short) 19, new int[]{4});
                            break;
                        case 46:
                            Game.spawnNpc(j * 24, i * 24, (short) 19, new int[]{5});
                            break;
                        case 56:
                            // Kind 56 sets the start directly; a marker for the current entry
                            // point later in the cell order overwrites it.
                            Game.player.posX = Game.toFixed(j * 24);
                            // The feet sit 1 px above the bottom of row i: for i = 5 and
                            // halfHeight 20 the y is 144 - 20 - 1 = 123 px.
                            Game.player.posY = Game.toFixed(((i + 1) * 24) - Game.player.halfHeight - 1);
                            break;
                        case 54:
                            Game.spawnNpc(j * 24, i * 24, (short) 19, new int[]{2});
                            // Maps 54 to 57 get a second type-19 NPC with parameter 6 on the same
                            // cell.
                            if (Game.mapId == 54 || Game.mapId == 55 || Game.mapId == 56 || Game.mapId == 57) {
                                Game.spawnNpc(j * 24, i * 24, (short) 19, new int[]{6});
                            }
                            if (Game.entryPoint == 2) {
                                Game.player.posX = Game.toFixed((j + 1) * 24);
                                Game.player.posY = Game.toFixed(((i + 1) * 24) - Game.player.halfHeight - 1);
                            }
                            break;
                        case 52:
                            Game.spawnNpc(j * 24, i * 24, (short) 19, new int[]{0});
                            if (Game.entryPoint == 0) {
                                Game.player.posX = Game.toFixed((j + 1) * 24);
                                Game.player.posY = Game.toFixed(((i + 1) * 24) - Game.player.halfHeight - 1);
                            }
                            break;
                        case 53:
                            Game.spawnNpc(j * 24, i * 24, (short) 19, new int[]{1});
                            if (Game.entryPoint == 1) {
                                Game.player.posX = Game.toFixed(j * 24);
                                Game.player.posY = Game.toFixed(((i + 1) * 24) - Game.player.halfHeight - 1);
                            }
                            break;
                        case 55:
                            Game.spawnNpc(j * 24, i * 24, (short) 19, new int[]{3});
                            break;
                        case 16:
                            // Kinds 16, 12 and 11 spawn monster types 25, 21 and 20 at the cell,
                            // passing getStageIndex as the last argument.
                            Game.spawnMonster(j * 24, i * 24, (short) 25, (byte) 2, false, false, getStageIndex());
                            break;
                        case 12:
                            Game.spawnMonster(j * 24, (i * 24), (short) 21, (byte) 2, false, false, getStageIndex());
                            break;
                        case 11:
                            Game.spawnMonster(j * 24, (i * 24), (short) 20, (byte) 2, false, false, getStageIndex());
                            break;
                        case 10:
                            // Kind 10 is a 202 x 87 overlay object; the 8 x 3 block of cells below
                            // its row, columns j to j + 7, becomes collision 32.
                            int realX = (j * 24) - 5;
                            int realY = (i * 24) + 9;
                            for (int k = 0; k < 8; k++) {
                                for (int h = 1; h < 4; h++) {
                                    Game.collisionMap[i + h][j + k] = 32;
                                }
                            }
                            Game.addOverlayObject(realX, realY, 202, 87, type);
                            if (tileImages[10] == null) {
                                tileImages[10] = Game.loadImage("10.png");
                            }
                            break;
                        case 19:
                        case 9:
                        case 8:
                            // Kinds 8, 9 and 19 share addSignObject.
                            addSignObject(type, j, i);
                            break;
                        case 7:
                            // Kind 7 is an 87 x 112 object with a 3 x 4 block of collision 32
                            // starting at its own cell.
                            realX = (j * 24) - 7;
                            realY = (i * 24) - 9;
                            for (int k = 0; k < 3; k++) {
                                for (int h = 0; h < 4; h++) {
                                    Game.collisionMap[i + h][j + k] = 32;
                                }
                            }
                            Game.addMapObject(realX, realY, 87, 112, type);
                            if (tileImages[7] == null) {
                                tileImages[7] = Game.loadImage("7.png");
                            }
                            break;
                        case 6:
                            // Kind 6 ignores its row: the picture is always at y 258 and the
                            // collision marks go into rows 11 and 14, columns j + 6 to j + 8 and j
                            // + 3 to j + 8.
                            realX = (j * 24);
                            realY = 258;
                            Game.addMapObject(realX, realY, 389, 194, type);
                            for (int k = 6; k < 9; k++) {
                                Game.collisionMap[11][j + k] = 31;
                            }
                            for (int k = 3; k < 9; k++) {
                                Game.collisionMap[14][j + k] = 31;
                            }
                            if (tileImages[6] == null) {
                                tileImages[6] = Game.loadImage("6.png");
                            }
                            break;
                        case 5:
                            // Kinds 5, 4, 3 and 2 are ledges with one row of collision 31 on the
                            // marker's row, running right of the marker for kinds 5 (6 cells) and
                            // 2 (2 cells) and left of it for kinds 4 (5 cells) and 3 (4 cells),
                            // with the picture shifted left to match.
                            realX = (j * 24) - 6;
                            realY = (i * 24) - 19;
                            for (int k = 0; k < 6; k++) {
                                Game.collisionMap[i][j + k] = 31;
                            }
                            Game.addMapObject(realX, realY, 158, 30, type);
                            if (tileImages[5] == null) {
                                tileImages[5] = Game.loadImage("5.png");
                            }
                            break;
                        case 4:
                            realX = (j * 24) - 120 - 7;
                            realY = (i * 24) - 11;
                            for (int k = -5; k < 0; k++) {
                                Game.collisionMap[i][j + k] = 31;
                            }
                            Game.addMapObject(realX, realY, 132, 23, type);
                            if (tileImages[4] == null) {
                                tileImages[4] = Game.loadImage("4.png");
                            }
                            break;
                        case 3:
                            realX = (j * 24) - 96 - 12;
                            realY = (i * 24) - 13;
                            for (int k = -4; k < 0; k++) {
                                Game.collisionMap[i][j + k] = 31;
                            }
                            Game.addMapObject(realX, realY, 113, 29, type);
                            if (tileImages[3] == null) {
                                tileImages[3] = Game.loadImage("3.png");
                            }
                            break;
                        case 2:
                            realX = (j * 24) - 9;
                            realY = (i * 24) - 8;
                            Game.collisionMap[i][j] = 31;
                            Game.collisionMap[i][j + 1] = 31;
                            Game.addMapObject(realX, realY, 63, 21, type);
                            if (tileImages[2] == null) {
                                tileImages[2] = Game.loadImage("2.png");
                            }
                            break;
                        case 1:
                            // Kind 1 has no collision and a fixed y of 38 for its 114 x 406
                            // picture.
                            realX = (j * 24) - 57;
                            realY = 38;
                            Game.addMapObject(realX, realY, 114, 406, type);
                            if (tileImages[1] == null) {
                                tileImages[1] = Game.loadImage("1.png");
                            }
                            break;
                    }
                    Game.tileMap[i][j] = 0;
                    if (Game.tileMap[i][j] > 0) {
                        if (tileImages[Game.tileMap[i][j]] == null) {
                            tileImages[Game.tileMap[i][j]] = Game.loadImage("" + Game.tileMap[i][j] + "" + ".png");
                        }
                    }
                }
            }
            // The collision pass stores 30 + byte, but only into cells below 30, so the 31 and 32
            // marks from scenery win; file values 7 and 8 become 37 and 38, the values the camera
            // treats as walls.
            for (int i = 0; i < Game.mapRows; i++) {
                for (int j = 0; j < Game.mapCols; j++) {
                    byte type = dis.readByte();
                    if (Game.collisionMap[i][j] < 30) {
                        Game.collisionMap[i][j] = (byte) (30 + type);
                    }
                }
            }
        } catch (IOException e) {
        }
        // A read error above ends the loops through the empty catch; cells not yet read keep 0 and
        // the setup below runs anyway.
        try {
            dis.close();
        } catch (IOException e) {
        }
        System.gc();
        Game.prepareActors(20);
        loadMapLayers();
        // The limits leave out the last column and row, and 3 px more off the bottom: a 40 x 12
        // map gives mapMaxX 936 and mapMaxY 261.
        Game.mapMaxX = 24 * Game.mapCols - 24;
        Game.mapMaxY = 24 * Game.mapRows - 24 - 3;
        // Map 15 with quest 2 at status 3 runs event 106 on entry.
        switch (Game.mapId) {
            case 15:
                if (ScriptRunner.quests[2].status == 3) {
                    Game.runEvent(106);
                }
                break;
            case 52:
                // On map 52 with quest 9 at status 3 the weapon is sealed until event 116, which
                // runs once pendingWait has counted down in play.
                if (ScriptRunner.quests[9].status == 3) {
                    Game.weaponEnabled = false;
                    pendingWait = 40;
                }
                break;
        }
        // Maps 15 and 57 add monster type 98 at (180, 330) with the player's level; map 53 adds
        // NPC types 11 and 13.
        switch (Game.mapId) {
            case 15:
                Game.spawnMonster(180, 330, (short) 98, (byte) 2, false, false, Player.level);
                break;
            case 53:
                Game.spawnNpc(180, 162, (short) 11, null);
                Game.spawnNpc(400, 182, (short) 13, null);
                break;
            case 57:
                Game.spawnMonster(180, 330, (short) 98, (byte) 2, false, false, Player.level);
                break;
        }
        // The pet starts on the player's position.
        Game.pet.posX = Game.player.posX;
        Game.pet.posY = Game.player.posY;
        // The camera puts the player at the horizontal centre (88) and 165 px down the 220 px
        // screen, then is clamped so it never shows the first row and column or anything past the
        // map limits.
        Game.cameraX = (Game.player.posX >> 7) - 88;
        Game.cameraY = (Game.player.posY >> 7) - 165;
        if (Game.cameraX < 24) {
            Game.cameraX = 24;
        } else if (Game.cameraX + 176 > Game.mapMaxX) {
            Game.cameraX = Game.mapMaxX - 176;
        }
        if (Game.cameraY < 24) {
            Game.cameraY = 24;
        } else if (Game.cameraY + 220 > Game.mapMaxY) {
            Game.cameraY = Game.mapMaxY - 220;
        }
        Game.refreshVisibleObjects();
    }

    /**
     * Frame used to pin the walk animation: 13 for hero form 0, 7 for form 1, 0 for any other
     * form.
     */
    private static byte getStrideFrame() {
        int frame = 0;
        switch (Game.heroForm) {
            case 0:
                frame = 13;
                break;
            case 1:
                frame = 7;
                break;
        }
        return (byte) frame;
    }

    /**
     * Counts free places on bag page 0 only: capacity 20 with 12 items leaves 8, so
     * hasFreeSlots(9) is false and hasFreeSlots(8) true.
     */
    private static boolean hasFreeSlots(int count) {
        int free = Game.items.bagGrid.pages[0].capacity - Game.items.bagGrid.pages[0].itemCount;
        if (free < count) {
            return false;
        }
        return true;
    }

    /**
     * True when the previous frame was in the form's table state 0 and frameIndex is past 9 - 4 *
     * heroForm: frame 10 or later for form 0, frame 6 or later for form 1. It reads initialState,
     * which is stored at the end of each play frame.
     */
    private static boolean isAtFullStride() {
        if (Game.player.initialState == Game.stateTable[Game.heroForm][0] && Game.player.frameIndex > 9 - (Game.heroForm << 2)) {
            return true;
        }
        return false;
    }

    /**
     * Left movement is the left key or number key 1, held, or up while the player faces direction
     * 2, so up alone keeps walking the way the player faces.
     */
    private boolean isLeftHeld() {
        if (pollKey(GameCanvas.keyLeft) || pollKey((byte) 1) || (pollKey(GameCanvas.keyUp) && Game.player.direction == 2)) {
            return true;
        }
        return false;
    }

    /**
     * Only event 1 does work: it prepares the map named by Game.mapId. Map 53 loads quest icons
     * and NPC sprites, saves the record, loads the town and reads four place pictures; the player
     * starts at (150, 168) with a type-19 NPC of parameter 7 when returnFromArena is set, else at
     * (270, 168). Other maps load throw, hurt, bullet, aura and clone sprites and start the player
     * at (100, 200), which map markers can replace.
     */
    public void onEvent(byte eventIndex) {
        switch (eventIndex) {
            case 0:
                break;
            case 1:
                System.gc();
                Game.items.loadImages();
                Game.effectSprites[4] = new SpriteData("blast4");
                if (Game.mapId == 53) {
                    Game.questIconData = new SpriteData("questicon");
                    Game.questIconPlayer = new SpritePlayer();
                    Game.questIconPlayer.setSprite(Game.questIconData);
                    Game.npcSpriteData = new SpriteData("npc2");
                    GameCanvas.saveRecord();
                    Game.loadTown();
                    Game.heroForm = 1;
                    game.placeImages = new GameImage[4];
                    for (int i = 0; i < game.placeImages.length; i++) {
                        game.placeImages[i] = Game.loadImage("placeselect" + i + ".png");
                    }
                    if (Game.returnFromArena) {
                        Game.returnFromArena = false;
                        Game.player.posX = Game.toFixed(150);
                        Game.player.posY = Game.toFixed(168);
                        Game.pet.posX = Game.player.posX;
                        Game.pet.posY = Game.player.posY;
                        Game.spawnNpc(Game.player.posX >> 7, Game.player.posY >> 7, (short) 19, new int[]{7});
                    } else {
                        Game.player.posX = Game.toFixed(270);
                        Game.player.posY = Game.toFixed(168);
                        Game.pet.posX = Game.player.posX;
                        Game.pet.posY = Game.player.posY;
                    }
                    if (Game.items.getEquipped(0) != null) {
                        Game.weaponSprite.setAction(Game.items.getEquipped(0).stats.imageIndex);
                    }
                } else {
                    Game.throwData = new SpriteData("th");
                    Game.throwPlayer = new SpritePlayer();
                    Game.throwPlayer.setSprite(Game.throwData);
                    Game.hurtData = new SpriteData("hurteff");
                    Game.bulletSprites[3] = new SpriteData("bullet3");
                    Game.hurtPlayer = new SpritePlayer();
                    Game.hurtPlayer.setSprite(Game.hurtData);
                    Game.auraPlayer = new SpritePlayer();
                    Game.auraPlayer.setSprite(Game.cloneData);
                    for (int i = 0; i < Game.clones.length; i++) {
                        Game.clones[i] = new SpritePlayer();
                        Game.clones[i].setSprite(Game.cloneData);
                    }
                    // heroForm is set to 1 in both branches, so every map this event loads starts
                    // in form 1.
                    Game.heroForm = 1;

                    Game.player.posX = Game.toFixed(100);
                    Game.player.posY = Game.toFixed(200);
                    Game.pet.posX = Game.player.posX;
                    Game.pet.posY = Game.player.posY;
                }
                // The player faces right in state 1 before loadMapData, which may move it to a
                // marker; the music player is created once and kept across maps.
                Game.player.direction = 0;
                Game.player.setState((byte) 1);
                loadMapData(false);
                Game.items.script.reset();
                if (Game.music == null) {
                    Game.music = new MidiPlayer("/res/back.mid");
                }
                System.gc();
                break;
        }
    }

    /**
     * Loads enemy sprite set type once; onLeave(0) clears the cache for the next map.
     */
    private static void loadEnemySprite(byte type) {
        if (Game.enemySprites[type] != null) {
            return;
        }
        Game.enemySprites[type] = new SpriteData("enemy" + type);
    }

    /**
     * In play state (1) the scene switches to the pause menu (0); any other state is kept.
     */
    public void onEnter() {
        if (state == 1) {
            setState((byte) 0);
        }
    }

    /**
     * Mirror of isLeftHeld: the right key, number key 3, or up while the player faces direction 0.
     */
    private boolean isRightHeld() {
        if (pollKey(GameCanvas.keyRight) || pollKey((byte) 3) || (pollKey(GameCanvas.keyUp) && Game.player.direction == 0)) {
            return true;
        }
        return false;
    }

    /**
     * The cached image is dropped for every scene value. Scene 0 also frees everything a map
     * loaded: per-map images and sprites are dropped, the monster, effect, NPC, particle, object
     * and buff arrays are replaced by empty ones (50, 50, 50, 100, 30, 30, 6), counters and combat
     * flags are zeroed and stats recomputed. An exception during the reset goes to
     * Game.reportError.
     */
    public void onLeave(byte scene) {
        game.cachedImage = null;
        switch (scene) {
            case -1:
                break;
            case 0:
                try {
                    Game.selectIndex = 0;
                    scrollLayers = null;
                    scrollLayersAlt = null;
                    backTiles = null;
                    backTiles = new GameImage[15 + 5];
                    Game.throwPlayer = null;
                    Game.throwData = null;
                    frontTiles = null;
                    frontTiles = new GameImage[15 + 5];
                    Game.messageType = 0;
                    Game.messageVisible = false;
                    Game.messageTick = 0;
                    Game.questIconPlayer = null;
                    Game.questIconData = null;

                    Game.mapChangePending = false;
                    Game.monsters = null;
                    Game.monsters = new Monster[50];
                    Game.activeMonsters = 0;
                    // Every slot is set to -1, the empty marker the play loop and drawMonsters
                    // test for.
                    for (byte i = 0; i < Game.monsterSlots.length; i++) {
                        Game.monsterSlots[i] = -1;
                    }
                    Game.effects = null;
                    Game.effects = new Effect[50];

                    Game.npcs = null;
                    Game.npcs = new GameData[50];
                    Game.particles = null;
                    Game.particles = new Particle[100];

                    Game.enemySprites = null;
                    Game.enemySprites = new SpriteData[20];
                    tileImages = null;
                    tileImages = new GameImage[15 * 8];
                    Game.mapObjects = null;
                    Game.mapObjects = new int[30][];
                    Game.mapObjectCount = 0;
                    Game.overlayObjects = null;
                    Game.overlayObjects = new int[30][];

                    Game.overlayCount = 0;
                    Game.effectCount = 0;
                    Game.monsterCount = 0;
                    Game.backEffectCount = 0;
                    Game.frontEffectCount = 0;
                    Game.activeMonsters = 0;
                    Game.npcCount = 0;
                    Game.particleCount = 0;
                    Game.clearTriggers();
                    Game.buffs = null;
                    Game.buffs = new Buff[6];
                    Game.weaponEnabled = true;

                    pendingWait = 0;
                    // portalInfo {0, 0} means no portal is in reach.
                    Game.portalInfo = new byte[]{0, 0};
                    Game.effectSprites[4] = null;
                    Game.hurtData = null;
                    Game.bulletSprites[3] = null;
                    Game.player.overheadIcon[0] = 0;
                    Game.hurtPlayer = null;
                    Game.auraPlayer = null;
                    for (int i = 0; i < Game.clones.length; i++) {
                        Game.clones[i] = null;
                    }
                    Game.items.unloadImages();
                    game.placeImages = null;

                    Game.enemySprites[7] = null;
                    Game.dialogPending = false;
                    Game.npcInRange = false;
                    Game.inputLock = 0;
                    Game.npcSpriteData = null;
                    // Stats are recomputed after the buffs array was replaced, so no buff from the
                    // old map still counts.
                    Player.recalculate(Game.player);

                    Game.promptVisible = false;
                    Game.promptAnswered = false;
                    Game.hitPause = false;
                    Game.combo = 0;
                    Game.comboTimer = 0;
                    Game.hitChain = 0;
                    Game.hitChainTimer = 0;
                    Game.moveSpeed = 0;
                    Game.shakeOffset = 0;
                    Game.backgroundScroll = 0;
                    Game.shakeTimer = 0;
                    Game.shaking = false;
                    Game.cloneActive = false;
                    Game.autoSkillUsed = false;
                    Game.auraActive = false;
                    Game.cloneBuff = false;
                    Game.summonActive = false;
                    Game.enemySprites = null;
                    Game.enemySprites = new SpriteData[20];
                } catch (Exception exception) {
                    Game.reportError("#@$@#%@#$%@#$%@#$%@#$%@#$%");
                }
                break;
        }
    }

    /**
     * Applies the outcome of fee dialogId: flag true grants the reward and saves the record, flag
     * false skips it. Every id ends in setState(selectInput) except 0, which always returns to
     * play and steps the player away from the place panel. Ids 1 and 3 set expRate to 2 and 4,
     * which multiplies monster experience in the play loop; 8 and 9 add 3000 and 8000 gold.
     */
    public void startSend(byte selectInput, byte dialogId, boolean flag) {
        switch (dialogId) {
            case 10:
                // Id 10 is the revival offer from the play loop: yes restores hp and the
                // durability of all three equipped items, adds item 169, shows overhead icon 12
                // for 20 frames and starts buff 0; no sets defeated, which sends the player to
                // town on the next play frame.
                if (flag) {
                    Game.player.hp = Game.player.maxHp;
                    if (Game.items.getEquipped(0) != null) {
                        Game.items.getEquipped(0).stats.durability = Game.items.getEquipped(0).stats.maxDurability;
                    }
                    if (Game.items.getEquipped(1) != null) {
                        Game.items.getEquipped(1).stats.durability = Game.items.getEquipped(1).stats.maxDurability;
                    }
                    if (Game.items.getEquipped(2) != null) {
                        Game.items.getEquipped(2).stats.durability = Game.items.getEquipped(2).stats.maxDurability;
                    }
                    Game.items.bagGrid.addItem(new Item(169));
                    GameCanvas.saveRecord();
                    Game.player.overheadIcon[0] = 20;
                    Game.player.overheadIcon[1] = 12;
                    Game.buffs[0] = new Buff((byte) 0);
                    setState(selectInput);
                } else {
                    Game.defeated = true;
                    setState(selectInput);
                }
                break;

            // Id 4 adds 20 of item 175 in one addItems call; id 7 below adds ten of item 184 and
            // one of item 173.
            case 4:
                if (flag) {
                    Game.items.bagGrid.addItems(new Item(175), 20);
                    GameCanvas.saveRecord();
                    setState(selectInput);
                } else {
                    setState(selectInput);
                }
                break;
            case 7:
                if (flag) {
                    Game.items.bagGrid.addItem(new Item(184));
                    Game.items.bagGrid.addItem(new Item(184));
                    Game.items.bagGrid.addItem(new Item(184));
                    Game.items.bagGrid.addItem(new Item(184));
                    Game.items.bagGrid.addItem(new Item(184));
                    Game.items.bagGrid.addItem(new Item(184));
                    Game.items.bagGrid.addItem(new Item(184));
                    Game.items.bagGrid.addItem(new Item(184));
                    Game.items.bagGrid.addItem(new Item(184));
                    Game.items.bagGrid.addItem(new Item(184));
                    Game.items.bagGrid.addItem(new Item(173));
                    GameCanvas.saveRecord();
                    setState(selectInput);
                } else {
                    setState(selectInput);
                }
                break;
            case 1:
                if (flag) {
                    Game.expRate = 2;
                    GameCanvas.saveRecord();
                    setState(selectInput);
                } else {
                    setState(selectInput);
                }
                break;
            // Id 0 makes nine add calls, matching the 9 free slots drawMapSelect requires before
            // starting it; either way the player returns to play beside the panel.
            case 0:
                if (flag) {
                    Game.items.frameTicks[0] = 0;
                    Game.selectIndex = 0;
                    setState((byte) 1);
                    if (Game.worldIndex == 0) {
                        Game.player.posX += Game.toFixed(50);
                    } else {
                        Game.player.posX -= Game.toFixed(60);
                    }
                    Game.items.bagGrid.addItem(new Item(108));
                    Game.items.bagGrid.addItem(new Item(121));
                    Game.items.bagGrid.addItem(new Item(142));
                    Game.items.bagGrid.addItem(new Item(145));
                    Game.items.bagGrid.addItem(new Item(209));
                    Game.items.bagGrid.addItems(new Item(160), 3);
                    Game.items.bagGrid.addItems(new Item(163), 3);
                    Game.items.bagGrid.addItems(new Item(167), 3);
                    Game.items.bagGrid.addItem(new Item(169));
                } else {
                    Game.items.frameTicks[0] = 0;
                    Game.selectIndex = 0;
                    setState((byte) 1);
                    if (Game.worldIndex == 0) {
                        Game.player.posX += Game.toFixed(50);
                    } else {
                        Game.player.posX -= Game.toFixed(60);
                    }
                }
                break;
            case 3:
                if (flag) {
                    Game.expRate = 4;
                    GameCanvas.saveRecord();
                    setState(selectInput);
                } else {
                    setState(selectInput);
                }
                break;
            case 5:
                if (flag) {
                    Game.items.bagGrid.addItem(new Item(112));
                    Game.items.bagGrid.addItem(new Item(129));
                    Game.items.bagGrid.addItem(new Item(144));
                    Game.items.bagGrid.addItem(new Item(158));
                    Game.items.bagGrid.addItem(new Item(212));
                    GameCanvas.saveRecord();
                    setState(selectInput);
                } else {
                    setState(selectInput);
                }
                break;
            case 6:
                if (flag) {
                    Game.items.bagGrid.addItems(new Item(160), 10);
                    Game.items.bagGrid.addItems(new Item(163), 10);
                    Game.items.bagGrid.addItems(new Item(167), 10);
                    Game.items.bagGrid.addItem(new Item(169));
                    GameCanvas.saveRecord();
                    setState(selectInput);
                } else {
                    setState(selectInput);
                }
                break;
            case 8:
                if (flag) {
                    Player.gold += 3000;
                    GameCanvas.saveRecord();
                    setState(selectInput);
                } else {
                    setState(selectInput);
                }
                break;
            case 9:
                if (flag) {
                    Player.gold += 8000;
                    GameCanvas.saveRecord();
                    setState(selectInput);
                } else {
                    setState(selectInput);
                }
                break;
        }
    }

    /**
     * Stops the music and asks game.changeScene to switch to this same scene with values 1 and 0;
     * callers set Game.mapId to the map to enter first.
     */
    protected void changeScreen(byte moveType, byte state) {
        Game.music.stopPlayback();
        game.changeScene(this, (byte) 1, (byte) 0);
    }

    /**
     * Stops the music and switches to scene last with value 8; used to show the ending scene after
     * dialog19.
     */
    private void openScreenFrom(Scene last, byte moveType, byte state) {
        Game.music.stopPlayback();
        game.changeScene(last, (byte) 8, (byte) 0);
    }

    /**
     * Every state change clears the text lines and all keys and stops horizontal motion, so no key
     * press or speed carries into the new state. Music plays looping in every state but the pause
     * menu when sound is on, and the pause menu stops it. Per-state resets: menu cursor for 0,
     * help scroll for 2, a dialog window from dialogName + ".txt" for 8, shop box and cursor for
     * 14, cursor for 18.
     */
    public void setState(byte s) {
        game.textLines = null;
        state = s;
        clearKeys();
        Game.moveSpeed = 0;
        if (s != 0) {
            if (Game.soundEnabled) {
                Game.music.play(true);
            }
        } else {
            Game.music.stopPlayback();
        }
        switch (s) {
            case 0:
                menuIndex = 0;
                break;
            case 1:
                break;
            case 2:
                game.textScroll = 0;
                break;
            case 8:
                game.dialog = new WindowFrame(Game.dialogName + ".txt", 3, false, null, false, false);
                break;
            case 14:
                canAfford = true;
                messageTimer = 0;
                menuCursor = 0;
                break;
            case 16:
                break;
            case 18:
                menuCursor = 0;
                break;
        }
    }

    /**
     * In attack states 9, 11 and 12, once the frame passes the weapon's comboFrame, a skill key
     * cancels into a skill: up to slot 1, down to slot 2, key 7 to slot 0 and key 9 to the
     * weapon's second skill, each marked as coming from a combo. Keys are checked in that order
     * and only one fires per frame.
     */
    private void handleAutoAction() {
        if (Game.items.getEquipped(0) != null) {
            if (Game.weaponEnabled && Game.player.frameIndex > Game.items.getEquipped(0).stats.comboFrame) {
                if (pollKeyAndClear(GameCanvas.keyUp)) {
                    useSkillSlot((byte) 1, true);
                } else if (pollKeyAndClear(GameCanvas.keyDown)) {
                    useSkillSlot((byte) 2, true);
                } else if (pollKeyAndClear((byte) 7)) {
                    useSkillSlot((byte) 0, true);
                } else if (pollKeyAndClear((byte) 9)) {
                    useSkillSlot((byte) 3, true);
                }
            }
        }
    }

    /**
     * Starts a skill when usable. Slot 3 means skill2 of the item in slot 0; slots 0 to 2 mean
     * skill1 of the item equipped there. A skill field of -3 means none, and nothing happens. A
     * cooling skill shows message 57; durability must exceed the cost or message 56 shows, so
     * durability 10 against cost 10 is refused. Otherwise durability pays the cost, the cooldown
     * restarts from cooldown[1] and the player enters the skill's state.
     */
    private static void useSkillSlot(byte slotIndex, boolean fromCombo) {
        if (Game.items.getEquipped(0) != null) {
            if (Game.weaponEnabled) {
                if (slotIndex == 3) {
                    if (Game.items.getEquipped(0).stats.skill2 != -3) {
                        if (Game.items.getEquipped(0).stats.skill2Cooldown[0] == 0) {
                            if (Game.items.getEquipped(0).stats.durability <= Game.items.getEquipped(0).stats.skill2Cost) {
                                Game.messageVisible = true;
                                Game.messageTick = 0;
                                Game.messageType = 56;
                            } else {
                                // fromCombo only sets autoSkillUsed; the rest matches a direct
                                // use.
                                if (fromCombo) {
                                    Game.autoSkillUsed = true;
                                }
                                Game.items.getEquipped(0).stats.durability -= Game.items.getEquipped(0).stats.skill2Cost;
                                Game.items.getEquipped(0).stats.skill2Cooldown[0] = Game.items.getEquipped(0).stats.skill2Cooldown[1];
                                Game.player.setState(Game.items.getEquipped(0).stats.skill2);
                            }
                        } else {
                            Game.messageVisible = true;
                            Game.messageTick = 0;
                            Game.messageType = 57;
                        }
                    }
                } else {
                    if (Game.items.getEquipped(slotIndex) != null) {
                        if (Game.items.getEquipped(slotIndex).stats.skill1 != -3) {
                            if (Game.items.getEquipped(slotIndex).stats.skill1Cooldown[0] == 0) {
                                if (Game.items.getEquipped(slotIndex).stats.durability <= Game.items.getEquipped(slotIndex).stats.skill1Cost) {
                                    Game.messageVisible = true;
                                    Game.messageTick = 0;
                                    Game.messageType = 56;
                                } else {
                                    if (fromCombo) {
                                        Game.autoSkillUsed = true;
                                    }
                                    Game.items.getEquipped(slotIndex).stats.durability -= Game.items.getEquipped(slotIndex).stats.skill1Cost;
                                    Game.items.getEquipped(slotIndex).stats.skill1Cooldown[0] = Game.items.getEquipped(slotIndex).stats.skill1Cooldown[1];
                                    Game.player.setState(Game.items.getEquipped(slotIndex).stats.skill1);
                                }
                            } else {
                                Game.messageVisible = true;
                                Game.messageTick = 0;
                                Game.messageType = 57;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Jump is up or number key 1 or 3, cleared when read; isLeftHeld and isRightHeld watch the
     * same keys, which is why the ground states test jump before movement.
     */
    private boolean isJumpPressed() {
        if (pollKeyAndClear(GameCanvas.keyUp) || pollKeyAndClear((byte) 1) || pollKeyAndClear((byte) 3)) {
            return true;
        }
        return false;
    }

    /**
     * Runs one frame of the current state: reads keys, updates game data where the state needs it
     * and draws. Play state 1 first handles pending changes (map change, defeat, zero hp, dialog,
     * place select, hit pause), each ending the frame early; then come input, the world update,
     * the camera and finally drawing.
     */
    public void paintScene(Graphics g) {
        switch (state) {
            case 0:
                game.drawBackground(g);
                // The menu is centred on y 110 with 30 px rows: four items start at 110 - 60 = 50
                // and sit at 50, 80, 110 and 140.
                int startY = 110 - ((game.pauseMenuItems.length * 30) >> 1);
                for (int i = 0; i < game.pauseMenuItems.length; i++) {
                    int color = 0x0235E8;
                    if (i == menuIndex) {
                        color = 0xFF0000;
                    }
                    String str = null;
                    // Text id 18 is the sound toggle, shown with text 19 or 20 depending on
                    // soundEnabled.
                    if (game.pauseMenuItems[i] == 18) {
                        str = Game.getText(18) + ":" + Game.getText(Game.soundEnabled ? 19 : 20);
                    } else {
                        str = Game.getText(game.pauseMenuItems[i]);
                    }
                    Game.drawOutlinedText(g, str, 88, startY + (i
                            * 30), 17, 0xffffff, color);
                }
                game.softKeyImages[0].draw(g, 7, 218, Graphics.LEFT | Graphics.BOTTOM);
                game.softKeyImages[1].draw(g, 170, 218, Graphics.RIGHT | Graphics.BOTTOM);
                if (pollKeyAndClear(GameCanvas.keyFire)) {
                    // Items act by their text id: 0 resumes play, 3 opens help, 5 saves (not on
                    // maps 54 to 57) and returns to the main scene with slot 0, and 18 flips
                    // sound.
                    switch (game.pauseMenuItems[menuIndex]) {
                        case 0:
                            setState((byte) 1);
                            break;
                        case 3:
                            setState((byte) 2);
                            break;
                        case 5:
                            if (Game.mapId != 54 && Game.mapId != 55 && Game.mapId != 56 && Game.mapId != 57) {
                                GameCanvas.saveRecord();
                            }
                            game.changeScene(game.mainScene, (byte) 1, (byte) 0);
                            game.mainScene.slot = 0;
                            break;
                        case 18:
                            Game.soundEnabled = !Game.soundEnabled;
                            break;
                    }
                } else if (pollKeyAndClear(GameCanvas.keyBack)) {
                    setState((byte) 1);
                } else if (pollKeyAndClear(GameCanvas.keyUp)) {
                    menuIndex = menuIndex - 1;
                    if (menuIndex < 0) {
                        menuIndex = game.pauseMenuItems.length - 1;
                    }
                } else if (pollKeyAndClear(GameCanvas.keyDown)) {
                    menuIndex = menuIndex + 1;
                    if (menuIndex >= game.pauseMenuItems.length) {
                        menuIndex = 0;
                    }
                }
                break;
            case 2:
                game.drawBackground(g);
                Game.drawOutlinedText(g, Game.getText(3), 88, 0 + 5, Graphics.HCENTER | Graphics.TOP, 0xffff00, 0xff0000);
                game.drawScrollText(g, game.helpText, 40, 160, GameCanvas.scrollStep);
                g.setClip(0, 0, 176, 220);
                game.softKeyImages[1].draw(g, 170, 218, Graphics.RIGHT | Graphics.BOTTOM);
                // menuIndex is set after setState(0), which resets it to 0, so the cursor lands on
                // item 2.
                if (pollKey(GameCanvas.keyFire) || pollKey(GameCanvas.keyBack)) {
                    setState((byte) 0);
                    menuIndex = 2;
                }
                break;
            case 14:
                drawShopMenu(g);
                break;
            case 17:
                drawMapSelect(g);
                break;
            case 1:
                // On map 52 with quest 9 at status 3 and the weapon disabled, pendingWait is
                // counted down here, one per play frame, and event 116 runs once it is 0.
                if (Game.mapId == 52) {
                    if (ScriptRunner.quests[9].status == 3) {
                        if (!Game.weaponEnabled) {
                            if (pendingWait > 0) {
                                pendingWait--;
                            } else {
                                Game.runEvent(116);
                            }
                        }
                    }
                }
                // Quick counts are recounted from the bag every frame, so the HUD numbers follow
                // item use at once.
                if (Game.quickItem1 >= 0) {
                    quickCount1 = Game.items.bagGrid.countItem(Game.quickItem1);
                }
                if (Game.quickItem2 >= 0) {
                    quickCount2 = Game.items.bagGrid.countItem(Game.quickItem2);
                }
                // The attack box is cleared at the start of every play frame.
                Game.attackBoxX = 0;
                Game.attackBoxY = 0;
                Game.attackBoxW = 0;
                Game.attackBoxH = 0;
                // A pending map change wins over everything else: nextMapId becomes mapId and the
                // scene is re-entered.
                if (Game.mapChangePending) {
                    Game.mapChangePending = false;
                    Game.mapId = Game.nextMapId;
                    changeScreen((byte) 1, (byte) 0);
                    break;
                }
                // Defeat: full hp, 10 frames of invincibility, a tenth of the gold lost (integer
                // division, so 95 gold loses 9) and a move to town map 53 at entry 0, which the
                // next frame carries out through mapChangePending.
                if (Game.defeated) {
                    Game.nextMapId = 53;
                    Game.entryPoint = 0;
                    Game.mapChangePending = true;
                    Game.player.hp = Game.player.maxHp;
                    Player.gold -= Player.gold / 10;
                    Game.defeated = false;
                    Game.player.invincibleTime = 10;
                    Game.player.hurtEffect = false;
                    break;
                }
                // At zero hp, map 57 revives the player and sets returnFromArena for onEvent in
                // town; maps 54 to 56 revive for free; elsewhere one item 169 revives with an
                // overhead icon, otherwise fee 10 is offered and, when beginSend returns false,
                // the player is defeated. The frame ends here in every case.
                if (Game.player.hp <= 0) {
                    if (Game.mapId == 57) {
                        Game.player.hp = Game.player.maxHp;
                        Game.returnFromArena = true;
                        Game.spawnNpc(Game.player.posX >> 7, Game.player.posY >> 7, (short) 19, new int[]{7});
                    } else if (Game.mapId == 54 || Game.mapId == 55 || Game.mapId == 56) {
                        Game.player.hp = Game.player.maxHp;
                    } else {
                        if (Game.items.bagGrid.countItem(169) > 0) {
                            Game.items.bagGrid.removeItem(169, 1);
                            Game.player.hp = Game.player.maxHp;
                            Game.player.overheadIcon[0] = 20;
                            Game.player.overheadIcon[1] = 12;
                        } else {
                            if (beginSend((byte) 10)) {
                                break;
                            }
                            Game.defeated = true;
                        }
                    }
                    break;
                }
                // Pending requests for a dialog or the place-select screen become scene states at
                // the start of a frame.
                if (Game.dialogPending) {
                    Game.dialogPending = false;
                    setState((byte) 8);
                    break;
                }
                if (Game.mapSelectPending) {
                    Game.mapSelectPending = false;
                    setState((byte) 17);
                    break;
                }
                // Hit pause: the scene is drawn with no update at all, and the pause ends on the
                // fifth such frame.
                if (Game.hitPause) {
                    drawBackdrop(g);
                    drawTiles(g);
                    drawNpcs(g);
                    drawMonsters(g);
                    drawPlayerOverlay(g);
                    drawEffects(g);
                    drawScrollLayers(g, true);
                    drawBattleHud(g);
                    frameCounter++;
                    if (frameCounter > 4) {
                        frameCounter = 0;
                        Game.hitPause = false;
                    }
                    break;
                }
                boolean end = false;
                // Only the first matching branch runs; branches that change the scene state set
                // end, which skips the world update for this frame.
                if (game.keyPressed != 0) {
                    if (pollKey(GameCanvas.keyBack)) {
                        end = true;
                        // Back opens the pause menu on maps 54 to 57 and the shop everywhere else.
                        if (Game.mapId == 54 || Game.mapId == 55 || Game.mapId == 56 || Game.mapId == 57) {
                            setState((byte) 0);
                        } else {
                            setState((byte) 14);
                        }
                    } else if (Game.player.state == Game.stateTable[Game.heroForm][1] && pollKey((byte) 17)) {
                        // Key 17 opens the item screens, only while the player is in the form's
                        // table state 1.
                        end = true;
                        Game.items.enterState(0);
                        setState((byte) 16);
                    } else if (Game.player.state == Game.stateTable[Game.heroForm][1] && pollKeyAndClear((byte) 0) && Game.mapId != 53) {
                        // Key 0 in that same state opens the weapon swap with player state 32 and
                        // the weapon sprite set to the equipped weapon; it is not offered in town
                        // (map 53).
                        end = true;
                        setState((byte) 15);
                        Game.player.setState((byte) 32);
                        if (Game.items.getEquipped(0) != null) {
                            Game.weaponSprite.setAction(Game.items.getEquipped(0).stats.imageIndex);
                        }
                    } else if (pollKeyAndClear((byte) 15)) {
                        // The quick-item keys use an item only while the bag still holds one.
                        if (quickCount1 > 0) {
                            Game.items.bagGrid.useItem(Game.quickItem1);
                        }
                    } else if (pollKeyAndClear((byte) 16)) {
                        if (quickCount2 > 0) {
                            Game.items.bagGrid.useItem(Game.quickItem2);
                        }
                    } else if (pollKey(GameCanvas.keyFire)) {
                        // After ScriptRunner.talkTo, option 1 is removed from the NPC's list when
                        // flag 0 is 0 and appended when flag 0 is non-zero and the list lacks it.
                        // Removal copies the list skipping the 1, so {3, 1, 4} becomes {3, 4}.
                        if (Game.npcInRange) {
                            ScriptRunner.talkTo(Game.nearNpc.type);
                            if (ScriptRunner.getFlag(0) == 0) {
                                GameData nearNpc = Game.nearNpc;
                                boolean hasOption = false;
                                for (int i = 0; i < nearNpc.options.length; i++) {
                                    if (nearNpc.options[i] == 1) {
                                        hasOption = true;
                                    }
                                }
                                if (hasOption) {
                                    int[] oldOptions = nearNpc.options;
                                    nearNpc.options = new int[oldOptions.length - 1];
                                    int readIndex = 0;
                                    for (int i = 0; i < nearNpc.options.length; i++) {
                                        if (oldOptions[readIndex] == 1) {
                                            readIndex++;
                                        }
                                        nearNpc.options[i] = oldOptions[readIndex];
                                        readIndex++;
                                    }
                                }
                            } else {
                                GameData nearNpc = Game.nearNpc;
                                boolean hasOption = false;
                                for (int i = 0; i < nearNpc.options.length; i++) {
                                    if (nearNpc.options[i] == 1) {
                                        hasOption = true;
                                    }
                                }
                                if (!hasOption) {
                                    int[] oldOptions = nearNpc.options;
                                    nearNpc.options = new int[oldOptions.length + 1];
                                    for (int i = 0; i < oldOptions.length; i++) {
                                        nearNpc.options[i] = oldOptions[i];
                                    }
                                    nearNpc.options[nearNpc.options.length - 1] = 1;
                                }
                            }
                            GameData npc = Game.nearNpc;
                            // A random entry of dialogIds is chosen; NPC type 11 on map 11 always
                            // gets dialog 27 instead.
                            npc.currentDialog = npc.dialogIds[Game.random(0, npc.dialogIds.length - 1)];
                            Game.items.enterState(5);
                            setState((byte) 16);
                            end = true;
                            switch (npc.type) {
                                case 11:
                                    switch (Game.mapId) {
                                        case 11:
                                            npc.currentDialog = 27;
                                            break;
                                    }
                                    break;
                            }
                        } else if (Game.portalInfo[0] == 1) {
                            // Portal kinds: 0 goes back one map arriving at entry 1, 1 goes
                            // forward one map with an entry point chosen by the current map, and 3
                            // returns to town at entry 0. The change happens on the next frame
                            // through mapChangePending.
                            switch (Game.portalInfo[1]) {
                                case 0:
                                    Game.nextMapId = Game.mapId - 1;
                                    Game.entryPoint = 1;
                                    Game.mapChangePending = true;
                                    break;
                                case 1:
                                    switch (Game.mapId) {
                                        case 5:
                                        case 31:
                                        case 46:
                                        case 52:
                                            Game.entryPoint = 3;
                                            break;
                                        case 54:
                                        case 55:
                                        case 56:
                                        case 57:
                                            Game.entryPoint = 2;
                                            break;
                                        default:
                                            Game.entryPoint = 0;
                                            break;
                                    }
                                    Game.nextMapId = Game.mapId + 1;
                                    Game.mapChangePending = true;
                                    break;
                                case 3:
                                    Game.nextMapId = 53;
                                    Game.entryPoint = 0;
                                    Game.mapChangePending = true;
                                    break;
                            }
                            end = true;
                        }
                    }
                }
                if (!end) {
                    // Each frame a running buff loses one from remaining; at 0 it is marked status
                    // 2 and its end effect applies (kind 4 ends the clone buff, kind 3 takes a
                    // third of max hp but leaves at least 1, so hp 20 of 90 becomes 1). On the
                    // next frame a status 2 buff is removed and stats recomputed.
                    for (int i = 0; i < Game.buffs.length; i++) {
                        if (Game.buffs[i] != null) {
                            if (Game.buffs[i].status == 2) {
                                Game.buffs[i] = null;
                                Player.recalculate(Game.player);
                            } else {
                                Buff buff = Game.buffs[i];
                                if (buff.remaining > 0) {
                                    buff.remaining--;
                                } else {
                                    buff.status = 2;
                                    switch (buff.kind) {
                                        case 4:
                                            Game.cloneBuff = false;
                                            break;
                                        case 3:
                                            Game.player.hp -= (Game.player.maxHp / 3);
                                            if (Game.player.hp <= 0) {
                                                Game.player.hp = 1;
                                            }
                                            break;
                                    }
                                }
                            }
                        }
                    }
                    if (Game.inputLock > 0) {
                        Game.inputLock--;
                    }
                    Game.scrollingLeft = false;
                    Game.scrollingRight = false;
                    // Skill cooldowns of all three equipped items count down one per play frame
                    // until 0.
                    for (int i = 0; i < 3; i++) {
                        if (Game.items.getEquipped(i) != null) {
                            if (Game.items.getEquipped(i).stats.skill1 != -3 && Game.items.getEquipped(i).stats.skill1Cooldown[0] > 0) {
                                Game.items.getEquipped(i).stats.skill1Cooldown[0]--;
                            }
                            if (Game.items.getEquipped(i).stats.skill2 != -3 && Game.items.getEquipped(i).stats.skill2Cooldown[0] > 0) {
                                Game.items.getEquipped(i).stats.skill2Cooldown[0]--;
                            }
                        }
                    }
                    // At most one level per frame: exp 130 against nextExp 100 leaves 30 and
                    // raises level by 1, vitality and strength by 2 and agility and luck by 1,
                    // then hp is refilled after stats are recomputed.
                    if (Player.exp >= Player.nextExp) {
                        Player.exp -= Player.nextExp;
                        Player.level += 1;
                        Player.vitality += 2;
                        Player.strength += 2;
                        Player.agility += 1;
                        Player.luck += 1;
                        Player.recalculate(Game.player);
                        Game.player.hp = Game.player.maxHp;
                        Game.addParticle((byte) 7, 0, 0, 0, null);
                    }
                    // The player's own update and motion run before input, so the input code reads
                    // the state they produced.
                    Game.player.update();
                    Physics.applyMotion(Game.player);
                    // inputLock counts down above and blocks all movement and attack input while
                    // non-zero.
                    if ((Game.inputLock == 0)) {
                        boolean jumped = false;
                        switch (Game.player.state) {
                            case 0:
                            case 1:
                            case 14:
                            case 15:
                            case 24:
                            case 25:
                                // A jump carries speed: the walk speed, plus 3 px when at full
                                // stride, negated when facing left (direction 2), then state 22.
                                if (isJumpPressed()) {
                                    Game.moveSpeed = Game.player.speed;
                                    if (isAtFullStride()) {
                                        Game.moveSpeed += Game.toFixed(3);
                                    }
                                    if (Game.player.direction == 2) {
                                        Game.moveSpeed = -Game.moveSpeed;
                                    }
                                    Game.player.setState((byte) 22);
                                    jumped = true;
                                    break;
                                }
                                // Down from the form's table state 1 enters state 24; down while
                                // already in the form's table state 24 calls chargeAttack.
                                if (isDownPressed()) {
                                    if (Game.player.state == Game.stateTable[Game.heroForm][1]) {
                                        Game.player.setState((byte) 24);
                                    } else if (Game.player.state == Game.stateTable[Game.heroForm][24]) {
                                        Game.player.chargeAttack();
                                    }
                                }
                                if (isLeftHeld()) {
                                    setPlayerAction((byte) 2);
                                    Game.moveSpeed = Game.player.speed;
                                    if (!isAtFullStride()) {
                                        // A starting walk is slower by 5 px minus half the frame.
                                        // For example, frame 4 takes off 3 px. This lasts until
                                        // frame 10, or until isAtFullStride allows full speed.
                                        Game.moveSpeed -= Game.toFixed(5 - (Game.player.frameIndex >> 1));
                                    }
                                    Physics.moveX(Game.moveSpeed >> 7, Game.player);
                                } else if (isRightHeld()) {
                                    setPlayerAction((byte) 0);
                                    Game.moveSpeed = Game.player.speed;
                                    if (!isAtFullStride()) {
                                        Game.moveSpeed -= Game.toFixed(5 - (Game.player.frameIndex >> 1));
                                    }
                                    Physics.moveX(Game.moveSpeed >> 7, Game.player);
                                }
                                // Skill keys 7 and 9 and the attack key work only in hero forms
                                // other than 0; the attack also needs a weapon that is enabled,
                                // and from the form's state 24 it becomes state 30 instead of 9.
                                if (pollKeyAndClear((byte) 7) && Game.heroForm != 0) {
                                    useSkillSlot((byte) 0, false);
                                } else if (pollKeyAndClear((byte) 9) && Game.heroForm != 0) {
                                    useSkillSlot((byte) 3, false);
                                } else if (isAttackHeld() && (Game.items.getEquipped(0) != null && Game.weaponEnabled)) {
                                    if (Game.player.state == Game.stateTable[Game.heroForm][24]) {
                                        Game.player.setState((byte) 30);
                                    } else {
                                        Game.player.setState((byte) 9);
                                    }
                                }
                                break;
                            case 2:
                            case 3:
                                // From states 2 and 3 key 7 fires only a skill1 whose state is 10
                                // or 33, with the same cooldown and durability rules as
                                // useSkillSlot but without its messages.
                                if (pollKeyAndClear((byte) 7)) {
                                    if (Game.items.getEquipped(0) != null && Game.weaponEnabled
                                            && (Game.items.getEquipped(0).stats.skill1 == 10 || Game.items.getEquipped(0).stats.skill1 == 33)
                                            && Game.items.getEquipped(0).stats.skill1Cooldown[0] == 0
                                            && Game.items.getEquipped(0).stats.durability > Game.items.getEquipped(0).stats.skill1Cost) {
                                        Game.items.getEquipped(0).stats.durability -= Game.items.getEquipped(0).stats.skill1Cost;
                                        Game.items.getEquipped(0).stats.skill1Cooldown[0] = Game.items.getEquipped(0).stats.skill1Cooldown[1];
                                        Game.player.setState(Game.items.getEquipped(0).stats.skill1);
                                    }
                                } else if (isAttackHeld() && Game.items.getEquipped(0) != null && Game.weaponEnabled) {
                                    Game.player.setState((byte) 31);
                                }
                                // A jump from these states starts only if none is in progress, and
                                // sets two frames of hitStun.
                                if (isJumpPressed() && !Game.player.jumping) {
                                    Game.player.jumping = true;
                                    Game.player.hitStun = 2;
                                    Game.player.startJump();
                                }
                                // The result is unused; down is only polled through
                                // pollKeyAndClear here.
                                isDownPressed();
                                if (isLeftHeld()) {
                                    setPlayerAction((byte) 2);
                                    // Steering keeps the size of the current speed;
                                    // setPlayerAction only turns the player.
                                    Physics.moveX(Game.abs(Game.moveSpeed) >> 7, Game.player);
                                } else if (isRightHeld()) {
                                    setPlayerAction((byte) 0);
                                    Physics.moveX(Game.abs(Game.moveSpeed) >> 7, Game.player);
                                }
                                break;
                            // Holding attack past the weapon's comboFrame chains 9 to 11 to 12 to
                            // 13; without it, skill keys may cancel the attack through
                            // handleAutoAction.
                            case 9:
                                if (isAttackHeld() && Game.items.getEquipped(0) != null && Game.player.frameIndex > Game.items.getEquipped(0).stats.comboFrame && Game.weaponEnabled) {
                                    Game.player.setState((byte) 11);
                                } else {
                                    handleAutoAction();
                                }
                                break;
                            case 11:
                                if (isAttackHeld() && Game.items.getEquipped(0) != null && Game.player.frameIndex > Game.items.getEquipped(0).stats.comboFrame && Game.weaponEnabled) {
                                    Game.player.setState((byte) 12);
                                } else {
                                    handleAutoAction();
                                }
                                break;
                            case 12:
                                if (isAttackHeld() && Game.items.getEquipped(0) != null && Game.player.frameIndex > Game.items.getEquipped(0).stats.comboFrame && Game.weaponEnabled) {
                                    Game.player.setState((byte) 13);
                                } else {
                                    handleAutoAction();
                                }
                                break;
                            case 16:
                            case 17:
                                if (isJumpPressed() && !Game.player.jumping) {
                                    Game.player.jumping = true;
                                    Game.player.hitStun = 2;
                                    Game.player.startJump();
                                }
                                isDownPressed();
                                if (isLeftHeld()) {
                                    setPlayerAction((byte) 2);
                                    Physics.moveX(Game.abs(Game.moveSpeed) >> 7, Game.player);
                                } else if (isRightHeld()) {
                                    setPlayerAction((byte) 0);
                                    Physics.moveX(Game.abs(Game.moveSpeed) >> 7, Game.player);
                                }
                                break;
                            case 18:
                            case 19:
                                if (isJumpPressed()) {
                                    Game.moveSpeed = Game.player.speed;
                                    if (isAtFullStride()) {
                                        Game.moveSpeed += Game.toFixed(3);
                                    }
                                    if (Game.player.direction == 2) {
                                        Game.moveSpeed = -Game.moveSpeed;
                                    }
                                    Game.player.setState((byte) 22);
                                    jumped = true;
                                } else if (isLeftHeld()) {
                                    setPlayerAction((byte) 2);
                                    Game.moveSpeed = Game.player.speed;
                                    if (!isAtFullStride()) {
                                        Game.moveSpeed -= Game.toFixed(5 - (Game.player.frameIndex >> 1));
                                    }
                                    Physics.moveX(Game.moveSpeed >> 7, Game.player);
                                } else if (isRightHeld()) {
                                    setPlayerAction((byte) 0);
                                    Game.moveSpeed = Game.player.speed;
                                    if (!isAtFullStride()) {
                                        Game.moveSpeed -= Game.toFixed(5 - (Game.player.frameIndex >> 1));
                                    }
                                    Physics.moveX(Game.moveSpeed >> 7, Game.player);
                                }
                                break;
                            case 29:
                                // State 29 can be steered at walk speed less 5 px only during its
                                // first 7 frames, and state 34 below only during frames 3 to 6.
                                if (Game.player.frameIndex < 7) {
                                    if (isLeftHeld()) {
                                        setPlayerAction((byte) 2);
                                        Game.moveSpeed = Game.player.speed - Game.toFixed(5);
                                        Physics.moveX(Game.moveSpeed >> 7, Game.player);
                                    } else if (isRightHeld()) {
                                        setPlayerAction((byte) 0);
                                        Game.moveSpeed = Game.player.speed - Game.toFixed(5);
                                        Physics.moveX(Game.moveSpeed >> 7, Game.player);
                                    }
                                }
                                break;
                            case 34:
                                if (Game.player.frameIndex < 7 && Game.player.frameIndex > 2) {
                                    if (isLeftHeld()) {
                                        setPlayerAction((byte) 2);
                                        Game.moveSpeed = Game.player.speed - Game.toFixed(5);
                                        Physics.moveX(Game.moveSpeed >> 7, Game.player);
                                    } else if (isRightHeld()) {
                                        setPlayerAction((byte) 0);
                                        Game.moveSpeed = Game.player.speed - Game.toFixed(5);
                                        Physics.moveX(Game.moveSpeed >> 7, Game.player);
                                    }
                                }
                                break;
                        }
                        // Without a jump, keys 16, 15 and 0 are polled with clearing at the end of
                        // input handling.
                        if (!jumped) {
                            pollKeyAndClear((byte) 16);
                            pollKeyAndClear((byte) 15);
                            pollKeyAndClear((byte) 0);
                        }
                    }
                    if (!Game.hitPause) {
                        boolean scrolled = false;
                        // The vertical camera runs on every map except 53, 8, 9 and 10. Rising, it
                        // follows the player's vertical speed once the player is above cameraY +
                        // 110 + halfHeight; falling, once below cameraY + 165 - halfHeight. On the
                        // ground it sinks 5 px per frame toward a low player. With cameraY 24 and
                        // halfHeight 20 the low mark is at 169.
                        int scrollPoint = Game.cameraY + 110 + Game.player.halfHeight;
                        int lowScrollPoint = Game.cameraY + 220 - 55 - Game.player.halfHeight;
                        int playerPos = Game.player.posY >> 7;
                        if (Game.mapId != 53 && Game.mapId != 8 && Game.mapId != 9 && Game.mapId != 10) {
                            if (Game.player.inAir) {
                                if (Game.player.velocityY < 0) {
                                    if (playerPos < scrollPoint && Game.cameraY > 24) {
                                        Game.cameraY += Game.player.velocityY >> 7;
                                        scrolled = true;
                                        if (Game.cameraY < 24) {
                                            Game.cameraY = 24;
                                        }
                                    }
                                } else {
                                    if (playerPos > lowScrollPoint && Game.cameraY + 220 < Game.mapMaxY) {
                                        Game.cameraY += Game.player.velocityY >> 7;
                                        scrolled = true;
                                        if (Game.cameraY + 220 > Game.mapMaxY) {
                                            Game.cameraY = Game.mapMaxY - 220;
                                        }
                                    }
                                }
                            } else {
                                if (playerPos > lowScrollPoint && Game.cameraY + 220 < Game.mapMaxY) {
                                    Game.cameraY += 5;
                                    scrolled = true;
                                    if (Game.cameraY + 220 > Game.mapMaxY) {
                                        Game.cameraY = Game.mapMaxY - 220;
                                    }
                                }
                            }
                        }
                        // a column of wall tiles (37 or 38) at the screen edge stops horizontal scrolling
                        boolean blocked = false;
                        // The horizontal camera follows moveSpeed only once the player passes the
                        // middle band, widened by scrollMargin, and only when the column at the
                        // leading screen edge holds no wall value 37 or 38 in any row but the
                        // first and last. scrollingLeft or scrollingRight records the move for the
                        // parallax layers.
                        if (Game.moveSpeed < 0) {
                            int edgeColumn = Game.cameraX / 24;
                            for (int k = 1; k < Game.mapRows - 1; k++) {
                                if (Game.collisionMap[k][edgeColumn] == 37 || Game.collisionMap[k][edgeColumn] == 38) {
                                    blocked = true;
                                    break;
                                }
                            }
                            if (!blocked) {
                                scrollPoint = Game.cameraX + 88 + Game.player.scrollMargin;
                                playerPos = Game.player.posX >> 7;
                                if (playerPos < scrollPoint && Game.cameraX > 24) {
                                    Game.cameraX += Game.moveSpeed >> 7;
                                    Game.scrollingLeft = true;
                                    scrolled = true;
                                    if (Game.cameraX < 24) {
                                        Game.cameraX = 24;
                                    }
                                }
                            }
                        } else {
                            int edgeColumn = (Game.cameraX + 176) / 24;
                            for (int k = 1; k < Game.mapRows - 1; k++) {
                                if (Game.collisionMap[k][edgeColumn] == 37 || Game.collisionMap[k][edgeColumn] == 38) {
                                    blocked = true;
                                    break;
                                }
                            }
                            if (!blocked) {
                                scrollPoint = Game.cameraX + 176 - 88 - Game.player.scrollMargin;
                                playerPos = Game.player.posX >> 7;
                                if (playerPos > scrollPoint && Game.cameraX + 176 < Game.mapMaxX) {
                                    Game.cameraX += Game.moveSpeed >> 7;
                                    Game.scrollingRight = true;
                                    scrolled = true;
                                    if (Game.cameraX + 176 > Game.mapMaxX) {
                                        Game.cameraX = Game.mapMaxX - 176;
                                    }
                                }
                            }
                        }
                        if (scrolled) {
                            Game.refreshVisibleObjects();
                        }
                    }
                    // Ending the frame in state 0 or 14 without a same-direction key: a walk that
                    // was in the form's state 0 last frame ends in state 20 when at full stride
                    // and in state 1 otherwise, as does any other case. With the key held, the
                    // walk frame stays at getStrideFrame.
                    switch (Game.player.state) {
                        case 0:
                        case 14:
                            if (Game.player.holdDirection) {
                                Game.player.frameIndex = getStrideFrame();
                            } else if (Game.player.initialState == Game.stateTable[Game.heroForm][0]) {
                                if (isAtFullStride()) {
                                    Game.player.setState((byte) 20);
                                } else {
                                    Game.player.setState((byte) 1);
                                }
                            } else {
                                Game.player.setState((byte) 1);
                            }
                        break;
                    }
                    // holdDirection only counts for the frame in which setPlayerAction set it.
                    Game.player.holdDirection = false;
                    // A frame change requested during the update is applied once and the request
                    // cleared.
                    if (Game.player.framePending) {
                        Game.player.applyPendingFrame();
                        Game.player.framePending = false;
                    }
                    if (Game.player.hitStun > 0) {
                        Game.player.hitStun -= 1;
                    }
                    if (Game.player.overheadIcon[0] > 0) {
                        Game.player.overheadIcon[0] -= 1;
                    }
                    // Raised defense falls back by 1 per frame until it reaches baseDefense.
                    if (Game.player.defense > Game.player.baseDefense) {
                        Game.player.defense--;
                    }
                    if (Game.cloneActive || Game.cloneBuff) {
                        Physics.updateClones(Game.cloneMode, Game.clones, Game.player);
                    }
                    // Attack and terrain checks run after all movement, on this frame's positions.
                    Physics.checkAttacks(Game.player);
                    Physics.checkTerrain(Game.player);
                    // The previous state and frame must be stored after all of this frame's
                    // changes. isAtFullStride and setPlayerAction read them on the next frame.
                    Game.player.initialState = Game.player.state;
                    Game.player.initialFrame = Game.player.frameIndex;
                    byte counted = 0;
                    // Dying monsters (state -1) play out, and when advance() returns true they
                    // give kill credit, experience times expRate, effect 37 and loot, and are
                    // marked -2; type 98 also runs event 107 while quest 2 is at status 3. Live
                    // monsters update, run their AI when aiDelay is 0, and count down their
                    // timers. The loop stops once it has counted activeMonsters live ones.
                    for (byte i = 0; i < Game.monsterSlots.length; i++) {
                        if (Game.monsterSlots[i] != -1) {
                            boolean leftArea = false;
                            Monster monster = Game.monsters[Game.monsterSlots[i]];
                            if (monster.state != -2) {
                                if (monster.state == -1) {
                                    if (monster.advance()) {
                                        if (monster.type == 98) {
                                            if (ScriptRunner.quests[2].status == 3) {
                                                Game.runEvent(107);
                                            }
                                        }
                                        Game.items.script.recordKill(monster.type);
                                        Game.addExp(monster.expReward * Game.expRate);
                                        monster.setState((byte) -2);
                                        Stage.spawnEffect((byte) 37, monster, false);
                                        Game.dropLoot(Game.getLootTier(Game.mapId), monster.posX, monster.posY);
                                    }
                                } else {
                                    monster.update();
                                    if (monster.aiDelay == 0) {
                                        // Type 98 always runs the boss routine with aiType forced
                                        // to 1; the others choose walker, chaser or flyer by
                                        // aiType.
                                        switch (monster.type) {
                                            case 98:
                                                monster.aiType = 1;
                                                Physics.updateBoss(monster);
                                                break;
                                            default:
                                                switch (monster.aiType) {
                                                    case 0:
                                                        Physics.updateWalker(monster);
                                                        break;
                                                    case 1:
                                                        Physics.updateChaser(monster);
                                                        break;
                                                    case 2:
                                                        Physics.updateFlyer(monster);
                                                        break;
                                                }
                                                break;
                                        }
                                    }
                                    if (monster.framePending) {
                                        monster.applyPendingFrame();
                                        monster.framePending = false;
                                    }
                                    monster.initialState = monster.state;
                                    monster.initialFrame = monster.frameIndex;
                                    if (monster.hitStun > 0) {
                                        monster.hitStun -= 1;
                                    }
                                    if (monster.aiDelay > 0) {
                                        monster.aiDelay -= 1;
                                    }
                                    if (monster.attackCooldown > 0) {
                                        monster.attackCooldown -= 1;
                                    }
                                    if (monster.defense > monster.baseDefense) {
                                        monster.defense--;
                                    }
                                    if (!Game.isMonsterActive(monster)) {
                                        leftArea = true;
                                    }
                                }
                            }
                            // A monster that left the active area loses its slot; a disposable one
                            // is also deleted and uncounted, while the others stay in
                            // Game.monsters. A monster in state -2 is deleted either way.
                            if (leftArea) {
                                if (Game.monsters[Game.monsterSlots[i]].disposable) {
                                    Game.monsters[Game.monsterSlots[i]] = null;
                                    Game.monsterCount--;
                                    Game.activeMonsters--;
                                    Game.monsterSlots[i] = -1;
                                } else {
                                    Game.monsterSlots[i] = -1;
                                    Game.activeMonsters--;
                                }
                            } else if (Game.monsters[Game.monsterSlots[i]].state == -2) {
                                Game.monsters[Game.monsterSlots[i]] = null;
                                Game.monsterCount--;
                                Game.activeMonsters--;
                                Game.monsterSlots[i] = -1;
                            } else {
                                counted++;
                            }
                        }
                        if (counted >= Game.activeMonsters) {
                            break;
                        }
                    }
                    // Effects that reach state -2 are released with freeEffect before the array
                    // entry is cleared.
                    byte liveEffects = 0;
                    for (byte i = 0; i < Game.effects.length; i++) {
                        if (Game.effects[i] != null) {
                            Game.effects[i].update();
                            if (Game.effects[i].state == -2) {
                                Game.freeEffect(i);
                                Game.effects[i] = null;
                                Game.effectCount--;
                            } else {
                                liveEffects++;
                            }
                        }
                        if (liveEffects >= Game.effectCount) {
                            break;
                        }
                    }
                    // npcInRange is cleared before the NPCs update. Types 11 and 13 move, type 19
                    // checks its trigger and type 50 runs as a chest. A triggered type-19 NPC sets
                    // npcBlocked, which skips the particle, shake and combo updates, the script
                    // update and all drawing for this frame. NPCs reaching state -2 are removed.
                    Game.npcInRange = false;
                    boolean npcBlocked = false;
                    byte liveNpcs = 0;
                    for (byte i = 0; i < Game.npcs.length; i++) {
                        if (Game.npcs[i] != null) {
                            GameData npc = Game.npcs[i];
                            boolean triggered = false;
                            if (npc.state == -1) {
                                if (npc.advance()) {
                                    npc.state = -2;
                                }
                            } else if (Game.isNpcActive(npc)) {
                                switch (npc.type) {
                                    case 11:
                                    case 13:
                                        Physics.moveNpc(npc);
                                        break;
                                    case 19:
                                        if (Physics.checkTrigger(npc)) {
                                            triggered = true;
                                        }
                                        break;
                                    case 50:
                                        Physics.updateChest(npc);
                                        break;
                                }
                            }
                            if (triggered) {
                                npcBlocked = true;
                            }
                            if (Game.npcs[i].state == -2) {
                                Game.npcs[i] = null;
                                Game.npcCount--;
                            } else {
                                liveNpcs++;
                            }
                        }
                        if (liveNpcs >= Game.npcCount) {
                            break;
                        }
                    }
                    if (!npcBlocked) {
                        byte liveParticles = 0;
                        for (byte i = 0; i < Game.particles.length; i++) {
                            if (Game.particles[i] != null) {
                                Particle particle = Game.particles[i];
                                // Kinds 0 and 1 move by their speed and, after age 2, speed up by
                                // 1 px per frame on both axes; kinds 2 to 9 and 11 rise 1 px per
                                // frame; kind 10 ends when its animation finishes.
                                switch (particle.kind) {
                                    case 0:
                                    case 1:
                                        particle.posX += particle.speedX;
                                        particle.posY += particle.speedY;
                                        if (particle.age > 2) {
                                            particle.speedX += Game.toFixed(1);
                                            particle.speedY += Game.toFixed(1);
                                        }
                                        break;
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 11:
                                        particle.posY -= Game.toFixed(1);
                                        break;
                                    case 10:
                                        if (particle.anim.advance()) {
                                            particle.status = 2;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Every particle ages by one per frame and ends once age reaches
                                // lifetime.
                                if (Game.particles[i].age < Game.particles[i].lifetime) {
                                    Game.particles[i].age++;
                                } else {
                                    Game.particles[i].status = 2;
                                }
                                if (Game.particles[i].status == 2) {
                                    Game.particles[i] = null;
                                    Game.particleCount--;
                                } else {
                                    liveParticles++;
                                }
                            }
                            if (liveParticles >= Game.particleCount) {
                                break;
                            }
                        }
                        // With shakeTimer starting at 8 the offsets over eight frames are 10, 0,
                        // 6, 0, 3, 0, 2, 0; shaking is cleared when the timer reads 4.
                        if (Game.shakeTimer > 0) {
                            switch (Game.shakeTimer) {
                                case 2:
                                    Game.shakeOffset = 2;
                                    break;
                                case 4:
                                    Game.shakeOffset = 3;
                                    Game.shaking = false;
                                    break;
                                case 6:
                                    Game.shakeOffset = 6;
                                    break;
                                case 8:
                                    Game.shakeOffset = 10;
                                    break;
                                default:
                                    Game.shakeOffset = 0;
                                    break;
                            }
                            Game.shakeTimer--;
                        }
                        // comboTimer counts frames while a combo runs and clears the combo once it
                        // passes 45; hitChain uses the same scheme with a limit of 20.
                        if (Game.comboTimer > 45) {
                            Game.combo = 0;
                            Game.comboTimer = 0;
                        }
                        if (Game.hitChainTimer > 20) {
                            Game.hitChain = 0;
                            Game.hitChainTimer = 0;
                        }
                        // A hitChain of 10, 21, 32 and so on shows overhead icon 28 for 20 frames
                        // and starts buff 5.
                        if (Game.hitChain % 11 == 10) {
                            Game.player.overheadIcon[0] = 20;
                            Game.player.overheadIcon[1] = 28;
                            Game.buffs[5] = new Buff((byte) 5);
                            Player.recalculate(Game.player);
                        }
                        if (Game.combo > 0) {
                            Game.comboTimer += 1;
                        }
                        if (Game.hitChain > 0) {
                            Game.hitChainTimer += 1;
                        }
                        // The script update comes first, then drawing from back to front: layers,
                        // tiles, NPCs, monsters, player group, effects, HUD, particles and the
                        // prompt.
                        ScriptRunner.update();
                        drawBackdrop(g);
                        drawTiles(g);
                        drawNpcs(g);
                        drawMonsters(g);
                        drawPlayerOverlay(g);
                        drawEffects(g);
                        drawScrollLayers(g, true);
                        drawBattleHud(g);
                        // Particle kinds pick their look: 0 and 1 are digit strings from
                        // numberImages or moneyDigits, 10 is an animation and the others are
                        // outlined text in green, blue or red. Kinds 4, 5, 6 and 11 use their
                        // position directly as screen pixels, the others go through screenX and
                        // screenY.
                        for (int i = 0; i < Game.particles.length; i++) {
                            if (Game.particles[i] != null) {
                                switch (Game.particles[i].kind) {
                                    case 0:
                                        Game.particles[i].paint(g, game.numberImages);
                                        break;
                                    case 1:
                                        Game.particles[i].paint(g, Game.items.moneyDigits);
                                        break;
                                    case 2:
                                        Game.drawOutlinedText(g, Game.particles[i].text, Game.particles[i].screenX(), Game.particles[i].screenY(), 17, 0xffffff, 0x00ff00);
                                        break;
                                    case 3:
                                        Game.drawOutlinedText(g, Game.particles[i].text, Game.particles[i].screenX(), Game.particles[i].screenY(), 17, 0xffffff, 0x0235E8);
                                        break;
                                    case 4:
                                        Game.drawOutlinedText(g, Game.particles[i].text, Game.particles[i].posX >> 7, (Game.particles[i].posY >> 7) + Game.shakeOffset, 20, 0xffffff, 0xff0000);
                                        break;
                                    case 7:
                                        Game.drawOutlinedText(g, Game.particles[i].text, Game.particles[i].screenX(), Game.particles[i].screenY(), 17, 0xffffff, 0x0235E8);
                                        break;
                                    case 8:
                                        Game.drawOutlinedText(g, Game.particles[i].text, Game.particles[i].screenX(), Game.particles[i].screenY(), 17, 0xffffff, 0x0235E8);
                                        break;
                                    case 9:
                                        Game.drawOutlinedText(g, Game.particles[i].text, Game.particles[i].screenX(), Game.particles[i].screenY(), 17, 0xffffff, 0x0235E8);
                                        break;
                                    case 10:
                                        Game.particles[i].paint(g, null);
                                        break;
                                    case 5:
                                    case 11:
                                        Game.drawOutlinedText(g, Game.particles[i].text, Game.particles[i].posX >> 7, (Game.particles[i].posY >> 7) + Game.shakeOffset, 17, 0xffffff, 0x0235E8);
                                        break;
                                    case 6:
                                        Game.drawOutlinedText(g, Game.particles[i].text, Game.particles[i].posX >> 7, (Game.particles[i].posY >> 7) + Game.shakeOffset, 20, 0xffffff, 0x0235E8);
                                        break;
                                }
                            }
                        }
                        if (Game.promptVisible) {
                            GameCanvas.drawPrompt(g, 0, null);
                        }
                    }
                }
                break;
            // The weapon-swap state keeps drawing without updates. A right press, or a left or key
            // 0 press, sets a pending swap that the next frame applies by swapping slots 0 and 1
            // and then 1 and 2; fire or back recomputes stats and returns to play.
            case 15:
                drawBackdrop(g);
                drawTiles(g);
                drawNpcs(g);
                drawMonsters(g);
                drawPlayerOverlay(g);
                drawEffects(g);
                drawScrollLayers(g, true);
                drawBattleHud(g);
                if (swapRightPending) {
                    Game.items.swapSlots(0, 1);
                    Game.items.swapSlots(1, 2);
                    swapRightPending = false;
                }
                if (swapLeftPending) {
                    Game.items.swapSlots(0, 1);
                    Game.items.swapSlots(1, 2);
                    swapLeftPending = false;
                }
                if (pollKeyAndClear(GameCanvas.keyRight) && !swapRightPending && !swapLeftPending) {
                    swapRightPending = true;
                } else if ((pollKeyAndClear(GameCanvas.keyLeft) || pollKeyAndClear((byte) 0)) && !swapRightPending && !swapLeftPending) {
                    swapLeftPending = true;
                } else if ((pollKeyAndClear(GameCanvas.keyFire) || pollKeyAndClear(GameCanvas.keyBack)) && !swapRightPending && !swapLeftPending) {
                    Player.recalculate(Game.player);
                    setState((byte) 1);
                }
                break;
            // The scene is drawn frozen under the dialog window. Fire turns pages and closes after
            // the last, back closes at once. Closing with dialog19 opens the ending scene, a name
            // shorter than 6 characters is parsed as a number for runDialogAction, and play
            // resumes.
            case 8:
                drawBackdrop(g);
                drawTiles(g);
                drawNpcs(g);
                drawMonsters(g);
                drawPlayerOverlay(g);
                drawEffects(g);
                drawScrollLayers(g, true);
                game.dialog.paint(g);
                if (pollKeyAndClear(GameCanvas.keyFire)) {
                    if (game.dialog.nextPage()) {
                        game.dialog = null;
                        if ("dialog19".equals(Game.dialogName)) {
                            openScreenFrom(game.endingScene, (byte) 8, (byte) 0);
                        }
                        if (Game.dialogName.length() < 6) {
                            runDialogAction(Integer.parseInt(Game.dialogName));
                        }
                        setState((byte) 1);
                    }
                } else if (pollKeyAndClear(GameCanvas.keyBack)) {
                    game.dialog = null;
                    if ("dialog19".equals(Game.dialogName)) {
                        openScreenFrom(game.endingScene, (byte) 8, (byte) 0);
                    }
                    if (Game.dialogName.length() < 6) {
                        runDialogAction(Integer.parseInt(Game.dialogName));
                    }
                    setState((byte) 1);
                }
                break;
            // Game.items draws and handles the item screens until isDone returns true, then play
            // resumes.
            case 16:
                g.setColor(0x565454);
                g.fillRect(0, 0, 176, 220);
                Game.items.render(g);
                if (Game.items.isDone()) {
                    setState((byte) 1);
                }
                break;
        }
    }
}
