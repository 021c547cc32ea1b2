/*
 * Captures this process's own log output by running the logcat command and joining its lines.
 */
package com.mileren.newton.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogCatReader {

    /**
     * This process's recent logcat lines, or "" where logcat cannot run.
     */
    public static String getLogcat(Context context) {
        StringBuilder log = new StringBuilder();
        try {
            // -d makes logcat dump the current buffer and exit, so the read loop below ends. --pid
            // restricts the output to this app's process id.
            Process logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "--pid=" + android.os.Process.myPid()});
            BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, including the last, ends with a newline.
                log.append(line).append("\n");
            }
            reader.close();
        } catch (IOException e) {
            // Any output gathered before the failure is discarded.
            return "";
        }
        return log.toString();
    }
}
