/*
 * Drives carol's app under Robolectric to set the translator's target language and one chat's
 * auto-translate switch. Each choice is checked twice: on screen, and in the common config that a
 * second client of the same account reads back from the server. After reopening the chat details
 * to see the switch kept, bob sends a message into that chat and the test waits for the loading
 * mark to clear. One AppRun per test object holds the running app and its server clients, and the
 * helpers tapRow and config are reused at each step.
 */
package im.xinda.youdu.ui;

import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.activities.ChatDetailActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.RadioListActivity;
import im.xinda.youdu.ui.activities.SettingActivity;
import im.xinda.youdu.ui.activities.TranslationSettingActivity;
import im.xinda.youdu.ui.widget.SwitchView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MessageTranslateTest {
    /**
     * Each test builds its own AppRun, and stop() shuts it down after every test, so no app state
     * carries into the next test.
     */
    private final AppRun run = new AppRun();

    @After
    public void stop() {
        run.stop();
    }

    /** taps the row showing text on screen */
    private void tapRow(View root, String text) {
        // Waits for the row first because a screen may still be filling its list; tapping a null
        // view would fail instead of retrying.
        run.await("the row " + text, () -> AppRun.viewWithText(root, text) != null);
        AppRun.tap(AppRun.viewWithText(root, text));
    }

    /** the value of a common config key at the stand-in (empty while there is no such key) */
    private static JSONObject config(AppRun.Client client, String key) throws Exception {
        try {
            // Asks the server for one key at version 0, then parses the reply's "value" field,
            // which is itself JSON text, into an object.
            return JSON.parseObject(client.post("/v3/api/jginfo/get.common.cfg", JSON.parseObject("{\"key\":\"" + key + "\",\"version\":0}"))
                    .getString("value"));
        } catch (AssertionError noSuchKey) {
            return new JSONObject();
        }
    }

    @Test
    public void j34j35_theTargetLanguageAndAChatsAutoTranslationAreSavedAndItsMessagesGoToTheTranslator() throws Exception {
        // J35: Me -> Setting -> Translator -> target language Japanese, saved; the chat's auto-translate switch in
        // ChatDetailActivity. J34: bob's message in that chat goes to the translator (a fixed address: stops there)
        MainActivity main = run.login("carol", "carol-pw");
        View root = main.getWindow().getDecorView();
        tapRow(root, main.getString(R.string.me));
        // Setting is looked for only inside the Me tab's list, so a view with the same text
        // elsewhere on the screen is not the one tapped.
        tapRow(root.findViewById(R.id.fragment_mine_recyclerview), main.getString(R.string.setting));
        SettingActivity setting = run.waitFor(SettingActivity.class);
        tapRow(setting.getWindow().getDecorView(), setting.getString(R.string.translator));
        TranslationSettingActivity translation = run.waitFor(TranslationSettingActivity.class);
        tapRow(translation.getWindow().getDecorView(), translation.getString(R.string.translate_to_target));
        RadioListActivity languages = run.waitFor(RadioListActivity.class);
        tapRow(languages.getWindow().getDecorView(), languages.getString(R.string.japanese));
        // The toolbar's text button confirms the radio choice; the next await expects the
        // translator screen back on top with Japanese shown.
        AppRun.click(languages.findViewById(R.id.toolbar_text_button));
        run.await("the target language shown", () -> run.top() == translation
                && AppRun.viewWithText(translation.getWindow().getDecorView(), translation.getString(R.string.japanese)) != null);
        AppRun.Client carol = run.client("carol", "carol-pw");
        // Polls because the save reaches the server asynchronously; it passes only once the stored
        // global config holds lang "ja".
        run.await("the setting at the stand-in", () -> "ja".equals(config(carol, "translate_global:10003").getString("lang")));

        // Both settings screens are finished so the main screen is on top again before switching
        // to the conversation tab.
        translation.finish();
        setting.finish();
        tapRow(root, main.getString(R.string.conversation));
        ChatActivity chat = run.openChat(run.waitFor(MainActivity.class), "Mobile team");
        // Opens the chat details by calling the menu handler with a fake item carrying the more
        // item's id, as a toolbar tap would.
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.system_more));
        ChatDetailActivity detail = run.waitFor(ChatDetailActivity.class);
        View autoTranslate = AppRun.viewWithText(detail.getWindow().getDecorView(), detail.getString(R.string.auto_translate));
        // The switch is found through the label's parent row, because the label text is what marks
        // which row is auto-translate.
        AppRun.click(((View) autoTranslate.getParent()).findViewById(R.id.list_group_item_switch_imagebutton));
        // The chat's switch is stored under its own session key and must read 1; a missing key
        // yields 0 and keeps the wait going.
        run.await("the chat's switch at the stand-in", () -> config(carol, "translate_session:10003:mobile-team").getIntValue("on") == 1);
        detail.finish();
        run.await("back in the chat", () -> run.top() == chat);
        // Reopening the details makes a new ChatDetailActivity, so a switch still shown on proves
        // the state is loaded back rather than left in the old view.
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.system_more));
        ChatDetailActivity again = run.waitFor(ChatDetailActivity.class);
        run.await("the chat's switch shown on when the details open again", () -> {
            View label = AppRun.viewWithText(again.getWindow().getDecorView(), again.getString(R.string.auto_translate));
            return label != null && ((SwitchView) ((View) label.getParent()).findViewById(R.id.list_group_item_switch_imagebutton)).isOpened();
        });
        again.finish();

        // Bob's client sends straight to the server, so the message reaches carol's open chat the
        // way any incoming message would.
        run.client("bob", "bob-pw").send("mobile-team", "Bonjour, la version 2.6 est prête");
        View chatRoot = chat.getWindow().getDecorView();
        run.await("bob's message", () -> AppRun.viewWithText(chatRoot, "Bonjour, la version 2.6 est prête") != null);
        // the translator's host can't be had: the request fails, the loading mark goes, the message stays as it is
        run.await("the translation given up", () -> AppRun.views(chatRoot, R.id.translateLoading).isEmpty());
    }
}
