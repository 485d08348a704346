public final class Quest
{
  byte status;
  QuestStep[] steps;
  byte questType;
  short[] dialogIds;
  short[] npcIds;
}
