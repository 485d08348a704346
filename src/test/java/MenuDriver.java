import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

/**
 * Keys for the item panel (MenuPanel) on top of GameDriver: its popups, messages and the town
 * NPCs' menus.
 */
public class MenuDriver extends GameDriver
{
  /** A private field of the panel: its state, sub-mode, message or warehouse. */
  static Object panel(String name) throws Exception
  {
    // The panel's fields are private, so they are read through reflection.
    Field field = MenuPanel.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(Game.items);
  }

  /** Opens the popup of the slot under the cursor and confirms its entry at index. */
  static void choose(int index)
  {
    press(SELECT);
    for (int i = 0; i < index; i++)
      press(DOWN);
    press(SELECT);
  }

  /** Confirms the yes/no box with its left button. */
  static void yes()
  {
    press(LEFT);
    press(SELECT);
  }

  /** Checks the message box's text and closes it with a key. */
  static void message(String text) throws Exception
  {
    assertEquals(text, panel("message"));
    // subMode 5 is the open message box; a key brings it back to 0.
    assertEquals((byte)5, panel("subMode"));
    frames(8);
    press(LEFT);
    assertEquals((byte)0, panel("subMode"));
  }

  /** Stands by the first NPC of type and selects it: its menu opens. */
  static GameData talkTo(int type) throws Exception
  {
    GameData npc = null;
    // The loop does not stop at a match, so the last NPC of that type is used. With no match, npc
    // stays null and near.posX throws.
    for (int i = 0; i < Game.npcs.length; i++)
      if (Game.npcs[i] != null && Game.npcs[i].type == type)
        npc = Game.npcs[i];
    // An effectively final copy, so the lambda below can use it.
    GameData near = npc;
    // posX is fixed point with 7 fraction bits; >> 7 gives the pixel column.
    standAt(near.posX >> 7);
    waitFor("near the NPC", () -> Game.nearNpc == near && Game.npcInRange);
    // Each failed check presses select again until the panel's scene (state 16) is current.
    waitFor("the NPC menu", () -> canvas.current.state == 16 || press(SELECT));
    assertEquals((byte)5, panel("state"));
    return npc;
  }

  /** Chooses the NPC menu's entry with option code. */
  static void option(int code)
  {
    int index = 0;
    // A code that is not in the menu runs the index past the end of options.
    while (Game.nearNpc.options[index] != code)
      index++;
    for (int i = 0; i < index; i++)
      press(DOWN);
    press(SELECT);
  }
}
