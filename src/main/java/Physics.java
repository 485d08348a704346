public final class Physics
{
  public static void applyMotion(Monster a) {}
  public static void moveX(int px, Monster a) {}
  public static void checkAttacks(Monster a) {}
  public static void checkTerrain(Monster a) {}
  public static void updateClones(int mode, SpritePlayer[] clones, Monster player) {}
  public static void emitEffect(byte kind, Monster at) {}
  public static void updateWalker(Monster m) {}
  public static void updateChaser(Monster m) {}
  public static void updateFlyer(Monster m) {}
  public static void updateBoss(Monster m) {}
  public static void moveNpc(GameData n) {}
  public static boolean checkTrigger(GameData n) { return false; }
  public static void updateChest(GameData n) {}
}
