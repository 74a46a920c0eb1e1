package com.alsaro;

import com.alsaro.faxfile.DialingRule;
import com.alsaro.util.AppUtil;

/**
 * A sender name and phone pair, as offered by an intent or kept in the preferences.
 */
class SenderInfo {
    final String name;
    final String phone;

    SenderInfo(String name, String phone) {
        // Trimmed and normalized on construction, so equals, matches and isComplete all compare
        // the stored forms.
        this.name = AppUtil.trimNullSafe(name);
        this.phone = AppUtil.normalizePhone(phone);
    }

    boolean isComplete() {
        return AppUtil.hasText(name) && AppUtil.hasText(phone);
    }

    /**
     * This sender, with each value it lacks taken from other.
     */
    SenderInfo filledFrom(SenderInfo other) {
        // other must not be null; a value counts as missing when hasText is false for it.
        return new SenderInfo(AppUtil.hasText(name) ? name : other.name, AppUtil.hasText(phone) ? phone : other.phone);
    }

    /**
     * Same sender: names compare ignoring case, phones as normalized.
     */
    boolean matches(SenderInfo other) {
        // Looser than equals, which also compares case.
        return AppUtil.equalsIgnoreCaseSafe(name, other.name) && AppUtil.equalsIgnoreCaseSafe(phone, other.phone);
    }

    String phoneLabel() {
        return DialingRule.formatForDisplay(phone, FaxApp.getInstance().getPriceList());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SenderInfo))
            return false;
        SenderInfo that = (SenderInfo) obj;
        return AppUtil.objectsEqual(name, that.name) && AppUtil.objectsEqual(phone, that.phone);
    }

    @Override
    public int hashCode() {
        // Equal name and phone give equal strings, so the hash agrees with equals; null hashes
        // like an empty value.
        return (AppUtil.nullToEmpty(name) + "\n" + AppUtil.nullToEmpty(phone)).hashCode();
    }
}
