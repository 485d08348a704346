/*
 * Goes from the title menu by keys to the sound setting and the exit entry, then checks that the
 * MIDlet has left and that sound is off, both stored and in memory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameDriver
{
  @Test
  public void exitSavesTheSoundSettingAndEndsTheMidlet() throws Exception
  {
    toTitle();
    Game midlet = canvas.midlet;
    press(DOWN);
    press(DOWN);
    press(SELECT);
    press(DOWN);
    press(SOFT_RIGHT);
    press(DOWN);
    press(DOWN);
    press(DOWN);
    press(SELECT);
    // The emulator's current MIDlet changes only once this one has ended.
    waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    assertEquals(0, Game.readRecord(true, null, "settings")[0]);
    assertFalse(Game.soundEnabled);
  }
}
