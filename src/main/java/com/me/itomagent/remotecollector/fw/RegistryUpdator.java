package com.me.itomagent.remotecollector.fw;

import com.adventnet.nfg.request.NFGServletComm;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RegistryUpdator {

    private static final Logger LOGGER = Logger.getLogger("rcout");
    private static final String REGISTRY_KEY = "HKLM\\SOFTWARE\\ManageEngine\\RemoteCollector";
    private static final long TIMEOUT_SECONDS = 30;

    private RegistryUpdator() {
    }

    public static void updateRegistry() {
        if (!System.getProperty("os.name", "").toLowerCase().contains("windows")) {
            LOGGER.log(Level.INFO, "RegistryUpdator : not Windows, no registry to update");
            return;
        }
        String build = String.valueOf(NFGServletComm.rcBuildNumber);
        ProcessBuilder builder = new ProcessBuilder("reg", "add", REGISTRY_KEY, "/v", "BuildNumber",
                "/t", "REG_SZ", "/d", build, "/f");
        builder.redirectErrorStream(true);
        try {
            Process process = builder.start();
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                LOGGER.log(Level.SEVERE, "RegistryUpdator : reg add did not finish in {0} s", TIMEOUT_SECONDS);
                return;
            }
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (process.exitValue() == 0) {
                LOGGER.log(Level.INFO, "RegistryUpdator : build number {0} recorded in {1}", new Object[]{build, REGISTRY_KEY});
            } else {
                LOGGER.log(Level.SEVERE, "RegistryUpdator : reg add failed with exit code {0}: {1}", new Object[]{process.exitValue(), output});
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "RegistryUpdator : could not run reg add", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOGGER.log(Level.SEVERE, "RegistryUpdator : interrupted while waiting for reg add", e);
        }
    }
}
