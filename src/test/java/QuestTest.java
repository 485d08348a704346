/*
 * Runs quests end to end with keys: talks to town NPCs on map 53, moves through the NPC menu and
 * the quest board, plays maps to make progress, and checks the quests' status and step progress,
 * gold, the bag and dialog names. The setup starts a new game whenever the game scene is not
 * showing, resets the quests and refills hp, so tests skip ahead by setting status directly.
 * Status reads 1 when a quest opens, 3 once it is accepted and 4 when it is done. menuState gives
 * 5 for the NPC menu, 3 for the board, 6 for a quest page and 7 for a log page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * The quests as a player runs them: the NPC menu and its board, the quest log, the places they
 * open, the boss's events and the ending.
 */
public class QuestTest extends GameDriver
{
  static ScriptRunner script;

  @Before
  public void inPlay() throws Exception
  {
    if (canvas == null || canvas.current != canvas.gameScene)
      newGame();
    script = Game.items.script;
    // The reset keeps the status and progress of earlier tests from leaking into this one.
    script.resetQuests();
    Game.player.hp = Game.player.maxHp;
  }

  /** A private field of the item menu. */
  static Object panel(String name) throws Exception
  {
    return field(MenuPanel.class, Game.items, name);
  }

  static int menuState() throws Exception
  {
    // Any canvas state other than 16 gives -1, so a wait on a menu state cannot pass while another
    // scene is showing.
    return canvas.current.state == 16 ? ((Byte)panel("state")).intValue() : -1;
  }

  static String page() throws Exception
  {
    StringBuffer text = new StringBuffer();
    // The lines are joined with newlines so that one contains check can look across the whole
    // page.
    String[] lines = (String[])panel("taskLines");
    for (int i = 0; i < lines.length; i++)
      text.append(lines[i]).append('\n');
    return text.toString();
  }

  static boolean hasOption(int option)
  {
    for (int i = 0; i < Game.nearNpc.options.length; i++)
      if (Game.nearNpc.options[i] == option)
        return true;
    return false;
  }

  /** In town, walks up to the NPC of type and presses select: its menu opens. */
  static void talk(int type) throws Exception
  {
    if (Game.mapId != 53)
      goTo(53, 0);
    GameData npc = null;
    // If several NPCs share the type, the last one in the array is used.
    for (int i = 0; i < Game.npcs.length; i++)
      if (Game.npcs[i] != null && Game.npcs[i].type == type)
        npc = Game.npcs[i];
    standAt(npc.posX >> 7);
    GameData near = npc;
    // Select talks to Game.nearNpc, so the wait lasts until the range check has picked this NPC.
    waitFor("near " + type, () -> Game.npcInRange && Game.nearNpc == near);
    press(SELECT);
    waitFor("NPC menu", () -> menuState() == 5);
  }

  /** From the NPC menu: down to the board (任务) and select. */
  static void openBoard() throws Exception
  {
    // Steps down until the highlighted entry's option code is 1, the board.
    while (Game.nearNpc.options[((Byte)panel("menuIndex")).intValue()] != 1)
      press(DOWN);
    press(SELECT);
    assertEquals(3, menuState());
  }

  /** Closes the dialog the scene shows, checking its name. */
  static void closeDialog(String name) throws Exception
  {
    // The scene shows a dialog in canvas state 8.
    waitFor(name, () -> canvas.current.state == 8);
    assertEquals(name, Game.dialogName);
    press(SELECT);
  }

  @Test
  public void aKillQuestIsAcceptedAndFinishedOnTheBoard() throws Exception
  {
    talk(11);
    // NPC 11 has no board option yet, while NPC 13 offers quest 0.
    assertFalse("道长 has no quest yet", hasOption(1));
    press(SOFT_RIGHT);
    talk(13);
    assertTrue(hasOption(1));
    openBoard();
    // The first select opens quest 0's page, and the second accepts it (status 3) and shows
    // dialog0.
    press(SELECT);
    assertEquals(6, menuState());
    String text = page();
    assertTrue(text, text.contains("初试身手") && text.contains("击败小妖 0/5") && text.contains("200金") && text.contains("小还丹x5"));
    press(SELECT);
    assertEquals(3, ScriptRunner.quests[0].status);
    closeDialog("dialog0");
    play();

    // Killing one type-20 monster on map 0 raises step 0's progress to 1.
    goTo(0, 2);
    hold(RIGHT, 5);
    Monster walker = nearest(20);
    for (int i = 0; i < 30 && walker.state >= 0; i++)
      swingAt(walker);
    frames(15);
    assertEquals("a kill in play counts", 1, ScriptRunner.quests[0].steps[0].progress);

    talk(13);
    openBoard();
    press(SELECT);
    assertTrue(page(), page().contains("击败小妖 1/5"));
    // With progress at 1/5, finishing leaves the page open and the status at 3.
    press(SELECT);
    assertEquals("完成 does nothing yet", 6, menuState());
    assertEquals(3, ScriptRunner.quests[0].status);
    ScriptRunner.quests[0].steps[0].progress = 5;
    int gold = Player.gold;
    int free = 0;
    // Every free slot is filled with item 108, counting them, so the 5 potions of the reward
    // cannot fit. The finish is refused with the bag-full message and no gold is paid, and then
    // the same number of 108 are removed.
    while (Game.items.bagGrid.addItem(new Item(108)))
      free++;
    press(SELECT);
    assertEquals("背包空间不足", panel("message"));
    assertEquals("nothing paid", gold, Player.gold);
    assertEquals(3, ScriptRunner.quests[0].status);
    Game.items.bagGrid.removeItem(108, free);
    // DOWN dismisses the message, and the next select finishes the quest.
    press(DOWN);
    int potions = Game.items.bagGrid.countItem(160);
    press(SELECT);
    // The reward is 200 gold and 5 of item 160, and quest 1 opens at status 1.
    assertEquals(gold + 200, Player.gold);
    assertEquals(potions + 5, Game.items.bagGrid.countItem(160));
    assertEquals(4, ScriptRunner.quests[0].status);
    assertEquals("the next quest opens", 1, ScriptRunner.quests[1].status);
    closeDialog("dialog1");
    talk(13);
    openBoard();
    // The board now lists a single quest, quest 1.
    assertEquals(1, ScriptRunner.questCount(0));
    assertEquals(1, ScriptRunner.questId(0, 0));
    press(SOFT_RIGHT);
  }

  @Test
  public void aTalkQuestIsFinishedByTheNpcItNames() throws Exception
  {
    // With quest 1 accepted, NPC 11's board lists it first; select opens it and select again
    // finishes it for 300 gold.
    ScriptRunner.quests[0].status = 4;
    ScriptRunner.quests[1].status = 3;
    int gold = Player.gold;
    talk(11);
    openBoard();
    assertEquals(1, ScriptRunner.questId(0, 0));
    press(SELECT);
    press(SELECT);
    assertEquals(4, ScriptRunner.quests[1].status);
    assertEquals(gold + 300, Player.gold);
    closeDialog("dialog3");
  }

  @Test
  public void aQuestIsAbandonedFromTheLog() throws Exception
  {
    ScriptRunner.quests[0].status = 4;
    ScriptRunner.quests[1].status = 3;
    waitFor("standing", () -> Game.player.state == 1);
    // SOFT_LEFT opens the item menu (0); two RIGHT presses and two selects reach quest 1's log
    // page (7).
    press(SOFT_LEFT);
    assertEquals(0, menuState());
    press(RIGHT);
    press(RIGHT);
    press(SELECT);
    press(SELECT);
    assertEquals(7, menuState());
    assertTrue(page(), page().contains("拜见道长") && page().contains("和道长对话"));
    press(SELECT);
    assertEquals("真的放弃任务吗?", panel("dialogText"));
    // LEFT then SELECT answers yes, so quest 1 drops back to status 1 and leaves the log.
    press(LEFT);
    press(SELECT);
    frames(2);
    assertEquals(1, ScriptRunner.quests[1].status);
    assertEquals(0, ScriptRunner.questCount(1));
    press(SOFT_RIGHT);
  }

  /** On the town's place panel: down to place, select. */
  static void choosePlace(int place) throws Exception
  {
    goTo(53, 0);
    // Standing on column 22 of town opens the place panel, canvas state 17.
    standAt(22 * 24 + 12);
    waitFor("place panel", () -> canvas.current.state == 17);
    for (int i = 0; i < place; i++)
      press(DOWN);
    press(SELECT);
  }

  @Test
  public void aQuestOpensAPlace() throws Exception
  {
    // Quest 0 is not accepted here, so place 1 keeps the panel open; DOWN then SOFT_RIGHT leaves
    // it.
    choosePlace(1);
    assertEquals("needs quest 0", 17, canvas.current.state);
    press(DOWN);
    press(SOFT_RIGHT);
    waitFor("play", () -> canvas.current.state == 1);

    // With quest 0 accepted, place 1 leads to map 4 at column 3.
    ScriptRunner.quests[0].status = 3;
    choosePlace(1);
    waitFor("map 4", () -> Game.mapId == 4);
    play();
    assertEquals(3 * 24, Game.player.posX >> 7);

    // With quest 0 done, place 1 asks for fee 0 on the payment screen; refusing leaves the hero in
    // town, in play.
    ScriptRunner.quests[0].status = 4;
    choosePlace(1);
    assertEquals("fee 0 first", -3, canvas.current.state);
    assertEquals(0, canvas.smsIndex);
    press(SOFT_RIGHT);
    assertEquals("unpaid: back in town", 1, canvas.current.state);
    assertEquals(53, Game.mapId);
  }

  @Test
  public void theBossHasItsEventsOnMap15() throws Exception
  {
    // With quest 2 accepted, map 15 shows dialog106 on arrival; the boss at 1 hp dies to a swing,
    // and step 0 reaches 1/1.
    ScriptRunner.quests[2].status = 3;
    goTo(15, 0);
    closeDialog("dialog106");
    Monster boss = nearest(98);
    boss.hp = 1;
    for (int i = 0; i < 10 && boss.state >= 0; i++)
      swingAt(boss);
    frames(15);
    assertEquals(1, ScriptRunner.quests[2].steps[0].progress);
    assertEquals("击败魔王 1/1", ScriptRunner.questTargets(0, 1)[0]);
    assertEquals(1, ScriptRunner.questState(0, 1));
  }

  @Test
  public void theLastQuestEndsTheGame() throws Exception
  {
    // Quest 9 is accepted with step 0 at 20. Town at x = 36 leads to map 52, where the weapon
    // starts sealed: select does not swing, and it is unsealed once dialog116 closes.
    ScriptRunner.quests[9].status = 3;
    ScriptRunner.quests[9].steps[0].progress = 20;
    goTo(53, 0);
    standAt(36);
    press(SELECT);
    waitFor("map 52", () -> Game.mapId == 52);
    play();
    assertFalse("the weapon is sealed", Game.weaponEnabled);
    hold(LEFT, 5);
    waitFor("standing", () -> Game.player.state == 1);
    press(SELECT);
    assertEquals("no swing", 1, Game.player.state);
    closeDialog("dialog116");
    assertTrue(Game.weaponEnabled);
    assertEquals(1, ScriptRunner.questState(0, 1));

    // Column 27 of map 52 leads back to town.
    standAt(27 * 24 + 12);
    press(SELECT);
    waitFor("town", () -> Game.mapId == 53);
    play();
    // Finishing quest 9 at NPC 11 shows dialog19 and then the ending scene.
    talk(11);
    openBoard();
    press(SELECT);
    press(SELECT);
    assertEquals(4, ScriptRunner.quests[9].status);
    closeDialog("dialog19");
    waitFor("the ending", () -> canvas.current == canvas.endingScene && canvas.current.state == 8);
    String[] lines = (String[])field(IntroScreen.class, canvas.endingScene, "lines");
    assertEquals("魔王伏诛，妖将尽灭，", lines[0]);
    // Game.timer falls while the text scrolls, and holding select for 5 frames lowers it by at
    // least 20.
    int y = Game.timer;
    frames(5);
    assertTrue("it scrolls", Game.timer < y);
    y = Game.timer;
    hold(SELECT, 5);
    assertTrue("select speeds it", Game.timer <= y - 20);
    press(SOFT_RIGHT);
    toTitle();

    // the town saved the game on the way back from map 52; continue loads its quests
    press(SELECT);
    play();
    // Status 3, not 4: the loaded save comes from before the finish at the board.
    assertEquals(3, ScriptRunner.quests[9].status);
    assertEquals(1, ScriptRunner.quests[9].steps[1].progress);
  }

  static Object field(Class<?> type, Object owner, String name) throws Exception
  {
    // A reflection reader for any private field of owner, declared on type.
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  @Test
  public void theBoardScrollsAndACollectQuestTakesItsItems() throws Exception
  {
    // 道长 gives 2, 3, 4, 5 and 9 and takes 1 back
    int[] open = { 2, 3, 4, 5, 9 };
    // NPC 11 lists six quests: the five opened here plus quest 1, which it takes back.
    for (int i = 0; i < open.length; i++)
      ScriptRunner.quests[open[i]].status = 1;
    ScriptRunner.quests[1].status = 3;
    talk(11);
    openBoard();
    assertEquals(6, ScriptRunner.questCount(0));
    for (int i = 0; i < 5; i++)
      press(DOWN);
    assertEquals(5, ((Byte)panel("questSelect")).intValue());
    assertEquals(1, ((Integer)panel("scrollOffset")).intValue());
    for (int i = 0; i < 2; i++)
      press(UP);
    press(SELECT);
    assertTrue(page(), page().contains("收集魔晶石") && page().contains("魔晶石 0/5"));
    press(SELECT);
    closeDialog("dialog8");
    // Seven of item 175 are in the bag; finishing takes five, leaves two and gives one of item
    // 144.
    Game.items.bagGrid.addItems(new Item(175), 7);
    talk(11);
    openBoard();
    // The search is by quest id rather than by board index.
    while (ScriptRunner.questId(((Byte)panel("questSelect")).intValue(), 0) != 4)
      press(DOWN);
    press(SELECT);
    press(SELECT);
    assertEquals(4, ScriptRunner.quests[4].status);
    assertEquals("five handed over", 2, Game.items.bagGrid.countItem(175));
    assertEquals(1, Game.items.bagGrid.countItem(144));
    closeDialog("dialog9");
  }

  /** Stands left of the monster and swings once. */
  static void swingAt(Monster m)
  {
    // hp is refilled so the hero survives repeated swings, and the 6 frames let the swing land.
    Game.player.hp = Game.player.maxHp;
    standAt((m.posX >> 7) - 20);
    press(SELECT);
    frames(6);
  }
}
