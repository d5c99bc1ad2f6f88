package com.evdanor.auxiliummobilesolutions.smssetthings;

import static com.evdanor.auxiliummobilesolutions.smssetthings.RuleTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.ContactsContract;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evdanor.auxiliummobilesolutions.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {

    @Test
    public void pickedContactNameGoesBackToTheRuleScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        RuleTestSupport.Provider.rows = new Object[][]{{"Alice", "+1 555 0100"}, {"Bob", "+1 555 0199"}};
        Robolectric.setupContentProvider(RuleTestSupport.Provider.class, ContactsContract.AUTHORITY);
        ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        idle();

        RecyclerView list = activity.findViewById(R.id.contacts_rcv);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("+1 555 0199", ((TextView) list.getChildAt(1).findViewById(R.id.contact_number)).getText().toString());
        list.getChildAt(1).performClick();

        assertEquals("Bob", AddRuleActivity.pendingPhone);
        assertTrue(activity.isFinishing());
    }
}
