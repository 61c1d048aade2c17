/*
 * Shows the saved call logs in a list and lets the user delete some or all of them. onCreate reads
 * the username from the "appsettings" preferences, makes an empty list and publishes the fragment
 * through a static field. onCreateView wires the views and starts a ContactListTask, whose result
 * reaches onLogsLoaded and rebuilds the adapter. The delete icon switches a selection mode that
 * shows a select-all bar, and the OK button then removes the chosen entries from the list and from
 * the database through CallLogDao. A local broadcast receiver, active between onResume and
 * onPause, triggers a full reload or an update for one number.
 */
package com.quanevel.mobrookfone.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanevel.mobrookfone.App_Sip_On;
import com.quanevel.mobrookfone.Utililties.DividerItemDecoration;
import com.quanevel.mobrookfone.adapters.CallLogAdapter;
import com.quanevel.mobrookfone.data.UserProfile;
import com.quanevel.mobrookfone.database.CallLogDao;
import com.quanevel.mobrookfone.interfaces.CallLogsCallback;
import com.quanevel.mobrookfone.interfaces.StringCallback;
import com.quanevel.mobrookfone.tasks.CallLogUpdateTask;
import com.quanevel.mobrookfone.tasks.ContactListTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CallLogsFragment extends Fragment implements CallLogsCallback, StringCallback {

    private CoordinatorLayout coordinatorLayout;
    private BroadcastReceiver updateReceiver;
    /**
     * Static, so it always holds the checkbox of the view most recently built by onCreateView,
     * whichever fragment built it.
     */
    public static CheckBox selectAllCheckBox;
    private Button okButton;

    /**
     * A RecyclerView to display a list of call logs.
     */
    private RecyclerView recyclerView;

    /**
     * An AppCompatImageView that toggles the selection mode for deleting call logs.
     */
    private AppCompatImageView deleteAllButton;

    /**
     * A TextView to notify there are no logs.
     */
    private TextView emptyText;

    /**
     * A {@link RecyclerView.LayoutManager} for a RecyclerView.
     */
    private LinearLayoutManager layoutManager;
    /**
     * When true, the next onCheckedChanged call skips adapter.setSelectAll and resets the flag to
     * false. Setting it just before setChecked therefore changes the box once without selecting or
     * clearing every row in the adapter.
     */
    public boolean suppressSelectAllCallback = false;

    /**
     * An Adapter for a RecyclerView.
     */
    private CallLogAdapter adapter;

    /**
     * A list of {@link UserProfile} to display as call logs.
     */
    private List<UserProfile> callLogs;
    private RelativeLayout selectAllLayout;
    App_Sip_On app;
    private SharedPreferences prefs = null;
    private String username = "";
    /**
     * Set in onCreate, so getInstance returns null until a fragment has been created. The
     * broadcast receiver passes this field, not the enclosing fragment, as the task callback.
     */
    private static CallLogsFragment instance = null;

    public static CallLogsFragment getInstance() {
        return instance;
    }

    /**
     * Opens a fresh DAO for each entry and closes it afterwards. When the entry's group count is
     * above 1, CallLogDao.deleteCallLog removes every row of that group, not only the row with
     * this id.
     */
    private void deleteCallLog(UserProfile callLog) {
        CallLogDao callLogDao = new CallLogDao(getActivity().getApplicationContext());
        callLogDao.open();
        callLogDao.deleteCallLog(callLog);
        callLogDao.closeDatabase();
        callLogDao.closeHelper();
    }

    /**
     * Used after a partial delete to rebuild the list from the database. It is the only
     * ContactListTask call in this class whose last argument is true.
     */
    private void loadCallLogs() {
        new ContactListTask(getActivity(), this.username, this, true).execute();
    }

    /**
     * deleteAllCallLogs returns false when no row was deleted, for example on an already empty
     * table, and that case shows the snackbar. On success the empty text replaces the list.
     */
    private void clearCallLogs() {
        CallLogDao callLogDao = new CallLogDao(getActivity());
        callLogDao.open();
        if (callLogDao.deleteAllCallLogs()) {
            this.emptyText.setVisibility(View.VISIBLE);
            this.recyclerView.setVisibility(View.GONE);

        } else {
            Snackbar.make(this.coordinatorLayout, "No Internet Connection", Snackbar.LENGTH_LONG).show();
        }
        callLogDao.closeHelper();
        callLogDao.closeDatabase();

    }

    /**
     * Only builds the receiver; onResume registers it. This must therefore run in onCreateView,
     * before the fragment first resumes.
     */
    private void registerUpdateReceiver() {
        this.updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A non-empty "addednumber" extra runs CallLogUpdateTask for that number.
                // Otherwise a true "Updation" extra reloads the whole list, and any other intent
                // is ignored.
                if (!intent.hasExtra("addednumber") || intent.getStringExtra("addednumber") == null || intent.getStringExtra("addednumber").length() <= 0) {
                    if (intent.getBooleanExtra("Updation", false)) {
                        new ContactListTask(CallLogsFragment.this.getActivity(), CallLogsFragment.this.username, CallLogsFragment.instance, false).execute();
                    }
                    return;
                }
                new CallLogUpdateTask(CallLogsFragment.this.getActivity(), username, intent.getStringExtra("addednumber"), CallLogsFragment.instance).execute();
            }
        };
    }

    /**
     * Builds a new adapter instead of changing the old one, because the selection mode is only
     * passed through the constructor. It also hides the empty text and shows the list.
     */
    private void refreshAdapter(boolean selectionModeOn) {
        this.emptyText.setVisibility(View.GONE);
        this.recyclerView.setVisibility(View.VISIBLE);
        this.adapter = new CallLogAdapter(getActivity(), this.callLogs, this, this.username, selectionModeOn);
        this.recyclerView.setAdapter(this.adapter);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing unless the select-all bar is showing. Unchecking the box goes through the
     * checkbox listener, so the current adapter's selection is cleared first unless
     * suppressSelectAllCallback is set.
     */
    public void hideSelectionMode() {
        if (selectAllLayout.getVisibility() == View.VISIBLE) {
            selectAllCheckBox.setChecked(false);
            selectAllLayout.setVisibility(View.GONE);
            deleteAllButton.setImageResource(android.R.drawable.ic_menu_delete);
            if (callLogs != null && !callLogs.isEmpty()) {
                refreshAdapter(false);
            }
        }
    }
    /**
     * Resets only the bar and the icon. It leaves the checkbox and the adapter as they are, which
     * is used when the list has just become empty.
     */
    public void hideSelectAllLayout() {
        selectAllLayout.setVisibility(View.GONE);
        deleteAllButton.setImageResource(android.R.drawable.ic_menu_delete);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot true, inflate returns the new LinearLayout wrapping the layout, and
        // that wrapper becomes the fragment's view; container is not used.
        View rootView = inflater.inflate(com.quanevel.merragold.R.layout.call_logs_activity, new LinearLayout(getActivity()), true);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        this.coordinatorLayout = (CoordinatorLayout) rootView.findViewById(com.quanevel.merragold.R.id.callLogs_coordinatorLayout);
        this.emptyText = (TextView) rootView.findViewById(com.quanevel.merragold.R.id.calllogs_empty_tv);
        this.recyclerView = (RecyclerView) rootView.findViewById(com.quanevel.merragold.R.id.calllogs_listview);
        this.deleteAllButton = (AppCompatImageView) rootView.findViewById(com.quanevel.merragold.R.id.deleteallCallogs);
        this.selectAllLayout = (RelativeLayout) rootView.findViewById(com.quanevel.merragold.R.id.selectall_relativelayout);
        selectAllCheckBox = (CheckBox) rootView.findViewById(com.quanevel.merragold.R.id.selectallCheckbox);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(getActivity());
        this.layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.addItemDecoration(new DividerItemDecoration(getActivity().getApplicationContext()));
        registerUpdateReceiver();
        this.okButton = (Button) rootView.findViewById(com.quanevel.merragold.R.id.okToDeleteButton);
        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuilder ids = new StringBuilder();
                // When select-all is checked, the whole table is cleared at once and the in-memory
                // list is emptied to match, instead of deleting entries one by one.
                if (selectAllCheckBox.isChecked()) {
                    CallLogsFragment.this.clearCallLogs();
                    callLogs.clear();
                } else {
                    // Removing through the iterator avoids ConcurrentModificationException. Each
                    // entry whose isSelected() is true is dropped from both the list and the
                    // database.
                    Iterator<UserProfile> iterator = callLogs.iterator();
                    while (iterator.hasNext()) {
                        UserProfile callLog = iterator.next();
                        if (callLog.isSelected()) {
                            iterator.remove();
                            CallLogsFragment.this.deleteCallLog(callLog);
                        }
                    }
                }

                // Clearing the box here also runs setSelectAll(false) on the current adapter
                // through the listener. Entries that remain are then reloaded from the database;
                // an empty list switches to the empty text and hides the bar.
                selectAllCheckBox.setChecked(false);
                if (callLogs != null && !callLogs.isEmpty()) {
                    CallLogsFragment.this.loadCallLogs();
                } else {
                    hideSelectAllLayout();
                    emptyText.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }
        });
        this.deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while the list is empty. Otherwise each tap switches between normal mode
                // (bar hidden, plain delete icon) and selection mode (bar shown, other icon), and
                // rebuilds the adapter for that mode.
                if (callLogs != null && !callLogs.isEmpty()) {
                    if (selectAllLayout.getVisibility() == View.VISIBLE) {
                        selectAllLayout.setVisibility(View.GONE);
                        deleteAllButton.setImageResource(android.R.drawable.ic_menu_delete);
                        if (callLogs != null && !callLogs.isEmpty()) {
                            refreshAdapter(false);
                        }
                    } else {
                        // Unchecking before the bar appears means each new selection session
                        // starts with nothing selected.
                        selectAllCheckBox.setChecked(false);
                        selectAllLayout.setVisibility(View.VISIBLE);

                        deleteAllButton.setImageResource(android.R.drawable.ic_delete);
                        if (callLogs != null && !callLogs.isEmpty()) {
                            refreshAdapter(true);
                        }
                    }
                }
            }
        });
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
                if (adapter != null && !suppressSelectAllCallback) {
                    adapter.setSelectAll(checked);
                }
                // The flag is reset on every callback, so one suppression covers exactly one check
                // change.
                suppressSelectAllCallback = false;
            }
        });
        this.emptyText.setVisibility(View.GONE);
        // The first adapter wraps the empty list made in onCreate; it is replaced once
        // onLogsLoaded delivers the rows.
        this.adapter = new CallLogAdapter(getActivity(), this.callLogs, this, this.username, false);
        this.recyclerView.setAdapter(this.adapter);
        new ContactListTask(getActivity(), this.username, this, false).execute();
        return rootView;
    }

    @Override
    public void onStringResult(Context context, boolean result, String output) {
        // Any successful, non-null result from a string task triggers a full reload of the list.
        if (result && output != null) {
            new ContactListTask(getActivity(), this.username, this, false).execute();
        }
    }

    @Override
    public void onLogsLoaded(Context context, boolean result, List<UserProfile> output, boolean selectionMode) {
        if (result) {
            // Clearing empties the old list object, which the previous adapter still references,
            // before the field is pointed at output. On failure the old list is kept and only the
            // empty text is shown.
            this.callLogs.clear();
            this.callLogs = output;
            this.emptyText.setVisibility(View.GONE);
            this.recyclerView.setVisibility(View.VISIBLE);
            this.adapter = new CallLogAdapter(getActivity(), this.callLogs, this, this.username, selectionMode);
            this.recyclerView.setAdapter(this.adapter);
            this.adapter.notifyDataSetChanged();
            return;
        }
        this.emptyText.setVisibility(View.VISIBLE);
        this.recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Publishes this fragment before any view exists; the receiver and other callers reach it
        // through getInstance.
        instance = this;
        this.app = (App_Sip_On) getActivity().getApplication();
        this.prefs = getActivity().getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        // Falls back to "" when no username is saved; that value is passed on to every task and
        // adapter here.
        this.username = this.prefs.getString("username", "");
        this.callLogs = new ArrayList<>();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getActivity());
        // Paired with the unregister call in onPause, so updates are received only while the
        // fragment is resumed.
        bm.registerReceiver(updateReceiver, new IntentFilter("com.quanevel.mobrookfone.CallLogsActivity.REQUEST_UPDATE"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getActivity());
        bm.unregisterReceiver(updateReceiver);
    }
}
