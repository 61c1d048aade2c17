package standin.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the device's contacts provider (authority com.android.contacts), which the host
 * does not have. It keeps the contacts of a small CSV file (see contacts.csv) in an in-memory
 * SQLite database for its whole life and answers the URIs the app uses, applying projection,
 * selection, arguments and sort order:
 * <ul>
 * <li>Contacts.CONTENT_URI: query, and update (the app updates STARRED, also through applyBatch,
 * which the base class runs through update).</li>
 * <li>Phone.CONTENT_URI: one row per number, with its contact's starred flag and photo.</li>
 * <li>PhoneLookup.CONTENT_FILTER_URI/number: the contact owning a number, compared on its digits
 * only, and matching on the last 7 or more digits as a phone lookup does ("+1 415-555-0101"
 * matches "4155550101" and "555 0101").</li>
 * </ul>
 * The CSV is {@value #FILE}, relative to the working directory, read when the provider is created.
 */
public class ContactsStandInProvider extends ContentProvider {

    public static final String FILE = "stubs/standin/contacts/contacts.csv";

    private static final int CONTACTS = 1;
    private static final int PHONES = 2;
    private static final int PHONE_LOOKUP = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
    }

    /**
     * Phone rows joined with their contact, with the columns the app asks for. As in the real
     * provider, Phone.CONTENT_URI names the number, type and label data1, data2 and data3, and
     * PhoneLookup gives the contact id as _id. digits holds the number without formatting.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT,"
                    + " starred INTEGER NOT NULL DEFAULT 0, photo_uri TEXT,"
                    + " has_phone_number INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " contact_id INTEGER NOT NULL REFERENCES contacts(_id),"
                    + " number TEXT, type INTEGER, label TEXT, digits TEXT)",
            "CREATE VIEW phone_view AS SELECT p._id AS _id, p.contact_id AS contact_id,"
                    + " p.number AS " + Phone.NUMBER + ", p.type AS " + Phone.TYPE
                    + ", p.label AS " + Phone.LABEL + ", c.starred AS starred, c.photo_uri AS photo_uri"
                    + " FROM phones p JOIN contacts c ON c._id = p.contact_id",
            "CREATE VIEW lookup_view AS SELECT c._id AS _id, c.display_name AS display_name,"
                    + " c.photo_uri AS photo_uri, p.digits AS digits"
                    + " FROM phones p JOIN contacts c ON c._id = p.contact_id",
    };

    /** Equal digits, or one ends with the other and both have at least 7 (five bound args). */
    private static final String NUMBER_MATCH = "(digits = ? OR (length(digits) >= 7 AND length(?) >= 7"
            + " AND (substr(digits, -length(?)) = ? OR substr(?, -length(digits)) = digits)))";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
        try {
            load(FILE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    /**
     * Each line: contact_id,display_name,starred,number,type,label; '#' starts a comment. The
     * first line of a contact sets its name and starred flag.
     */
    private void load(String path) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split(",", -1);
                ContentValues contact = new ContentValues();
                contact.put("_id", Long.parseLong(f[0].trim()));
                contact.put("display_name", f[1].trim());
                contact.put("starred", Integer.parseInt(f[2].trim()));
                db.insertWithOnConflict("contacts", null, contact, SQLiteDatabase.CONFLICT_IGNORE);
                if (!f[3].trim().isEmpty()) {
                    ContentValues phone = new ContentValues();
                    phone.put("contact_id", Long.parseLong(f[0].trim()));
                    phone.put("number", f[3].trim());
                    phone.put("type", Integer.parseInt(f[4].trim()));
                    phone.put("label", f[5].trim().isEmpty() ? null : f[5].trim());
                    phone.put("digits", digits(f[3]));
                    db.insert("phones", null, phone);
                }
            }
        }
        db.execSQL("UPDATE contacts SET has_phone_number ="
                + " EXISTS (SELECT 1 FROM phones WHERE phones.contact_id = contacts._id)");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String table;
        String groupBy = null;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                table = "contacts";
                break;
            case PHONES:
                table = "phone_view";
                break;
            case PHONE_LOOKUP:
                // One row per contact, however many of its numbers match.
                table = "lookup_view";
                groupBy = "_id";
                String number = digits(uri.getLastPathSegment());
                selection = selection == null ? NUMBER_MATCH : NUMBER_MATCH + " AND (" + selection + ")";
                String[] args = new String[5 + (selectionArgs == null ? 0 : selectionArgs.length)];
                Arrays.fill(args, 0, 5, number);
                if (selectionArgs != null) {
                    System.arraycopy(selectionArgs, 0, args, 5, selectionArgs.length);
                }
                selectionArgs = args;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor cursor = db.query(table, projection, selection, selectionArgs, groupBy, null, sortOrder);
        // Loaders reload when update() notifies a change under the authority.
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != CONTACTS) {
            throw new UnsupportedOperationException("Update not supported on " + uri);
        }
        int count = db.update("contacts", values, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        }
        return count;
    }

    /** The app adds contacts through the contacts app (ACTION_INSERT), never here. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Insert not supported on " + uri);
    }

    /** The app never deletes contacts. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Delete not supported on " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String digits(String number) {
        return number.replaceAll("[^0-9]", "");
    }
}
