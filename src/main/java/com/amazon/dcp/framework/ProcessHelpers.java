package com.amazon.dcp.framework;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A collection of helper methods for dealing with Process objects.
 */
public final class ProcessHelpers {

    private static final String TAG = ProcessHelpers.class.getName();

    private ProcessHelpers() {
        // To prevent the creation of instances
    }

    /**
     * Waits for a process to complete.
     *
     * @param process   the process which we should wait for
     * @param timeoutms How long we should wait for the process to complete, in ms.
     * @return the exit value of the process, or -1 if wait timed out.
     */
    public static int waitForProcessComplete(final Process process, final int timeoutms) {
        int exitStatus = -1;
        final CountDownLatch lock = new CountDownLatch(1);
        final Thread waitThread = new Thread() {
            @Override
            public void run() {
                try {
                    process.waitFor();
                    lock.countDown();
                } catch (InterruptedException ignored) {
                    // Intentionally left blank
                }
            }
        };

        waitThread.start();
        try {
            if (lock.await(timeoutms, TimeUnit.MILLISECONDS)) {
                exitStatus = process.exitValue();
            } else {
                Log.e(TAG, "Timeout waiting for process to complete.");
                process.destroy();
            }

        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException waiting for command completion");
            process.destroy();
            Thread.currentThread().interrupt();
        }

        return exitStatus;
    }

    /**
     * Indicates whether a process is still running.
     *
     * @param process the process to check to see if it is running
     * @return if the process is still running
     */
    public static boolean isProcessRunning(final Process process) {
        final int pid = getProcessId(process);
        final List<ProcessInfo> runningProcesses = getRunningProcesses();

        boolean result = false;
        for (final ProcessInfo procInfo : runningProcesses) {
            if (procInfo.pid == pid) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Determines the process id of the process using a regex on the toString
     * call on the process.
     *
     * @param process The process to determine the ID of
     * @return the process id
     */
    public static int getProcessId(final Process process) {
        int result = -1;
        final Pattern pidPattern = Pattern.compile(".*id=(\\d+).*");
        final Matcher pidMatcher = pidPattern.matcher(String.valueOf(process));
        if (!pidMatcher.find()) {
            Log.e(TAG, "Failed to find the process id in string: " + process);
        }
        else {
            result = Integer.parseInt(pidMatcher.group(1));
        }
        return result;
    }

    /**
     * This method retrieves info about all running processes.
     *
     * @return A list of all running processes (possibly empty)
     */
    public static List<ProcessInfo> getRunningProcesses() {
        return getRunningProcesses(null);
    }

    /**
     * This method retrieves info about all running processes.
     *
     * @param processNameFilter process name to filter, ignoring case, or null for all
     *
     * @return A list of all running processes (possibly empty)
     */
    public static List<ProcessInfo> getRunningProcesses(final String processNameFilter) {
        BufferedReader br = null;
        Process ps = null;
        final List<ProcessInfo> result = new ArrayList<ProcessInfo>();
        try {
            final ProcessBuilder builder = new ProcessBuilder("ps");
            builder.redirectErrorStream(true);
            ps = builder.start();
            br = new BufferedReader(new InputStreamReader(ps.getInputStream()));

            br.readLine();  //skip the header line
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                final ProcessInfo processInfo = parsePSLine(line);
                if (processInfo == null) {
                    Log.w(TAG, "Unrecognized ps output, skipping");
                } else {
                    if (processNameFilter == null
                            || processNameFilter.equalsIgnoreCase(processInfo.name)) {
                        result.add(processInfo);
                    }
                }
            }

        } catch (final IOException ioe) {
            Log.e(TAG, "IOException getting process list");
        } finally {
            StreamHelpers.closeReader(br);
            if (ps != null) {
                ps.destroy();
            }
        }
        return result;
    }

    /**
     * A class for storing process information.
     */
    public static class ProcessInfo {

        /**
         * The process id for the process.
         */
        public final int pid;

        /**
         * The name of the UID of the process.
         */
        public final String uidName;

        /**
         * The integer representation of the UID of the process.
         */
        public final int uid;

        /**
         * The name of the process.
         */
        public final String name;

        /**
         * Creates a new instance of ProcessInfo.
         *
         * @param processName The name of the process.
         * @param userName    The name of the UID of the process.
         * @param processId   The process id for the process.
         */
        public ProcessInfo(final String processName, final String userName, final int processId) {
            pid = processId;
            uidName = userName;
            uid = android.os.Process.getUidForName(userName);
            name = processName;
        }

    }

    private static ProcessInfo parsePSLine(final String line) {
        ProcessInfo result = null;
        final String[] fields = line.split("\\s+");
        if (fields.length >= 9) {
            final String uidName = fields[0];
            final String pidString = fields[1];
            final String processName = fields[8];

            try {
                final int pid = Integer.parseInt(pidString);
                result = new ProcessInfo(processName, uidName, pid);
            } catch (final NumberFormatException e) {
                //intentionally blank
            }
        }
        return result;
    }
}
