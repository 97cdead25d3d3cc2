package im.xinda.youdu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.alibaba.fastjson.JSON;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.ui.activities.AvatarEditActivity;
import im.xinda.youdu.ui.activities.AvatarPreviewActivity;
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

    @Test
    public void j64_anAvatarPickedFromTheAlbumIsCroppedUploadedAndShownToOthers() throws Exception {
        // J64 avatar: Me -> profile -> head -> album -> crop (AvatarEditActivity) -> preview -> upload
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED); // the phone's storage, where the app keeps its files
        MainActivity main = run.login("carol", "carol-pw");
        View root = main.getWindow().getDecorView();
        AppRun.click(AppRun.viewWithText(root, "Me"));
        run.await("my card", () -> AppRun.viewWithText(root, "Carol Chen") != null);
        AppRun.click(AppRun.viewWithText(root, "Carol Chen"));
        ProfileActivity profile = run.waitFor(ProfileActivity.class);
        run.await("my head, the default one", () -> headWidth(profile.getWindow().getDecorView(), R.id.list_group_item_headview) > 0);
        int defaultHead = headWidth(profile.getWindow().getDecorView(), R.id.list_group_item_headview);
        AppRun.click(run.scrollTo(profile.getWindow().getDecorView(), "Head"));
        run.await("the avatar choices", () -> AppRun.dialog() != null && AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Select from album") != null);
        AppRun.clickListItem(AppRun.viewWithText(AppRun.dialog().getWindow().getDecorView(), "Select from album"));
        run.run(300);
        java.io.File photo = new java.io.File(profile.getCacheDir(), "carol.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        run.answer(run.outside.get(run.outside.size() - 1), android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(photo)));
        AvatarEditActivity crop = run.waitFor(AvatarEditActivity.class);
        run.await("the photo in the crop window", () -> ((android.widget.ImageView) crop.findViewById(R.id.ivPicture)).getDrawable() != null);
        AppRun.click(crop.findViewById(R.id.cropImage));
        AvatarPreviewActivity preview = run.waitFor(AvatarPreviewActivity.class);
        AppRun.click(preview.findViewById(R.id.confirm));
        run.waitFor(ProfileActivity.class);
        AppRun.Client bob = run.client("bob", "bob-pw");    // what another user's app asks for the heads it shows
        String fileId = bob.post("/v3/api/jgfile/avatar.fileid.list", JSON.parseObject("{\"gids\":[10003]}"))
                .getJSONArray("list").getJSONObject(0).getString("fileId");
        assertNotNull(fileId);
        run.await("the new head in my profile and on my card", () -> headWidth(profile.getWindow().getDecorView(), R.id.list_group_item_headview) != defaultHead
                && headWidth(root, R.id.profile_head_view) != defaultHead);
    }

    /** the width of the picture the head view with id under root shows, -1 without one */
    private static int headWidth(View root, int id) {
        for (View view : AppRun.views(root, id)) {
            android.graphics.drawable.Drawable head = ((android.widget.ImageView) view).getDrawable();
            if (head instanceof android.graphics.drawable.BitmapDrawable && ((android.graphics.drawable.BitmapDrawable) head).getBitmap() != null) {
                return ((android.graphics.drawable.BitmapDrawable) head).getBitmap().getWidth();
            }
        }
        return -1;
    }
}
