/*
 * Lists the messages one user sent in one session. The user and session come from the launching
 * intent, and the title is that user's display name. The list starts with a null data set until
 * the search model's callback delivers results. Each returned message index is wrapped with the
 * same UserInfo into a search item, and all items are handed to the adapter in one batch.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.xinda.youdu.sdk.datastructure.searchresult.SearchUserMessageItem;
import im.xinda.youdu.sdk.datastructure.tables.MessageIndexInfo;
import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.adapter.SearchAdapter;
import im.xinda.youdu.ui.decorations.ListGroupDecoration;

import java.util.ArrayList;
import java.util.List;

public class UserMessageActivity extends BaseActivity {
    private String sessionId;
    private UserInfo userInfo;
    private SearchAdapter adapter;
    private RecyclerView rvMessages;

    public boolean handleIntent(Intent intent){
        // A missing gid extra falls back to 0 before the organisation lookup.
        long gid = intent.getLongExtra("gid", 0);
        userInfo = YDApiClient.INSTANCE.getModelManager().getOrgModel().findUserInfo(gid);
        sessionId = intent.getStringExtra("sessionId");
        return false;
    }

    @Override
    public int getContentViewId(){
        return R.layout.user_messages;
    }

    public void initSetting(Setting s){
        s.navigationIcon = NavigationIcon.BACK;
        // Relies on handleIntent having already set userInfo.
        s.title = UIModel.getOrgDisplayName(userInfo);
    }

    public void initSecondaryIfOvermuch(){}

    public void findViewsId(){
        rvMessages = findViewById(R.id.rvMsgs);
        rvMessages.setLayoutManager(new LinearLayoutManager(this));
        ListGroupDecoration decoration = new ListGroupDecoration(Utils.dip2px(this, 15),false);
        rvMessages.addItemDecoration(decoration);
        rvMessages.setHasFixedSize(true);

        // Created with a null list; loadDataAndBindListeners supplies the data once the search
        // finishes.
        adapter = new SearchAdapter(this, null);
        rvMessages.setAdapter(adapter);
    }

    public void loadDataAndBindListeners(){
        // Offset 0 with a limit of Integer.MAX_VALUE asks for every matching message in a single
        // call.
        YDApiClient.INSTANCE.getModelManager().getSearchModel().searchMessagesByUser(
                sessionId, userInfo.getGid(), 0, Integer.MAX_VALUE, new TaskCallback<List<MessageIndexInfo>>() {
            @Override
            public void onFinished(List<MessageIndexInfo> result) {
                List resultList = new ArrayList<>();
                for(MessageIndexInfo messageIndexInfo : result){
                    // Every item carries the same UserInfo, so each row shows the same sender.
                    SearchUserMessageItem item = new SearchUserMessageItem();
                    item.setMessageIndexInfo(messageIndexInfo);
                    item.setUserInfo(userInfo);
                    resultList.add(item);
                }
                // Replaces the adapter's list in one step and redraws all rows.
                adapter.setList(resultList);
                adapter.notifyDataSetChanged();
            }
        });
    }
}
