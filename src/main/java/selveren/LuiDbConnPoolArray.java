/*
 * Keeps the connection pools created in the process, reusing a matching autocommit pool and
 * counting its users, and shuts down or disconnects all pools on request.
 */
package selveren;

import LuiDb.LuiDbConnectPool;

import LuiDbInterface.LuiDbConnPool;

import java.sql.SQLException;
import java.util.ArrayList;

// Массив пулов соединений
class LuiDbConnPoolArray{
 final ArrayList<LuiDbConnPool> ConnPoolArray = new ArrayList<LuiDbConnPool>();

 public LuiDbConnPoolArray(){
 }

 public synchronized void addPool(LuiDbConnectPool pPool){
     ConnPoolArray.add(pPool);
 }

 public synchronized void setShutdown(){
     ConnPoolArray.forEach((p) -> {
         p.setShutdown();
     });
 }

 /**
  * A pool is reused only when autocommit is on and schema, URL, user and pool info all match;
  * password and readonly are not compared. Non-autocommit requests always get a new pool. The new
  * pool is created outside the lock.
  */
 public LuiDbConnPool addPool(String pDataBaseURL, String pUsername, String pPassword,String pSchema,boolean pAutocommit,boolean pReadonly,String pPoolInfo){
     LuiDbConnPool p = null;
     if(pAutocommit) {
         synchronized (this) { // поиск существующего пула
             for (int i = 0; i < ConnPoolArray.size(); i++) {
                 p = ConnPoolArray.get(i);
                 if (p.getAutoCommit() && p.getSchema().equals(pSchema) && p.getURL().equals(pDataBaseURL) && p.getUser().equals(pUsername) && p.getPoolInfo().equals(pPoolInfo)) {
                     p.appCntIncrement();
                     return p;
                 }
             }
         }
     }
     // добавление нового пула
     p=new LuiDbConnectPool(pDataBaseURL,pUsername,pPassword,pSchema,pAutocommit,pReadonly,pPoolInfo);
     p.appCntIncrement();
     synchronized(this){
         ConnPoolArray.add(p);
     }
     return p;
 }

 public void removeAllPools(){
     synchronized (this) {
         // Iterates over a copy because removePool removes entries from the list being walked.
         new ArrayList<LuiDbConnPool>(ConnPoolArray).forEach(this::removePool);
         ConnPoolArray.clear();
     }
 }

 public void removePool(LuiDbConnPool p){
     try {
         // A failed disconnect is ignored and the pool is still removed.
         p.DisconnectAll();
     }catch(SQLException e){
     }
     ConnPoolArray.remove(p);
 }
}
