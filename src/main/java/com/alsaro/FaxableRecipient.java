package com.alsaro;

import json.JsonKey;

import com.alsaro.faxfile.ContactInfo;

import common.FaxStatus;

import java.io.Serializable;
import java.util.Objects;

import util.FileUtils;

/**
 * A fax destination. The phone is always normalized at construction, so equality works on the
 * normalized form.
 */
public class FaxableRecipient implements Serializable {
    final @JsonKey("name") String name;
    final @JsonKey("phone") String phone;
    final @JsonKey("contacttype") String contacttype;
    /**
     * -1 means unknown (phone-only constructors), 1 means the selected contact number is a fax,
     * and 0 means it is not.
     */
    final @JsonKey("contactisfax") int contactisfax;

    public FaxableRecipient(String phone) {
        this.phone = FileUtils.normalizePhone(phone);
        this.name = null;
        this.contacttype = null;
        this.contactisfax = -1;
    }

    public String formatPhone() {
        return FaxStatus.format(phone, FaxApplication.getInstance().getCountryCode());
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof FaxableRecipient)) {
            return false;
        }
        FaxableRecipient to = (FaxableRecipient)other;
        return FileUtils.equal(phone, to.phone)
            && FileUtils.equalOrNull(name, to.name)
            && FileUtils.equalOrNull(contacttype, to.contacttype)
            && contactisfax == to.contactisfax;
    }

    @Override
    public int hashCode() {
        // Hashes only phone and name, with a null name treated as empty. equals compares these and
        // more.
        return Objects.hash(phone, FileUtils.orEmpty(name));
    }

    @Override
    public String toString() {
        return phone;
    }

    public FaxableRecipient(String phone, String name) {
        this.phone = FileUtils.normalizePhone(phone);
        this.name = name;
        this.contacttype = null;
        this.contactisfax = -1;
    }

    /**
     * selectedIdx must be a valid index into phonelist, because the label and fax flag come from
     * that entry.
     */
    public FaxableRecipient(ContactInfo contact) {
        this.name = contact.name;
        this.phone = FileUtils.normalizePhone(contact.selectedPhone);
        this.contacttype = contact.phonelist.get(contact.selectedIdx).label;
        this.contactisfax = contact.phonelist.get(contact.selectedIdx).isfax ? 1 : 0;
    }
}
