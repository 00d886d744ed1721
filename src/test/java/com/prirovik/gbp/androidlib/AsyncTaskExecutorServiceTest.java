/*
 * Checks AsyncTaskExecutorService's lifecycle. onPreExecute, onProgressUpdate and onPostExecute
 * run on the main looper, doInBackground runs on another thread, and they run in that order.
 * shutDown marks the task cancelled. A second test checks that execute with no arguments still
 * passes doInBackground a one-element array holding null. Both poll the main looper through
 * TestSupport until the callbacks have recorded their steps.
 */
package com.prirovik.gbp.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.prirovik.gbp.androidlib.notification.AsyncTaskExecutorService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskExecutorServiceTest {

    @Test
    public void callbacksRunOnTheMainThreadAndTheWorkOnTheWorker() throws Exception {
        // Copy-on-write because the worker thread and the main thread both append to the same
        // list.
        List<String> steps = new CopyOnWriteArrayList<>();
        AsyncTaskExecutorService<String, Integer, String> task =
                new AsyncTaskExecutorService<String, Integer, String>() {
                    // Any thread whose looper isn't the main one, including a thread with no
                    // looper at all, reads as worker.
                    private String where() {
                        return Looper.myLooper() == Looper.getMainLooper() ? "main" : "worker";
                    }

                    @Override
                    protected void onPreExecute() {
                        steps.add("pre " + where());
                    }

                    @Override
                    protected String doInBackground(String... params) {
                        steps.add("background " + params[0] + " " + where());
                        // The value is expected back on the main thread through onProgressUpdate,
                        // before onPostExecute.
                        publishProgress(50);
                        return params[0] + " done";
                    }

                    @Override
                    protected void onProgressUpdate(Integer progress) {
                        steps.add("progress " + progress + " " + where());
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        steps.add("post " + result + " " + where());
                    }
                };

        task.execute("load");
        // Main-looper callbacks run only as the looper is idled, so the test idles until four
        // steps are recorded, for at most 500 rounds of 10 ms. On timeout the assertion below
        // fails and shows the partial list.
        TestSupport.idleMainLooperUntil(() -> steps.size() >= 4);

        assertEquals(List.of("pre main", "background load worker", "progress 50 main",
                "post load done main"), steps);
        assertFalse(task.isCancelled());
        // shutDown on a task that has already finished still sets the cancelled flag.
        task.shutDown();
        assertTrue(task.isCancelled());
    }

    @Test
    public void executeWithNoArgumentsHandsOneNullOfTheDeclaredType() throws Exception {
        List<String> results = new CopyOnWriteArrayList<>();
        new AsyncTaskExecutorService<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // With execute() and no arguments, params must be a single null, giving "1 null".
                // An empty array would throw here on the worker, results would stay empty, and the
                // wait would run out and fail the check.
                return params.length + " " + params[0];
            }

            @Override
            protected void onPostExecute(String result) {
                results.add(result);
            }
        }.execute();
        TestSupport.idleMainLooperUntil(() -> !results.isEmpty());

        assertEquals(List.of("1 null"), results);
    }
}
