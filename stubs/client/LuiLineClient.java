// Stands in for the LUI Web Application: a line client of the LUI server.
// Run: java stubs/client/LuiLineClient.java host port [msgPort]
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends each line of standard input as one event line, waiting (up to a minute) for a document
 * after each, and prints every document the server writes: on the connection, and with the prefix
 * "MsgPort: " those it writes to msgPort, where it connects back after an Open naming that port.
 */
public class LuiLineClient {
	static final AtomicInteger docs=new AtomicInteger();

	public static void main(String[] a) throws Exception {
		Socket s=new Socket(a[0],Integer.parseInt(a[1]));
		if (a.length>2) {
			ServerSocket m=new ServerSocket(Integer.parseInt(a[2]));
			start(() -> {while (true) {Socket c=m.accept(); start(() -> print(c,"MsgPort: "));}});
		}
		start(() -> {print(s,""); System.exit(0);});
		Writer w=new OutputStreamWriter(s.getOutputStream(),StandardCharsets.UTF_8);
		BufferedReader in=new BufferedReader(new InputStreamReader(System.in,StandardCharsets.UTF_8));
		int sent=0;
		for (String l;(l=in.readLine())!=null;) {
			if (l.isBlank()) continue;
			w.write(l+"\n");
			w.flush();
			sent++;
			for (long end=System.currentTimeMillis()+60000;docs.get()<sent && System.currentTimeMillis()<end;) Thread.sleep(20);
		}
		System.exit(0);
	}

	interface Job {void run() throws Exception;}

	static void start(Job j) {
		Thread t=new Thread(() -> {try {j.run();} catch (Exception e) {System.err.println(e);}});
		t.setDaemon(true);
		t.start();
	}

	/** Prints the lines without the blank ones; a line ending a document of the connection counts it. */
	static void print(Socket c,String pPrefix) throws Exception {
		BufferedReader r=new BufferedReader(new InputStreamReader(c.getInputStream(),StandardCharsets.UTF_8));
		for (String l;(l=r.readLine())!=null;) {
			if (l.isBlank()) continue;
			System.out.println(pPrefix+l);
			if (pPrefix.isEmpty() && (l.contains("</Command>") || l.matches(".*<Command[^>]*/>.*"))) docs.incrementAndGet();
		}
	}
}
