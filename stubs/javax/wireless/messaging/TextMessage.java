// Stand-in for the phone's WMA (JSR 120) TextMessage; no registry serves WMA. No behaviour.
package javax.wireless.messaging;

public interface TextMessage extends Message
{
  /**
   * Lacks getPayloadText, which the WMA TextMessage declares.
   */
  void setPayloadText(String text);
}
