/*
 * Checks ItemGrid's stacking, capacity, all-or-nothing adds and slot save and load on a bag of six
 * slots that is built again before each test. Each test fills bag.pages[0] through addItem,
 * addItems or addItemIds and then reads items, counts and itemCount directly, so the asserts fix
 * the page's slot layout as well as its totals.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the item menus rest on: stacks, a full bag, all-or-nothing rewards, and slots that
 * survive the save.
 */
public class ItemRulesTest
{
  ItemGrid bag;

  @Before
  public void aBagOfSix()
  {
    // The tests below rely on page 0 having exactly six slots, indices 0 to 5.
    bag = new ItemGrid(1);
    bag.setGridSize(3, 6);
    bag.createPage(6, 0);
  }

  @Test
  public void stacksFillUpToMaxStackBeforeNewSlots()
  {
    Item potion = new Item(160);
    // 25 potions spread over three slots, 10, 10 and 5, so the stack limit for id 160 is 10;
    // addItems returns the amount added.
    assertEquals(25, bag.addItems(potion, 25));
    assertSame("the first new slot holds the item itself", potion, bag.pages[0].items[0]);
    assertEquals(10, bag.pages[0].counts[1]);
    assertEquals(5, bag.pages[0].counts[2]);
    // spaceFor gives 5 here, the room left in slot 2's stack, although three slots are still
    // empty.
    assertEquals(5, bag.spaceFor(160));
    // The 3 join slot 2 (5 + 3 = 8) rather than opening a fourth slot, so itemCount stays 3.
    bag.addItems(new Item(160), 3);
    assertEquals(8, bag.pages[0].counts[2]);
    assertEquals(3, bag.pages[0].itemCount);
  }

  @Test
  public void aFullBagTakesOnlyWhatFits()
  {
    for (int i = 0; i < 5; i++)
      assertTrue(bag.addItem(new Item(184)));
    // Five slots are already taken, so of the 14 only 10 fit into the last slot.
    assertEquals("one slot of ten", 10, bag.addItems(new Item(160), 14));
    assertFalse(bag.hasEmptySlot());
    assertFalse(bag.addItem(new Item(184)));
    assertEquals(6, bag.pages[0].itemCount);
  }

  @Test
  public void addItemIdsAddsAllOrNothing()
  {
    for (int i = 0; i < 5; i++)
      bag.addItem(new Item(184));
    // One slot is free but two ids are asked for, so addItemIds adds neither of them.
    assertFalse(bag.addItemIds(new int[] { 173, 184 }));
    assertNull(bag.pages[0].items[5]);
    assertEquals(5, bag.pages[0].itemCount);
    assertTrue(bag.addItemIds(new int[] { 173 }));
    assertEquals(1, bag.countItem(173));
  }

  @Test
  public void slotsKeepForgeAndWearThroughTheSave() throws Exception
  {
    Item sword = new Item(108);
    // After two forges forgeLevel is 2; the copy must also match attack and header, whatever the
    // forging changed in them.
    Game.forgeItem(sword);
    Game.forgeItem(sword);
    sword.stats.durability = 50;
    bag.addItem(sword);
    bag.addItems(new Item(163), 7);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    bag.pages[0].writeSlots(new DataOutputStream(bytes));
    // readSlots fills an existing page, so the loaded grid gets its six-slot page from createPage
    // first.
    ItemGrid loaded = new ItemGrid(1);
    loaded.createPage(6, 0);
    loaded.pages[0].readSlots(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    Item copy = loaded.pages[0].items[0];
    assertEquals(2, copy.stats.forgeLevel);
    assertEquals(sword.stats.attack, copy.stats.attack);
    assertEquals(50, copy.stats.durability);
    assertEquals(sword.header, copy.header);
    assertEquals(7, loaded.countItem(163));
    assertEquals(2, loaded.pages[0].itemCount);
  }
}
