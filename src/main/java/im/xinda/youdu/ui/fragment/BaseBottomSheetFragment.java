/*
 * Base for bottom sheets that open fully expanded at a fixed height. onCreateDialog inflates the
 * subclass layout once and calls initView. When the dialog is rebuilt it reuses that view, runs
 * resetView each time, and then configures the sheet behavior. onStart expands the sheet, and a
 * state callback answers any drag with the collapsed state. Subclasses supply the layout, the view
 * setup and the height, where a height of 0 means 90% of the screen.
 */
package im.xinda.youdu.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;

public abstract class BaseBottomSheetFragment extends BottomSheetDialogFragment {

    protected Context mContext;
    protected View rootView;
    protected BottomSheetBehavior mBehavior;
    protected BottomSheetDialog dialog;

    public abstract int getLayoutResId();

    public abstract void initView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppBottomSheet);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for inflating the layout in onCreateDialog.
        this.mContext = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        // mBehavior is set in onCreateDialog, which runs before onStart.
        mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((ViewGroup)rootView.getParent()).removeView(rootView);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        // The inflated view survives dialog recreation, so initView runs only on the first
        // inflation.
        if (rootView == null) {
            rootView = View.inflate(mContext, getLayoutResId(), null);
            initView();
        }
        resetView();
        dialog.setContentView(rootView);

        // The behavior belongs to the sheet container, which exists only after setContentView has
        // placed rootView inside it.
        mBehavior = BottomSheetBehavior.from((View) rootView.getParent());
        mBehavior.setSkipCollapsed(true);
        mBehavior.setHideable(false);
        mBehavior.setBottomSheetCallback(mBottomSheetBehaviorCallback);

        if (null != dialog) {
            View bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
            // For example, a 2000 px tall device with a height of 0 gets an 1800 px sheet.
            int fragmentHeight = getFragmentHeight() == 0 ? Utils.getDeviceHeight(getContext()) * 9 / 10 : getFragmentHeight();
            bottomSheet.getLayoutParams().height = fragmentHeight;
        }

        // Posted so the height is read after layout, which makes the peek height the full content
        // height.
        rootView.post(() -> mBehavior.setPeekHeight(rootView.getHeight()));

        return dialog;
    }

    public void resetView(){}

    public abstract int getFragmentHeight();

    private final BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onSlide(@NonNull final View bottomSheet, final float slideOffset) {

        }

        @Override
        public void onStateChanged(@NonNull final View bottomSheet, final int newState) {
            // A drag is switched to the collapsed state, whose peek height equals the content
            // height, so the sheet keeps its full height.
            if (newState == BottomSheetBehavior.STATE_DRAGGING)
                mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    };
}
