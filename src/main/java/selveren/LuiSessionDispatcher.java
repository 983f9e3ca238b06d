/*
 * Runs a daemon thread that, until the server reports shutdown, checks every registered seance
 * about every 6 seconds. On a LuiException it reports the error, flushes commands and stops that
 * seance. SQL errors are ignored.
 */
package selveren;

import CalroZo.LuiException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Set;

public class LuiSessionDispatcher extends Thread
{
   private final Set<LuiSeance> Seances;
   private final LuiSrv mSrv;

   public LuiSessionDispatcher (Set<LuiSeance> pSeances, LuiSrv pSrv) {
      Seances = pSeances;
      mSrv = pSrv;

      setDaemon(true);
      setName("LUI Seances Dispatcher");
   }

   @Override
   public void run ()
   {
      while (!mSrv.isShutdown()) {
         try {
            // An interrupt only cuts the pause short; the loop then re-tests isShutdown.
            Thread.sleep(6000);
         } catch (InterruptedException e) {
         }

         final ArrayList<LuiSeance> aSeances;
         // Copies the set under its lock, so the slow checks run without blocking code that adds
         // or removes seances.
         synchronized(Seances) {
           aSeances = new ArrayList<LuiSeance>(Seances);
         }   
         aSeances.stream().forEach((s) -> {
            try {
               s.checkLuiSession("SessionDispatcher");
            } catch (SQLException e) {
            } catch (LuiException e) {
               s.LuiExceptionHandle(e);
               try {
                  s.getApplication().commandWriter.flush();
               } catch (LuiException f) {
               }
               s.stop();
            }
         });
         aSeances.clear();
      }
   }
}
