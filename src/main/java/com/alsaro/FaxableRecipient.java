/*
 * Holds one fax recipient. The phone is normalized by AppUtil.toE164, and a recipient built from a
 * contact also carries its name, phone label and fax flag. title prefers the name over the
 * formatted phone.
 */
package com.alsaro;

import com.alsaro.faxfile.ContactInfo;
import com.alsaro.faxfile.DialingRule;
import com.alsaro.util.AppUtil;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class FaxableRecipient implements Serializable {
    final @SerializedName("name") String name;
    final @SerializedName("phone") String phone;
    final @SerializedName("contacttype") String contacttype;
    /**
     * 1 or 0 from the contact's selected phone, and -1 when the recipient was not built from a
     * contact.
     */
    final @SerializedName("contactisfax") int contactisfax;

    public FaxableRecipient(String phone) {
        this.phone = AppUtil.toE164(phone);
        this.name = null;
        this.contacttype = null;
        this.contactisfax = -1;
    }

    public String formatPhone() {
        return DialingRule.formatForDisplay(phone, FaxApp.getInstance().getPriceList());
    }

    /**
     * The name when there is one, otherwise the formatted phone.
     */
    public String title() {
        return AppUtil.hasText(name) ? name : formatPhone();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof FaxableRecipient)) {
            return false;
        }
        FaxableRecipient to = (FaxableRecipient)other;
        return AppUtil.objectsEqual(phone, to.phone)
            && AppUtil.objectsEqual(name, to.name)
            && AppUtil.objectsEqual(contacttype, to.contacttype)
            && contactisfax == to.contactisfax;
    }

    @Override
    public int hashCode() {
        // Null and empty names hash alike, and contacttype and contactisfax are left out, so
        // recipients that are equal still hash equally.
        return Objects.hash(phone, AppUtil.nullToEmpty(name));
    }

    @Override
    public String toString() {
        return phone;
    }

    public FaxableRecipient(String phone, String name) {
        this.phone = AppUtil.toE164(phone);
        this.name = name;
        this.contacttype = null;
        this.contactisfax = -1;
    }

    public FaxableRecipient(ContactInfo contact) {
        this.name = contact.name;
        this.phone = AppUtil.toE164(contact.selectedPhone);
        // selectedIdx must index phonelist; that one entry supplies both the label and the fax
        // flag.
        this.contacttype = contact.phonelist.get(contact.selectedIdx).label;
        this.contactisfax = contact.phonelist.get(contact.selectedIdx).isfax ? 1 : 0;
    }
}
