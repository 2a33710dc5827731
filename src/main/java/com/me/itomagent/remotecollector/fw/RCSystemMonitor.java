/*
 * A background thread that logs a resource report to the "smout" logger every 30 minutes. The
 * report covers system and JVM CPU load, physical memory, JVM heap and non-heap use, and disk
 * space for "/" and for the install root. init creates and starts an instance. stopMonitoring
 * clears a volatile flag and interrupts the sleep so the loop ends promptly. printDiskSpace is
 * also public and returns the disk figures in whole gigabytes.
 */
package com.me.itomagent.remotecollector.fw;

import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RCSystemMonitor extends Thread {
    
    private static Logger logger = Logger.getLogger("smout");

    /**
     * Reading rootDir here makes RCFileConstants initialise before this class finishes loading.
     */
    private static final String INSTALL_PATH = RCFileConstants.rootDir;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which fits in int arithmetic before widening to long.
     */
    private static final long INTERVAL = 30 * 60 * 1000; // 30 minutes

    /**
     * Volatile, so a flag cleared from another thread through stopMonitoring is seen by the loop.
     */
    private volatile boolean running = true;
    
    /**
     * 1024^3 = 1,073,741,824, which still fits in int arithmetic. Integer division truncates, so
     * 1.9 GB is reported as 1.
     */
    long toGB = 1024 * 1024 * 1024;
    long toMB = 1024 * 1024;

    @Override
    public void run() {
        while (running) {
            try {
                logger.log(Level.INFO, "===== System Monitoring Report =====");
                printSystemCPU();
                printJVMCpu();
                printSystemMemory();
                printJVMMemory();
                printDiskSpace("/");
                printDiskSpace(INSTALL_PATH);
                logger.log(Level.INFO, "====================================\n");

                // The sleep comes after the report, so the first report is logged as soon as the
                // thread starts.
                Thread.sleep(INTERVAL);

            } catch (InterruptedException e) {
                logger.log(Level.INFO, "SystemMonitor interrupted. Stopping...");
                running = false; // Exit loop safely
            }
        }
    }
    
    public void stopMonitoring() {
        running = false;
        // Without the interrupt, the loop would notice the cleared flag only after the current
        // sleep of up to 30 minutes ends.
        this.interrupt(); // Interrupt sleep
    }

    // System-wide CPU Load
    private void printSystemCPU() {
        // The com.sun.management variant of the bean is needed for the CPU load and physical
        // memory methods.
        OperatingSystemMXBean osBean = java.lang.management.ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
        // The bean returns a fraction from 0.0 to 1.0, or a negative value when the load is
        // unavailable; for example, 0.25 becomes 25.0.
        double cpuLoad = osBean.getSystemCpuLoad() * 100;
        logger.log(Level.INFO, "System CPU Load: {0}", cpuLoad);
    }

    // JVM CPU usage (Process CPU Load)
    private void printJVMCpu() {
        OperatingSystemMXBean osBean = java.lang.management.ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
        double jvmCpuLoad = osBean.getProcessCpuLoad() * 100;
        logger.log(Level.INFO, "JVM CPU Load   : {0}", jvmCpuLoad);
    }

    // Total system memory (physical)
    private void printSystemMemory() {
        OperatingSystemMXBean osBean = java.lang.management.ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
        long total = osBean.getTotalPhysicalMemorySize();
        long free = osBean.getFreePhysicalMemorySize();
        long used = total - free;
        logger.log(Level.INFO, "System Memory  : Used {0} GB / Total {1} GB", new Object[]{used / toGB, total / toGB});
    }

    // JVM heap and non-heap memory usage
    private void printJVMMemory() {
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
        MemoryUsage nonHeapUsage = memoryBean.getNonHeapMemoryUsage();
        // getMax returns -1 when no maximum is defined, and -1 / toMB logs as 0.
        logger.log(Level.INFO, "JVM Heap Memory    : Used {0} MB / Max {1} MB", new Object[]{heapUsage.getUsed() / toMB, heapUsage.getMax() / toMB});
        logger.log(Level.INFO, "JVM Non-Heap Memory: Used {0} MB / Max {1} MB ", new Object[]{nonHeapUsage.getUsed() / toMB, nonHeapUsage.getMax() / toMB});
    }

    public Properties printDiskSpace(String path) {
        Properties diskProperties = new Properties();
        File folder = new File(path);
        // A missing path returns null rather than empty Properties, so callers must check.
        if (!folder.exists()) {
            logger.log(Level.INFO, "Path does not exist: " + path);
            return null;
        }
        long total = folder.getTotalSpace();
        long free = folder.getFreeSpace();
        // Usable space can be below free space because it counts only what this JVM may write.
        long usable = folder.getUsableSpace();
        diskProperties.setProperty("total", String.valueOf(total / toGB));
        diskProperties.setProperty("free", String.valueOf(free / toGB));
        diskProperties.setProperty("usable", String.valueOf(usable / toGB));
        logger.log(Level.INFO, "Disk Space ({0}): Total {1} GB | Free {2} GB | Usable {3} GB", new Object[]{folder.getAbsolutePath(), total / toGB, free / toGB, usable / toGB});
        return diskProperties;
    }
    
    public static void init(){
        // Each call starts a separate monitor thread, and the instance is neither kept nor
        // returned.
        RCSystemMonitor monitor = new RCSystemMonitor();
        monitor.start();
    }
}
