/*
 * Measures elapsed time in seconds from System.nanoTime, with status 'S' for stopped and 'R' for
 * running; getValue reads the frozen span when stopped and the live span otherwise.
 */
package selveren;

public class LuiProcTimer {

	long	ProcStartTime=System.nanoTime();
	long	ProcEndTime=ProcStartTime;
	char	status='S';
	
	public LuiProcTimer(){}
	
 public void reStart(){
	 ProcStartTime=System.nanoTime();
	 ProcEndTime=ProcStartTime;
	 status='R';
 }

 
 public void stop(){
	 if (status!='S') {
	 ProcEndTime=System.nanoTime();
	 status='S';
	 }
 }
 
 
 public void run(){
	 if (status!='R') {ProcEndTime=System.nanoTime();
	 status='R';}
 }
 
 
 public double getValue (){
	 if (status=='S') {return  ((double)(ProcEndTime-ProcStartTime))/1000000000;}
	 else {return ((double)(System.nanoTime()-ProcStartTime))/1000000000;}
 }
 
/**
 * For example, 1 500 000 000 ns between the start and stop times gives 1.5.
 */
public double stopAndGetValue (){stop();return getValue();}
	
}
