/*
 * Runs a subclass's doInBackground on one daemon worker thread and delivers the other callbacks on
 * the main thread through a Handler bound to the main looper. execute(params) first posts to the
 * main thread, runs onPreExecute there, then hands doInBackground to the worker and posts
 * onPostExecute with its result back to the main thread. publishProgress also goes through that
 * Handler, so onProgressUpdate runs on the main thread too. shutDown stops the executor, and
 * isCancelled reports true from then on.
 */
package com.prirovik.gbp.androidlib.notification;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncTaskExecutorService<Params, Progress, Result> {

    /**
     * A single thread means tasks submitted to one instance run one at a time, in submission
     * order; the daemon flag keeps this thread from holding the process open.
     */
    private ExecutorService executor =
            Executors.newSingleThreadExecutor(runnable -> {
                final Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });
    private Handler handler;

    protected AsyncTaskExecutorService() {
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public Handler getHandler() {
        // The Handler is made on first use and bound to the main looper, so every callback posted
        // through it runs on the main thread whatever thread calls this.
        if (handler == null) {
            synchronized (AsyncTaskExecutorService.class) {
                handler = new Handler(Looper.getMainLooper());
            }
        }
        return handler;
    }


    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress progress) {
    }

    public void publishProgress(final Progress progress) {
        getHandler().post(() -> onProgressUpdate(progress));
    }
    public void execute() {
        // Passes a one-element array holding null, so doInBackground always receives params of
        // length 1. The array has the type that the subclass's doInBackground declares, since its
        // bridge method casts to that type.
        Class<?> type = null;
        for (Class<?> c = getClass(); type == null && c != AsyncTaskExecutorService.class; c = c.getSuperclass())
            for (Method method : c.getDeclaredMethods())
                if (method.getName().equals("doInBackground") && !method.isBridge()
                        && method.getParameterTypes().length == 1 && method.getParameterTypes()[0].isArray())
                    type = method.getParameterTypes()[0].getComponentType();
        execute((Params[]) Array.newInstance(type != null ? type : Object.class, 1));
    }



    /**
     * Order matters: onPreExecute finishes on the main thread before doInBackground is submitted,
     * and the result is posted back rather than delivered on the worker, so onPostExecute and
     * onPreExecute share a thread.
     */
    public void execute(final Params... params) {
        getHandler().post(() -> {
            onPreExecute();
            executor.execute(() -> {
                final Result result = doInBackground(params);
                getHandler().post(() -> onPostExecute(result));
            });
        });
    }

    public void shutDown() {
        if (executor != null) {
            // shutdownNow interrupts a running doInBackground and drops queued ones; the executor
            // is not recreated, so the instance cannot run further work afterwards.
            executor.shutdownNow();
        }
    }

    public boolean isCancelled() {
        // Reports true as soon as shutDown has been called, even while an interrupted task is
        // still finishing.
        return executor == null || executor.isTerminated() || executor.isShutdown();
    }
}
