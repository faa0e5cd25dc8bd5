/*
 * Signs a fresh buyer in before each test and opens the profile tab. From there the tests reach
 * the wallet and the store, checking balances, VIP dates and purchases against the shared test
 * backend. A tap in the store list starts WXPayEntryActivity straight away, and building that
 * activity plays WeChat's answer, which counts as cancelled unless WXAPIFactory.paid is set. The
 * server confirms a purchase only if backend.store.weChatPaid recorded the payment first. A
 * purchase paid but not confirmed stays in the local purchase history and is confirmed when the
 * wallet next opens.
 */
package taldato.dianbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taldato.dianbao.TestBackend.idleFor;
import static taldato.dianbao.TestBackend.waitFor;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import backend.StoreApi;
import taldato.dianbao.taldato.DianbaoApplication;
import taldato.dianbao.taldato.MainActivity;
import taldato.dianbao.taldato.MainFragment;
import taldato.dianbao.wxapi.WXPayEntryActivity;

/** The wallet and the store, from the profile tab, against the backend and WeChat pay stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest extends AppTest {
    private Backend backend;
    private MainActivity activity;
    /**
     * A new login per test, made unique with nanoTime, since accounts on the shared backend remain
     * from earlier tests.
     */
    private String me;

    @Before
    public void logIn() throws Exception {
        backend = TestBackend.get();
        // The store's product list lives as long as the backend, so the two products are added
        // only once; by the tests, buying p1 must bring 50 gold and p2 thirty days of VIP.
        if (backend.store.products.isEmpty()) {
            backend.store.products.add(new StoreApi.ProductStruct("p1", "一碗饭", "50 golds", 6, 50, 0));
            backend.store.products.add(new StoreApi.ProductStruct("p2", "一个月VIP", "30 days VIP", 12, 0, 30));
        }
        me = "buyer" + System.nanoTime() + "@example.com";
        TestBackend.post("api2/user/", "{\"email\":\"" + me + "\",\"nickName\":\"Buyer\",\"password\":\"pw\",\"inviteCode\":\"\"}");
        activity = TestBackend.startApp();
        ((EditText) activity.findViewById(R.id.loginEditText)).setText(me);
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText("pw");
        activity.findViewById(R.id.loginButton).performClick();
        waitFor(() -> screen() instanceof MainFragment);
        activity.findViewById(R.id.rb_profileTabView).performClick();
        waitFor(() -> activity.profileMainAltFragment != null && activity.profileMainAltFragment.getView() != null);
    }

    @After
    public void unpaid() {
        // WXAPIFactory.paid is static, so a paid answer set by one test would otherwise reach the
        // next.
        WXAPIFactory.paid = false;
    }

    private Object screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void tap(ListView list, int position) {
        // Builds a fresh row view from the adapter for the click; the listener receives the
        // position, which picks the item.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        idleFor(0);
    }

    private void openMyWallet() throws Exception {
        // Row 7 of the profile list opens the own wallet; the lamp value reads - until the
        // balances have come in, so the wait ends once real numbers show.
        tap((ListView) activity.profileMainAltFragment.getView().findViewById(R.id.listView), 7);
        waitFor(() -> activity.walletMainFragment != null && !"-".equals(text(R.id.lampValueTextView)));
    }

    // Buys the product in the store's given row; WeChat's answer comes back as WeChat would send it
    private void buy(int row) throws Exception {
        activity.findViewById(R.id.storeButton).performClick();
        idleFor(0);
        ListView products = (ListView) activity.findViewById(R.id.listView);
        waitFor(() -> products.getAdapter().getCount() == 2);
        tap(products, row);
        // The tap must start WXPayEntryActivity at once; building it with that same intent runs
        // the app's handling of WeChat's reply.
        Intent answer = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup();
    }

    @Test
    public void walletShowsTheUsersOwnNumbersAndOnlyMineHasTheStore() throws Exception {
        JsonObject other = backend.users.users.get(me).deepCopy();
        String otherName = "rich" + System.nanoTime() + "@example.com";
        TestBackend.post("api2/user/", "{\"email\":\"" + otherName + "\",\"nickName\":\"Rich\",\"password\":\"pw\",\"inviteCode\":\"\"}");
        // Balances are set directly on the backend records; the wallet must show them as lamp
        // value, gold value and VIP title, in that order.
        backend.users.users.get(me).addProperty("coins", 30);
        backend.users.users.get(me).addProperty("golds", 5);
        backend.users.users.get(otherName).addProperty("coins", 900);
        backend.users.users.get(otherName).addProperty("vipLevel", 1);
        backend.users.users.get(otherName).addProperty("vipEndDate", "2099-12-31");

        openMyWallet();
        assertEquals("30 5 " + activity.getString(R.string.not_vip), text(R.id.lampValueTextView) + " " + text(R.id.goldValueTextView) + " " + text(R.id.vipTitleTextView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.storeButton).getVisibility());

        activity.onBackPressed();
        // Opens the other account's profile; row 1 of its list opens that user's wallet, which
        // must show their balance and VIP end date and hide the store button.
        activity.OpenProfileOtherFragment(otherName, "Rich", "");
        idleFor(0);
        tap((ListView) activity.findViewById(R.id.listView), 1);
        waitFor(() -> "900".equals(text(R.id.lampValueTextView)));
        assertEquals(activity.getString(R.string.vip_s) + "2099-12-31", text(R.id.vipTitleTextView) + text(R.id.vipValueTextView));
        assertEquals(View.GONE, activity.findViewById(R.id.storeButton).getVisibility());
        assertFalse(other.has("vipEndDate"));
    }

    @Test
    public void cancelledPurchaseLeavesNothingAndAPaidOneIsConfirmedAndGivesItsGold() throws Exception {
        openMyWallet();
        buy(0);
        // With paid false the reply counts as cancelled, and no purchase is left waiting for
        // confirmation.
        waitFor(() -> activity.getString(R.string.purchase_canceled).equals(AccountTest.dialogMessage()));
        assertNull(DianbaoApplication.purchaseHistoryDataSource.GetNextNotConfirmedPurchase(me));

        activity.onBackPressed();
        // paid: WeChat tells the app, and the server (its payment notice)
        WXAPIFactory.paid = true;
        // The server learns of the payment before the app asks, so confirmation succeeds on the
        // first try and the gold shows 50 back on the wallet.
        backend.store.weChatPaid(me, "p1");
        buy(0);
        waitFor(() -> activity.getString(R.string.purchase_succeed).equals(AccountTest.dialogMessage()));
        assertTrue(backend.store.confirmed.containsKey(me + "/1"));
        assertNull(DianbaoApplication.purchaseHistoryDataSource.GetNextNotConfirmedPurchase(me));
        activity.onBackPressed();
        waitFor(() -> "50".equals(text(R.id.goldValueTextView)));
    }

    @Test
    public void paidPurchaseTheServerRefusedIsConfirmedWhenTheWalletOpens() throws Exception {
        openMyWallet();
        WXAPIFactory.paid = true;
        buy(1);
        // No payment notice reached the server yet, so it refuses, and the app keeps p2 as a
        // purchase still to confirm.
        waitFor(() -> activity.getString(R.string.purchase_failed).equals(AccountTest.dialogMessage()));
        assertEquals("p2", DianbaoApplication.purchaseHistoryDataSource.GetNextNotConfirmedPurchase(me).purchaseId);

        backend.store.weChatPaid(me, "p2"); // WeChat's notice comes later
        // Two back presses leave the store and the wallet, so that openMyWallet can open the
        // wallet anew from the profile list.
        activity.onBackPressed();
        activity.onBackPressed();
        idleFor(0);
        openMyWallet();
        // Opening the wallet confirms the kept purchase with the server, which now knows of the
        // payment; the local record goes once it is confirmed.
        waitFor(() -> DianbaoApplication.purchaseHistoryDataSource.GetNextNotConfirmedPurchase(me) == null);
        assertTrue(backend.store.confirmed.containsKey(me + "/1"));
        activity.onBackPressed();
        idleFor(0);
        openMyWallet();
        // Opened once more, the wallet shows VIP ending 30 days from today.
        assertEquals(activity.getString(R.string.vip_s) + LocalDate.now().plusDays(30), text(R.id.vipTitleTextView) + text(R.id.vipValueTextView));
    }
}
