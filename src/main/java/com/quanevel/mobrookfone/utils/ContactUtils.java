/*
 * Static helpers shared by the list adapters. lookupContact resolves a phone number through the
 * contacts provider's phone lookup into a Contact with ID, name, number and photo. The two date
 * helpers parse dd/MM/yyyy strings. formatRelativeDate returns "Today " or "Yesterday" for recent
 * days and dd/MM/yyyy otherwise; formatLongDate returns "MMM dd yyyy". Both give the input back
 * unchanged when parsing throws.
 */
package com.quanevel.mobrookfone.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ParseException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import com.quanevel.merragold.R;
import com.quanevel.mobrookfone.data.Contact;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ContactUtils {

    /**
     * Never returns null. With no match or a null cursor, the Contact has no fields set, so
     * callers test getName. Only the first matching row is used. Its photo is the default drawable
     * unless PHOTO_URI names an image that loads.
     */
    public static Contact lookupContact(Context context, String number) {
        Contact contact = new Contact();
        // Uri.encode keeps characters such as '#' or '+' in the number from breaking the path
        // segment.
        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(contactUri, new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_URI }, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    String displayName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
                    String contactID = cursor.getString(cursor.getColumnIndex(Contacts._ID));
                    contact.setContactId(contactID);
                    contact.setName(displayName);
                    contact.setNumber(number);

                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_contact_user1);
                    String photoUri = cursor.getString(cursor.getColumnIndex(Contacts.PHOTO_URI));
                    if (photoUri != null) {
                        try {
                            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(photoUri));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    contact.setPhoto(bitmap);
                }
            } catch (Throwable e) {
                if (cursor != null) {
                    cursor.close();
                }
                throw e;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return contact;
    }

    /**
     * Parses with the default time zone and compares calendar year and day of year against today
     * and yesterday. Parsing is lenient by default, so out-of-range days roll over rather than
     * fail. A null or unparseable string throws into the Exception branch and is returned
     * unchanged.
     */
    public static String formatRelativeDate(Context activity,  String dateTime) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        java.util.Date date;
        long timeInMilliSeconds = 0;
        String formattedDateTime = dateTime;

        try {
            date = formatter.parse(dateTime);
            timeInMilliSeconds = date.getTime();
            System.out.println("Date in milli :: " + timeInMilliSeconds);

            Calendar smsTime = Calendar.getInstance();
            smsTime.setTimeInMillis(timeInMilliSeconds);

            Calendar now = Calendar.getInstance();
            Calendar yesterday = Calendar.getInstance();
            // Yesterday is one calendar day back from now, so on the first day of a year it
            // carries the previous year and that year's last day.
            yesterday.add(Calendar.DATE, -1);
            if (now.get(Calendar.YEAR) == smsTime.get(Calendar.YEAR)
                    && now.get(Calendar.DAY_OF_YEAR) == smsTime.get(Calendar.DAY_OF_YEAR)) {
                // The label ends with a trailing space, unlike "Yesterday".
                formattedDateTime = "Today ";
            } else if (yesterday.get(Calendar.YEAR) == smsTime.get(Calendar.YEAR)
                    && yesterday.get(Calendar.DAY_OF_YEAR) == smsTime.get(Calendar.DAY_OF_YEAR)) {
                formattedDateTime = "Yesterday";
            } else if (now.get(Calendar.YEAR) == smsTime.get(Calendar.YEAR)) {
                formattedDateTime = DateFormat.format("dd/MM/yyyy", smsTime).toString();
            } else {
                formattedDateTime = DateFormat.format("dd/MM/yyyy", smsTime).toString();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formattedDateTime;
    }

    /**
     * Re-formats with default-locale month abbreviations; for example month 3, day 7 becomes "Mar
     * 07" followed by the year in an English locale. Unparseable or null input comes back as
     * given.
     */
    public static String formatLongDate(Context activity,  String longDate) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        java.util.Date date;
        String formattedDateTime = longDate;

        try {
            date = formatter.parse(longDate);
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy");
            return dateFormat.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formattedDateTime;
    }
}
