/*
 * Invite screen with three pages in a ViewPager2: share link, invite by email and organization
 * code, with tab labels set through TabLayoutMediator. On load, and again on reset,
 * OtherModel.getShareLink returns JSON. initLink stores the invitation info, team code, link and
 * expiry in fields and rebinds every page, so the adapter, the click handler and the QR sheet all
 * read this shared state. The activity is itself the click listener for the icons on the link
 * page. The QR code is drawn on the global executor and shown in a bottom sheet on the main
 * executor.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alibaba.fastjson.JSONObject;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.qmuiteam.qmui.skin.QMUISkinManager;
import com.qmuiteam.qmui.util.QMUIDrawableHelper;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.InvitationInfo;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.loader.ImageLoader;
import im.xinda.youdu.sdk.model.AttachmentModel;
import im.xinda.youdu.sdk.model.OtherModel;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.SpannableStringParser;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.TimeUtils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.utils.AndroidShare;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.ui.widget.FixVerificationCodeInput;
import im.xinda.youdu.ui.widget.HeadPortraitView;

import java.util.Arrays;
import java.util.List;

public class InviteFellowsActivity extends BaseActivity implements View.OnClickListener {

    private TabLayout tabLayout;

    private ViewPager2 viewPager;

    private PagerAdapter adapter;

    /**
     * Starts empty so that getLink returns "" and the pages bind blank text until the share link
     * arrives.
     */
    private String linkUrl = "";

    private String teamCode;

    /**
     * Expiry in milliseconds, converted in initLink; it stays 0 until the first response.
     */
    private long expireTime;

    private AndroidShare share;

    private InvitationInfo invitationInfo;

    private ShareLinkContent content;

    /**
     * Indexed by pager position, which is also the view type; must stay the same length and order
     * as tabs.
     */
    private final int[] layouts = new int[]{R.layout.layout_invite_link, R.layout.layout_invite_email, R.layout.layout_organization_code};

    /**
     * Tab label for each page in layouts, matched by index.
     */
    private final int[] tabs = new int[]{R.string.sharing_link, R.string.invite_by_email, R.string.organization_code};


    @Override
    public int getContentViewId() {
        return R.layout.invite_fellows;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = LanguageUtil.getString(R.string.invite_fellows);
        setting.navigationIcon = NavigationIcon.BACK;
    }


    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public void initSecondaryIfOvermuch() {

    }

    @Override
    public void findViewsId() {
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager2) findViewById(R.id.view_pager);
    }


    @Override
    public void loadDataAndBindListeners() {
        share = new AndroidShare(this);
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // The adapter is attached before any link exists, so the pages first bind with empty
        // values and are rebound by initLink.
        adapter = new PagerAdapter();
        viewPager.setAdapter(adapter);

        TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setText(LanguageUtil.getString(tabs[position]));
            }
        });
        // Tabs get their labels only once the mediator is attached, which needs the pager's
        // adapter already set.
        mediator.attach();

        // The first load passes false and the reset button passes true; both responses go through
        // initLink.
        YDApiClient.INSTANCE.getModelManager().getOtherModel().getShareLink(new TaskCallback<JSONObject>() {
            @Override
            public void onFinished(JSONObject json) {
                initLink(json);
            }
        }, false);

    }

    /**
     * Rebuilds all link state from one response. The Facebook content has to be built after
     * linkUrl is assigned, because its quote comes from getLink, which reads linkUrl.
     */
    private void initLink(JSONObject json) {
        invitationInfo = new InvitationInfo(json);
        teamCode = invitationInfo.getTeamCode();
        linkUrl = json.getString("linkUrl");
        // The JSON value is converted from seconds to milliseconds, e.g. 86400 becomes 86400000,
        // which is the unit TimeUtils.getDataString is given.
        expireTime = json.getLongValue("expireTime") * 1000;
        content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(linkUrl))
                .setQuote(getLink())
                .build();
        // Rebinds all three pages so that the link, expiry, team code and share content show the
        // new values.
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns "" until a link has loaded. Otherwise it fills the invitation message with the
     * user's name, the team name, the link and the team code. invitationInfo is set in the same
     * initLink call as linkUrl, so it is not read before then.
     */
    private String getLink() {
        if (StringUtils.isEmptyOrNull(linkUrl)) {
            return "";
        }
        return LanguageUtil.getString(R.string.fs4_is_inviting_you_join_org_by_link, UIModel.getUserName(YDLoginModel.getGid()), invitationInfo.getTeamName(), linkUrl, teamCode);
    }

    /**
     * Handles the views that InviteViewHolder registers on the link page, dispatching by view id.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ivQr) {
            showQrCode();

        } else if (id == R.id.ivLine) {
            share.shareLine(getLink());

        } else if (id == R.id.ivMore) {
            share.shareMore(getLink());
        } else if (id == R.id.tvCopyTeamCode) {
            copyContent(teamCode);
        } else if (id == R.id.tvReset) {
            // Requests the share link again with true, and initLink then rebinds the pages with
            // whatever comes back.
            YDApiClient.INSTANCE.getModelManager().getOtherModel().getShareLink(new TaskCallback<JSONObject>() {
                @Override
                public void onFinished(JSONObject json) {
                    initLink(json);
                }
            }, true);
        }
    }

    /**
     * Puts the text on the clipboard and confirms with a hint; the email page's send path does not
     * use it.
     */
    private void copyContent(String content) {
        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setText(content);
        showHint(getString(R.string.copy_successfully), true);
    }

    /**
     * Does nothing until the first link response has set invitationInfo. The avatar bitmap is
     * fetched on the calling thread, and a 300 by 300 QR code of linkUrl, with the avatar as its
     * logo, is drawn off the main thread. The sheet view is then built on the main executor.
     */
    private void showQrCode() {
        if (invitationInfo == null) {
            return;
        }
        Bitmap headBitmap = ImageLoader.getInstance().getHead(String.valueOf(YDLoginModel.getGid()));
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                Bitmap qrCode = OtherModel.getQrcodeWithlogo(linkUrl, 300, 300, Color.BLACK, Color.WHITE, headBitmap);
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        // A fresh view is inflated on every call, so each sheet has its own views
                        // and listeners.
                        View view = getInviteQrcodeView();
                        LinearLayout llQrcode = view.findViewById(R.id.llQrcode);
                        HeadPortraitView headPortraitView = view.findViewById(R.id.userHead);
                        TextView tvInvitationTip = view.findViewById(R.id.tvInvitationTip);
                        TextView tvQRTeamCode = view.findViewById(R.id.tvQRTeamCode);
                        tvQRTeamCode.setText(LanguageUtil.getString(R.string.fs_team_code, invitationInfo.getTeamCode()));
                        ImageView ivQrcode = view.findViewById(R.id.ivQrcode);
                        ImageLoader.getInstance().loadHead(headPortraitView, YDLoginModel.getGid());
                        String tip = LanguageUtil.getString(R.string.fs_invite_to_felo, UIModel.getUserName(YDLoginModel.getGid()));
                        tvInvitationTip.setText(tip);
                        TextView tvExpire = view.findViewById(R.id.tvQRExpire);
                        // The pattern yyyy-M-d prints the month and day without zero padding.
                        String StrExpire = TimeUtils.getDataString(("yyyy-M-d"), expireTime);
                        tvExpire.setText(LanguageUtil.getString(R.string.fs_qrcode_expiration, StrExpire));
                        ivQrcode.setImageBitmap(qrCode);
                        // No cancel button is added; the sheet is dismissed by dragging, or by the
                        // save and share actions below.
                        QMUIBottomSheet.BottomListSheetBuilder builder = new QMUIBottomSheet.BottomListSheetBuilder(InviteFellowsActivity.this);
                        builder.setAddCancelBtn(false)
                                .setSkinManager(QMUISkinManager.defaultInstance(InviteFellowsActivity.this));
                        builder.setAllowDrag(true);
                        QMUIBottomSheet bottomSheet = builder.build();
                        bottomSheet.addContentView(view);
                        // Renders llQrcode to a bitmap in the background, writes it as
                        // invite_qrcode.jpg under INTERNAL_FILE_PATH and copies it to the album.
                        // Only then does it dismiss the sheet and show a hint on the main thread.
                        // Save and share use the same file name, so each one overwrites the last
                        // image.
                        view.findViewById(R.id.actionSave).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TaskManager.getGlobalExecutor().post(new Task() {
                                    @Override
                                    protected void run() throws Exception {
                                        Bitmap bitmap = QMUIDrawableHelper.createBitmapFromView(llQrcode);
                                        ImagePresenter.saveImage(bitmap, FileUtils.INTERNAL_FILE_PATH, "invite_qrcode.jpg");
                                        AttachmentModel.copyFileToYouduAlbum(FileUtils.combineFilePath(FileUtils.INTERNAL_FILE_PATH, "invite_qrcode.jpg"), false);
                                        TaskManager.getMainExecutor().post(new Task() {
                                            @Override
                                            protected void run() throws Exception {
                                                bottomSheet.dismiss();
                                                showHint(LanguageUtil.getString(R.string.save_successful), true);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                        // Renders and saves the same file as the save action, then gets a content
                        // Uri for it through ActivityDispatcher.getUriForFile so that another app
                        // can read it.
                        view.findViewById(R.id.actionShare).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TaskManager.getGlobalExecutor().post(new Task() {
                                    @Override
                                    protected void run() throws Exception {
                                        Bitmap bitmap = QMUIDrawableHelper.createBitmapFromView(llQrcode);
                                        ImagePresenter.saveImage(bitmap, FileUtils.INTERNAL_FILE_PATH, "invite_qrcode.jpg");
                                        Uri uri = ActivityDispatcher.getUriForFile(InviteFellowsActivity.this, FileUtils.combineFilePath(FileUtils.INTERNAL_FILE_PATH, "invite_qrcode.jpg"));
                                        TaskManager.getMainExecutor().post(new Task() {
                                            @Override
                                            protected void run() throws Exception {
                                                bottomSheet.dismiss();
                                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                // Lets the app the user picks from the chooser read
                                                // the Uri.
                                                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                                sendIntent.setType("image/png");
                                                startActivity(Intent.createChooser(sendIntent, "Share with"));
                                            }
                                        });
                                    }
                                });
                            }
                        });
                        bottomSheet.show();
                    }
                });
            }
        });
    }

    /**
     * Inflated without a parent because the view is added to the bottom sheet afterwards.
     */
    private View getInviteQrcodeView() {
        return getLayoutInflater().inflate(R.layout.show_invite_qrcode, null);
    }

    /**
     * Each view type equals a position, so every page inflates its own layout from layouts and
     * recycling never mixes them up.
     */
    private class PagerAdapter extends RecyclerView.Adapter<InviteViewHolder> {

        @NonNull
        @Override
        public InviteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // View.inflate with a null root drops the layout's root params. MATCH_PARENT is set
            // here because ViewPager2 requires every page to fill it.
            View view = View.inflate(parent.getContext(), layouts[viewType], null);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(layoutParams);
            return new InviteViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull InviteViewHolder holder, int position) {
            // Built for every position but used only by the link and email pages; before the link
            // loads, expireTime is 0.
            String StrExpire = TimeUtils.getDataString(("yyyy-M-d"), expireTime);
            String expire = LanguageUtil.getString(R.string.fs_link_expire, StrExpire);
            // The link page shows the full invitation message read-only, hides the team-code row
            // and gives the Facebook button the current content, which is null before the first
            // response.
            if (position == 0) {
                holder.etLink.setText(getLink());
                holder.etLink.setHint("");
                holder.actionBtn.setText(LanguageUtil.getString(R.string.copy_link));
                holder.llShare.setVisibility(View.VISIBLE);
                holder.etLink.setFocusable(false);
                holder.llTeamCode.setVisibility(View.GONE);
                holder.tvTeamCode.setText(LanguageUtil.getString(R.string.fs_team_code, teamCode));
                holder.tvExpire.setText(expire);
                holder.sbFacebook.setShareContent(content);
            } else if (position == 1) {
                holder.etMail.setHintTextColor(ContextCompat.getColor(InviteFellowsActivity.this, R.color.edit_hint));
                holder.etMail.setText("");
                holder.etMail.setHint(LanguageUtil.getString(R.string.invite_fellow_hint));
                holder.actionBtn.setText(LanguageUtil.getString(R.string.send));
                holder.llShare.setVisibility(View.GONE);
                holder.etMail.setFocusable(true);
                holder.tvExpire.setText(expire);
            } else if (position == 2) {
                holder.verificationCodeInput.setText(teamCode);
                holder.tvHint.setText(Html.fromHtml(LanguageUtil.getString(R.string.organization_code_hint)));
            }
            // Click handling is bound only when the inflated layout has actionBtn. What the button
            // does depends on the tab selected at tap time, not on this holder's position.
            if (holder.actionBtn != null) {
                holder.actionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int currentItem = tabLayout.getSelectedTabPosition();
                        if (currentItem == 0) {
                            copyContent(holder.etLink.getText().toString());
                        } else if (currentItem == 1) {
                            String[] emails = holder.etMail.getText().toString().split(",");
                            for (int i = 0; i < emails.length; i++) {
                                if (!SpannableStringParser.checkEmail(emails[i])) {
                                    showHint(LanguageUtil.getString(R.string.cannot_open_email_invalid), false);
                                    return;
                                }
                            }
                            // The list handed to sendInviteMsgByEmails is a fixed-size view over a
                            // copy of the split array.
                            List<String> mailList = Arrays.asList(emails.clone());
                            YDApiClient.INSTANCE.getModelManager().getOtherModel().sendInviteMsgByEmails(mailList, new TaskCallback<Boolean>() {
                                @Override
                                public void onFinished(Boolean result) {
                                    // Only a true result clears the field and confirms; any other
                                    // result leaves the input as typed and shows nothing.
                                    if (result) {
                                        holder.etMail.setText("");
                                        showHint(LanguageUtil.getString(R.string.success), true);
                                    }

                                }
                            });

                        } else if (currentItem == 2) {
                            copyContent(teamCode);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            // Page count follows layouts, so adding a page means adding a layout, a tab label and
            // a branch in onBindViewHolder.
            return layouts.length;
        }
    }

    /**
     * Every view id is looked up in every layout, so fields whose id is not in a page's layout
     * stay null. Only the fields of that page's own layout may be touched.
     */
    private class InviteViewHolder extends RecyclerView.ViewHolder {
        private EditText etLink;
        private EditText etMail;
        private ColorGradButton actionBtn;
        private TextView tvExpire;
        private ImageView ivQr;
        private ImageView ivLine;
        private ShareButton sbFacebook;
        private LinearLayout llShare;
        private TextView tvTeamCode;
        private TextView tvCopyTeamCode;
        private LinearLayout llTeamCode;
        private ImageView ivMore;
        private TextView tvHint;
        private FixVerificationCodeInput verificationCodeInput;

        public InviteViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);
            etLink = itemView.findViewById(R.id.etLink);
            etMail = itemView.findViewById(R.id.etEmail);
            actionBtn = itemView.findViewById(R.id.actionBtn);
            tvExpire = itemView.findViewById(R.id.tvExpire);
            ivQr = itemView.findViewById(R.id.ivQr);
            ivLine = itemView.findViewById(R.id.ivLine);
            sbFacebook = itemView.findViewById(R.id.ivFb);
            llShare = itemView.findViewById(R.id.llShare);
            tvTeamCode = itemView.findViewById(R.id.tvTeamCode);
            tvCopyTeamCode = itemView.findViewById(R.id.tvCopyTeamCode);
            llTeamCode = itemView.findViewById(R.id.llTeamCode);
            ivMore = itemView.findViewById(R.id.ivMore);
            tvHint = itemView.findViewById(R.id.tvHint);
            verificationCodeInput = itemView.findViewById(R.id.verificationCodeInput);
            // Only the link page wires its icons to the activity's onClick.
            if (viewType == 0) {
                // facebook-share 12.0.1 builds its dialog with the button's CallbackManager, which must be set
                sbFacebook.registerCallback(com.facebook.CallbackManager.Factory.create(), null);
                ivQr.setOnClickListener(InviteFellowsActivity.this);
                ivLine.setOnClickListener(InviteFellowsActivity.this);
                tvTeamCode.setOnClickListener(InviteFellowsActivity.this);
                ivMore.setOnClickListener(InviteFellowsActivity.this);
            }
        }
    }

}
