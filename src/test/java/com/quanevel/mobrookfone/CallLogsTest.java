/*
 * Seeds the call log database with four dialled calls, one from yesterday and three from today,
 * then opens the call logs tab and checks the list through its RecyclerView rows. One test checks
 * the grouping by day and number and that tapping a row fills the dial pad. The other uses
 * selection mode to delete one group, then all of them. Both start with callLogsTab, which must
 * run before row() because it sets the shared list field.
 */
package com.quanevel.mobrookfone;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.quanevel.merragold.R;
import com.quanevel.mobrookfone.contacts.DialFragment;
import com.quanevel.mobrookfone.data.UserProfile;
import com.quanevel.mobrookfone.database.CallLogDao;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The call logs tab lists calls grouped by day and number, calls back, and deletes selected
 * groups or all of them.
 */
public class CallLogsTest extends AppTest {

    /**
     * 86,400,000 ms; because DAY is a long, daysAgo * DAY is computed in long arithmetic.
     */
    static final long DAY = 24 * 3600 * 1000L;

    /** A row as DialFragment saves a dialled call, made the given days ago. */
    static void logCall(CallLogDao dao, String number, int daysAgo) {
        // With daysAgo 1 the call is 86,400,000 ms before now, so the date string below is
        // yesterday's day.
        long time = System.currentTimeMillis() - daysAgo * DAY;
        UserProfile call = new UserProfile();
        call.setNumber(number);
        // The same number with "00" in front, for example 4411 becomes 004411.
        call.setNumberWithZeros("00" + number);
        call.setUsername("alice");
        call.setTimestamp(time);
        // Formatted in the default time zone with the dd/MM/yyyy pattern, from the same instant as
        // the timestamp.
        call.setDate(new SimpleDateFormat("dd/MM/yyyy").format(new Date(time)));
        dao.open();
        dao.insertCallLog(call);
    }

    static int logCount(MainActivity main) {
        CallLogDao dao = new CallLogDao(main);
        dao.open();
        // Counts database rows, not list groups, so two calls to one number on one day count as 2.
        return dao.getRecentCallLogs("alice").size();
    }

    /**
     * Set by callLogsTab; row() throws a NullPointerException if it is called before that.
     */
    private RecyclerView list;

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a position with no laid-out view, so
        // this works only for rows on screen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private MainActivity callLogsTab() {
        MainActivity main = loggedIn();
        CallLogDao dao = new CallLogDao(main);
        logCall(dao, "4411", 1);
        // 4412 is logged twice today, yet the list waits for 3 items: both calls share one row.
        logCall(dao, "4412", 0);
        logCall(dao, "4412", 0);
        logCall(dao, "4413", 0);
        // Tab 0 is the call logs tab; 300 ms is six 50 ms looper steps, which lets the tab switch
        // run before the list is looked up.
        main.tabLayout.getTabAt(0).select();
        host.run(java.time.Duration.ofMillis(300));
        list = main.findViewById(R.id.calllogs_listview);
        // Three groups: 4413 and 4412 today, 4411 yesterday.
        host.runUntil("the call logs", () -> list.getAdapter().getItemCount() == 3);
        // Two more steps so the rows are laid out before row() reads their view holders.
        host.run(java.time.Duration.ofMillis(100));
        return main;
    }

    @Test
    public void callsAreListedByDayAndATapCallsBack() {
        MainActivity main = callLogsTab();

        // Newest first: 4413 heads the list and carries the day label, whose expected text ends in
        // a space.
        assertEquals("4413", text(row(0), R.id.nameornumberTextView));
        assertEquals("Today ", text(row(0), R.id.datetextview1));
        // Row 1 falls on the same day as row 0, so its day header is hidden. Row 2 starts the
        // previous day, so it shows its header.
        assertEquals(View.GONE, row(1).findViewById(R.id.datetextview_layout).getVisibility());
        assertEquals("Yesterday", text(row(2), R.id.datetextview1));
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.datetextview_layout).getVisibility());

        row(2).findViewById(R.id.relativelayout).performClick();
        host.run(java.time.Duration.ofMillis(200));
        // Page 2 of the pager is the dial pad; the tapped row's number is placed in its field.
        assertEquals(2, main.viewPager.getCurrentItem());
        assertEquals("4411", DialFragment.numberField.getText().toString());
    }

    @Test
    public void selectedCallsOrAllOfThemAreDeleted() {
        MainActivity main = callLogsTab();

        // Enters selection mode, which shows the select-all bar checked below.
        main.findViewById(R.id.deleteallCallogs).performClick();
        host.run(java.time.Duration.ofMillis(100));
        assertEquals(View.VISIBLE, main.findViewById(R.id.selectall_relativelayout).getVisibility());
        assertEquals("4412", text(row(1), R.id.nameornumberTextView));
        ((CheckBox) row(1).findViewById(R.id.contactCheckbox)).setChecked(true);
        // The row scrolls off the screen and back: it is bound again.
        list.getAdapter().notifyItemChanged(1);
        host.run(java.time.Duration.ofMillis(100));
        // Deleting the checked 4412 group removes both of its rows: the list drops to 2 groups and
        // the database count goes from 4 to 2.
        main.findViewById(R.id.okToDeleteButton).performClick();
        host.runUntil("the rest of the list", () -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, logCount(main));

        main.findViewById(R.id.deleteallCallogs).performClick();
        host.run(java.time.Duration.ofMillis(100));
        ((CheckBox) main.findViewById(R.id.selectallCheckbox)).setChecked(true);
        // With select all checked, every row goes; the empty-list text shows and the database
        // count is 0.
        main.findViewById(R.id.okToDeleteButton).performClick();
        host.run(java.time.Duration.ofMillis(200));
        assertEquals(View.VISIBLE, main.findViewById(R.id.calllogs_empty_tv).getVisibility());
        assertEquals(0, logCount(main));
    }
}
