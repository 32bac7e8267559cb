package com.quavatra.bill.module.discovery;

/**
 * A credit-card guide: its name, and its text (or, for a name ending in 银行, a web page URL).
 */
public class CreditcardModel {

    public String cardName;
    public String cardUrl;
}
