/*
 * Collects named groups of outgoing commands with their parameters and writes them as one indented
 * XML document per flush to the buffered writer. Callers create groups with addGroup, fill them,
 * and then call flush. flush stamps the root with the timer value, writes each group's parameters
 * and then only the commands whose really flag is set, and clears the list. 'J' parameters are
 * turned into JSON text through the script engine given to setJSengine. The document builder and
 * transformer are created once in the constructor and reused by every flush.
 */
package selveren;

import CalroZo.LuiException;
import CalroZo.LuiMsgWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Set;

import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LuiClCommandWriter {

    /**
     * Receives the LUI-00003 and LUI-00004 reports from flush.
     */
    private LuiMsgWriter messages;

    /**
     * Groups are written in list order; flush empties the list, so each group is sent at most
     * once.
     */
    public ArrayList<LuiClCommandGroup> commandGroupList;

    private BufferedWriter writer;

    private DocumentBuilderFactory DOC_FACTORY;
    private TransformerFactory TRANS_FACTORY;

    private Transformer aTR;

    private DocumentBuilder aDB;

    private LuiClEventReader EventReader;
    private boolean really;

    private LuiProcTimer timer;

    public LuiClCommandWriter(BufferedWriter pWriter, LuiMsgWriter pMsg, LuiProcTimer pTimer) {

        writer = pWriter;

        messages = pMsg;

        timer = pTimer;

        commandGroupList = new ArrayList<LuiClCommandGroup>();

        DOC_FACTORY = DocumentBuilderFactory.newInstance();
        TRANS_FACTORY = TransformerFactory.newInstance();

        really = true;

        try {
            // Both objects are made once here and shared by every flush call.
            aTR = TRANS_FACTORY.newTransformer();
            aDB = DOC_FACTORY.newDocumentBuilder();
        } catch (TransformerConfigurationException | ParserConfigurationException e) {
        }
    }

    /**
     * No check for an existing name, so two groups with the same name can coexist; getGroup then
     * returns the first of them and removeGroup removes them all.
     */
    public LuiClCommandGroup addGroup(String pName) {
        LuiClCommandGroup g = new LuiClCommandGroup(pName);

        commandGroupList.add(g);

        return g;
    }

    /**
     * The scan restarts after each removal because remove(i) shifts later entries down. Example:
     * names [a, b, a]: the first pass removes index 0, the second removes the other a (now index
     * 1), and the third pass finds none and ends the loop.
     */
    public void removeGroup(String pName) {
        boolean removed = true;

        while (removed) {

            removed = false;

            for (int i=0; i < commandGroupList.size(); i++) {
                if (commandGroupList.get(i).name.equals(pName)) {
                    commandGroupList.remove(i);
                    removed = true;
                    break;
                }
            }
        }
    }

    /**
        remove command from all groups
    */
    public void removeCommadFromAllGroups(String pName) {

        // What counts as a matching command is decided by each group's removeCommands.
        for (int i=0; i < commandGroupList.size(); i++) {
            commandGroupList.get(i).removeCommands(pName);
        }
    }

    /**
     * Returns the first group with this name, or null when there is none; callers must handle
     * null.
     */
    public LuiClCommandGroup getGroup(String pName){

        for (int i=0; i < commandGroupList.size(); i++) {
            if (commandGroupList.get(i).name.equals(pName)) return commandGroupList.get(i);
        }

        return null;
    }

    /**
        prepares commands and other state parameters in XML and flushes all groups to writer and clears list
    */
    public void flush() throws LuiException{

        // A fresh document for every flush, so nothing from an earlier reply carries over.
        Document aDoc = aDB.newDocument();

        Element aRoot = aDoc.createElement("Command");
        // Taken once per flush, before any group is written; the event reader calls reStart on its
        // timer after reading each input line.
        aRoot.setAttribute("Time", String.valueOf(timer.stopAndGetValue()));
        aDoc.appendChild(aRoot);

        for (int cg=0; cg < commandGroupList.size(); cg++) {

            Element aGroup = null;

            // Output layout: Command(Time) > W(N = group name) > P parameters, followed by C(N =
            // command name) elements with their own P children.
            aGroup = aDoc.createElement("W");
            aGroup.setAttribute("N", commandGroupList.get(cg).name);

            // write parameters
            Set<String> parKeySet = commandGroupList.get(cg).params.keySet();
            for (String key : parKeySet) {
                Element aGroupPar = aDoc.createElement("P");
                aGroupPar.setAttribute("N", key);

                // Three encodings. 'S' writes the value as text. 'J' writes JSON. Any other type
                // sets T="Collection" and writes alternating X (key) and V (value) children, for
                // example {a=1, b=2} becomes X a, V 1, X b, V 2. This is the same shape
                // LuiClEventReader.string2eventArray parses.
                if (commandGroupList.get(cg).params.get(key).type == 'S') {
                    aGroupPar.appendChild(aDoc.createTextNode(commandGroupList.get(cg).params.get(key).get_value()));
                } else if (commandGroupList.get(cg).params.get(key).type == 'J') {
                    // The stored text is used as the body of an object literal: a stored value of
                    // a:1, b:"x" evaluates to {"a":1,"b":"x"}.
                    String v = commandGroupList.get(cg).params.get(key).get_value();
                    try {
                        // Needs setJSengine before any 'J' parameter is flushed. If evaluation
                        // fails, v keeps the raw input, and the raw input is written as text.
                        v = String.valueOf(JSengine.eval("JSON.stringify({" + v + "})"));
                    } catch (ScriptException jsex) {
                    }
                    aGroupPar.appendChild(aDoc.createTextNode(v));
                } else {
                    aGroupPar.setAttribute("T", "Collection");

                    Set<String> parValKeySet = commandGroupList.get(cg).params.get(key).value.keySet();
                    for (String valKey : parValKeySet) {

                        Element aGroupParKey = aDoc.createElement("X");
                        aGroupParKey.appendChild(aDoc.createTextNode(valKey));
                        aGroupPar.appendChild(aGroupParKey);

                        Element aGroupParKeyVal = aDoc.createElement("V");
                        aGroupParKeyVal.appendChild(aDoc.createTextNode(commandGroupList.get(cg).params.get(key).get_value(valKey)));
                        aGroupPar.appendChild(aGroupParKeyVal);
                    }
                }

                aGroup.appendChild(aGroupPar);
            }

            aRoot.appendChild(aGroup);

            // write commands
            for (int c=0; c < commandGroupList.get(cg).commandList.size(); c++){

                // A command whose really flag is false is left out, together with all its
                // parameters.
                if (commandGroupList.get(cg).commandList.get(c).really){

                    Element aCommand = aDoc.createElement("C");
                    aCommand.setAttribute("N", commandGroupList.get(cg).commandList.get(c).name);

                    Set<String> parComKeySet = commandGroupList.get(cg).commandList.get(c).params.keySet();
                    for (String key : parComKeySet) {
                        Element aCommandPar = aDoc.createElement("P");
                        aCommandPar.setAttribute("N", key);

                        if (commandGroupList.get(cg).commandList.get(c).params.get(key).type == 'S') {
                            aCommandPar.appendChild(aDoc.createTextNode(commandGroupList.get(cg).commandList.get(c).params.get(key).get_value()));
                        } else  if (commandGroupList.get(cg).commandList.get(c).params.get(key).type == 'J') {
                            String v = commandGroupList.get(cg).commandList.get(c).params.get(key).get_value();
                            try {
                                // Same conversion as for group parameters; on ScriptException the
                                // stored text is written unchanged.
                                v = String.valueOf(JSengine.eval("JSON.stringify({" + v + "})"));
                            } catch (ScriptException jsex) {
                            }
                            aCommandPar.appendChild(aDoc.createTextNode(v));
                        } else {
                            aCommandPar.setAttribute("T", "Collection");

                            Set<String> parComValKeySet = commandGroupList.get(cg).commandList.get(c).params.get(key).value.keySet();
                            for (String valKey : parComValKeySet) {

                                Element aCommandParKey = aDoc.createElement("X");
                                aCommandParKey.appendChild(aDoc.createTextNode(valKey));
                                aCommandPar.appendChild(aCommandParKey);

                                Element aCommandParKeyVal = aDoc.createElement("V");
                                aCommandParKeyVal.appendChild(aDoc.createTextNode(commandGroupList.get(cg).commandList.get(c).params.get(key).get_value(valKey)));
                                aCommandPar.appendChild(aCommandParKeyVal);
                            }
                        }

                        aCommand.appendChild(aCommandPar);
                    }

                    // aGroup is assigned for every group above, so commands are nested inside
                    // their group's W element.
                    if (aGroup != null) aGroup.appendChild(aCommand);
                    else aRoot.appendChild(aCommand);
                }
            }

        }

        StringWriter strWriter = new StringWriter();
        StreamResult aSR = new StreamResult(strWriter);
        // Indented output; the text plus a newline is written and the writer is flushed, so the
        // reader of the stream gets the complete reply at once.
        aTR.setOutputProperty(OutputKeys.INDENT, "yes");

        try {
            aTR.transform(new DOMSource(aDoc), aSR);
            writer.write(strWriter.getBuffer().toString() + "\n");
            writer.flush();
        } catch (TransformerException ex) {
            // The groups are dropped before the error is reported.
            commandGroupList.clear();
            messages.write("LUI-00003", ex.getLocalizedMessage());
        } catch (IOException ex) {
            // A write failure is only reported as LUI-00004. A LuiException is thrown only if that
            // report itself fails; it records the thread name and the caller of flush, which is
            // stack frame 2 after getStackTrace and flush.
            try {
                messages.write("LUI-00004", ex.getMessage());
            } catch (Exception ex2) {
                String aCalling = "thread:\""+Thread.currentThread().getName()+"\" method:"+Thread.currentThread().getStackTrace()[2].getClassName()+"."+Thread.currentThread().getStackTrace()[2].getMethodName()+ " line:" + Thread.currentThread().getStackTrace()[2].getLineNumber();
                throw new LuiException("IOEcception", ex.getMessage(), "", "E", null, aCalling, null);
            }
        }
        // Reached after a successful write. The groups are dropped and not sent again, as they
        // are before a transformer error is reported.
        commandGroupList.clear();
    }

    /**
     * The same writer flush uses, so anything written through it directly lands between the XML
     * replies.
     */
    public BufferedWriter getWriter(){
        return writer;
    }

    /**
     * Public and also set through setJSengine; only flush reads it.
     */
    public ScriptEngine JSengine;

    public void setJSengine(ScriptEngine pJSengine){
        JSengine = pJSengine;
    }
}
