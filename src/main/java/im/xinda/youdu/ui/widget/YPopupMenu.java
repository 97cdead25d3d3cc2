/*
 * Shows a full-screen popup below an anchor view, listing departments through the given adapter in
 * a `YDRecyclerView` with one-pixel dividers. The list gets the text watermark on a white
 * background only when the setting model has watermarking on. The caller's dismiss listener is
 * attached directly to the popup.
 */
package im.xinda.youdu.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.sdk.utils.UiUtils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.adapter.DepartmentListAdapter;

public class YPopupMenu {
    public YDRecyclerView recyclerView;

    Context mContext;
    private final PopupWindow popupWindow;
    int width;

    public YPopupMenu(Activity parent, final DepartmentListAdapter adapter, final PopupWindow.OnDismissListener onDismiss) {
        width = parent.getWindowManager().getDefaultDisplay().getWidth();
        mContext = parent;
        LayoutInflater mLi = LayoutInflater.from(parent);
        View contentView = mLi.inflate(R.layout.poplist_dept, null);
        recyclerView = (YDRecyclerView) contentView.findViewById(R.id.other_equal_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(parent));


        // When watermarking is off, null is passed, so no text watermark is drawn. The white
        // background is still painted behind the rows.
        recyclerView.setWaterMarkText(YDApiClient.INSTANCE.getModelManager().getSettingModel().isOpenWaterMark() ? UiUtils.INSTANCE.getWaterMarkText() : null, Color.WHITE);

        // The divider drawable comes from a color resource. Its height is forced to one pixel.
        DividerItemDecoration dv = new DividerItemDecoration(parent, 1, RUtilsKt.getDrawable(R.color.spilt_line));
        dv.setHeight(1);
        recyclerView.addItemDecoration(dv);
        recyclerView.setAdapter(adapter);

        contentView.measure(0, 0);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOnDismissListener(onDismiss);
    }

    /**
     * 显示popupWindow
     */
    public void show(View anchor) {
        // `showAsDropDown` with no offsets places the popup directly below the anchor.
        popupWindow.showAsDropDown(anchor);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }
}
