/*
 * A closeable channel that exposes a paired buffered reader and writer.
 */
package selveren;

import java.io.BufferedReader;
import java.io.BufferedWriter;

public interface EventChannel extends AutoCloseable {
    public BufferedReader       reader  ();
    public BufferedWriter       writer  ();
}
