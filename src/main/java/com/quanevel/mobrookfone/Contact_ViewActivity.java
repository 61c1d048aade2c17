/*
 * Shows one contact's details. onCreate reads the contact id from the intent extras, and
 * loadPhoneEntries queries the contacts provider for the display name and every phone row. Those
 * rows fill a list; tapping one hands its number to the dial screen and closes this activity. The
 * favourite button flips the contact's starred flag with a provider batch update, reading the
 * current state from the view tag that updateStarIcon sets, and may send a local broadcast so the
 * favourites list can refresh. The edit button opens the system contact editor, and the status
 * icon mirrors whether MainActivity reports contacts as synced.
 */
package com.quanevel.mobrookfone;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanevel.merragold.R;
import com.quanevel.mobrookfone.Utililties.ProgressHud;
import com.quanevel.mobrookfone.adapters.ContactListAdapter;
import com.quanevel.mobrookfone.data.Contact;
import com.quanevel.mobrookfone.contacts.DialFragment;

import java.util.ArrayList;
import java.util.List;

public class Contact_ViewActivity extends Activity {

    private TextView nameTextView;
    private ImageView contactImage;
    private String contactId;
    private String contactName;
    private String contactPhone;
    private ProgressHud loadingDialog;
    private ImageView statusImage;
    /**
     * Taken from the "from" extra. When true, unstarring the contact sends an update broadcast.
     */
    private boolean fromFavorites = false;
    private ListView detailsListView;
    private ContactListAdapter adapter;
    private AppCompatImageView favoriteButton;
    private AppCompatImageView editButton;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Runs two provider queries on the calling thread. The first fetches the contact row matching
     * ph for its display name; the second fetches the phone rows whose CONTACT_ID matches the
     * contactId field, which onCreate sets to the same value it passes as ph. Returns one Contact
     * per phone row, or an empty list when either query finds nothing. As side effects, it sets
     * the name text, the star icon and the header photo.
     */
    private List<Contact> loadPhoneEntries(String ph) {

        List<Contact> details = new ArrayList<Contact>();

        Cursor cursor = getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI,
                null,
                ContactsContract.Contacts._ID + " = ?",
                new String[]{ph},
                null);
        // A missing or empty contact result skips all processing and leaves the name view
        // unchanged.
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {

                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                nameTextView.setText(name);
                Cursor pCur = getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[]{contactId}, null);
                if (pCur != null && pCur.getCount() > 0) {
                    if (pCur.moveToFirst()) {

                        // The starred flag is read once, from the first phone row, and every
                        // Contact built below gets that same value.
                        int type = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED));

                        updateStarIcon(type);

                        do {
                            Contact con = new Contact();
                            // Trims the number and removes inner spaces, so " +1 555 0100 "
                            // becomes "+15550100"; other separators such as dashes are kept.
                            String mobile = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).trim();
                            if (mobile.contains(" "))
                                mobile = mobile.replace(" ", "");

                            // Each Contact gets the bundled placeholder bitmap, decoded afresh for
                            // every row; the provider photo appears only in the header image.
                            Bitmap contactPhoto = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.ic_contact_user1);
                            String photo_uri = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                            // Set on every row, so the header ends up showing the last row's
                            // photo, or the placeholder when that row has none.
                            if (photo_uri != null) {
                                contactImage.setImageURI(Uri.parse(photo_uri));
                            } else {
                                contactImage.setImageResource(R.drawable.ic_contact_user1);
                            }
                            int id = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
                            final int t = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            String mLabel = "";
                            // Types not listed here, such as fax numbers, keep an empty label. A
                            // custom type uses the LABEL column text, which may be null.
                            switch (t) {
                                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                    mLabel = "Mobile";
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                    mLabel = "Home";
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                    mLabel = "Work";
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                                    mLabel = "Other";
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                                    mLabel = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                                    break;
                            }
                            con.setStarred(type);
                            con.setContactId(ph);
                            con.setName(name);
                            con.setNumber(mobile);
                            con.setPhoto(contactPhoto);
                            con.setPhoneLabel(mLabel);
                            details.add(con);

                        } while (pCur.moveToNext());
                    }
                }
                if (pCur != null) {
                    pCur.close();
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return details;
    }

    /**
     * A value of 1 means starred and turns the icon yellow; anything else turns it grey. The tag
     * stores the value so the favourite button's click handler knows which way to toggle.
     */
    private void updateStarIcon(int type) {
        if (type == 1) {
            favoriteButton.setColorFilter(getResources().getColor(R.color.yellow_starred_con));
        } else {
            favoriteButton.setColorFilter(getResources().getColor(R.color.grey_unstarred_con));
        }
        favoriteButton.setTag(type);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process for that
     * action receive it.
     */
    public void sendUpdateBroadcast(boolean updation){
        Intent localIntent = new Intent("com.quanevel.mobrookfone.ContactsActivity.REQUEST_UPDATE");
        localIntent.putExtra("FavContactsUpdation", updation);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_view);

        // getExtras() is assumed non-null; starting this activity without extras throws
        // NullPointerException here.
        contactId = getIntent().getExtras().getString("contact_id");
        contactName = getIntent().getExtras().getString("contact_name");
        contactPhone = getIntent().getExtras().getString("contact_phno");
        fromFavorites = getIntent().getExtras().getBoolean("from");

        statusImage = (ImageView) findViewById(R.id.statusImageview);
        nameTextView = (TextView) findViewById(R.id.contactnametextview);
        detailsListView = (ListView) findViewById(R.id.contactdetails_listview);
        contactImage = (ImageView) findViewById(R.id.contactImageview);
        favoriteButton = (AppCompatImageView) findViewById(R.id.favcontactImageview);
        editButton = (AppCompatImageView) findViewById(R.id.editcontactImageview);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The progress HUD is shown before the synchronous load and dismissed after it, both on
        // the main thread.
        loadingDialog = ProgressHud.showProgress(Contact_ViewActivity.this, "", true, true, null);
        final List<Contact> contacts = loadPhoneEntries(contactId);
        adapter = new ContactListAdapter(Contact_ViewActivity.this, contacts);
        detailsListView.setAdapter(adapter);
        detailsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The number is passed through a static field; the delayed task runs after
                // finish() and acts only when MainActivity and its viewPager exist, otherwise
                // savedNumber stays set.
                DialFragment.savedNumber = contacts.get(position).getNumber();
                // Runs 10 ms later on the main thread. It switches the pager to page index 2 and
                // calls DialFragment's onResume directly.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (MainActivity.getInstance() != null && MainActivity.getInstance().viewPager != null) {
                            MainActivity.getInstance().viewPager.setCurrentItem(2, true);
                            DialFragment.getInstance().onResume();
                        }
                    }
                }, 10);
                finish();

            }
        });

        loadingDialog.dismiss();


        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the current starred state, unset (unstarred) for a contact without
                // phone rows; it is flipped before the batch runs.
                int type = v.getTag() == null ? 0 : (int) v.getTag();

                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                // An unstarred contact (tag 0) is updated to STARRED=1; any other tag value is
                // updated to STARRED=0.
                if (type == 0) {
                    v.setTag(1);
                    ops.add(ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI)
                            .withSelection(ContactsContract.Contacts._ID + "=?", new String[]{String.valueOf(contactId)})
                            .withValue(ContactsContract.Contacts.STARRED, 1)
                            .build());
                } else {
                    v.setTag(0);
                    ops.add(ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI)
                            .withSelection(ContactsContract.Contacts._ID + "=?", new String[]{String.valueOf(contactId)})
                            .withValue(ContactsContract.Contacts.STARRED, 0)
                            .build());
                }
                try {

                    // The icon is recoloured only after applyBatch returns; if it throws,
                    // recolouring is skipped and the exception is printed.
                    getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                    if (type == 0) {
                        favoriteButton.setColorFilter(getResources().getColor(R.color.yellow_starred_con));
                    } else {
                        favoriteButton.setColorFilter(getResources().getColor(R.color.grey_unstarred_con));
                        // Only unstarring while opened from favourites sends the broadcast;
                        // starring never does.
                        if (fromFavorites) {
                            sendUpdateBroadcast(true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                Intent intent = new Intent(Intent.ACTION_EDIT);
                // contactId must parse as a long; a non-numeric id throws NumberFormatException
                // when the button is tapped. The editor is opened on the contact's Contacts
                // content URI.
                intent.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId)));
                startActivity(intent);
            }
        });

        // Shows the active icon only when a MainActivity instance exists and reports contacts as
        // synced; otherwise it shows the inactive icon.
        if (MainActivity.getInstance() != null) {
            if (MainActivity.getInstance().getContactsSynced()) {
                statusImage.setImageResource(R.drawable.active);
            } else {
                statusImage.setImageResource(R.drawable.inactive);
            }
        }else{
            statusImage.setImageResource(R.drawable.inactive);
        }

    }
}
