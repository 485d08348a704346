/*
 * Drives the right soft key's menus in a running game by pressing keys, and checks the results in
 * Player.gold, canvas states and the SMS counters. The setup starts a game and goes to map 53 only
 * while canvas is null. Before every test it refuses sends, clears canvas.smsSent and waits for
 * play, state 1. The states seen here are 14 for the shop, -3 for the payment screen, 0 for the
 * pause menu and 2 for the help page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

/**
 * The right soft key's menus in play: the pause menu, the SMS shop and its payment screen, and
 * the revive offer. The billing answers unpaid unless a test lets the sms:// connection through.
 */
public class PaymentTest extends GameDriver
{
  @Before
  public void inTown() throws Exception
  {
    if (canvas == null)
    {
      newGame();
      goTo(53, 0);
    }
    // Each test starts refused and with nothing sent, so a test that sets accept to true or fills
    // smsSent cannot carry that into the next test.
    org.microemu.cldc.sms.Connection.accept = false;
    java.util.Arrays.fill(canvas.smsSent, 0);
    waitFor("play", () -> canvas.current == canvas.gameScene && canvas.current.state == 1);
  }

  /** Opens the shop with the right soft key and picks entry. */
  private static void shop(int entry)
  {
    press(SOFT_RIGHT);
    assertEquals(14, canvas.current.state);
    for (int i = 0; i < entry; i++)
      press(DOWN);
    press(SELECT);
  }

  /** Sends on the payment screen and waits for the answer. */
  private static void send() throws Exception
  {
    assertEquals(-3, canvas.current.state);
    press(SOFT_LEFT);
    // SOFT_LEFT sends. paymentStep reads the scene's private subState byte by reflection, and a
    // value of 2 marks that an answer came.
    waitFor("the answer", () -> paymentStep() == 2);
  }

  private static int paymentStep() throws Exception
  {
    java.lang.reflect.Field field = Scene.class.getDeclaredField("subState");
    field.setAccessible(true);
    return field.getByte(canvas.gameScene);
  }

  @Test
  public void aRefusedSendGrantsNothing() throws Exception
  {
    int gold = Player.gold;
    // With a refused send on entry 5, gold stays the same; SOFT_RIGHT steps back to the shop (14)
    // and then to play (1).
    shop(5);
    send();
    press(SOFT_RIGHT);
    assertEquals("back to the shop", 14, canvas.current.state);
    assertEquals(gold, Player.gold);
    press(SOFT_RIGHT);
    assertEquals(1, canvas.current.state);
  }

  @Test
  public void aSendThatGoesThroughPaysTheReward() throws Exception
  {
    org.microemu.cldc.sms.Connection.accept = true;
    int gold = Player.gold;
    int sent = org.microemu.cldc.sms.Connection.sent;
    shop(5);
    send();
    // Entry 5 sends smsRequired[8] messages, so the connection's counter grows by exactly that
    // many, and it pays 3000 gold.
    assertEquals(sent + canvas.smsRequired[8], org.microemu.cldc.sms.Connection.sent);
    press(SOFT_RIGHT);
    assertEquals(gold + 3000, Player.gold);
    press(SOFT_RIGHT);
  }

  @Test
  public void quadrupleExpIsOfferedAfterDoubleAndNotAskedAgain() throws Exception
  {
    // With index 1 fully sent, entry 0 offers index 3 instead; once index 3 is marked paid as
    // well, select goes straight back to the shop.
    canvas.smsSent[1] = canvas.smsRequired[1];
    shop(0);
    assertEquals(3, canvas.smsIndex);
    press(SOFT_RIGHT);
    canvas.smsSent[3] = canvas.smsRequired[3];
    press(SELECT);
    assertEquals("nothing more to pay", 14, canvas.current.state);
    press(SOFT_RIGHT);
  }

  @Test
  public void thePauseMenuSwitchesSoundAndShowsHelp() throws Exception
  {
    // Entry 7 opens the pause menu. Its second entry flips the sound on each select, because the
    // cursor stays put, and its third entry opens help.
    shop(7);
    assertEquals(0, canvas.current.state);
    boolean sound = Game.soundEnabled;
    press(DOWN);
    press(SELECT);
    assertEquals(!sound, Game.soundEnabled);
    press(SELECT);
    assertEquals(sound, Game.soundEnabled);
    press(DOWN);
    press(SELECT);
    assertEquals("the help page", 2, canvas.current.state);
    press(SOFT_RIGHT);
    assertEquals(0, canvas.current.state);
    press(SOFT_RIGHT);
  }

  @Test
  public void withoutPotionRefusingTheReviveSendsTheHeroToTown() throws Exception
  {
    // Removing up to 99 of item 169 leaves none of it in the bag, so death brings the revive offer
    // (smsIndex 10). Refusing returns the hero to map 53 with 100 gold taken (1000 to 900) and hp
    // full. With one 169 in the bag, the next death is revived and that item is used up.
    Game.items.bagGrid.removeItem(169, 99);
    Player.gold = 1000;
    Game.player.hp = 0;
    waitFor("the revive offer", () -> canvas.current.state == -3);
    assertEquals(10, canvas.smsIndex);
    press(SOFT_RIGHT);
    play();
    assertEquals(53, Game.mapId);
    assertEquals(900, Player.gold);
    assertEquals(Game.player.maxHp, Game.player.hp);
    Game.items.bagGrid.addItem(new Item(169));
    Game.player.hp = 0;
    waitFor("the potion revives", () -> Game.player.hp == Game.player.maxHp);
    assertEquals(0, Game.items.bagGrid.countItem(169));
  }
}
