package taldato.dianbao.netease;

/**
 * The IM account of the user logged in (the user's id).
 */
public class DemoCache {
    private static String account;

    public static String getAccount() {
        return account;
    }

    public static void setAccount(String account) {
        DemoCache.account = account;
    }
}
