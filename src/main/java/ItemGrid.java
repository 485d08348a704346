/**
 * A set of item pages (the bag, the equipment, the shop or the warehouse) with the actions its
 * items offer.
 */
public final class ItemGrid
{
  ItemSlots[] pages;
  byte[] actions;
  int visibleRows = 1;
  private int columns = 1;

  public ItemGrid(int pageCount)
  {
    this.pages = new ItemSlots[pageCount];
    for (int i = 0; i < pageCount; i++)
      this.pages[i] = new ItemSlots();
  }

  public void setGridSize(int visibleRows, int columns)
  {
    this.visibleRows = visibleRows;
    this.columns = columns;
    // Rebuilding each page at its own capacity applies the new rows and columns; the items stay.
    for (int i = 0; i < this.pages.length; i++)
      createPage(this.pages[i].capacity, i);
  }

  /**
   * Makes bag the item that gives page its size.
   */
  public void setBagItem(Item bag, int page)
  {
    this.pages[page].container = bag;
    createPage(bag.capacity, page);
  }

  /**
   * Empties every page, keeping its size, its bag and its links.
   */
  public void reset()
  {
    for (int i = 0; i < this.pages.length; i++)
      if (this.pages[i] != null)
      {
        // With an empty item array resize copies nothing, so every slot and count comes out
        // cleared.
        this.pages[i].items = new Item[0];
        this.pages[i].resize(this.pages[i].capacity);
      }
  }

  /**
   * Gives page capacity slots; the items and links it had stay.
   */
  public void createPage(int capacity, int page)
  {
    ItemSlots slots = this.pages[page];
    slots.columns = (byte)this.columns;
    slots.visibleRows = this.visibleRows;
    slots.resize(capacity);
  }

  /**
   * Adds item itself, onto a stack of its id with room or into the first empty slot; false when
   * neither is left.
   */
  public boolean addItem(Item item)
  {
    return addItems(item, 1) == 1;
  }

  /**
   * Adds n of item, filling the stacks of its id first and then empty slots; the first new slot
   * gets item itself, later ones copies. Returns how many went in.
   */
  public int addItems(Item item, int n)
  {
    int placed = 0;
    for (int p = 0; p < this.pages.length; p++)
      for (int i = 0; i < this.pages[p].capacity && placed < n; i++)
        if (this.pages[p].items[i] != null && this.pages[p].items[i].id == item.id)
        {
          // The room is zero or less on a full stack, and only a positive room is added. E.g.
          // maxStack 99, count 95, 10 to add: 4 go here.
          int room = Math.min(item.maxStack - this.pages[p].counts[i], n - placed);
          if (room > 0)
          {
            this.pages[p].counts[i] += room;
            placed += room;
          }
        }
    // Only the first new slot gets the caller's object; later ones get items of their own, so
    // their state is not shared.
    boolean first = true;
    for (int p = 0; p < this.pages.length; p++)
      for (int i = 0; i < this.pages[p].capacity && placed < n; i++)
        if (this.pages[p].items[i] == null)
        {
          // E.g. maxStack 20 and 45 to place: the new slots get 20, 20 and 5.
          int count = Math.min(item.maxStack, n - placed);
          this.pages[p].items[i] = first ? item : new Item(item.id);
          this.pages[p].counts[i] = (short)count;
          // itemCount counts filled slots, not items.
          this.pages[p].itemCount += 1;
          placed += count;
          first = false;
        }
    return placed;
  }

  /**
   * Adds one of each id, or nothing at all when they do not all fit.
   */
  public boolean addItemIds(int[] ids)
  {
    // Keep the old arrays and let the pages work on copies, since addItem changes counts in place;
    // on failure the old arrays are put back.
    ItemSlots[] kept = new ItemSlots[this.pages.length];
    for (int p = 0; p < this.pages.length; p++)
    {
      kept[p] = new ItemSlots();
      kept[p].items = this.pages[p].items;
      kept[p].counts = this.pages[p].counts;
      kept[p].itemCount = this.pages[p].itemCount;
      this.pages[p].items = new Item[0];
      this.pages[p].resize(this.pages[p].capacity);
      System.arraycopy(kept[p].items, 0, this.pages[p].items, 0, kept[p].items.length);
      System.arraycopy(kept[p].counts, 0, this.pages[p].counts, 0, kept[p].counts.length);
      this.pages[p].itemCount = kept[p].itemCount;
    }
    for (int i = 0; i < ids.length; i++)
      if (!addItem(new Item(ids[i])))
      {
        for (int p = 0; p < this.pages.length; p++)
        {
          this.pages[p].items = kept[p].items;
          this.pages[p].counts = kept[p].counts;
          this.pages[p].itemCount = kept[p].itemCount;
        }
        return false;
      }
    return true;
  }

  /**
   * Takes n items of id out of its stacks.
   */
  public void removeItem(int id, int n)
  {
    for (int p = 0; p < this.pages.length; p++)
      for (int i = 0; i < this.pages[p].capacity && n > 0; i++)
        if (this.pages[p].items[i] != null && this.pages[p].items[i].id == id)
        {
          // When fewer than n are held, all there is comes out, with no sign of the shortfall.
          int taken = Math.min(n, this.pages[p].counts[i]);
          this.pages[p].removeAt(i, taken);
          n -= taken;
        }
  }

  public int countItem(int id)
  {
    int count = 0;
    for (int p = 0; p < this.pages.length; p++)
      for (int i = 0; i < this.pages[p].capacity; i++)
        if (this.pages[p].items[i] != null && this.pages[p].items[i].id == id)
          count += this.pages[p].counts[i];
    return count;
  }

  public boolean hasEmptySlot()
  {
    for (int p = 0; p < this.pages.length; p++)
      if (this.pages[p].itemCount < this.pages[p].capacity)
        return true;
    return false;
  }

  /**
   * The room left on the stacks of id.
   */
  public int spaceFor(int id)
  {
    int room = 0;
    for (int p = 0; p < this.pages.length; p++)
      for (int i = 0; i < this.pages[p].capacity; i++)
        if (this.pages[p].items[i] != null && this.pages[p].items[i].id == id)
          room += this.pages[p].items[i].maxStack - this.pages[p].counts[i];
    return room;
  }

  /**
   * Uses one item of id from the first slot that holds it.
   */
  public void useItem(int itemId)
  {
    for (int p = 0; p < this.pages.length; p++)
      for (int i = 0; i < this.pages[p].capacity; i++)
        if (this.pages[p].items[i] != null && this.pages[p].items[i].id == itemId)
        {
          this.pages[p].useItem(i);
          return;
        }
  }

  /**
   * Takes the bag item at (page, slot) out of its slot and makes it the bag of page 0, which
   * takes its size.
   */
  public void replaceMainBag(int page, int slot)
  {
    Item bag = this.pages[page].items[slot];
    // Only a bag item, one with a capacity, can become the main bag.
    if (bag == null || bag.capacity == 0)
      return;
    this.pages[page].removeAt(slot, 1);
    // A smaller bag drops page 0's items past its capacity, since resize keeps only those that
    // fit.
    setBagItem(bag, 0);
  }
}
