/*
 * Loads starred contacts that have at least one phone number from the contacts provider on a
 * background thread. It then passes the resulting cursor to the callback on the main thread. A
 * progress dialog is created in onPreExecute only when showDialog is set, and it is dismissed in
 * deliverResult if present.
 */
package com.quanevel.mobrookfone.tasks;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.quanevel.mobrookfone.Utililties.ProgressHud;
import com.quanevel.mobrookfone.interfaces.CursorCallback;
import com.quanevel.mobrookfone.data.UserProfile;

import java.util.ArrayList;
import java.util.List;

public class FavouriteContactsTask extends AsyncTask<Void,Void,Cursor> {

    public int count = 0;
    private CursorCallback callback;
    private Context context;
    List<UserProfile> contacts;
    private boolean showDialog = false;
    private ProgressHud progressDialog;

    public FavouriteContactsTask(Context context, CursorCallback callback, boolean showDialog) {
        this.context = context;
        this.callback = callback;
        this.showDialog = showDialog;
        this.contacts = new ArrayList<>();
    }

    /**
     * Runs on a background thread: queries the starred contacts that have a
     * phone number and returns the cursor.
     */
    protected Cursor loadFavourites(Void... params){

        Cursor phonesCursor = null;

        try {
            Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
            Uri PHONECONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
            ArrayList nameList = new ArrayList();

            String[] projection = new String[] {
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.STARRED,
            };

            // Queries the Contacts table with every column, filtered on has-phone-number greater
            // than zero and starred equal to 1, with no sort order.
            phonesCursor = context.getContentResolver().query( PHONECONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " > 0 AND " +
                            ContactsContract.CommonDataKinds.Phone.STARRED + "='1'",
                    null, null);
            // Reading every row leaves the cursor past its last row, so a receiver must move it
            // back, for example with moveToFirst, before reading. If the query returns null,
            // moveToNext throws, the catch logs it and null is returned.
            while (phonesCursor.moveToNext()) {

                String id = phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.Contacts._ID));

                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id));
                intent.setData(uri);
                String extraNumber = intent.toUri(0);

                String name = phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                nameList.add(name);
            }

        }catch (Exception e){
            // Any failure is only logged, so the cursor returned may be null or already partly or
            // fully read.
            e.printStackTrace();
        }

        return phonesCursor;

    }

    protected void deliverResult(Cursor cursor) {

        super.onPostExecute(cursor);

        //dismiss dialog if set
        if(progressDialog != null){
            progressDialog.dismiss();
        }

        if (callback != null) {
            // The status argument is always false here, whatever the cursor holds, and a null
            // cursor can reach the callback.
            callback.onCursorLoaded(context, false, cursor);
        }

    }

    @Override
    protected Cursor doInBackground(Void... params) {
        return loadFavourites(params);
    }

    // This is called when the Task has completed.
    protected void onPostExecute(Cursor cursor) {

        deliverResult(cursor);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(showDialog) {
            progressDialog = ProgressHud.showProgress(context, "Fetching Favourite Contacts", true, true, null);
        }

    }
}
