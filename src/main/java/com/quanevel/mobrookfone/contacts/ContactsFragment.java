/*
 * Shows the device's contacts in two switchable lists: all contacts from a cursor shared with
 * MainActivity, and starred contacts fetched by FavouriteContactsTask. The all-contacts list is
 * rebuilt in refreshContactViews in three cases: when MainActivity reports a loading change
 * through onStateChanged, when the view is created, and when the search box filters the provider
 * and stores the result back into MainActivity with setContactCursor. Starred results reach
 * showFavoriteContacts through onCursorLoaded, or through onLoadFinished when a loader reports to
 * this fragment. A local broadcast receiver, registered in onStart and unregistered in onDestroy,
 * can ask for either list to be reloaded. onAttach must run before onCreateView, because the view
 * code and its listeners dereference mainActivity.
 */
package com.quanevel.mobrookfone.contacts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanevel.merragold.R;
import com.quanevel.mobrookfone.MainActivity;
import com.quanevel.mobrookfone.Utililties.DividerItemDecoration;
import com.quanevel.mobrookfone.Utililties.KeyboardUtils;
import com.quanevel.mobrookfone.adapters.ContactsAdapter;
import com.quanevel.mobrookfone.adapters.FavouriteContactsAdapter;
import com.quanevel.mobrookfone.interfaces.CursorCallback;
import com.quanevel.mobrookfone.interfaces.StringCallback;
import com.quanevel.mobrookfone.tasks.FavouriteContactsTask;

import java.util.ArrayList;

/**
 * Contacts screen with two lists, all contacts and starred ones; its host must be a MainActivity
 * (see the cast in onAttach(Activity)).
 */
public class ContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, CursorCallback, StringCallback{


    private RecyclerView contactsRecycler;
    private RecyclerView favContactsRecycler;

    private SwipeRefreshLayout contactsSwipeRefresh;
    private SwipeRefreshLayout favContactsSwipeRefresh;

    private LinearLayoutManager contactsLayoutManager;
    private LinearLayoutManager favContactsLayoutManager;

    private CoordinatorLayout coordinatorLayout;
    private LinearLayout progressBarLayout;
    private TextView messageText,noDataText;
    private LocalBroadcastManager broadcastManager;

    private ContactsAdapter contactsAdapter;
    private FavouriteContactsAdapter favContactsAdapter;
    private BroadcastReceiver updateReceiver;

    /**
     * Public and static, so it points at the search box from the latest onCreateView; the touch
     * and text listeners below read this field rather than a captured local.
     */
    public static EditText searchEditText;

    private AppCompatImageView addContactsImage;

    static {
        // Runs once when the class loads, before any layout is inflated, so AppCompat can use
        // vector drawables referenced from resources, such as R.drawable.ic_search on the search
        // box.
        android.support.v7.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private static ContactsFragment instance;

    private SharedPreferences preferences = null;

    private Button allContactsButton,favContactsButton;

    private RelativeLayout searchLayout;

    /**
     * Holds the cursor last taken from MainActivity in refreshContactViews; its lifetime is
     * managed by MainActivity, not here.
     */
    private Cursor contactsCursor;

    /**
     * Set in onAttach; every view callback below uses it without a null check.
     */
    private MainActivity mainActivity;

    /**
     * Chooses one of three states from MainActivity's shared cursor. A non-empty cursor gets the
     * list; otherwise getContactsReady() true shows the progress layout, and false shows the
     * no-data text. Exactly one of the three views ends up visible. Example: a cursor with 0 rows
     * and getContactsReady() false shows noDataText.
     */
    private void refreshContactViews() {

        contactsCursor = mainActivity.getContactCursor();
        if (contactsCursor != null && contactsCursor.getCount() > 0) {
            //show recycler
            contactsAdapter = new ContactsAdapter(getActivity(), contactsCursor);
            // The adapter is rebuilt around the current cursor on every call and replaces the
            // previous one on the list.
            contactsRecycler.setAdapter(contactsAdapter);
            contactsAdapter.notifyDataSetChanged();
            contactsRecycler.setVisibility(View.VISIBLE);
            noDataText.setVisibility(View.GONE);
            progressBarLayout.setVisibility(View.GONE);
        }
        else if(mainActivity.getContactsReady()){

            progressBarLayout.setVisibility(View.VISIBLE);
            contactsRecycler.setVisibility(View.GONE);
            noDataText.setVisibility(View.GONE);
        }
        else {
            progressBarLayout.setVisibility(View.GONE);
            contactsRecycler.setVisibility(View.GONE);
            noDataText.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Only builds the receiver; onStart registers it. The two extras are checked independently, so
     * one intent with both Updation and FavContactsUpdation true reloads both lists, and a missing
     * extra reads as false.
     */
    private void createUpdateReceiver() {

        updateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                boolean isUpdated = intent.getBooleanExtra("Updation", false);
                if (isUpdated) {

                    // Reloading all contacts goes through MainActivity's static getInstance()
                    // rather than the mainActivity field.
                    MainActivity.getInstance().requestContacts();

                }

                boolean isFavUpdated = intent.getBooleanExtra("FavContactsUpdation", false);
                if(isFavUpdated){

                    loadFavoriteContacts(false);
                }

            }

        };
    }

    /**
     * Opens the platform's new-contact editor through the INSERT action on the contact directory
     * MIME type, with request code 2.
     */
    private void startAddContact() {

        Intent intent2 = new Intent("android.intent.action.INSERT");
        intent2.setType("vnd.android.cursor.dir/contact");
        startActivityForResult(intent2, 2);

    }


    /**
     * A null or zero-row cursor hides the starred list; otherwise a new FavouriteContactsAdapter
     * wraps it. Both callers move the cursor to its first row before calling.
     */
    private void showFavoriteContacts(Cursor cursor) {

        if (cursor != null && cursor.getCount() > 0) {

            favContactsAdapter = new FavouriteContactsAdapter(getActivity(), cursor);
            favContactsRecycler.setAdapter(favContactsAdapter);
            favContactsAdapter.notifyDataSetChanged();
            favContactsRecycler.setVisibility(View.VISIBLE);
        } else {

            favContactsRecycler.setVisibility(View.GONE);
        }
    }


    /**
     * Starts a new FavouriteContactsTask each call with this fragment as its callback; isLoader is
     * true from the starred button and false from the broadcast receiver.
     */
    private void loadFavoriteContacts(boolean isLoader) {

        new FavouriteContactsTask(getActivity(), this,isLoader).execute();

    }

    /**
     * Returns a CursorLoader over contacts that have a phone number and are starred, sorted by
     * display name; a null projection asks for every column. Before returning, it also runs a
     * separate synchronous query of starred contacts on the calling thread and collects their
     * names into a list whose size is printed to standard output.
     */
    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int i,
                                        Bundle bundle) {

        Uri uri = ContactsContract.Contacts.CONTENT_URI;

        String[] projection = null;

        // Concatenation yields "has_phone_number > 0 AND starred = 1 "; only constants go into it,
        // no user input.
        String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0 AND " + ContactsContract.Contacts.STARRED + " = " + 1 + " ";

        String args[] = null;
        String order = ContactsContract.Contacts.DISPLAY_NAME + " ASC";

        android.support.v4.content.CursorLoader cursorLoader =  new android.support.v4.content.CursorLoader(getActivity(), uri, projection, selection, args, order);

        Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
        String _ID = ContactsContract.Contacts._ID;
        String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
        String STARRED = ContactsContract.Contacts.STARRED;


        ArrayList<String> list = new ArrayList<String>();
        String STREAR_LIST[] =  { _ID, DISPLAY_NAME,STARRED };
        Cursor cursor = getActivity().getContentResolver().query(CONTENT_URI, STREAR_LIST,STARRED + "='" + 1 + "'", null, null);
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex(_ID));
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.withAppendedPath(
                    ContactsContract.Contacts.CONTENT_URI, String.valueOf(id)));
            String destinationToCall = intent.toUri(0);
            list.add(cursor.getString(cursor.getColumnIndex(DISPLAY_NAME)));
        }
        System.out.println("list:" + list.size());
        // This cursor is closed here because it is not passed to the loader.
        cursor.close();

        return cursorLoader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot true, inflate returns the new LinearLayout wrapper, not the layout's
        // own root, and container is not used as the parent.
        View view = inflater.inflate(R.layout.contacts_activity, new LinearLayout(getActivity()), true);

        coordinatorLayout = (CoordinatorLayout) view
                .findViewById(R.id.coordinatorLayout);

        addContactsImage = (AppCompatImageView) view.findViewById(R.id.addcontactsImageview);
        addContactsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startAddContact();
            }
        });

        progressBarLayout = (LinearLayout) view
                .findViewById(R.id.progressbar_layout);
        messageText = (TextView) view.findViewById(R.id.message);
        noDataText = (TextView) view.findViewById(R.id.nodata);

        preferences = getActivity().getSharedPreferences("appsettings", Context.MODE_PRIVATE);


        contactsSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.contacts_swiperefresh_layout);
        favContactsSwipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.favcontacts_swiperefresh_layout);

        searchLayout = (RelativeLayout) view.findViewById(R.id.search_layout);
        allContactsButton = (Button) view.findViewById(R.id.allContactsButton);
        favContactsButton = (Button) view.findViewById(R.id.favContactsButton);

        // Set contacts recyclerview
        contactsRecycler = (RecyclerView) view.findViewById(R.id.contacts_recyclerview);
        // Tells RecyclerView that adapter changes do not change the list's own size, so it can
        // skip re-measuring itself.
        contactsRecycler.setHasFixedSize(true);

        contactsLayoutManager = new LinearLayoutManager(getActivity());
        contactsLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        contactsRecycler.setLayoutManager(contactsLayoutManager);
        contactsRecycler.addItemDecoration(new DividerItemDecoration(getActivity().getApplicationContext()));

        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        // Durations are in milliseconds: moves and additions each take one second.
        animator.setMoveDuration(1000);
        animator.setAddDuration(1000);
        // Each list gets its own animator with these durations: an animator reports to one list.
        contactsRecycler.setItemAnimator(animator);


        // Set fav contacts recyclerview
        favContactsRecycler = (RecyclerView) view.findViewById(R.id.favcontacts_recyclerview);
        favContactsRecycler.setHasFixedSize(true);

        favContactsLayoutManager = new LinearLayoutManager(getActivity());
        favContactsLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        favContactsRecycler.setLayoutManager(favContactsLayoutManager);
        favContactsRecycler.addItemDecoration(new DividerItemDecoration(getActivity().getApplicationContext()));
        RecyclerView.ItemAnimator favAnimator = new DefaultItemAnimator();
        favAnimator.setMoveDuration(1000);
        favAnimator.setAddDuration(1000);
        favContactsRecycler.setItemAnimator(favAnimator);


        // Kept for sendUpdateRequest; onStart and onDestroy fetch the manager again themselves.
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());

        searchEditText = (EditText) view.findViewById(R.id.editTextView1);
        // Cleared before any watcher is attached, so this reset triggers neither listener below.
        searchEditText.setText("");
        searchEditText
                .setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // getCompoundDrawables() returns left, top, right, bottom, so index 2 is
                        // the clear icon set in onTextChanged.
                        final int DRAWABLE_RIGHT = 2;

                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // Each guard returns false, so the touch falls through to normal
                            // EditText handling when the field has no width yet or no right-hand
                            // icon.
                            if (searchEditText.getRight() == 0) {
                                return false;
                            }
                            if (searchEditText.getCompoundDrawables() == null) {
                                return false;
                            }
                            if (searchEditText.getCompoundDrawables()[DRAWABLE_RIGHT] == null) {
                                return false;
                            }
                            if (searchEditText.getCompoundDrawables()[DRAWABLE_RIGHT]
                                    .getBounds() == null) {
                                return false;
                            }
                            // A release counts as a tap on the clear icon when its raw X lies
                            // within the icon's width of the field's right edge. Example: right
                            // edge 1000 and icon width 48 gives 952, so raw X 960 clears and 940
                            // does not.
                            if (event.getRawX() >= (searchEditText.getRight() - searchEditText
                                    .getCompoundDrawables()[DRAWABLE_RIGHT]
                                    .getBounds().width())) {
                                // Setting empty text also runs afterTextChanged with length 0,
                                // which calls the same initLoader.
                                searchEditText.setText("");
                                // If loader 0 already exists, LoaderManager reuses it rather than
                                // creating a new one; MainActivity receives the callbacks.
                                mainActivity.getSupportLoaderManager().initLoader(0, null, mainActivity);
                                InputMethodManager in = (InputMethodManager) getActivity()
                                        .getSystemService(
                                                Context.INPUT_METHOD_SERVICE);
                                // The keyboard is hidden only while the input method is accepting
                                // text.
                                if (in.isAcceptingText()) {
                                    KeyboardUtils.hideKeyboard(getActivity());
                                }
                                // Returning true consumes the release so the field does not also
                                // treat it as an ordinary tap.
                                return true;
                            }
                        }
                        return false;
                    }
                });

        searchEditText.addTextChangedListener(new android.text.TextWatcher() {


            // Non-empty text queries the contacts provider synchronously on the UI thread for
            // names containing the lowercased text and having a phone number. A match replaces
            // MainActivity's shared cursor, so refreshContactViews and any later refresh show the
            // filtered rows. Empty text hands the full list back to MainActivity's loader 0.
            @Override
            public void afterTextChanged(Editable s) {

                if (s.length() > 0) {

                    String leter = s.toString().toLowerCase();
                    // The typed text is passed as a selection argument, not concatenated into the SQL
                    String selection = ContactsContract.Contacts.DISPLAY_NAME + " like ? AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0";

                    String args[] = new String[]{ContactsContract.Contacts.DISPLAY_NAME + " like'%" + leter + "%'", ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0"};


                    // Example: typing "Ann" binds "%ann%", so "Joanna" matches; SQLite LIKE
                    // ignores case for ASCII letters, so lowercasing does not drop "Ann".
                    Cursor cursor = getActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, selection, new String[]{"%" + leter + "%"}, ContactsContract.Contacts.DISPLAY_NAME + " ASC");

                    if (cursor != null && cursor.getCount() > 0) {
                        if (cursor.moveToFirst()) {
                            // The cursor is handed to MainActivity and left open here.
                            mainActivity.setContactCursor(cursor);
                            refreshContactViews();
                        } else {
                            progressBarLayout.setVisibility(View.GONE);
                            contactsRecycler.setVisibility(View.GONE);
                            noDataText.setVisibility(View.VISIBLE);
                        }
                    } else {

                        // An empty result is closed here because nothing else holds it, then the
                        // no-data text is shown.
                        if (cursor != null) {
                            cursor.close();
                        }
                        progressBarLayout.setVisibility(View.GONE);
                        contactsRecycler.setVisibility(View.GONE);
                        noDataText.setVisibility(View.VISIBLE);
                    }
                } else {

                    mainActivity.getSupportLoaderManager().initLoader(0, null, mainActivity);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // The clear icon is shown as the right drawable only while there is text, so with
                // an empty field the touch listener finds no right drawable and a tap on that edge
                // does nothing.
                if (searchEditText.getText().toString().length() > 0) {

                    searchEditText.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_search, 0, android.R.drawable.ic_menu_close_clear_cancel, 0);
                } else {

                    searchEditText.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_search, 0, 0, 0);
                }
            }
        });

        // Clearing the search first sends the list back to loader 0; then MainActivity is marked
        // loading and asked to reload. onStateChanged stops the spinner once getContactsLoading()
        // is false.
        contactsSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                searchEditText.setText("");

                mainActivity.setContactsLoading(true);

                mainActivity.requestContacts();
            }
        });

        contactsSwipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);


        // Switching tabs only changes activated state and visibility; the all-contacts list is not
        // reloaded.
        allContactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                allContactsButton.setActivated(true);
                favContactsButton.setActivated(false);

                searchLayout.setVisibility(View.VISIBLE);
                contactsSwipeRefresh.setVisibility(View.VISIBLE);
                favContactsSwipeRefresh.setVisibility(View.GONE);

            }
        });

        favContactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                allContactsButton.setActivated(false);
                favContactsButton.setActivated(true);

                searchLayout.setVisibility(View.GONE);

                // Unlike the all-contacts tab, the starred list is queried again each time its tab
                // is chosen.
                loadFavoriteContacts(true);

                contactsSwipeRefresh.setVisibility(View.GONE);
                favContactsSwipeRefresh.setVisibility(View.VISIBLE);

            }
        });


        // Marks the all-contacts button active; until a button is clicked, the visibility of the
        // two lists comes from the layout.
        allContactsButton.setActivated(true);
        favContactsButton.setActivated(false);

        createUpdateReceiver();
        // Is there a cursor? If not, show that the app is retrieving data from the provider
        refreshContactViews();

        return view;

    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        mainActivity = (MainActivity) activity;

        // Passes this fragment to MainActivity as its contacts listener.
        mainActivity.setContactsListener(this);

    }

    /**
     *
     * Callback for changes in the contacts loading state
     * **/

    @Override
    public void onStateChanged(Context context, boolean isLoading) {

        // While loading, the progress layout is shown first; refreshContactViews at the end
        // replaces it with the list if the shared cursor already has rows.
        if(isLoading){
            progressBarLayout.setVisibility(View.VISIBLE);
            contactsRecycler.setVisibility(View.GONE);
            noDataText.setVisibility(View.GONE);
        }

        // The pull-to-refresh spinner stops only when MainActivity itself reports loading
        // finished, whatever isLoading was passed in.
        if (!mainActivity.getContactsLoading()) {
            if (contactsSwipeRefresh != null && contactsSwipeRefresh.isRefreshing()) {
                contactsSwipeRefresh.setRefreshing(false);
            }
        }

        refreshContactViews();

    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> cursorLoader) {
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> cursorLoader, Cursor data) {

        // Starred rows from a loader reporting to this fragment are moved to the first row and
        // displayed; onLoaderReset leaves the adapter as it is.
        if (data != null) {

            data.moveToFirst();
            showFavoriteContacts(data);

        }


    }

    @Override
    public void onCursorLoaded(Context context, boolean isLoader, Cursor cursor) {

        // Same display path for task results; isLoader is not consulted here.
        if (cursor != null) {

            cursor.moveToFirst();
            showFavoriteContacts(cursor);

        }

    }

    @Override
    public void onStringResult(Context context, boolean result,
                               String output) {

        // Only a true result triggers the update broadcast; output is not read.
        if (result) {

            sendUpdateRequest(true);
        }

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Keeps a static reference to the latest fragment passed through onCreate(Bundle).
        instance = this;
    }


    /**
     * Sends on the CallLogsActivity action with Updation set to update, whereas this fragment's
     * own receiver filters on the ContactsActivity action. broadcastManager is set in
     * onCreateView, so that must have run first.
     */
    public void sendUpdateRequest(boolean update) {

        Intent localIntent = new Intent(
                "com.quanevel.mobrookfone.CallLogsActivity.REQUEST_UPDATE");
        localIntent.putExtra("Updation", update);
        broadcastManager.sendBroadcast(localIntent);
    }


    /**
     * Hides the soft keyboard for the focused view, and does nothing when no view has focus or the
     * focused view has no window token.
     */
    protected void hideKeyboard(boolean get) {

        Activity activity = getActivity();

        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && activity.getCurrentFocus() != null
                && activity.getCurrentFocus().getWindowToken() != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Must stay paired with onDestroy(), which passes the same updateReceiver instance; the filter
        // matches only the ContactsActivity action.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver,
                new IntentFilter("com.quanevel.mobrookfone.ContactsActivity.REQUEST_UPDATE"));

    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the search on each resume also runs afterTextChanged with empty text, so a
        // filter typed before leaving is dropped and MainActivity's loader 0 is used again.
        searchEditText.setText("");
        preferences = getActivity().getSharedPreferences("appsettings", Context.MODE_PRIVATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hides the keyboard as the fragment leaves its activity.
        hideKeyboard(false);
    }


}
