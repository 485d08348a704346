/*
 * Plays item-menu scenarios on the running game in town. Before each test the bag is emptied, the
 * level is set to 1 and the stats are recalculated. Each test then works the menu with key presses
 * and MenuDriver's choose, message and yes helpers, and checks the bag, equipment and hero values.
 * The game starts only once per JVM, so every test must leave the menu closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * The item menu in play (left soft key), driven by keys: equipping, using, moving, dropping,
 * quick keys and unequipping.
 */
public class ItemMenuTest extends MenuDriver
{
  /**
   * Page 0 of the bag grid, read again before every test.
   */
  static ItemSlots bag;

  @Before
  public void inTownWithAnEmptyBag() throws Exception
  {
    // The canvas is static, so only the first test starts a new game and walks to map 53.
    if (canvas == null)
    {
      newGame();
      goTo(53, 0);
    }
    bag = Game.items.bagGrid.pages[0];
    Game.items.bagGrid.reset();
    // Resets the level and stats that an earlier test may have changed, so that attack comparisons
    // start from level-1 values.
    Player.level = 1;
    Player.recalculate(Game.player);
    waitFor("standing", () -> canvas.current.state == 1 && Game.player.state == 1);
  }

  /** Opens the item menu on its bag tab with the cursor in the bag's first slot. */
  static void openBag()
  {
    press(SOFT_LEFT);
    // The left soft key must open the menu in state 16; RIGHT then SELECT puts the cursor in the
    // bag's first slot.
    assertEquals(16, canvas.current.state);
    press(RIGHT);
    press(SELECT);
  }

  static void close()
  {
    // One press leaves the bag and the second leaves the menu, which brings the scene back to play
    // state 1.
    press(SOFT_RIGHT);
    press(SOFT_RIGHT);
    assertEquals(1, canvas.current.state);
  }

  @Test
  public void equippingAWeaponChangesTheStats() throws Exception
  {
    Item old = Game.items.getEquipped(0);
    Item weapon = new Item(108);
    Item spear = new Item(109);
    Game.items.bagGrid.addItem(weapon);
    Game.items.bagGrid.addItem(spear);
    int attack = Game.player.attack;
    openBag();
    press(RIGHT);
    choose(0);
    // At level 1 the spear in bag slot 1 is refused with the level-3 message.
    message("需要3级才能装备");
    press(LEFT);
    choose(0);
    assertEquals("the weapon asks for its slot", (byte)2, panel("subMode"));
    press(SELECT);
    assertSame(weapon, Game.items.getEquipped(0));
    assertSame(old, bag.items[0]);
    // Following recalculate, the old weapon's 40 attack at bonus level 7 made 40 + 280/10 = 68,
    // which comes off, and item 108's 12 goes on.
    assertEquals(attack - (40 + 40 * 7 / 10) + 12, Game.player.attack);
    choose(1);
    assertEquals((byte)4, panel("subMode"));
    assertEquals(old.stats.spriteId, Game.previewSprite.actionIndex);
    press(SOFT_RIGHT);
    choose(0);
    press(SELECT);
    assertSame(old, Game.items.getEquipped(0));
    close();
  }

  @Test
  public void theCursorScrollsTheBagAndFollowsTheLinks() throws Exception
  {
    openBag();
    press(DOWN);
    press(DOWN);
    press(DOWN);
    // Three presses of DOWN reach slot 18 and scroll the bag by one row.
    assertEquals(18, Game.items.cursorSlot);
    assertEquals(1, bag.scrollRow);
    press(UP);
    press(UP);
    press(UP);
    assertEquals(0, bag.scrollRow);
    press(UP);
    press(RIGHT);
    // Past the top row, the cursor follows the link into the equipment slots.
    assertEquals("the helmet's slot", (byte)1, panel("gridIndex"));
    assertEquals(3, Game.items.pageIndex);
    close();
  }

  @Test
  public void aPotionHealsAndOneIsUsed()
  {
    Game.items.bagGrid.addItems(new Item(160), 3);
    Game.player.hp = 10;
    openBag();
    choose(0);
    // One potion raises HP from 10 to 60 and leaves two of the three.
    assertEquals(60, Game.player.hp);
    assertEquals(2, bag.counts[0]);
    close();
  }

  @Test
  public void movingMergesUpToMaxStackAndKeepsAWholeItem()
  {
    bag.items[0] = new Item(160);
    bag.counts[0] = 7;
    bag.items[1] = new Item(160);
    bag.counts[1] = 6;
    bag.itemCount = 2;
    openBag();
    choose(3);
    press(RIGHT);
    press(SELECT);
    // The stacks of 7 and 6 merge up to 10, which leaves 3 behind.
    assertEquals(3, bag.counts[0]);
    assertEquals(10, bag.counts[1]);
    press(LEFT);
    choose(3);
    press(RIGHT);
    press(RIGHT);
    press(SELECT);
    press(UP);
    press(SELECT);
    // The prompt moves two of the three into slot 2, which leaves one.
    assertEquals("the count prompt moved two", 2, bag.counts[2]);
    assertEquals(1, bag.counts[0]);
    assertEquals(3, bag.itemCount);
    Item forged = new Item(108);
    forged.stats.forgeLevel = 2;
    forged.stats.durability = 1;
    bag.putItem(forged);
    press(RIGHT);
    choose(2);
    press(RIGHT);
    press(SELECT);
    // The same object arrives, not a fresh item 108.
    assertSame("a moved weapon keeps its forge and wear", forged, bag.items[4]);
    close();
  }

  @Test
  public void discardingRemovesTheItem()
  {
    Game.items.bagGrid.addItem(new Item(184));
    openBag();
    choose(2);
    yes();
    assertNull(bag.items[0]);
    assertEquals(0, bag.itemCount);
    close();
  }

  @Test
  public void aShortcutItemIsUsedWithStar() throws Exception
  {
    Game.items.bagGrid.addItems(new Item(160), 2);
    openBag();
    choose(1);
    press(SELECT);
    assertEquals(160, Game.quickItem1);
    close();
    // The HUD's count is private, so it is read by reflection.
    Field shown = GameScreen.class.getDeclaredField("quickCount1");
    shown.setAccessible(true);
    assertEquals("the HUD count", 2, shown.getInt(canvas.gameScene));
    Game.player.hp = 10;
    press(GameCanvas.KEY_STAR);
    assertEquals(60, Game.player.hp);
    assertEquals(1, Game.items.bagGrid.countItem(160));
    press(GameCanvas.KEY_STAR);
    press(GameCanvas.KEY_STAR);
    assertEquals(0, Game.items.bagGrid.countItem(160));
    assertEquals(0, shown.getInt(canvas.gameScene));
  }

  @Test
  public void unequippingIntoAFullBagIsRefusedAndTheHeroGoesOnWithoutAWeapon() throws Exception
  {
    // addItem returns false once the bag is full.
    while (Game.items.bagGrid.addItem(new Item(184)))
      ;
    Item weapon = Game.items.getEquipped(0);
    openBag();
    press(UP);
    press(RIGHT);
    press(DOWN);
    assertEquals("the main weapon's slot", 0, Game.items.pageIndex);
    choose(0);
    message("背包栏位不足");
    assertSame(weapon, Game.items.getEquipped(0));
    bag.removeAt(0, 1);
    choose(0);
    assertNull(Game.items.getEquipped(0));
    assertSame(weapon, bag.items[0]);
    close();

    // without a main weapon the rotation view opens and town loads
    goTo(0, 0);
    waitFor("standing", () -> Game.player.state == 1);
    press(GameCanvas.KEY_NUM0);
    // With the main weapon slot empty, key 0 opens state 15 instead of attacking.
    assertEquals(15, canvas.current.state);
    press(SELECT);
    goTo(53, 0);
    // Puts the weapon back on so that later tests start armed.
    bag.removeAt(0, 1);
    Game.items.equipment.pages[0].putItem(weapon);
  }
}
