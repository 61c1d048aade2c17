/*
 * Shows a contacts Cursor in a RecyclerView; the cursor needs _ID, DISPLAY_NAME and PHOTO_URI
 * columns. Each bind moves the one shared cursor to the row and queries that contact's first phone
 * number. It then stores the cursor, position and number in the row's tags and loads the photo. A
 * click reads those tags back, moves the cursor again and opens Contact_ViewActivity with the
 * contact ID and number. The cursor is only read here; the adapter never closes it.
 */
package com.quanevel.mobrookfone.adapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanevel.merragold.R;
import com.quanevel.mobrookfone.Contact_ViewActivity;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ContactsAdapter extends RecyclerView.Adapter {

    private Activity activity;
    private ContentResolver resolver;
    /**
     * A single cursor is shared by every row; binds and clicks both move it, so each reader
     * positions it before reading.
     */
    private Cursor cursor;
    private SparseBooleanArray selection;
    private LayoutInflater inflater;

    public ContactsAdapter(Activity activity, Cursor cursor) {
        this.activity = activity;
        this.cursor = cursor;
        this.selection = new SparseBooleanArray();
        this.resolver = activity.getContentResolver();
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Starts from the decoded default drawable and replaces it with the full image at photoUri. A
     * null URI, or a FileNotFoundException or IOException, leaves the default, with the stack
     * trace printed for the exceptions.
     */
    private Bitmap loadPhoto(String photoUri) {
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_contact_user1);
        if (photoUri != null) {
            try {
                bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), Uri.parse(photoUri));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    @Override
    public int getItemCount() {
        // A null cursor gives zero rows.
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindContact((ContactsViewHolder) holder, position);
    }

    public class ContactsViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public RelativeLayout rowLayout;
        private AppCompatImageView photoImage;
        public Cursor cursor;

        public ContactsViewHolder(final View itemView) {
            super(itemView);

            nameText = (TextView) itemView.findViewById(R.id.nameTextView);
            rowLayout = (RelativeLayout) itemView.findViewById(R.id.contactslistitem_relativelayout);
            photoImage=(AppCompatImageView)itemView.findViewById(R.id.contactImageview);
        }
    }

    public void bindContact(final ContactsViewHolder holder, final int position) {

        // The cursor may sit on any row after the last bind or click, so it is moved here before
        // the reads below.
        cursor.moveToPosition(position);

        String contactID = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

        // Finds phone rows for this contact ID, passed as a selection argument. Only the first row
        // is used, and with no sort order the provider decides which number comes first.
        Cursor phones = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?", new String[]{contactID}, null);
        String phoneNumber="";
        if (phones!=null && phones.moveToNext()){
            phoneNumber=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // Keeps only digits, '-', '*', '#' and '+'; for example "+1 (555) 010-0199" becomes
            // "+1555010-0199". No phone row leaves an empty string.
            phoneNumber=phoneNumber.replaceAll("[^0-9-*#+]", "");
        }
        // The phone cursor is closed whether or not it had a row.
        if (phones!=null) {
            phones.close();
        }

        holder.nameText.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
        // The holder gets the shared cursor object itself, so its position changes with every
        // later bind.
        holder.cursor = cursor;

        // The click handler reads the cursor, position and number back from these ID-keyed tags,
        // which are rewritten on each bind.
        holder.rowLayout.setTag(R.id.calllogvie_object, cursor);
        holder.rowLayout.setTag(R.id.calllogvie_position, position);
        holder.rowLayout.setTag(R.id.calllogvie_phno, phoneNumber);

        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Cursor c = (Cursor) v.getTag(R.id.calllogvie_object);
                int offSet = (int) v.getTag(R.id.calllogvie_position);
                String phoneNumber = (String) v.getTag(R.id.calllogvie_phno);

                // An empty cursor, or a move that fails because the position is out of range,
                // makes the click do nothing.
                if (c!=null && c.getCount()>0) {
                    boolean valid = c.moveToPosition(offSet);
                    if (valid) {
                        // The ID is read after the move, so it belongs to the clicked row and not
                        // to whatever row was bound last.
                        String id = c.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                        Intent intent = new Intent(activity, Contact_ViewActivity.class);
                        // The same ID is sent under two extra keys; "from" is false here, while
                        // the favourites adapter sends true.
                        intent.putExtra("contact_id", id);
                        intent.putExtra("idContact", id);
                        intent.putExtra("contact_phno", phoneNumber);
                        intent.putExtra("from", false);
                        activity.startActivity(intent);
                    }
                }
            }
        });

        String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
        // Each branch sets an image, so a recycled row never keeps the previous contact's photo.
        if (photoUri!=null && ! photoUri.equalsIgnoreCase("")){
            Bitmap avatar = loadPhoto(photoUri);
            if (avatar!=null) {
                holder.photoImage.setImageBitmap(avatar);
            }
            else {
                holder.photoImage.setImageResource(R.drawable.ic_contact_user1);
            }
        }
        else {
            holder.photoImage.setImageResource(R.drawable.ic_contact_user1);
        }

    }

    public ContactsViewHolder newViewHolder(final ViewGroup parent, final int viewType) {
        // Inflates contactsitem_layout against the parent for layout params and leaves attaching
        // to RecyclerView.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contactsitem_layout,parent,false);
        return new ContactsViewHolder(view);
    }


}
