/*
 * Builds a list of contacts from the Android contacts provider, each with its phone numbers sorted
 * so fax lines come first and the first number preselected. loadAll runs a query on the given URI
 * and creates one ContactInfo per row through createSafely, which leaves out any row whose
 * construction throws. The constructor reads the row the cursor is on and runs a second query for
 * that contact's phone rows. selectIndex and selectNumber later move selectedIdx and selectedPhone
 * together.
 */
package com.alsaro.faxfile;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.alsaro.util.AppUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class ContactInfo implements Serializable {

    public static class PhoneNumber implements Serializable {
        public final int type;
        public final String label;
        public final String number;
        public final boolean isfax;

        public PhoneNumber(int type, String label, String number) {
            this.type = type;
            this.label = label;
            this.number = number;
            // The fax phone types or a label containing "fax" mark a fax line. A null label throws
            // here, which makes createSafely drop the contact.
            this.isfax = (type == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME) || (type == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK) || (type == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX) || (label.toLowerCase(Locale.US).indexOf("fax") >= 0);
        }
    }

    public String srcid = "";
    public String name = "";
    public ArrayList<PhoneNumber> phonelist = new ArrayList<PhoneNumber>();
    /**
     * Copied from the first number after sorting; because faxes sort first, it is true exactly
     * when some number is a fax.
     */
    public boolean hasFax = false;
    /**
     * The -1 index and the empty selectedPhone remain when the contact has no usable numbers.
     */
    public int selectedIdx = -1;
    public String selectedPhone = "";

    /**
     * Reads the current row only and does not move cur, so the caller positions the cursor; an
     * exception from a missing column or a null value ends construction.
     */
    public ContactInfo(Activity act, Cursor cur) {
        // get column indexes
        int idCol = cur.getColumnIndex(ContactsContract.Contacts._ID);
        int nameCol = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        int hasNumCol = cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);

        // extract basic information
        this.srcid = cur.getString(idCol);
        this.name = cur.getString(nameCol);
        // HAS_PHONE_NUMBER is compared as the text "1"; a null value throws, and createSafely then
        // skips the contact.
        boolean hasPhones = cur.getString(hasNumCol).equals("1");

        // get phone numbers
        this.phonelist.clear();
        this.hasFax = false;
        if (hasPhones) {
            // Selects this contact's phone rows by matching CONTACT_ID to srcid.
            Cursor phoneCursor = act.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + this.srcid, null, null);
            while (phoneCursor.moveToNext()) {
                String phone = phoneCursor.getString(
                        phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                int type = phoneCursor.getInt(
                        phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                String customName = phoneCursor.getString(
                        phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                // getTypeLabel turns the type into a display label and uses customName for a
                // custom type; a label containing "fax" then marks the number as fax in
                // PhoneNumber.
                String phoneLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                        act.getResources(), type, customName).toString();
                // store unless bad entry
                if ((phone != null) && (phone.length() > 0)) {
                    // Rows with a null or empty number never reach the list.
                    PhoneNumber phoneObj = new PhoneNumber(type, phoneLabel, phone);
                    this.phonelist.add(phoneObj);
                }
            }
            phoneCursor.close();
        }

        // default number to first one (with fax having highest priority)
        if (this.phonelist.size() > 0) {
            // sort first
            Collections.sort(this.phonelist, new Comparator<PhoneNumber>() {
                // The order is fax before non-fax, then type ascending, then label, then number.
                // For example, a mobile number and a work fax number end up with the fax first
                // even though its type constant is larger, and two mobile numbers with equal
                // labels are ordered by number.
                public int compare(PhoneNumber a, PhoneNumber b) {
                    // fax is highest priority
                    if (a.isfax && !b.isfax) {
                        return -1;
                    } else if (!a.isfax && b.isfax) {
                        return 1;
                    } else {
                        // compare types (ascending)
                        int diff = a.type - b.type;
                        if (diff != 0) return diff;
                        // compare labels
                        diff = AppUtil.compareStrings(a.label, b.label);
                        if (diff != 0) return diff;
                        // compare numbers
                        return AppUtil.compareStrings(a.number, b.number);
                    }
                }
            });
            // select item
            this.selectedIdx = 0;
            PhoneNumber defNum = this.phonelist.get(0);
            this.selectedPhone = defNum.number;
            this.hasFax = defNum.isfax;
        }
    }

    public static ArrayList<ContactInfo> loadAll(Activity act, Uri sourceUri) {
        ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();

        Cursor cur = act.getContentResolver().query(sourceUri, null, null, null, null);
        // An empty cursor makes moveToFirst return false, so the result is an empty list.
        boolean valid = cur.moveToFirst();
        while (valid) {
            ContactInfo contact = createSafely(act, cur);
            if (contact != null) {
                contacts.add(contact);
            }
            valid = cur.moveToNext();
        }
        cur.close();

        return contacts;
    }

    /**
     * Any Exception while building a contact yields null, which loadAll skips.
     */
    private static ContactInfo createSafely(Activity act, Cursor cur) {
        try {
            return new ContactInfo(act, cur);
        } catch (Exception e) {
            return null;
        }
    }

    public void selectIndex(int idx) {
        // Out-of-range indexes, including -1, leave the selection unchanged.
        if ((idx >= 0) && (idx < this.phonelist.size())) {
            this.selectedIdx = idx;
            PhoneNumber item = this.phonelist.get(this.selectedIdx);
            this.selectedPhone = item.number;
        }
    }

    public void selectNumber(PhoneNumber phone) {
        // PhoneNumber does not override equals, so indexOf matches only an object taken from
        // phonelist itself; any other object gives -1, which selectIndex ignores.
        int index = this.phonelist.indexOf(phone);
        this.selectIndex(index);
    }
}
