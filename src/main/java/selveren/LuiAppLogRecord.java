/*
 * Value holder for one message: a sequence number, type, title, text and help, stamped with its
 * creation time.
 */
package selveren;

//************************************************************************************
public class LuiAppLogRecord {
  public Integer seq;
  public long messageTimestamp;
  public String messageType;
  public String messageTitle;
  public String messageText;
  public String messageHelp;

//----------------------------------------------------------------------------------------------------------------------------------------------  
  public LuiAppLogRecord(Integer pSeq, String pMessageType, String pMessageTitle, String pMessageText, String pMessageHelp) {
    seq              = pSeq;
    // The timestamp is taken in epoch milliseconds at construction and is never supplied by the
    // caller.
    messageTimestamp = System.currentTimeMillis();
    messageType      = pMessageType;
    messageTitle     = pMessageTitle;
    messageText      = pMessageText;
    messageHelp      = pMessageHelp;
  }
}
