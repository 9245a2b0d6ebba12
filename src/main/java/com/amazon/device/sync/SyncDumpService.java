/*
 * Runs as an Android service whose dump hook works in two steps. A call with arguments parses them
 * into a fresh Dumper, which starts a background thread that walks the namespace's datasets and
 * writes lines into an in-memory buffer. A later call with no arguments prints that buffer once
 * the thread has set its completion flag, or a please-wait message before then. The single mDumper
 * field is the state the two kinds of call share.
 */
package com.amazon.device.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.amazon.dcp.settings.SettingsCache;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SyncDumpService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started and dumped.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Gives SettingsCache this service as its context before any dump can run.
        SettingsCache.setContext(this);
    }

    /**
     * Holds the most recent request and stays null until the first one; each call with arguments
     * replaces it, so the results of an earlier request are dropped.
     */
    private Dumper mDumper = null;

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        // An empty argument list means "show results"; any arguments mean "start a new dump".
        if (args.length == 0) {
            if (mDumper != null) {
                mDumper.report(writer);
            } else {
                writer.println("No dump was requested");
                Dumper.printUsage(writer);
            }
        } else {
            try {
                // The new Dumper is stored before parsing, so a request that fails to parse still
                // replaces earlier results, and a later empty call reports it as not completed.
                mDumper = new Dumper(this);
                mDumper.parseCommandLine(args);
                // dump() returns as soon as the work is queued, so this call does not wait for the
                // datastore.
                mDumper.dump();
            } catch (ArgumentException e) {
                writer.print(e.getMessage());
                Dumper.printUsage(writer);
            } catch (Throwable e) {
                writer.println("Operation failed:");
                writer.println(e);
                e.printStackTrace(writer);
            }
        }
    }

    private static class ArgumentException extends Exception {
        private static final long serialVersionUID = 1196804413320075045L;

        public ArgumentException(String description) {
            super(description);
        }

        /**
         * Example: argument "--foo" with description "Unknown option" gives "Failed to parse
         * command line argument --foo: Unknown option".
         */
        public ArgumentException(String description, String argument) {
            super(String.format("Failed to parse command line argument %s: %s",
                    argument,
                    description));
        }
    }

    private static class Dumper {
        /**
         * Prefixes show nesting in the output: account line, then datasets under it, then records
         * under each dataset.
         */
        private static final String ACCOUNT_PREFIX = "";
        private static final String DATASET_PREFIX = "--->";
        private static final String RECORD_PREFIX = "------>";

        private final StringWriter mStringWriter = new StringWriter();
        private final PrintWriter mWriter = new PrintWriter(mStringWriter);

        private Context mContext;
        private boolean mDumpRecords;
        private boolean mDumpValues;
        private String mNamespace;
        private HashSet<String> mDatasetNames;
        private String mAccount;
        /**
         * Volatile because the executor thread writes it and report reads it on the dump caller's
         * thread; the write sits in a finally block, so it is set even when the walk fails.
         */
        private volatile boolean mIsCompleted = false;

        public Dumper(Context context) {
            this.mContext = context;
        }

        public static void printUsage(PrintWriter writer) {
            writer.println("Usage:");
            writer.println("Dump preparation:");
            writer.println("  [params] namespace [set of datasets to dump]");
            writer.println("  Params:");
            writer.println("     --records Outputs records names");
            writer.println("     --values  Outputs value for each record");
            writer.println("     --account Account id to use. Primary account is default.");
            writer.println("Output dump: no command line arguments are required");
        }

        /**
         * Options must come first: scanning stops at the first argument not starting with "-",
         * which becomes the namespace, and every later argument is a dataset name. Example:
         * [--records, --account, a1, ns, d1, d2] gives records on, account a1, namespace ns,
         * datasets {d1, d2}.
         */
        public void parseCommandLine(String[] args) throws ArgumentException {
            int i;
            for (i = 0; i < args.length; i++) {
                if (!args[i].startsWith("-")) {
                    break;
                }

                String arg = args[i];
                if ("--records".equals(arg)) {
                    mDumpRecords = true;
                } else if ("--values".equals(arg)) {
                    mDumpValues = true;
                } else if ("--account".equals(arg)) {
                    // --account consumes the next argument as its value, so it cannot be last.
                    if (i + 1 >= args.length) {
                        throw new ArgumentException("No account value is provided", args[i]);
                    }
                    i++;
                    mAccount = args[i];
                } else {
                    throw new ArgumentException("Unknown option", args[i]);
                }
            }

            // Reaching the end means every argument was an option, so no namespace is left.
            if (i == args.length) {
                throw new ArgumentException("No namespace is provided");
            } else {
                mNamespace = args[i];
            }

            // With no names after the namespace, mDatasetNames stays null and every dataset is
            // dumped; repeated names collapse in the set.
            if (i + 1 < args.length) {
                mDatasetNames =
                        new HashSet<String>(Arrays
                                .asList(Arrays.copyOfRange(args, i + 1, args.length)));
            }
        }

        /**
         * Shutting down right after submit lets the queued task finish and then ends the thread;
         * the Future is not kept, so completion is seen only through mIsCompleted.
         */
        public void dump() throws ExecutionException, InterruptedException {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    // Without --account the field is null, so this notice is written and the walk
                    // still runs, printing the account as null.
                    if (mAccount == null) {
                       mWriter.println("Requested account is not registered on the device");
                    }

                    try {
                        dumpDatasetsForAccount();
                    } catch (Throwable e) {
                        mWriter.println(e);
                        e.printStackTrace(mWriter);
                    } finally {
                        mIsCompleted = true;
                    }

                    return null;
                }

            });
            executor.shutdown();
        }

        public void report(PrintWriter writer) {
            if (mIsCompleted) {
                writer.println(mStringWriter.toString());
            } else {
                writer.println("Fetching data from the server.");
                writer.println("Try to dump results latter.");
            }
        }

        private void dumpDatasetsForAccount() throws FetchDataException {
            mWriter.println(String.format("%s Account: %s", ACCOUNT_PREFIX, mAccount));
            // Failures getting the store or opening the directory propagate to call(), which
            // writes them to the buffer.
            SyncableDataStore dataStore =
                    SyncableDataStore.getInstance(mContext, mNamespace);

            SyncableDataDirectory directory = dataStore.openDirectory();

            // The directory is closed in finally, so it is released even when a dataset dump
            // throws.
            try {
                for (SyncableDatasetInfo directoryEntry : directory) {
                    // When names were given, unnamed datasets are skipped; names matching no
                    // dataset produce no output.
                    if (mDatasetNames != null && !mDatasetNames.contains(directoryEntry.getName())) {
                        continue;
                    }
                    dumpRecordsForDataset(dataStore, directoryEntry.getName());
                }
            } finally {
                directory.close();
            }
        }

        private void dumpRecordsForDataset(SyncableDataStore dataStore, String name) {
            mWriter.println(String.format("%s Name: %s", DATASET_PREFIX, name));

            // Without --records only the dataset name is written, so --values has effect only
            // together with --records.
            if (mDumpRecords) {
                mWriter.println(String.format("%s Records:", DATASET_PREFIX));
                SyncableStringMap map = null;
                try {
                    try {
                        map = dataStore.openOrCreateStringMap(name);

                        if (map.isEmpty()) {
                            mWriter.print(RECORD_PREFIX);
                            mWriter.println("(empty)");
                        } else {
                            dumpRecords(map);
                        }
                    } catch (Throwable e) {
                        mWriter.println("Failed to dump dataset");
                        mWriter.println(e);
                        e.printStackTrace(mWriter);
                    }
                } finally {
                    // map is still null if openOrCreateStringMap threw, so only an opened map is
                    // closed.
                    if (map != null) {
                        map.close();
                    }
                }
            }
        }

        private void dumpRecords(SyncableStringMap map) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // With --values each line is "key : value", otherwise just the key.
                if (mDumpValues) {
                    mWriter.println(String.format("%s %s : %s",
                                                  RECORD_PREFIX,
                                                  entry.getKey(),
                                                  entry.getValue()));
                } else {
                    mWriter.println(String.format("%s %s", RECORD_PREFIX, entry.getKey()));
                }
            }
        }
    }
}
