public final class Item
{
  short id;
  byte category;
  int price;
  int maxStack;
  String name;
  short iconId;
  boolean sellable;
  boolean quickUsable;
  String header;
  String description;
  String summary;
  EquipInfo stats;

  public Item(int id)
  {
    this.id = (short)id;
  }
}
