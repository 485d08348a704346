/*
 * Checks the start screens by pressing keys on the canvas that toTitle brings up before each test.
 * The tests read the menu slot, canvas.current.state and the save screen's private subState.
 * choose moves up or down until mainScene.slot equals the target and then selects, so it works
 * from any starting slot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * The start screens and the title menu, driven by keys on the real canvas.
 */
public class TitleTest extends GameDriver
{
  @Before
  public void title() throws Exception
  {
    toTitle();
  }

  private static void choose(int slot)
  {
    while (canvas.mainScene.slot > slot)
      press(UP);
    while (canvas.mainScene.slot < slot)
      press(DOWN);
    press(SELECT);
  }

  private static int box() throws Exception
  {
    // subState is 0 when no box shows, 1 for the new-game question and 2 for the box shown by
    // continue without a save.
    Field field = SaveScreen.class.getDeclaredField("subState");
    field.setAccessible(true);
    return field.getByte(canvas.mainScene);
  }

  @Test
  public void startLoadsResourcesAndReachesTheMenu() throws Exception
  {
    assertNotNull(canvas.softKeyImages[0]);
    // The four slot labels together spell the first entry's text.
    assertEquals("开始游戏", canvas.slotLabels[0] + canvas.slotLabels[1] + canvas.slotLabels[2] + canvas.slotLabels[3]);
    assertTrue(Game.soundEnabled);
    press(DOWN);
    press(DOWN);
    press(DOWN);
    press(DOWN);
    assertEquals(4, canvas.mainScene.slot);
    // Reaching slot 4, the fifth entry, scrolls the list by one; choosing slot 0 brings the scroll
    // back to 0 and SOFT_RIGHT closes the box that choice opens.
    assertEquals("the list scrolls past the fourth entry", 1, Game.slotScroll);
    choose(0);
    press(SOFT_RIGHT);
    assertEquals(0, Game.slotScroll);
  }

  @Test
  public void soundPageSwitchesTheSetting() throws Exception
  {
    // Slot 2 opens the sound page (state 3): DOWN turns sound off and UP turns it on.
    choose(2);
    assertEquals(3, canvas.current.state);
    press(DOWN);
    assertFalse(Game.soundEnabled);
    press(UP);
    assertTrue(Game.soundEnabled);
    press(SOFT_RIGHT);
    assertEquals(1, canvas.current.state);
  }

  @Test
  public void helpAndAboutOpenAndClose() throws Exception
  {
    choose(3);
    assertEquals(4, canvas.current.state);
    assertTrue(canvas.helpText.length > 1);
    // the help text made taller than its box whatever the host's fonts
    String[] tall = new String[20];
    for (int i = 0; i < tall.length; i++)
      tall[i] = canvas.helpText[i % canvas.helpText.length];
    canvas.helpText = tall;
    // Twenty lines are taller than the box, so holding DOWN for 5 frames must scroll.
    hold(DOWN, 5);
    assertTrue("held down scrolls the help text", canvas.textScroll > 0);
    press(SOFT_RIGHT);
    assertEquals(1, canvas.current.state);
    // Slot 4 opens state 5 with textScroll back at 0 after the help page's scrolling.
    choose(4);
    assertEquals(5, canvas.current.state);
    assertEquals("the page opens at the top", 0, canvas.textScroll);
    press(SOFT_RIGHT);
    assertEquals(1, canvas.current.state);
  }

  @Test
  public void continueWithoutSaveShowsTheBox() throws Exception
  {
    // Continue with no save shows box 2 on the title scene, and LEFT closes it.
    choose(1);
    assertEquals(2, box());
    assertSame(canvas.mainScene, canvas.current);
    press(LEFT);
    assertEquals(0, box());
  }

  @Test
  public void newGameAsksAndCancelReturns() throws Exception
  {
    // The new-game question closes on select, and on SOFT_RIGHT it closes and stays on the title.
    choose(0);
    assertEquals(1, box());
    press(SELECT);
    assertEquals(0, box());
    choose(0);
    press(SOFT_RIGHT);
    assertEquals(0, box());
    assertSame(canvas.mainScene, canvas.current);
  }

  @Test
  public void comingBackAsksForAKey() throws Exception
  {
    // showNotify puts the canvas in state 7, and select returns it to the menu, state 1.
    canvas.showNotify();
    assertEquals(7, canvas.current.state);
    press(SELECT);
    assertEquals(1, canvas.current.state);
  }
}
