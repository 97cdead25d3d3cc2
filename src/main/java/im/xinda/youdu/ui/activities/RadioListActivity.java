/*
 * Shows a single-choice list of strings passed in by the launching intent, and acts on the pick
 * according to the mode number in the "type" extra. In some modes it just returns the chosen
 * index, in others it saves a profile or translation setting, and in the session modes it also
 * manages a member list shown under the choices. For announcement and admin modes, user ids are
 * loaded on the global executor, turned into UIPeopleInfo rows and bound to a RecyclerView through
 * setListWithGid. The rows shown are then what getCurrentModifiers reads, and onActivityResult
 * merges ids picked in a selector screen and pushes them to the session or collection model.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.UIPeopleInfo;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.sdk.model.YDTranslateModel;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.adapter.ChatMemberAdapter;
import im.xinda.youdu.ui.adapter.RadioListAdapter;
import im.xinda.youdu.ui.decorations.ListGroupDecoration;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.widget.ColorGradButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class RadioListActivity extends BaseActivity implements ChatMemberAdapter.MemberLayoutListener {
    private final Context context = this;
    /**
     * Index preselected in the choice list, read from the "position" extra with 0 as default.
     */
    private int selectPosition;
    private RadioListAdapter adapter;
    private ListView listView;
    private ArrayList<String> list;
    private String title;
    private String sessionId;
    /**
     * Holds an ordinal of RADIO_TYPE, so every mode check below compares against ordinal() values.
     */
    private int type;

    private ChatMemberAdapter chatMemberAdapter;
    private RecyclerView         memberList;
    /**
     * Filled by findSessionInfo in the announcement and admin load paths, then read for isAdmin
     * filtering and for the admin add and remove results; it is not set in the other modes.
     */
    private SessionInfo sessionInfo;

    @Override
    public boolean handleIntent(Intent intent) {
        selectPosition = intent.getIntExtra("position",0);
        list = (ArrayList<String>) intent.getSerializableExtra("list");
        sessionId = intent.getStringExtra("sessionId");
        title = intent.getStringExtra("title");
        // A missing "type" extra falls back to TYPE_DEFAULT.
        type = intent.getIntExtra("type",RADIO_TYPE.TYPE_DEFAULT.ordinal());
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_radio_list;
    }


    @Override
    public void initSetting(Setting setting) {
        // The same title string is later compared in onSave and placed in the gender failure
        // message.
        setting.title = title;
        setting.navigationIcon = BaseActivity.NavigationIcon.BACK;
    }

    @Override
    public void initSecondaryIfOvermuch() {

    }

    @Override
    public void findViewsId() {
        listView = findViewById(R.id.listView);
        memberList = (RecyclerView)findViewById(R.id.memberList);
    }

    @Override
    public void loadDataAndBindListeners() {
        adapter = new RadioListAdapter(this,list,selectPosition);
        // In default mode a tap returns the result at once through onSave.
        if(type == RADIO_TYPE.TYPE_DEFAULT.ordinal()){
            adapter.setOnItemClickListener(tag -> onSave());
        } else if(type == RADIO_TYPE.TYPE_ANNOUNCEMENT.ordinal()) {
            // Announcement mode loads the current modifiers and lets each tap show or hide the
            // member list.
            fetchSessionModifier(sessionId);
            adapter.setOnItemClickListener(tag -> {
                    onItemSelected(tag);
            });
            // Applies the visibility for the preselected choice, e.g. position 0 becomes tag "0"
            // and hides the list.
            onItemSelected(selectPosition+"");
        } else if (type == RADIO_TYPE.TYPE_ADMINS.ordinal()) {
            // Admin mode only loads the admin rows; no click listener is set, so taps do not
            // change the member list.
            fetchSessionAdminList(sessionId);
        }
        listView.setAdapter(adapter);
    }

    private void fetchSessionAdminList(String sessionId) {
        // Session lookup and user-info resolution run on the global executor, while the adapter is
        // built on the main executor because Android views may only be touched on the UI thread.
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                sessionInfo = YDApiClient.INSTANCE.getModelManager().getSessionModel().findSessionInfo(sessionId);
                // The admin set is copied into a list because getUiPeopleInfos takes a List.
                List<UIPeopleInfo> uiPeopleInfos = getUiPeopleInfos(new ArrayList<>(sessionInfo.getAdmins()));
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        setListWithGid(uiPeopleInfos);
                    }
                });
            }
        });

    }

    private void onItemSelected(String tag) {
        // Tag "0", the first choice, hides the member list; any other tag shows it.
        if("0".equals(tag)) {
            memberList.setVisibility(View.GONE);
        } else {
            memberList.setVisibility(View.VISIBLE);
        }
    }

    private void fetchSessionModifier(String sessionId) {
        YDApiClient.INSTANCE.getModelManager().getCollectionModel().getAnnounceModifier(sessionId, new TaskCallback<List<Long>>() {
            @Override
            public void onFinished(List<Long> gids) {
                setListWithGid(getUiPeopleInfos(gids, sessionId));
            }
        });
    }
    /**
     * Refreshes sessionInfo first so the isAdmin filter below uses the current session state.
     */
    private List<UIPeopleInfo> getUiPeopleInfos(List<Long> gids,String sessionId) {
        sessionInfo = YDApiClient.INSTANCE.getModelManager().getSessionModel().findSessionInfo(sessionId);
        return getUiPeopleInfos(gids);
    }
    /**
     * Resolves ids to user rows; a null id list yields an empty list.
     */
    private List<UIPeopleInfo> getUiPeopleInfos(List<Long> gids) {
        List<UIPeopleInfo> list = new ArrayList<UIPeopleInfo>();
        if (gids != null) {
            for (UserInfo userInfo : YDApiClient.INSTANCE.getModelManager().getOrgModel().findUserInfo(gids)) {
                // admins are listed separately unless this is the admin list itself
                if(type != RADIO_TYPE.TYPE_ADMINS.ordinal() && sessionInfo.isAdmin(userInfo.getGid())) {
                    continue;
                }

                list.add(UIModel.toUIPeopleInfo(userInfo));
            }
        }
        return list;
    }
    private void setMemberAdapter(List<UIPeopleInfo> groupMemberInfoList) {
        // Each refresh builds a new adapter rather than updating the old one.
        chatMemberAdapter = new ChatMemberAdapter(this, groupMemberInfoList);
        memberList.setLayoutManager(new LinearLayoutManager(context));
        memberList.setHasFixedSize(true);
        // Without this guard every refresh would add another group decoration to the RecyclerView.
        if (memberList.getItemDecorationCount() == 0)
            memberList.addItemDecoration(new ListGroupDecoration());
        chatMemberAdapter.setListener(this);
        chatMemberAdapter.setHideExpand(true);
        chatMemberAdapter.setHasIndent(true);
        memberList.setAdapter(chatMemberAdapter);
    }

    public void toggleMember() {

    }

    @Override
    public boolean canShowMemberLayout() {
        return true;
    }

    @Override
    public String getParticipantTitle() {
        return null;
    }

    @Override
    public boolean removable() {
        // Removing is offered only while at least one member row is shown.
        return getCurrentModifiers().size()>0;
    }




    @Override
    public void onAddMember() {
        String title = LanguageUtil.getString(R.string.add_member);
        if(type == RADIO_TYPE.TYPE_ADMINS.ordinal())
            title = LanguageUtil.getString(R.string.add_admins);
        // Request code 8193 marks an announcement-modifier add and 8195 an admin add; the
        // currently shown ids go along with the request.
        ActivityDispatcher.gotoModifierSelector(context,sessionId,title,LanguageUtil.getString(R.string.add),true,type==RADIO_TYPE.TYPE_ANNOUNCEMENT.ordinal()?8193:8195,getCurrentModifiers());
    }

    @Override
    public void onRemoveMember() {
        String title = LanguageUtil.getString(R.string.remove_member);
        // 8194 marks a modifier removal and 8196 an admin removal, matching the cases in
        // onActivityResult.
        int requestCode = 8194;
        if(type == RADIO_TYPE.TYPE_ADMINS.ordinal()) {
            title = LanguageUtil.getString(R.string.remove_admins);
            requestCode = 8196;
        }
        ActivityDispatcher.gotoModifierSelector(context,sessionId,title,LanguageUtil.getString(R.string.remove),false,requestCode,null);
    }

    @Override
    public boolean addable() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and request codes not listed below are ignored.
        if(resultCode == RESULT_OK){
            switch (requestCode) {
                case 8193:
                    ArrayList<Long> add = (ArrayList<Long>)data.getSerializableExtra("select");
                    // Picked ids are joined with the ones already shown, and the list is redrawn
                    // before the model is told.
                    add.addAll(getCurrentModifiers());
                    setListWithGid(getUiPeopleInfos(add));
                    modifyAnnouncementModifier(add);
                    break;
                case 8194:
                    ArrayList<Long> remove = (ArrayList<Long>)data.getSerializableExtra("select");
                    ArrayList<Long> set = getCurrentModifiers();
                    // Walks backwards so removing by index does not shift entries not yet checked,
                    // e.g. [5,7,9] minus [7]: i=2 keeps 9, i=1 drops 7, i=0 keeps 5, giving [5,9];
                    // remove(int) takes an index here.
                    for (int i = set.size() - 1; i >= 0; i--) {
                        if(remove.contains(set.get(i))) {
                            set.remove(i);
                        }
                    }

                    setListWithGid(getUiPeopleInfos(set));
                    modifyAnnouncementModifier(set);
                    // With no modifiers left, the selection resets to the first choice and the
                    // member list is hidden.
                    if(set.size()==0) {
                        adapter.setSelectPosition(0);
                        onItemSelected("0");
                    }
                    break;
                case 8195:
                    ArrayList<Long> addLists = (ArrayList<Long>) data.getSerializableExtra("select");
                    // The local admin set is updated before the server call; on success the rows
                    // are rebuilt from that set, and on failure a dialog shows the returned
                    // message.
                    sessionInfo.getAdmins().addAll(addLists);
                    YDApiClient.INSTANCE.getModelManager().getSessionModel().addAdminList(sessionId, addLists, new TaskCallback<Pair<Boolean, String>>() {
                        @Override
                        public void onFinished(Pair<Boolean, String> res) {
                            if (!res.first) {
                                showAlterDialogForOperation(LanguageUtil.getString(R.string.add_admins), res.second);
                            } else {
                                setListWithGid(getUiPeopleInfos(new ArrayList<>(sessionInfo.getAdmins())));
                            }
                        }
                    });
                    break;
                case 8196:
                    ArrayList<Long> select = (ArrayList<Long>)data.getSerializableExtra("select");
                    sessionInfo.getAdmins().removeAll(select);

                    Set<Long> admins = sessionInfo.getAdmins();
                    for (int i = 0; i < select.size(); i++) {
                        admins.remove(select.get(i));
                    }
                    // Writes the reduced admin set back to the session as a JSON string.
                    sessionInfo.setAdminList(JSON.toJSONString(admins));

                    YDApiClient.INSTANCE.getModelManager().getSessionModel().delAdminList(sessionId, select, new TaskCallback<Pair<Boolean, String>>() {
                        @Override
                        public void onFinished(Pair<Boolean, String> res) {
                            if (!res.first) {
                                showAlterDialogForOperation(LanguageUtil.getString(R.string.remove_admins), res.second);
                            } else {
                                setListWithGid(getUiPeopleInfos(new ArrayList<>(sessionInfo.getAdmins())));
                            }
                        }
                    });

                    break;
            }
        }
    }

    private void setListWithGid(List<UIPeopleInfo> gids) {
        setMemberAdapter(gids);
    }

    /**
     * Reads the ids from the adapter rows in row order, and gives an empty list before any adapter
     * exists.
     */
    private ArrayList<Long> getCurrentModifiers() {
        ArrayList<Long> gids = new ArrayList<>();
        if(chatMemberAdapter!=null && chatMemberAdapter.getList()!=null){
            List<UIPeopleInfo> list = chatMemberAdapter.getList();
            for (int i = 0; i < list.size(); i++) {
                gids.add(list.get(i).getGid());
            }
        }
        return gids;
    }


    private void modifyAnnouncementModifier(ArrayList<Long> modifiers) {
        dismissLoadingDialog();
        YDApiClient.INSTANCE.getModelManager().getCollectionModel().setAnnouncementModifiers(sessionId, modifiers);
    }

    /**
     * Returns the selected index in the "position" extra, but finishes only when the title is the
     * login-mode string; otherwise the result is set and the screen stays open.
     */
    public void onSave() {
        Intent intent = new Intent();
        intent.putExtra("position", adapter.getSelectPosition());
        setResult(RESULT_OK, intent);
        if (title.equals(LanguageUtil.getString(R.string.login_mode_select))) {
            this.finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // List-driven modes keep the default menu; only gender, language and translation modes get
        // a Save button.
        if (type == RADIO_TYPE.TYPE_DEFAULT.ordinal() || type == RADIO_TYPE.TYPE_ANNOUNCEMENT.ordinal() || type == RADIO_TYPE.TYPE_ADMINS.ordinal())
            return super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_album, menu);
        MenuItem item = menu.findItem(R.id.album_send);
        ColorGradButton button = item.getActionView().findViewById(R.id.toolbar_text_button);
        button.setText(LanguageUtil.getString(R.string.save));
        button.setEnabled(true);
        button.setOnClickListener(view -> {
            // The gender and language paths close this dialog in their callbacks, while the
            // translation paths finish the activity.
            showLoadingDialog(LanguageUtil.getString(R.string.saving));
            if (type == RADIO_TYPE.TYPE_GENDER.ordinal()) {
                modifyGender();
            } else if (type == RADIO_TYPE.TYPE_LANGUAGE.ordinal()) {
                modifyLanguageType();
            } else if (type == RADIO_TYPE.TYPE_TRANSLATION_SETTING_SOURCE_LANGUAGE.ordinal()) {
                modifySourceLanguageCode();
            }   else if (type == RADIO_TYPE.TYPE_TRANSLATION_SETTING_TARGET_LANGUAGE.ordinal()) {
                modifyTargetLanguageCode();
            }
            else if (type == RADIO_TYPE.TYPE_TRANSLATOR_SETTING.ordinal()) {
                modifyTranslator();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    private void modifyTargetLanguageCode() {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {

                // Keeps the current source code and show-translation-only flag, and replaces only
                // the target code with the picked one.
                YDApiClient.INSTANCE.getModelManager().getSettingModel().setTranslationSetting(YDApiClient.INSTANCE.getModelManager().getSettingModel().getSourceLanguageCode(),getSelectedLanguageCode(),YDApiClient.INSTANCE.getModelManager().getSettingModel().showTranslationOnly(),true);

                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        });
    }

    private void modifyTranslator() {
        TaskManager.getGlobalExecutor().post(new Task() {
            // The translator list is fetched when the Task is built, on the UI thread at click
            // time, and not inside run.
            List<Pair<Integer, String>> translators = YDApiClient.INSTANCE.getModelManager().getSettingModel().getSupportTranslators();
            @Override
            protected void run() throws Exception {

                // The selected index picks a translator entry, and its first value is the code
                // that gets stored.
                YDApiClient.INSTANCE.getModelManager().getSettingModel().setTranslatorCode(translators.get(adapter.getSelectPosition()).first);

                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        });
    }

    private String getSelectedLanguageCode() {
        // Both source and target modes read column 0 of TARGET_LANGUAGES_AND_CODE by position, so
        // both choice lists must follow that table's order.
        return YDTranslateModel.TARGET_LANGUAGES_AND_CODE[adapter.getSelectPosition()][0];
    }

    private void modifySourceLanguageCode() {
        TaskManager.getGlobalExecutor().post(new Task() {

            @Override
            protected void run() throws Exception {

                // Mirror of the target path: the picked code becomes the source and the current
                // target is kept.
                YDApiClient.INSTANCE.getModelManager().getSettingModel().setTranslationSetting(getSelectedLanguageCode(), YDApiClient.INSTANCE.getModelManager().getSettingModel().getTargetLanguageCode(),YDApiClient.INSTANCE.getModelManager().getSettingModel().showTranslationOnly(),true);

                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        });
    }

    private void modifyGender() {
        JSONObject params = new JSONObject();
        params.put("gid", YDLoginModel.getGid());
        // The gender sent is the raw selected index, so the order of the choices defines the
        // stored value.
        params.put("gender", adapter.getSelectPosition());
        YDApiClient.INSTANCE.getModelManager().getOrgModel().updateUserInfo(params, result -> {
            dismissLoadingDialog();
            // 0 means success; 1045, 1044 and 404 each map to their own message, and any other
            // code goes into a generic message along with the title.
            if (result == 0) {
                setResult(RESULT_OK);
                finish();
            } else if(result == 1045) {
                showAlterDialog(LanguageUtil.getString(R.string.banned_on_profile_modification));
            } else if(result == 1044) {
                showAlterDialog(LanguageUtil.getString(R.string.fs_not_support_due_to_rtx_running, LanguageUtil.getString(R.string.modify_profile)));
            } else if (result == 404) {
                showAlterDialog(LanguageUtil.getString(R.string.server_too_old_please_contact_admin_to_upgrade));
            } else {
                showAlterDialog(LanguageUtil.getString(R.string.fs2_failed_to_modify_try_again, title, result + ""));
            }
        });
    }

    private void modifyLanguageType() {
        // Japanese is kept when the index matches none of the three branches below.
        Locale locale = Locale.JAPANESE;
        int index = adapter.getSelectPosition();

        // The index is compared with LanguageLocale ordinals, so the choice list must follow that
        // enum's order.
        if (index == LanguageUtil.LanguageLocale.CHINESE_TRADITIONAL.ordinal())
            locale = LanguageUtil.HK;
        else if (index == LanguageUtil.LanguageLocale.ENGLISH.ordinal())
            locale = Locale.US;
        else if (index == LanguageUtil.LanguageLocale.JAPANESE.ordinal())
            locale = Locale.JAPANESE;

        YDApiClient.INSTANCE.getModelManager().getSettingModel().setLocale(locale, success -> {
            dismissLoadingDialog();
            if (success) {
                finish();
                Intent intent = new Intent(context, MainActivity.class);
                // Starts MainActivity in a fresh task with the old task cleared, so the screens
                // are rebuilt under the new locale.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

            } else {
                showAlterDialog(LanguageUtil.getString(R.string.failed_to_modify_try_again_later));
            }
        });
    }

    /**
     * Ordinals of these constants travel in the "type" extra, so reordering them changes which
     * mode an intent selects.
     */
    public enum RADIO_TYPE {
        TYPE_DEFAULT,
        TYPE_GENDER,
        TYPE_ADMINS,
        TYPE_LANGUAGE,
        TYPE_ANNOUNCEMENT,
        TYPE_TRANSLATION_SETTING_SOURCE_LANGUAGE,
        TYPE_TRANSLATION_SETTING_TARGET_LANGUAGE,
        TYPE_TRANSLATOR_SETTING
    }

}
