/*
 * A dialog listing strings as tappable rows, reporting the tapped text to one listener.
 * inflateContent builds the list and also routes button and cancel events into the same listener,
 * so one callback receives item text, button names or a marker string. The adapter picks each
 * row's background from the row's position and whether the dialog has a title or buttons.
 */
package im.xinda.youdu.ui.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import im.xinda.youdu.ui.R;

import java.util.List;

public class ListDialog extends MaterialDialog {

    private final List<String> texts;
    private OnItemClickListener onItemClickListener;
    private View view;

    public ListDialog(Context context, List<String> texts) {
        super(context);
        this.context = context;
        this.texts = texts;
    }

    @Override
    public ListDialog setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    protected View inflateContent() {
        // Runs inside the base onCreate, after the title view has been found, so textView below is
        // not null.
        view = LayoutInflater.from(context).inflate(R.layout.dialog_list_listview, null);
        ListView listView = (ListView) view.findViewById(R.id.dialog_listview);
        listView.setAdapter(new ListDialogAdapter());
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Dismissed before the callback, so the listener can open another dialog without
            // overlap.
            dismiss();
            if (onItemClickListener != null){
                onItemClickListener.onItemClick(texts.get(position));
            }
        });
        // Replaces any button callback set earlier, since it is installed at inflation.
        setDialogButtonClick(name -> {
            if (onItemClickListener == null) {
                return;
            }
            if ("".equals(name)){
                // The empty name comes from the base cancel listener, e.g. a touch outside, and is
                // reported as this marker.
                onItemClickListener.onItemClick("/out_side");
            }else {
                onItemClickListener.onItemClick(name);
            }
        });
        // textView is the inherited title view, which is centred and greyed here.
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(ContextCompat.getColor(context, R.color.text_gary));
        return view;
    }

    public ListDialog setOnItemClickListener(OnItemClickListener onItemOnclickListener){
        this.onItemClickListener = onItemOnclickListener;
        return this;
    }

    @Override
    public void show() {
        super.show();
    }

    public interface OnItemClickListener {
        void onItemClick(String clickString);
    }

    class ListDialogAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return texts == null ? 0 : texts.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range or null-list lookups return null instead of throwing.
            return texts == null || position >= texts.size() || position < 0 ? null : texts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so callers must use the position.
            return 0;
        }

        @Override
        public View getView(int position, View converView, ViewGroup parent) {
            TextView textView = null;
            // The row's TextView is cached in the tag so recycled rows skip findViewById.
            if (converView == null) {
                converView = LayoutInflater.from(context).inflate(R.layout.dialog_listview_item_textview, null);
                textView = (TextView) converView.findViewById(R.id.dialog_textview);
                converView.setTag(textView);
            } else {
                textView = (TextView) converView.getTag();
            }
            // Rounds only the edges not covered by title or buttons: one row alone uses the full
            // shape, a first row without title the top shape, a last row without buttons the end
            // shape; e.g. three rows with a title and no buttons give middle, middle, end.
            textView.setBackgroundResource(getCount() == 1 && !haveTitle() && !haveButton() ? R.drawable.selector_full_white :
                    position == 0 && !haveTitle() ? R.drawable.selector_first_white :
                            position == (getCount()-1) && !haveButton()? R.drawable.selector_end_white :
                    R.drawable.selector_middle_white);
            textView.setText(texts.get(position));
            return converView;
        }
    }
}
