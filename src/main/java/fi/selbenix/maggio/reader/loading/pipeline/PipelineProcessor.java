/*
 * Streams an archive that may still be downloading into an output directory, using two threads
 * joined by a 64 KiB pipe. execute() builds both stages, registers the source stage before the
 * extract stage, and starts the extractor's thread before the reader's. SourcePipe reads the file
 * in 8 KiB chunks and writes them, transformed by the DataProcessor if one is set, into the pipe.
 * ExtractPipe feeds the other end of the pipe to Untar. The stages share three things: the
 * processor's shutdown flag, the extractor's mInputClosed flag that tells the reader to stop, and
 * the FileStatus monitor that the reader waits on for more bytes.
 */
package fi.selbenix.maggio.reader.loading.pipeline;

import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.richiekit.Extractor;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.Untar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

/**
 * Runs an archive through two threads joined by a pipe: the first reads the source file while it
 * grows, waiting on its FileStatus for more bytes, and passes them through the DataProcessor; the
 * second untars the result into the output directory.
 */
public class PipelineProcessor {

    /**
     * Filled only by execute(), in the order source then extract, before either thread starts;
     * shutdown() walks the list in that order.
     */
    private final ArrayList<AbstractPipe> mPipes = new ArrayList<>();
    /**
     * Read by both pipe threads through isShutdown(). It only ever goes from false to true, and
     * once true it suppresses all callbacks and turns stage exceptions into debug logs.
     */
    private volatile boolean mShutdown;

    /**
     * Instances come only from PipelineBuilder.execute(), which also owns the wiring of the pipe.
     */
    private PipelineProcessor() {
    }

    /**
     * Stops every stage; no callback is made after this. With now, blocked stages are interrupted.
     */
    public void shutdown(boolean now) {
        // The flag is set before anything is closed, so the exceptions that the closing causes in
        // the stage threads are treated as shutdown and not reported as failures.
        mShutdown = true;
        for (AbstractPipe pipe : mPipes) {
            pipe.close();
            // Interrupting wakes a source stage parked in waitForData's Object.wait, which then
            // exits with InterruptedException.
            if (now && pipe.mThread != null) {
                pipe.mThread.interrupt();
            }
        }
    }

    /**
     * Only the source file and the output directory are required. A missing DataProcessor means
     * bytes are copied unchanged, a missing FileStatus is replaced by a fresh one whose total
     * stays 0, and an expected length of 0 means the length is unknown.
     */
    public static class PipelineBuilder {
        private DataProcessor mDataProcessor;
        private File mOutputDirectory;
        private File mSourceFile;
        private FileStatus mSourceFileStatus;
        private long mSourceFileExpectedLength;
        /**
         * 60 * 1000 = 60000 ms, so a growing file may go one minute without new bytes before the
         * source stage fails.
         */
        private long mSourceFileMaxDataWaitMillis = 60 * 1000L;
        private Extractor.Listener mExtractListener;
        private AbstractPipe.OnPipeCallbacks mPipeListener;

        public PipelineBuilder withDataProcessor(DataProcessor dataProcessor) {
            mDataProcessor = dataProcessor;
            return this;
        }

        public PipelineBuilder withOutputDirectory(File outputDirectory) {
            mOutputDirectory = outputDirectory;
            return this;
        }

        public PipelineBuilder withSourceFile(File sourceFile) {
            mSourceFile = sourceFile;
            return this;
        }

        public PipelineBuilder withSourceFileStatus(FileStatus sourceFileStatus) {
            mSourceFileStatus = sourceFileStatus;
            return this;
        }

        /**
         * Used only while the FileStatus total is 0 or less. If neither is positive, reading has
         * no length bound and ends only on shutdown, on the extractor closing its input, or on a
         * data timeout.
         */
        public PipelineBuilder withSourceFileExpectedLength(long expectedLength) {
            mSourceFileExpectedLength = expectedLength;
            return this;
        }

        public PipelineBuilder withSourceFileMaxDataWaitMillis(long maxDataWaitMillis) {
            mSourceFileMaxDataWaitMillis = maxDataWaitMillis;
            return this;
        }

        public PipelineBuilder withExtractListener(Extractor.Listener extractListener) {
            mExtractListener = extractListener;
            return this;
        }

        public PipelineBuilder withPipeListener(AbstractPipe.OnPipeCallbacks pipeListener) {
            mPipeListener = pipeListener;
            return this;
        }

        /**
         * Builds the pipeline and starts its threads.
         */
        public PipelineProcessor execute() throws IOException {
            if (mSourceFile == null || mOutputDirectory == null) {
                throw new IllegalStateException("Source file and output directory are required");
            }
            PipelineProcessor processor = new PipelineProcessor();
            // 64 * 1024 = 65536 bytes of buffer. The source thread blocks in write once that much
            // is unread, so the extractor's speed limits how fast the file is read.
            PipedInputStream extractInput = new PipedInputStream(64 * 1024);
            PipedOutputStream sourceOutput = new PipedOutputStream(extractInput);

            // The extractor is built first because the source stage holds it, in order to read its
            // mInputClosed flag.
            ExtractPipe extractPipe = new ExtractPipe(processor, mPipeListener, extractInput, mOutputDirectory, mExtractListener);
            SourcePipe sourcePipe = new SourcePipe(processor, mPipeListener, mSourceFile,
                    mSourceFileStatus != null ? mSourceFileStatus : new FileStatus(), mSourceFileExpectedLength,
                    mSourceFileMaxDataWaitMillis, mDataProcessor, sourceOutput, extractPipe);

            processor.mPipes.add(sourcePipe);
            processor.mPipes.add(extractPipe);
            // The extractor thread is started before the source thread, so the pipe's reader is
            // running when the first bytes are written.
            extractPipe.start();
            sourcePipe.start();
            return processor;
        }
    }

    /**
     * One stage of the pipeline, run on its own thread.
     */
    public abstract static class AbstractPipe implements Runnable {

        /**
         * Called on the stage's own thread: start, then either finish or error. Every call is
         * skipped once shutdown is set, so a listener can see a start with no matching finish or
         * error.
         */
        public interface OnPipeCallbacks {
            void onPipeStart(AbstractPipe pipe);

            void onPipeFinish(AbstractPipe pipe, Result result);

            void onPipeError(AbstractPipe pipe, Result result);
        }

        /**
         * Does nothing on each callback, so a listener overrides only what it needs.
         */
        public static class OnPipeCallbacksSupport implements OnPipeCallbacks {
            @Override
            public void onPipeStart(AbstractPipe pipe) {
            }

            @Override
            public void onPipeFinish(AbstractPipe pipe, Result result) {
            }

            @Override
            public void onPipeError(AbstractPipe pipe, Result result) {
            }
        }

        /**
         * The exception is null when passed to onPipeFinish and holds the stage's failure when
         * passed to onPipeError.
         */
        public static class Result {
            public Exception exception;

            Result(Exception exception) {
                this.exception = exception;
            }
        }

        private final PipelineProcessor mProcessor;
        private final OnPipeCallbacks mCallbacks;
        private Thread mThread;

        AbstractPipe(PipelineProcessor processor, OnPipeCallbacks callbacks) {
            mProcessor = processor;
            mCallbacks = callbacks;
        }

        void start() {
            // The thread takes the pipe's toString() as its name, which is the class's simple
            // name, "@", and the hash code in hex.
            mThread = new Thread(this, toString());
            mThread.start();
        }

        boolean isShutdown() {
            return mProcessor.mShutdown;
        }

        /**
         * Does the stage's work; an exception fails the stage unless the pipeline is shut down.
         */
        protected abstract void process() throws Exception;

        protected abstract void close();

        @Override
        public void run() {
            if (mCallbacks != null && !isShutdown()) {
                mCallbacks.onPipeStart(this);
            }
            try {
                process();
                if (mCallbacks != null && !isShutdown()) {
                    mCallbacks.onPipeFinish(this, new Result(null));
                }
            } catch (Exception e) {
                // Closing first wakes the other stage. A closed source output ends the extractor's
                // input stream, and a closed extractor input sets mInputClosed so the source loop
                // stops.
                close();
                if (isShutdown()) {
                    Log.debug("pipe stopped by shutdown: " + this);
                    return;
                }
                Log.error("pipe failed: " + this, e);
                if (mCallbacks != null) {
                    mCallbacks.onPipeError(this, new Result(e));
                }
            }
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
        }
    }

    /**
     * Reads the growing source file from its start and writes the processed bytes to the pipe.
     * Without new bytes for the longest wait, it fails with a TimeoutException.
     */
    static class SourcePipe extends AbstractPipe {
        private final File mSourceFile;
        private final FileStatus mStatus;
        private final long mExpectedLength;
        private final long mMaxDataWaitMillis;
        private final DataProcessor mDataProcessor;
        private final PipedOutputStream mOutput;
        private final ExtractPipe mExtractPipe;

        SourcePipe(PipelineProcessor processor, OnPipeCallbacks callbacks, File sourceFile, FileStatus status,
                   long expectedLength, long maxDataWaitMillis, DataProcessor dataProcessor,
                   PipedOutputStream output, ExtractPipe extractPipe) {
            super(processor, callbacks);
            mSourceFile = sourceFile;
            mStatus = status;
            mExpectedLength = expectedLength;
            mMaxDataWaitMillis = maxDataWaitMillis;
            mDataProcessor = dataProcessor;
            mOutput = output;
            mExtractPipe = extractPipe;
        }

        /**
         * A positive total from the writer overrides the builder's expected length. For example, a
         * total of 0 with an expected length of 5000 gives 5000, while a total of 4096 gives 4096.
         */
        private long expectedLength() {
            return mStatus.totalFileSize > 0 ? mStatus.totalFileSize : mExpectedLength;
        }

        @Override
        protected void process() throws Exception {
            byte[] buffer = new byte[8192];
            // The DataProcessor fills this with the offset and the length of the valid bytes
            // inside the array it returns.
            int[] outOffsetAndLength = new int[2];
            long position = 0;
            FileInputStream input = new FileInputStream(mSourceFile);
            try {
                // Runs until shutdown, until the extractor has closed its input, or until the raw
                // bytes read reach the expected length. For a 20000-byte file the reads are 8192,
                // 8192 and 3616, leaving position at 20000.
                while (!isShutdown() && !mExtractPipe.mInputClosed && (expectedLength() <= 0 || position < expectedLength())) {
                    int read = input.read(buffer);
                    // At the file's current end read returns -1. FileInputStream keeps its place,
                    // so the read after waitForData picks up the bytes appended since.
                    if (read <= 0) {
                        waitForData(position);
                        continue;
                    }
                    // Counts raw bytes taken from the file, not processed bytes, so it can be
                    // compared with file and expected lengths.
                    position += read;
                    if (mDataProcessor == null) {
                        write(buffer, 0, read);
                    } else {
                        byte[] processed = mDataProcessor.process(buffer, 0, read, outOffsetAndLength);
                        if (processed == null) {
                            // The byte count reported is the end of the chunk that failed; a
                            // failure on the second chunk reports 16384.
                            throw new IOException("Processing data failed at byte " + position);
                        }
                        write(processed, outOffsetAndLength[0], outOffsetAndLength[1]);
                    }
                }
                // Both flags only ever turn true, so this runs only when the loop ended because
                // the expected length was reached. With no positive length, processFinal is never
                // called.
                if (mDataProcessor != null && !isShutdown() && !mExtractPipe.mInputClosed) {
                    byte[] last = mDataProcessor.processFinal();
                    if (last == null) {
                        throw new IOException("Finishing data processing failed");
                    }
                    write(last, 0, last.length);
                }
            } finally {
                // The pipe's write end is closed on success too, which is what lets the extractor
                // see the end of the stream.
                input.close();
                close();
            }
        }

        /**
         * Waits on the FileStatus monitor until the file grows past position, or until shutdown, a
         * closed extractor or a reached length ends the wait. The timeout counts from the start of
         * this call, so it limits each stretch without data, and a limit of 0 or less throws on
         * the first pass.
         */
        private void waitForData(long position) throws InterruptedException, TimeoutException {
            long waitStart = System.currentTimeMillis();
            synchronized (mStatus) {
                while (!isShutdown() && !mExtractPipe.mInputClosed && mSourceFile.length() <= position
                        && (expectedLength() <= 0 || position < expectedLength())) {
                    long waited = System.currentTimeMillis() - waitStart;
                    if (waited >= mMaxDataWaitMillis) {
                        throw new TimeoutException("No new data in " + mSourceFile + " for " + waited + " ms");
                    }
                    // Each wait lasts at most one second, so the file length is polled even
                    // without notifyAll. With a 60000 ms limit and 59500 ms gone, the last wait is
                    // 500 ms.
                    mStatus.wait(Math.min(1000, mMaxDataWaitMillis - waited));
                }
            }
        }

        /**
         * Bytes after the archive's end are dropped once the extractor has closed its side.
         */
        private void write(byte[] data, int offset, int length) throws IOException {
            // After the extractor has closed, bytes are dropped without error so the reading loop
            // can wind down.
            if (mExtractPipe.mInputClosed) {
                return;
            }
            try {
                mOutput.write(data, offset, length);
            } catch (IOException e) {
                // A write to a pipe whose reader is gone throws. That error is ignored only when
                // the extractor closed its side itself, and is rethrown otherwise.
                if (!mExtractPipe.mInputClosed) {
                    throw e;
                }
            }
        }

        @Override
        protected void close() {
            try {
                mOutput.close();
            } catch (IOException e) {
                // close() runs from both the finally block and run's error path, so a failure here
                // is only logged.
                Log.warn(e);
            }
        }
    }

    /**
     * Untars what arrives through the pipe into the output directory.
     */
    static class ExtractPipe extends AbstractPipe {
        private final InputStream mInput;
        private final File mOutputDirectory;
        private final Extractor.Listener mListener;
        /**
         * Set by the wrapper's close() on whichever thread closes it, and read by the source
         * thread, which is why it is volatile.
         */
        volatile boolean mInputClosed;

        ExtractPipe(PipelineProcessor processor, OnPipeCallbacks callbacks, PipedInputStream input,
                    File outputDirectory, Extractor.Listener listener) {
            super(processor, callbacks);
            mInput = new FilterInputStream(input) {
                @Override
                public void close() throws IOException {
                    // The flag is set before the pipe is actually closed, so a source write that
                    // fails on the closed pipe already sees it.
                    mInputClosed = true;
                    super.close();
                }
            };
            mOutputDirectory = outputDirectory;
            mListener = listener;
        }

        @Override
        protected void process() {
            // Any runtime exception from the extraction escapes process() and fails the stage
            // through run().
            Untar untar = new Untar();
            untar.setListener(mListener);
            untar.extract(mInput, mOutputDirectory);
        }

        @Override
        protected void close() {
            try {
                mInput.close();
            } catch (IOException e) {
                Log.warn(e);
            }
        }
    }
}
