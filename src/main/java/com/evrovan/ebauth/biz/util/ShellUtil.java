/*
 * Runs one command through a shell process and gathers its output, error text and exit code into a
 * CommandResult. exec writes the command and an exit line to the shell's stdin and closes it. It
 * then reads stdout and stderr in turn with readAll and waits for the exit code.
 */
package com.evrovan.ebauth.biz.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

public class ShellUtil {

    /**
     * Either message is null when its stream gave no lines; if the shell cannot start, successMsg
     * is null and errorMsg holds the exception text.
     */
    public static class CommandResult {
        public int exitCode;
        public String errorMsg;
        public String successMsg;

        public CommandResult(int exitCode, String successMsg, String errorMsg) {
            this.exitCode = exitCode;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }
    }

    /**
     * Runs command in sh (su when isRoot); exit code -1 when it cannot be run
     */
    public static CommandResult exec(String command, boolean isRoot) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.write(command.getBytes());
            // The newline ends the command line and exit makes the shell quit after it, so the
            // reads below reach the end of their streams.
            os.writeBytes("\n");
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            String success = readAll(new BufferedReader(new InputStreamReader(process.getInputStream())));
            String error = readAll(new BufferedReader(new InputStreamReader(process.getErrorStream())));
            int exitCode = process.waitFor();
            return new CommandResult(exitCode, success, error);
        } catch (Exception e) {
            return new CommandResult(-1, null, e.toString());
        } finally {
            if (process != null) {
                // destroy is called on every path, including after a normal exit.
                process.destroy();
            }
        }
    }

    public static String readAll(BufferedReader reader) throws java.io.IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append('\n');
        }
        reader.close();
        // Each line gains a trailing newline, so one-line output ok returns ok followed by a
        // newline; no lines at all gives null, not an empty string.
        return sb.length() == 0 ? null : sb.toString();
    }
}
