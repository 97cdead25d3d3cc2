package im.xinda.youdu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.ui.activities.InviteFellowsActivity;
import im.xinda.youdu.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The invitations, which go to the Felo (V4) api and DNS addresses: a class of its own, because the app
 * reads the api address for its JWT requests once per process, and the address must be this run's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class ContactInviteTest {
    /**
     * Each test gets its own AppRun, stopped after it.
     */
    private final AppRun run = new AppRun();

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void j57_theInvitationLinkAndAnEmailInvitationComeFromAndReachTheStandIn() throws Exception {
        // J57: InviteFellowsActivity shows the stand-in's invitation link and sends an e-mail invitation; a wrong address is refused
        String here = "http://127.0.0.1:" + run.server.port();
        // the addresses the welcome page sets (FeloSDK.setFeloServerAddress -> LoginModel.setServerAddress)
        YDLoginModel.getInstance().setServerAddress(here, here, here, here, here);
        // The addresses are set before login, so this process reads this run's server address from
        // its first JWT request.
        MainActivity main = run.login("alice", "alice-pw");
        // actionMore opens a popup, which is a window of its own. For that reason the item is
        // searched across windows after a frame.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.actionMore));
        run.run(300);
        AppRun.click(AppRun.viewWithTextInWindows("Invite fellows"));
        InviteFellowsActivity invite = run.waitFor(InviteFellowsActivity.class);
        View root = invite.getWindow().getDecorView();
        // run.screen() in the label shows the screen on timeout. etLink exists only once its tab
        // page is built.
        run.await("the invitation link " + run.screen(), () -> !AppRun.views(root, R.id.etLink).isEmpty()
                && ((EditText) AppRun.views(root, R.id.etLink).get(0)).getText().toString().contains("https://join.felo.me/"));
        // This is the link the server hands out for the member invitation; the field must contain
        // it.
        JSONObject shared = run.client("alice", "alice-pw").post("/v4/share/link", JSONObject.parseObject("{\"path\":\"/invite/member\"}"))
                .getJSONObject("data");
        String link = shared.getString("linkUrl");
        assertTrue(((EditText) AppRun.views(root, R.id.etLink).get(0)).getText().toString().contains(link));
        // its QR code with the team code
        AppRun.click(AppRun.views(root, R.id.ivQr).get(0));
        // The QR sheet opens a new window, and the last window listed is the topmost.
        run.await("the QR code sheet", () -> !AppRun.windows().isEmpty()
                && !AppRun.views(AppRun.windows().get(AppRun.windows().size() - 1), R.id.ivQrcode).isEmpty());
        View sheet = AppRun.windows().get(AppRun.windows().size() - 1);
        assertTrue(AppRun.texts(sheet).toString(), AppRun.texts(sheet).contains("Team code " + shared.getJSONObject("extraData").getString("teamCode")));
        // The sheet is closed so that the tab switch below acts on the activity.
        AppRun.dialog().dismiss();
        run.run(300);

        ((com.google.android.material.tabs.TabLayout) invite.findViewById(R.id.tabs)).getTabAt(1).select();
        run.await("the e-mail page " + run.screen(), () -> !AppRun.views(root, R.id.etEmail).isEmpty());
        EditText email = (EditText) AppRun.views(root, R.id.etEmail).get(0);
        AppRun.type(email, "dan at partner");
        // The button is searched among the field's siblings, so the e-mail page's own actionBtn is
        // pressed.
        AppRun.click(AppRun.views((View) email.getParent(), R.id.actionBtn).get(0));
        run.run(500);
        assertTrue("refused", AppRun.texts(root).contains("Cannot open email invalid"));
        AppRun.type(email, "dan@partner.example");
        AppRun.click(AppRun.views((View) email.getParent(), R.id.actionBtn).get(0));
        // An emptied field is the sign the address was accepted.
        run.await("the address sent " + run.screen(), () -> email.getText().length() == 0);
        // the stand-in keeps the addresses invited, by the inviting user
        java.lang.reflect.Field storeField = run.server.getClass().getDeclaredField("store");
        storeField.setAccessible(true);
        Object store = storeField.get(run.server);
        java.lang.reflect.Field invites = store.getClass().getDeclaredField("emailInvites");
        invites.setAccessible(true);
        assertEquals(java.util.List.of("dan@partner.example"), ((java.util.Map<?, ?>) invites.get(store)).get(10001L));
    }
}
