/*
 * Fronts a servlet whose real class is loaded through ClassloaderHelper, and forwards init,
 * service and destroy to it under that helper's class loader. When the fiddle system property is
 * set and the servlet is named cfmservlet, init reads /WEB-INF/cffiddle.properties into static
 * settings. Those settings can switch service to an async mode, where each request is started
 * asynchronously and handed to a bounded thread pool whose workers live in one thread group. Each
 * worker records its thread's CPU and allocation counters in a shared map before serving. A
 * scheduled task compares every worker's current counters with that baseline and interrupts
 * threads over the configured limits.
 */
package coldfusion.bootstrap;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.catalina.connector.CoyoteAdapter;
import org.apache.coyote.ajp.AjpProcessor;

public class BootstrapServlet implements jakarta.servlet.Servlet {
    /**
     * The delegate created by cHelper.initServletClass in init; every request and the final
     * destroy are passed to it.
     */
    Servlet servlet;
    Properties prop = null;
    ServletContext context;
    ServletConfig config;
    ClassloaderHelper cHelper = null;
    /**
     * The helper's class loader, captured after the delegate is created; service compares it with
     * the caller's context loader and swaps only when they differ.
     */
    ClassLoader bscl;
    /**
     * Read once when the class loads, so setting the system property later has no effect; while
     * false, none of the async or thread-death setup runs and service always takes the synchronous
     * path.
     */
    private static boolean isFiddleEnabled = Boolean.parseBoolean(System.getProperty("coldfusion.fiddle.enable",
            "false"));
    /**
     * This and the next settings are defaults that initAsyncAndThreadKiller may overwrite; being
     * static, they are shared by every instance of this servlet loaded by the same class loader.
     */
    private static boolean asyncRequestFramework = false;
    private static long threadDeathThreadTimeout = 0L;
    private static long threadDeathThreadMemLimit = 0L;
    private static int asyncCoreThreads = 25;
    private static int asyncMaxThreads = 200;
    private static int asyncQueueSize = 1000;
    private static long asyncKeepAlive = 60000;
    /**
     * Lets the watcher be started at most once per class loader, even if init runs on several
     * instances.
     */
    private static AtomicBoolean threadDeathFrameworkInitialized = new AtomicBoolean(false);
    private static ThreadGroup asyncThreadGroup = null;
    /**
     * Reused buffer for ThreadGroup.enumerate, so at most 1000 threads are seen per pass; it is
     * cleared after each pass so no finished thread stays referenced.
     */
    private static Thread threadList[] = new Thread[1000];
    /**
     * Maps a worker's thread id to counters taken when its current request began; entries are
     * added in setThreadParameters and removed when that request ends or the watcher interrupts
     * the thread.
     */
    private static Map<Long, ThreadParams> threadParamsMapCache = new ConcurrentHashMap<Long, ThreadParams>();
    private static final String CF_ASYNC_THREAD = "cf-async-";
    /**
     * Set only on the instance that wins threadDeathFrameworkInitialized and null on the others,
     * which destroy checks before shutting it down.
     */
    private ScheduledExecutorService threadDeathExecutor;

    @Override
    public void init(ServletConfig config) throws ServletException {
        this.config = config;
        this.context = config.getServletContext();
        String p = context.getRealPath("/");
        // If the container cannot map the web root to a directory, startup is refused.
        if (p == null)
            throw new ServletException(
                    "STARTUP ERROR: Unable to call ServletContext.getRealPath(\"/\"). You may be running as an unexploded ear or war file, which ColdFusion doesn't support.");
        // The helper must be initialised with the context before initServletClass or
        // getClassLoader is called below.
        cHelper = ClassloaderHelper.getInstance();
        cHelper.init(context);
        if (isFiddleEnabled && config.getServletName().equalsIgnoreCase("cfmservlet"))
            initAsyncAndThreadKiller();

        // Under a security manager, startup fails early unless the policy lets the code change the
        // context class loader, which service and destroy do on every call.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
            try {
                sm.checkPermission(new RuntimePermission("setContextClassLoader"));
            } catch (Exception e) {
                throw new ServletException(
                        "STARTUP ERROR: Please change your server's policy file to give more access to ColdFusion.  See the installation instructions for more details.");
            }

        // This runs after initAsyncAndThreadKiller because threadDeathThreadTimeout is only set
        // when the properties file is read there. Only the async framework has cf-async- threads
        // to watch.
        if (isFiddleEnabled && asyncRequestFramework && threadDeathThreadTimeout > 0)
            initializeThreadDeathExecutor();

        // The delegate's class name comes from the servlet.class init parameter.
        String servletClass = getInitParameter("servlet.class");
        servlet = cHelper.initServletClass(servletClass, getServletConfig());
        bscl = cHelper.getClassLoader();
    }

    private void initializeThreadDeathExecutor() {
        if (threadDeathFrameworkInitialized.compareAndSet(false, true)) {
            // The factory prints the configured limits each time it makes a thread; the pool has
            // one thread, so this is normally printed once, and the daemon flag keeps it from
            // holding the JVM open.
            threadDeathExecutor = Executors.newScheduledThreadPool(1, new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    System.out.printf("Thread Death service started(timeout-%dms, memory limit-%dKB)\n",
                            threadDeathThreadTimeout, threadDeathThreadMemLimit);
                    Thread thread = new Thread(r, "CFThreadDeath");
                    thread.setDaemon(true);
                    return thread;
                }
            });

            // Contention monitoring, CPU time and, on the com.sun.management extension,
            // allocated-memory measurement are turned on because the readings in
            // setThreadParameters and KillingTask rely on them.
            ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();
            threadMxBean.setThreadContentionMonitoringEnabled(true);
            threadMxBean.setThreadCpuTimeEnabled(true);
            if (threadMxBean instanceof com.sun.management.ThreadMXBean) {
                com.sun.management.ThreadMXBean threadMxBeanSun = (com.sun.management.ThreadMXBean) threadMxBean;
                threadMxBeanSun.setThreadAllocatedMemoryEnabled(true);
            }

            // The first check runs after 50 seconds and then every 30 seconds; the task reads
            // through the same bean configured above.
            threadDeathExecutor.scheduleAtFixedRate(new KillingTask(threadMxBean), 50, 30, TimeUnit.SECONDS);
        }
    }

    /**
     * Fills the static settings from cffiddle.properties: each value that is absent or not a
     * number leaves its default in place, and a missing or unreadable file is reported and all
     * defaults are kept.
     */
    private void initAsyncAndThreadKiller() throws ServletException {
        Properties properties = new Properties();
        try {
            InputStream is = getServletConfig().getServletContext().getResourceAsStream("/WEB-INF/cffiddle.properties");
            // Turning a missing resource into an IOException lets the outer catch treat it like a
            // read failure.
            if (is == null)
                throw new IOException("cffiddle.properties not found");

            try {
                properties.load(is);
            } finally {
                // Closed even when load throws.
                is.close();
            }

            String requestFramework = (String) properties.get("cf.request.framework");
            if (requestFramework != null)
                asyncRequestFramework = requestFramework.equalsIgnoreCase("async");

            if (asyncRequestFramework)
                asyncThreadGroup = new ThreadGroup("cfasyncgroup");

            try {
                String threadTimeout = (String) properties.get("threaddeath.thread.timeout");
                if (threadTimeout != null)
                    threadDeathThreadTimeout = Long.parseLong(threadTimeout);
            } catch (NumberFormatException e) {
            }

            try {
                String memLimit = (String) properties.get("threaddeath.thread.memorylimit");
                // Likewise any number is taken, and only a value above zero enables the memory
                // check.
                if (memLimit != null)
                    threadDeathThreadMemLimit = Long.parseLong(memLimit);
            } catch (NumberFormatException e) {
            }

            if (asyncRequestFramework) {

                try {
                    String asyncCoreThreadsStr = (String) properties.get("async.threadpool.corethreads");
                    if (asyncCoreThreadsStr != null) {
                        int parseInt = Integer.parseInt(asyncCoreThreadsStr);
                        // Zero core threads is allowed; a negative value is ignored.
                        if (parseInt >= 0)
                            asyncCoreThreads = parseInt;
                    }
                } catch (NumberFormatException e) {
                }

                try {
                    String asyncKeepAliveStr = (String) properties.get("async.threadpool.keepalive");
                    if (asyncKeepAliveStr != null) {
                        long parseLong = Long.parseLong(asyncKeepAliveStr);
                        // Keep-alive is in milliseconds and must be above zero to replace the
                        // default.
                        if (parseLong > 0)
                            asyncKeepAlive = parseLong;
                    }
                } catch (NumberFormatException e) {
                }

                try {
                    String asyncMaxThreadsStr = (String) properties.get("async.threadpool.maxthreads");
                    if (asyncMaxThreadsStr != null) {
                        int parseInt = Integer.parseInt(asyncMaxThreadsStr);
                        // Must be above zero to replace the default.
                        if (parseInt > 0)
                            asyncMaxThreads = parseInt;
                    }
                } catch (NumberFormatException e) {
                }

                try {
                    String asyncQueueSizeStr = (String) properties.get("async.threadpool.queuesize");
                    if (asyncQueueSizeStr != null) {
                        int parseInt = Integer.parseInt(asyncQueueSizeStr);
                        // Zero is accepted and makes AsyncRequestThreadPool use an unbounded
                        // queue.
                        if (parseInt >= 0)
                            asyncQueueSize = parseInt;
                    }
                } catch (NumberFormatException e) {
                }

                System.out.printf("Async Framework initialized with %d(core threads) %d(max threads) %d(keep alive time) %d(queue size)\n",
                        asyncCoreThreads, asyncMaxThreads, asyncKeepAlive, asyncQueueSize);
            }

        } catch (IOException e) {
            System.err.println(
                    "Unable to load cffiddle.properties file. ColdFusion will use default values for CFFiddle application.");
        }
    }

    /**
     * Returns null unless the async framework was enabled in the properties file.
     */
    public static ThreadGroup getasyncThreadGroup() {
        return asyncThreadGroup;
    }

    public String getInitParameter(String param) {
        return config.getInitParameter(param);
    }
    public String getServletInfo() {
        return config.getServletContext().getServerInfo();
    }
    public void log(String str) {
        context.log(str);
    }
    public void log(String str, Throwable thr) {
        context.log(str, thr);
    }

    public ServletConfig getServletConfig() {
        return config;
    }

    public void service(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
        if (asyncRequestFramework) {
            // The AJP processor sits in a thread-local of the container thread; it is read here,
            // before the handoff, so the worker can put the same value on its own thread.
            final AjpProcessor ajpProcessor = (AjpProcessor) CoyoteAdapter.local.get();

            final AsyncContext ac = req.startAsync();
            // The async cycle times out after 60 seconds (60 * 1000 ms).
            ac.setTimeout(60 * 1000);

            // When the pool and its queue are full, the request is answered 503 at once.
            try {
                getAsyncRequestThreadPool().execute((new AsyncCFExecutor(ac, ajpProcessor)).enableDebug(false));
            } catch (RejectedExecutionException e) {
                if (resp instanceof HttpServletResponse)
                    ((HttpServletResponse) resp).setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                ac.complete();
            }
        } else {
            // Synchronous path: the delegate runs on the container thread with bscl as context
            // loader, and the caller's loader is restored even if service throws.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            try {
                if (bscl != cl)
                    Thread.currentThread().setContextClassLoader(bscl);
                servlet.service(req, resp);
            } finally {
                if (bscl != cl)
                    Thread.currentThread().setContextClassLoader(cl);
            }
        }
    }

    public ServletContext getServletContext() {
        return context;
    }

    @Override
    public void destroy() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();

        try {
            // The delegate is destroyed under the helper's loader, after the watcher executor, if
            // this instance owns one, is stopped.
            Thread.currentThread().setContextClassLoader(cHelper.getClassLoader());
            if (threadDeathExecutor != null && !threadDeathExecutor.isShutdown()) {
                threadDeathExecutor.shutdownNow();
            }
            servlet.destroy();
        } catch (Exception e) {
            e.printStackTrace();
            log(e.getMessage());
            // Rethrown as a RuntimeException that carries only the message; the stack trace is
            // printed just above.
            throw new RuntimeException(e.getMessage());
        } finally {
            Thread.currentThread().setContextClassLoader(cl);
        }
    }

    /**
     * Runs one async request on a pool thread: copies the AJP processor into the worker's
     * thread-local, records baseline counters, serves under the helper's class loader, then clears
     * the thread's state and completes the async context whatever happens.
     */
    class AsyncCFExecutor implements Runnable {
        final AsyncContext asynContext;
        final AjpProcessor ajpProcessor;
        private boolean debugFiddleRequest;

        public AsyncCFExecutor(AsyncContext asyncContext, AjpProcessor abstractAjpProcessor) {
            this.asynContext = asyncContext;
            this.ajpProcessor = abstractAjpProcessor;
        }

        /**
         * Returns this so the flag can be set in the same expression that creates the runnable.
         */
        public AsyncCFExecutor enableDebug(boolean debug) {
            this.debugFiddleRequest = debug;
            return this;
        }

        @Override
        public void run() {
            if (debugFiddleRequest)
                System.out.println("AsyncFramework: About to start request");

            CoyoteAdapter.local.set(ajpProcessor);
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            try {
                // The baseline is taken before serving so that the watcher measures only this
                // request's usage on a pooled thread that has served others.
                setThreadParameters();
                ClassLoader clx = cHelper.getClassLoader();
                Thread.currentThread().setContextClassLoader(clx);
                if (debugFiddleRequest)
                    System.out.println("AsyncFramework: Forwarding request to servlet");
                servlet.service(asynContext.getRequest(), asynContext.getResponse());
                if (debugFiddleRequest)
                    System.out.println("AsyncFramework: Request served");
                try {
                    asynContext.complete();
                } catch (IllegalStateException e) {
                    System.out.println("Asnyc Complete Error: ");
                    e.printStackTrace();
                }
            } catch (Exception e) {
                ServletResponse response = null;
                try {
                    response = asynContext.getResponse();
                } catch (IllegalStateException e1) {
                    System.out.println("Async GetResponse: ");
                    e1.printStackTrace();
                }
                // ServletException and any unmatched type give 500, IOException or
                // InterruptedException give 508, and RejectedExecutionException gives 503; no
                // status is set when the response is not an HTTP response.
                int status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

                if (response instanceof HttpServletResponse) {
                    if (e instanceof ServletException)
                        status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                    else if (e instanceof IOException | e instanceof InterruptedException)
                        status = 508;
                    else if (e instanceof RejectedExecutionException)
                        status = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
                    ((HttpServletResponse) response).setStatus(status);
                }

                System.out.printf("Exception thrown by Async handler: %d %s\n", status, e.getMessage());
            } finally {
                Thread.currentThread().setContextClassLoader(cl);
                CoyoteAdapter.local.remove();
                // Removing the entry makes the watcher skip this thread while it is idle in the
                // pool.
                threadParamsMapCache.remove(Thread.currentThread().getId());
                try {
                    // Also runs on the exception path so the async cycle ends there too; any
                    // IllegalStateException it raises is ignored.
                    asynContext.complete();
                } catch (IllegalStateException e) {
                }
            }
        }

        /**
         * CPU and user time come from the current-thread calls in nanoseconds; allocated bytes are
         * read only through the com.sun.management extension and are 0 otherwise.
         */
        private void setThreadParameters() {
            long threadid = Thread.currentThread().getId();

            ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
            ThreadParams threadParams = new ThreadParams(threadid);

            long cpuTime = threadMXBean.getCurrentThreadCpuTime();
            long userTime = threadMXBean.getCurrentThreadUserTime();

            long allMem = 0;

            if (threadMXBean instanceof com.sun.management.ThreadMXBean)
                allMem = ((com.sun.management.ThreadMXBean) threadMXBean).getThreadAllocatedBytes(threadid);

            threadParams.setAllocatedMem(allMem);
            threadParams.setCPUTime(cpuTime);
            threadParams.setCPUUserTime(userTime);
            threadParams.setExecutionStarted(true);
            threadParamsMapCache.put(threadid, threadParams);
        }
    }

    /**
     * Scheduled watcher: enumerates asyncThreadGroup, measures each busy worker against its
     * baseline and interrupts those over a limit.
     */
    class KillingTask implements Runnable {

        private final ThreadMXBean threadMxBean;

        public KillingTask() {
            threadMxBean = ManagementFactory.getThreadMXBean();
        }
        public KillingTask(ThreadMXBean threadMxBean) {
            this.threadMxBean = threadMxBean;
        }

        /**
         * Returns true only when the thread was interrupted; dead threads, threads not named with
         * the cf-async- prefix, and threads with no baseline entry are skipped.
         */
        private boolean analyzeAndKillThread(Thread thread) {
            if (!thread.isAlive())
                return false;
            if (!thread.getName().startsWith(CF_ASYNC_THREAD))
                return false;
            long threadid = thread.getId();
            ThreadParams requestThreadParams = threadParamsMapCache.get(threadid);
            if (requestThreadParams == null) {
                return false;
            }

            long threadAllocatedBytes = 0;

            if (threadMxBean instanceof com.sun.management.ThreadMXBean)
                threadAllocatedBytes = ((com.sun.management.ThreadMXBean) threadMxBean)
                        .getThreadAllocatedBytes(threadid);

            long threadCpuTime = threadMxBean.getThreadCpuTime(threadid);
            long threadUserTime = threadMxBean.getThreadUserTime(threadid);

            // Subtracting the baseline leaves only what the current request has used.
            threadCpuTime = threadCpuTime - requestThreadParams.getCPUTime();
            threadUserTime = threadUserTime - requestThreadParams.getCPUUserTime();
            threadAllocatedBytes = threadAllocatedBytes - requestThreadParams.getAllocatedMem();

            // Memory, then user time, then total CPU time is tested, and the first match decides
            // the reason printed. With timeout 5000 and memory limit 10240: 10,240,000 bytes gives
            // 10240, enough to kill; 5,000,000,000 ns of user time gives 5000 ms, enough to kill;
            // total CPU must reach 5 × 5000 = 25000 ms.
            boolean kill = false;
            if (threadDeathThreadMemLimit > 0 && (threadAllocatedBytes > 0)
                    && ((threadAllocatedBytes / (1000)) >= threadDeathThreadMemLimit)) {
                kill = true;
                System.out.printf("Thread %s(%d) misbehaving: Memory-%s\n", thread.getName(), thread.getId(),
                        String.valueOf(threadAllocatedBytes / (1000)));
            } else if (threadDeathThreadTimeout > 0 && ((threadUserTime / (1000 * 1000)) >= threadDeathThreadTimeout)) {
                kill = true;
                System.out.printf("Thread %s(%d) misbehaving: CPU User time-%s\n", thread.getName(), thread.getId(),
                        String.valueOf(threadUserTime / (1000 * 1000)));
            } else if (threadDeathThreadTimeout > 0
                    && ((threadCpuTime / (1000 * 1000)) >= threadDeathThreadTimeout * 5)) {
                kill = true;
                System.out.printf("Thread %s(%d) misbehaving: CPU time-%s\n", thread.getName(), thread.getId(),
                        String.valueOf(threadCpuTime / (1000 * 1000)));
            }
            if (kill)
                return killThread(thread);

            return false;
        }

        @SuppressWarnings("deprecation")
        private boolean killThread(Thread thread) {
            thread.getStackTrace();
            thread.interrupt();
            System.out.println("Rogue thread stopped - " + thread.getName() + "(" + thread.getId() + ")");
            return true;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void run() {
            // enumerate also includes threads in subgroups and stops at the array's length.
            asyncThreadGroup.enumerate(threadList);
            for (Thread thread : threadList) {
                if (thread == null)
                    continue;
                if (analyzeAndKillThread(thread)) {
                    threadParamsMapCache.remove(thread.getId());
                }
            }
            Arrays.fill(threadList, null);
        }
    }

    private static class ASyncRequestThreadFactory implements ThreadFactory {

        /**
         * One shared factory, so the counter gives distinct names across the whole pool.
         */
        public static ASyncRequestThreadFactory INSTANCE = new ASyncRequestThreadFactory();

        private AtomicLong threadCount = new AtomicLong();

        public Thread newThread(Runnable r) {
            // Names are cf-async- plus a counter starting at 0, the prefix KillingTask filters on;
            // threads go into asyncThreadGroup so the watcher can find them.
            final Thread thread = new Thread(asyncThreadGroup, r,
                    CF_ASYNC_THREAD + String.valueOf(threadCount.getAndIncrement()));
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY);
            return thread;
        }
    }

    // ThreadPoolExecutor for async framework. This threadpool is used to run ColdFusion requests in case of async framework.

    private static class AsyncRequestThreadPool {
        /**
         * This holder is initialised on the first getAsyncRequestThreadPool call, so it reads the
         * static settings at that moment. With defaults 25 core, 200 max and queue 1000, the 26th
         * concurrent request waits in the queue, extra threads up to 200 start only once 1000 are
         * waiting, and beyond that execute throws RejectedExecutionException; with an unbounded
         * queue the pool never grows past the core count.
         */
        static BlockingQueue<Runnable> queue = asyncQueueSize == 0 ? new LinkedBlockingQueue<>()
                : new LinkedBlockingQueue<>(asyncQueueSize);
        static final ExecutorService INSTANCE = new ThreadPoolExecutor(asyncCoreThreads, asyncMaxThreads, asyncKeepAlive,
                TimeUnit.MILLISECONDS, queue, ASyncRequestThreadFactory.INSTANCE);
    }

    public static ExecutorService getAsyncRequestThreadPool() {
        return AsyncRequestThreadPool.INSTANCE;
    }

    /**
     * Snapshot of a worker's counters when a request starts; KillingTask subtracts these values
     * from later readings.
     */
    private static class ThreadParams {

        private long threadid;
        private long CPUTime;
        private long allocatedMem;
        private long CPUUserTime;
        private boolean executionStarted;

        public ThreadParams(long threadid) {
            this.threadid = threadid;
        }

        public long getCPUTime() {
            return CPUTime;
        }

        public long getAllocatedMem() {
            return allocatedMem;
        }

        public void setCPUTime(long cPUTime) {
            CPUTime = cPUTime;
        }

        public void setAllocatedMem(long allocatedMem) {
            this.allocatedMem = allocatedMem;
        }

        public long getCPUUserTime() {
            return CPUUserTime;
        }

        public void setCPUUserTime(long cPUUserTime) {
            CPUUserTime = cPUUserTime;
        }

        public boolean isExecutionStarted() {
            return executionStarted;
        }

        public void setExecutionStarted(boolean executionStarted) {
            this.executionStarted = executionStarted;
        }

    }
}
