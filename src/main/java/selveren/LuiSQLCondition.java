/*
 * Builds one SQL WHERE fragment for an application element from the filter text a user typed, and
 * leaves it in public fields for callers to read: condition, relation, relEQ, isNot and the raw
 * and converted operands. The constructor first fixes the column expression (colAlias), which may
 * be wrapped in the data type's conversion template. It then sorts the value into one of these
 * cases: null, literal text containing '#', a leading '!', a leading operator sign, or like,
 * between or equality. makeValue converts each operand and may switch colAlias to a display
 * conversion or wrap both sides in per-operator functions.
 */
package selveren;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDbInterface.LuiDbConn;

import CalroZo.LuiException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class LuiSQLCondition
{
    /**
     * Holds "not " while the condition is being built and is trimmed to "not" afterwards; it stays
     * "" when the value has no leading '!'.
     */
    public String  isNot  = "";
    public String  relation  = null;
    public String  relSign  = null;
    /**
     * Set true only for the default "=" case, when no operator sign matched and neither the like
     * sign nor the between sign occurs in the value.
     */
    public boolean relEQ = false;
    
    /**
     * Upper-cased DATA_TYPE property, defaulting to CHAR; it is the key into
     * dataConverter.LuiDataTypes for every lookup in this class.
     */
    private String DT;
    private String DF;
    private LuiAppElement el;
    public  String colValue  = null; // converted (from) column value for checking equality, not null
    public  String colValueRaw  = null;
    public  String colAlias = null;  // converted (to) column alias for checking equality
    public  String colValBetweenLeft;
    public  String colValBetweenRight;  
    public  String colValBetweenLeftRaw;
    public  String colValBetweenRightRaw;  
    public  String condition                  = "";
    
    private  LuiDbConn con;
    /**
     * Makes makeValue replace colAlias with the display conversion at most once, even though a
     * between condition calls makeValue twice.
     */
    private  boolean colAlias_converted = false;

    /**
     * Produces an empty condition in which relSign stays null and relEQ is false.
     */
    public LuiSQLCondition()
    {
        isNot = "";
        relation = "";
        colValue = "";
        colValueRaw = "";
        colAlias = "";
        colValBetweenLeft = "";
        colValBetweenRight = "";
        colValBetweenLeftRaw = "";
        colValBetweenRightRaw = "";
        condition = "";
        relEQ = false;
    }

    public LuiSQLCondition(LuiDbConn lc, LuiAppElement pEl, String ColVal)
      throws LuiException,SQLException
    {   
      // Starts as the element code in double quotes, so code AMOUNT becomes "AMOUNT", before any
      // conversion is applied.
      colAlias = "\"" + pEl.getCode() + "\"";
      colValue = ColVal;
      
      DT = LuiString.NVL(pEl.getProperty("DATA_TYPE"),"CHAR").toUpperCase();
      DF = pEl.getProperty("FORMAT");
      LuiDataType ldt = pEl.app.dataConverter.LuiDataTypes.get(DT);
      con = lc;
      el = pEl;
     
      // конверсия к элементу colAlias, если задана=================================================
      if(pEl.app.dataConverter.LuiDataTypes.containsKey(DT) && "Y".equals(pEl.app.dataConverter.LuiDataTypes.get(DT).tl_where_clause))
      {
         // The conversion template is evaluated as a computed property with v set to the quoted
         // column and f set to the format. colAlias is replaced only when the result is non-empty.
         String conv = pEl.app.dataConverter.getConvString(pEl.colinfo, lc, true);
           if(LuiString.is_not_null(conv) )  
           {  
              pEl.addProperty("v", colAlias);
              pEl.addProperty("f", DF);
              LuiAppProp p = pEl.addProperty("ConvertExpression", conv);
              conv = p.getComputedProperty();
           
              if(LuiString.is_not_null(conv))
                 colAlias = conv; 
           }
      }

      // IS NULL ==================================================================================
      if(colValue == null )
      {
         // A null value short-circuits to, for example, "AMOUNT" is null, with every operand field
         // empty.
         relation = "is null";
         colValue = "";
         colValueRaw = "";
         colValBetweenLeft = "";
         colValBetweenRight = "";
         colValBetweenLeftRaw = "";
         colValBetweenRightRaw = ""; 
         condition = colAlias + " is null";
         relEQ = false;
         return;
      }
      
      
      // Only values that do not start with '=' and that contain '#' are considered as flat literal
      // text.
      if(!LuiString.like(colValue,"=%")  //то есть плоский условный текст типа "a#b" или "(a#b)"
      && LuiString.like(colValue,"%#%")  //то есть плоский условный текст типа "a#b" или "(a#b)"
        )
      {
          // Counts the apostrophes before the first '#'. An even count means the '#' lies outside
          // a quoted part. For a#b the count is 0, giving "COL"='a#b'; for 'x#y' the count is 1,
          // so the value goes on to normal parsing.
          int reshotka  = colValue.indexOf("#");
          Integer apostrof_cnt = 0;
          for(int i=0; i < reshotka; i++)
          { if(colValue.charAt(i)=='\'')
              apostrof_cnt++;  
          }
          if(Math.floorMod(apostrof_cnt,2)==0) 
          {    
             // The typed text is compared as a quoted literal (a'b -> 'a''b'), never run as SQL.
             condition = colAlias + "='" + colValue.replace("'","''") + "'";
             return;
          }
       }
    
      // NOT EQ ===================================================================================
      if(colValue.matches("!.*") )
      {
         // For example "!>5" leaves isNot "not " and colValue ">5" for the operator search.
         isNot = "not ";
         colValue = colValue.substring(1);
      }
 
      // relation =================================================================================
      relation = null;

      // Defaults that the data type's like and between entries override. They are only searched
      // for inside the value, never as a prefix.
      String likeSign  = "%";
      String betweenSign  = "<>";
      String sign = null;
      // Scans the data type's operator entries for dbms_type any or the connection's vendor,
      // skipping empty signs. The first remaining entry whose sign is a prefix of the value wins,
      // so list order decides between overlapping signs such as > and >=. relation receives the
      // entry's operator_code, not the sign.
      for(int i=0; i<ldt.compOp.size(); i++)
      {
          if(ldt.compOp.get(i).Get_Element("dbms_type").equals("any") ||
              ldt.compOp.get(i).Get_Element("dbms_type").equals(con.getDBvendor()) )
          {
              sign = ldt.compOp.get(i).Get_Element("sign");
              if(LuiString.is_null(sign)) 
                  continue;
            
              if(ldt.compOp.get(i).Get_Element("operator_code").equals("like") )
                  likeSign = sign;
              else
              if(ldt.compOp.get(i).Get_Element("operator_code").equals("between") )
                  betweenSign = sign;
              else
              if(relation == null)
              {  
                int     l=sign.length();
                // Guards the substring below against a value shorter than the sign.
                if(colValue.length() >= l )  // value must be at least as long as the sign
                {
                    if(colValue.substring(0,l).equals(sign) )
                    {
                      relation = ldt.compOp.get(i).Get_Element("operator_code");
                      relSign = sign;
                    }                
                }
              }
          }    
      }
      
      // With no prefix sign, the like sign is tested before the between sign, so a value
      // containing both becomes a like.
      if(relation == null)
      {
        if(colValue.contains(likeSign) )
        {
           relation = " like " ;
        } 
        else
        if(colValue.contains(betweenSign) )
        {
           relation = " between " ;
        } 
        else 
        {
           relEQ = true;
           relation = "=";   // default
        }
      }
      else
      {
         relEQ = false;
         // Strips the matched sign: ">5" becomes "5", and ">" alone becomes "".
         if(colValue.length() > relSign.length())
            colValue = colValue.substring(relSign.length());
         else
           colValue = "";
      }

      
      // When the data type maps empty strings to NULL, an empty equality becomes " is null". Its
      // padding is removed by the trim before the condition is built.
      if( pEl.app.dataConverter.LuiDataTypes.get(DT).emptyStringFromLuiMode.equals("NULL") && relation.equals("=") && colValue.equals("") )
      {  relation = " is null";}
      
      // colAlias ==================================================================================
      if( !"".equals(colValue) )
      {
          if(relation.equals(" between ") )
          {
            // The split uses limit -1 and only the first two pieces. "1<>5" gives left "1" and
            // right "5", and colValue becomes "<left> and <right>". Index 1 always exists because
            // between is chosen only when the sign occurs in the value.
            colValBetweenLeftRaw = colValue.split(Pattern.quote(betweenSign), -1)[0];
            colValBetweenLeft    = makeValue(colValBetweenLeftRaw);

            colValBetweenRightRaw = colValue.split(Pattern.quote(betweenSign), -1)[1];
            colValBetweenRight    = makeValue(colValBetweenRightRaw);

            colValue = colValBetweenLeft+" and "+colValBetweenRight;
          }
          else
          {
            colValueRaw = colValue;
            colValue = makeValue(colValue);
          }
      }
      
      // condition=================================================================================
      relation = relation.trim();
      // Produces, for example, not "AMOUNT" <operator_code> <converted value>. An empty value
      // leaves a trailing space.
      condition = isNot + colAlias +  " " +  LuiString.NVL(relation) +  " " +  colValue ;
      isNot = isNot.trim();
      
      // Clears the operand fields that do not apply to the final relation, so callers can rely on
      // them being empty.
      if(relation.equals("is null") )  colValueRaw = "";
      if(!relation.equals("between") )
      {
         colValBetweenLeft     = "";
         colValBetweenRight    = "";
         colValBetweenLeftRaw  = "";
         colValBetweenRightRaw = ""; 
      }
      
    }

    //=============================================================================================
    private String makeValue(String V)
    throws LuiException,SQLException
    {
        // colAlias, visible =======================================================================
        if(" like ".equals(relation)) 
        {
            // For like, the column is compared in its converted display form and the pattern is
            // always a quoted literal with doubled apostrophes.
            if(!colAlias_converted)
            {

               colAlias = el.app.dataConverter.getToLuiConversion(el,con);
               colAlias_converted = true;
            }
            
            V = "'" + V.replace("'","''") + "'"; //`a'b -> `a''b
        }
        else
        {
            // The value is checked and then converted from the application form. Any exception
            // falls back to the same treatment as like: a quoted literal compared against the
            // display conversion of the column.
            try  
            {
               el.app.dataConverter.convAndCheck(V,el,con);
               V = el.app.dataConverter.getFromLuiConversion(V,el,con);
            }  
            catch(Exception ex) 
            { 
                if(!colAlias_converted)
                {
                   colAlias = el.app.dataConverter.getToLuiConversion(el,con);
                   colAlias_converted = true;
                }
               V = "'" + V.replace("'","''") + "'"; //`a'b -> `a''b
            }  
        }
    
        ArrayList<LuiCollection_2> ops = el.app.dataConverter.LuiDataTypes.get(DT).compOp;
    
        // Finds the first entry for this vendor whose operator_code equals the trimmed relation; "
        // like " matches like and the default matches "=". Its function templates are evaluated
        // through element properties that hold the current column and criteria, replacing colAlias
        // and the value.
        for(int i=0; i<ops.size(); i++)
        {  
            if((
               el.app.dataConverter.LuiDataTypes.get(DT).compOp.get(i).Get_Element("dbms_type").equals("any") 
               || el.app.dataConverter.LuiDataTypes.get(DT).compOp.get(i).Get_Element("dbms_type").equals(con.getDBvendor())
               ) 
             && ops.get(i).Get_Element("operator_code").equals(relation.trim()))
            {
                String func4col = ops.get(i).Get_Element("function4column");
                
                if(LuiString.is_not_null(func4col))  
                {
                    el.addProperty("QBEColumAlias",colAlias);
                    el.addProperty("QBEfunction4column",func4col);
                    colAlias = el.getProperty("QBEfunction4column");
                }
    
                String func4cri = ops.get(i).Get_Element("function4criteria");
                if(LuiString.is_not_null(func4cri)) 
                {
                    el.addProperty("QBEColumCriteria",V); 
                    el.addProperty("QBEfunction4criteria",func4cri);
                    V = el.getProperty("QBEfunction4criteria");
                }        
                
                break;
            }
        }

        return (V);
    }
}
