/*
 * Reads and writes the call_logs table of the database that CallLogDbHelper creates, mapping rows
 * to UserProfile objects. open() must run before any other method, because all of them use the
 * database field it sets. insertCallLog trims the table to about 50 rows before inserting, and it
 * closes the database after a successful reread; deleteCallLog always closes it, so open() is
 * needed again afterwards. The two list readers return rows newest first and flag the first entry
 * of each calendar day. Deletion removes either one row or every row sharing a date and padded
 * number.
 */
package com.quanevel.mobrookfone.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import com.quanevel.mobrookfone.data.UserProfile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CallLogDao {
    private SQLiteDatabase database;
    private CallLogDbHelper dbHelper;
    /**
     * fromCursor reads columns by position, so this order must match both this array and the table
     * definition used by SELECT * in getGroupedCallLogs; the two orders are currently identical.
     */
    private String[] columns = {"id", "number", "type", "timestamp", "call_duration", "contact_foto_path", "contact_id", "username", "count", "date", "phnumber_with_zeros", "calltype"};

    public CallLogDao(Context context) {
        this.dbHelper = new CallLogDbHelper(context);
    }

    /**
     * Reads each column by its index in columns into the field of that column.
     */
    private UserProfile fromCursor(Cursor cursor) {
        UserProfile userProfile = new UserProfile();
        userProfile.setId(cursor.getLong(0));
        userProfile.setNumber(cursor.getString(1));
        // timestamp is stored as TEXT and parsed with Long.parseLong. A null leaves the profile's
        // default value. The type and contact_foto_path columns are never read.
        if (cursor.getString(3) != null) {
            userProfile.setTimestamp(Long.parseLong(cursor.getString(3)));
        }
        userProfile.setCallDuration(cursor.getLong(4));
        userProfile.setContactId(cursor.getString(6));
        userProfile.setUsername(cursor.getString(7));
        userProfile.setGroupCount(cursor.getInt(8));
        userProfile.setDate(cursor.getString(9));
        userProfile.setNumberWithZeros(cursor.getString(10));
        userProfile.setCallType(cursor.getInt(11));
        return userProfile;
    }

    /**
     * Formats the timestamp as month/day/year and parses it back, giving midnight of that day in
     * the default time zone. For example, 10:00 and 08:00 on the same day both map to that day's
     * 00:00 and compare equal. Returns null if parsing fails.
     */
    private Date toDayDate(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/d/yyyy");
        Date convertedDate = null;
        try {
            convertedDate = sdf.parse(DateFormat.format("MM/d/yyyy", new Date(timestamp)).toString());
            Calendar cal = Calendar.getInstance();
            cal.setTime(convertedDate);
            cal.set(Calendar.SECOND, 0);
            convertedDate = cal.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return convertedDate;
    }

    /**
     * Writes an empty contact_foto_path and no type. Returns the row as reread from the table, or
     * null if it cannot be found.
     */
    public UserProfile insertCallLog(UserProfile callLog) {
        UserProfile userProfile = null;
        ContentValues values = new ContentValues();
        values.put("number", callLog.getNumber());
        values.put("timestamp", Long.valueOf(callLog.getTimestamp()));
        values.put("call_duration", Long.valueOf(callLog.getCallDuration()));
        values.put("contact_foto_path", "");
        values.put("contact_id", callLog.getContactId());
        values.put("username", callLog.getUsername());
        values.put("count", Integer.valueOf(callLog.getGroupCount()));
        values.put("date", callLog.getDate());
        values.put("phnumber_with_zeros", callLog.getNumberWithZeros());
        values.put("calltype", Integer.valueOf(callLog.getCallType()));
        // Keeps the table near 50 rows: when 50 or more exist, the oldest by timestamp is deleted
        // before the insert. Trimming only runs when username is non-empty.
        if (!(callLog.getUsername() == null || callLog.getUsername().equals(""))) {
            // This cursor lists every row oldest first, whatever the username. With 50 or more
            // rows, only the first (oldest) one is removed before the insert.
            Cursor cursor = getCallLogsAscending(callLog.getUsername());
            if (cursor != null && cursor.getCount() >= 50) {
                cursor.moveToFirst();
                UserProfile userProfile2 = fromCursor(cursor);
                cursor.close();
                deleteCallLogById(userProfile2);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        // insert returns -1 on failure; the reread by id then finds no row, and the method returns
        // null.
        long insertId = this.database.insert("call_logs", null, values);
        Cursor cursor2 = this.database.query("call_logs", this.columns, "id = " + insertId, null, null, null, null);
        if (cursor2 != null && cursor2.getCount() > 0) {
            cursor2.moveToFirst();
            userProfile = fromCursor(cursor2);
            cursor2.close();
            // After a successful reread the database is closed, so the caller must call open()
            // again before using this DAO further.
            this.database.close();
            cursor2 = null;
        }
        if (cursor2 != null) {
            cursor2.close();
        }
        return userProfile;
    }

    /**
     * Tries an exact number match first, newest first. If none exists it falls back to a suffix
     * match, which returns an empty UserProfile when nothing matches either.
     */
    public UserProfile findLatestByNumber(String username, String number) {
        UserProfile userProfile = new UserProfile();
        Cursor cursor = this.database.query("call_logs", this.columns, "number=?", new String[]{number}, null, null, "timestamp DESC");
        if (cursor == null || cursor.getCount() <= 0) {
            userProfile = findByNumberSuffix(username, number);
        } else {
            cursor.moveToFirst();
            userProfile = fromCursor(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return userProfile;
    }


    /**
     * Collapses rows that share both date and padded number into one row per pair. The rows come
     * newest first and get the same first-of-day marking as getRecentCallLogs; an empty result
     * returns an empty list.
     */
    public java.util.List<com.quanevel.mobrookfone.data.UserProfile> getGroupedCallLogs(final java.lang.String username) {
        Date date;
        java.util.ArrayList arrayList = new java.util.ArrayList();
        Cursor rawQuery = database.rawQuery("SELECT * FROM call_logs GROUP BY date, phnumber_with_zeros ORDER BY timestamp DESC", null);
        if (rawQuery == null || rawQuery.getCount() <= 0 || !rawQuery.moveToFirst()) {
            if (rawQuery != null) {
                rawQuery.close();
            }
            return arrayList;
        }
        Date previousDate = null;
        while (true) {
            UserProfile fromCursor = fromCursor(rawQuery);
            // firstOfDay marks the first entry of each calendar day. Rows arrive newest first, so
            // equal days are adjacent: 10:00 and 08:00 today, then 21:00 yesterday, give true,
            // false, true.
            if (rawQuery.isFirst()) {
                fromCursor.setFirstOfDay(true);
                date = toDayDate(fromCursor.getTimestamp());
            } else {
                date = toDayDate(fromCursor.getTimestamp());
                if (previousDate.compareTo(date) != 0) {
                    fromCursor.setFirstOfDay(true);
                } else {
                    fromCursor.setFirstOfDay(false);
                    date = previousDate;
                }
            }
            arrayList.add(fromCursor);
            if (rawQuery.moveToNext()) {
                previousDate = date;
            } else {
                if (rawQuery != null) {
                    rawQuery.close();
                }
                return arrayList;
            }
        }
    }

    public void open() {
        this.database = this.dbHelper.getWritableDatabase();
    }

    /**
     * Sets contact_id on every row with exactly this number. Returns true when at least one row
     * changed; name and username are not used.
     */
    public boolean updateContactInfo(String username, String number, String contactId, String name) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("number", number);
        contentValues.put("contact_id", contactId);
        String[] whereArgs = {number};
        if (database.update("call_logs", contentValues, "number =?", whereArgs) > 0) {
            return true;
        }
        return false;
    }

    /**
     * LIKE with a leading % matches any number ending in the argument, so "5551234" also finds
     * "0015551234". A % or _ inside the argument acts as a wildcard as well.
     */
    public UserProfile findByNumberSuffix(String username, String number) {
        UserProfile userProfile = new UserProfile();
        Cursor cursor = this.database.rawQuery("Select * FROM call_logs where number LIKE ?  ORDER BY timestamp DESC", new String[]{"%" + number});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            userProfile = fromCursor(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return userProfile;
    }

	/**
	 * Same first-of-day marking as getGroupedCallLogs, but over the newest 50 rows without
	 * grouping.
	 */
	public java.util.List<com.quanevel.mobrookfone.data.UserProfile> getRecentCallLogs(String username) {
        Date date;
		java.util.ArrayList arrayList = new java.util.ArrayList();
		Cursor query = database.query("call_logs", this.columns, null, null, null, null, "timestamp DESC", "50");
		if (query == null || query.getCount() <= 0 || !query.moveToFirst()) {
			if (query != null) {
				query.close();
			}
			return arrayList;
		}
        Date previousDate = null;
        while (true) {
            UserProfile fromCursor = fromCursor(query);
            if (query.isFirst()) {
                fromCursor.setFirstOfDay(true);
                date = toDayDate(fromCursor.getTimestamp());
            } else {
                date = toDayDate(fromCursor.getTimestamp());
                if (previousDate.compareTo(date) != 0) {
                    fromCursor.setFirstOfDay(true);
                } else {
                    fromCursor.setFirstOfDay(false);
                    date = previousDate;
                }
            }
            arrayList.add(fromCursor);
            if (query.moveToNext()) {
                previousDate = date;
            } else {
                if (query != null) {
                    query.close();
                }
                return arrayList;
            }
        }
    }

    public void closeHelper() {
        this.dbHelper.close();
    }


    /**
     * With a group count above 1, the whole group is deleted, filtered by contact id when one is
     * set. For example, a count of 3 with contact id "7" removes every row with that contact, date
     * and padded number. Otherwise only the row with this id is removed. The database is closed at
     * the end in every case.
     */
    public void deleteCallLog(com.quanevel.mobrookfone.data.UserProfile callLog) {
        long id = callLog.getId();
        String contactId = callLog.getContactId();
        int groupCount = callLog.getGroupCount();

        if (groupCount > 1 && contactId != null && !contactId.equalsIgnoreCase("")) {
            // grouped entries of a saved contact
            long deletedRows = this.database.delete("call_logs", "contact_id=? AND date = ? AND phnumber_with_zeros = ?",
                    new String[]{"" + contactId, "" + callLog.getDate(), "" + callLog.getNumberWithZeros()});
            System.out.println("l" + deletedRows);
        } else if (groupCount > 1) {
            this.database.delete("call_logs", "phnumber_with_zeros=? AND date = ?", new String[]{callLog.getNumberWithZeros(), callLog.getDate()});
        } else {
            database.delete("call_logs", "id = " + id, null);
        }

        this.database.close();
    }


    /**
     * Returns every row, whatever the username; the caller must close the cursor.
     */
    public Cursor getCallLogsAscending(String username) {
        return this.database.query("call_logs", this.columns, null, null, null, null, "timestamp ASC");
    }

    public void closeDatabase() {
        this.database.close();
    }

    /**
     * Removes one row by id and, unlike deleteCallLog, leaves the database open so insertCallLog
     * can go on to insert.
     */
    public void deleteCallLogById(UserProfile callLog) {
        this.database.delete("call_logs", "id = " + callLog.getId(), null);
    }

    /**
     * Only the first of up to 50 newest rows is read. Returns null when the table is empty.
     */
    public com.quanevel.mobrookfone.data.UserProfile getLatestCallLog(String username) {
        UserProfile userProfile = null;
        Cursor query = this.database.query("call_logs", this.columns, null, null, null, null, "timestamp DESC", "50");
        if (query != null && query.getCount() > 0) {
            if (query.moveToFirst()) {
                userProfile = fromCursor(query);
            } else {
                userProfile = null;
            }
        }
        if (query != null) {
            query.close();
        }
        return userProfile;
    }

    /**
     * True only if at least one row was deleted, so an empty table also gives false.
     */
    public boolean deleteAllCallLogs() {
        if (this.database.delete("call_logs", null, null) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Updates the duration of the row with this id and returns true whatever the number of rows
     * updated.
     */
    public boolean updateCallDuration(com.quanevel.mobrookfone.data.UserProfile callLog) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("call_duration", Long.valueOf(callLog.getCallDuration()));
        this.database.update("call_logs", contentValues, "id =?", new String[]{"" + callLog.getId()});
        return true;
    }
}
