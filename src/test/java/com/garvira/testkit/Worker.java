package com.garvira.testkit;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs blocking SDK calls off Robolectric's main thread (the SDK refuses network calls there)
 * while the main looper keeps delivering what the SDK posts to it.
 */
public class Worker {
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    public static <T> T call(Callable<T> job) throws Exception {
        Future<T> f = pool.submit(job);
        long end = System.currentTimeMillis() + 60000;
        while (!f.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return f.get(1, TimeUnit.SECONDS);
    }

    public static void run(final Runnable job) throws Exception {
        call(new Callable<Object>() {
            public Object call() {
                job.run();
                return null;
            }
        });
    }

    // lets replies on their way arrive, the main looper delivering them
    public static void settle() throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    // idles the main looper (its clock moving on) until the condition holds or 30 s pass
    public static boolean until(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        return done.call();
    }
}
