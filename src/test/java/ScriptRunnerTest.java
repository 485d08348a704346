import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * The quest rules on the game's own ScriptRunner and script.qsc.
 */
public class ScriptRunnerTest extends GameDriver
{
  @Test
  public void questsFollowTheBoardAndTheLog() throws Exception
  {
    toTitle();
    ScriptRunner script = Game.items.script;
    script.resetQuests();
    ScriptRunner.talkTo(11);
    assertEquals("道长 has nothing yet", 0, ScriptRunner.getFlag(0));
    ScriptRunner.talkTo(13);
    assertEquals(1, ScriptRunner.getFlag(0));
    assertEquals(1, ScriptRunner.questCount(0));
    assertEquals(0, ScriptRunner.questId(0, 0));
    assertTrue(ScriptRunner.canAccept(0));
    script.acceptQuest(0);
    assertEquals(3, ScriptRunner.quests[0].status);
    assertTrue(ScriptRunner.isAccepted(0));
    assertEquals(1, ScriptRunner.questCount(1));
    for (int i = 0; i < 5; i++)
    {
      assertEquals(0, ScriptRunner.questState(0, 1));
      script.recordKill(20);
      script.recordKill(21);
    }
    assertEquals(1, ScriptRunner.questState(0, 1));
    assertEquals("击败小妖 5/5", ScriptRunner.questTargets(0, 1)[0]);
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    ScriptRunner.saveState(new DataOutputStream(saved));

    int gold = Player2.gold;
    int exp = Player2.exp;
    script.completeQuest(0);
    script.completeQuest(0);
    assertEquals("paid once", gold + 200, Player2.gold);
    assertEquals(exp + 100, Player2.exp);
    assertEquals(4, ScriptRunner.quests[0].status);
    assertEquals(1, ScriptRunner.quests[1].status);
    assertEquals("the board stays", 0, ScriptRunner.questId(0, 0));
    assertEquals(0, ScriptRunner.questCount(1));

    ScriptRunner.talkTo(13);
    assertEquals(1, ScriptRunner.questId(0, 0));
    script.acceptQuest(0);
    assertEquals("a talk quest lists no lines", 0, ScriptRunner.questTargets(0, 1).length);
    ScriptRunner.talkTo(11);
    assertEquals("道长 takes it back", 1, ScriptRunner.questId(0, 0));
    assertEquals(1, ScriptRunner.questState(0, 0));
    script.abandonQuest(0);
    assertEquals(1, ScriptRunner.quests[1].status);
    assertEquals(0, ScriptRunner.quests[1].steps[0].progress);
    assertEquals(0, ScriptRunner.questCount(1));

    script.loadState(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
    assertEquals(3, ScriptRunner.quests[0].status);
    assertEquals(5, ScriptRunner.quests[0].steps[0].progress);
    assertEquals(0, ScriptRunner.quests[1].status);
    assertEquals(1, ScriptRunner.getFlag(0));
  }
}
