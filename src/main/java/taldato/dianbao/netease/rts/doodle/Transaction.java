package taldato.dianbao.netease.rts.doodle;

/**
 * One step of a doodle sent between the two sides of a whiteboard session (what a TransactionObserver is told of).
 * Nothing in the app draws on a session's doodle yet, so it holds no members.
 */
public class Transaction {
}
