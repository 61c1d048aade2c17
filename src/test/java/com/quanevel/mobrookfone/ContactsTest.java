/*
 * Runs the contacts tab and the contact screen against the contacts provider that Host registers,
 * from which four contacts are listed. The tests check ordering, search, pull-to-refresh,
 * favourites, the add-contact intent, unstarring a contact and dialling one of a contact's
 * numbers. Both tests start with contactsTab, which sets the contacts field that list() and name()
 * read through.
 */
package com.quanevel.mobrookfone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.quanevel.merragold.R;
import com.quanevel.mobrookfone.contacts.ContactsFragment;
import com.quanevel.mobrookfone.contacts.DialFragment;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The contacts tab and a contact's own screen, on the device's contacts. */
public class ContactsTest extends AppTest {

    /**
     * Set by contactsTab; list() and name() throw until then.
     */
    private ContactsFragment contacts;

    private RecyclerView list(int id) {
        return contacts.getView().findViewById(id);
    }

    private String name(int listId, int position) {
        // Only laid-out rows have a view holder, so a position off screen makes this throw a
        // NullPointerException.
        return text(list(listId).findViewHolderForAdapterPosition(position).itemView, R.id.nameTextView);
    }

    private MainActivity contactsTab() {
        MainActivity main = loggedIn();
        // Tab 1 is the contacts tab; the adapter may not be set yet, so the wait checks for null
        // before counting to 4.
        main.tabLayout.getTabAt(1).select();
        contacts = fragment(main, ContactsFragment.class);
        host.runUntil("the contacts", () -> list(R.id.contacts_recyclerview).getAdapter() != null
                && list(R.id.contacts_recyclerview).getAdapter().getItemCount() == 4);
        // Two more looper steps so the rows are laid out before name() reads them.
        host.run(java.time.Duration.ofMillis(100));
        return main;
    }

    @Test
    public void contactsWithANumberAreListedSearchedAndStarredOnesShown() {
        MainActivity main = contactsTab();
        // The first and the fourth of the four contacts, in list order.
        assertEquals("Alice Martin", name(R.id.contacts_recyclerview, 0));
        assertEquals("Erin Fox", name(R.id.contacts_recyclerview, 3));

        EditText search = contacts.getView().findViewById(R.id.editTextView1);
        // Lower-case "ch" finds the one contact whose name holds "Ch", so the match here does not
        // depend on case.
        search.setText("ch");
        host.run(java.time.Duration.ofMillis(100));
        assertEquals(1, list(R.id.contacts_recyclerview).getAdapter().getItemCount());
        assertEquals("Bob Chen", name(R.id.contacts_recyclerview, 0));

        SwipeRefreshLayout refresh = contacts.getView().findViewById(R.id.contacts_swiperefresh_layout);
        refresh.setRefreshing(true);
        // Calls the layout's private listener directly, as a swipe would, with the spinner already
        // showing; the wait ends when the spinner stops and all four contacts are back.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        host.runUntil("the refreshed list", () -> !refresh.isRefreshing()
                && list(R.id.contacts_recyclerview).getAdapter().getItemCount() == 4);

        main.findViewById(R.id.favContactsButton).performClick();
        host.runUntil("the favourites", () -> list(R.id.favcontacts_recyclerview).getAdapter() != null);
        host.run(java.time.Duration.ofMillis(100));
        // Two contacts are starred; the starred contact that was listed first in the full list is
        // also first here.
        assertEquals(2, list(R.id.favcontacts_recyclerview).getAdapter().getItemCount());
        assertEquals("Carol Diaz", name(R.id.favcontacts_recyclerview, 1));

        // Starts an ACTION_INSERT intent, recorded by Host in external because it targets another
        // app.
        main.findViewById(R.id.addcontactsImageview).performClick();
        host.run(java.time.Duration.ofMillis(100));
        assertEquals(Intent.ACTION_INSERT, host.external.get(host.external.size() - 1).getAction());
    }

    @Test
    public void aContactUnstarredLeavesFavouritesAndOneIsDialled() {
        MainActivity main = contactsTab();
        main.findViewById(R.id.favContactsButton).performClick();
        host.runUntil("the favourites", () -> list(R.id.favcontacts_recyclerview).getAdapter() != null);
        host.run(java.time.Duration.ofMillis(100));
        list(R.id.favcontacts_recyclerview).findViewHolderForAdapterPosition(0).itemView.performClick();
        host.runUntil("the contact", () -> host.top() instanceof Contact_ViewActivity);
        Contact_ViewActivity starred = (Contact_ViewActivity) host.top();
        assertEquals("Alice Martin", text(starred, R.id.contactnametextview));
        // Tapping the star unstars the contact; after going back, the favourites list shows only
        // the other starred contact.
        starred.findViewById(R.id.favcontactImageview).performClick();
        starred.onBackPressed();
        host.runUntil("the contacts tab", () -> host.top() == main);
        // Four looper steps for the tab to reload favourites after it comes back to the top.
        host.run(java.time.Duration.ofMillis(200));
        assertEquals(1, list(R.id.favcontacts_recyclerview).getAdapter().getItemCount());
        assertEquals("Carol Diaz", name(R.id.favcontacts_recyclerview, 0));

        main.findViewById(R.id.allContactsButton).performClick();
        host.run(java.time.Duration.ofMillis(100));
        // Position 1 of the full list, a contact with two numbers.
        list(R.id.contacts_recyclerview).findViewHolderForAdapterPosition(1).itemView.performClick();
        host.runUntil("the contact", () -> host.top() instanceof Contact_ViewActivity);
        Contact_ViewActivity contact = (Contact_ViewActivity) host.top();
        assertEquals("Bob Chen", text(contact, R.id.contactnametextview));
        ListView numbers = contact.findViewById(R.id.contactdetails_listview);
        assertEquals(2, numbers.getAdapter().getCount());

        // Tapping the second number closes the contact screen and opens page 2, the dial pad, with
        // that number in its field.
        numbers.performItemClick(numbers.getChildAt(1), 1, 1);
        host.runUntil("the dial pad", () -> host.top() == main && main.viewPager.getCurrentItem() == 2);
        host.run(java.time.Duration.ofMillis(100));
        // Host destroys finished activities during its steps, so by now the contact screen is
        // destroyed, not just finishing.
        assertTrue(contact.isDestroyed());
        assertEquals("4155550199", DialFragment.numberField.getText().toString());
    }
}
