// Stand-in for the phone's WMA (JSR 120) MessageConnection; no registry serves WMA. No behaviour:
// MicroEmulator has no sms:// connection, so Connector.open fails and the billing answers unpaid.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
  /**
   * WMA also declares receive, a message listener and segment counting.
   */
  Message newMessage(String type);

  void send(Message message) throws IOException;
}
