// Stand-in for the phone's WMA (JSR 120) Message; no registry serves WMA. No behaviour.
package javax.wireless.messaging;

public interface Message
{
  /**
   * Only setAddress; the WMA Message also has getAddress and getTimestamp.
   */
  void setAddress(String address);
}
