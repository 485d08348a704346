import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ScriptRunner
{
  static Quest[] quests = new Quest[0];

  public ScriptRunner(String path, int version, int wrapWidth) {}

  public static int questCount(int list) { return 0; }
  public static String questName(int index, int list, int variant) { return ""; }
  public static int questState(int index, int list) { return 0; }
  public static int questId(int index, int list) { return 0; }
  public static String questDescription(int index, int list) { return ""; }
  public static String[] questTargets(int index, int list) { return null; }
  public static String[] questRewards(int index, int list) { return null; }
  public static String npcName(int npcId) { return ""; }
  public static boolean isAccepted(int index) { return false; }
  public static boolean canAccept(int index) { return false; }
  public static void saveState(DataOutputStream out) throws IOException {}
  public static void talkTo(int npcType) {}
  public static int getFlag(int n) { return 0; }
  public static void update() {}
  public void acceptQuest(int index) {}
  public void completeQuest(int index) {}
  public void abandonQuest(int index) {}
  public void resetQuests() {}
  public void loadState(DataInputStream in) throws IOException {}
  public void onItemGained(int itemId) {}
  public void onItemCountChanged(int itemId, int delta, boolean notify) {}
  public void recordKill(int monsterType) {}
  public void reset() {}
}
