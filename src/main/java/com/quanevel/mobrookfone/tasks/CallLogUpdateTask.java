package com.quanevel.mobrookfone.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.quanevel.mobrookfone.Utililties.ProgressHud;
import com.quanevel.mobrookfone.interfaces.StringCallback;
import com.quanevel.mobrookfone.data.Contact;
import com.quanevel.mobrookfone.data.UserProfile;
import com.quanevel.mobrookfone.database.CallLogDao;
import com.quanevel.mobrookfone.utils.ContactUtils;

public class CallLogUpdateTask extends AsyncTask<String,Boolean,Boolean> {

    public int count = 0;
    private StringCallback callback;
    private Context context;
    private String username = "";
    private String number = "";
    private ProgressHud progressDialog;

    public CallLogUpdateTask(Context context, String username, String number, StringCallback callback) {
        this.context = context;
        this.callback = callback;
        this.username = username;
        this.number = number;
    }

    /**
     * Uses the contact's name, or "" when it is missing or blank. Nothing is updated and false is
     * returned when the username field is null. The DAO is opened and closed within this call.
     */
    private boolean updateCallLog(String oldNum, String newNum, Contact contact){

        String name = "";
        boolean value = false;

        if((contact != null) && (contact.getName() != null) && !contact.getName().equalsIgnoreCase("")){
            name = contact.getName();
        }

        CallLogDao callLogDao = new CallLogDao(context);
        callLogDao.open();

        if(username != null) {
            value = callLogDao.updateContactInfo(name, oldNum, "" + newNum, username);
        }

        callLogDao.closeHelper();
        callLogDao.closeDatabase();

        return value;
    }


    /**
     * Runs on a background thread: if the contact is found and has a number,
     * updates the call logs from its latest call log entry.
     */
    protected Boolean updateInBackground(String... params){

        // Starts true, so a missing contact, number or log entry still counts as success; only
        // updateCallLog can make it false.
        boolean value = true;

        CallLogDao callLogDao = new CallLogDao(context);
        callLogDao.open();

        if((number != null) && !number.equalsIgnoreCase("")) {
            Contact contact = ContactUtils.lookupContact(context, number);

            if ((contact != null) && (contact.getNumber() != null) && !contact.getNumber().equalsIgnoreCase("")) {

                UserProfile model = callLogDao.findLatestByNumber(username, number);

                if ((model != null) && (model.getNumber() != null) && !model.getNumber().equalsIgnoreCase("")) {
                    value = updateCallLog(model.getNumber(), model.getContactId(), contact);
                }

            }

        }

        callLogDao.closeHelper();

        return value;

    }

    protected void deliverResult(Boolean value) {

        super.onPostExecute(value);

        // onPreExecute always creates progressDialog before this runs, so it is non-null here.
        progressDialog.dismiss();

        if (callback != null) {
            // The result is reported together with the task's number.
            callback.onStringResult(context, value, number);
        }

    }

    @Override
    protected Boolean doInBackground(String... params) {
        return updateInBackground(params);
    }

    // This is called when the Task has completed.
    protected void onPostExecute(Boolean value) {

        deliverResult(value);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = ProgressHud.showProgress(context, "Updating CallLogs..", true, true, null);

    }
}
