package im.xinda.youdu.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.ui.activities.ShareActivity;
import im.xinda.youdu.ui.adapter.ShareAdapter;

/**
 * ShareActivity 的会话列表：最近的会话，点击一项确认转发/分享到该会话
 */
public class ShareFragment extends Fragment {

    private ShareAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new ShareAdapter(inflater.getContext(), this);
        recyclerView.setAdapter(adapter);
        YDApiClient.INSTANCE.getModelManager().getSessionModel().findNewestSessionsForShare(list -> {
            // A null result counts as no sessions. The copy keeps the adapter's data apart from
            // the list the callback was given.
            ArrayList<SessionInfo> sessions = list == null ? new ArrayList<>() : new ArrayList<>(list);
            ArrayList<String> titles = new ArrayList<>();
            // Titles line up with sessions index by index, which the adapter relies on.
            for (SessionInfo info : sessions) {
                titles.add(UIModel.getTitleName(info));
            }
            // post runs the adapter update on the view's thread, whatever thread delivers the
            // result.
            recyclerView.post(() -> {
                adapter.init(sessions, titles);
                adapter.notifyDataSetChanged();
            });
        });
        return recyclerView;
    }

    /**
     * requireActivity throws once detached, and the cast assumes the host is a ShareActivity.
     */
    public void showDialog(String sessionId, String title) {
        ((ShareActivity) requireActivity()).confirmShare(sessionId, title);
    }
}
