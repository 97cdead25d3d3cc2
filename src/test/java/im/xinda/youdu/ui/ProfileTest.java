package im.xinda.youdu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.alibaba.fastjson.JSON;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.ProfileActivity;
import im.xinda.youdu.ui.activities.SignatureModifyActivity;
import im.xinda.youdu.ui.activities.SingleModifyActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private final AppRun run = new AppRun();

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void j63_myNameAndSignatureEditedFromMyProfileReachTheOthers() throws Exception {
        // J63 edit profile: Me -> profile -> name (SingleModifyActivity), signature (SignatureModifyActivity)
        MainActivity main = run.login("alice", "alice-pw");
        View root = main.getWindow().getDecorView();
        AppRun.click(AppRun.viewWithText(root, "Me"));
        run.await("my card", () -> AppRun.viewWithText(root, "Alice Wang") != null);
        AppRun.click(AppRun.viewWithText(root, "Alice Wang"));
        ProfileActivity profile = run.waitFor(ProfileActivity.class);
        View profileRoot = profile.getWindow().getDecorView();
        AppRun.click(run.scrollTo(profileRoot, "Alice Wang"));
        SingleModifyActivity name = run.waitFor(SingleModifyActivity.class);
        AppRun.type(name.findViewById(R.id.single_modify_et), "Alice Wang-Li");
        name.onOptionsItemSelected(new RoboMenuItem(1));
        run.waitFor(ProfileActivity.class);
        run.await("the new name in my profile", () -> AppRun.viewWithText(profileRoot, "Alice Wang-Li") != null);
        AppRun.click(run.scrollTo(profileRoot, "Signature"));
        SignatureModifyActivity signature = run.waitFor(SignatureModifyActivity.class);
        AppRun.type(signature.findViewById(R.id.signature_modify_et), "Shipping 2.6 this week");
        signature.onOptionsItemSelected(new RoboMenuItem(1));
        run.waitFor(ProfileActivity.class);
        run.await("the signature in my profile", () -> AppRun.viewWithText(profileRoot, "Shipping 2.6 this week") != null);
        profile.finish();
        run.waitFor(MainActivity.class);
        run.await("the new name and signature on my card", () -> AppRun.viewWithText(root, "Alice Wang-Li") != null
                && AppRun.viewWithText(root, "Shipping 2.6 this week") != null);
        AppRun.Client bob = run.client("bob", "bob-pw");
        assertEquals("Alice Wang-Li", bob.post("/v3/api/jgorg/userinfo.list", JSON.parseObject("{\"gids\":[10001]}"))
                .getJSONObject("userInfoListAck").getJSONArray("user").getJSONObject(0).getString("chsName"));
        assertEquals("Shipping 2.6 this week", bob.post("/v3/api/jginfo/sign.list", JSON.parseObject("{\"gidList\":[{\"gid\":10001,\"version\":0}]}"))
                .getJSONArray("itemList").getJSONObject(0).getString("value"));
    }
}
