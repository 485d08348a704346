public final class QuestStep
{
  byte stepType;
  short[] stepArgs;
}
