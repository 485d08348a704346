public final class Quest
{
  // 0 locked, 1 open, 3 accepted, 4 finished
  byte status;
  // the targets and the rewards
  QuestStep[] steps;
  // 3: the board marks the quest 完 once its targets are met
  byte questType;
  // {accept, finish}, -1 for none
  short[] dialogIds;
  // {giver, the NPC that takes it back}
  short[] npcIds;
  /**
   * name is the Q line's text before the bar, and text is what follows it.
   */
  String name;
  String text;
}
