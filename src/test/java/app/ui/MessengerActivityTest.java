package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evdanor.auxiliummobilesolutions.AppTestSupport;
import com.evdanor.auxiliummobilesolutions.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import listeners.ResultListener;
import results.ResultError;

/** MessengerActivity against the backend replacement: its contact list page, its chats page, a failed fetch. */
@RunWith(RobolectricTestRunner.class)
public class MessengerActivityTest {
    private static final File USERS = new File("stubs/server/backend/users.json");

    private BackendServer backend;
    private Context context;
    private final List<Object> results = new ArrayList<>();
    private final List<ResultError> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = AppTestSupport.startBackend();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void contactsAreListedByDisplayNameOnFirstPageAndChatsIsSecond() throws Exception {
        AppTestSupport.signIn(context);
        MessengerActivity activity = start();
        AppTestSupport.waitFor("contacts", () -> !results.isEmpty());

        ViewPager pager = activity.findViewById(R.id.messengerPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        RecyclerView list = activity.findViewById(R.id.recyclerMessengerContactList);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.contactName)).getText().toString());
        }
        assertEquals(contactNames("anna"), shown);

        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment second = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.messengerPager + ":1");
        assertTrue(second instanceof ChatsFragment);
        assertTrue(second.isResumed());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void backendDownOrNoStoredUserReachesTheListenerAsAnErrorNotACrash() throws Exception {
        AppTestSupport.signIn(context);
        backend.stop();
        MessengerActivity activity = start();
        AppTestSupport.waitFor("error", () -> !errors.isEmpty());
        assertTrue(results.isEmpty());
        assertFalse(activity.isFinishing());
        RecyclerView list = activity.findViewById(R.id.recyclerMessengerContactList);
        assertNull(list.getAdapter());

        errors.clear();
        new File(context.getFilesDir(), "authUser").delete();
        start();
        AppTestSupport.waitFor("error", () -> !errors.isEmpty());
        assertTrue(results.isEmpty());
    }

    /** Starts the activity with a recording listener added before it is created. */
    private MessengerActivity start() {
        ActivityController<MessengerActivity> controller = Robolectric.buildActivity(MessengerActivity.class);
        controller.get().contactUpdates.addListener(new ResultListener() {
            @Override public void onResult(Object o) { results.add(o); }
            @Override public void onError(ResultError error) { errors.add(error); }
            @Override public void onComplete() { }
        });
        return controller.setup().get();
    }

    private static List<String> contactNames(String login) throws Exception {
        JSONArray users = new JSONObject(new String(Files.readAllBytes(USERS.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("users");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < users.length(); i++) {
            if (!users.getJSONObject(i).getString("login").equals(login)) continue;
            JSONArray contacts = users.getJSONObject(i).getJSONArray("contacts");
            for (int j = 0; j < contacts.length(); j++) names.add(contacts.getJSONObject(j).getString("display"));
        }
        assertEquals(3, names.size());
        return names;
    }
}
