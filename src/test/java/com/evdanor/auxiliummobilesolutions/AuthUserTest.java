package com.evdanor.auxiliummobilesolutions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;

/** Sign-in, the profile, a posted location row and the stored session, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class AuthUserTest {
    private BackendServer backend;
    private Context context;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start(0, new File("stubs/server/backend/users.json"));
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("AMS", Context.MODE_PRIVATE).edit()
                .putString("api_base", "http://127.0.0.1:" + backend.getPort()).commit();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void signInWithKnownAccountGivesTheUserAndWrongPasswordIsRefused() {
        AuthUser refused = new AuthUser(context, "api.backend.example");
        assertFalse(refused.signIn("anna", "wrong"));
        assertNull(refused.getFirstName());
        assertNull(refused.getAuthToken());

        AuthUser user = new AuthUser(context, "api.backend.example");
        assertTrue(user.signIn("anna", "anna-pass-1"));
        assertEquals("Anna", user.getFirstName());
        assertEquals("Berg", user.getLastName());
        assertEquals(101, user.getUserId());
        assertEquals("u-101", user.getId());
        assertEquals("north", user.getSpoke());
        assertNotNull(user.getAuthToken());
    }

    @Test
    public void meAnswersOnlyASignedInUserWithThatUsersProfile() throws Exception {
        AuthUser user = new AuthUser(context, "api.backend.example");
        assertNull(user.request("{\"$/env/me\":{}}"));

        assertTrue(user.signIn("bruno", "bruno-pass-2"));
        JSONObject me = new JSONObject(user.request("{\"$/env/me\":{}}"));
        assertEquals("Bruno", me.getString("firstName"));
        assertEquals("Costa", me.getString("lastName"));
        assertEquals(102, me.getInt("userId"));
        assertEquals("#2E7D32", me.getString("mobileappcolor"));
    }

    @Test
    public void postedLocationRowIsStoredForThatUser() throws Exception {
        AuthUser user = new AuthUser(context, "api.backend.example");
        assertTrue(user.signIn("anna", "anna-pass-1"));
        // The body LocationUpdatesService.onNewLocation builds for a fix.
        String json = "{\"$/env/users/xupdate\":{\"rows\":[{\"latitude\":\"52.1\",\"longitude\":\"4.3\",\"id\":\"" + user.getId() + "\"}]}}";
        JSONObject reply = new JSONObject(user.request(json));
        assertEquals(1, reply.getInt("rows"));

        List<JSONObject> posted = backend.posted("$/env/users/xupdate");
        assertEquals(1, posted.size());
        JSONObject row = posted.get(0).getJSONArray("rows").getJSONObject(0);
        assertEquals("52.1", row.getString("latitude"));
        assertEquals("u-101", row.getString("id"));
        assertEquals(Collections.singletonList(101), backend.postedBy("$/env/users/xupdate"));
    }

    @Test
    public void storedUserSurvivesWriteAndReadWithItsSession() throws Exception {
        assertNull(AppUtils.readObjectFromFile(context, "authUser"));
        AuthUser user = new AuthUser(context, "api.backend.example");
        assertTrue(user.signIn("clara", "clara-pass-3"));
        assertTrue(AppUtils.writeObjectToFile(context, "authUser", user));

        AuthUser read = (AuthUser) AppUtils.readObjectFromFile(context, "authUser");
        assertEquals("Clara", read.getFirstName());
        assertEquals("Diaz", read.getLastName());
        assertEquals(103, read.getUserId());
        // The read user still talks to the same backend under the same session.
        assertEquals("u-103", new JSONObject(read.request("{\"$/env/me\":{}}")).getString("id"));
    }
}
