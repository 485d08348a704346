public final class Player2
{
  static int level = 1;
  static int exp;
  static int nextExp = 100;
  static int gold;
  static int vitality;
  static int strength;
  static int agility;
  static int luck;

  public static void register(Monster a) {}
  public static void recalculate(Monster hero) {}
  public static void restore(Monster hero) {}
  public static void onEquip(Item item) {}
}
