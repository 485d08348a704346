public final class ItemGrid
{
  ItemSlots[] pages;
  byte[] actions;
  int visibleRows;

  public ItemGrid(int pageCount)
  {
    this.pages = new ItemSlots[pageCount];
    for (int i = 0; i < pageCount; i++)
      this.pages[i] = new ItemSlots();
  }

  public void setGridSize(int visibleRows, int columns) {}
  public void setBagItem(Item bag, int page) {}
  public void reset() {}
  public void createPage(int capacity, int page) {}
  public boolean addItem(Item item) { return false; }
  public int addItems(Item item, int n) { return 0; }
  public boolean addItemIds(int[] ids) { return false; }
  public void removeItem(int id, int n) {}
  public int countItem(int id) { return 0; }
  public boolean hasEmptySlot() { return false; }
  public int spaceFor(int id) { return 0; }
  public void useItem(int itemId) {}
  public void replaceMainBag(int page, int slot) {}
}
