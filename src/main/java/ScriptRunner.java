import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The quests: their records, the NPC's quest board (list 0), the log of accepted quests (list 1),
 * and the events the map scene raises.
 *
 * The script file is UTF-8 text, one record a line, fields split by single spaces; blank lines and
 * lines starting with # are skipped:
 *   N npcType name                         an NPC's name
 *   Q giver type acceptDialog finishDialog name|description
 *                                          the next quest (ids count from 0 in file order);
 *                                          dialog -1 means none
 *   S stepType a b [label]                 a step of the quest above
 * Step types: 0 kill b monsters of type a; 1 hold b items of id a (handed over on finishing);
 * 2 talk to NPC a (b = 1); 3 event a happens (b = 1); 4 reward a gold; 5 reward a EXP; 8 reward
 * b items of id a.
 * Steps 0, 1 and 3 are the listed targets, shown as "label progress/b".
 * A quest is taken back by the NPC of its talk step, or else by its giver. The quests form one
 * chain: finishing a quest opens the next one.
 * Status: 0 locked, 1 open, 3 accepted, 4 finished.
 */
public final class ScriptRunner
{
  static Quest[] quests = new Quest[0];
  // flag 0: the board of the NPC last talked to is not empty
  private static int[] flags = new int[1];
  private static int[] board = new int[0];
  private static Hashtable npcNames = new Hashtable();

  /**
   * Replaces the quest list and resets every quest; NPC names are added to those already read.
   */
  public ScriptRunner(String path, int version, int wrapWidth)
  {
    Vector list = new Vector();
    Vector steps = new Vector();
    String[] lines = Game.split(Game.readText(path), '\n');
    for (int i = 0; i < lines.length; i++)
    {
      String line = lines[i];
      if (line.startsWith("N "))
      {
        String[] fields = Game.split(line, ' ', 3);
        npcNames.put(Integer.valueOf(fields[1]), fields[2]);
      }
      else if (line.startsWith("Q "))
      {
        String[] fields = Game.split(line, ' ', 6);
        Quest quest = new Quest();
        // Both ids start as the giver; a talk step of this quest replaces the second.
        quest.npcIds = new short[] { Short.parseShort(fields[1]), Short.parseShort(fields[1]) };
        quest.questType = Byte.parseByte(fields[2]);
        quest.dialogIds = new short[] { Short.parseShort(fields[3]), Short.parseShort(fields[4]) };
        // Without a bar, indexOf gives -1 and substring throws, so every Q line needs one.
        int bar = fields[5].indexOf('|');
        quest.name = fields[5].substring(0, bar);
        quest.text = fields[5].substring(bar + 1);
        // The steps read so far belong to the quest before this one.
        closeSteps(list, steps);
        list.addElement(quest);
      }
      else if (line.startsWith("S "))
      {
        String[] fields = Game.split(line, ' ', 5);
        QuestStep step = new QuestStep();
        step.stepType = Byte.parseByte(fields[1]);
        step.stepArgs = new short[] { Short.parseShort(fields[2]), Short.parseShort(fields[3]) };
        if (fields.length > 4)
          step.label = fields[4];
        // When a quest has several talk steps, the NPC of the last one takes it back.
        if (step.stepType == 2)
          ((Quest)list.lastElement()).npcIds[1] = step.stepArgs[0];
        steps.addElement(step);
      }
    }
    closeSteps(list, steps);
    quests = new Quest[list.size()];
    list.copyInto(quests);
    // A fresh load opens quest 0 and locks the rest.
    resetQuests();
  }

  /**
   * Hands the steps read so far to the last quest read.
   */
  private static void closeSteps(Vector list, Vector steps)
  {
    // Steps before the first Q line have no quest and are dropped.
    if (list.size() > 0)
    {
      Quest quest = (Quest)list.lastElement();
      quest.steps = new QuestStep[steps.size()];
      steps.copyInto(quest.steps);
    }
    steps.removeAllElements();
  }

  public static int questCount(int list)
  {
    if (list == 0)
      return board.length;
    int count = 0;
    for (int q = 0; q < quests.length; q++)
      if (quests[q].status == 3)
        count++;
    return count;
  }

  public static String questName(int index, int list, int variant)
  {
    return quests[questId(index, list)].name;
  }

  /**
   * 1 when the quest is accepted and every target is met, else 0.
   */
  public static int questState(int index, int list)
  {
    Quest quest = quests[questId(index, list)];
    if (quest.status != 3)
      return 0;
    for (int s = 0; s < quest.steps.length; s++)
      if (quest.steps[s].stepType < 4 && quest.steps[s].progress < quest.steps[s].stepArgs[1])
        return 0;
    return 1;
  }

  public static int questId(int index, int list)
  {
    if (list == 0)
      return board[index];
    for (int q = 0; q < quests.length; q++)
      if (quests[q].status == 3 && index-- == 0)
        return q;
    return -1;
  }

  public static String questDescription(int index, int list)
  {
    return quests[questId(index, list)].text;
  }

  /**
   * One line a kill, hold or event target; none for talk steps, so a talk quest gets an empty list.
   */
  public static String[] questTargets(int index, int list)
  {
    Quest quest = quests[questId(index, list)];
    Vector lines = new Vector();
    for (int s = 0; s < quest.steps.length; s++)
    {
      QuestStep step = quest.steps[s];
      if (step.stepType < 4 && step.stepType != 2)
        lines.addElement(step.label + " " + step.progress + "/" + step.stepArgs[1]);
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  public static String[] questRewards(int index, int list)
  {
    Quest quest = quests[questId(index, list)];
    Vector lines = new Vector();
    for (int s = 0; s < quest.steps.length; s++)
    {
      QuestStep step = quest.steps[s];
      if (step.stepType == 4)
        lines.addElement(step.stepArgs[0] + "金");
      else if (step.stepType == 5)
        lines.addElement(step.stepArgs[0] + "经验");
      else if (step.stepType == 8)
        lines.addElement(new Item(step.stepArgs[0]).name + "x" + step.stepArgs[1]);
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  public static String npcName(int npcId)
  {
    return (String)npcNames.get(new Integer(npcId));
  }

  public static boolean isAccepted(int index)
  {
    return quests[board[index]].status == 3;
  }

  public static boolean canAccept(int index)
  {
    return quests[board[index]].status == 1;
  }

  public static void saveState(DataOutputStream out) throws IOException
  {
    // Layout: per quest a status byte and one short per step, then the flags as ints. loadState
    // reads the same order. The step counts come from the script, so a save fits only the script
    // it was written with.
    for (int q = 0; q < quests.length; q++)
    {
      out.writeByte(quests[q].status);
      for (int s = 0; s < quests[q].steps.length; s++)
        out.writeShort(quests[q].steps[s].progress);
    }
    for (int i = 0; i < flags.length; i++)
      out.writeInt(flags[i]);
  }

  /**
   * Meets the talk steps for this NPC, then makes the board of the quests it gives or takes back.
   */
  public static void talkTo(int npcType)
  {
    int count = 0;
    int[] ids = new int[quests.length];
    for (int q = 0; q < quests.length; q++)
    {
      Quest quest = quests[q];
      // Talk steps are met before the board is built, so a talk quest can be handed in on the same
      // talk.
      if (quest.status == 3)
        for (int s = 0; s < quest.steps.length; s++)
          if (quest.steps[s].stepType == 2 && quest.steps[s].stepArgs[0] == npcType)
            quest.steps[s].progress = quest.steps[s].stepArgs[1];
      // The board holds the open quests this NPC gives and the accepted ones it takes back, in id
      // order.
      if ((quest.status == 1 && quest.npcIds[0] == npcType) || (quest.status == 3 && quest.npcIds[1] == npcType))
        ids[count++] = q;
    }
    board = new int[count];
    System.arraycopy(ids, 0, board, 0, count);
    flags[0] = count > 0 ? 1 : 0;
  }

  public static int getFlag(int n)
  {
    return flags[n];
  }

  /**
   * Recounts the held items of the hold targets, since items also come in from the map.
   */
  public static void update()
  {
    countItems(-1, 0);
  }

  /**
   * Sets the hold targets for itemId (any id when -1) to the bag's count plus delta.
   */
  private static void countItems(int itemId, int delta)
  {
    for (int q = 0; q < quests.length; q++)
      if (quests[q].status == 3)
        for (int s = 0; s < quests[q].steps.length; s++)
        {
          QuestStep step = quests[q].steps[s];
          if (step.stepType == 1 && (itemId < 0 || step.stepArgs[0] == itemId))
            step.progress = (short)Math.min(step.stepArgs[1], Game.items.bagGrid.countItem(step.stepArgs[0]) + delta);
        }
  }

  /**
   * Meets the event targets of accepted quests named by id; 106 and 116 open their dialog, and 116
   * gives the weapon back.
   */
  public static void runEvent(int id)
  {
    for (int q = 0; q < quests.length; q++)
      if (quests[q].status == 3)
        for (int s = 0; s < quests[q].steps.length; s++)
          if (quests[q].steps[s].stepType == 3 && quests[q].steps[s].stepArgs[0] == id)
            quests[q].steps[s].progress = quests[q].steps[s].stepArgs[1];
    // The dialog opens even when no accepted quest has this event.
    if (id == 106 || id == 116)
    {
      Game.dialogName = "dialog" + id;
      Game.dialogPending = true;
    }
    if (id == 116)
      Game.weaponEnabled = true;
  }

  public void acceptQuest(int index)
  {
    // There is no status check here; hold targets are counted at once from items already in the
    // bag.
    quests[board[index]].status = 3;
    countItems(-1, 0);
  }

  /**
   * Finishes an accepted quest, opens the next one, takes the items of its hold targets and pays
   * its gold and EXP; MenuPanel has already given the reward items.
   */
  public void completeQuest(int index)
  {
    int q = board[index];
    if (quests[q].status != 3)
      return;
    quests[q].status = 4;
    // Only a locked next quest is opened; one that is already open, accepted or finished keeps its
    // status.
    if (q + 1 < quests.length && quests[q + 1].status == 0)
      quests[q + 1].status = 1;
    for (int s = 0; s < quests[q].steps.length; s++)
    {
      QuestStep step = quests[q].steps[s];
      if (step.stepType == 1)
        Game.items.bagGrid.removeItem(step.stepArgs[0], step.stepArgs[1]);
      else if (step.stepType == 4)
        Player.gold += step.stepArgs[0];
      else if (step.stepType == 5)
        Player.exp += step.stepArgs[0];
    }
  }

  public void abandonQuest(int index)
  {
    Quest quest = quests[questId(index, 1)];
    // Back to open, so the NPC's board offers it again; progress restarts from 0.
    quest.status = 1;
    for (int s = 0; s < quest.steps.length; s++)
      quest.steps[s].progress = 0;
  }

  public void resetQuests()
  {
    for (int q = 0; q < quests.length; q++)
    {
      quests[q].status = (byte)(q == 0 ? 1 : 0);
      for (int s = 0; s < quests[q].steps.length; s++)
        quests[q].steps[s].progress = 0;
    }
    for (int i = 0; i < flags.length; i++)
      flags[i] = 0;
    board = new int[0];
  }

  public void loadState(DataInputStream in) throws IOException
  {
    for (int q = 0; q < quests.length; q++)
    {
      // Reads the layout saveState writes; the board is left as it was.
      quests[q].status = in.readByte();
      for (int s = 0; s < quests[q].steps.length; s++)
        quests[q].steps[s].progress = in.readShort();
    }
    for (int i = 0; i < flags.length; i++)
      flags[i] = in.readInt();
  }

  public void onItemGained(int itemId)
  {
    countItems(itemId, 0);
  }

  /**
   * Told before the bag changes, so the new count is the bag's count plus delta.
   */
  public void onItemCountChanged(int itemId, int delta, boolean notify)
  {
    countItems(itemId, delta);
  }

  public void recordKill(int monsterType)
  {
    for (int q = 0; q < quests.length; q++)
      if (quests[q].status == 3)
        for (int s = 0; s < quests[q].steps.length; s++)
        {
          QuestStep step = quests[q].steps[s];
          // Stops at the count required; kills beyond it are not counted.
          if (step.stepType == 0 && step.stepArgs[0] == monsterType && step.progress < step.stepArgs[1])
            step.progress++;
        }
  }

  /**
   * A new map has no NPC talked to yet: the board is emptied.
   */
  public void reset()
  {
    board = new int[0];
    flags[0] = 0;
  }
}
