/*
 * Base of every game scene: paintState runs once per frame and shows a loading screen, a
 * text-message purchase dialog, or the subclass's paintScene. It also offers key polling over the
 * canvas's keyPressed and keyHeld bit masks. enter and beginSend switch state to the reserved
 * values -2 and -3 and park the state to return to in game.pendingState. Both modes start a worker
 * thread on this object whose run branches on that same state: loading calls onEvent and waits for
 * the painted progress to reach 100, while the dialog sends one message. The paint thread and
 * worker communicate only through plain fields such as sending, sendSucceeded and Game.loadStep.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public abstract class Scene
  implements Runnable
{
  GameCanvas game = null;
  /**
   * -2 selects the loading screen and -3 the message dialog in paintState; any other value goes to
   * paintScene.
   */
  public byte state;
  /**
   * Dialog step: 0 prompt, 1 sent but more are needed, 2 final result, 3 waiting for the worker.
   */
  private byte subState = 0;
  private Thread worker = null;
  /**
   * run sets this true only after the send attempt returns, so subState 3 reads sendSucceeded only
   * once it is final.
   */
  private boolean sending = false;
  private boolean sendSucceeded = false;
  public static String phoneNumber = null;
  /**
   * Payload of the next message, copied from defaultText by beginSend.
   */
  private static String pendingText = null;
  public static String defaultText = null;

  public Scene(GameCanvas gameCanvas)
  {
    this.game = gameCanvas;
  }

  /**
   * Starts the loading screen. paintState launches the loader on the next frame, and nextState is
   * applied through setState once loading finishes and confirm is pressed.
   */
  public final void enter(byte nextState)
  {
    this.state = -2;
    Game.loadStep = 0;
    this.game.pendingState = nextState;
    Game.loadTarget = 0;
    Game.loadProgress = 0;
  }

  public abstract void onEvent(byte event);

  public abstract void onEnter();

  /**
   * Indexes 4 and up are never reported as done, whatever their counts.
   */
  public final boolean isDone(byte index)
  {
    return (index < 4) && (this.game.smsSent[index] >= this.game.smsRequired[index]);
  }

  public abstract void onLeave(byte event);

  /**
   * A fresh press clears only that key's bit. A held key is reported without clearing anything, so
   * it stays true on every frame it is held. The first match in array order wins.
   */
  public final boolean pollAnyKey(byte[] keys)
  {
    for (int i = 0; i < keys.length; i++)
      if ((this.game.keyPressed >>> keys[i] & 1) == 1)
      {
        this.game.keyPressed &= ~(1 << keys[i]);
        return true;
      }
      else if ((this.game.keyHeld >>> keys[i] & 1) == 1)
      {
        return true;
      }
    return false;
  }

  public final boolean pollKey(byte key)
  {
    if ((this.game.keyPressed >>> key & 1) == 1)
    {
      this.game.keyPressed &= ~(1 << key);
      return true;
    }
    if ((this.game.keyHeld >>> key & 1) == 1)
    {
      return true;
    }
    return false;
  }

  /**
   * Reads only fresh presses. A match clears the whole pressed mask, so any later check in the
   * same frame, such as cancel after confirm, sees no press.
   */
  public final boolean pollAndClearKeys(byte[] keys)
  {
    if (this.game.keyPressed == 0)
    {
      return false;
    }
    for (int i = 0; i < keys.length; i++)
    {
      if ((this.game.keyPressed >>> keys[i] & 1) == 1)
      {
        this.game.keyPressed &= ~(1 << keys[i]);
        this.game.keyPressed = 0;
        return true;
      }
    }
    return false;
  }

  public final boolean pollKeyAndClear(byte key)
  {
    if ((this.game.keyPressed >>> key & 1) == 1)
    {
      this.game.keyPressed &= ~(1 << key);
      this.game.keyPressed = 0;
      return true;
    }
    return false;
  }

  public abstract void paintScene(Graphics graphics);

  public final void paintState(Graphics graphics)
  {
    switch (this.state)
    {
    case -3:
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 220);
      graphics.setColor(16777215);
      // With a fontHeight of 12, the rows step by 14 and the four status lines sit at y 150, 164,
      // 178 and 192, while the description starts at y 130.
      int textY = 220 - (GameCanvas.fontHeight + 2) * 5 - 20;
      switch (this.subState)
      {
      case 0:
        graphics.drawString("需发送短信" + this.game.smsRequired[this.game.smsIndex] + "条", 88, 220 - (GameCanvas.fontHeight + 2) * 5, 17);
        graphics.drawString("（" + this.game.smsPrice + "元/条,不含通信费）", 88, 220 - (GameCanvas.fontHeight + 2 << 2), 17);
        graphics.drawString("已成功发送条数：" + this.game.smsSent[this.game.smsIndex], 88, 220 - (GameCanvas.fontHeight + 2) * 3, 17);
        if (GameCanvas.showHotline)
          graphics.drawString("客服电话:4000000000", 88, 220 - (GameCanvas.fontHeight + 2 << 1), 17);
        this.game.drawLines(graphics, this.game.textLines, 10, textY, GameCanvas.fontHeight);
        GameImage.setClip(graphics, 0, 0, 176, 220);
        graphics.drawString("发送", 2, 218, 36);
        graphics.drawString("取消", 174, 218, 40);
        // subState 3 is set before the worker starts, so the next frame already shows the waiting
        // text.
        if (pollKeyAndClear((byte)17))
        {
          this.subState = 3;
          clearKeys();
          this.sending = false;
          this.sendSucceeded = false;
          this.worker = new Thread(this);
          this.worker.start();
        }
        else if (pollKeyAndClear((byte)18))
        {
          clearKeys();
          this.sending = true;
          this.sendSucceeded = false;
          // Cancel leaves through startSend with finished false, passing the state saved before
          // the dialog.
          startSend(this.game.pendingState, this.game.smsIndex, false);
        }
        break;
      case 1:
        graphics.drawString("发送成功", 88, 50, 17);
        graphics.drawString("继续发送", 2, 218, 36);
        if (pollKeyAndClear((byte)17))
        {
          this.subState = 0;
          clearKeys();
        }
        break;
      case 2:
        if (this.sendSucceeded)
        {
          graphics.drawString("发送成功", 88, 50, 17);
          graphics.drawString("按继续保存进度", 88, 70, 17);
          graphics.drawString("继续", 174, 218, 40);
          if (pollKeyAndClear((byte)18))
          {
            clearKeys();
            startSend(this.game.pendingState, this.game.smsIndex, true);
          }
        }
        else
        {
          graphics.drawString("发送失败", 88, 50, 17);
          graphics.drawString("重新发送", 2, 218, 36);
          graphics.drawString("取消", 174, 218, 40);
          if (pollKeyAndClear((byte)17))
          {
            clearKeys();
            this.subState = 0;
          }
          else if (pollKeyAndClear((byte)18))
          {
            clearKeys();
            startSend(this.game.pendingState, this.game.smsIndex, false);
          }
        }
        break;
      case 3:
        graphics.drawString("发送中...", 88, 50, 17);
        // Nothing is decided until run has set sending, so the result fields are final.
        if (this.sending)
          if (this.sendSucceeded)
          {
            // Each success adds one to this item's count and saves progress. The dialog returns to
            // step 1 until the required count is reached.
            this.game.smsSent[this.game.smsIndex] += 1;
            if (this.game.smsSent[this.game.smsIndex] < this.game.smsRequired[this.game.smsIndex])
            {
              this.subState = 1;
            }
            else
            {
              this.sendSucceeded = true;
              this.subState = 2;
              byte index = this.game.smsIndex;
              // Items 4 and up have their count reset once complete, which keeps them available
              // for another purchase.
              if (index >= 4)
                this.game.smsSent[this.game.smsIndex] = 0;
            }
            this.game.saveProgress();
          }
          else
          {
            this.subState = 2;
            this.sendSucceeded = false;
          }
        // Keys pressed while this step is shown are discarded on every frame.
        clearKeys();
      }
      break;
    case -2:
      switch (Game.loadStep)
      {
      case 0:
        if ((this.game.musicIndex != -2) && (Game.music != null)) Game.music.play(true);

        // start the loader thread once, then draw the progress below
        this.worker = new Thread(this);
        // The loader starts only once, because loadStep moves to 1 and this case falls through
        // into the drawing below.
        this.worker.start();
        Game.loadStep = 1;
      case 1:
      case 2:
        // loadTarget stays 0 until onEvent has returned on the worker, so the shown percentage
        // holds at 0 during loading. It then climbs 5 per frame, taking 20 frames to reach 100.
        Game.loadProgress += 5;
        if (Game.loadProgress > Game.loadTarget) Game.loadProgress = Game.loadTarget;

        this.game.drawBackground(graphics);
        graphics.setColor(16776960);
        graphics.setColor(16777215);
        graphics.drawString("加载中...", 88, 90, 17);
        graphics.drawString(Game.loadProgress + "%", 30, 190, 17);
        if (Game.loadStep == 2) {
          // (frameCount >> 1) % 2 shows the prompt for two frames, then hides it for two.
          if ((Game.frameCount >> 1) % 2 == 0) Game.drawOutlinedText(graphics, Game.getText(10), 88, 219, 33, 16777215, 16711680);

          if (pollAndClearKeys(GameCanvas.confirmKeys))
            setState(this.game.pendingState);
        }
        break;
      }
      break;
    default:
      paintScene(graphics);
    }
  }

  public final void clearKeys()
  {
    this.game.keyHeld = this.game.keyPressed = 0;
  }

  /**
   * Does nothing in this class. The dialog calls it with finished false on cancel and true after
   * the last required send.
   */
  public void startSend(byte returnState, byte index, boolean finished)
  {
  }

  public void run()
  {
    switch (this.state)
    {
    case -3:
      // Clearing sending first keeps subState 3 waiting until the new result is stored.
      this.sending = false;
      this.sendSucceeded = sendSms(pendingText);
      this.sending = true;
      break;
    case -2:
      // frameDelay is 10 while loading and 80 afterwards.
      this.game.frameDelay = 10;
      onEvent(this.game.pendingState);
      Game.loadTarget = 100;
      // wait needs this object's monitor; the loop rechecks the painted progress every 10 ms until
      // the paint thread reaches 100.
      synchronized (this)
      {
        try
        {
          while (Game.loadProgress < 100)
            wait(10L);
        }
        catch (InterruptedException ignored)
        {
        }
      }
      this.game.frameDelay = 80;
      this.worker = null;
      // Step 2 makes the loading screen show the confirm prompt and accept a confirm press.
      Game.loadStep = 2;
    }
  }

  /**
   * Returns true once the message is sent; IOException or SecurityException give false. If close
   * throws, the return in finally replaces any earlier result with false.
   */
  private static boolean sendSms(String text)
  {
    MessageConnection connection = null;
    try
    {
      String address = "sms://" + phoneNumber;
      System.out.println(text);
      System.out.println(address);
      connection = (MessageConnection)Connector.open(address);
      TextMessage message = (TextMessage)connection.newMessage("text");
      message.setAddress(address);
      message.setPayloadText(text);
      connection.send(message);
      return true;
    }
    catch (IOException e)
    {
      return false;
    }
    catch (SecurityException e)
    {
      return false;
    }
    finally
    {
      if (connection != null)
        try
        {
          connection.close();
        }
        catch (Exception e)
        {
          System.out.println("smsconn.close() error!!!");
          return false;
        }
    }
  }

  /**
   * Both arguments are ignored; the canvas is asked to change to this same scene with (1, 0).
   */
  protected void changeScreen(byte screen, byte mode)
  {
    this.game.changeScene(this, (byte)1, (byte)0);
  }

  public abstract void setState(byte newState);

  /**
   * Refuses items that are already complete. Otherwise it prepares the description lines, saves
   * the current state in game.pendingState (the same field the loading screen uses) and opens the
   * dialog at its prompt.
   */
  public final boolean beginSend(byte index)
  {
    if ((index < 4) && (this.game.smsSent[index] >= this.game.smsRequired[index]))
    {
      return false;
    }
    pendingText = defaultText;
    this.game.textScroll = 0;
    this.game.textLines = Game.wrapText(this.game.smsDescriptions[index], 132, this.game.font, true);
    this.game.pendingState = this.state;
    this.state = -3;
    this.subState = 0;
    this.game.smsIndex = index;
    return true;
  }
}
