/*
 * Builds an item from its comma-separated row in the item table, which is read and indexed by id
 * on the first construction and then kept in a static table for every later one. Equipment rows
 * have extra numeric columns that fill an EquipInfo record. updateHeader then builds the header
 * text from the name, the category and those stats, and can be called again after they change.
 */
import java.util.Hashtable;

/**
 * An item built from its row in the item table /res/items.txt; equipment (categories 0 to 4)
 * gets an equipment record of its own.
 */
public final class Item
{
  /**
   * Indexed by category, so categories 5 and 6 show the same word; a category must stay below 10
   * for updateHeader.
   */
  private static final String[] categoryNames = { "武器", "头盔", "铠甲", "护手", "靴子", "药品", "药品", "道具", "材料", "背包" };
  private static Hashtable table;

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
  // HP a consumable restores, 0 for all of it
  int effect;
  // slots of a bag item
  int capacity;
  EquipInfo stats;

  public Item(int id)
  {
    // Lines that are empty or start with '#' are skipped; the text before the first comma is the
    // key, so a later row with the same id replaces an earlier one.
    if (table == null)
    {
      table = new Hashtable();
      String[] lines = Game.split(Game.readText("/res/items.txt"), '\n');
      for (int i = 0; i < lines.length; i++)
        if (lines[i].length() > 0 && lines[i].charAt(0) != '#')
          table.put(Integer.valueOf(lines[i].substring(0, lines[i].indexOf(','))), lines[i]);
    }
    // Columns 0 to 11 are common to every item, and the boxed id matches the Integer keys stored
    // above.
    String[] row = Game.split((String)table.get(new Integer(id)), ',');
    this.id = (short)id;
    this.name = row[1];
    this.category = Byte.parseByte(row[2]);
    this.price = Integer.parseInt(row[3]);
    this.maxStack = Integer.parseInt(row[4]);
    this.iconId = Short.parseShort(row[5]);
    this.sellable = row[6].equals("1");
    this.quickUsable = row[7].equals("1");
    this.effect = Integer.parseInt(row[8]);
    this.capacity = Integer.parseInt(row[9]);
    this.summary = row[10];
    this.description = row[11];
    if (this.category < 5)
    {
      this.stats = new EquipInfo();
      // Equipment columns begin at 12; value 21 fills three fields: the image index, the sprite id
      // and the action id.
      int[] values = new int[row.length - 12];
      for (int i = 0; i < values.length; i++)
        values[i] = Integer.parseInt(row[12 + i]);
      this.stats.requiredLevel = values[0];
      this.stats.quality = values[1];
      // A new piece starts at full durability.
      this.stats.maxDurability = this.stats.durability = values[2];
      this.stats.attack = values[3];
      this.stats.defense = values[4];
      this.stats.maxHp = values[5];
      this.stats.hitRate = values[6];
      this.stats.critRate = values[7];
      this.stats.dodge = values[8];
      this.stats.luck = values[9];
      this.stats.skill1 = (byte)values[10];
      this.stats.skill1Icon = values[11];
      // Only index 1 of each cooldown array comes from the table.
      this.stats.skill1Cooldown[1] = values[12];
      this.stats.skill1Cost = values[13];
      this.stats.skill2 = (byte)values[14];
      this.stats.skill2Icon = values[15];
      this.stats.skill2Cooldown[1] = values[16];
      this.stats.skill2Cost = values[17];
      this.stats.buffSkill = (byte)values[18];
      this.stats.buffIcon = values[19];
      this.stats.comboFrame = values[20];
      this.stats.imageIndex = values[21];
      this.stats.spriteId = (short)values[21];
      this.stats.actionId = (byte)values[21];
      this.stats.kind = values[22];
      this.stats.element = values[23];
    }
    updateHeader();
  }

  /**
   * The first lines of the detail page: the name with its forge level, the kind and the bonuses;
   * the page shows the required level itself.
   */
  void updateHeader()
  {
    this.header = this.name + "  " + categoryNames[this.category];
    if (this.stats != null)
    {
      // For example, a forge level of 2 puts " +2" after the name, then two spaces and the
      // category word.
      if (this.stats.forgeLevel > 0)
        this.header = this.name + " +" + this.stats.forgeLevel + "  " + categoryNames[this.category];
      this.header += "\n耐久 " + this.stats.maxDurability + "\n攻击 " + this.stats.attack + "  防御 " + this.stats.defense + "  生命 " + this.stats.maxHp;
    }
  }
}
