public final class QuestStep
{
  // see ScriptRunner for the types
  byte stepType;
  short[] stepArgs;
  // what a target is called in the quest text
  String label;
  /**
   * Kill, hold, talk and event updates never raise it above stepArgs[1].
   */
  short progress;
}
