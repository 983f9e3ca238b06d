/*
 * Reads client events from the reader, one XML line at a time, and queues them as LuiClEvent
 * objects that getEvent hands out in arrival order. A root named Events holds several E children,
 * and a root named E is a single event. Each P child becomes a raw parameter: a simple one, or
 * with T="Collection" a keyed one. readEventsII keeps reading lines and drops Interval events;
 * when nothing else arrived and an application is set, it flushes that application's command
 * writer before reading again.
 */
package selveren;

import CalroZo.LuiException;
import CalroZo.LuiMsgWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class LuiClEventReader {

    private LuiMsgWriter msgWriter;

    private Document XMLEvents;
    private SAXBuilder xmlBuilder;
    private String eventsString;

    /**
     * FIFO queue: string2eventArray appends at the end and getEvent removes from the front.
     */
    public ArrayList<LuiClEvent> eventList;

    private LuiClEvent currentEvent;

    private BufferedReader reader;

    private LuiProcTimer timer;

    /**
     * Optional; when it is null, readEventsII neither clears the "LUI Timer" property nor flushes.
     */
    public LuiApplication app;

    public LuiClEventReader(BufferedReader pReader, LuiMsgWriter pMsg, LuiProcTimer pTimer) {

        msgWriter = pMsg;

        timer = pTimer;

        eventList = new ArrayList<LuiClEvent>();

        reader = pReader;

        xmlBuilder = new SAXBuilder();
        // reject DOCTYPE declarations to prevent external entity resolution
        xmlBuilder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    }

    /**
        <p>processor - waits for events but for interval</p>
    */
    public void readEventsII() throws LuiException {

        // Returns only once at least one event that is not Interval is queued; until then it waits
        // in readLine.
        while (true) {
            readEvents();

            // remove interval events
            boolean b = true;
            // The scan restarts after each removal, as in removeGroup; each Interval removed also
            // clears the application's "LUI Timer" property.
            while (b) {
                b = false;
                for (int i=0; i < eventList.size(); i++) {
                    if (eventList.get(i).name.equals("Interval")) {

                        eventList.remove(i);

                        if (app != null) app.setProperty("LUI Timer", "");
                        b = true;
                        break;
                    }
                }
            }

            if (eventList.size() > 0) break;

            // Sends a reply, possibly an empty Command element, for a line that held only Interval
            // events, before reading the next line.
            if (app != null) app.commandWriter.flush();
        }
    }

    /**
        <p>reads XML events from input lines</p>
        <p>input is usually one-line XML String</p>
    */
    public void readEvents() throws LuiException {

        try {
            // One line is one message; several events on one line must be wrapped in an Events
            // root.
            eventsString = reader.readLine();
        }
        catch (IOException ex) {
            msgWriter.write("LUI-00001", ex.getLocalizedMessage());
        }

        // Restarted after the line arrives, so time spent waiting for input is not part of the
        // Time value that flush writes.
        timer.reStart();

        // create array of events -> eventsList
        if (eventsString != null) {
            string2eventArray();
        } else msgWriter.write("LUI-00001", "end of input");
    }


    /**
    * @return event if one exists in event List or null
    */
    public LuiClEvent getEvent() {

        // Returns null when the queue is empty; the event is removed, so it is returned only once.
        if (eventList.size() == 0) return null;

        currentEvent = eventList.get(0);

        eventList.remove(0);

        return currentEvent;
    }

    public int getEventListSize() {
        return eventList.size();
    }

    public BufferedReader getReader() {
        return reader;
    }

    // XML

    Element e;

    /**
     * Parses eventsString and appends its events; events already queued are kept.
     */
    public void string2eventArray() throws LuiException {

        List<Element> evList = null;

        LuiClEvent LuiClEv = null;

        try {
            XMLEvents = xmlBuilder.build(new StringReader(eventsString));
        } catch (JDOMException ex) {
            msgWriter.write("LUI-00002", ex.getLocalizedMessage());
        } catch (IOException ex) {
            msgWriter.write("LUI-00001", ex.getLocalizedMessage());
        }

        if (LuiClEv != null) {
            eventList.add(LuiClEv);
        } else {
            e = XMLEvents.getRootElement();

            // Root names are compared ignoring case; children not named E, and E elements without
            // an N attribute, are skipped.
            if (e.getName().equalsIgnoreCase("Events")) {
                evList = e.getChildren();
            } else if (e.getName().equalsIgnoreCase("E")) {
                evList = new ArrayList<>();
                evList.add(e);
            }

            for (int eCounter = 0; eCounter < evList.size(); eCounter++) {

                if (evList.get(eCounter).getName().equalsIgnoreCase("E")) {

                    String evName = null;

                    evName = evList.get(eCounter).getAttributeValue("N");

                    if (evName != null) {

                        LuiClEv = new LuiClEvent(evName);

                        List<Element> evParList = evList.get(eCounter).getChildren();

                        for (int parCounter = 0; parCounter < evParList.size(); parCounter++) {

                            if (evParList.get(parCounter).getName().equalsIgnoreCase("P")) {

                                String parName = null;

                                parName = evParList.get(parCounter).getAttributeValue("N");

                                if (parName != null) {

                                    String parType = null;

                                    parType = evParList.get(parCounter).getAttributeValue("T");

                                    // Any T value other than "Collection" is also read as a simple
                                    // value.
                                    if (parType == null) parType = "S"; // defaultly simple value, collection type is defined

                                    if (parType.equals("Collection")) {

                                        List<Element> evParValList = evParList.get(parCounter).getChildren();

                                        // Each X element sets the key used by the V elements that
                                        // follow it. A V with no preceding X uses key "V", and
                                        // repeated V elements under one key overwrite each other:
                                        // X a, V 1, V 2 stores a=2. X and V are matched
                                        // case-sensitively, unlike E and P.
                                        String parKey = "V";

                                        for (int evParValCounter = 0; evParValCounter < evParValList.size(); evParValCounter++) {

                                            if (evParValList.get(evParValCounter).getName().equals("X")) {
                                                parKey = evParValList.get(evParValCounter).getValue();
                                            }

                                            if (evParValList.get(evParValCounter).getName().equals("V")) {
                                                String parKeyVal = evParValList.get(evParValCounter).getValue();

                                                // The raw adders mask the value but keep real
                                                // newlines instead of RC markers.
                                                LuiClEv.addParameterRaw(parName, parKey, parKeyVal);
                                            }
                                        }
                                    } else {
                                        // getValue joins all descendant text of the P element.
                                        String parKeyVal = evParList.get(parCounter).getValue();

                                        LuiClEv.addParameterRaw(parName, parKeyVal);
                                    }
                                }
                            }
                        }
                        // The event is queued even when it has no parameters.
                        eventList.add(LuiClEv);
                    }
                }
            }
        }
    }

}
