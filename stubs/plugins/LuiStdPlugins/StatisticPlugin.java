// Stands in for the standard LUI plug-in library (LuiStdPlugins.jar): Statistic (F5), the memory dump.
package LuiStdPlugins;

import selveren.LuiAppElement;
import selveren.LuiAppForm;
import selveren.LuiAppProp;
import selveren.LuiAppWFE;

/** Per form: its elements, properties, computations and the milliseconds they took; and the JVM memory. */
public class StatisticPlugin extends LuiStdPlugin {
	public void execute(String s,LuiAppProp p) {
		Runtime rt=Runtime.getRuntime();
		StringBuilder b=new StringBuilder("Memory: "+((rt.totalMemory()-rt.freeMemory())>>20)+" of "+(rt.maxMemory()>>20)+" MB\n");
		for (String id:app.forms.keySet()) {
			LuiAppForm f=app.forms.get(id);
			int[] n=new int[3];
			count(f,n);
			for (LuiAppElement e:f.elements.values()) count(e,n);
			b.append(id+" "+f.code+": "+f.elements.size()+" elements, "+n[0]+" properties, "+n[1]+" computed in "+n[2]+" ms\n");
		}
		message("Statistic","Info",s,b.toString());
	}

	private static void count(LuiAppWFE o,int[] n) {
		for (LuiAppProp pr:o.properties.values()) {n[0]++;n[1]+=pr.statComp;n[2]+=pr.statTime;}
	}
}
