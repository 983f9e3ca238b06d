/*
 * Holds one resolved message as LuiMsgWriter.write builds it: code, localized text and help,
 * severity letter and caller location.
 */
package CalroZo;

/**
 * Класс, предназначенный для сохранения суммы всех параметров сообщения (класс-структура)
 *
 */
public class LuiMsg
{   public String code;
    public String messageText;
    public String helpText;
    public String severity;
    public String calling;

    public LuiMsg(String pCode,String pText,String pHelpText,String pSeverety, String pCalling)
    {   code=pCode;
        messageText=pText;
        helpText=pHelpText;
        severity=pSeverety;
        calling=pCalling;
    }
    
    /**
     * Gives the form (severity)code:text (calling), which msgs2commands sends as the Notes
     * parameter.
     */
    @Override
    public String toString()
    { return "("+severity+")"+code+":"+messageText+" ("+calling+")";
    }
}
