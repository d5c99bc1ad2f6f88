package com.evdanor.auxiliummobilesolutions.smssetthings;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdanor.auxiliummobilesolutions.R;
import com.evdanor.auxiliummobilesolutions.models.Contact;

import java.util.ArrayList;
import java.util.List;

import app.ui.rules.ContactsAdapter;

/**
 * Lists the phone's contacts; ContactsAdapter hands the picked name back to AddRuleActivity.
 */
public class ContactsActivity extends AppCompatActivity {

    private static final int CONTACTS_REQUEST = 301;

    RecyclerView contactsList;
    List<Contact> contacts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        contactsList = findViewById(R.id.contacts_rcv);
        contactsList.setLayoutManager(new LinearLayoutManager(this));
        contactsList.setAdapter(new ContactsAdapter(this, contacts));
        findViewById(R.id.back_contacts).setOnClickListener(v -> finish());

        // Asked here directly, so the shared PermissionHelper stays bound to AddRuleActivity.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_REQUEST);
        }
    }

    private void loadContacts() {
        contacts.clear();
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                contacts.add(new Contact(cursor.getString(0), cursor.getString(1)));
            }
            cursor.close();
        }
        contactsList.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CONTACTS_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadContacts();
            } else {
                Toast.makeText(this, "permission denied.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
