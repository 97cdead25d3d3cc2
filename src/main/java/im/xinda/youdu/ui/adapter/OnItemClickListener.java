/*
 * Callback that receives a clicked row's data as one string.
 */
package im.xinda.youdu.ui.adapter;

public interface OnItemClickListener {
	void onItemClick(String data);
}
