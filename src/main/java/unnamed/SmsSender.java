/*
 * Sends a text message through the wireless messaging API on a new thread, then reports success or
 * failure to the given reporter from that thread.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender
{
  public static final void sendSms(final SmsStatusReporter statusReporter, final String msg, final String phoneNumber)
  {
    Thread t = new Thread()
    {
      public final void run()
      {
        MessageConnection conn = null;
        try
        {
          conn = (MessageConnection)Connector.open("sms://" + phoneNumber);
          TextMessage m = (TextMessage)conn.newMessage("text");

          m.setPayloadText(msg);
          conn.send(m);
          conn.close();
          // Reached only after both send and close succeed. An exception from either, including a
          // close after a successful send, reports failure instead.
          statusReporter.onSmsSent();
        } catch (Exception e) {
          try { if (conn != null) conn.close(); } catch (Exception x) { }
          statusReporter.onSmsFailed();
        }
      }
    };
    t.start();
  }
}
