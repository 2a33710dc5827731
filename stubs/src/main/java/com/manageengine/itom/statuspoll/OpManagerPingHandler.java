// Stand-in for the maker's ping and trace route handler: runs the system ping and traceroute commands
// (no shell; each run bounded in time) and returns what they print.
package com.manageengine.itom.statuspoll;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OpManagerPingHandler {

    private static final long PING_TIME_LIMIT_SECONDS = 30;
    private static final long TRACEROUTE_TIME_LIMIT_SECONDS = 120;

    /** The output of "ping -c 4 host", or the error text when it cannot run. */
    public static String getPingResultFromSnapShotPage(String host) {
        return run(Arrays.asList("ping", "-c", "4", host), PING_TIME_LIMIT_SECONDS);
    }

    /** Properties "hostName" (the host) and "output" (what "traceroute -m maxhops -w timeout host" printed). */
    public static Properties traceRoute(String host, String maxhops, String timeout) {
        Properties result = new Properties();
        result.setProperty("hostName", host == null ? "" : host);
        String hops = (maxhops == null || maxhops.trim().isEmpty()) ? "30" : maxhops.trim();
        String wait = (timeout == null || timeout.trim().isEmpty()) ? "3" : timeout.trim();
        result.setProperty("output", run(Arrays.asList("traceroute", "-m", hops, "-w", wait, host), TRACEROUTE_TIME_LIMIT_SECONDS));
        return result;
    }

    private static String run(List<String> command, long timeLimitSeconds) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Process process = null;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            InputStream processOutput = process.getInputStream();
            Thread reader = new Thread(() -> {
                try (InputStream in = processOutput) {
                    in.transferTo(output);
                } catch (IOException ex) {
                    // the stream closes when the process is destroyed
                }
            });
            reader.setDaemon(true);
            reader.start();
            boolean finished = process.waitFor(timeLimitSeconds, TimeUnit.SECONDS);
            if (!finished) {
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
            }
            reader.join(5000);
            String text = output.toString(Charset.defaultCharset());
            return finished ? text : text + "\n" + command.get(0) + " stopped after " + timeLimitSeconds + " seconds";
        } catch (IOException ex) {
            Logger.getLogger("rcerr").log(Level.SEVERE, "Could not run " + command, ex);
            return "Could not run " + command.get(0) + ": " + ex.getMessage();
        } catch (InterruptedException ex) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            return "Interrupted while running " + command.get(0);
        }
    }
}
