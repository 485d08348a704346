/*
 * JUnit tests, run in name order, that drive the town's NPC menus with simulated key presses and
 * then check gold, bag, storage, equipment and the save record. Before each test, inTown makes
 * sure a game exists and the hero is on map 53 with an empty bag, zero gold and both scene and
 * player in state 1. The canvas and the Game statics carry over from test to test, so tests depend
 * on this setup and on their order. The map panel test sorts last because it moves the hero to
 * another map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The town (map 53) through its NPCs' menus: saving and continuing, the shop, the forge, repair,
 * the warehouse, the map panel and the end of the first maps. The map panel test runs last, since
 * it leaves town.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownTest extends MenuDriver
{
  static ItemGrid bag;

  @Before
  public void inTown() throws Exception
  {
    // The game is built only when the canvas is still null; every later test reuses it.
    if (canvas == null)
      newGame();
    // A test that left town is followed by a jump back to map 53 at entry point 0.
    if (Game.mapId != 53)
      goTo(53, 0);
    bag = Game.items.bagGrid;
    // Clearing the bag and gold means every count and gold assertion below starts from zero.
    bag.reset();
    Player.gold = 0;
    // The menu helpers are only driven once the scene and the hero both report state 1.
    waitFor("standing", () -> canvas.current.state == 1 && Game.player.state == 1);
  }

  static void leave()
  {
    // SOFT_RIGHT backs out of the open menu, and the scene must return to state 1, the same state
    // inTown waits for.
    press(SOFT_RIGHT);
    assertEquals(1, canvas.current.state);
  }

  static boolean saved()
  {
    // Any record read back under "save" counts as saved.
    return Game.readRecord(true, null, "save") != null;
  }

  @Test
  public void buyingAndSellingMoveGoldAndItems() throws Exception
  {
    // Trace: the UP press raises the purchase to two units for 40 gold in total, leaving 10 gold
    // and 2 items. A second purchase is refused. Selling one unit for 2 gold then gives 12 gold
    // and 1 item.
    Player.gold = 50;
    talkTo(11);
    option(2);
    press(UP);
    ItemSlots shop = Game.items.shopGrid.pages[0];
    assertEquals(160, shop.items[0].id);
    choose(0);
    press(UP);
    press(SELECT);
    assertEquals("共需要40金", panel("dialogText"));
    yes();
    assertEquals(10, Player.gold);
    assertEquals(2, bag.countItem(160));
    assertEquals(8, shop.counts[0]);
    choose(0);
    message("您的钱不够");
    press(DOWN);
    press(DOWN);
    choose(0);
    press(SELECT);
    assertEquals("出售价格2金", panel("dialogText"));
    yes();
    assertEquals(12, Player.gold);
    assertEquals(1, bag.countItem(160));
    leave();
  }

  @Test
  public void dialog104GivesTheStartingKitAndSendsTheHeroToTown() throws Exception
  {
    goTo(57, 2);
    Monster boss = null;
    for (int i = 0; i < Game.monsters.length; i++)
      if (Game.monsters[i] != null && Game.monsters[i].type == 98)
        boss = Game.monsters[i];
    // With 1 hp, one hit ends the fight and starts dialog 104 (state 8).
    boss.hp = 1;
    for (int i = 0; i < 40 && canvas.current.state != 8; i++)
    {
      // the boss cannot hurt the hero out of the arena meanwhile, nor hop away from its swing
      Game.player.invincibleTime = 50;
      boss.aiDelay = 50;
      // posX is shifted down by 7 bits to get a pixel column, so the hero stands 20 pixels left of
      // the boss.
      standAt((boss.posX >> 7) - 20);
      press(SELECT);
      frames(6);
    }
    assertEquals("104", Game.dialogName);
    assertEquals(8, canvas.current.state);
    press(SELECT);
    waitFor("town", () -> Game.mapId == 53);
    play();
    // -1 marks an empty equipment slot, matching the null check in the comparison below.
    int[] kit = { 108, -1, -1, 142, 121, 145, -1 };
    for (int i = 0; i < kit.length; i++)
      assertEquals(kit[i], Game.items.getEquipped(i) == null ? -1 : Game.items.getEquipped(i).id);
    assertEquals(10, bag.countItem(160));
    assertEquals(10, bag.countItem(163));
    assertEquals(2, bag.pages[0].itemCount);
    assertEquals(177, bag.pages[0].container.id);
  }

  @Test
  public void forgeRollsBreakFailOrRaiseTheLevel() throws Exception
  {
    int[][] table = Game.forgeTable;
    // Only the first two forge levels are replaced, so the outcomes are certain. Level 0 costs 500
    // gold and 1 stone and succeeds: 1200 - 500 = 700 gold and 3 - 1 = 2 stones. Level 1 costs
    // 1000 gold and 2 stones. It fails first with the fourth column at 100, and breaks later once
    // the third column is set to 100.
    Game.forgeTable = new int[][] { { 500, 1, 0, 0 }, { 1000, 2, 0, 100 }, table[2], table[3], table[4] };
    try
    {
      Item sword = new Item(108);
      bag.addItem(sword);
      bag.addItems(new Item(175), 3);
      Player.gold = 1200;
      talkTo(11);
      option(3);
      Game.saveData(true, null, "save");
      choose(0);
      yes();
      message("锻造成功");
      assertEquals(1, sword.stats.forgeLevel);
      assertEquals(14, sword.stats.attack);
      assertTrue(sword.header.startsWith("青铜剑 +1"));
      assertEquals(700, Player.gold);
      assertEquals(2, bag.countItem(175));
      assertTrue("a forge result is saved", saved());
      choose(0);
      // The 700 gold left is below the 1000 that level 1 costs.
      message("您的钱不够,需要1000金");
      Player.gold = 3000;
      choose(0);
      yes();
      message("锻造失败");
      assertEquals(1, sword.stats.forgeLevel);
      assertEquals(0, bag.countItem(175));
      choose(0);
      message("您的魔晶石不够,需要2个魔晶石");
      bag.addItems(new Item(175), 2);
      Game.forgeTable[1] = new int[] { 1000, 2, 100, 0 };
      choose(0);
      yes();
      message("物品损坏");
      // A broken item leaves its bag slot empty.
      assertNull(bag.pages[0].items[0]);
      Item best = new Item(109);
      // Level 5 is refused as the top forge level.
      best.stats.forgeLevel = 5;
      bag.pages[0].putItem(best);
      choose(0);
      message("已达到最高锻造等级");
      leave();
    }
    finally
    {
      // The real table is restored even when an assertion fails, so later tests see the real
      // values.
      Game.forgeTable = table;
    }
  }

  @Test
  public void npcsWalkAndSelectOpensTheirMenuAndTalk() throws Exception
  {
    standAt(650);
    GameData npc = talkTo(13);
    int x = npc.posX;
    press(SOFT_RIGHT);
    standAt(475);
    frames(10);
    // The NPC moved during the 10 frames after the hero walked away.
    assertTrue("away from the hero it walks", npc.posX != x);
    talkTo(11);
    // NPC 11's menu starts with entry 0 (talk), and its fifth entry is 7.
    assertEquals(0, Game.nearNpc.options[0]);
    assertEquals(7, Game.nearNpc.options[4]);
    option(0);
    waitFor("the dialog", () -> canvas.current.state == 8);
    assertNotNull(canvas.dialog);
    // Either dialog may come up, so both are accepted.
    assertTrue(Game.dialogName.equals("11") || Game.dialogName.equals("12"));
    press(SELECT);
    assertEquals("select turns past the last page", 1, canvas.current.state);
    talkTo(11);
    option(0);
    waitFor("the dialog", () -> canvas.current.state == 8);
    press(SOFT_RIGHT);
    assertEquals(1, canvas.current.state);
    assertNull(canvas.dialog);
  }

  @Test
  public void repairAllMendsEveryWeaponForItsCost() throws Exception
  {
    Item worn = new Item(108);
    bag.addItem(worn);
    EquipInfo weapon = Game.items.getEquipped(0).stats;
    // Equipped slots 0 to 2 are topped up, so the first visit finds nothing worn and only the wear
    // added below is charged.
    for (int i = 0; i < 3; i++)
      if (Game.items.getEquipped(i) != null)
        Game.items.getEquipped(i).stats.durability = Game.items.getEquipped(i).stats.maxDurability;
    talkTo(11);
    option(4);
    message("没有武器磨损");
    weapon.durability -= 80;
    worn.stats.durability -= 40;
    // Wearing the weapon by 80 and the bag sword by 40 costs 15 gold in total, so 20 gold leaves
    // 5.
    press(SELECT);
    message("您的钱不够,需要15金");
    Player.gold = 20;
    press(SELECT);
    assertEquals("需要15金", panel("dialogText"));
    yes();
    message("修理完毕");
    assertEquals(5, Player.gold);
    assertEquals(weapon.maxDurability, weapon.durability);
    assertEquals(worn.stats.maxDurability, worn.stats.durability);
    leave();
  }

  @Test
  public void savingThenContinuingRestoresTheGame() throws Exception
  {
    // These values differ from those set before continuing, so a wrong load shows up.
    Player.gold = 4321;
    Player.level = 4;
    Player.exp = 77;
    bag.addItems(new Item(163), 6);
    Item helm = Game.items.getEquipped(3);
    Game.saveData(true, null, "save");
    talkTo(13);
    option(7);
    message("保存完毕");
    leave();
    assertTrue(saved());

    // quitting to the title from a place entered through the panel saves; continue loads it and
    // enters town at its usual entry, not at the panel
    standAt(22 * 24 + 12);
    waitFor("the panel", () -> canvas.current.state == 17);
    press(SELECT);
    play();
    assertEquals(0, Game.mapId);
    // Gold changed after entering through the panel must reappear after continuing, which shows
    // that quitting to the title saved it.
    Player.gold = 5555;
    press(SOFT_RIGHT);
    press(UP);
    press(SELECT);
    assertEquals(0, canvas.current.state);
    press(DOWN);
    press(DOWN);
    press(DOWN);
    press(SELECT);
    waitFor("title", () -> canvas.current == canvas.mainScene && canvas.current.state == 1);
    // The state is wiped so that the values asserted after continuing can only come from the save.
    Player.gold = 0;
    Player.level = 1;
    bag.reset();
    Game.items.equipment.pages[3].removeAt(0, 1);
    assertEquals("continue is chosen", 1, canvas.mainScene.slot);
    press(SELECT);
    play();
    assertEquals(53, Game.mapId);
    frames(5);
    assertEquals("the panel stays shut", 1, canvas.current.state);
    assertEquals(5555, Player.gold);
    assertEquals(4, Player.level);
    assertEquals(6, bag.countItem(163));
    assertEquals(helm.id, Game.items.getEquipped(3).id);
    assertEquals(Game.player.maxHp, Game.player.hp);
  }

  @Test
  public void storageUpgradeAddsSlotsUntilTheTableEnds() throws Exception
  {
    ItemSlots storage = ((ItemGrid)panel("storage")).pages[0];
    storage.putItem(new Item(184));
    // One upgrade adds 6 slots for 1000 gold, leaving 1000 - 1000 = 0.
    int capacity = storage.capacity;
    Player.gold = 1000;
    Game.saveData(true, null, "save");
    talkTo(13);
    option(6);
    assertEquals("容量增加6格,需要1000金", panel("dialogText"));
    yes();
    message("扩充成功");
    assertEquals(capacity + 6, storage.capacity);
    assertEquals(0, Player.gold);
    assertEquals(1, Game.storageUpgrades);
    assertEquals("stored items stay", 184, storage.items[0].id);
    assertTrue(saved());
    // An upgrade count equal to the table length marks the upgrades as used up.
    Game.storageUpgrades = (byte)Game.storageUpgradeTable.length;
    press(SELECT);
    message("扩容次数已满");
    leave();
  }

  @Test
  public void storingAndRetrievingMoveItemsBetweenBagAndWarehouse() throws Exception
  {
    ItemGrid storage = (ItemGrid)panel("storage");
    storage.reset();
    bag.addItems(new Item(160), 3);
    talkTo(13);
    option(5);
    choose(0);
    assertEquals(3, storage.countItem(160));
    assertEquals(0, bag.countItem(160));
    press(UP);
    choose(0);
    assertEquals(3, bag.countItem(160));
    storage.addItem(new Item(184));
    // The bag is filled until addItem refuses, so retrieving has nowhere to go.
    while (bag.addItem(new Item(184)))
      ;
    choose(0);
    message("背包栏位不足");
    // The cursor returns to grid 0 before the storage is filled, so the next choice tries to
    // store.
    while ((byte)panel("gridIndex") != 0)
      press(DOWN);
    while (storage.addItem(new Item(184)))
      ;
    choose(0);
    message("仓库栏位不足");
    leave();
  }

  @Test
  public void theMapPanelRefusesAClosedPlaceAndEntersAnOpenOne() throws Exception
  {
    standAt(22 * 24 + 12);
    waitFor("the panel", () -> canvas.current.state == 17);
    press(SOFT_RIGHT);
    assertEquals("back leaves the panel", 1, canvas.current.state);
    standAt(22 * 24 + 12);
    waitFor("the panel", () -> canvas.current.state == 17);
    // The second place in the panel needs a quest that has not been accepted yet.
    press(DOWN);
    press(SELECT);
    frames(2);
    assertSame(canvas.gameScene, canvas.current);
    assertEquals("needs its quest", 17, canvas.current.state);
    // panelOpen is private, so reflection reads it: false while the refusal box shows, true once
    // SELECT closes it.
    Field open = GameScreen.class.getDeclaredField("panelOpen");
    open.setAccessible(true);
    assertFalse(open.getBoolean(canvas.gameScene));
    press(SELECT);
    assertTrue("select closes the box", open.getBoolean(canvas.gameScene));
    ScriptRunner.talkTo(13);
    // Accepting quest 0 through NPC 13's script opens the place, so the next SELECT enters map 4
    // at entry point 2.
    Game.items.script.acceptQuest(0);
    press(SELECT);
    frames(2);
    assertEquals(4, Game.mapId);
    assertEquals(2, Game.entryPoint);
    assertEquals("the map loads", -2, canvas.current.state);
  }
}
