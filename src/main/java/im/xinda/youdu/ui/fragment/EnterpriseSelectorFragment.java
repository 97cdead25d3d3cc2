/*
 * Panel on the login screen for picking an enterprise account from a list. The list can be set
 * before or after the view exists. setList updates the adapter once the view is created; otherwise
 * onCreateView hands the stored list to a new adapter. show and close fade a container supplied by
 * the caller in and out over 150 ms, and close tells LoginActivity whether a list item was chosen.
 */
package im.xinda.youdu.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import im.xinda.youdu.jgapi.EntAccount;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.activities.LoginActivity;
import im.xinda.youdu.ui.adapter.EnterpriseSelectorAdapter;
import im.xinda.youdu.ui.utils.AnimationFactory;

import java.util.ArrayList;

/**
 * 选择企业面板
 */
public class EnterpriseSelectorFragment extends Fragment {

    /**企业列表，(数据源) */
    private ArrayList<EntAccount> list;
    /**适配器 */
    private EnterpriseSelectorAdapter adapter;
    /**ListView */
    private ListView listView;
    /**关闭按钮 */
    private ImageButton closeButton;

    /**给企业选择列表设置数据
     * @param list 企业数列表 */
    public void setList(ArrayList<EntAccount> list) {
        this.list = list;
        // listView is set only in onCreateView, so until then the list is just kept for the
        // adapter created there.
        if (listView != null) {
            adapter.setList(list);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The value isShow() reports; set by show and cleared by close.
     */
    private boolean isShow;
    /**
     * Container passed to show, cleared on close.
     */
    private View	parent;

    /**面板是否弹出 */
    public boolean isShow() {
        return isShow;
    }

    public void show(View parent) {
        this.parent = parent;
        this.parent.setVisibility(View.VISIBLE);
        this.isShow = true;
        AnimationFactory.setAlphaIn(this.parent, 150);
    }

    /**关闭面板 */
    public void close() {
        close(false);
    }

    /**
     * 关闭面板
     * @param isClick 是否点击
     */
    public void close(boolean isClick) {
        // The flag is cleared even if no container was shown. Forgetting the container means a
        // second close does not animate it again.
        this.isShow = false;
        if (this.parent != null) {
            AnimationFactory.setAlphaOut(this.parent, 150);
            this.parent = null;
        }
        // isClick is true when an item was chosen and false for the close button.
        if (getActivity() instanceof LoginActivity) {
            ((LoginActivity)getActivity()).closeEnterpriseFragment(isClick);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_enterprise_selector, null);
        // Consumes every touch so taps do not reach the views beneath the panel.
        view.setOnTouchListener((v, event) -> true);
        listView = (ListView)view.findViewById(R.id.fragment_enterprise_listview);
        closeButton = (ImageButton)view.findViewById(R.id.fragment_enterprise_close_button);
        closeButton.setOnClickListener(v -> close());
        adapter = new EnterpriseSelectorAdapter(getActivity(), list);
        adapter.setOnItemClickListener(i -> {
            // The clicked index selects from the same list the adapter was given, and the panel
            // then closes as a click.
            if (getActivity() instanceof LoginActivity) {
                ((LoginActivity)getActivity()).setEnterprise(list.get(Integer.valueOf(i)));
            }
            close(true);
        });
        listView.setAdapter(adapter);
        return view;
    }

}
