/*
 * Holds one purchase row's values; the empty constructor gives empty strings, price 0, the current
 * time and confirmed 0.
 */
package taldato.dianbao.db;

import java.util.Date;

public class PurchaseHistoryRecordStruct {
    public String purchaseId;
    public String userName;
    public int price;
    public Date purchaseDate;
    /**
     * 0 means unconfirmed, which is what GetNextNotConfirmedPurchase selects; ConfirmPurchase sets
     * it to 1.
     */
    public int confirmed;

    public PurchaseHistoryRecordStruct () {
        this.purchaseId = "";
        this.userName = "";
        this.price = 0;
        this.purchaseDate = new Date();
        this.confirmed = 0;
    }

    public PurchaseHistoryRecordStruct (
            String purchaseId,
            String userName,
            int price,
            Date purchaseDate,
            int confirmed
    ) {
        this.purchaseId = purchaseId;
        this.userName = userName;
        this.price = price;
        this.purchaseDate = purchaseDate;
        this.confirmed = confirmed;

    }
}
