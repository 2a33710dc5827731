package com.me.itomagent.e2e;

import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Runs the server stand-in and the collector as the README starts them: each in a process of its own,
 * the collector on a copy of home/ under target/e2e/NAME/.
 */
public final class Harness {

    static final Path REPO = Paths.get(System.getProperty("repo.dir", ".")).toAbsolutePath().normalize();
    static final String CLASSPATH = REPO.resolve("target/classes") + File.pathSeparator + REPO.resolve("target/lib") + File.separator + "*";
    static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    private static final AtomicInteger INBOX_COUNT = new AtomicInteger();

    private Harness() {
    }

    static Path workDir(String name) throws IOException {
        Path dir = REPO.resolve("target/e2e/" + name);
        deleteTree(dir);
        Files.createDirectories(dir);
        return dir;
    }

    static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out after " + seconds + " s waiting for: " + what);
            }
            Thread.sleep(250);
        }
    }

    static String read(Path file) {
        try {
            return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }

    static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    static Properties load(Path file) throws IOException {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(file.toFile())) {
            p.load(in);
        }
        return p;
    }

    static Properties props(String... lines) {
        Properties p = new Properties();
        for (String line : lines) {
            String[] kv = line.split("=", 2);
            p.setProperty(kv[0], kv[1]);
        }
        return p;
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static DataContainer container(Object data, int notificationType, int priority, String requestType, String sensorId) throws IOException {
        DataContainer dc = DataContainerUtil.getDataContainer(data, requestType, requestType, "TEST");
        dc.setNotificationType(notificationType);
        dc.setDataPriority(priority);
        dc.setSensorID(sensorId);
        return dc;
    }

    /** Writes a zip holding the given entries (name, then content), in that order. */
    static Path zip(Path target, Object... entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target.toFile()))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                Object content = entries[i + 1];
                out.write(content instanceof Path ? Files.readAllBytes((Path) content) : content.toString().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return target;
    }

    /** Runs a tool of the JDK (keytool, jarsigner) and fails when it does. */
    static void jdkTool(String tool, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", tool).toString()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new AssertionError(tool + " failed: " + out);
        }
    }

    /** A key store holding one key pair (alias "signer", password "changeit"), as a signer's and a trusting side's store. */
    static Path signerKeyStore(Path file) throws Exception {
        jdkTool("keytool", "-genkeypair", "-alias", "signer", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Upgrade Signer",
                "-validity", "30", "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", "changeit");
        return file;
    }

    /** Copies the installation folder home/ of the repository to target. */
    static Path copyHome(Path target) throws IOException {
        Path source = REPO.resolve("home");
        try (Stream<Path> walk = Files.walk(source)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                Path copy = target.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(p, copy, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return target;
    }

    static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> walk = Files.walk(dir)) {
                walk.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
        }
    }

    /** The central server stand-in, started as the README starts it. */
    static final class Server {
        final Path folder;
        final int port;
        private Process process;

        Server(Path folder) throws IOException {
            this(folder, freePort());
        }

        Server(Path folder, int port) {
            this.folder = folder;
            this.port = port;
        }

        Server start() throws Exception {
            Files.createDirectories(folder);
            process = new ProcessBuilder(JAVA, "-cp", CLASSPATH, "com.me.itomagent.standin.CentralServer", String.valueOf(port), folder.toString())
                    .redirectErrorStream(true).redirectOutput(folder.resolve("console.txt").toFile()).start();
            await("server stand-in on port " + port, 60, () -> read(folder.resolve("console.txt")).contains("listening"));
            return this;
        }

        void stop() {
            if (process != null) {
                process.destroyForcibly();
                try {
                    process.waitFor(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        String received() {
            return read(folder.resolve("received.log"));
        }

        /** Hands a container to the collector on its next read. */
        void send(DataContainer dc) throws IOException {
            Path inbox = Files.createDirectories(folder.resolve("inbox"));
            Path tmp = folder.resolve("container.tmp");
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp.toFile()))) {
                out.writeObject(dc);
            }
            Files.move(tmp, inbox.resolve(String.format("dc%05d.ser", INBOX_COUNT.incrementAndGet())), StandardCopyOption.ATOMIC_MOVE);
        }

        boolean inboxEmpty() {
            String[] left = folder.resolve("inbox").toFile().list();
            return left == null || left.length == 0;
        }

        /** Hands a file to the collector on its next file read. */
        void sendFile(Path file) throws IOException {
            Path outbox = Files.createDirectories(folder.resolve("outbox"));
            Path tmp = folder.resolve(file.getFileName() + ".tmp");
            Files.copy(file, tmp, StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp, outbox.resolve(file.getFileName()), StandardCopyOption.ATOMIC_MOVE);
        }
    }

    /** A collector installation (a copy of home/) and the collector processes started on it. */
    static final class Collector {
        final Path home;

        Collector(Path workDir, Server server, String... confLines) throws IOException {
            this(server, copyHome(workDir.resolve("home")), confLines);
        }

        /** An installation already in place, the one the tests' own process runs on included. */
        Collector(Server server, Path home, String... confLines) throws IOException {
            this.home = home;
            conf("NFA_WEB_PORT=" + server.port);
            conf(confLines);
        }

        /** Sets lines (KEY=VALUE) in conf/sensor/Conf.properties. */
        void conf(String... lines) throws IOException {
            Path file = home.resolve("conf/sensor/Conf.properties");
            Properties p = load(file);
            p.putAll(props(lines));
            try (FileOutputStream out = new FileOutputStream(file.toFile())) {
                p.store(out, null);
            }
        }

        Properties conf() throws IOException {
            return load(home.resolve("conf/sensor/Conf.properties"));
        }

        String sensorId() throws IOException {
            return conf().getProperty("SENSOR_ID");
        }

        /** Starts the collector as the README does; extra class path entries go after the program's own. */
        Process start(String... extraClasspath) throws IOException {
            String classpath = String.join(File.pathSeparator, CLASSPATH, String.join(File.pathSeparator, extraClasspath));
            return new ProcessBuilder(JAVA, "-Dserver.home=" + home, "-cp", classpath,
                    "com.me.itomagent.remotecollector.startup.fw.RemoteCollectorStarter")
                    .directory(home.toFile()).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(home.resolve("console.txt").toFile())).start();
        }

        /** Starts the collector and waits until its three modules are started. */
        Collector startAndWait() throws Exception {
            String started = "[ NPSService ] [ STARTED ]";
            int before = count(log("startup"), started);
            start();
            await("the three modules STARTED", 90, () -> count(log("startup"), started) > before);
            return this;
        }

        /** How many handshakes with the server this installation's collectors have logged. */
        int handshakes() {
            return count(log("rcout"), "Handshake with Main Server is successful");
        }

        /** The text of logs/NAME*.txt. */
        String log(String name) {
            StringBuilder sb = new StringBuilder();
            File[] files = home.resolve("logs").toFile().listFiles((d, n) -> n.startsWith(name) && n.endsWith(".txt"));
            if (files != null) {
                for (File f : files) {
                    sb.append(read(f.toPath()));
                }
            }
            return sb.toString();
        }

        /** Ends every collector process of this installation, restarted ones and waiting restart scripts included. */
        void stop() {
            for (int quietChecks = 0; quietChecks < 3; ) {
                List<ProcessHandle> ours = ProcessHandle.allProcesses().filter(this::isOurs).toList();
                quietChecks = ours.isEmpty() ? quietChecks + 1 : 0;
                // restart scripts first, so that they start nothing more; collectors get the time to run their shutdown hook
                ours.stream().filter(ph -> ph.info().commandLine().orElse("").contains("NFGRestart.sh")).forEach(ProcessHandle::destroyForcibly);
                ours.forEach(ProcessHandle::destroy);
                for (ProcessHandle ph : ours) {
                    try {
                        ph.onExit().get(15, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        ph.destroyForcibly();
                    }
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        private boolean isOurs(ProcessHandle ph) {
            String cmd = ph.info().commandLine().orElse("");
            if (cmd.contains("-Dserver.home=" + home)) {
                return true;
            }
            try {
                return cmd.contains("NFGRestart.sh") && Paths.get("/proc", String.valueOf(ph.pid()), "cwd").toRealPath().equals(home.toRealPath());
            } catch (IOException e) {
                return false;
            }
        }
    }
}
