/*
 * Carries a coded message with a severity as a checked exception, usually raised by
 * LuiMsgWriter.write after a message lookup. The text callers get from getMessage and
 * getLocalizedMessage always comes from toString. toString checks the application's DEBUG_MODE
 * property: with "Y" it adds severity, code and caller location, and otherwise it gives only the
 * message text and any help text. The application reference is used only for that property and to
 * localize the advice label.
 */
package CalroZo;

import LuiCollection.LuiString;

import selveren.LuiApplication;

/**
 * Класс для обспечения таскания исключений
 *
 */
public class LuiException extends java.lang.Exception
{   public String message_code;
    public String message_text;
    public Integer message_index;
    public String severity;
    public String calling;
    public String message_helptext;
    /**
     * Read only when formatting; if it is null, the caught failure in toString yields the bare
     * message text.
     */
    LuiApplication app;
    
    
    /**
     * pMsgIndex locates the message in the writer's msgArray, and pCalling is the thread, class,
     * method and line text that LuiMsgWriter.write builds.
     */
    public LuiException(String pCode,String pText,String pHelpText,String pSeverety,Integer pMsgIndex, String pCalling, LuiApplication pApp)
    {   this.message_code=pCode;
        this.message_text=pText;
        this.severity=pSeverety;
        this.calling=pCalling;
        this.message_helptext=pHelpText;
        this.message_index=pMsgIndex;
        this.app=pApp;
    }
    
    @Override
    public String toString()
    {  try {
            // With no application set, or if reading a property fails, the catch returns the
            // message text alone.
            if ("Y".equals(this.app.getProperty("DEBUG_MODE")))
            {  if (LuiString.is_not_null(this.message_helptext))
                    return "("+this.severity+")"+this.message_code+":"+this.message_text+"\n"+app.NLS.NLS("RUS:Совет: ;ENG:Advise: ;")+this.message_helptext+"\n("+this.calling+")";
                else
                    return "("+this.severity+")"+this.message_code+":"+this.message_text+"\n("+this.calling+")";
            }
            else
            {  if (LuiString.is_not_null(this.message_helptext))
                    return this.message_text+"\n"+app.NLS.NLS("RUS:Совет: ;ENG:Advise: ;")+this.message_helptext;
                else
                    return this.message_text;
            }
        } catch (Exception ex) 
        { return this.message_text;
        }
    }


    /**
     *  Функция для получения текста сообщения исключительной ситуации
     * @return сообщение об исключительной ситуации
     */
    
    @Override
    public String getMessage()
    { return toString();
    }
    
    /**
     * Goes through getMessage to toString, so the localized and plain messages are identical.
     */
    @Override
    public String getLocalizedMessage()
    { return getMessage();
    }
    
    public String getCode()
    {  return this.message_code;
    } 
    
    /**
     * When thrown by LuiMsgWriter.write, this is msgArray.size()-1 at throw time, which is the
     * position of the last stored message.
     */
    public Integer getIndex()
    {  return this.message_index;
    }

    /**
     * Получить сокращенный текст исключительной ситуации
     * @return сокращенный текст исключительной ситуации
     */

    public String getShortMessage()
    {  return this.message_code+":"+this.message_text;
    }

}
