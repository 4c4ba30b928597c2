/*
 * Robolectric tests that drive the app's wallet, credit-transfer and subscription screens against
 * a test backend. They check balances both on screen and through TestEnv.BACKEND. Each test first
 * builds a user with walletUser, who holds 5 credits at the server, tops the user up through
 * BACKEND.credit where needed, logs in to a DashboardActivity and opens screens from its menu. The
 * static helpers click views, menu items and dialog buttons, then call TestEnv.waitUntil so the
 * app's answer is in place before the next assertion. Dialog and toast checks read the latest ones
 * the Robolectric shadows recorded, so the helpers reset or remember them before acting.
 */
package com.elrevik.chatapp.wallet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevik.chatapp.AppTestCase;
import com.elrevik.chatapp.R;
import com.elrevik.chatapp.TestEnv;
import com.elrevik.chatapp.model.SubsPlan;
import com.elrevik.chatapp.ui.activities.DashboardActivity;
import com.elrevik.chatapp.ui.activities.QRCodeScannerActivity;
import com.elrevik.chatapp.ui.activities.SubscriptionActivity;
import com.elrevik.chatapp.ui.activities.WalletActivity;
import com.elrevik.chatapp.ui.activities.WalletTransferActivity;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.LocalDB;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WalletTest extends AppTestCase {

    /** A user who has named an introducer and been named introducer by a newcomer (5 credits at the server). */
    static String walletUser(String prefix, String phone) throws Exception {
        // Three fresh users are created, and each is registered at the server before anyone names
        // it as an introducer; only me gets the caller's phone, and the other two get new numbers.
        String me = newUserName(prefix), intro = newUserName("intr"), newcomer = newUserName("newc");
        registerAtServer(me, phone);
        registerAtServer(intro, phone());
        registerAtServer(newcomer, phone());
        // Two links are made: me names intro, and newcomer names me. In
        // walletShowsBalanceAndHistoryByFilter the history shows a single introducer entry of
        // +5.0, which is where the user's 5 credits come from.
        http("POST", "user/addIntroducer", tokenOf(me), new JSONObject().put("userName", intro).toString());
        http("POST", "user/addIntroducer", tokenOf(newcomer), new JSONObject().put("userName", me).toString());
        return me;
    }

    static void menu(Activity activity, int itemId) {
        // The wait lasts until the toolbar menu holds the item, since performIdentifierAction does
        // nothing for an item the menu doesn't contain.
        TestEnv.waitUntil("the menu", () -> ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId) != null);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        // The condition is true at once, so this wait only lets TestEnv.waitUntil run between the
        // action and the caller's next check; the same pattern follows the clicks in clickDialog,
        // next and payBy.
        TestEnv.waitUntil("the menu action", () -> true);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the wallet from the dashboard menu; its controller lets the test bring it back to the front. */
    static ActivityController<WalletActivity> openWallet(DashboardActivity dash) {
        menu(dash, R.id.action_my_credits);
        Intent intent = TestEnv.nextActivity();
        // The menu action must have asked for WalletActivity, and that intent is used to build the
        // activity by hand with Robolectric.
        assertEquals(WalletActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<WalletActivity> wallet = Robolectric.buildActivity(WalletActivity.class, intent).setup();
        // setup() takes the activity through create, start and resume, and the wait treats an
        // empty balance text as not yet loaded.
        TestEnv.waitUntil("the balance", () -> !text(wallet.get(), R.id.text_wallet_amount).isEmpty());
        return wallet;
    }

    /** Picks a history filter from the wallet's drop-down and returns how many entries it lists (0: "no data"). */
    int filter(WalletActivity wallet, int title) {
        // Opening the drop-down shows a popup window; the option list sits somewhere in that
        // popup's view tree and is found with find.
        wallet.findViewById(R.id.image_dropdown).performClick();
        ListView menu = find(shadowOf(app).getLatestPopupWindow().getContentView());
        ListAdapter items = menu.getAdapter();
        // Every item whose title equals the requested string is clicked. If none matches, nothing
        // is clicked and the history adapter never changes.
        for (int i = 0; i < items.getCount(); i++)
            if (wallet.getString(title).equals(((MenuItem) items.getItem(i)).getTitle().toString())) menu.performItemClick(null, i, i);
        // The current history adapter is kept so the wait ends only once a new adapter has been
        // set, which is how the chosen filter's answer shows up.
        ListAdapter asked = ((ListView) wallet.findViewById(R.id.listView)).getAdapter();
        TestEnv.waitUntil("the history", () -> ((ListView) wallet.findViewById(R.id.listView)).getAdapter() != asked);
        // An empty result shows txt_no_data instead of rows and counts as 0, as for the commission
        // filter in walletShowsBalanceAndHistoryByFilter.
        return wallet.findViewById(R.id.txt_no_data).getVisibility() == View.VISIBLE ? 0 : ((ListView) wallet.findViewById(R.id.listView)).getCount();
    }

    /**
     * A depth-first search that returns the first ListView in the view's tree, the view itself
     * included, or null when there is none.
     */
    static ListView find(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    static void clickDialog(int button) {
        // This reads the dialog the shadow recorded most recently, so a dialog must have been
        // shown since the last ShadowAlertDialog.reset(). The button argument is a
        // DialogInterface.BUTTON_* constant.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        TestEnv.waitUntil("the dialog's action", () -> true);
    }

    @Test
    public void walletShowsBalanceAndHistoryByFilter() throws Exception {
        String me = walletUser("purse", phone());
        TestEnv.BACKEND.credit(me, AppConstants.TRANSACTION_ACTION_MESSAGE_INCOMING, 2, "message received");
        DashboardActivity dash = login(me);
        WalletActivity wallet = openWallet(dash).get();

        // The 5 introducer credits from walletUser plus the 2 credited for the incoming message
        // give 7.0, and each credit is one row of history.
        assertEquals("7.0 " + wallet.getString(R.string.credits), text(wallet, R.id.text_wallet_amount));
        assertEquals(2, ((ListView) wallet.findViewById(R.id.listView)).getCount());
        // The filters split the two rows: introducer and messaging give one each, commission and
        // transfer give none, and all brings both back.
        assertEquals(1, filter(wallet, R.string.introducer));
        View entry = ((ListView) wallet.findViewById(R.id.listView)).getAdapter().getView(0, null, null);
        assertEquals(wallet.getString(R.string.wallet_introducer), ((TextView) entry.findViewById(R.id.text_title)).getText().toString());
        assertEquals("+5.0", ((TextView) entry.findViewById(R.id.text_amount)).getText().toString());
        assertEquals(1, filter(wallet, R.string.messaging));
        assertEquals(0, filter(wallet, R.string.commission));
        assertEquals(0, filter(wallet, R.string.transfer_n_subs));
        assertEquals(2, filter(wallet, R.string.all));
    }

    /** Fills the transfer form, presses transfer and, when the confirm dialog shows, confirms. */
    static void transfer(WalletTransferActivity screen, String to, String amount) {
        // Both shadows are cleared so that the latest dialog and toast can only come from this
        // attempt.
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        ((EditText) screen.findViewById(R.id.edit_username)).setText(to);
        ((EditText) screen.findViewById(R.id.edit_amount)).setText(amount);
        screen.findViewById(R.id.text_transfer).performClick();
        // When no confirm dialog appears, the toast produced by the click itself is left for the
        // caller to check; otherwise the answer to the confirmed transfer is awaited as a toast.
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            TestEnv.waitUntil("the transfer's answer", () -> ShadowToast.getTextOfLatestToast() != null);
        }
    }

    @Test
    public void transferCreditsByNameByPhoneAndByQrCode() throws Exception {
        String me = walletUser("payer", phone()), to = newUserName("payee"), toPhone = phone();
        registerAtServer(to, toPhone);
        // The payer starts with 5 + 20 = 25 credits, and the three transfers of 3, 2 and 1 leave
        // 22, 20 and then 19.
        TestEnv.BACKEND.credit(me, AppConstants.TRANSACTION_ACTION_ADD_MONEY_REQUEST, 20, "top up");
        DashboardActivity dash = login(me);
        ActivityController<WalletActivity> wallet = openWallet(dash);

        shadowOf(wallet.get()).clickMenuItem(R.id.action_wallet_transfer);
        WalletTransferActivity screen = TestEnv.open(WalletTransferActivity.class);
        transfer(screen, to, "3");
        assertEquals(screen.getString(R.string.credits_point_transferred), ShadowToast.getTextOfLatestToast());
        // A successful transfer closes the form, so each later transfer opens a fresh
        // WalletTransferActivity from the wallet menu.
        assertTrue(screen.isFinishing());
        assertEquals(22.0, TestEnv.BACKEND.balance(me), 0);
        assertEquals(3.0, TestEnv.BACKEND.balance(to), 0);
        // Pausing and resuming the kept wallet controller brings the activity back to the front,
        // and the new balance of 22.0 must then appear in its text.
        wallet.pause().resume();
        TestEnv.waitUntil("the wallet refreshed", () -> text(wallet.get(), R.id.text_wallet_amount).startsWith("22.0 "));

        shadowOf(wallet.get()).clickMenuItem(R.id.action_wallet_transfer);
        // The payee is named by phone number this time; the earlier 3 plus this 2 gives the payee
        // 5.
        transfer(TestEnv.open(WalletTransferActivity.class), toPhone, "2");
        assertEquals(5.0, TestEnv.BACKEND.balance(to), 0);

        shadowOf(wallet.get()).clickMenuItem(R.id.action_wallet_transfer);
        WalletTransferActivity scanned = TestEnv.open(WalletTransferActivity.class);
        scanned.findViewById(R.id.image_qrcode).performClick();
        Intent scan = TestEnv.nextActivity();
        QRCodeScannerActivity scanner = Robolectric.buildActivity(QRCodeScannerActivity.class, scan).setup().get();
        // The scanner's result handler is fed the payee's name as the QR text, as the camera would
        // do, and the scanner then finishes.
        scanner.handleResult(new Result(to, null, null, BarcodeFormat.QR_CODE)); // the camera read the payee's QR code
        assertTrue(scanner.isFinishing());
        // The scanner's result code and intent are passed to the transfer screen by hand, and that
        // screen must then fill its username field with the scanned name.
        shadowOf(scanned).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals(to, text(scanned, R.id.edit_username));
        transfer(scanned, to, "1");
        assertEquals(6.0, TestEnv.BACKEND.balance(to), 0);
        assertEquals(19.0, TestEnv.BACKEND.balance(me), 0);
    }

    @Test
    public void transferRefusals() throws Exception {
        String myPhone = phone(), me = walletUser("refused", myPhone), to = newUserName("payee");
        registerAtServer(to, phone());
        DashboardActivity dash = login(me);
        ActivityController<WalletActivity> wallet = openWallet(dash);
        shadowOf(wallet.get()).clickMenuItem(R.id.action_wallet_transfer);
        WalletTransferActivity screen = TestEnv.open(WalletTransferActivity.class);

        // Each row holds a recipient, an amount and the expected toast. The rows run in order on
        // one screen, which must stay open throughout. The uppercased own name gets a different
        // message from the exact own name or own phone.
        String[][] refusals = {
                {"", "1", screen.getString(R.string.please_enter_username)},
                {to, "", screen.getString(R.string.please_enter_amount_of_credit)},
                {to, ".", screen.getString(R.string.please_enter_amount_of_credit)},
                {to, "0", screen.getString(R.string.you_cant_transfer_zero_credit)},
                {me, "1", screen.getString(R.string.you_cant_transfer_credits_to_your_account)},
                {LocalDB.getInstance().getUserPhone(app), "1", screen.getString(R.string.you_cant_transfer_credits_to_your_account)},
                {"not a name!", "1", screen.getString(R.string.please_enter_a_valid_username_or_phone_no)},
                {to, "100", screen.getString(R.string.insuficiant_balance_in_wallet)},
                {me.toUpperCase(), "1", screen.getString(R.string.you_cant_transfer_credits_to_this_user)},
                {"nobody" + to, "1", screen.getString(R.string.user_not_exist)}};
        for (String[] refusal : refusals) {
            transfer(screen, refusal[0], refusal[1]);
            // The recipient/amount pair in the assertion message shows which row failed.
            assertEquals(refusal[0] + "/" + refusal[1], refusal[2], ShadowToast.getTextOfLatestToast());
            assertFalse(screen.isFinishing());
        }
        // No refusal moved credits: me keeps walletUser's 5 and the payee stays at 0.
        assertEquals(5.0, TestEnv.BACKEND.balance(me), 0);
        assertEquals(0.0, TestEnv.BACKEND.balance(to), 0);
    }

    /** Opens the subscription screen from the dashboard menu. */
    static SubscriptionActivity openSubscription(DashboardActivity dash) {
        menu(dash, R.id.action_buy_subscription);
        return TestEnv.open(SubscriptionActivity.class);
    }

    static void next(SubscriptionActivity sub) {
        sub.findViewById(R.id.btn_continue).performClick();
        TestEnv.waitUntil("the next step", () -> true);
    }

    /** Confirms the payment on the last step and returns the title of the dialog that answers. */
    static String confirm(SubscriptionActivity sub) {
        // One more continue click opens the confirm dialog. Because a ProgressDialog is also an
        // AlertDialog, the wait skips it so that only the real answer counts.
        next(sub);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        TestEnv.waitUntil("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != asked
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void subscribeWithCreditsOrRefusedWhenShort() throws Exception {
        String me = walletUser("subs", phone());
        // The balance is now 15 credits: 5 from walletUser plus these 10.
        TestEnv.BACKEND.credit(me, AppConstants.TRANSACTION_ACTION_ADD_MONEY_REQUEST, 10, "top up");
        DashboardActivity dash = login(me);
        assertEquals(dash.getString(R.string.subscribe_now), text(dash, R.id.text_add_now));

        SubscriptionActivity sub = openSubscription(dash);
        assertEquals(sub.getString(R.string.you_have_not_subscribed), text(sub, R.id.textViewSubs));
        RecyclerView plans = (RecyclerView) sub.findViewById(R.id.recyclerView);
        TestEnv.waitUntil("the plans", () -> plans.getChildCount() == 2);
        // The second of the two plans is chosen, and with 15 credits its payment is refused as an
        // insufficient balance with no charge.
        plans.getChildAt(1).findViewById(R.id.checkBox).performClick();
        next(sub);
        next(sub);
        assertEquals(sub.getString(R.string.error), confirm(sub));
        assertEquals(sub.getString(R.string.insuficiant_balance_in_wallet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(15.0, TestEnv.BACKEND.balance(me), 0);
        assertFalse(LocalDB.getInstance().getUserIsSubscribed(app));

        // With no plan clicked, the payment on the fresh screen takes 10 credits, leaving 5, and
        // marks the user as subscribed both locally and at the server.
        sub = openSubscription(dash);
        next(sub);
        next(sub);
        assertEquals(sub.getString(R.string.subscribed), confirm(sub));
        // Pressing the positive button on the success dialog must close the subscription screen.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(sub.isFinishing());
        assertEquals(5.0, TestEnv.BACKEND.balance(me), 0);
        assertTrue(LocalDB.getInstance().getUserIsSubscribed(app));
        assertTrue(new JSONObject(http("GET", "user", tokenOf(me), null)).getJSONObject("data").getBoolean("isSubscribed"));

        // Once the user is subscribed, the screen shows its expiry text and a newly built
        // dashboard hides rl_add_introducer.
        assertTrue(text(openSubscription(dash), R.id.textViewSubs).startsWith(sub.getString(R.string.your_subs_will_expire_on) + " "));
        DashboardActivity again = Robolectric.buildActivity(DashboardActivity.class, new Intent(app, DashboardActivity.class)).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.rl_add_introducer).getVisibility());
    }

    /** Goes to the last step with the given payment method chosen (its row as it would be, were it clickable). */
    static SubscriptionActivity payBy(DashboardActivity dash, int method, String name) {
        SubscriptionActivity sub = openSubscription(dash);
        next(sub);
        // Unlike in next, the click has no wait right after it: the chosen payment method is set
        // between the click and the wait.
        sub.findViewById(R.id.btn_continue).performClick();
        sub.setSelectedSubsPayment(new SubsPlan(method, 0, "", name, true));
        TestEnv.waitUntil("the confirm step", () -> true);
        return sub;
    }

    @Test
    public void subscribeByPayPalOrCardOnlyWhenPaid() throws Exception {
        String me = walletUser("paypal", phone());
        DashboardActivity dash = login(me);

        // The user is marked paid at the backend before the PayPal payment, and that payment
        // subscribes.
        TestEnv.BACKEND.markPaid(me);
        SubscriptionActivity sub = payBy(dash, 1, "PayPal");
        assertEquals(sub.getString(R.string.subscribed), confirm(sub));
        assertTrue(LocalDB.getInstance().getUserIsSubscribed(app));
        String expiry = LocalDB.getInstance().getUserSubsEndDate(app);

        // The card payment gets the no-response dialog. The server's expiry date still equals the
        // one stored after the PayPal payment, and the balance stays at walletUser's 5 credits.
        assertEquals(sub.getString(R.string.no_response_title), confirm(payBy(dash, 2, "Credit card")));
        assertEquals(expiry, new JSONObject(http("GET", "user", tokenOf(me), null)).getJSONObject("data").getString("subscriptionExpiryDate"));
        assertEquals(5.0, TestEnv.BACKEND.balance(me), 0);
    }
}
