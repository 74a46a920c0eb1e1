/*
 * Plain holder for a fax recipient's name, company, fax, phone and email.
 */
package com.alsaro.faxfile;

public class FaxRecipientInfo {
    public String recipientName;
    public String recipientCompany;
    public String recipientFax;
    public String recipientPhone;
    public String recipientEmail;
}
