/*
 * Works with a list of country dialing rules keyed by international dial prefix: it picks the rule
 * for a phone number, checks the number against it, formats it for display and explains why it
 * can't be faxed. The number lookups normalize the number, put "+1" in front when there is no
 * leading plus, and choose by the longest matching dialPrefix. formatForDisplay walks a pattern of
 * s, x and o digit codes and literal characters. showNumberError and describe run the same ordered
 * checks; the first shows a dialog and the second returns the text. Rule fields are strings, and
 * the numeric ones are read through AppUtil.toInt.
 */
package com.alsaro.faxfile;

import android.app.AlertDialog;
import android.content.Context;

import com.alsaro.FaxApp;
import com.alsaro.PriceList;
import com.alsaro.PriceMessage;
import com.alsaro.util.AppUtil;
import com.alsaro.view.Toaster;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DialingRule {

    public String countryIso;
    public String countryName;
    public String dialPrefix;
    public String trunkPrefix;
    /**
     * Read as an integer: a positive value makes showNumberError and describe report the number as
     * incomplete, and isPossibleNumber returns false unless it is positive.
     */
    public String missingDigits;
    /**
     * Pattern of digit codes: s and x each take one character of the number, o takes one and marks
     * where optional digits begin, and any other character is written as is.
     */
    public String numberFormat;
    /**
     * Treated as a flag: only the integer value 1 marks the prefix as belonging to cell numbers.
     */
    public String cellPrefixes;
    /**
     * Key for a price message from FaxApp; when that message exists, it comes before the cell and
     * trunk checks.
     */
    public String priceMessageKey;

    /**
     * Passes a rule with no numberFormat; with a format, the normalized number must be at least as
     * long as the required part of the format, and the '+' counts toward that length.
     */
    public static boolean isPossibleNumber(String rawNumber, DialingRule dialingRule) {
        // bad if no rule
        if (dialingRule == null) {
            return false;
        }

        // bad unless missing digits is positive
        if (AppUtil.toInt(dialingRule.missingDigits) <= 0) {
            return false;
        }

        // good if no format
        if (AppUtil.isBlank(dialingRule.numberFormat)) {
            return true;
        }

        // get min digits
        int minDigits = 0;
        for (int pos = 0; pos < dialingRule.numberFormat.length(); pos += 1) {
            char ch = dialingRule.numberFormat.charAt(pos);
            if (ch == 'o') {
                break;
            } else if ((ch == 's') || (ch == 'x')) {
                minDigits += 1;
            }
        }

        // normalize number
        String number = AppUtil.normalizePhone(rawNumber);
        // A number without a leading plus is treated as a +1 number, the same as in
        // findCandidateRules and findRuleForNumber.
        if (!number.startsWith("+")) {
            number = "+1" + number;
        }
        return (minDigits <= number.length());
    }

    // filter a list of dialing rules to the most-specific matches for a phone number
    public static ArrayList<DialingRule> findCandidateRules(String rawNumber, List<DialingRule> rules) {
        // format phone number
        String number = AppUtil.normalizePhone(rawNumber);
        if (!number.startsWith("+")) {
            number = "+1" + number;
        }

        // check against all rules
        int bestLength = 0;
        // candidates holds every matching rule whose prefix length equals bestLength, the longest
        // matched so far.
        ArrayList<DialingRule> candidates = new ArrayList<DialingRule>();
        // A rule whose prefix is shorter than bestLength can't win and is skipped; for a number
        // starting "+44", a "+4" rule seen after a "+44" rule is dropped here.
        for (DialingRule rule : rules) {
            // skip if rule not as good as previous one
            if (Math.min(rule.dialPrefix.length(), number.length()) < bestLength) {
                continue;
            }
            // rule is more specific then number
            if (rule.dialPrefix.length() > number.length()) {
                continue;
            }
            // check if number matches this rule
            boolean matchesNumber = number.startsWith(rule.dialPrefix);
            if (!matchesNumber) {
                continue;
            }
            // store as best
            if (bestLength < rule.dialPrefix.length()) {
                // A strictly longer prefix clears the earlier candidates; if "+4" comes first, it
                // is replaced once "+44" matches, so the list order does not change which rules
                // are returned.
                bestLength = rule.dialPrefix.length();
                candidates.clear();
            }
            // An equal prefix length adds the rule alongside the others, so several rules that
            // share a prefix all come back.
            candidates.add(rule);
        }

        return candidates;
    }

    /**
     * Returns null for null and leaves anything containing "@" as it is. Otherwise it writes the
     * E.164 form of the number through the format pattern of the rule with the longest matching
     * prefix.
     */
    public static String formatForDisplay(String rawNumber, List<DialingRule> rules) {
        // special case for email
        if (rawNumber == null) {
            return null;
        } else if (rawNumber.contains("@")) {
            return rawNumber;
        }

        // check if number in user's country
        Locale userLocale = Locale.getDefault();
        // With a US or Canadian default locale, +1 numbers are shown without the country code.
        boolean avoidE164 = userLocale.equals(Locale.US) || userLocale.equals(Locale.CANADA) || userLocale.equals(Locale.CANADA_FRENCH);

        // get number in e164 format
        String number = AppUtil.toE164(rawNumber);

        // id dial rule for number + format
        DialingRule rule = DialingRule.findRuleForPrefix(rules, number);
        String formatPattern;
        // Without a rule, +1 numbers use a pattern that includes the country code and other
        // numbers use a generic pattern; a rule with a blank format also falls back to the generic
        // one.
        if (rule == null) {
            formatPattern = number.startsWith("+1") ? "ss xxx xxx xxxx" : "xxx xx xxxx xxxx";
        } else {
            formatPattern = AppUtil.hasText(rule.numberFormat) ? rule.numberFormat : "xxx xx xxxx xxxx";
        }

        // use NANP for user country
        if (avoidE164 && formatPattern.startsWith("ss") && number.startsWith("+1")) {
            // Example: in a US locale, "+15551234567" uses this pattern, both s codes skip "+" and
            // "1", and the result is "555-123-4567"; elsewhere and with no rule, "ss xxx xxx xxxx"
            // gives "+1 555 123 4567".
            formatPattern = "ssxxx-xxx-xxxx";
        }

        // apply format to number
        StringBuilder builder = new StringBuilder();
        int numberPosition = 0;
        for (char formatDigit : formatPattern.toCharArray()) {
            // handle format code
            switch (formatDigit) {
                // An s code consumes one character of the number and is left out of the output
                // when it belongs to a hidden +1 country code.
                case 's': {
                    // digit (skip if in user country)
                    if (avoidE164 && number.startsWith("+1")) {
                        numberPosition++;
                        continue;
                    }
                    break;
                }
                case 'o':
                case 'x': {
                    break;
                }
                // Literals are copied without using a character of the number.
                default: {
                    // literal
                    builder.append(formatDigit);
                    continue;
                }
            }
            // digit, if any remain
            if (numberPosition < number.length()) {
                // Codes past the end of the number write nothing, and characters left over after
                // the pattern ends are not written.
                builder.append(number.charAt(numberPosition));
                numberPosition++;
            }
        }
        return builder.toString();
    }

    /**
     * Shows one OK dialog for the first check that applies, in this order: no rule, missing
     * digits, a price message that exists, a cell prefix, a trunk prefix, and otherwise a generic
     * message with a button to ask for the country.
     */
    public static void showNumberError(final Context context, final String number, final DialingRule rule) {
        // unsupported if no rule
        if (rule == null) {
            AlertDialog unsupportedDialog = new AlertDialog.Builder(context).create();
            unsupportedDialog.setTitle("Unsupported Number");
            unsupportedDialog.setMessage("The number you entered (" + number + ") does not match our list of valid phone numbers. If you believe this is an error in our data, please contact support so we can update our list.");
            unsupportedDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (di, i) -> {
            });
            unsupportedDialog.show();
            return;
        }

        // check missing digits
        if (AppUtil.toInt(rule.missingDigits) > 0) {
            AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setTitle("Incomplete Number");
            dialog.setMessage("The number you entered (" + number + ") appears to be incomplete for faxing to " + rule.countryName + ". If you believe this is an error in our data, please contact support so we can update our list.");
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (di, i) -> {
            });
            dialog.show();
            return;
        }

        // check price
        if (AppUtil.hasText(rule.priceMessageKey)) {
            PriceMessage priceMessage = FaxApp.getInstance().getPriceMessage(rule.priceMessageKey);
            // A key with no stored message falls through to the remaining checks.
            if (priceMessage != null) {
                AlertDialog priceDialog = new AlertDialog.Builder(context).create();
                priceDialog.setTitle(priceMessage.title);
                priceDialog.setMessage(priceMessage.message);
                priceDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (di, i) -> {
                });
                priceDialog.show();
                return;
            }
        }

        // check if cell
        if (AppUtil.toInt(rule.cellPrefixes) == 1) {
            AlertDialog cellDialog = new AlertDialog.Builder(context).create();
            cellDialog.setTitle("Unsupported Number");
            cellDialog.setMessage("We're sorry, but our records indicate that numbers starting with " + rule.dialPrefix + " (" + rule.countryName + ") are assigned to cell phones. Please check that you have entered the correct number and try calling it to verify it is a fax machine. If it is, please contact support (include the fax number) so that we can update our records to enable access to the number.");
            cellDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (di, i) -> {
            });
            cellDialog.show();
            return;
        }

        // check if trunk prefix
        if (AppUtil.hasText(rule.trunkPrefix)) {
            AlertDialog prefixDialog = new AlertDialog.Builder(context).create();
            prefixDialog.setTitle("Unsupported Number");
            prefixDialog.setMessage("Do not include the leading 0 when using country code " + AppUtil.trimChars(rule.trunkPrefix, "+") + ".");
            prefixDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (di, i) -> {
            });
            prefixDialog.show();
            return;
        }

        // generic error
        AlertDialog defaultDialog = new AlertDialog.Builder(context).create();
        defaultDialog.setTitle("Unsupported Number");
        defaultDialog.setMessage("We sorry, but we do not currently support faxing to " + rule.countryName + " (" + rule.dialPrefix + "). We frequently add new countries, so please check back with us in the future. If you would like us to prioritize access to " + rule.countryName + ", press the +1 button.");
        defaultDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (di, i) -> {
        });
        // The neutral button sends a support request for this rule's prefix.
        defaultDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "+1 " + rule.countryName, (di, i) -> {
            DialingRule.requestCountrySupport(rule);
        });
        defaultDialog.show();
    }

    public static class Message {
        public final String title;
        public final String message;

        /**
         * Package-private, so Message objects are made only inside this package, as describe does.
         */
        Message(String title, String message) {
            this.title = title;
            this.message = message;
        }
    }

    /**
     * The title and text of the error showNumberError shows for this number and rule, found by
     * the same checks in the same order.
     */
    public static Message describe(String number, DialingRule rule) {
        if (rule == null) {
            return new Message("Unsupported Number", "The number you entered (" + number + ") does not match our list of valid phone numbers. If you believe this is an error in our data, please contact support so we can update our list.");
        }
        if (AppUtil.toInt(rule.missingDigits) > 0) {
            return new Message("Incomplete Number", "The number you entered (" + number + ") appears to be incomplete for faxing to " + rule.countryName + ". If you believe this is an error in our data, please contact support so we can update our list.");
        }
        if (AppUtil.hasText(rule.priceMessageKey)) {
            PriceMessage priceMessage = FaxApp.getInstance().getPriceMessage(rule.priceMessageKey);
            if (priceMessage != null) {
                return new Message(priceMessage.title, priceMessage.message);
            }
        }
        if (AppUtil.toInt(rule.cellPrefixes) == 1) {
            return new Message("Unsupported Number", "We're sorry, but our records indicate that numbers starting with " + rule.dialPrefix + " (" + rule.countryName + ") are assigned to cell phones. Please check that you have entered the correct number and try calling it to verify it is a fax machine. If it is, please contact support (include the fax number) so that we can update our records to enable access to the number.");
        }
        if (AppUtil.hasText(rule.trunkPrefix)) {
            return new Message("Unsupported Number", "Do not include the leading 0 when using country code " + AppUtil.trimChars(rule.trunkPrefix, "+") + ".");
        }
        // This generic text leaves out the sentence about the +1 button that the dialog version
        // shows.
        return new Message("Unsupported Number", "We sorry, but we do not currently support faxing to " + rule.countryName + " (" + rule.dialPrefix + "). We frequently add new countries, so please check back with us in the future.");
    }

    private static void requestCountrySupport(final DialingRule rule) {
        // Only a successful response shows a toast; otherwise nothing is reported.
        PriceList.requestCountry(rule.dialPrefix, resp -> {
            if (resp.success) {
                Toaster.show("A request for " + rule.dialPrefix + " " + rule.countryName + " support has been registered.");
            }
        });
    }

    /**
     * Normalizes the number and adds +1 when there is no leading plus, then returns the rule with
     * the longest matching prefix, or null when none match.
     */
    public static DialingRule findRuleForNumber(String number, List<DialingRule> rules) {
        number = AppUtil.normalizePhone(number);
        if (!number.startsWith("+")) {
            number = "+1" + number;
        }
        DialingRule bestRule = null;
        for (DialingRule rule : rules) {
            if (number.startsWith(rule.dialPrefix)) {
                // Only a strictly longer prefix replaces the best rule, so among rules with the
                // same prefix the first in the list wins; with rules "+4" and "+44", a number
                // starting "+4420" picks "+44".
                if ((bestRule == null) || (rule.dialPrefix.length() > bestRule.dialPrefix.length())) {
                    bestRule = rule;
                }
            }
        }
        return bestRule;
    }

    /**
     * Matches the number as passed, without normalizing or adding +1, and returns null for a null
     * list or a null number.
     */
    public static DialingRule findRuleForPrefix(List<DialingRule> rules, String number) {
        if (rules == null) {
            return null;
        }

        if (number == null) {
            return null;
        }

        // find matching dialing rule
        DialingRule match = null;
        for (DialingRule rule : rules) {
            if (number.startsWith(rule.dialPrefix)) {
                if ((match == null) || (rule.dialPrefix.length() > match.dialPrefix.length())) {
                    match = rule;
                }
            }
        }

        return match;
    }
}
