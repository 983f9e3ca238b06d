/*
 * An in-process EventChannel over piped character streams. The no-argument constructor makes one
 * end, and the copy constructor makes the opposite end wired to it, so each side's writer feeds
 * the other side's reader.
 */
package selveren;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;

public class PipeChannel implements EventChannel{

    private final PipedReader mPipedReader;
    private final PipedWriter mPipedWriter;
    private final BufferedReader mReader;
    private final BufferedWriter mWriter;

    public PipeChannel(){
        mReader = new BufferedReader(mPipedReader = new PipedReader());
        mWriter = new BufferedWriter(mPipedWriter = new PipedWriter());
    }

    public PipeChannel(PipeChannel pChan) throws IOException
    {
        mReader = new BufferedReader(mPipedReader = new PipedReader(pChan.mPipedWriter));
        mWriter = new BufferedWriter(mPipedWriter = new PipedWriter(pChan.mPipedReader));
    }

    public BufferedReader reader() {
        return mReader;
    }

    public BufferedWriter writer() {
        return mWriter;
    }

    /**
     * Buffered wrappers are closed before the raw pipes.
     */
    public void close() throws Exception{
        mReader.close();
        mWriter.close();
        mPipedReader.close();
        mPipedWriter.close();
    }
}
