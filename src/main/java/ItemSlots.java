import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One page of item slots: an item and a count for each slot, the page's size in rows and columns,
 * its scroll row and its cursor links to the pages around it.
 */
public final class ItemSlots
{
  /**
   * Empty arrays give resize something to copy from on its first call.
   */
  Item[] items = new Item[0];
  short[] counts = new short[0];
  int itemCount;
  int capacity;
  byte columns = 1;
  int rows;
  byte lastRowColumns;
  int scrollRow;
  short maxScroll;
  int visibleRows = 1;
  // centre of slot 0 on the screen
  int originX;
  int originY;
  // {grid, page} reached by leaving the page up, down, left and right; -1 leads nowhere
  byte[][] links = { { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 } };
  // the bag item that gives the page its size
  Item container;

  /**
   * Resizes the page to capacity slots, keeping the items that still fit.
   */
  void resize(int capacity)
  {
    Item[] oldItems = this.items;
    short[] oldCounts = this.counts;
    this.items = new Item[capacity];
    this.counts = new short[capacity];
    this.capacity = capacity;
    // itemCount is counted again from the slots that survive.
    this.itemCount = 0;
    for (int i = 0; i < oldItems.length && i < capacity; i++)
    {
      this.items[i] = oldItems[i];
      this.counts[i] = oldCounts[i];
      if (oldItems[i] != null)
        this.itemCount += 1;
    }
    // E.g. 10 slots in 4 columns: 3 rows with 2 slots in the last; with 2 visible rows maxScroll
    // is 1.
    this.rows = (capacity + this.columns - 1) / this.columns;
    this.lastRowColumns = (byte)(capacity - (this.rows - 1) * this.columns);
    this.maxScroll = (short)Math.max(0, this.rows - this.visibleRows);
    // Any resize scrolls back to the top.
    this.scrollRow = 0;
  }

  public void setLink(int[] target, int dir)
  {
    // Both numbers are cast to byte, so grid and page numbers must stay under 128.
    this.links[dir] = new byte[] { (byte)target[0], (byte)target[1] };
  }

  public void setPosition(int x, int y)
  {
    this.originX = x;
    this.originY = y;
  }

  /**
   * Draws the visible rows: the slot frame when one is given, then each item with its count.
   */
  public void drawSlots(Graphics g, GameImage frame, GameImage[] digits)
  {
    for (int row = this.scrollRow; row < this.scrollRow + this.visibleRows && row < this.rows; row++)
      for (int col = 0; col < this.columns; col++)
      {
        int slot = row * this.columns + col;
        // The last row can be short.
        if (slot >= this.capacity)
          break;
        // Slots are 22 pixels apart; the origin is the slot centre, so the frame's top-left is 10
        // pixels up and left.
        int x = this.originX + col * 22;
        int y = this.originY + (row - this.scrollRow) * 22;
        if (frame != null)
          frame.draw(g, x - 10, y - 10, 20);
        if (this.items[slot] != null)
          Game.drawItem(g, x, y, this.items[slot], this.counts[slot], digits);
      }
  }

  /**
   * Reads the slots written by writeSlots; the page already has its capacity.
   */
  public void readSlots(DataInputStream in) throws IOException
  {
    this.itemCount = 0;
    for (int i = 0; i < this.capacity; i++)
    {
      short id = in.readShort();
      this.items[i] = null;
      this.counts[i] = 0;
      // A negative id marks an empty slot, and nothing more was written for it.
      if (id < 0)
        continue;
      Item item = new Item(id);
      this.counts[i] = in.readShort();
      // The flag is set only for items with stats, so the id must still be equipment when read
      // back.
      if (in.readBoolean())
      {
        item.stats.durability = in.readShort();
        item.stats.requiredLevel = in.readByte();
        item.stats.bonusLevel = in.readByte();
        int forgeLevel = in.readByte();
        // Forging again from a fresh item rebuilds its bonuses; the loop ends only once forgeItem
        // has raised forgeLevel to the saved value.
        while (item.stats.forgeLevel < forgeLevel)
          Game.forgeItem(item);
      }
      this.items[i] = item;
      this.itemCount += 1;
    }
  }

  /**
   * Writes each slot's item id (-1 when empty) and count, and for equipment its durability,
   * levels and forge level.
   */
  public void writeSlots(DataOutputStream out) throws IOException
  {
    for (int i = 0; i < this.capacity; i++)
    {
      Item item = this.items[i];
      // The order of fields must match readSlots exactly.
      out.writeShort(item == null ? -1 : item.id);
      if (item == null)
        continue;
      out.writeShort(this.counts[i]);
      out.writeBoolean(item.stats != null);
      if (item.stats != null)
      {
        out.writeShort(item.stats.durability);
        out.writeByte(item.stats.requiredLevel);
        out.writeByte(item.stats.bonusLevel);
        out.writeByte(item.stats.forgeLevel);
      }
    }
  }

  /**
   * Puts item into the first empty slot with a count of 1.
   */
  public void putItem(Item item)
  {
    for (int i = 0; i < this.capacity; i++)
      if (this.items[i] == null)
      {
        this.items[i] = item;
        this.counts[i] = 1;
        this.itemCount += 1;
        return;
      }
  }

  /**
   * Takes count items out of slot, emptying it when none are left.
   */
  public void removeAt(int slot, int count)
  {
    // Taking more than the stack holds also empties the slot.
    this.counts[slot] -= count;
    if (this.counts[slot] <= 0)
    {
      this.items[slot] = null;
      this.counts[slot] = 0;
      this.itemCount -= 1;
    }
  }

  /**
   * Repairing costs one eighth of the missing durability.
   */
  public int repairCost(int slot)
  {
    Item item = this.items[slot];
    if (item == null || item.stats == null)
      return 0;
    // E.g. maxDurability 100, durability 37: 63 missing costs 63 >> 3 = 7.
    return (item.stats.maxDurability - item.stats.durability) >> 3;
  }

  /**
   * Uses one of the consumable in slot: it restores its effect in HP, all of it when the effect
   * is 0 or less.
   */
  public void useItem(int slot)
  {
    Item item = this.items[slot];
    Monster hero = Game.player;
    hero.hp = item.effect > 0 ? Math.min(hero.maxHp, hero.hp + item.effect) : hero.maxHp;
    // The script hears of the use before the slot changes.
    Game.items.script.onItemCountChanged(item.id, -1, false);
    removeAt(slot, 1);
  }
}
