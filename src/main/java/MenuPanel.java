/*
 * Runs the game's menu screens and the item actions performed from them: a main menu with status,
 * bag and quest tabs, a shop, a forge, a warehouse, an NPC option list and two quest-detail views.
 * Each render call first executes a pending action once every parameter slot named by its
 * requiredParams row is filled. It then rebuilds currentGrid, currentSlots and selectedItem from
 * gridIndex, pageIndex and cursorSlot, draws the screen chosen by state, and finally draws the
 * popup chosen by subMode. Popups (item menu, confirmation, count prompt, slot and key pickers)
 * only fill actionParams and drop back to subMode 0, so the action itself runs at the top of a
 * later frame. Screens must be switched through enterState, which resets cursors, popups and
 * pending parameters, while done tells the caller to close the menu; save and load stream the bag,
 * equipment, warehouse, upgrade count and script state in one shared order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MenuPanel {
    // 装备栏各格相对装备面板的位置
    private static final byte[][] equipOffsets = {{89, 56}, {117, 33}, {117, 57}, {89, 10}, {11, 10}, {11, 54}, {117, 10}};
    // 每种操作执行前必须填好的参数下标
    private static final byte[][] requiredParams = {
        {0}, {0, 1}, {0, 2}, {0, 3, 2}, {0, 3, 2}, {0}, {0, 2}, {0, 1}, {0, 2}, {0, 1, 3}, {0}, {0}, {0}, {0, 2}, {0, 2}, {0, 2}
    };
    /**
     * Indexed by the action ids stored in an ItemGrid's actions array, so the item menu can show
     * labels only for ids 0 to 12.
     */
    private String[] actionNames = {"使用", "装备", "锻造", "购买", "出售", "查看", "丢弃", "快捷", "修理", "换位", "卸下", "保管", "取出"};
    /**
     * Loaded as 13 images; index 10 is drawn between a count and a capacity to separate
     * "used/total".
     */
    public GameImage[] moneyDigits = null;
    private GameImage equipPanel = null;
    private GameImage tabActive = null;
    private GameImage tabInactive = null;
    private GameImage lifeBar = null;
    public GameImage rectFrame = null;
    public GameImage selectFrame = null;
    private GameImage equipBack = null;
    private GameImage menuSelect = null;
    private GameImage countBack = null;
    private GameImage arrowIcon = null;
    /**
     * Gives access to key polling (pollKeyAndClear, clearKeys) and to the shared game object's
     * number images and text scroll.
     */
    private GameScreen screen = null;
    /**
     * Set to true whenever a screen wants the menu closed; only enterState sets it back to false,
     * and isDone reports it.
     */
    public boolean done;
    /**
     * Holds quest progress: it is reset by newGame, read by load, and updated when quests are
     * accepted, completed or abandoned.
     */
    ScriptRunner script = null;

    /**
     * The player's bag; it is grid 0 and the grid most popups act on.
     */
    public ItemGrid bagGrid = null;
    public ItemGrid shopGrid = null;
    public ItemGrid equipment = null;
    private ItemGrid storage = null;
    /**
     * The order fixes the gridIndex values used in link data {grid, page}: 0 bag, 1 equipment, 2
     * shop, 3 storage.
     */
    private ItemGrid[] grids;
    /**
     * These three are recomputed at every render from gridIndex, pageIndex and cursorSlot, after
     * any pending action has run.
     */
    private ItemGrid currentGrid = null;
    private ItemSlots currentSlots = null;
    private Item selectedItem = null;

    /**
     * Slot index inside the current page; the draw methods turn it into row and column using the
     * page's columns.
     */
    public short cursorSlot;
    /**
     * Screen position of the cursor, computed by the grid screens and reused to place the item
     * menu and key picker popups next to it.
     */
    private int cursorX = 0;
    private int cursorY = 0;

    /**
     * Text shown by the confirmation popup (subMode 3), set through showDialog.
     */
    private String dialogText = null;
    private String message = null;
    /**
     * Item description wrapped to 146 pixels when the detail popup opens.
     */
    private String[] descLines = null;
    /**
     * Quest detail text for states 6 and 7, wrapped to 156 pixels by enterState.
     */
    private String[] taskLines = null;

    /**
     * Pending action parameters; -1 marks a slot not yet chosen. Slot 0 is the action id, 1 a
     * target page, shortcut key or swap mode, 2 the confirmation answer (1 means yes), 3 a count.
     */
    private short[] actionParams = {-1, -1, -1, -1};
    /**
     * Origin of a pending swap (action 9), recorded when the player picks swap from the item menu
     * and used until the target slot is confirmed.
     */
    private ItemSlots sourceSlots = null;
    private short sourceSlot = 0;
    /**
     * Total cost of repairing every worn weapon, summed when the NPC repair-all option is chosen
     * and charged later by action 13.
     */
    private int repairCost = 0;

    /**
     * Counts frames while a message popup is open; a key closes it only from the 8th frame on.
     */
    private short messageTimer = 0;

    /**
     * Two cursor animation counters: index 0 for the grid or list cursor, index 1 for popup
     * cursors. drawCursor advances them up to 3, so setting one to 0 restarts that animation.
     */
    public byte[] frameTicks = {0, 0};
    /**
     * Row and column of cursorSlot, computed by the draw methods just before handleMainInput reads
     * them in the same frame.
     */
    private short row = 0;
    private byte column = 0;
    /**
     * Which entry of grids the cursor is in; changed by link transitions and reset by enterState
     * or the back key.
     */
    private byte gridIndex = 0;
    public byte pageIndex = 0;
    /**
     * Selected row in quest list 1, shown on the main menu's quest tab; questSelect plays the same
     * part for quest list 0 on the NPC quest screen.
     */
    private byte questIndex = 0;
    private byte itemMenuIndex = 0;
    private byte tabIndex = 0;
    /**
     * Selected page (0, 1 or 2) in the weapon slot picker.
     */
    private byte subCursor = 0;
    /**
     * 0 highlights the right soft key and 1 the left one; the value is copied into
     * actionParams[2], where the actions treat 1 as confirmation, so the left key confirms and the
     * default 0 declines.
     */
    private byte optionIndex = 0;
    /**
     * Amount shown in the count prompt, kept between 1 and countMax and set back to 1 when the
     * prompt closes.
     */
    private int countSelect = 1;
    /**
     * 0 or 1, choosing between the two shortcut keys labelled in the key picker.
     */
    private byte keypadIndex = 0;
    /**
     * Selected row in the NPC option list.
     */
    private byte menuIndex = 0;
    private byte questSelect = 0;
    /**
     * Upper bound of the count prompt, capped at 99 by openCountPrompt.
     */
    private int countMax = 0;
    /**
     * On the main menu, true while input goes to the bag or quest list instead of the tab bar.
     */
    private boolean detailOpen = false;
    /**
     * Index of the first quest shown in either quest list.
     */
    private int scrollOffset = 0;
    /**
     * Screen id: 0 main menu, 1 shop, 2 forge, 3 NPC quest list, 4 warehouse, 5 NPC option list, 6
     * offered quest detail, 7 accepted quest detail.
     */
    private byte state = 0;
    /**
     * Popup id: 0 none, 1 item menu, 2 weapon slot picker, 3 confirmation, 4 item detail, 5
     * message, 6 count prompt, 7 shortcut key picker.
     */
    private byte subMode = 0;

    /**
     * Builds the four grids, wires cursor jumps between equipment slots and default item-menu
     * actions; images are not loaded here, so loadImages must run before the first render.
     */
    public MenuPanel(GameScreen gameScreen) {
        script = new ScriptRunner("/res/script.qsc", 1, 156);
        screen = gameScreen;
        // Bag, shop and storage get the same grid size; the bag and storage pages are rebuilt
        // later by load or newGame.
        bagGrid = new ItemGrid(1);
        bagGrid.setGridSize(3, 6);
        // The equipment pages each end up with capacity 1 (load and newGame create them with
        // createPage(1, i)), so slot 0 of page i is what is equipped there.
        equipment = new ItemGrid(7);
        equipment.setGridSize(1, 1);
        shopGrid = new ItemGrid(1);
        shopGrid.setGridSize(3, 6);
        storage = new ItemGrid(1);
        storage.setGridSize(3, 6);
        grids = new ItemGrid[4];
        grids[0] = bagGrid;
        grids[1] = equipment;
        grids[2] = shopGrid;
        grids[3] = storage;

        // 装备栏之间的光标跳转
        equipment.pages[4].setLink(new int[]{1, 5}, 1);
        // Targets are {grid, page}. The last argument lines up with the links index
        // handleMainInput reads per key (0 up, 1 down, 2 left, 3 right); for example, pressing
        // down on the shop page follows {0, 0} back to the bag.
        equipment.pages[4].setLink(new int[]{1, 3}, 3);
        equipment.pages[3].setLink(new int[]{1, 4}, 2);
        equipment.pages[3].setLink(new int[]{1, 0}, 1);
        equipment.pages[3].setLink(new int[]{1, 6}, 3);
        equipment.pages[6].setLink(new int[]{1, 3}, 2);
        equipment.pages[6].setLink(new int[]{1, 1}, 1);

        // Pages 1 and 5 link to each other's neighbours following the layout in equipOffsets; {0,
        // 0} targets lead down into the bag.
        equipment.pages[1].setLink(new int[] { 1, 6 }, 0);
        equipment.pages[1].setLink(new int[] { 1, 2 }, 1);
        equipment.pages[1].setLink(new int[] { 1, 0 }, 2);
        equipment.pages[5].setLink(new int[] { 1, 4 }, 0);
        equipment.pages[5].setLink(new int[] { 1, 0 }, 3);
        equipment.pages[5].setLink(new int[] { 0, 0 }, 1);

        // The lower equipment slots and the shop and storage pages all lead down to bag page 0, so
        // the cursor can always return to the bag.
        equipment.pages[0].setLink(new int[] { 1, 5 }, 2);
        equipment.pages[0].setLink(new int[] { 1, 2 }, 3);
        equipment.pages[0].setLink(new int[] { 1, 3 }, 0);
        equipment.pages[0].setLink(new int[] { 0, 0 }, 1);
        equipment.pages[2].setLink(new int[] { 1, 1 }, 0);
        equipment.pages[2].setLink(new int[] { 1, 0 }, 2);
        equipment.pages[2].setLink(new int[] { 0, 0 }, 1);
        shopGrid.pages[0].setLink(new int[] { 0, 0 }, 1);
        storage.pages[0].setLink(new int[] { 0, 0 }, 1);

        // 各物品栏弹出菜单的默认操作
        equipment.actions = new byte[] { 10, 5 };
        // The bag's actions are rebuilt in drawItemMenu for each screen and item category, but
        // these three grids keep these lists: unequip or view, buy or view, and retrieve, view or
        // swap.
        shopGrid.actions = new byte[] { 3, 5 };
        storage.actions = new byte[] { 12, 5, 9 };
    }

    /**
     * Exchanges what is equipped in two equipment pages, each page holding one item in slot 0.
     */
    public final void swapSlots(int firstPage, int secondPage) {
        swapSlot(equipment.pages[firstPage], 0, equipment.pages[secondPage], 0);
    }

    /**
     * Exchanges item and stack count between two slots, which may lie in different pages, and
     * keeps each page's itemCount in step.
     */
    private static void swapSlot(ItemSlots sourceSlots, int sourceIndex, ItemSlots targetSlots, int targetIndex) {
        // diff is +1 when only the source is filled, -1 when only the target is, and 0 otherwise;
        // for example, moving into an empty slot lowers the source count by 1 and raises the
        // target count by 1.
        int diff = (sourceSlots.items[sourceIndex] == null ? 0 : 1) - (targetSlots.items[targetIndex] == null ? 0 : 1);
        Item tempItem = sourceSlots.items[sourceIndex];
        short tempCount = sourceSlots.counts[sourceIndex];
        sourceSlots.items[sourceIndex] = targetSlots.items[targetIndex];
        sourceSlots.counts[sourceIndex] = targetSlots.counts[targetIndex];
        sourceSlots.itemCount -= diff;
        targetSlots.items[targetIndex] = tempItem;
        targetSlots.counts[targetIndex] = tempCount;
        targetSlots.itemCount += diff;
    }

    /**
     * Returns null when nothing is equipped in that page.
     */
    public final Item getEquipped(int page) {
        return equipment.pages[page].items[0];
    }

    /**
     * Every image used by the draw methods must be loaded before render; unloadImages releases
     * them again.
     */
    public final void loadImages() {
        equipPanel = Game.loadImage("panelequip.png");
        tabActive = Game.loadImage("panellabel0.png");
        tabInactive = Game.loadImage("panellabel1.png");
        lifeBar = Game.loadImage("panellifebar.png");
        rectFrame = Game.loadImage("panelrect.png");
        equipBack = Game.loadImage("panelequipback.png");
        selectFrame = Game.loadImage("panelselect.png");
        menuSelect = Game.loadImage("panelmenuselect.png");
        countBack = Game.loadImage("panelcountback.png");
        arrowIcon = Game.loadImage("panelcountarrow.png");
        // Files are numbered 0 to 12, matching the array index.
        moneyDigits = new GameImage[13];
        for (int index = 0; index < moneyDigits.length; index++) {
            moneyDigits[index] = Game.loadImage("panelnummoney" + index + ".png");
        }
    }

    public final boolean isDone() {
        return done;
    }

    /**
     * Reads in exactly the order save writes: bag container id, bag slots, each equipment page,
     * storage capacity, storage slots, upgrade count, script state.
     */
    public final void load(DataInputStream dataInputStream) throws IOException {
        short bagItemId = dataInputStream.readShort();
        // The bag's container item is set and the grid reset before its slots are read, so the
        // slots are read into the page built for that container.
        bagGrid.setBagItem(new Item(bagItemId), 0);
        bagGrid.reset();
        bagGrid.pages[0].readSlots(dataInputStream);
        // Equipment pages are recreated with capacity 1 before reading, which is why save does not
        // write their sizes.
        for (int i = 0; i < equipment.pages.length; i++) {
            equipment.createPage(1, i);
        }
        equipment.reset();
        for (int i = 0; i < equipment.pages.length; i++) {
            equipment.pages[i].readSlots(dataInputStream);
        }
        // The saved capacity rebuilds the warehouse page, down-link included, before its slots are
        // read into it.
        setupWarehouse(dataInputStream.readShort(), 0);
        storage.pages[0].readSlots(dataInputStream);
        // Restored before the script state; it indexes Game.storageUpgradeTable when the next
        // upgrade is offered.
        Game.storageUpgrades = dataInputStream.readByte();
        script.loadState(dataInputStream);
    }

    /**
     * Sets up a fresh game: default bag container, empty equipment pages, a 10-slot warehouse, one
     * starting item per equipment page, and reset quests.
     */
    public final void newGame() {
        bagGrid.setBagItem(new Item(177), 0);
        bagGrid.reset();
        for (int i = 0; i < equipment.pages.length; i++) {
            equipment.createPage(1, i);
        }
        equipment.reset();
        storage.reset();
        setupWarehouse(10, 0);
        // Each page was just created with capacity 1, so putItem fills its only slot and
        // getEquipped can read it back below.
        equipment.pages[0].putItem(new Item(112));
        equipment.pages[1].putItem(new Item(109));
        equipment.pages[2].putItem(new Item(108));
        equipment.pages[3].putItem(new Item(144));
        equipment.pages[4].putItem(new Item(129));
        equipment.pages[5].putItem(new Item(158));
        equipment.pages[6].putItem(new Item(212));
        // Pages 0 to 2 (the weapon slots) get required level 1 and bonus level 7; pages 3 to 5
        // only get required level 1, and page 6 keeps its item's defaults.
        getEquipped(0).stats.requiredLevel = 1;
        getEquipped(1).stats.requiredLevel = 1;
        getEquipped(2).stats.requiredLevel = 1;

        getEquipped(0).stats.bonusLevel = 7;
        getEquipped(1).stats.bonusLevel = 7;
        getEquipped(2).stats.bonusLevel = 7;
        getEquipped(3).stats.requiredLevel = 1;
        getEquipped(4).stats.requiredLevel = 1;
        getEquipped(5).stats.requiredLevel = 1;
        script.resetQuests();
    }

    /**
     * Runs at most one pending action, refreshes the selection, draws the screen for state, then
     * draws the popup for subMode on top; input is read inside those draw steps.
     */
    public final void render(Graphics g) {
        // 操作所需参数都已填好时执行该操作
        boolean actionReady;
        // A pending action exists only while slot 0 holds an action id.
        if (actionParams[0] == -1) {
            actionReady = false;
        } else {
            actionReady = true;
            // requiredParams is indexed by the action id, so any action id added to actionNames
            // needs a matching row there. For example, buy (3) needs {0, 3, 2}: the action, a
            // count and a confirmation.
            for (int i = 0; i < requiredParams[actionParams[0]].length; i++) {
                if (actionParams[requiredParams[actionParams[0]][i]] == -1) {
                    actionReady = false;
                    break;
                }
            }
        }
        // The action runs once and clearParams follows, so a declined confirmation (slot 2 = 0)
        // still counts as ready and is simply discarded, because the cases act only when slot 2 is
        // 1. View (5) has no case here, so its parameters are cleared on the next frame while the
        // detail popup stays open.
        if (actionReady) {
            switch (actionParams[0]) {
                case 0:
                    // Use has row {0}, so it runs on the frame after it is picked from the item
                    // menu.
                    currentSlots.useItem(cursorSlot);
                    break;

                case 1:
                    // The level is checked again here. actionParams[1] is the equipment page: 0 to
                    // 2 from the weapon slot picker, or category + 2 for other categories
                    // (category 1 gives page 3). The swap puts any previously equipped item into
                    // the bag slot.
                    if (Player.level >= selectedItem.stats.requiredLevel) {
                        swapSlot(currentSlots, cursorSlot, equipment.pages[actionParams[1]], 0);
                        Player.recalculate(Game.player);
                        Player.onEquip(selectedItem);
                    } else {
                        showMessage("需要" + selectedItem.stats.requiredLevel + "级才能装备");
                    }
                    break;

                case 2:
                    // Gold and crystals (item id 175) are paid whatever the outcome. Row [2] of
                    // forgeTable is the chance to destroy and [3] the chance to fail: with [2] =
                    // 10 and [3] = 30, a roll of 0 to 9 destroys, 10 to 39 fails, and higher
                    // succeeds.
                    if (actionParams[2] == 1) {
                        Player.gold -= Game.forgeTable[selectedItem.stats.forgeLevel][0];
                        currentGrid.removeItem(175, Game.forgeTable[selectedItem.stats.forgeLevel][1]);
                        int forgeRoll = Game.random(0, 99);
                        if (forgeRoll < Game.forgeTable[selectedItem.stats.forgeLevel][2]) {
                            currentSlots.removeAt(cursorSlot, 1);
                            showMessage("物品损坏");
                        } else if (forgeRoll < Game.forgeTable[selectedItem.stats.forgeLevel][2] + Game.forgeTable[selectedItem.stats.forgeLevel][3]) {
                            showMessage("锻造失败");
                        } else {
                            Game.forgeItem(selectedItem);
                            showMessage("锻造成功");
                        }
                        // The record is saved right after the roll, so its outcome is kept.
                        GameCanvas.saveRecord();
                    }
                    break;

                case 3:
                    if (actionParams[2] == 1) {
                        // Room is either an empty bag slot or enough free stack space for the
                        // chosen count; gold was already checked when the menu capped the count by
                        // gold / price.
                        if (bagGrid.hasEmptySlot() || bagGrid.spaceFor(selectedItem.id) >= actionParams[3]) {
                            bagGrid.addItems(selectedItem, actionParams[3]);
                            shopGrid.pages[0].removeAt(cursorSlot, actionParams[3]);
                            Player.gold -= actionParams[3] * selectedItem.price;
                            Game.items.script.onItemGained(selectedItem.id);
                        } else {
                            showMessage("背包栏位不足");
                        }
                    }
                    break;

                case 4:
                    if (actionParams[2] == 1) {
                        currentSlots.removeAt(cursorSlot, actionParams[3]);
                        // Sale pays a tenth of the price, rounded down: 3 items at price 25 give
                        // 75 / 10 = 7 gold.
                        Player.gold += (actionParams[3] * selectedItem.price) / 10;
                    }
                    break;

                case 6:
                    if (actionParams[2] == 1) {
                        ItemSlots slots = currentSlots;
                        short slotIdx = cursorSlot;
                        // The script is told the negative count before removeAt, while the slot
                        // still holds the item and its count.
                        Game.items.script.onItemCountChanged(slots.items[slotIdx].id, -slots.counts[slotIdx], false);
                        slots.removeAt(slotIdx, slots.counts[slotIdx]);
                    }
                    break;

                case 7:
                    // actionParams[1] is the shortcut key index from the key picker (0 or 1).
                    Game.setShortcut(selectedItem.id, selectedItem.iconId, actionParams[1]);
                    break;

                case 8:
                    if (actionParams[2] == 1) {
                        // Cost is the missing durability divided by 8, rounded down: durability 60
                        // of 100 costs 40 >> 3 = 5 gold.
                        Player.gold -= (selectedItem.stats.maxDurability - selectedItem.stats.durability) >> 3;
                        selectedItem.stats.durability = selectedItem.stats.maxDurability;
                    }
                    break;

                case 9:
                    // Mode 0 moves or merges actionParams[3] items into the cursor slot; mode 1,
                    // chosen when the two slots hold different items, swaps them outright.
                    if (actionParams[1] == 0) {
                        ItemSlots targetSlots = currentSlots;
                        short targetIdx = cursorSlot;
                        // A whole stack moves its own Item, keeping its forge level and
                        // durability; part of a stack gets a fresh Item built from the source id,
                        // so the target slot never shares an object with the source slot.
                        short moveCount = actionParams[3];
                        Item srcItem = moveCount == sourceSlots.counts[sourceSlot] ? sourceSlots.items[sourceSlot] : new Item(sourceSlots.items[sourceSlot].id);
                        // An empty target takes the moving Item and gains one in itemCount; the id
                        // test below then always matches, and the count is added.
                        if (targetSlots.items[targetIdx] == null) {
                            targetSlots.items[targetIdx] = srcItem;
                            targetSlots.itemCount++;
                        }
                        if (srcItem.id == targetSlots.items[targetIdx].id) {
                            targetSlots.counts[targetIdx] += moveCount;
                            // The count is clamped to maxStack, but handleMainInput already limits
                            // a merge to the free room, so in practice the clamp leaves the count
                            // unchanged.
                            if (targetSlots.counts[targetIdx] > targetSlots.items[targetIdx].maxStack) {
                                targetSlots.counts[targetIdx] = (short) targetSlots.items[targetIdx].maxStack;
                            }
                        }
                        sourceSlots.removeAt(sourceSlot, actionParams[3]);
                    } else {
                        // Whole slots are exchanged, so the source and target may be in different
                        // pages of the same grid.
                        swapSlot(currentSlots, cursorSlot, sourceSlots, sourceSlot);
                    }
                    break;

                case 10:
                    // The item goes back to the bag before its equipment slot is cleared, and
                    // stats are recalculated only when that succeeded.
                    if (bagGrid.addItem(selectedItem)) {
                        currentSlots.removeAt(cursorSlot, 1);
                        Player.recalculate(Game.player);
                    } else {
                        showMessage("背包栏位不足");
                    }
                    break;

                case 11: {
                    // addItems returns how many were actually stored; only that many leave the
                    // bag, so a partly full warehouse leaves the rest behind.
                    int stored = storage.addItems(selectedItem, currentSlots.counts[cursorSlot]);
                    if (stored > 0) {
                        currentSlots.removeAt(cursorSlot, stored);
                    } else {
                        showMessage("仓库栏位不足");
                    }
                    break;
                }

                case 12: {
                    // Mirrors store: only the number that fit into the bag is removed from the
                    // warehouse.
                    int retrieved = bagGrid.addItems(selectedItem, currentSlots.counts[cursorSlot]);
                    if (retrieved > 0) {
                        currentSlots.removeAt(cursorSlot, retrieved);
                    } else {
                        showMessage("背包栏位不足");
                    }
                    break;
                }

                case 13:
                    // Charges the total computed when repair-all was chosen, then restores
                    // durability of every category-0 item in the bag and equipment pages, skipping
                    // null pages and empty slots.
                    if (actionParams[2] == 1) {
                        Player.gold -= repairCost;
                        for (int i = 0; i < bagGrid.pages.length; i++) {
                            if (bagGrid.pages[i] != null) {
                                for (int j = 0; j < bagGrid.pages[i].items.length; j++) {
                                    if (bagGrid.pages[i].items[j] != null && bagGrid.pages[i].items[j].category == 0) {
                                        bagGrid.pages[i].items[j].stats.durability = bagGrid.pages[i].items[j].stats.maxDurability;
                                    }
                                }
                            }
                        }
                        for (int i = 0; i < equipment.pages.length; i++) {
                            if (equipment.pages[i] != null) {
                                for (int j = 0; j < equipment.pages[i].items.length; j++) {
                                    if (equipment.pages[i].items[j] != null && equipment.pages[i].items[j].category == 0) {
                                        equipment.pages[i].items[j].stats.durability = equipment.pages[i].items[j].stats.maxDurability;
                                    }
                                }
                            }
                        }
                        showMessage("修理完毕");
                    }
                    break;

                case 14:
                    if (actionParams[2] == 1) {
                        // After abandoning, the main menu opens on the quest tab with the list
                        // focused; questIndex is pulled back to the new last quest if it now
                        // points past the end.
                        script.abandonQuest(questIndex);
                        enterState(0);
                        detailOpen = true;
                        tabIndex = 2;
                        // For example, abandoning the last of 4 quests at index 3 leaves 3 quests,
                        // so questIndex becomes 2; with none left, the list is closed again by the
                        // second enterState.
                        if (questIndex >= ScriptRunner.questCount(1)) {
                            if (ScriptRunner.questCount(1) != 0) {
                                questIndex = (byte) (ScriptRunner.questCount(1) - 1);
                            } else {
                                enterState(0);
                                tabIndex = 2;
                            }
                        }
                    }
                    break;

                case 15:
                    if (actionParams[2] == 1) {
                        // Table row [0] is the number of slots added and [1] the gold price; the
                        // warehouse page is rebuilt with the larger capacity, the upgrade counter
                        // moves to the next row and the record is saved.
                        Player.gold -= Game.storageUpgradeTable[Game.storageUpgrades][1];
                        int newCapacity = Game.items.storage.pages[0].capacity + Game.storageUpgradeTable[Game.storageUpgrades][0];
                        Game.items.setupWarehouse(newCapacity, 0);
                        Game.storageUpgrades++;
                        showMessage("扩充成功");
                        GameCanvas.saveRecord();
                    }
                    break;

                default:
                    break;
            }
            // Clearing here ensures the action cannot run a second time on the next frame.
            clearParams();
        }
        // Refreshed after the action because the action may have emptied or changed the slot under
        // the cursor.
        currentGrid = grids[gridIndex];
        currentSlots = currentGrid.pages[pageIndex];
        // cursorSlot is reset to 0 when it exceeds the current page's capacity, for example after
        // moving to a smaller page.
        if (cursorSlot > currentSlots.capacity) {
            cursorSlot = 0;
        }
        selectedItem = currentSlots.items[cursorSlot];
        // Each screen draws itself and reads its own keys; most skip input while a popup is open.
        switch (state) {
            case 0:
                drawMainMenu(g);
                break;

            case 1:
                drawShop(g);
                break;

            case 2:
                drawForge(g);
                break;

            case 3:
                drawQuestSelect(g);
                break;

            case 4:
                drawWarehouse(g);
                break;

            case 5:
                drawActionList(g);
                break;

            // Offered quest detail: the left label reads complete for an accepted quest and accept
            // otherwise, drawn in red when that step is not possible.
            case 6: {
                Game.drawPanel(g, 3, 10, 1);
                g.setColor(0x000000);
                // questState 1 means the accepted quest can be handed in.
                if (ScriptRunner.isAccepted(questSelect)) {
                    if (ScriptRunner.questState(questSelect, 0) == 1) {
                        g.drawString("完成", 10, 212, Graphics.LEFT | Graphics.BOTTOM);
                    } else {
                        g.setColor(0xFF0000);
                        g.drawString("完成", 10, 212, Graphics.LEFT | Graphics.BOTTOM);
                    }
                } else {
                    if (ScriptRunner.canAccept(questSelect)) {
                        g.drawString("领取", 10, 212, Graphics.LEFT | Graphics.BOTTOM);
                    } else {
                        g.setColor(0xFF0000);
                        g.drawString("领取", 10, 212, Graphics.LEFT | Graphics.BOTTOM);
                    }
                }
                g.setColor(0x000000);
                g.drawString("返回", 166, 212, Graphics.RIGHT | Graphics.BOTTOM);
                screen.game.drawScrollText(g, taskLines, 10, 18, 164, 0);
                // Fire with an accepted quest that is not finished does nothing; with a finished
                // one it hands it in; with an acceptable one it accepts it.
                if (screen.pollKeyAndClear(GameCanvas.keyFire)) {
                    if (ScriptRunner.isAccepted(questSelect)) {
                        if (ScriptRunner.questState(questSelect, 0) == 1) {
                            int questId = ScriptRunner.questId(questSelect, 0);
                            // 汇总类型为8的任务步骤中的物品
                            int[] collected = new int[100];
                            int count = 0;
                            boolean canFinish = true;
                            // Each step of type 8 adds its item id stepArgs[0] stepArgs[1] times,
                            // so a step {id, 3} puts the id into the list three times; the buffer
                            // holds at most 100 entries.
                            for (int step = 0; step < ScriptRunner.quests[questId].steps.length; step++) {
                                if (ScriptRunner.quests[questId].steps[step].stepType == 8) {
                                    for (int n = 0; n < ScriptRunner.quests[questId].steps[step].stepArgs[1]; n++) {
                                        collected[count] = ScriptRunner.quests[questId].steps[step].stepArgs[0];
                                        count++;
                                    }
                                }
                            }
                            int[] output = new int[count];
                            for (int i = 0; i < output.length; i++) {
                                output[i] = collected[i];
                            }
                            // addItemIds returns false when the bag cannot take the items, and the
                            // quest then stays open and a message is shown instead.
                            if (count > 0 && !bagGrid.addItemIds(output)) {
                                canFinish = false;
                            }
                            if (canFinish) {
                                script.completeQuest(questSelect);
                                // dialogIds[1] is the dialog for handing in and dialogIds[0] the
                                // one for accepting; -1 means none, otherwise the game is asked to
                                // play "dialog" plus the id after the menu closes.
                                short dialogId = ScriptRunner.quests[ScriptRunner.questId(questSelect, 0)].dialogIds[1];
                                if (dialogId != -1) {
                                    Game.dialogPending = true;
                                    Game.dialogName = "dialog" + dialogId;
                                }
                                done = true;
                                break;
                            }
                            showMessage("背包空间不足");
                        }
                        // This break leaves the state switch, so the popup switch below still runs
                        // this frame.
                        break;
                    }
                    // Accepting closes the menu; when canAccept is false, Fire has no effect.
                    if (ScriptRunner.canAccept(questSelect)) {
                        script.acceptQuest(questSelect);
                        short dialogId = ScriptRunner.quests[ScriptRunner.questId(questSelect, 0)].dialogIds[0];
                        if (dialogId != -1) {
                            Game.dialogPending = true;
                            Game.dialogName = "dialog" + dialogId;
                        }
                        done = true;
                    }
                    break;
                }
                // Back returns to the NPC's quest list, which enterState resets to its first
                // entry.
                if (screen.pollKeyAndClear(GameCanvas.keyBack)) {
                    enterState(3);
                }
                break;
            }

            // Accepted quest detail: Fire asks for confirmation and sets action 14, whose row {0,
            // 2} makes it run after the dialog answers.
            case 7:
                Game.drawPanel(g, 3, 10, 1);
                g.setColor(0x000000);
                g.drawString("放弃", 10, 212, Graphics.LEFT | Graphics.BOTTOM);
                g.drawString("返回", 166, 212, Graphics.RIGHT | Graphics.BOTTOM);
                screen.game.drawScrollText(g, taskLines, 10, 18, 164, 0);
                // Keys are read only while no popup is open, so the confirmation dialog gets them
                // first.
                if (subMode == 0) {
                    if (screen.pollKeyAndClear(GameCanvas.keyFire)) {
                        showDialog("真的放弃任务吗?");
                        actionParams[0] = 14;
                    } else if (screen.pollKeyAndClear(GameCanvas.keyBack)) {
                        enterState(0);
                        detailOpen = true;
                        tabIndex = 2;
                    }
                }
                break;

            default:
                break;
        }
        // Popups are drawn after the screen so they appear on top of it.
        switch (subMode) {
            case 1:
                drawItemMenu(g);
                break;

            case 2:
                // The slot picker is drawn over the equipment slots 0-2 and moves only among them,
                // following the layout in equipOffsets.
                drawCursor(g, 27 + equipOffsets[subCursor][0], 32 + equipOffsets[subCursor][1], 1);
                // Page 0 sits on the left and pages 1 and 2 above each other on the right: up from
                // 0 or 2 goes to 1, down from 1 goes to 2, left goes to 0, right from 0 goes to 2.
                if (screen.pollKeyAndClear(GameCanvas.keyUp)) {
                    if (subCursor == 0 || subCursor == 2) {
                        subCursor = 1;
                        frameTicks[1] = 0;
                    }
                } else if (screen.pollKeyAndClear(GameCanvas.keyDown)) {
                    if (subCursor == 1) {
                        subCursor = 2;
                        frameTicks[1] = 0;
                    }
                } else if (screen.pollKeyAndClear(GameCanvas.keyLeft)) {
                    if (subCursor != 0) {
                        subCursor = 0;
                        frameTicks[1] = 0;
                    }
                } else if (screen.pollKeyAndClear(GameCanvas.keyRight)) {
                    if (subCursor == 0) {
                        subCursor = 2;
                        frameTicks[1] = 0;
                    }
                } else if (screen.pollKeyAndClear(GameCanvas.keyFire)) {
                    // Storing the page completes row {0, 1} of equip, so the equip runs on the
                    // next frame.
                    actionParams[1] = subCursor;
                    subCursor = 0;
                    setMode(0);
                    frameTicks[1] = 0;
                } else if (screen.pollKeyAndClear(GameCanvas.keyBack)) {
                    subCursor = 0;
                    setMode(1);
                    frameTicks[1] = 0;
                }
                break;

            case 3: {
                // Confirmation popup; setMode(3) starts it on option 0, the declining right key.
                WindowFrame.drawFrame(g, 28, 80, 120, 60);
                Game.drawScrollingText(g, dialogText, 38, 93, 100, 1, GameCanvas.font, 0xFFFFFF);
                int optionX;
                // optionIndex 0 puts the cursor on the right soft key at x 126, and 1 on the left
                // one at x 51.
                if (optionIndex == 0) {
                    optionX = 126;
                } else {
                    optionX = 51;
                }
                screen.game.softKeyImages[0].draw(g, 51, 120, 3);
                screen.game.softKeyImages[1].draw(g, 126, 120, 3);
                drawCursor(g, optionX, 120, 1);
                if (screen.pollKeyAndClear(GameCanvas.keyLeft)) {
                    optionIndex = 1;
                    frameTicks[1] = 0;
                } else if (screen.pollKeyAndClear(GameCanvas.keyRight)) {
                    optionIndex = 0;
                    frameTicks[1] = 0;
                } else if (screen.pollKeyAndClear(GameCanvas.keyFire)) {
                    // Writing the answer into slot 2 completes rows that need a confirmation; a 0
                    // still completes the row but the action does nothing.
                    actionParams[2] = optionIndex;
                    optionIndex = 0;
                    frameTicks[1] = 0;
                    Game.cursorTicks[1] = 0;
                    setMode(0);
                } else if (screen.pollKeyAndClear(GameCanvas.keyBack)) {
                    optionIndex = 0;
                    setMode(0);
                    clearParams();
                    frameTicks[1] = 0;
                    Game.cursorTicks[1] = 0;
                }
                break;
            }

            case 4: {
                // textY tracks the next line: it reaches 20 for the name and 40 with stats; a
                // weapon adds three skill lines at 60, 80 and 100, so its price lands at 120 and
                // the description gets the area from 140 with height 60.
                int textY = 10;

                Game.drawPanel(g, 3, 10, 1);
                g.setColor(0x000000);

                textY += 10;

                g.drawString(selectedItem.name + ":", 13, 20, Graphics.LEFT | Graphics.TOP);
                if (selectedItem.stats != null) {
                    textY += 20;
                    g.drawString("需求等级: " + selectedItem.stats.requiredLevel, 13, 40, Graphics.LEFT | Graphics.TOP);
                }
                textY += 20;
                // Only category-0 items show the preview sprite and skill lines; the sprite is
                // painted 30 pixels above the first skill line.
                if (selectedItem.category == 0) {
                    Game.previewSprite.setAction(selectedItem.stats.spriteId);
                    Game.previewSprite.frameIndex = 5;
                    Game.previewSprite.setTransform((byte) 0);
                    Game.previewSprite.paint(g, 103, textY - 30);
                    // A skill value of -3 is shown as none.
                    if (selectedItem.stats.skill1 != -3) {
                        g.drawString("主动技: " + Game.skillName(selectedItem.stats.skill1), 13, textY, Graphics.LEFT | Graphics.TOP);
                        Game.iconSprite.setAction(selectedItem.stats.skill1Icon);
                        Game.iconSprite.paint(g, 163, textY + 18);
                    } else {
                        g.drawString("主动技: ", 13, textY, Graphics.LEFT | Graphics.TOP);
                        g.drawString("无", 83, textY, Graphics.LEFT | Graphics.TOP);
                    }
                    textY += 20;
                    if (selectedItem.stats.skill2 != -3) {
                        g.drawString("必杀技: " + Game.skillName(selectedItem.stats.skill2), 13, textY, Graphics.LEFT | Graphics.TOP);
                        Game.iconSprite.setAction(selectedItem.stats.skill2Icon);
                        Game.iconSprite.paint(g, 163, textY + 18);
                    } else {
                        g.drawString("必杀技: ", 13, textY, Graphics.LEFT | Graphics.TOP);
                        g.drawString("无", 83, textY, Graphics.LEFT | Graphics.TOP);
                    }
                    textY += 20;
                    if (selectedItem.stats.buffSkill != -3) {
                        g.drawString("被动技: " + Game.skillName(selectedItem.stats.buffSkill), 13, textY, Graphics.LEFT | Graphics.TOP);
                        Game.iconSprite.setAction(selectedItem.stats.buffIcon);
                        Game.iconSprite.paint(g, 163, textY + 18);
                    } else {
                        g.drawString("被动技: ", 13, textY, Graphics.LEFT | Graphics.TOP);
                        g.drawString("无", 83, textY, Graphics.LEFT | Graphics.TOP);
                    }
                    textY += 20;
                }
                g.drawString("价值: " + selectedItem.price + " 金", 13, textY, Graphics.LEFT | Graphics.TOP);
                textY += 20;
                // The description area fills the space left down to y 200.
                screen.game.drawScrollText(g, descLines, 18, textY, 200 - textY, 0);
                // Back unloads the preview sprite action loaded above and resets the text scroll
                // before closing.
                if (screen.pollKeyAndClear(GameCanvas.keyBack)) {
                    if (selectedItem.stats != null) {
                        Game.previewSprite.sprite.unloadAction(selectedItem.stats.spriteId);
                    }
                    screen.game.textScroll = 0;
                    setMode(0);
                }
                break;
            }

            case 5:
                WindowFrame.drawFrame(g, 28, 80, 120, 60);
                Game.drawScrollingText(g, message, 38, 93, 100, 2, GameCanvas.font, 0xFFFFFF);
                // At least 8 frames pass before any key closes the message; closing also clears
                // the parameters, which discards actions such as forge or repair-all that were
                // refused with a message.
                messageTimer++;
                if (messageTimer > 7 &&
                        screen.game.keyPressed != 0) {
                    Game.cursorTicks[2] = 0;
                    setMode(0);
                    messageTimer = 0;
                    clearParams();
                }
                break;

            case 6: {
                // The count prompt is drawn relative to the current page's origin.
                int countX = 90;
                int countY = 30;
                countX += currentSlots.originX;
                countY += currentSlots.originY;
                // bounce steps through 0, 1, 2, 3, 2, 1, 0 over 7 frames, pushing the two arrows
                // apart and back together.
                int phase = Game.frameCount % 7;
                int bounce = phase > 3 ? 6 - phase : phase;
                countBack.draw(g, countX, countY, 3);
                arrowIcon.draw(g, countX - 6, countY - 25 - bounce, 20);
                arrowIcon.drawRegion(g, countX - 6, (countY - 14) + 25 + bounce, 0, 0, 12, 14, 3);
                Game.drawNumber(g, moneyDigits, countSelect, countX + 13, countY - 8, false);
                if (screen.pollKeyAndClear(GameCanvas.keyDown)) {
                    countSelect--;
                    // The count wraps between 1 and countMax, both ends included.
                    if (countSelect < 1) {
                        countSelect = countMax;
                    }
                } else if (screen.pollKeyAndClear(GameCanvas.keyUp)) {
                    countSelect++;
                    if (countSelect > countMax) {
                        countSelect = 1;
                    }
                } else if (screen.pollKeyAndClear(GameCanvas.keyFire)) {
                    // Buy and sell still need a confirmation, so they open a dialog showing the
                    // total; other actions, such as swap, are complete with the count alone.
                    actionParams[3] = (short) countSelect;
                    countSelect = 1;
                    if (actionParams[0] == 4) {
                        showDialog("出售价格" + ((actionParams[3] * selectedItem.price) / 10) + "金");
                    } else if (actionParams[0] == 3) {
                        showDialog("共需要" + (actionParams[3] * selectedItem.price) + "金");
                    } else {
                        setMode(0);
                    }
                } else if (screen.pollKeyAndClear(GameCanvas.keyBack)) {
                    countSelect = 1;
                    setMode(0);
                    clearParams();
                }
                break;
            }

            case 7: {
                // The popup is kept on the 176 by 220 screen: an x past 132 is set to 132 and a y
                // past 125 is set to 125.
                int popupX = cursorX - 3;
                int popupY = cursorY - 3;
                if (popupX + 44 > 176) {
                    popupX = 132;
                }
                if (popupY + 95 > 220) {
                    popupY = 125;
                }
                WindowFrame.drawFrame(g, popupX, popupY, 54, 50);
                Game.drawOutlinedText(g, "*键", popupX + 22, (popupY + 14) - 8, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0x0235E8);
                Game.drawOutlinedText(g, "#键", popupX + 22, ((popupY + 14) + 20) - 8, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0x0235E8);
                // The highlight moves 20 pixels per entry, matching the two labels.
                menuSelect.draw(g, popupX, popupY + 14 + (keypadIndex * 20), 3);
                if (screen.pollKeyAndClear(GameCanvas.keyUp)) {
                    keypadIndex--;
                    if (keypadIndex < 0) {
                        keypadIndex = 1;
                    }
                } else if (screen.pollKeyAndClear(GameCanvas.keyDown)) {
                    keypadIndex++;
                    if (keypadIndex > 1) {
                        keypadIndex = 0;
                    }
                } else if (screen.pollKeyAndClear(GameCanvas.keyFire)) {
                    setMode(0);
                    actionParams[1] = keypadIndex;
                    keypadIndex = 0;
                } else if (screen.pollKeyAndClear(GameCanvas.keyBack)) {
                    setMode(0);
                    keypadIndex = 0;
                    clearParams();
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * The draw methods must not run again until loadImages has reloaded these images.
     */
    public final void unloadImages() {
        equipPanel = null;
        tabActive = null;
        tabInactive = null;
        lifeBar = null;
        rectFrame = null;
        equipBack = null;
        selectFrame = null;
        menuSelect = null;
        countBack = null;
        arrowIcon = null;
        moneyDigits = null;
    }

    /**
     * Draws the cursor frame centred on (x, y) and advances the animation counter of the given
     * type.
     */
    public final void drawCursor(Graphics g, int x, int y, int type) {
        // The counter is passed to drawRegion as its last argument and stops at 3.
        selectFrame.drawRegion(g, x - 12, y - 12, 0, 0, 24, 24, frameTicks[type]);
        if (frameTicks[type] < 3) {
            frameTicks[type]++;
        }
        // 换位时同时标出原物品所在格
        if (actionParams[0] == 9) {
            // The swap source slot gets a second frame, placed like the cursor: with 6 columns,
            // slot 8 is column 2 and row 1, at originX + 44.
            int sourceX = sourceSlots.originX + (sourceSlot % sourceSlots.columns * 22);
            int sourceRow = sourceSlot / sourceSlots.columns - sourceSlots.scrollRow;
            int sourceY = sourceSlots.originY + (sourceRow * 22);
            // The marker is drawn only while the source row is one of the 3 visible rows.
            if (sourceRow >= 0 && sourceRow < 3) {
                selectFrame.drawRegion(g, sourceX - 12, sourceY - 12, 0, 0, 24, 24, 0);
            }
        }
    }

    /**
     * Draws a slot page with its scroll bar and places the page at (38, y + 14); callers must call
     * this before computing the cursor, which uses the page's origin.
     */
    private void drawSlotBar(Graphics g, int x, int y, ItemSlots slots) {
        Game.drawPanel(g, 18, y, 3);
        int barTop = y + 2;
        g.setColor(0xA9A9A9);
        // The grey track is 70 pixels tall at x 11; the marker moves over 62 pixels starting 3
        // below the track top.
        g.fillRect(11, barTop, 2, 70);
        int barBot = barTop + 65;
        int markerTop = barTop + 3;
        // 滚动范围取自当前光标所在的页
        short maxScroll = grids[gridIndex].pages[pageIndex].maxScroll;
        // The bar position maps scrollRow across 0..maxScroll onto the 65-pixel track. For
        // example, scrollRow 2 of maxScroll 4 puts it at markerTop + 62 * 2 / 4 = markerTop + 31.
        int markerY = maxScroll == 0 ? markerTop : (barBot - markerTop) * slots.scrollRow / maxScroll + markerTop;
        menuSelect.draw(g, 11, markerY, 3);
        // setPosition stores the origin that the cursor and count prompt later read from this
        // page.
        slots.setPosition(38, y + 14);
        slots.drawSlots(g, rectFrame, screen.game.numberImages);
    }

    /**
     * The write order here must match load exactly.
     */
    public final void save(DataOutputStream dataOutputStream) throws IOException {
        // The bag's container id is stored instead of its capacity; load rebuilds the bag from it.
        dataOutputStream.writeShort(bagGrid.pages[0].container.id);
        bagGrid.pages[0].writeSlots(dataOutputStream);
        for (int i = 0; i < equipment.pages.length; i++) {
            equipment.pages[i].writeSlots(dataOutputStream);
        }
        dataOutputStream.writeShort(storage.pages[0].capacity);
        storage.pages[0].writeSlots(dataOutputStream);
        dataOutputStream.writeByte(Game.storageUpgrades);
        ScriptRunner.saveState(dataOutputStream);
    }

    /**
     * Sets every slot back to -1, leaving no action pending.
     */
    private void clearParams() {
        for (int i = 0; i < actionParams.length; i++) {
            actionParams[i] = -1;
        }
    }

    /**
     * Rebuilds the warehouse page with the given capacity; the new page needs its down-link to the
     * bag set again.
     */
    private void setupWarehouse(int capacity, int unused) {
        storage.createPage(capacity, 0);
        // Down leads back to bag page 0.
        storage.pages[0].setLink(new int[]{0, 0}, 1);
    }

    /**
     * Switches the popup and resets that popup's own cursor.
     */
    private void setMode(int mode) {
        subMode = (byte) mode;
        // Clearing keys stops the key that opened the popup from being read again by the popup in
        // the same frame.
        screen.clearKeys();
        switch (mode) {
            case 1:
                itemMenuIndex = 0;
                return;
            case 2:
                subCursor = 0;
                return;
            case 3:
                optionIndex = 0;
                Game.cursorTicks[1] = 0;
                return;
            case 4:
                // The description is wrapped once, when the detail popup opens, not on every
                // frame.
                descLines = Game.wrapText(selectedItem.header + "\n" + selectedItem.description, 146, GameCanvas.font, true);
                break;
            case 5:
                Game.cursorTicks[2] = 0;
                return;
            default:
                break;
        }
    }

    /**
     * Draws the three tabs and the chosen tab's content; tab keys are read only while detailOpen
     * is false.
     */
    private void drawMainMenu(Graphics g) {
        int[] tabPositions = new int[] { 36, 90, 144 };
        for (int i = 0; i < tabPositions.length; i++) {
            if (tabIndex == i) {
                tabActive.draw(g, tabPositions[i], 18, 3);
            } else {
                tabInactive.draw(g, tabPositions[i], 18, 3);
            }
        }
        Game.drawOutlinedText(g, "状态", tabPositions[0] - 3, 10, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0x0235E8);
        Game.drawOutlinedText(g, "背包", tabPositions[1] - 3, 10, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0x0235E8);
        Game.drawOutlinedText(g, "任务", tabPositions[2] - 3, 10, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0x0235E8);
        // Fire focuses the bag tab, or the quest tab when quest list 1 is not empty; the status
        // tab has nothing to focus.
        if (!detailOpen) {
            if (screen.pollKeyAndClear(GameCanvas.keyFire)) {
                screen.clearKeys();
                if (tabIndex == 1) {
                    detailOpen = true;
                    Game.cursorTicks[0] = 0;
                } else if (tabIndex == 2 && ScriptRunner.questCount(1) != 0) {
                    detailOpen = true;
                    Game.cursorTicks[0] = 0;
                }
            } else if (screen.pollKeyAndClear(GameCanvas.keyBack)) {
                done = true;
            } else if (screen.pollKeyAndClear(GameCanvas.keyLeft)) {
                tabIndex--;
                if (tabIndex < 0) {
                    tabIndex = 2;
                }
            } else if (screen.pollKeyAndClear(GameCanvas.keyRight)) {
                tabIndex++;
                if (tabIndex > 2) {
                    tabIndex = 0;
                }
            }
        }
        switch (tabIndex) {
            case 0: {
                Game.drawOutlinedText(g, "等级    " + Player.level, 15, 63, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0x0235E8);
                Game.drawOutlinedText(g, "生命", 15, 88, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0x0235E8);
                Game.drawOutlinedText(g, "经验", 15, 113, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0x0235E8);

                // Bars are 93 pixels at full value, rounded down: 150 of 200 hp gives 93 * 150 /
                // 200 = 69.
                int hpWidth = 93 * Game.player.hp / Game.player.maxHp;
                g.setColor(0x880000);
                g.fillRect(60, 98, hpWidth, 1);
                g.setColor(0xFF0000);
                g.fillRect(60, 99, hpWidth, 3);
                int expWidth = 93 * Player.exp / Player.nextExp;
                g.setColor(0x886F00);
                g.fillRect(60, 123, expWidth, 1);
                g.setColor(0xFFD000);
                g.fillRect(60, 124, expWidth, 3);
                lifeBar.draw(g, 55, 96, 20);
                lifeBar.draw(g, 55, 121, 20);

                // Current and maximum values sit on either side of the separator image at x 103.
                Game.drawNumber(g, screen.game.numberImages, Game.player.hp, 99, 96, false);
                Game.drawNumber(g, screen.game.numberImages, Game.player.maxHp, 107, 96, true);
                screen.game.numberImages[10].draw(g, 103, 99, 3);

                Game.drawNumber(g, screen.game.numberImages, Player.exp, 99, 121, false);
                Game.drawNumber(g, screen.game.numberImages, Player.nextExp, 107, 121, true);
                screen.game.numberImages[10].draw(g, 103, 124, 3);

                Game.drawPanel(g, 13, 138, 4);
                Game.drawOutlinedText(g, "攻击", 33, 145, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0x0235E8);
                Game.drawOutlinedText(g, "暴击", 108, 145, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0x0235E8);
                Game.drawOutlinedText(g, "防御", 33, 165, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0x0235E8);
                Game.drawOutlinedText(g, "闪避", 108, 165, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0x0235E8);
                Game.drawOutlinedText(g, "命中", 33, 185, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0x0235E8);
                Game.drawOutlinedText(g, "运气", 108, 185, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0x0235E8);
                // Stat values use the moneyDigits images, unlike the hp and exp numbers.
                Game.drawNumber(g, moneyDigits, Game.player.attack, 86, 148, false);
                Game.drawNumber(g, moneyDigits, Game.player.defense, 86, 168, false);
                Game.drawNumber(g, moneyDigits, Game.player.hitRate, 86, 188, false);
                Game.drawNumber(g, moneyDigits, Game.player.critRate, 160, 148, false);
                Game.drawNumber(g, moneyDigits, Game.player.dodge, 160, 168, false);
                Game.drawNumber(g, moneyDigits, Game.player.luck, 160, 188, false);
                break;
            }

            case 1:
                drawStatus(g);
                break;

            case 2:
                drawQuestList(g);
                break;

            default:
                break;
        }

    }

    public final void showMessage(String msg) {
        message = msg;
        setMode(5);
    }

    /**
     * Warehouse screen: the storage page is at the top, the bag below, with gold and the used and
     * total slot counts of both pages.
     */
    private void drawWarehouse(Graphics g) {
        // Both bars are drawn before the cursor so the page origins are current.
        drawSlotBar(g, 18, 28, storage.pages[0]);
        drawSlotBar(g, 18, 117, bagGrid.pages[0]);
        Game.iconSprite.setAction(17);
        Game.iconSprite.paint(g, 23, 115);
        Game.drawNumber(g, moneyDigits, Player.gold, 33, 105, true);
        Game.iconSprite.setAction(bagGrid.pages[0].container.iconId);
        Game.iconSprite.paint(g, 117, 117);
        // Shows itemCount/capacity, with the separator image between the two numbers.
        Game.drawNumber(g, moneyDigits, bagGrid.pages[0].itemCount, 135, 104, false);
        Game.drawNumber(g, moneyDigits, bagGrid.pages[0].capacity, 145, 104, true);
        moneyDigits[10].draw(g, 140, 104, 17);
        Game.drawNumber(g, moneyDigits, storage.pages[0].itemCount, 135, 16, false);
        Game.drawNumber(g, moneyDigits, storage.pages[0].capacity, 145, 16, true);
        moneyDigits[10].draw(g, 140, 16, 17);
        if (selectedItem != null) {
            int textColor = 0xFFFFFF;
            if (selectedItem.stats != null) {
                textColor = Game.qualityColors[selectedItem.stats.quality];
            }
            Game.drawScrollingText(g, selectedItem.summary, 27, 192, 130, 0, GameCanvas.font, textColor);
        }
        // With 6 columns, cursorSlot 8 is row 1, column 2: x = originX + 44 and y = originY + 22
        // once scrolled to row 0.
        row = (short) (cursorSlot / currentSlots.columns);
        column = (byte) (cursorSlot % currentSlots.columns);
        cursorX = currentSlots.originX + (column * 22);
        cursorY = currentSlots.originY + (row - currentSlots.scrollRow) * 22;
        drawCursor(g, cursorX, cursorY, 0);
        int[] tabs = {45};
        for (int k = 0; k < tabs.length; k++) {
            if (tabIndex == k) {
                tabActive.draw(g, tabs[k], 18, 3);
            } else {
                tabInactive.draw(g, tabs[k], 18, 3);
            }
        }
        Game.drawOutlinedText(g, "仓库", tabs[0] - 3, 10, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0x0235E8);
        // handleMainInput relies on row and column just computed above.
        handleMainInput();
    }

    /**
     * Accepted quest list: up to 6 rows, 25 pixels apart, starting at scrollOffset; states 1 and
     * -1 are labelled complete and failed.
     */
    private void drawQuestList(Graphics g) {
        g.setColor(0xFFFFFF);
        if (ScriptRunner.questCount(1) != 0) {
            // end is the number of rows shown: 9 quests with offset 4 show 5 rows.
            int end = ScriptRunner.questCount(1) - scrollOffset;
            if (end > 6) {
                end = 6;
            }
            for (int i = 0; i < end; i++) {
                int vertPos = 50 + i * 25 - 10;
                // Only the selected row, and only while the list is focused, scrolls its name;
                // other names are clipped to 88 pixels.
                if (i == questIndex - scrollOffset && detailOpen) {
                    Game.drawScrollingText(g, ScriptRunner.questName(i + scrollOffset, 1, 0), 44, vertPos, 88, 0, GameCanvas.font, 0xFFFFFF);
                } else {
                    g.setClip(44, vertPos, 88, 15);
                    g.drawString(ScriptRunner.questName(i + scrollOffset, 1, 0), 44, vertPos, Graphics.LEFT | Graphics.TOP);
                    GameImage.setClip(g, 0, 0, 176, 220);
                }
                if (ScriptRunner.questState(i + scrollOffset, 1) == 1) {
                    g.drawString("完成", 138, vertPos, Graphics.LEFT | Graphics.TOP);
                } else if (ScriptRunner.questState(i + scrollOffset, 1) == -1) {
                    g.drawString("失败", 138, vertPos, Graphics.LEFT | Graphics.TOP);
                }
            }
        } else {
            g.drawString("无任务", 88, 110, Graphics.HCENTER | Graphics.TOP);
        }

        if (detailOpen) {
            // Input is read only with the list focused and no popup open.
            drawCursor(g, 28, 50 + (questIndex - scrollOffset) * 25, 0);
            switch (subMode) {
                case 0:
                    if (screen.pollKeyAndClear(GameCanvas.keyUp)) {
                        frameTicks[0] = 0;
                        if (questIndex > 0) {
                            Game.cursorTicks[0] = 0;
                            questIndex = (byte) (questIndex - 1);
                            // The list scrolls up once the cursor reaches the top row, unless it
                            // is on quest 0, which keeps one quest visible above: at offset 2,
                            // moving from 3 to 2 makes the offset 1.
                            if (questIndex - scrollOffset == 0 && questIndex > 0) {
                                scrollOffset--;
                            }
                        }
                    } else if (screen.pollKeyAndClear(GameCanvas.keyDown)) {
                        frameTicks[0] = 0;
                        if (questIndex < ScriptRunner.questCount(1) - 1) {
                            Game.cursorTicks[0] = 0;
                            questIndex = (byte) (questIndex + 1);
                            // The list scrolls down when the cursor reaches the sixth row, unless
                            // it is on the last quest.
                            if (questIndex - scrollOffset == 5 && questIndex < ScriptRunner.questCount(1) - 1) {
                                scrollOffset++;
                            }
                        }
                    } else if (screen.pollKeyAndClear(GameCanvas.keyFire)) {
                        frameTicks[0] = 0;
                        // Opens the accepted quest detail, whose text enterState builds from
                        // questIndex.
                        enterState(7);
                    } else if (screen.pollKeyAndClear(GameCanvas.keyBack)) {
                        // Back unfocuses the list and returns to the top.
                        detailOpen = false;
                        questIndex = 0;
                        frameTicks[0] = 0;
                        scrollOffset = 0;
                        Game.cursorTicks[0] = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * NPC quest list: up to 5 rows from quest list 0, 20 pixels apart, scrolling like the accepted
     * list but on the fifth row.
     */
    private void drawQuestSelect(Graphics g) {
        int end = ScriptRunner.questCount(0) - scrollOffset;
        if (end > 5) {
            end = 5;
        }
        for (int i = 0; i < end; i++) {
            int posy = 70 + i * 20 - 10;
            if (i == questSelect - scrollOffset) {
                Game.drawScrollingText(g, ScriptRunner.questName(i + scrollOffset, 0, 0), 51, posy, 60, 0, GameCanvas.font, 0xFFFFFF);
            } else {
                g.setClip(51, posy, 60, 15);
                g.setColor(0xFFFFFF);
                g.drawString(ScriptRunner.questName(i + scrollOffset, 0, 0), 51, posy, Graphics.LEFT | Graphics.TOP);
                GameImage.setClip(g, 0, 0, 176, 220);
            }
            // Quests of type 3 whose state is 1 get a finished marker.
            if (ScriptRunner.quests[ScriptRunner.questId(i + scrollOffset, 0)].questType == 3 &&
                    ScriptRunner.questState(i + scrollOffset, 0) == 1) {
                g.drawString("完", 119, posy, Graphics.HCENTER | Graphics.TOP);
            }
        }
        drawCursor(g, 56, 70 + (questSelect - scrollOffset) * 20, 0);
        // Fire opens the detail screen for questSelect without checking that the list has entries.
        if (screen.pollKeyAndClear(GameCanvas.keyFire)) {
            frameTicks[0] = 0;
            enterState(6);
        } else if (screen.pollKeyAndClear(GameCanvas.keyUp)) {
            frameTicks[0] = 0;
            if (questSelect > 0) {
                Game.cursorTicks[0] = 0;
                questSelect = (byte) (questSelect - 1);
                if (questSelect - scrollOffset == 0 && questSelect > 0) {
                    scrollOffset--;
                }
            }
        } else if (screen.pollKeyAndClear(GameCanvas.keyDown)) {
            frameTicks[0] = 0;
            if (questSelect < ScriptRunner.questCount(0) - 1) {
                Game.cursorTicks[0] = 0;
                questSelect = (byte) (questSelect + 1);
                if (questSelect - scrollOffset == 4 && questSelect < ScriptRunner.questCount(0) - 1) {
                    scrollOffset++;
                }
            }
        } else if (screen.pollKeyAndClear(GameCanvas.keyBack)) {
            frameTicks[0] = 0;
            done = true;
            questSelect = 0;
            scrollOffset = 0;
            Game.cursorTicks[0] = 0;
        }
    }

    /**
     * For example, a stack of 150 is capped to a range of 1 to 99.
     */
    private void openCountPrompt(int maxCount) {
        countMax = maxCount;
        if (countMax > 99) {
            countMax = 99;
        }
        setMode(6);
    }

    /**
     * NPC option list: one row per entry of the nearby NPC's options, 25 pixels apart, each mapped
     * to a label and an action.
     */
    private void drawActionList(Graphics g) {
        String label = null;
        for (int i = 0; i < Game.nearNpc.options.length; i++) {
            switch (Game.nearNpc.options[i]) {
                case 0:
                    label = "交谈";
                    break;

                case 1:
                    label = "任务";
                    break;

                case 2:
                    label = "商店";
                    break;

                case 3:
                    label = "锻造";
                    break;

                case 4:
                    label = "全部修理";
                    break;

                case 5:
                    label = "仓库";
                    break;

                case 6:
                    label = "仓库扩容";
                    break;

                case 7:
                    label = "保存进度";
                    break;

                default:
                    break;
            }
            // An unknown option code leaves label unchanged from the previous row.
            Game.drawOutlinedText(g, label, 88, 70 + i * 25 - 8, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0x0235E8);
        }
        drawCursor(g, 56, 70 + menuIndex * 25, 0);
        // Input waits while a message or dialog opened from this list is showing.
        if (subMode != 0) {
            return;
        }
        // Up and down wrap around the option list.
        if (screen.pollKeyAndClear(GameCanvas.keyUp)) {
            frameTicks[0] = 0;
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = (byte) (Game.nearNpc.options.length - 1);
            }
        } else if (screen.pollKeyAndClear(GameCanvas.keyDown)) {
            frameTicks[0] = 0;
            menuIndex++;
            if (menuIndex > Game.nearNpc.options.length - 1) {
                menuIndex = 0;
            }
        } else if (screen.pollKeyAndClear(GameCanvas.keyFire)) {
            frameTicks[0] = 0;
            // Options 1, 2, 3 and 5 switch screens, while 0 closes the menu and queues the NPC's
            // current dialog.
            switch (Game.nearNpc.options[menuIndex]) {
                case 0:
                    done = true;
                    Game.dialogPending = true;
                    Game.dialogName = Game.nearNpc.currentDialog + "";
                    break;

                case 1:
                    enterState(3);
                    break;

                case 2:
                    enterState(1);
                    break;

                case 3:
                    enterState(2);
                    break;

                case 4:
                    // Sums positive repair costs of category-0 items in the bag and equipment
                    // pages.
                    repairCost = 0;
                    for (int i = 0; i < bagGrid.pages.length; i++) {
                        if (bagGrid.pages[i] != null) {
                            for (int j = 0; j < bagGrid.pages[i].items.length; j++) {
                                if (bagGrid.pages[i].items[j] != null &&
                                        bagGrid.pages[i].items[j].category == 0) {
                                    int cost = bagGrid.pages[i].repairCost(j);
                                    if (cost > 0) {
                                        repairCost += cost;
                                    }
                                }
                            }
                        }
                    }
                    for (int i = 0; i < equipment.pages.length; i++) {
                        if (equipment.pages[i] != null) {
                            for (int j = 0; j < equipment.pages[i].items.length; j++) {
                                if (equipment.pages[i].items[j] != null &&
                                        equipment.pages[i].items[j].category == 0) {
                                    int cost = equipment.pages[i].repairCost(j);
                                    if (cost > 0) {
                                        repairCost += cost;
                                    }
                                }
                            }
                        }
                    }
                    // With nothing to repair or too little gold only a message shows; action 13 is
                    // still set below, but closing the message clears it.
                    if (repairCost == 0) {
                        showMessage("没有武器磨损");
                    } else if (repairCost > Player.gold) {
                        showMessage("您的钱不够,需要" + repairCost + "金");
                    } else {
                        showDialog("需要" + repairCost + "金");
                    }
                    // Row {0, 2} makes repair-all wait for the dialog's answer.
                    actionParams[0] = 13;
                    break;

                case 5:
                    enterState(4);
                    break;

                case 6:
                    // storageUpgrades picks the table row; once it equals the table length, no
                    // upgrade is left.
                    if (Game.storageUpgrades < Game.storageUpgradeTable.length) {
                        if (Player.gold >= Game.storageUpgradeTable[Game.storageUpgrades][1]) {
                            actionParams[0] = 15;
                            showDialog("容量增加" + Game.storageUpgradeTable[Game.storageUpgrades][0] + "格,需要" + Game.storageUpgradeTable[Game.storageUpgrades][1] + "金");
                        } else {
                            showMessage("容量增加" + Game.storageUpgradeTable[Game.storageUpgrades][0] + "格,需要" + Game.storageUpgradeTable[Game.storageUpgrades][1] + "金,您的钱不够!");
                        }
                    } else {
                        showMessage("扩容次数已满");
                    }
                    break;

                case 7:
                    // Saving happens at once, with no confirmation.
                    GameCanvas.saveRecord();
                    showMessage("保存完毕");
                    break;

                default:
                    break;
            }
        } else if (screen.pollKeyAndClear(GameCanvas.keyBack)) {
            done = true;
            menuIndex = 0;
            frameTicks[0] = 0;
        }
    }

    /**
     * Shop screen: the shop page is at the top and the bag below, laid out like the warehouse;
     * buying works from the shop page, selling from the bag.
     */
    private void drawShop(Graphics g) {
        drawSlotBar(g, 18, 28, shopGrid.pages[0]);
        drawSlotBar(g, 18, 117, bagGrid.pages[0]);
        Game.iconSprite.setAction(17);
        Game.iconSprite.paint(g, 23, 115);
        Game.drawNumber(g, moneyDigits, Player.gold, 33, 105, true);
        Game.iconSprite.setAction(bagGrid.pages[0].container.iconId);
        Game.iconSprite.paint(g, 117, 117);
        Game.drawNumber(g, moneyDigits, bagGrid.pages[0].itemCount, 135, 104, false);
        Game.drawNumber(g, moneyDigits, bagGrid.pages[0].capacity, 145, 104, true);
        moneyDigits[10].draw(g, 140, 104, 17);
        if (selectedItem != null) {
            int textColor = 0xFFFFFF;
            if (selectedItem.stats != null) {
                textColor = Game.qualityColors[selectedItem.stats.quality];
            }
            Game.drawScrollingText(g, selectedItem.summary, 27, 192, 130, 0, GameCanvas.font, textColor);
        }
        row = (short) (cursorSlot / currentSlots.columns);
        column = (byte) (cursorSlot % currentSlots.columns);
        cursorX = currentSlots.originX + (column * 22);
        cursorY = currentSlots.originY + (row - currentSlots.scrollRow) * 22;
        drawCursor(g, cursorX, cursorY, 0);
        int[] tabs = {45};
        for (int i = 0; i < tabs.length; i++) {
            if (tabIndex == i) {
                tabActive.draw(g, tabs[i], 18, 3);
            } else {
                tabInactive.draw(g, tabs[i], 18, 3);
            }
        }
        Game.drawOutlinedText(g, "商店", tabs[0] - 3, 10, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0x0235E8);
        handleMainInput();
    }

    /**
     * Opens the confirmation popup; the pending action waits for its answer in slot 2.
     */
    private void showDialog(String msg) {
        dialogText = msg;
        setMode(3);
    }

    /**
     * Forge screen: only the bag is a grid here; the frame at the top shows the chosen item while
     * forge (2) or repair (8) is pending.
     */
    private void drawForge(Graphics g) {
        Game.drawPanel(g, 18, 28, 3);
        rectFrame.draw(g, 79, 47, 20);
        // selectedItem is still the bag item under the cursor, because the cursor cannot leave the
        // bag during the confirmation.
        if (actionParams[0] == 2 || actionParams[0] == 8) {
            Game.drawItem(g, 89, 57, selectedItem, currentSlots.counts[cursorSlot], screen.game.numberImages);
        }
        drawSlotBar(g, 18, 117, bagGrid.pages[0]);
        Game.iconSprite.setAction(17);
        Game.iconSprite.paint(g, 23, 115);
        Game.drawNumber(g, moneyDigits, Player.gold, 33, 105, true);
        Game.iconSprite.setAction(bagGrid.pages[0].container.iconId);
        Game.iconSprite.paint(g, 117, 117);
        Game.drawNumber(g, moneyDigits, bagGrid.pages[0].itemCount, 135, 104, false);
        Game.drawNumber(g, moneyDigits, bagGrid.pages[0].capacity, 145, 104, true);
        moneyDigits[10].draw(g, 140, 104, 17);
        if (selectedItem != null) {
            int textColor = 0xFFFFFF;
            if (selectedItem.stats != null) {
                textColor = Game.qualityColors[selectedItem.stats.quality];
            }
            Game.drawScrollingText(g, selectedItem.summary, 27, 192, 130, 0, GameCanvas.font, textColor);
        }
        row = (short) (cursorSlot / currentSlots.columns);
        column = (byte) (cursorSlot % currentSlots.columns);
        cursorX = currentSlots.originX + (column * 22);
        cursorY = currentSlots.originY + (row - currentSlots.scrollRow) * 22;
        drawCursor(g, cursorX, cursorY, 0);
        int[] tabs = {45};
        for (int i = 0; i < tabs.length; i++) {
            if (tabIndex == i) {
                tabActive.draw(g, tabs[i], 18, 3);
            } else {
                tabInactive.draw(g, tabs[i], 18, 3);
            }
        }
        Game.drawOutlinedText(g, "锻造", tabs[0] - 3, 10, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0x0235E8);
        handleMainInput();
    }

    /**
     * Builds the action list for the bag from the screen and item category, draws the menu next to
     * the cursor, and on Fire starts the chosen action and opens its next popup.
     */
    private void drawItemMenu(Graphics g) {
        // 按当前界面和物品种类决定可用操作
        if (currentGrid == bagGrid) {
            switch (state) {
                case 0:
                    // Categories 0 to 4 can be equipped; 5 to 7 are usable or quick-slot items (7
                    // can only be put on a shortcut key); 8 and up can only be viewed, swapped or
                    // dropped.
                    if (selectedItem.category < 5) {
                        currentGrid.actions = new byte[]{1, 5, 9, 6};
                    } else {
                        if (selectedItem.category < 8) {
                            if (selectedItem.category == 7) {
                                currentGrid.actions = new byte[]{7, 5, 9, 6};
                            } else if (selectedItem.quickUsable) {
                                currentGrid.actions = new byte[]{0, 7, 5, 9, 6};
                            } else {
                                currentGrid.actions = new byte[]{0, 5, 9, 6};
                            }
                        } else {
                            currentGrid.actions = new byte[]{5, 9, 6};
                        }
                    }
                    break;

                case 1:
                    // In the shop, only sellable items offer sell.
                    if (selectedItem.sellable) {
                        bagGrid.actions = new byte[]{4, 5, 9, 6};
                    } else {
                        bagGrid.actions = new byte[]{5, 9, 6};
                    }
                    break;

                case 2:
                    // In the forge, only category-0 items offer forge and repair.
                    if (selectedItem.category == 0) {
                        currentGrid.actions = new byte[]{2, 8, 5, 9, 6};
                    } else {
                        currentGrid.actions = new byte[]{5, 9, 6};
                    }
                    break;

                // In the warehouse, bag items offer store.
                case 4:
                    bagGrid.actions = new byte[]{11, 5, 9, 6};
                    break;

                default:
                    break;
            }
        }
        // Placed 3 pixels up and left of the cursor and pulled back inside the 176 by 220 screen.
        int menux = cursorX - 3;
        int menuy = cursorY - 3;
        if ((menux + 44) > 176) {
            menux = 132;
        }
        if ((menuy + 95) > 220) {
            menuy = 125;
        }
        // Height grows 16 pixels per entry: 4 actions give 82.
        WindowFrame.drawFrame(g, menux, menuy, 54, currentGrid.actions.length * 16 + 18);
        for (int i = 0; i < currentGrid.actions.length; i++) {
            Game.drawOutlinedText(g, actionNames[currentGrid.actions[i]], menux + 22 + 5, menuy + 14 + (i * 16) - 8, Graphics.HCENTER | Graphics.TOP, 0xF78F06, 0);
        }
        menuSelect.draw(g, menux, menuy + 14 + (itemMenuIndex * 16), 3);
        if (screen.pollKeyAndClear(GameCanvas.keyUp)) {
            itemMenuIndex--;
            if (itemMenuIndex < 0) {
                itemMenuIndex = (byte) (currentGrid.actions.length - 1);
            }
        } else if (screen.pollKeyAndClear(GameCanvas.keyDown)) {
            itemMenuIndex++;
            if (itemMenuIndex > currentGrid.actions.length - 1) {
                itemMenuIndex = 0;
            }
        } else if (screen.pollKeyAndClear(GameCanvas.keyFire)) {
            // Slot 0 now holds the action, and the cases below collect the other slots its
            // requiredParams row needs.
            actionParams[0] = currentGrid.actions[itemMenuIndex];
            switch (actionParams[0]) {
                case 0:
                    setMode(0);
                    break;

                case 1:
                    // Category 0 goes through the weapon slot picker; other equipable categories
                    // go straight to page category + 2.
                    if (selectedItem.category == 0) {
                        if (Player.level < selectedItem.stats.requiredLevel) {
                            showMessage("需要" + selectedItem.stats.requiredLevel + "级才能装备");
                        } else {
                            setMode(2);
                        }
                    } else {
                        // Categories 1 to 4 map to pages 3 to 6.
                        actionParams[1] = (short) (selectedItem.category + 2);
                        setMode(0);
                    }
                    break;

                case 2: {
                    // Checks run in order: maximum forge level 5, then gold, then crystals; only
                    // when all pass does the dialog open that can complete the action.
                    int crystals = bagGrid.countItem(175);
                    if (selectedItem.stats.forgeLevel >= 5) {
                        showMessage("已达到最高锻造等级");
                    } else if (Player.gold < Game.forgeTable[selectedItem.stats.forgeLevel][0]) {
                        showMessage("您的钱不够,需要" + Game.forgeTable[selectedItem.stats.forgeLevel][0] + "金");
                    } else if (crystals < Game.forgeTable[selectedItem.stats.forgeLevel][1]) {
                        showMessage("您的魔晶石不够,需要" + Game.forgeTable[selectedItem.stats.forgeLevel][1] + "个" + "魔晶石");
                    } else {
                        showDialog("需要" + Game.forgeTable[selectedItem.stats.forgeLevel][0] + "金," + Game.forgeTable[selectedItem.stats.forgeLevel][1] + "个" + "魔晶石");
                    }
                    break;
                }

                case 3: {
                    // The buy limit is what the gold covers, capped by the shop stack: 100 gold at
                    // price 30 allows 3, but a stack of 2 lowers it to 2; a limit of 1 skips the
                    // count prompt.
                    int maxCount = Player.gold / selectedItem.price;
                    if (maxCount > currentSlots.counts[cursorSlot]) {
                        maxCount = currentSlots.counts[cursorSlot];
                    }
                    if (maxCount > 0) {
                        if (maxCount == 1) {
                            actionParams[3] = 1;
                            showDialog("需要" + (actionParams[3] * selectedItem.price) + "金");
                        } else {
                            openCountPrompt(maxCount);
                        }
                    } else {
                        showMessage("您的钱不够");
                    }
                    break;
                }

                case 4:
                    // A single item skips the count prompt and goes straight to the price dialog.
                    if (currentSlots.counts[cursorSlot] == 1) {
                        actionParams[3] = 1;
                        showDialog("出售价格" + ((actionParams[3] * selectedItem.price) / 10) + "金");
                    } else {
                        openCountPrompt(currentSlots.counts[cursorSlot]);
                    }
                    break;

                case 5:
                    setMode(4);
                    break;

                case 6:
                    // Drop removes the whole stack once confirmed.
                    showDialog("真的丢弃" + selectedItem.name + "吗?");
                    break;

                case 7:
                    setMode(7);
                    break;

                case 8: {
                    // Only the single item's cost is checked here; the amount charged is computed
                    // when the action runs.
                    int cost = currentSlots.repairCost(cursorSlot);
                    if (cost == 0) {
                        showMessage("武器没有磨损");
                    } else if (cost > Player.gold) {
                        showMessage("您的钱不够,需要" + cost + "金");
                    } else {
                        showDialog("需要" + cost + "金");
                    }
                    break;
                }

                case 9:
                    // The source is recorded and the menu closes; the next Fire in handleMainInput
                    // chooses the target slot.
                    sourceSlots = currentSlots;
                    sourceSlot = cursorSlot;
                    setMode(0);
                    break;

                // Unequip, store and retrieve need no further parameters, so they run on the next
                // frame.
                case 10:
                    setMode(0);
                    break;

                case 11:
                    setMode(0);
                    break;

                case 12:
                    setMode(0);
                    break;

                default:
                    break;
            }
        } else if (screen.pollKeyAndClear(GameCanvas.keyBack)) {
            setMode(0);
        }
    }

    /**
     * Switches to a screen and resets every cursor, popup, animation counter and pending
     * parameter.
     */
    public final void enterState(int newState) {
        // Clearing keys stops the key that caused the switch from acting on the new screen.
        screen.clearKeys();
        detailOpen = false;
        done = false;
        subMode = 0;
        pageIndex = 0;
        gridIndex = 0;
        cursorSlot = 0;
        tabIndex = 0;
        menuIndex = 0;
        messageTimer = 0;
        for (int i = 0; i < frameTicks.length; i++) {
            frameTicks[i] = 0;
        }
        for (int i = 0; i < actionParams.length; i++) {
            actionParams[i] = -1;
        }
        Game.cursorTicks[0] = 0;
        Game.cursorTicks[1] = 0;
        Game.cursorTicks[2] = 0;
        scrollOffset = 0;
        screen.game.textScroll = 0;
        state = (byte) newState;
        String info;
        String[] entries;
        // The bag's up-link depends on the screen: equipment page 4 on the main menu, the shop
        // page in the shop, nothing in the forge, storage in the warehouse.
        switch (newState) {
            case 0:
                questIndex = 0;
                // From the main menu, pressing up off the bag lands on equipment page 4.
                bagGrid.pages[0].setLink(new int[]{1, 4}, 0);
                break;

            case 1:
                bagGrid.pages[0].setLink(new int[]{2, 0}, 0);
                break;

            case 2:
                // {-1, -1} blocks leaving the bag, which applyTransition checks by the -1 in the
                // first entry.
                bagGrid.pages[0].setLink(new int[]{-1, -1}, 0);
                break;

            case 3:
                questSelect = 0;
                break;

            case 4:
                bagGrid.pages[0].setLink(new int[]{3, 0}, 0);
                break;

            // Builds the offered quest's name, description, targets and rewards into one text,
            // then wraps it for scrolling.
            case 6:
                info = "";
                info = info + "任务名:  " +
                        ScriptRunner.questName(questSelect, 0, 0) + "\n";
                info = info + "任务描述:  \n";
                info = info + ScriptRunner.questDescription(questSelect, 0) + "\n";
                // A null list omits the section; an empty target list means the quest only asks
                // the player to talk to the NPC in npcIds[1].
                entries = ScriptRunner.questTargets(questSelect, 0);
                if (entries != null) {
                    info = info + "任务目标:  \n";
                    for (int i = 0; i < entries.length; i++) {
                        info = info + entries[i] + "\n";
                    }
                    if (entries.length == 0) {
                        info = info + "和" + ScriptRunner.npcName(ScriptRunner.quests[ScriptRunner.questId(questSelect, 0)].npcIds[1]) +
                                "对话  \n";
                    }
                }
                entries = ScriptRunner.questRewards(questSelect, 0);
                if (entries != null) {
                    info = info + "任务奖励:  \n";
                    for (int i = 0; i < entries.length; i++) {
                        info = info + entries[i] + "\n";
                    }
                    // An empty reward list is written as none.
                    if (entries.length == 0) {
                        info = info + "无  \n";
                    }
                }
                // The text is wrapped to 156 pixels.
                taskLines = Game.wrapText(info, 156, GameCanvas.font, true);
                break;

            // Same text as state 6, but for questIndex in quest list 1, the accepted quests.
            case 7:
                info = "";
                info = info + "任务名:  " +
                        ScriptRunner.questName(questIndex, 1, 0) + "\n";
                info = info + "任务描述:  \n";
                info = info + ScriptRunner.questDescription(questIndex, 1) + "\n";
                entries = ScriptRunner.questTargets(questIndex, 1);
                if (entries != null) {
                    info = info + "任务目标:  \n";
                    for (int i = 0; i < entries.length; i++) {
                        info = info + entries[i] + "\n";
                    }
                    if (entries.length == 0) {
                        info = info + "和" + ScriptRunner.npcName(ScriptRunner.quests[ScriptRunner.questId(questIndex, 1)].npcIds[1]) +
                                "对话  \n";
                    }
                }
                entries = ScriptRunner.questRewards(questIndex, 1);
                if (entries != null) {
                    info = info + "任务奖励:  \n";
                    for (int i = 0; i < entries.length; i++) {
                        info = info + entries[i] + "\n";
                    }
                    if (entries.length == 0) {
                        info = info + "无  \n";
                    }
                }
                taskLines = Game.wrapText(info, 156, GameCanvas.font, true);
                break;

            default:
                break;
        }
    }

    /**
     * Moves the grid cursor, follows page links at grid edges, and handles Fire and Back; it runs
     * only when no popup is open and uses row and column computed by the calling draw method.
     */
    private void handleMainInput() {
        if (subMode != 0) {
            return;
        }
        if (screen.pollKeyAndClear(GameCanvas.keyFire)) {
            // 换位模式下确认目标格
            boolean stopProcessing;
            // With a swap pending, Fire chooses the target slot and fills slots 1 and 3 instead of
            // opening the item menu.
            if (actionParams[0] == 9) {
                if (selectedItem != null) {
                    if (selectedItem.id == sourceSlots.items[sourceSlot].id) {
                        // Merging moves only the free room: maxStack 20 with 15 in the target
                        // leaves 5, so a source stack of 8 moves 5 and a stack of 3 moves 3.
                        actionParams[3] = (short) (selectedItem.maxStack - currentSlots.counts[cursorSlot]);
                        if (sourceSlots.counts[sourceSlot] <= actionParams[3]) {
                            actionParams[3] = sourceSlots.counts[sourceSlot];
                        }
                        actionParams[1] = 0;
                    } else {
                        // Different items are swapped whole; the count 0 only fills slot 3 so row
                        // {0, 1, 3} is complete.
                        actionParams[1] = 1;
                        actionParams[3] = 0;
                    }
                } else {
                    // An empty target takes a single item at once or asks how many of a larger
                    // stack to move.
                    if (sourceSlots.counts[sourceSlot] == 1) {
                        actionParams[3] = 1;
                    } else {
                        openCountPrompt(sourceSlots.counts[sourceSlot]);
                    }
                    actionParams[1] = 0;
                }
                stopProcessing = true;
            } else {
                stopProcessing = false;
            }
            if (stopProcessing) {
                return;
            }
            // An empty slot opens no menu.
            if (selectedItem != null) {
                setMode(1);
            }
        } else if (screen.pollKeyAndClear(GameCanvas.keyBack)) {
            // Outside a swap, Back closes the menu on screens other than the main menu, unfocuses
            // the bag on the main menu, and returns the cursor to bag slot 0; during a swap it
            // only cancels the swap.
            if (actionParams[0] != 9) {
                if (state != 0) {
                    done = true;
                }
                detailOpen = false;
                gridIndex = 0;
                pageIndex = 0;
                cursorSlot = 0;
                frameTicks[0] = 0;
                Game.cursorTicks[0] = 0;
                // Resets the scroll of the page being left, which is still currentSlots here.
                currentSlots.scrollRow = 0;
            } else {
                clearParams();
            }
        } else if (screen.pollKeyAndClear(GameCanvas.keyUp)) {
            frameTicks[0] = 0;
            Game.cursorTicks[0] = 0;
            // Off the top row the up-link is followed instead.
            if (row > 0) {
                cursorSlot -= currentSlots.columns;
                // The page scrolls up when the cursor moves off the top visible row.
                if (row - currentSlots.scrollRow == 0 && currentSlots.scrollRow > 0) {
                    currentSlots.scrollRow--;
                }
            } else {
                applyTransition(currentSlots.links[0]);
            }
        } else if (screen.pollKeyAndClear(GameCanvas.keyDown)) {
            frameTicks[0] = 0;
            Game.cursorTicks[0] = 0;
            // Only rows above the last one move down; the last row follows the down-link.
            if (row < currentSlots.rows - 1) {
                cursorSlot += currentSlots.columns;
                // A partly filled last row clamps the cursor: capacity 10 with 6 columns turns
                // slot 5 + 6 = 11 into 9.
                if (cursorSlot > currentSlots.capacity - 1) {
                    cursorSlot = (short) (currentSlots.capacity - 1);
                }
                // The page scrolls when the cursor leaves the grid's bottom visible row, up to
                // maxScroll.
                if (row - currentSlots.scrollRow == currentGrid.visibleRows - 1 && currentSlots.scrollRow < currentSlots.maxScroll) {
                    currentSlots.scrollRow++;
                }
            } else {
                applyTransition(currentSlots.links[1]);
            }
        } else if (screen.pollKeyAndClear(GameCanvas.keyLeft)) {
            frameTicks[0] = 0;
            Game.cursorTicks[0] = 0;
            if (column > 0) {
                cursorSlot--;
            } else {
                applyTransition(currentSlots.links[2]);
            }
        } else if (screen.pollKeyAndClear(GameCanvas.keyRight)) {
            frameTicks[0] = 0;
            Game.cursorTicks[0] = 0;
            // The last row may have fewer columns, so right follows the link after the last real
            // slot.
            byte rowColumns = row == currentSlots.rows - 1 ? currentSlots.lastRowColumns : currentSlots.columns;
            if (column < rowColumns - 1) {
                cursorSlot++;
            } else {
                applyTransition(currentSlots.links[3]);
            }
        }
    }

    /**
     * Follows a {grid, page} link; a first entry of -1 means no link.
     */
    private void applyTransition(byte[] transitionData) {
        // 换位时只能在同一物品栏内移动
        if (transitionData[0] != -1 &&
                (actionParams[0] != 9 || actionParams[0] == 9 && gridIndex == transitionData[0])) {
            // The cursor starts at slot 0 of the new page; currentGrid and currentSlots are
            // refreshed from these indexes on the next render.
            gridIndex = transitionData[0];
            pageIndex = transitionData[1];
            cursorSlot = 0;
            frameTicks[0] = 0;
            // Resets the scroll of the page being left, not of the new one.
            currentSlots.scrollRow = 0;
        }
    }

    /**
     * Status tab: equipment slots drawn over their backgrounds, the bag below with gold and slot
     * counts, and, while focused, the item summary and grid cursor.
     */
    private void drawStatus(Graphics g) {
        // The seven equipment pages are placed using equipOffsets, so both arrays have to stay in
        // the same order.
        equipPanel.draw(g, 61, 36, 20);
        // Background frames use their own offset table, separate from equipOffsets.
        int[][] points = new int[][]{{0, 1}, {0, 44}, {78, 0}, {106, 0}, {106, 23}, {106, 47}, {78, 46}};
        for (int i = 0; i < 7; i++) {
            equipBack.draw(g, 27 + points[i][0], 32 + points[i][1], 20);
        }
        for (int i = 0; i < equipment.pages.length; i++) {
            // Equipment pages are drawn without a slot frame, since the backgrounds above stand in
            // for it.
            equipment.pages[i].setPosition(27 + equipOffsets[i][0], 32 + equipOffsets[i][1]);
            equipment.pages[i].drawSlots(g, null, screen.game.numberImages);
        }
        drawSlotBar(g, 18, 117, bagGrid.pages[0]);
        Game.iconSprite.setAction(17);
        Game.iconSprite.paint(g, 28, 115);
        Game.drawNumber(g, moneyDigits, Player.gold, 39, 103, true);
        Game.iconSprite.setAction(bagGrid.pages[0].container.iconId);
        Game.iconSprite.paint(g, 117, 115);
        Game.drawNumber(g, moneyDigits, bagGrid.pages[0].itemCount, 135, 102, false);
        Game.drawNumber(g, moneyDigits, bagGrid.pages[0].capacity, 145, 102, true);
        moneyDigits[10].draw(g, 140, 102, 17);
        // Cursor, summary and input appear only while the tab is focused.
        if (detailOpen) {
            if (selectedItem != null) {
                int textColor = 0xFFFFFF;
                if (selectedItem.stats != null) {
                    textColor = Game.qualityColors[selectedItem.stats.quality];
                }
                Game.drawScrollingText(g, selectedItem.summary, 27, 192, 130, 0, GameCanvas.font, textColor);
            }
            row = (short) (cursorSlot / currentSlots.columns);
            column = (byte) (cursorSlot % currentSlots.columns);
            cursorX = currentSlots.originX + (column * 22);
            cursorY = currentSlots.originY + (row - currentSlots.scrollRow) * 22;

            // 光标移出可见区域时回到第一格
            if (row - currentSlots.scrollRow < 0 || row - currentSlots.scrollRow > 2) {
                cursorSlot = 0;
                currentSlots.scrollRow = 0;
                row = (short) (cursorSlot / currentSlots.columns);
                column = (byte) (cursorSlot % currentSlots.columns);
                cursorX = currentSlots.originX + (column * 22);
                cursorY = currentSlots.originY + (row - currentSlots.scrollRow) * 22;
            }
            // If the cursor's row lies outside the 3 visible rows, it was first reset to slot 0
            // with no scroll, so the cursor is always drawn inside the page.
            drawCursor(g, cursorX, cursorY, 0);
            // Input here uses the row and column just computed, after any reset.
            handleMainInput();
        }
    }

}
