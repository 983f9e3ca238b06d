/*
 * Shows a progress dialog on the client by queuing "Progress bar" command groups on the
 * application's command writer, flushing them, then draining the event reader. startProgress sends
 * every field, continueProgress sends only the changed ones at most every showFreq milliseconds,
 * and stopProgress queues ProgressClose. The boolean result is false only when the last event
 * drained is ProgressCancel.
 */
package selveren;

import CalroZo.LuiException;

public class LuiProgressBar {

	LuiClCommandGroup	XMLcg;
	LuiClCommand		XMLcmd;
	LuiClCommandWriter	cw;
	LuiClEventReader	er;
	String				processId;
	long				showFreq=500;//интервал отображения Progress - 0.5
	long				lastShowTime;

	int					total=0;
	int					current=0;
	int					percent=0;
	String				title="";
	String				cancelable="N";
	String				percentText="";
	String 				workText="";
	LuiApplication		app;

	String status="closed";//started   run  closed


	public LuiProgressBar(LuiApplication pApp) {

		app=pApp;
		er=app.eventReader;
		cw=app.commandWriter;

		// Without a LUI session, the fixed process id "1" is used.
		if (app.luiSession!=null) {processId=app.luiSession.id;}
		else {processId="1";}
	}

	public boolean startProgress(String pTitle,String pCancelable,String pPercentText,String pWorkText,int pTotal,int pCurrent) throws LuiException {
		// ждем события, например нажатие кнопки
		boolean retVal=true;

		total=pTotal;
		current=pCurrent;
		// Resetting lastShowTime to 0 makes the next continueProgress call always send.
		lastShowTime=0;
		if (total>0) {
			// Integer percentage: 37 of 120 gives 3700/120 = 30. A total of zero or less yields 0
			// and avoids division by zero.
			percent=100*pCurrent/total;
		}
		else {
			percent=0;
		}

		title=pTitle;
		cancelable=pCancelable;
		percentText=pPercentText;
		workText=pWorkText;

		XMLcg=cw.addGroup("Progress bar");
		XMLcmd=XMLcg.addCommand("Progress");
		XMLcmd.addScaPar("ProcessID",processId);
		XMLcmd.addScaPar("Title",title);
		XMLcmd.addScaPar("Cancelable",cancelable);
		XMLcmd.addScaPar("Percent",String.valueOf(percent));
		XMLcmd.addScaPar("PercentText",percentText);
		XMLcmd.addScaPar("WorkText",workText);

		XMLcmd=XMLcg.addCommand("Event");
		XMLcmd.addScaPar("EventCode","ProgressContinue");
		XMLcmd.addScaPar("MS","0");
		XMLcmd.addScaPar("Params","ProcessID:"+processId+";");
		status="started";
		cw.flush();

		LuiClEvent ev;
		er.readEvents();

		ev=er.getEvent();
		// Every pending event is consumed; only the last one decides the result, and unknown names
		// count as continue.
		while (ev!=null) {
			switch (ev.name) {
			case "ProgressContinue" : retVal=true;break;
			case "ProgressCancel" 	: retVal=false;break;				
			default : retVal=true;		}
			ev=er.getEvent();
		}
		return retVal;
	}



	public boolean continueProgress(String pTitle,String pCancelable,String pPercentText,String pWorkText,int pTotal,int pCurrent) throws LuiException {
		// Если фиксируем изменения
		boolean retVal=true;
		// This call is skipped when under 500 ms have passed since the last display and work is
		// not finished. For example, current 5 of 10 shown 300 ms ago returns true without
		// sending, while current equal to total always sends.
		if (lastShowTime>0 && pCurrent<pTotal && showFreq>(System.currentTimeMillis()-lastShowTime)) {return true;}
		else {

			lastShowTime=System.currentTimeMillis();
			XMLcg=cw.addGroup("Progress bar");
			XMLcmd=XMLcg.addCommand("Progress");
			XMLcmd.addScaPar("ProcessID",processId);
			// Only fields that differ from the last sent values are added to the command.
			if (!pTitle.equals(title)) {title=pTitle; XMLcmd.addScaPar("Title",title);}
			if (current!=pCurrent || total!=pTotal) {
				current=pCurrent;
				total=pTotal;
				if (total>0) {
					percent=100*pCurrent/total;
				}
				else {
					percent=0;
				}

				XMLcmd.addScaPar("Percent",String.valueOf(percent));
			}
			if (!pPercentText.equals(percentText)) {percentText=pPercentText; XMLcmd.addScaPar("PercentText",percentText);}
			if (!pWorkText.equals(workText)) {workText=pWorkText; XMLcmd.addScaPar("WorkText",workText);}

			XMLcmd=XMLcg.addCommand("Event");
			XMLcmd.addScaPar("EventCode","ProgressContinue");
			XMLcmd.addScaPar("MS","0");
			XMLcmd.addScaPar("Params","ProcessID:"+processId+";");
			status="run";
			cw.flush();

			LuiClEvent ev;
			er.readEvents();

			ev=er.getEvent();
			while (ev!=null) {
				switch (ev.name) {
				case "ProgressContinue" : retVal=true;break;
				case "ProgressCancel" 	: retVal=false;break;				
				default : retVal=true;		}
				ev=er.getEvent();
			}

			return retVal;
		}
	}

	public void stopProgress() throws LuiException {
		// отчитываемся клиенту
		if (!"closed".equals(status)) 
		{
			// Unlike the other methods, this one does not call cw.flush().
			XMLcg=cw.addGroup("Progress bar");
			XMLcmd=XMLcg.addCommand("ProgressClose");
			XMLcmd.addScaPar("ProcessID",processId);
			total=0;
			current=0;
			percent=0;
			status="closed";
		}
	}

}
