/*
 * Adds the table row id to a purchase record. GetNextNotConfirmedPurchase fills it so the caller
 * can pass it to ConfirmPurchase; the default constructor leaves it 0.
 */
package taldato.dianbao.db;

import java.util.Date;

public class PurchaseHistoryAndIdRecordStruct extends PurchaseHistoryRecordStruct {
    public int id;

    public PurchaseHistoryAndIdRecordStruct() {
        super();
        id = 0;
    }

    public PurchaseHistoryAndIdRecordStruct (
            int id,
            String purchaseId,
            String userName,
            int price,
            Date purchaseDate,
            int confirmed
    ) {
        super(purchaseId, userName, price, purchaseDate, confirmed);
        this.id = id;
    }
}
