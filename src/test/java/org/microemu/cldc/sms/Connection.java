package org.microemu.cldc.sms;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Test-only sms:// connection for MicroEmulator's Connector: it refuses, as the emulator does
 * without it, until a test sets accept; then it takes the messages and counts them.
 */
public class Connection implements ConnectionImplementation, MessageConnection, TextMessage
{
  /**
   * Static and shared by all tests, so a test that sets it must reset it.
   */
  public static boolean accept;
  public static int sent;

  public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
  {
    if (!accept)
      throw new ConnectionNotFoundException(name);
    // The one object serves as connection and message alike.
    return this;
  }

  public Message newMessage(String type)
  {
    return this;
  }

  public void send(Message message)
  {
    // The address and text are dropped; only the count is kept.
    sent++;
  }

  public void setAddress(String address)
  {
  }

  public void setPayloadText(String text)
  {
  }

  public void close()
  {
  }
}
