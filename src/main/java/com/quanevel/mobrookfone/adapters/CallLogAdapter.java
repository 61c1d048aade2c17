/*
 * Renders a list of call log entries (UserProfile) in a RecyclerView. Each row shows a day header
 * only on the first entry of a day, a name found by looking up the number in the contacts
 * provider, and the time and duration. Tapping a row stores its number in the static
 * DialFragment.savedNumber and moves MainActivity's pager to the dial page. Each row's checkbox
 * reads and writes the entry's selected flag on the caller's list. Unchecking a row also clears
 * CallLogsFragment's static select-all box, and setSelectAll sets every flag the other way.
 */
package com.quanevel.mobrookfone.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanevel.merragold.R;
import com.quanevel.mobrookfone.MainActivity;
import com.quanevel.mobrookfone.utils.ContactUtils;
import com.quanevel.mobrookfone.interfaces.CallLogsCallback;
import com.quanevel.mobrookfone.contacts.CallLogsFragment;
import com.quanevel.mobrookfone.contacts.DialFragment;
import com.quanevel.mobrookfone.data.Contact;
import com.quanevel.mobrookfone.data.UserProfile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This adapter displays the list of call logs
 */
public class CallLogAdapter extends RecyclerView.Adapter {

    /**
     * Must be a MainActivity, because the row click handler casts it to reach viewPager.
     */
    private Activity activity;

    private LayoutInflater inflater;

    private CallLogsCallback listener;

    private String username;

    private SparseBooleanArray checkedItems;

    /**
     * Fixed at construction; each bind applies it to the row's checkbox visibility.
     */
    private boolean showCheckboxes;


    private List<UserProfile> logs = new ArrayList<>();
    private ArrayList<UserProfile> checkedLogs = new ArrayList<>();

    public CallLogAdapter(Activity activity, List<UserProfile> logs, CallLogsCallback listener, String username, boolean showCheckboxes) {
        this.activity = activity;
        // The caller's list is kept by reference. Checkbox changes write into its items through
        // setSelected.
        this.logs = logs;
        this.listener = listener;
        this.username = username;
        this.checkedItems = new SparseBooleanArray();
        this.showCheckboxes = showCheckboxes;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Turns epoch milliseconds into "h:mm a" in the default time zone and locale, for example
     * "2:05 PM"; zero or negative input gives an empty string.
     */
    private String formatTime(long time) {
        String session="";
        if (time>0){
            Date date = new Date(time);
            if (date!=null) {
                SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
                session = session + sdf.format(date);
            }
        }

        return session;
    }

    /**
     * Turns seconds into HH:MM:SS by converting to milliseconds and subtracting whole hours and
     * minutes. For 3725 s: hours 1, minutes 62 - 60 = 2, seconds 3725 - 3720 = 5, giving
     * "01:02:05". Zero or negative gives "00s".
     */
    private String formatDuration(long aSeconds) {
        String result;
        if (aSeconds>0) {
            long millis = aSeconds * 1000;
            result = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis),
                    TimeUnit.MILLISECONDS.toMinutes(millis) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                    TimeUnit.MILLISECONDS.toSeconds(millis) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));

        }
        else{
            result="00s";
        }

        return result;
    }


    @Override
    public int getItemCount() {
        // A null or empty list gives zero rows, so a null list is never dereferenced here.
        return (logs != null && !logs.isEmpty() ? logs.size() : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because newViewHolder is the only source of holders and it always builds
        // a CallLogViewHolder.
        bindLog((CallLogViewHolder) holder, position);
    }


    /**
     * Caches the row's views by ID from call_logs_item_layout; log points at the entry most
     * recently bound to the row.
     */
    public class CallLogViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public TextView numberText;
        public TextView durationText;
        public TextView timestampText;
        public TextView dateText;
        private AppCompatImageView contactImage;
        public RelativeLayout dateLayout;
        public RelativeLayout rootLayout;
        private CheckBox checkBox;

        public UserProfile log;

        public CallLogViewHolder(final View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.nameornumberTextView);
            timestampText = (TextView) itemView.findViewById(R.id.timestampTextView);
            durationText = (TextView) itemView.findViewById(R.id.callDurationTextView);
            dateText = (TextView) itemView.findViewById(R.id.datetextview1);
            dateLayout=(RelativeLayout)itemView.findViewById(R.id.datetextview_layout);
            rootLayout=itemView.findViewById(R.id.relativelayout);
            contactImage=itemView.findViewById(R.id.contactImageview);
            numberText=(TextView) itemView.findViewById(R.id.numberTextView);
            checkBox=itemView.findViewById(R.id.contactCheckbox);
        }
    }

    public void bindLog(final CallLogViewHolder holder, final int position) {
        final UserProfile log = logs.get(position);


        // The dd/MM/yyyy date string goes to both date formatters.
        String tempDate = log.getDate();
        // First entry of a day: the header shows a relative label such as "Today " or "Yesterday".
        // Any other entry: the header is hidden.
        if(log.isFirstOfDay() )
        {
            holder.dateLayout.setVisibility(View.VISIBLE);
            String date = ContactUtils.formatRelativeDate(activity, tempDate);
            holder.dateText.setText(date);

        }
        else {
            holder.dateLayout.setVisibility(View.GONE);
            holder.dateText.setText(tempDate);
        }

        // The number is shown in numberText and passed to lookupContact.
        holder.numberText.setText(log.getNumber());

        // A null or blank number skips both lookups and shows "UNKNOWN" with the default image.
        if (log.getNumber()!=null && ! log.getNumber().equalsIgnoreCase("")) {
            // Only a matched contact with a photo replaces this default image.
            holder.contactImage.setImageResource(R.drawable.ic_contact_user1);
            Contact details = ContactUtils.lookupContact(activity, log.getNumber());
            // lookupContact returns an empty Contact when nothing matches, so a non-blank name is
            // what marks a match.
            if (details!=null && details.getName()!=null && ! details.getName().equalsIgnoreCase("")){
                holder.nameText.setText(details.getName());

                if (details.getPhoto()!=null){
                    // Stores the photo on the log entry as well as showing it.
                    log.setPhoto(details.getPhoto());
                    holder.contactImage.setImageBitmap(details.getPhoto());

                }
                else {
                    holder.contactImage.setImageResource(R.drawable.ic_contact_user1);
                }
            }

            else if (log.getNumberWithZeros()!=null && ! log.getNumberWithZeros().equalsIgnoreCase("")){
                // Second lookup: the number with zeros, when the number matched no contact.
                Contact reversedDetails = ContactUtils.lookupContact(activity, log.getNumberWithZeros());
                if (reversedDetails !=null && reversedDetails.getName()!=null && ! reversedDetails.getName().equalsIgnoreCase("")){
                    holder.nameText.setText(reversedDetails.getName());
                    holder.numberText.setText(log.getNumber());

                }
                else {
                    // Neither lookup matched, so the raw number moves into the name line and the
                    // number line reads "Unknown".
                    holder.nameText.setText(log.getNumber());
                    holder.numberText.setText("Unknown");
                }
            }
            else {
                // Here numberText keeps the number set above; only the name line becomes
                // "Unknown".
                holder.nameText.setText("Unknown");
            }
        }
        else {
            holder.nameText.setText("UNKNOWN");
            holder.contactImage.setImageResource(R.drawable.ic_contact_user1);
            holder.numberText.setText("Unknown");
        }


        String time = formatTime(log.getTimestamp());
        holder.timestampText.setText(time);
        String date1=ContactUtils.formatLongDate(activity, log.getDate());
        String duration = formatDuration(log.getCallDuration());
        // The label is the duration resource string followed directly by the formatted value, for
        // example that prefix plus "01:02:05".
        holder.durationText.setText(activity.getResources().getString(R.string.duration)+duration);
        holder.log = log;
        // The tag is overwritten on every bind, so the click handler always reads the entry the
        // row shows now, not the entry it was first created for.
        holder.rootLayout.setTag(log);

        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The number reaches the dial page through the static savedNumber field, which is
                // read by DialFragment.onResume. The log comes from the row's tag set above.
                DialFragment.savedNumber=((UserProfile) v.getTag()).getNumber();

                // Switch to the dial page shortly after the click
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Without a pager nothing switches, but savedNumber has already been set.
                        if (((MainActivity)activity).viewPager!=null) {
                            ((MainActivity) activity).viewPager.setCurrentItem(2,true);
                            final DialFragment fragment= DialFragment.getInstance();
                            // onResume is called directly on the instance from getInstance, so the
                            // dial page reads savedNumber right after the page switch.
                            fragment.onResume();
                        }

                    }
                },10);


            }
        });

        // The old listener is removed before setChecked. Otherwise restoring this entry's state on
        // a recycled row would fire the previous listener and overwrite its entry's flag.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(log.isSelected());
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is written at getAdapterPosition rather than at the captured position,
                // so it lands on the entry the holder shows when the box is toggled.
                logs.get(holder.getAdapterPosition()).setSelected(isChecked);
                // Unchecking any row clears select-all. suppressSelectAllCallback is set first, so
                // it is already true when setChecked(false) fires that box's listeners.
                if (!isChecked && CallLogsFragment.selectAllCheckBox!=null && CallLogsFragment.selectAllCheckBox.isChecked()){
                    CallLogsFragment.getInstance().suppressSelectAllCallback = true;
                    CallLogsFragment.selectAllCheckBox.setChecked(false);
                }
            }
        });


        if (showCheckboxes) {
            holder.checkBox.setVisibility(View.VISIBLE);
        }
        else {
            holder.checkBox.setVisibility(View.GONE);
        }

    }

    /**
     * Sets every log's selected flag to selectAll, then rebinds the rows, which show that flag.
     */
    public void setSelectAll(boolean selectAll){
        for (UserProfile log : logs) {
            log.setSelected(selectAll);
        }
        // The rebind runs each row through bindLog, which detaches the checkbox listener before
        // setting the box. Rows therefore pick up the new flags without their per-row callbacks
        // firing.
        notifyDataSetChanged();
    }

    public CallLogViewHolder newViewHolder(final ViewGroup parent, final int viewType) {
        // Inflates against the parent for layout params but with attachToRoot false, because
        // RecyclerView attaches the view itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_logs_item_layout, parent, false);
        return new CallLogViewHolder(view);
    }


}
