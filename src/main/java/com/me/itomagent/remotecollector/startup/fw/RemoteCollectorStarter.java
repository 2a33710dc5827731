/*
 * Boots the remote collector process. It takes a lock file, loads configuration and logging,
 * installs a default uncaught-exception handler and a shutdown hook, then starts each module
 * listed in the modules configuration on its own thread. Modules are ServiceInterface classes
 * tracked by name in moduleObj and moduleThreads, and shutDownAllModule walks both maps to stop
 * them. Startup runs one module at a time, because startModule blocks until a module reports
 * started or drops out after failing. A startup failure, a requested FIPS restart or an uncaught
 * exception in any thread ends in restartService, which launches a restart script and exits the
 * JVM.
 */
package com.me.itomagent.remotecollector.startup.fw;

import com.me.itomagent.remotecollector.cert.RCTruststoreManager;
import com.me.itomagent.remotecollector.fw.RCFileConstants;
import com.me.itomagent.remotecollector.fw.RemoteCollectorUtil;
import com.me.itomagent.remotecollector.log.LogManager;
import com.me.itomagent.remotecollector.scheduler.ScheduleManager;
import com.me.itomagent.remotecollector.startup.services.CleanUpOperator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RemoteCollectorStarter {

    /**
     * Used by the static methods and by code that runs before LogManager is initialized.
     */
    private static final Logger LOG = Logger.getLogger("rcout");
    /**
     * Starts as a plain logger named after the class, so generateLockFile logs here; initialize
     * swaps it for the LogManager "startup" logger once logging is configured.
     */
    private Logger startUpLogger = Logger.getLogger(RemoteCollectorStarter.class.getName());
    /**
     * Thread running each module, keyed by module name. It is written by startModules on the
     * caller's thread and read only to interrupt the threads on shutdown.
     */
    private final Map<String, Thread> moduleThreads = new HashMap<String, Thread>();

    /**
     * Module instances keyed by name; concurrent because module threads add and remove entries
     * while the starter thread polls them.
     */
    private final Map<String, ServiceInterface> moduleObj = new ConcurrentHashMap<>();

    private RemoteCollectorStarter() {

    }

    private static RemoteCollectorStarter instance = null;

    public static void main(String[] args) {
        getInstance().start();
    }

    public static synchronized RemoteCollectorStarter getInstance() {
        if (instance == null) {
            instance = new RemoteCollectorStarter();
        }
        return instance;
    }

    /**
     * Exceptions from initialize or startModules land in the catch, which stops the modules
     * created so far, waits 10 seconds and relaunches through restartService.
     */
    public void start() {
        try {
            initialize();

            // Installed after initialize, so startUpLogger already points at the startup logger
            // whenever the handler logs.
            Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
            addShutdownHook();
            startModules();
        } catch (Exception e) {

            startUpLogger.log(Level.SEVERE, "[ Starter ] Exception Found while starting the Remote Collector: " + e.getMessage());
            startUpLogger.log(Level.SEVERE, "[ Starter ] Going to Shutdown the Agent");
            e.printStackTrace();
            shutDownAllModule();
            try {
                Thread.sleep(10000);
            } catch (Exception ie) {
            }
            restartService();
        }

    }

    /**
     * generateLockFile runs first and may exit the JVM before anything else loads, and
     * RemoteCollectorUtil.init runs before getRCProp is read below.
     */
    private void initialize() throws Exception {
        generateLockFile();
        loadRequiredConfigurations();

        LogManager.getInstance().initialize(RCFileConstants.LOGS_CONF_FILE, RCFileConstants.LOGS_DIR);
        
        // Restart the agent when a FIPS restart is requested
        if(Boolean.parseBoolean(RemoteCollectorUtil.getRCProp().getProperty("NeedFIPSRestart"))) {
        	restartService();
            // restartService normally ends the JVM. If it fails and returns, this return skips the
            // truststore, cleanup and logger swap, and start carries on with module startup.
            return;
        }

        RCTruststoreManager.loadCertificateStoreProps();
        new CleanUpOperator().start();
        this.startUpLogger = LogManager.getInstance().getLogger("startup");

    }

    /**
     * Failures are logged and swallowed, so startup continues with whatever configuration
     * RemoteCollectorUtil holds.
     */
    private void loadRequiredConfigurations() {
        try {
            RemoteCollectorUtil.init();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Error loading configurations", e);
        }
    }

    public boolean startModules() {
        return startModules(null);
    }

    /**
     * Reads MODULES_CONF line by line into a LinkedHashMap, so file order sets start order. Each
     * key=className entry is a module, and a key_args entry holds its space-separated arguments.
     * Example: the lines m1=a.B and m1_args=-p 80 start module m1 with class a.B and args [-p,
     * 80]. A non-null moduleName restricts startup to that key. Read errors are only logged, and
     * the method returns true in every case.
     */
    public boolean startModules(String moduleName) {
        try {
            String filePath = RCFileConstants.MODULES_CONF;
            LinkedHashMap<String, String> orderedProperties = new LinkedHashMap<>();

            try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }

                    int equalIndex = line.indexOf("=");
                    // A line without '=' or starting with '=' is ignored; a repeated key keeps its
                    // first position but takes the last value.
                    if (equalIndex > 0) {
                        String key = line.substring(0, equalIndex).trim();
                        String value = line.substring(equalIndex + 1).trim();
                        orderedProperties.put(key, value);
                    }
                }
            } catch (IOException e) {
                LOG.log(Level.SEVERE, "Error starting modules", e);
            }

            for (Map.Entry<String, String> entry : orderedProperties.entrySet()) {
                String key = entry.getKey();
                // _args entries are consumed through their module key and are never started
                // themselves.
                if ((moduleName != null && !moduleName.equals(key)) || key.endsWith("_args")) {
                    continue;
                }

                String[] arg = null;
                if (orderedProperties.containsKey(key + "_args")) {
                    // Splits on single spaces, so two adjacent spaces yield an empty argument.
                    arg = orderedProperties.get(key + "_args").split(" ");
                } else {
                    arg = new String[0];
                }

                // A module whose instance exists but is not started is started again, and its
                // thread entry is replaced.
                boolean isStarted = moduleObj.containsKey(key) ? moduleObj.get(key).isStarted() : false;
                if (!isStarted) {
                    Thread t = startModule(key, entry.getValue(), arg);
                    moduleThreads.put(key, t);
                }
            }

        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "Error starting modules", e);
        }
        return true;
    }

    /**
     * Creates the module on a new thread and blocks the caller until it is up. The latch is
     * released once the instance is in moduleObj, so the caller waits at most 5 seconds for class
     * loading and instantiation. A timeout throws, the outer catch prints it, and the new thread
     * is returned.
     */
    public Thread startModule(String name, String className, String[] args) {

        Thread t = null;
        try {
			CountDownLatch latch = new CountDownLatch(1);

            t = new Thread(() -> {

                try {
                    // The class must be loadable, instantiable with no arguments and a
                    // ServiceInterface. Otherwise the catch runs before the latch is released, and
                    // the caller times out.
                    Class serverClass = Class.forName(className);
                    ServiceInterface server = (ServiceInterface) serverClass.newInstance();
                    startUpLogger.log(Level.SEVERE, "Adding Module  :: " + name + " Server is Started : "
					+ server.isStarted());
                    moduleObj.put(name, server);
					latch.countDown();
                    startUpLogger.log(Level.SEVERE, "moduleObj in the Maps are  :: " + moduleObj);
                    // startServer runs on this module thread; registration with ServicesUtil
                    // happens only if it returns without throwing.
                    server.startServer(args);
                    ServicesUtil.registerService(name, server);

                } catch (Exception apExp) {
                    startUpLogger.log(Level.SEVERE, "[ Starter ] Exception Found while starting the module : " + name + " - " + apExp.getMessage());
                    startUpLogger.log(Level.SEVERE, "[ Starter ] Going to Shutdown the Agent");
                    apExp.printStackTrace();
                    // A failing module stops every module, then leaves moduleObj, which ends the
                    // caller's wait loop below.
                    shutDownAllModule();
                    moduleObj.remove(name);

                }
            });

            t.start();

            try {
				if (!latch.await(5, TimeUnit.SECONDS)) {
                    throw new Exception("Timeout while waiting for module " + name + " to be registered.");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new Exception("Thread interrupted while waiting for module to be added.");
           }

            startUpLogger.log(Level.SEVERE, "[ Starter ] [ " + name + " ] [ STARTING ]");
            startUpLogger.log(Level.SEVERE, "Is ModuleObj Null " + moduleObj.get(name));
            startUpLogger.log(Level.SEVERE, "moduleObj.get(modName).isStarted()  " + (moduleObj.get(name).isStarted()));

            // Polls once a second for as long as the instance stays in moduleObj and reports not
            // started.
            while ((moduleObj.get(name) != null) && (moduleObj.get(name).isStarted() == false)) {
                try {
                    startUpLogger.log(Level.SEVERE, "[ Starter ] [ " + name + " ] [ IN PROGRESS ]");
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Also logged when the module was removed after failing.
            startUpLogger.log(Level.SEVERE, "[ Starter ] [ " + name + " ] [ STARTED ]");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return t;
    }

    /**
     * Runs the platform restart script from the working directory, with its output and errors
     * going to restart_out.txt and restart_err.txt there. It gives the script 2 seconds, then
     * exits with status 1, which runs the shutdown hook and so stops the modules. An exception is
     * printed, the method returns normally and the JVM keeps running.
     */
    public static void restartService() {
        try {
            boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");
            String cmd;

            if (isWindows) {
                cmd = "NFGRestart.bat";
                LOG.info("Debug :: The command : " + cmd + " == " + System.getProperty("user.dir")); //No I18N
            } else {
                cmd = "./NFGRestart.sh";
                LOG.info("Debug :: The command : " + cmd); //No I18N
            }

            File workingDir = new File(System.getProperty("user.dir"));
            File outFile = new File(workingDir, "restart_out.txt");
            File errFile = new File(workingDir, "restart_err.txt");

            ProcessBuilder pb = new ProcessBuilder();

            if (isWindows) {
                pb.command("cmd", "/c", cmd);
            } else {
                pb.command("/bin/sh", "-c", cmd);
            }

            pb.directory(workingDir);
            pb.redirectOutput(outFile);
            pb.redirectError(errFile);

            pb.start();
            Thread.sleep(2000);

            System.exit(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles every thread without its own handler. Every uncaught throwable, out-of-memory or
     * not, signals a critical issue to ScheduleManager and restarts the service.
     */
    class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        public UncaughtExceptionHandler() {
        }

        @Override
        public void uncaughtException(Thread th, Throwable ex) {
            // Matched on the throwable's text, so any message containing that class name also
            // matches; no stack trace is logged in this branch.
            if (ex.toString().contains("java.lang.OutOfMemoryError")) {
                startUpLogger.log(Level.SEVERE, "[ Starter ] [ Out Of Memory exception Caught ] ");

            } else {
                startUpLogger.log(Level.SEVERE, "[ Starter ] You crashed thread " + th.getName());
                startUpLogger.log(Level.SEVERE, "[ Starter ] Exception was: ", ex);
            }
            ScheduleManager.signalCriticalIssue();
            restartService();
        }
    }

    /**
     * Single-instance guard in the working directory. If the upgrade lock is present, the process
     * exits 0. If the agent lock is present, it is deleted and the process exits 10, so the next
     * launch finds no lock. Otherwise the lock is created and marked for deletion at normal JVM
     * exit. These exits happen before the shutdown hook exists.
     */
    private void generateLockFile() {
        try {
            File lckFile = new File("itomagent.lck");
            File updlckFile = new File("UpgradeInProgress.lck");

            if (updlckFile.exists()) {
                startUpLogger.log(Level.SEVERE, "[ Starter ] " + System.getProperty("product.name")
                        + " upgrade in progress.");
                System.exit(0);
            } else if (lckFile.exists()) {
                startUpLogger.log(Level.SEVERE, "[ Starter ] " + System.getProperty("product.name")
                        + " already running.");
                lckFile.delete();
                System.exit(10);
            } else {
                lckFile.createNewFile();
                lckFile.deleteOnExit();
            }
        } catch (Exception e) {
            startUpLogger.log(Level.SEVERE, "[ Starter ] Error generating lock file: " + e.getMessage(), e);
            System.exit(10);
        }
    }

    /**
     * The hook also runs on the System.exit in restartService and on normal JVM termination.
     */
    public void addShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                startUpLogger.log(Level.SEVERE, "[ Starter ] Shutdown Hook Started");
                shutDownAllModule();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
    }

    /**
     * Deletes the agent lock, calls shutDown on each module instance, then interrupts each module
     * thread. A failing shutDown is printed and the rest still run, and entries stay in both maps.
     */
    public void shutDownAllModule() {
        try {

            startUpLogger.log(Level.SEVERE, "[ Starter ] Shutting Down the Modules");

            try {
                File lckFile = new File("itomagent.lck");
                if(lckFile.exists()){
                lckFile.delete();}
            } catch (Exception e) {
            }

            startUpLogger.log(Level.SEVERE, "ShutDown ::: " + moduleObj);
            Iterator<Map.Entry<String, ServiceInterface>> it = moduleObj.entrySet().iterator();
            while (it.hasNext()) {

                try {
                    Map.Entry<String, ServiceInterface> mod = it.next();
                    startUpLogger.log(Level.SEVERE, "Shut Down the Module : " + mod.getKey());
                    ServiceInterface server = mod.getValue();
                    server.shutDown();

                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }

            Set set = moduleThreads.keySet();

            Iterator itr = set.iterator();
            while (itr.hasNext()) {
                Thread t = moduleThreads.get(itr.next());
                // Interrupt only; the threads are not joined, so modules may still be stopping
                // when this returns.
                t.interrupt();
                t = null;

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
