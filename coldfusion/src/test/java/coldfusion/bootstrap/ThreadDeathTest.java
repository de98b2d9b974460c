/*
 * Builds a BootstrapServlet in async mode with a three-thread pool and one queue slot, then feeds
 * it requests that Worker answers. It checks that the request overflowing the queue gets a 503,
 * that one run of KillingTask interrupts the threads over their CPU time or memory limit but not
 * the idle one, and that destroy reaches the engine servlet. Dynamic proxies replace the servlet
 * API, and Worker's static latches order the test thread against the pool threads.
 */
package coldfusion.bootstrap;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.GenericServlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ThreadDeathTest {

    /** A servlet API double answering each method by its name. */
    private static <T> T fake(Class<T> type, Map<String, Object> answers) {
        // Unlisted methods return null. That works for object results, but a method returning a
        // primitive would throw NullPointerException.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (p, m, a) -> answers.get(m.getName())));
    }

    /** A servlet API double recording each call with its arguments. */
    private static <T> T recorder(Class<T> type, List<String> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (p, m, a) -> calls.add(m.getName() + (a == null ? "" : List.of(a))) ? null : null));
    }

    @Test
    void cfAsyncThreadsPastTheirCpuOrMemoryLimitAreInterrupted() throws Exception {
        // The property is set only around the constructor, so the servlet must pick up the async
        // switch there.
        System.setProperty("coldfusion.fiddle.enable", "true");
        BootstrapServlet servlet = new BootstrapServlet();
        System.clearProperty("coldfusion.fiddle.enable");
        // With three threads at both core and maximum and a queue of one, at most four requests
        // are accepted at once.
        String props = "cf.request.framework=async\nthreaddeath.thread.timeout=100\nthreaddeath.thread.memorylimit=20000\n"
                + "async.threadpool.corethreads=3\nasync.threadpool.maxthreads=3\nasync.threadpool.queuesize=1\n";
        ServletContext ctx = fake(ServletContext.class,
                Map.of("getRealPath", "/", "getResourceAsStream", new ByteArrayInputStream(props.getBytes())));
        servlet.init(fake(ServletConfig.class, Map.of("getServletContext", ctx, "getServletName", "cfmservlet",
                "getInitParameter", Worker.class.getName())));
        Map<String, Object> async = new HashMap<>();
        ServletRequest req = fake(ServletRequest.class, Map.of("startAsync", fake(AsyncContext.class, async)));
        // Filled in only after req exists, because the async context has to hand back the request
        // that created it.
        async.put("getRequest", req);
        for (int i = 0; i < 3; i++) {
            servlet.service(req, null);
        }
        // At this point the cpu, memory and idle workers have all finished their work phase and
        // are waiting on release.
        assertTrue(Worker.ready.await(10, SECONDS));
        // with the three threads busy, a fourth request takes the one queue slot and a fifth is refused with 503
        servlet.service(req, null);
        List<String> calls = new CopyOnWriteArrayList<>();
        servlet.service(fake(ServletRequest.class, Map.of("startAsync", recorder(AsyncContext.class, calls))),
                recorder(HttpServletResponse.class, calls));
        // A 60000 ms async timeout is set before the refusal, and complete ends the request.
        assertEquals(List.of("setTimeout[60000]", "setStatus[503]", "complete"), calls);
        // Runs the checker once on the test thread, at a point where the cpu and memory workers
        // are past their limits.
        servlet.new KillingTask().run();
        Worker.release.countDown();
        assertTrue(Worker.done.await(10, SECONDS));
        // queued starts only after release frees a thread, and idle did no work, so neither of
        // them is interrupted.
        assertEquals(Map.of("cpu", true, "memory", true, "idle", false, "queued", false), Worker.interrupted);
        servlet.destroy();
        assertTrue(Worker.destroyed);
    }

    /** The engine servlet for this test: each request burns CPU, allocates memory or idles, then waits. */
    public static class Worker extends GenericServlet {
        /**
         * Roles are handed out one per service call in arrival order, so the queued request gets
         * the fourth.
         */
        static final Queue<String> roles = new ConcurrentLinkedQueue<>(List.of("cpu", "memory", "idle", "queued"));
        static final Map<String, Boolean> interrupted = new ConcurrentHashMap<>();
        /**
         * Counts only the three pool workers; the countDown by the queued worker after zero has no
         * effect.
         */
        static final CountDownLatch ready = new CountDownLatch(3);
        static final CountDownLatch release = new CountDownLatch(1);
        static final CountDownLatch done = new CountDownLatch(4);
        static volatile Object sink;
        static volatile boolean destroyed;

        @Override
        public void service(ServletRequest req, ServletResponse resp) {
            String role = roles.poll();
            ThreadMXBean mx = ManagementFactory.getThreadMXBean();
            // getCurrentThreadUserTime is in nanoseconds, so the cpu role spins until it has used
            // 300 ms of user CPU time.
            long end = mx.getCurrentThreadUserTime() + 300_000_000L;
            while (role.equals("cpu") && mx.getCurrentThreadUserTime() < end) {
                // spin
            }
            for (int i = 0; role.equals("memory") && i < 64; i++) {
                // The memory role allocates 64 arrays of 1 MiB, 64 MiB in all, and the volatile
                // sink keeps each allocation observable.
                sink = new byte[1 << 20];
            }
            ready.countDown();
            try {
                // An interrupt during this wait is how the test sees that KillingTask acted. A
                // normal return, whether from release or from the timeout, records false.
                release.await(10, SECONDS);
                interrupted.put(role, false);
            } catch (InterruptedException e) {
                interrupted.put(role, true);
            }
            done.countDown();
        }

        @Override
        public void destroy() {
            destroyed = true;
        }
    }
}
