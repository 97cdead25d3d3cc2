/*
 * View holder whose only protected constructor passes a null item view.
 */
package im.xinda.youdu.ui.adapter.viewholders;

import androidx.recyclerview.widget.RecyclerView;

public class ChatMenuItemViewHolder extends RecyclerView.ViewHolder {
    protected ChatMenuItemViewHolder() {
        super(null);
    }
}
