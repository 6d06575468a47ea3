package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender
{
  /**
   * Sends from a new thread so the caller never waits on the connection. The reporter runs on that
   * thread: onSmsSent on success, onSmsFailed on any exception.
   */
  public static final void sendSms(final SmsStatusReporter statusReporter, final String msg, final String phoneNumber)
  {
    Thread t = new Thread()
    {
      private final String address;
      private final String text;
      private final SmsStatusReporter reporter;

      { this.address = phoneNumber;
        this.text = msg;
        this.reporter = statusReporter;
      }

      public final void run()
      {
        MessageConnection conn = null;
        try
        {
          conn = (MessageConnection)Connector.open(new StringBuffer().append("sms://").append(this.address).toString());
          TextMessage m = (TextMessage)conn.newMessage("text");

          m.setPayloadText(this.text);
          conn.send(m);
          conn.close();
          this.reporter.onSmsSent();
        } catch (Exception e) {
          try { if (conn != null) conn.close(); } catch (Exception x) { }
          this.reporter.onSmsFailed();
        }
      }
    };
    t.start();
  }
}
