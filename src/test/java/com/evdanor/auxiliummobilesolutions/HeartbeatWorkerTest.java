package com.evdanor.auxiliummobilesolutions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

/** The heartbeat MainActivity schedules: posted for the stored user and counted. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatWorkerTest {
    private BackendServer backend;
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        backend = AppTestSupport.startBackend();
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("AMS", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private ListenableWorker.Result runWorker() {
        return TestListenableWorkerBuilder.from(context, HeartbeatWorker.class).build().doWork();
    }

    @Test
    public void heartbeatIsPostedForTheStoredUserAndCounted() throws Exception {
        AppTestSupport.signIn(context);
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertEquals(ListenableWorker.Result.success(), runWorker());

        List<JSONObject> beats = backend.posted("$/env/devices/heartbeat");
        assertEquals(2, beats.size());
        assertEquals("u-101", beats.get(0).getString("id"));
        assertEquals(2, beats.get(1).getInt("counter"));
        assertEquals(Arrays.asList(101, 101), backend.postedBy("$/env/devices/heartbeat"));
        assertEquals(2, prefs.getInt("heartbeatCounter", 0));
    }

    @Test
    public void withoutAStoredUserNothingIsPostedOrCounted() {
        assertEquals(ListenableWorker.Result.failure(), runWorker());
        assertTrue(backend.posted("$/env/devices/heartbeat").isEmpty());
        assertEquals(0, prefs.getInt("heartbeatCounter", 0));
    }

    @Test
    public void unansweredHeartbeatIsRetriedAndNotCounted() {
        AppTestSupport.signIn(context);
        backend.stop();
        assertEquals(ListenableWorker.Result.retry(), runWorker());
        assertEquals(0, prefs.getInt("heartbeatCounter", 0));
    }
}
