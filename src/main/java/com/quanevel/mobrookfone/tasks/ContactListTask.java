package com.quanevel.mobrookfone.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.quanevel.mobrookfone.Utililties.ContactCache;
import com.quanevel.mobrookfone.interfaces.CallLogsCallback;
import com.quanevel.mobrookfone.data.UserProfile;
import com.quanevel.mobrookfone.database.CallLogDao;

import java.util.ArrayList;
import java.util.List;

public class ContactListTask extends AsyncTask<Void,Void,List<UserProfile>> {

    public int count = 0;
    private CallLogsCallback callback;
    private Context context;
    private String key;
    private boolean showDialog = false;
    List<UserProfile> contacts;

    public ContactListTask(Context context, String key, CallLogsCallback callback, boolean showDialog) {
        this.context = context;
        this.key = key;
        this.callback = callback;
        this.showDialog = showDialog;
        this.contacts = new ArrayList<>();
    }

    /**
     * For each grouped entry with a number with zeros, groupCount is the number of recent entries
     * whose number with zeros and date both match, ignoring case; e.g. three matching recent rows
     * give 3. Entries with a null number with zeros are dropped. The grouped objects are modified and returned in their
     * original order.
     */
    private List<UserProfile> mergeCounts(List<UserProfile> contacts, List<UserProfile> counts){

        List<UserProfile> result = new ArrayList<>();

        for (int i=0;i<counts.size();i++){

            UserProfile contact = counts.get(i);
            int count = 0;

            if((contact != null) && (contact.getNumberWithZeros() != null)) {

                for (int j = 0; j < contacts.size(); j++) {
                    UserProfile userProfile = contacts.get(j);

                    if ((userProfile != null) && (userProfile.getNumberWithZeros() != null)) {
                        if (contact.getNumberWithZeros().equalsIgnoreCase(userProfile.getNumberWithZeros()) && (contact.getDate() == null
                                ? userProfile.getDate() == null : contact.getDate().equalsIgnoreCase(userProfile.getDate()))) {
                            count++;
                        }
                    }

                }

                contact.setGroupCount(count);
                result.add(contact);
            }

        }

        return result;
    }

    /**
     * Runs on a background thread: loads the recent call logs for the key and
     * sets on each grouped entry the number of matching recent entries.
     */
    protected List<UserProfile> loadContacts(Void... params){

        try {
            CallLogDao callLogDao = new CallLogDao(context);
            callLogDao.open();
            contacts = callLogDao.getRecentCallLogs(key);
            List<UserProfile> counts = callLogDao.getGroupedCallLogs(key);
            callLogDao.closeHelper();
            callLogDao.closeDatabase();
            // The cache receives the recent list before merging, not the merged one.
            ContactCache.getInstance().setContacts(contacts);

            // Do merge to find the group counts

            contacts = mergeCounts(contacts, counts);
        }catch (Exception e){
            // Errors are only logged; contacts then keeps its last value: the empty list, or the
            // unmerged recent list if the failure came after loading.
            e.printStackTrace();
        }

        return contacts;

    }

    protected void deliverResult(List<UserProfile> contacts) {

        super.onPostExecute(contacts);

        // An empty or null list is reported as failure with a null list. callback has no null
        // check here, so it must be set.
        if ((contacts != null) && (contacts.size() > 0)) {
            callback.onLogsLoaded(context, true, contacts, showDialog);
        }else{
            callback.onLogsLoaded(context, false, null, showDialog);
        }

    }

    @Override
    protected List<UserProfile> doInBackground(Void... params) {
        return loadContacts(params);
    }

    // This is called when the Task has completed.
    protected void onPostExecute(List<UserProfile> contacts) {

        deliverResult(contacts);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
