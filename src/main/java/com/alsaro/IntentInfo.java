package com.alsaro;

import android.content.Intent;

import com.alsaro.util.AppUtil;

/**
 * Sender and recipient details that FaxCover puts into the intent it hands over with a cover page.
 * valid is false when the intent carries neither a cover page nor any of these details.
 */
class IntentInfo {
    final boolean valid;
    final String recipientPhone;
    final String recipientName;
    final String senderName;
    final String senderPhone;
    final String fallbackPhone;

    /**
     * Names are trimmed and phone numbers normalized. valid is true if the cover-page flag is set
     * or any one of the five fields has text, so an intent carrying only a recipient name still
     * counts.
     */
    IntentInfo(Intent intent) {
        senderName = AppUtil.trimNullSafe(intent.getStringExtra("FaxFileSenderName"));
        senderPhone = AppUtil.normalizePhone(intent.getStringExtra("FaxFileSenderFax"));
        fallbackPhone = AppUtil.normalizePhone(intent.getStringExtra("FaxFileSenderPhone"));
        recipientName = AppUtil.trimNullSafe(intent.getStringExtra("FaxFileRecipientName"));
        recipientPhone = AppUtil.normalizePhone(intent.getStringExtra("FaxFileRecipientFax"));
        boolean coverpage = intent.getBooleanExtra("FaxFileCoverpage", false);
        valid = coverpage || AppUtil.hasText(senderName) || AppUtil.hasText(senderPhone)
                || AppUtil.hasText(fallbackPhone) || AppUtil.hasText(recipientName)
                || AppUtil.hasText(recipientPhone);
    }
}
