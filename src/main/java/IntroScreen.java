/*
 * Runs the start-up logo sequence, a sound prompt and several full-screen message states on a 176
 * by 220 screen, then hands control to the main scene. The Scene base calls onEvent from its
 * loader thread, setState once loading is confirmed and paintScene once per frame. All timing is
 * counted in painted frames through the shared static Game.timer, Game.delay and Game.logoIndex.
 * State 8 scrolls wrapped text upward and leaves for the main scene once the text has passed out
 * of view.
 */
import javax.microedition.lcdui.Graphics;

public final class IntroScreen extends Scene
{
  private String[] lines = null;

  public IntroScreen(GameCanvas gameCanvas)
  {
    super(gameCanvas);
    // Loads logo_0.png up to logo_(logoCount-1).png; paintScene skips drawing any slot that is
    // null.
    this.game.logos = new GameImage[Game.logoCount];
    for (int i = 0; i < Game.logoCount; i++)
      this.game.logos[i] = Game.loadImage("logo_" + i + ".png");
    // The logo index and timer are static, so they are reset here to restart the sequence from the
    // first logo.
    this.state = 0;
    Game.logoIndex = 0;
    Game.timer = 0;
  }

  public final void onEvent(byte event)
  {
    switch (event)
    {
    case 0:
      break;
    // Event 1 loads the game's resources on the worker thread that Scene.run starts during the
    // loading screen.
    case 1:
      this.game.loadResources();
      break;
    case 3:
      break;
    case 4:
      break;
    case 8:
      // 190 is the bottom edge of the clip used in state 8 (top 30 plus height 160), so the text
      // starts just below the visible area and scrolls in.
      Game.timer = 190;
      this.lines = Game.wrapText(Game.getText(16), 132, this.game.font, true);
    }
  }

  public final void onEnter()
  {
  }

  public final void onLeave(byte event)
  {
    // The logos are released whichever event is left.
    this.game.logos = null;
    switch (event)
    {
    case 0:
      break;
    case 1:
      break;
    case 3:
      break;
    case 4:
      break;
    case 8:
      this.lines = null;
    }
  }

  public final void setState(byte newState)
  {
    // Clearing the wrapped lines and the key masks keeps text and input from the previous state
    // out of the new one.
    this.game.textLines = null;
    this.state = newState;
    clearKeys();
    switch (newState)
    {
    case 0:
      break;
    case 1:
      break;
    case 3:
    case 4:
    case 5:
      // States 3, 4 and 5 first show a plain screen for three painted frames, counted down in
      // paintScene, before they read any key.
      Game.delay = 3;
    }
  }

  public final void paintScene(Graphics graphics)
  {
    switch (this.state)
    {
    case 0:
      // a key press or the timer moves on to the next logo
      if ((this.game.keyPressed != 0) || (++Game.timer >= Game.logoFrames))
      {
        clearKeys();
        Game.timer = 0;
        Game.logoIndex += 1;
        // After the last logo the images are dropped and a collection is requested before
        // switching; changeScreen ignores its arguments and re-enters this scene with (1, 0).
        if (Game.logoIndex >= Game.logoCount)
        {
          this.game.logos = null;
          System.gc();
          changeScreen((byte)1, (byte)0);
          Game.logoIndex = 0;
          break;
        }
      }
      if (this.game.logos[Game.logoIndex] == null) break;
      GameCanvas.fillScreen(graphics, 16777215, null);
      // Anchor 3 is HCENTER plus VCENTER, so the logo is centred on the point (88, 110).
      this.game.logos[Game.logoIndex].draw(graphics, 88, 110, 3);
      break;
    case 1:
      GameImage.setClip(graphics, 0, 0, 176, 220);
      this.game.drawBackground(graphics);
      graphics.setColor(16777215);
      graphics.drawString(Game.getText(11), 88, 55, 17);
      this.game.softKeyImages[0].draw(graphics, 7, 218, 36);
      this.game.softKeyImages[1].draw(graphics, 170, 218, 40);
      // Both answers go to the main scene; only Game.soundEnabled differs. pollAndClearKeys reacts
      // only to fresh presses, so a key held over from the logos does not answer.
      if (pollAndClearKeys(GameCanvas.confirmKeys))
      {
        Game.soundEnabled = true;
        this.game.changeScene(this.game.mainScene, (byte)1, (byte)1);
      }
      else if (pollAndClearKeys(GameCanvas.cancelKeys))
      {
        Game.soundEnabled = false;
        this.game.changeScene(this.game.mainScene, (byte)1, (byte)1);
      }
      break;
    case 3:
      if (Game.delay > 0)
      {
        Game.delay -= 1;
        GameCanvas.fillScreen(graphics, 0, null);
        this.game.logos[0].draw(graphics, 88, 10, 17);
      }
      else
      {
        graphics.setColor(16711680);
        graphics.drawString(Game.getText(10), 88, 190, 17);
        if (pollAndClearKeys(GameCanvas.confirmKeys))
        {
          this.game.changeScene(this.game.mainScene, (byte)1, (byte)3);
          // The slot is set after changeScene is called, on the main scene object.
          this.game.mainScene.slot = 1;
        }
      }
      break;
    case 4:
      if (Game.delay > 0)
      {
        Game.delay -= 1;
        GameCanvas.fillScreen(graphics, 0, null);
        GameImage.setClip(graphics, 0, 0, 176, 220);
        graphics.drawString("你输了", 88, 10, 17);
      }
      else
      {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        GameImage.setClip(graphics, 0, 0, 176, 220);
        graphics.drawString("你输了", 88, 10, 17);
        Game.saveData(true, null, "save");
        this.game.softKeyImages[0].draw(graphics, 7, 218, 36);
        GameImage.setClip(graphics, 0, 0, 176, 220);
        graphics.drawString("你输了", 88, 10, 17);
        Game.drawOutlinedText(graphics, Game.getText(10), 88, 180, 17, 16777215, 144872);
        // pollAnyKey is also true for a held key, so holding confirm or cancel leaves this screen.
        if (pollAnyKey(GameCanvas.confirmKeys))
        {
          this.game.changeScene(this.game.mainScene, (byte)1, (byte)4);
          this.game.mainScene.slot = 1;
        }
        else if (pollAnyKey(GameCanvas.cancelKeys))
        {
          this.game.changeScene(this.game.mainScene, (byte)1, (byte)4);
          this.game.mainScene.slot = 1;
        }
      }
      break;
    case 8:
      // scrolling text; Game.timer holds the y of the first line
      int lineHeight = GameCanvas.fontHeight + 2;
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 220);
      graphics.setClip(0, 30, 176, 160);
      graphics.setColor(16776960);
      // The first line index is floor(-timer / lineHeight), never below 0. With a lineHeight of 14
      // and a timer of -30, line is 2 and y is -30 + 28 = -2, so lines above the clip are skipped.
      int line = -Game.timer;
      line /= lineHeight;
      if (line < 0)
        line = 0;
      int y = Game.timer + line * lineHeight;
      while ((line < this.lines.length) && (y < 190))
      {
        // The green level peaks near y = 110 and fades toward the edges, capped at 255: y 110
        // gives 360, capped to 255; y 0 gives 30; y 190 gives 120.
        int shade = 110 - Math.abs(Math.abs(y) - 110);
        shade *= 3;
        shade += 30;
        graphics.setColor(0, shade > 255 ? 255 : shade, 0);
        graphics.drawString(this.lines[line], 22, y, 20);
        y += lineHeight;
        line++;
      }
      Game.timer -= 1;
      // Each frame moves the text up 1 pixel; a pressed or held confirm moves it 4 more.
      if (pollAnyKey(GameCanvas.confirmKeys))
      {
        Game.timer -= 4;
      }
      else if (pollAndClearKeys(GameCanvas.cancelKeys))
      {
        clearKeys();
        this.game.changeScene(this.game.mainScene, (byte)1, (byte)8);
      }
      // Ends when the last line has passed above the clip top at 30. With 10 lines of height 14
      // that is when the timer reaches -110.
      if (Game.timer <= 30 - this.lines.length * lineHeight)
      {
        clearKeys();
        this.game.changeScene(this.game.mainScene, (byte)1, (byte)8);
      }
      break;
    }
  }
}
