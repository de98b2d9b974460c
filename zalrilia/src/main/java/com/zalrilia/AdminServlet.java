/*
 * Lets an HTTP client start, stop or restart a local application server instance. Each request
 * goes through verifyInputs, which fills per-request instance fields from the query string or a
 * url-encoded form body. Next come a credential check against a properties file under the
 * jetty.home directory and validateServer, which turns the server name into a directory under the
 * install root. Only then is the command dispatched. Start and stop use the Windows service
 * control tools when a matching service exists, and otherwise launch a bootstrap JVM through Ant
 * tasks. Either way they then poll the server's administrator page over HTTP to confirm the
 * change.
 */
package com.zalrilia;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.ExecTask;
import org.apache.tools.ant.taskdefs.Java;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;

/**
 * Holds one request's inputs in instance fields, so correctness depends on service being
 * synchronized; the fields are overwritten at the start of every request.
 */
public class AdminServlet extends HttpServlet {

    private static final String JETTY_SECURITY_PROPERTIES="security.properties";
    private static final String INSTALL_PROPERTIES ="installvariables.properties";
    /**
     * Placeholder text in jvm.config values that is replaced with the instance directory before
     * the values are used as JVM arguments or paths.
     */
    private static final String applicationhome = "{application.home}";
    private static final Logger logger = Logger.getLogger(AdminServlet.class.getName());
    /**
     * Used only as the enclosing instance for creating its inner exception classes with the
     * exceptions.new syntax.
     */
    private ServerManagerExceptions exceptions = new ServerManagerExceptions();
    /**
     * The credentials, command, host, port and server name are filled by verifyInputs; directory
     * is set by validateServer and read by every start/stop helper.
     */
    private String username;
    private String password;
    private String command;
    private String server;
    private String host;
    private String port;
    private String serviceName;
    private String directory;
    /**
     * Taken from the jetty.home system property on each request and used to locate both the
     * security file and the install-variables file.
     */
    private String jettyhome;

    /**
     * Any ServerManagerException from validation, authentication or the start/stop step is logged
     * and answered with a fixed XML error element. On success nothing is written to the response
     * body. Other runtime exceptions are not caught here.
     */
    @Override
    protected synchronized void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            // The inputs are parsed and kept in instance fields shared by all requests, so requests
            // are served one at a time and the steps below read only this request's values.
            verifyInputs(request);
            // Read only after the inputs are parsed, so a request with missing parameters is
            // rejected before this property is checked.
            jettyhome = System.getProperty("jetty.home");
            if (Objects.isNull(jettyhome)) {
                throw exceptions.new GenericServerManagerException("IllegalStateException", "The 'jetty.home' system property is not set. This property is required to configure Jetty server.");
            }
            // The expected file is <jetty.home>/etc/security.properties, which must hold a plain
            // username and the uppercase hex SHA-256 of the password.
            String securityfile = jettyhome + File.separator + "etc" + File.separator + JETTY_SECURITY_PROPERTIES;
            Properties securityvar = Load(securityfile);
            String storeduname = securityvar.getProperty("username");
            String storedpasswd = securityvar.getProperty("password");

            // A missing username or password property makes equals return false, so the request is
            // rejected rather than failing with a null error. The submitted password is hashed the
            // same way the stored value must have been, and the two are compared as strings.
            if (!username.equals(storeduname) || !hash(password, "SHA-256").equals(storedpasswd)) {
                throw exceptions.new InvalidCredsException();
            }

            validateServer();

            // The command is matched case-insensitively; any value that is neither the start nor
            // the stop constant falls through to a restart.
            if (command.equalsIgnoreCase(ServerManagerConstants.STARTSERVER)) {
                this.startServer();
            } else if (command.equalsIgnoreCase(ServerManagerConstants.STOPSERVER)) {
                this.stopServer();
            } else {
                this.restartServer();
            }
        } catch (final ServerManagerException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            String xmlString = "<smerrmessage>"
                    + "An unexpected error occurred while attempting to connect to the remote server. Refer logs for more details."
                    + "</smerrmessage>";
            response.getOutputStream().print(xmlString);
        }
    }

    /**
     * Loads a properties file and wraps any I/O failure, including a missing file, in a
     * GenericServerManagerException carrying the original exception's class name and message.
     */
    private Properties Load(String file) throws ServerManagerException {
        FileInputStream fio = null;
        Properties props = null;
        try {

            fio = new FileInputStream(file);
            props = new Properties();
            props.load(fio);

        } catch (IOException e) {
            throw exceptions.new GenericServerManagerException(e.getClass().getName(), e.getMessage());
        } finally {
            // The stream is closed even if parsing fails; a failure while closing is ignored so it
            // cannot hide the original result.
            if (fio != null) {
                try {
                    fio.close();
                } catch (IOException ignored) {
                }
            }

        }
        return props;
    }

    /**
     * Returns the digest of input as uppercase hex. For SHA-256 the result is always 64
     * characters.
     */
    private String hash(String input, String algorithm) throws ServerManagerException {
        byte[] byteinput = null;
        try {
            // Uses the platform default charset, so a non-ASCII password hashes to the stored
            // value only if that value was made with the same encoding.
            byteinput = input.getBytes();
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.reset();
            digest.update(byteinput);
            byteinput = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw exceptions.new GenericServerManagerException(e.getClass().getName(), e.getMessage());
        }
        return stringify(byteinput);
    }

    /**
     * Converts each byte to two uppercase hex digits, high nibble first; for example byte 0x3A
     * gives "3A" and byte -1 (0xFF) gives "FF".
     */
    private String stringify(byte[] buf) {
        final StringBuffer sb = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            // Masking with 0xF0 before shifting drops the sign extension of negative bytes, so h
            // stays in 0..15.
            final int h = (buf[i] & 0xF0) >> 4;
            final int l = (buf[i] & 0x0F);
            sb.append((char) (h > 9 ? 'A' + h - 10 : '0' + h));
            sb.append((char) (l > 9 ? 'A' + l - 10 : '0' + l));
        }
        return sb.toString();
    }

    /**
     * Runs "sc.exe qc" on the quoted service name and returns true only if one output line
     * contains this instance's bin service executable path and ends with that executable name,
     * with or without a closing quote. This ties a Windows service to the chosen instance
     * directory.
     */
    private boolean isColdFusionService(String escapedServiceName) throws IOException, InterruptedException {
        // The quotes from the caller keep a service name with spaces as one sc argument; stderr is
        // merged so error text is read on the same stream.
        final ProcessBuilder builder = new ProcessBuilder("sc.exe", "qc", escapedServiceName).redirectErrorStream(true);
        final Process coldfusionProcess = builder.start();
        coldfusionProcess.waitFor();
        final String serviceExecutable = directory + File.separator + "bin" + File.separator + "coldfusionsvc.exe";

        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(coldfusionProcess.getInputStream()))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // Both checks are needed: the path check ties the service to this directory, and
                // the suffix check rejects lines where the path is followed by other text.
                if (line.contains(serviceExecutable) && (line.endsWith("coldfusionsvc.exe") || line.endsWith("coldfusionsvc.exe\""))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Starts the instance and waits for its administrator page to answer. Any exception during
     * launch or polling is swallowed, and a failed start is reported as
     * ServerStatusChangeFailedException.
     */
    private void startServer() throws ServerManagerException {

        String jvmConfig = directory + File.separator + "bin" + File.separator + "jvm.config";

        boolean status = false;

        BufferedReader in = null;
        InputStreamReader is = null;
        // Quoted once here and reused for sc.exe query, sc.exe qc and net.exe start.
        final String escapedServiceName = "\"" + serviceName + "\"";
        try {
            Project project = new Project();
            project.setBaseDir(new File(directory + File.separator + "bin"));
            project.init();

            // On Windows the registered service is used when it is stopped and points at this
            // instance; otherwise the bin launcher executable is spawned directly.
            if (isWindows()) {
                boolean isservice = false;
                // Queries the service's current state; the merged output is scanned below for the
                // state keywords.
                final ProcessBuilder builder = new ProcessBuilder("sc.exe", "query", escapedServiceName).redirectErrorStream(true);
                final Process p1 = builder.start();
                p1.waitFor();
                is = new InputStreamReader(p1.getInputStream());
                in = new BufferedReader(is);
                // Scanning stops at the end of the output or at the line saying the service does
                // not exist. In both cases isservice stays false.
                for (String line; (line = in.readLine()) != null && !line.contains("The specified service does not exist as an installed service"); ) {
                    if (line.contains("STOPPED")) {
                        isservice = true;
                        break;
                    }
                }
                // Short-circuit order means the extra sc.exe qc call happens only when the service
                // exists and is stopped.
                if (isservice && isColdFusionService(escapedServiceName)) {
                    final Process p2 = new ProcessBuilder("net.exe", "start", escapedServiceName).start();
                    p2.waitFor();
                } else {
                    // The launcher runs with bin as its working directory and -start as its only
                    // argument.
                    String executablePath = directory + File.separator + "bin";
                    String executable = executablePath + File.separator + "coldfusion.exe";
                    ExecTask execTask = new ExecTask();
                    execTask.setProject(project);
                    execTask.setExecutable(executable);
                    execTask.createArg().setValue("-start");
                    // Spawn mode detaches the process so execute returns at once; whether the
                    // start worked is decided only by the polling below.
                    execTask.setSpawn(true);
                    execTask.setDir(new File(executablePath));
                    execTask.init();
                    execTask.execute();
                }
                // The launch's own outcome is not checked; success means only that the
                // administrator URL returned HTTP 200 within the polling window.
                status = isServerup();
            } else {
                // On other systems the launch settings come from <directory>/bin/jvm.config, read
                // as a properties file.
                Properties properties = Load(jvmConfig);
                String java_home = properties.getProperty("java.home");
                String java_args = properties.getProperty("java.args");
                // For example, with directory /opt/srv/inst1 the value "-Xmx1g
                // -Dhome={application.home}" becomes "-Xmx1g -Dhome=/opt/srv/inst1".
                java_args = java_args.replace(applicationhome, this.directory);
                String java_classPath = properties.getProperty("java.class.path");

                java_classPath = java_classPath.replace(applicationhome, this.directory);
                String java_libraryPath = properties.getProperty("java.library.path");
                java_libraryPath = java_libraryPath.replace(applicationhome, this.directory);
                String mainClass = "com.adobe.coldfusion.bootstrap.Bootstrap";
                String javaExe = getJavaExe(java_home);
                // java.class.path is a comma-separated list of directories; an empty value yields
                // no extra entries.
                String[] classPaths = java_classPath.isEmpty() ? new String[0] : java_classPath.split(",");
                String classPath = this.directory + File.separator + "runtime" + File.separator + "bin" + File.separator
                        + "tomcat-juli.jar" + File.pathSeparator + this.directory + File.separator + "bin" + File.separator + "cf-bootstrap.jar";

                for (String c : classPaths) {
                    classPath += File.pathSeparator + c + File.separator + "*";
                }
                // Turns the comma list into the platform's path list, so "a,b" becomes "a:b" on
                // Unix-like systems.
                java_libraryPath = java_libraryPath.replaceAll(",", File.pathSeparator);

                Java java1 = new Java();
                java1.setJvm(javaExe);
                java1.setDir(new File(this.directory + File.separator + "bin"));
                java1.setProject(project);
                // The Ant classpath holds the two bootstrap jars plus every jar directly inside
                // each configured directory; the classPath string built above is not passed to the
                // task.
                Path cp = java1.createClasspath();
                FileSet fileSet = new FileSet();
                fileSet.setDir(new File(this.directory + File.separator + "runtime" + File.separator + "bin"));
                fileSet.setIncludes("tomcat-juli.jar");
                cp.addFileset(fileSet);
                fileSet = new FileSet();
                fileSet.setDir(new File(this.directory + File.separator + "bin"));
                fileSet.setIncludes("cf-bootstrap.jar");
                cp.addFileset(fileSet);
                // Each directory adds only *.jar files in that directory itself, not in its
                // subdirectories.
                for (String c : classPaths) {
                    fileSet = new FileSet();
                    fileSet.setDir(new File(c));
                    fileSet.setIncludes("*.jar");
                    cp.addFileset(fileSet);
                }
                java1.setClasspath(cp);
                java1.setClassname(mainClass);
                // setLine splits the argument string on whitespace, so each space-separated option
                // in java.args becomes its own JVM argument.
                java1.createJvmarg().setLine(java_args);
                java1.createJvmarg().setValue("-Djava.library.path=" + java_libraryPath);
                java1.createArg().setValue("-start");
                // Fork plus spawn runs the bootstrap in a detached JVM, so executeJava returns
                // without waiting for the server.
                java1.setFork(true);
                java1.setSpawn(true);
                java1.init();
                java1.executeJava();
                status = isServerup();
            }
        } catch (Throwable ignored) {
            // Any Throwable, including a missing jvm.config key that causes a
            // NullPointerException, ends up as a failed start.
            status = false;
        } finally {
            if (in != null || is != null) {
                try {
                    in.close();
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        // The failure exception carries only the command name; the cause is not included.
        if (!status) {
            throw exceptions.new ServerStatusChangeFailedException(ServerManagerConstants.STARTSERVER);
        }
    }

    /**
     * Polls the administrator page up to 8 times, sleeping one second after each failed probe, so
     * a start has roughly 8 seconds plus the probe times to come up.
     */
    private boolean isServerup() throws InterruptedException {
        boolean started = false;
        for (int i = 0; i < 8; i++) {
            started = isServerActive(this.host, this.port);
            if (started) {
                break;
            }
            Thread.sleep(1000);
        }
        return started;
    }

    private boolean isServerActive(String host, String port) {
        String adminUrl = "http://" + host + ":" + port + "/CFIDE/administrator/index.cfm";
        return checkUrl(adminUrl);
    }

    /**
     * Returns true only for an HTTP 200 response; any other status or any I/O error, such as a
     * refused connection, counts as not active.
     */
    private boolean checkUrl(String url) {
        HttpURLConnection connection = null;
        boolean success = false;
        try {
            URL server = new URL(url);
            connection = (HttpURLConnection) server.openConnection();
            connection.connect();
            // Reading the response code sends the request and waits for the reply, which is what
            // the start and stop polling relies on.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                success = true;
            }
        } catch (IOException e) {
            success = false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return success;
    }

    /**
     * Matches any os.name that contains "win", ignoring case.
     */
    private static boolean isWindows() {
        String os = System.getProperty("os.name").toLowerCase();
        return (os.indexOf("win") >= 0);
    }

    /**
     * Stops the instance, then waits for the administrator page to stop answering. Any exception
     * is swallowed, and a failed stop is reported as ServerStatusChangeFailedException.
     */
    private void stopServer() throws ServerManagerException {
        String jvmConfig = directory + File.separator + "bin" + File.separator + "jvm.config";

        boolean status = false;

        BufferedReader in = null;
        InputStreamReader is = null;
        final String escapedServiceName = "\"" + this.serviceName + "\"";
        try {
            // Set to true only on Windows, when sc.exe reports the service as RUNNING.
            boolean isservice = false;
            if (isWindows()) {
                final ProcessBuilder builder = new ProcessBuilder("sc.exe", "query", escapedServiceName).redirectErrorStream(true);
                final Process p1 = builder.start();
                p1.waitFor();
                is = new InputStreamReader(p1.getInputStream());
                in = new BufferedReader(is);
                for (String line; (line = in.readLine()) != null && !line.contains("The specified service does not exist as an installed service"); ) {
                    if (line.contains("RUNNING")) {
                        isservice = true;
                        break;
                    }
                }
            }
            // Taken when the service is running and belongs to this instance; on non-Windows
            // systems, or for an unmatched or stopped service, the bootstrap JVM is run with -stop
            // instead.
            if (isservice && isColdFusionService(escapedServiceName)) {
                ProcessBuilder pb = new ProcessBuilder("net.exe", "stop", escapedServiceName);
                pb.redirectErrorStream(true);
                Process p2 = pb.start();
                p2.waitFor();
                p2.exitValue();

                // net.exe output is read after the process exits and printed to standard output;
                // it does not change status.
                InputStream isteam = p2.getInputStream();
                InputStreamReader isr = new InputStreamReader(isteam);
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                StringBuffer result = new StringBuffer();
                while ((line = br.readLine()) != null) {
                    result.append(line);
                }
                br.close();
                String resultS = null;
                if (result != null) {
                    resultS = result.toString();
                    System.out.print("Event log of server stop : " + resultS);

                }
            } else {
                // Only java.home and java.class.path are read from jvm.config here; the stop JVM
                // receives just the coldfusion.home setting as a JVM argument.
                Properties properties = Load(jvmConfig);
                String java_home = properties.getProperty("java.home");

                String java_classPath = properties.getProperty("java.class.path");

                java_classPath = java_classPath.replace(applicationhome, this.directory);
                String mainClass = "com.adobe.coldfusion.bootstrap.Bootstrap";
                String javaExe = getJavaExe(java_home);
                String classPath = "";
                // Unlike the start path, an empty java.class.path still gives one empty entry
                // here, since split returns a single empty string.
                String[] classPaths = java_classPath.split(",");

                classPath = this.directory + File.separator + "runtime" + File.separator + "bin" + File.separator
                        + "tomcat-juli.jar" + File.pathSeparator + this.directory + File.separator + "bin" + File.separator + "cf-bootstrap.jar";

                for (String c : classPaths) {
                    classPath += File.pathSeparator + c + File.separator + "*";
                }

                Project project = new Project();
                project.setBaseDir(new File(directory + File.separator + "bin"));
                project.init();
                Java java1 = new Java();
                java1.setJvm(javaExe);
                java1.setDir(new File(directory + File.separator + "bin"));
                java1.setProject(project);
                Path cp = java1.createClasspath();
                FileSet fileSet = new FileSet();
                fileSet.setDir(new File(directory + File.separator + "runtime" + File.separator + "bin"));
                fileSet.setIncludes("tomcat-juli.jar");
                cp.addFileset(fileSet);
                fileSet = new FileSet();
                fileSet.setDir(new File(directory + File.separator + "bin"));
                fileSet.setIncludes("cf-bootstrap.jar");
                cp.addFileset(fileSet);
                java1.setClasspath(cp);
                // The stop JVM gets the instance directory as a system property and the bootstrap
                // class as its main class.
                java1.createJvmarg().setLine("-Dcoldfusion.home=" + directory);
                java1.setClassname(mainClass);
                java1.createArg().setValue("-stop");
                java1.setFork(true);
                // Forked but not spawned, so execute waits for the stop JVM to finish before
                // polling begins.
                java1.execute();
                java1.setLogError(true);
            }
            // Polls up to 9 times (waitCount 0 through 8), one second apart, and counts the stop
            // as done at the first probe where the page no longer returns 200.
            int waitCount = 0;
            while (waitCount <= 8) {
                if (!isServerActive(this.host, this.port)) {
                    status = true;
                    break;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                ++waitCount;
            }
        } catch (Throwable ignored) {
            status = false;
        } finally {
            if (in != null || is != null) {
                try {
                    in.close();
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        if (!status) {
            throw exceptions.new ServerStatusChangeFailedException(ServerManagerConstants.STOPSERVER);
        }

    }

    /**
     * Picks javaw.exe on Windows-style separators and java elsewhere. The jvm.config java.home is
     * tried first, then the JAVA_HOME environment variable.
     */
    private String getJavaExe(String path) {
        String javaExe = "java";
        if (File.separatorChar == '\\') {
            javaExe = "javaw.exe";
        }
        if (path != null)
            return getJavaExeFromPath(path, javaExe);
        String javaHome = System.getenv("JAVA_HOME");
        return getJavaExeFromPath(javaHome, javaExe);
    }

    /**
     * Prefers <path>/jre/bin/<exe>, then <path>/bin/<exe>. If neither exists it returns the bare
     * name, leaving the lookup to the system's search path.
     */
    private String getJavaExeFromPath(String path, String javaExe) {
        File fileJre = new File(path, "jre" + File.separator + "bin" + File.separator + javaExe);
        File file = new File(path, "bin" + File.separator + javaExe);
        if (fileJre.exists()) {
            return fileJre.getAbsolutePath();
        } else if (file.exists()) {
            return file.getAbsolutePath();
        } else {
            return javaExe;
        }
    }

    /**
     * If the stop fails, its exception propagates and the start is never attempted.
     */
    private void restartServer() throws ServerManagerException {
        stopServer();
        startServer();
    }

    /**
     * Reads a value from the request's query string, falling back to the parsed form body.
     */
    private String getParam(HttpServletRequest request, Map<String, String> bodyParams, String name) {
        // A value the container already exposes as a request parameter takes precedence over the
        // fallback body parse.
        String value = request.getParameter(name);
        if ((value == null) && bodyParams != null) {
            value = bodyParams.get(name);
        }
        return value;
    }

    /**
     * Like {@link #getParam}, but if the value is missing or blank, logs a SEVERE message
     * and throws {@link InvalidInputsException}.
     */
    private String requireParam(HttpServletRequest request, Map<String, String> bodyParams, String name)
            throws ServerManagerException {
        String value = getParam(request, bodyParams, name);
        // A value made only of whitespace counts as missing, as does null.
        if (value != null && value.trim().length() != 0) {
            return value;
        }
        logMissingInput(request, name);
        throw exceptions.new InvalidInputsException(name);
    }

    /**
     * Logs which parameter is missing, with the sanitized method and content type, to help
     * diagnose clients that send the wrong request form.
     */
    private void logMissingInput(HttpServletRequest request, String name) {
        String method = sanitizeForLog(request.getMethod());
        String contentType = sanitizeForLog(request.getContentType());
        // In MessageFormat a doubled single quote prints one quote, so a missing "port" is logged
        // as 'port'.
        logger.log(Level.SEVERE,
                "AdminServlet: missing required parameter ''{0}'' "
                        + "(method={1}, contentType={2}). Expected "
                        + "application/x-www-form-urlencoded POST or query-string GET.",
                new Object[]{name, method, contentType});
    }

    /**
     * Makes a client-controlled value safe to log: truncates it to 256 characters and
     * replaces control characters and anything outside printable ASCII with '?', so a
     * value cannot forge extra log lines.
     */
    private String sanitizeForLog(String value) {
        if (value == null) {
            return "null";
        }
        final int MAX_LEN = 256;
        String trimmed = value.length() > MAX_LEN ? value.substring(0, MAX_LEN) + "\u00e2\u20ac\u00a6" : value;
        StringBuilder sb = new StringBuilder(trimmed.length());
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            // Keeps only printable ASCII; for example "a\nb" is logged as "a?b", so a newline
            // cannot start a new log line.
            if (c >= 0x20 && c < 0x7F) {
                sb.append(c);
            } else {
                sb.append('?');
            }
        }
        return sb.toString();
    }

    /**
     * Reads and parses the body of a {@code POST} whose {@code Content-Type} is
     * {@code application/x-www-form-urlencoded}, using the request's character encoding
     * (UTF-8 if none or unknown). The first occurrence of a name wins.
     *
     * <p>Returns an empty map for other requests, for an empty or oversized body, or if
     * the body cannot be read (including an {@code IllegalStateException} from
     * {@link HttpServletRequest#getInputStream}).
     */
    private Map<String, String> readFormBody(HttpServletRequest request) {
        // Reads the raw body only as a fallback, for url-encoded POST requests.
        if (!"POST".equalsIgnoreCase(request.getMethod())) {
            return Collections.emptyMap();
        }
        String contentType = request.getContentType();
        // The prefix check accepts content types with parameters, such as
        // "application/x-www-form-urlencoded; charset=UTF-8".
        if (contentType == null
                || !contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            return Collections.emptyMap();
        }
        // Caps the buffered body at 64 KiB; reading stops as soon as the running total goes past
        // it.
        final int MAX_BODY_BYTES = 64 * 1024;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            ServletInputStream inputStream = request.getInputStream();
            if (inputStream == null) {
                return Collections.emptyMap();
            }
            byte[] chunk = new byte[4096];
            int total = 0;
            int read;
            while ((read = inputStream.read(chunk)) != -1) {
                total += read;
                // The limit is checked before the chunk is buffered, so a body of 65,537 bytes or
                // more is dropped entirely rather than cut short.
                if (total > MAX_BODY_BYTES) {
                    logger.log(Level.WARNING,
                            "AdminServlet: form body exceeded {0} bytes; rejecting fallback parse.",
                            MAX_BODY_BYTES);
                    return Collections.emptyMap();
                }
                buffer.write(chunk, 0, read);
            }
        } catch (IllegalStateException alreadyParsed) {
            // The stream is unavailable here, for example if the body was already read through a
            // reader, so the request is treated as having no body parameters.
            return Collections.emptyMap();
        } catch (IOException e) {
            logger.log(Level.WARNING, "AdminServlet: failed to read request body for fallback parse.", e);
            return Collections.emptyMap();
        }
        if (buffer.size() == 0) {
            return Collections.emptyMap();
        }
        String charsetName = request.getCharacterEncoding();
        Charset charset;
        try {
            // An unknown or malformed charset name falls back to UTF-8 instead of failing the
            // request.
            charset = (charsetName != null)
                    ? Charset.forName(charsetName)
                    : StandardCharsets.UTF_8;
        } catch (IllegalCharsetNameException
                | UnsupportedCharsetException e) {
            charset = StandardCharsets.UTF_8;
        }
        String body = new String(buffer.toByteArray(), charset);
        Map<String, String> params = new HashMap<>();
        // Empty segments, such as those from "a=1&&b=2", are skipped.
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            // Splits at the first '=', so "k=a=b" gives value "a=b"; a pair with no '=' maps the
            // name to an empty string.
            int eq = pair.indexOf('=');
            String rawName = (eq >= 0) ? pair.substring(0, eq) : pair;
            String rawValue = (eq >= 0) ? pair.substring(eq + 1) : "";
            try {
                String name = URLDecoder.decode(rawName, charset.name());
                String value = URLDecoder.decode(rawValue, charset.name());
                // For example "a=1&a=2" keeps a=1; URLDecoder also turns '+' into a space.
                if (!params.containsKey(name)) {
                    params.put(name, value);
                }
            } catch (IOException | IllegalArgumentException ignored) {
                // skip malformed pair
            }
        }
        return params;
    }

    /**
     * Must run before anything else in service, since it sets the fields that authentication,
     * validateServer and the start/stop helpers read.
     */
    private void verifyInputs(HttpServletRequest request) throws ServerManagerException, IOException {

        // The body is parsed once and shared by all parameter lookups below.
        Map<String, String> bodyParams = readFormBody(request);

        this.username = requireParam(request, bodyParams, ServerManagerConstants.USERNAME);
        this.password = requireParam(request, bodyParams, ServerManagerConstants.PASSWORD);
        this.command = requireParam(request, bodyParams, ServerManagerConstants.COMMAND);

        // Host is optional: without it the server name from the request is used, and only if both
        // are blank is the request rejected.
        this.host = getParam(request, bodyParams, ServerManagerConstants.HOST);
        if ((this.host == null) || (this.host.trim().length() == 0)) {
            this.host = request.getServerName();
            if ((this.host == null) || (this.host.trim().length() == 0)) {
                logMissingInput(request, ServerManagerConstants.HOST);
                throw exceptions.new InvalidInputsException(ServerManagerConstants.HOST);
            }
        }

        // Port and server name are required, and only their presence is checked here; the server
        // name is checked against the install root in validateServer.
        this.port = requireParam(request, bodyParams, ServerManagerConstants.PORT);
        this.server = requireParam(request, bodyParams, ServerManagerConstants.SERVER);

        // SERVICENAME is optional; a default is derived from the server name if missing.
        this.serviceName = getParam(request, bodyParams, ServerManagerConstants.SERVICENAME);
        if (this.serviceName == null || this.serviceName.equals("")) {
            // For example, server "cfusion" gets the base service name, while server "inst2" gets
            // the base name followed by " inst2".
            if (this.server.equals("cfusion")) {
                this.serviceName = "ColdFusion 2025 Application Server";
            } else {
                this.serviceName = "ColdFusion 2025 Application Server" + " " + this.server;
            }
        }

    }

    /**
     * Resolves the instance directory from the CF_HOME install property and accepts it only if it
     * is an existing directory strictly below that root.
     */
    private void validateServer() throws ServerManagerException, IOException {

        // Install settings are read from <jetty.home>/uninstall/installvariables.properties.
        String installvarfile = jettyhome + File.separator + "uninstall" + File.separator + INSTALL_PROPERTIES;
        Properties installvar = Load(installvarfile);
        String root = installvar.getProperty("CF_HOME");
        // The server name is appended unchecked here, so a name such as "../x" gives a path
        // outside the root; isInsideRoot rejects it below.
        this.directory = root + File.separatorChar + this.server;

        final File dir = new File(this.directory);
        // Both checks must pass before directory is used to build commands; failing either reports
        // an invalid server instance.
        if (!dir.isDirectory() || !isInsideRoot(root, dir)) {
            throw exceptions.new InvalidServerInstanceException(this.server);
        }
    }

    /**
     * Normalizes both paths to absolute form with "." and ".." resolved. It then requires the
     * target to lie strictly below the root.
     */
    private boolean isInsideRoot(String root, File dir) {
        try {
            // For example root /opt/srv and server "../etc" normalize to base /opt/srv and target
            // /opt/etc, which fails the check.
            java.nio.file.Path base = new File(root + File.separatorChar).toPath().toAbsolutePath().normalize();
            java.nio.file.Path target = dir.toPath().toAbsolutePath().normalize();
            // Path.startsWith compares whole name elements, so /opt/srv2 is not inside /opt/srv;
            // the equality test rejects an empty server name that resolves to the root itself.
            return target.startsWith(base) && !target.equals(base);
        } catch (java.nio.file.InvalidPathException e) {
            return false;
        }
    }

}
