/*
 * Callback that receives a batch of Transaction objects in one list.
 */
package taldato.dianbao.netease.rts.doodle;

import java.util.List;

public interface TransactionObserver {
    void onTransaction(List<Transaction> transactions);
}
