/*
 * Shows a chat message's action menu as a QMUI bottom sheet, with a row of reaction emojis as its
 * header and one row per menu item below. showChatMenu stores the message, then builds and shows
 * the sheet; emoji clicks and row clicks both report to the MenuSelectListener with that stored
 * message and dismiss the sheet. Custom items first show a placeholder or a cached icon while
 * their logo loads, and the loaded image is cached on the item for later menus.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import com.qmuiteam.qmui.skin.QMUISkinManager;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheetListItemModel;

import im.xinda.youdu.sdk.YouduSDK;
import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.sdk.item.CustomChatMenuItem;
import im.xinda.youdu.sdk.item.IChatMenuItem;
import im.xinda.youdu.sdk.item.Reaction;
import im.xinda.youdu.sdk.item.YDChatMenuItem;
import im.xinda.youdu.sdk.loader.ImageLoader;
import im.xinda.youdu.sdk.loader.Thumbnail;
import im.xinda.youdu.ui.R;

import java.util.List;

public class ChatMenuPopup implements View.OnClickListener {
    private final MenuSelectListener listener;
    /**
     * Read when the sheet is built and again when a row is clicked, so it should not be replaced
     * while a sheet is open.
     */
    private List<IChatMenuItem> menuItems;
    private final Context context;
    /**
     * Message from the most recent showChatMenu call, shared by both click paths.
     */
    private ChatMsgInfo msgInfo;
    /**
     * Last sheet built, kept so that an emoji click can dismiss it.
     */
    private QMUIBottomSheet bottomSheet;

    public ChatMenuPopup(Context context, List<IChatMenuItem> menuItems, MenuSelectListener listener) {
        this.context = context;
        this.listener = listener;
        initGridWith(menuItems);
    }

    public void initGridWith(List<IChatMenuItem> menuItems) {
        this.menuItems = menuItems;
    }

    public void showChatMenu(ChatMsgInfo msgInfo) {
        this.msgInfo = msgInfo;
        QMUIBottomSheet.BottomListSheetBuilder builder = new QMUIBottomSheet.BottomListSheetBuilder(context);
        View emojiView = this.getEmojiView();

        //这是为了添加headerView, 设置了false就不自己添加Cancel Btn了
        builder.addContentHeaderView(emojiView).setAddCancelBtn(false)
                //这里设置skinManager这样整体换肤就会联动起来
                .setSkinManager(QMUISkinManager.defaultInstance(context));

        builder.setAllowDrag(true);

        // Each row's tag is its index in menuItems, as a string.
        for (int i = 0; i < menuItems.size(); i++) {
            IChatMenuItem item = menuItems.get(i);
            if (item instanceof YDChatMenuItem) {
                builder.addItem(((YDChatMenuItem) item).getLogoRes(),
                        item.getMenuName(), ("" + i));
            } else if (item instanceof CustomChatMenuItem) {
                QMUIBottomSheetListItemModel itemModel = new QMUIBottomSheetListItemModel(item.getMenuName(),
                        ("" + i));
                // Items with no cached image start with the placeholder icon; the loaded icon is
                // stored back on the item, so later menus take this branch's else path.
                if (((CustomChatMenuItem) item).getImgRes() == null) {
                    itemModel.image(R.drawable.a_02_091);
                } else {
                    itemModel.image(0);
                    itemModel.image(((CustomChatMenuItem) item).getImgRes());
                }
                builder.addItem(itemModel);

                // The loader reports the logo as either a bitmap or a drawable; both paths cache
                // it on the item and put it on this row's model.
                ImageLoader.getInstance().loadMenuIcon(
                        new Thumbnail() {
                            @Override
                            public void setBitmap(Bitmap bitmap, boolean startFadeInAnimation) {
                                ((CustomChatMenuItem) item).setImgRes(
                                        new BitmapDrawable(YouduSDK.getContext().getResources(), bitmap));
                                // Setting the resource id to 0 drops any placeholder id set above,
                                // so the loaded image is what the model carries.
                                itemModel.image(0);
                                itemModel.image(new BitmapDrawable(
                                        YouduSDK.getContext().getResources(),
                                        bitmap));
                            }

                            @Override
                            public void setDrawable(Drawable drawable) {
                                ((CustomChatMenuItem) item).setImgRes(drawable);
                                itemModel.image(0);
                                itemModel.image(drawable);
                            }

                            @Override
                            public String getUri() {
                                // Reports the item's logo as this target's URI; setUri below
                                // ignores its argument, so the URI cannot be changed.
                                return ((CustomChatMenuItem) item).getLogo();
                            }

                            @Override
                            public void setUri(String s) {

                            }

                            @Override
                            public void setSelect(boolean b) {

                            }
                        }, ((CustomChatMenuItem) item).getLogo()
                );
            }
        }

        // position is used directly as an index into menuItems, so rows must line up with list
        // order; the sheet is dismissed before the listener runs.
        builder.setOnSheetItemClickListener((dialog, itemView, position, tag) -> {
            dialog.dismiss();
            listener.onMenuItemSelect(menuItems.get(position), msgInfo);
        });

        bottomSheet = builder.build();
        bottomSheet.show();
    }

    private View getEmojiView() {
        // Inflated without a parent; the builder adds it as the sheet's header.
        View contentView = LayoutInflater.from(context).inflate(R.layout.emoji_menu,
                null, false);
        contentView.findViewById(R.id.ivThumbsUp).setOnClickListener(this);
        contentView.findViewById(R.id.ivOK).setOnClickListener(this);
        contentView.findViewById(R.id.ivApplause).setOnClickListener(this);
        contentView.findViewById(R.id.ivPlus).setOnClickListener(this);
        contentView.findViewById(R.id.ivPeep).setOnClickListener(this);
        contentView.findViewById(R.id.ivHeart).setOnClickListener(this);
        contentView.findViewById(R.id.ivChecked).setOnClickListener(this);
        return contentView;
    }

    @Override
    public void onClick(View v) {
        // Each emoji view maps to a fixed index in Reaction.REACTION_STRINGS; the index order
        // differs from the order in which getEmojiView attaches the listeners.
        int id = v.getId();
        if (id == R.id.ivThumbsUp) {
            listener.onEmojiSelect(Reaction.REACTION_STRINGS[0], msgInfo);
        } else if (id == R.id.ivOK) {
            listener.onEmojiSelect(Reaction.REACTION_STRINGS[1], msgInfo);
        } else if (id == R.id.ivPlus) {
            listener.onEmojiSelect(Reaction.REACTION_STRINGS[2], msgInfo);
        } else if (id == R.id.ivHeart) {
            listener.onEmojiSelect(Reaction.REACTION_STRINGS[3], msgInfo);
        } else if (id == R.id.ivApplause) {
            listener.onEmojiSelect(Reaction.REACTION_STRINGS[4], msgInfo);
        } else if (id == R.id.ivChecked) {
            listener.onEmojiSelect(Reaction.REACTION_STRINGS[5], msgInfo);
        } else if (id == R.id.ivPeep) {
            listener.onEmojiSelect(Reaction.REACTION_STRINGS[6], msgInfo);
        }

        // The sheet is dismissed after any click, even one whose id matched none of the above;
        // bottomSheet is null until the first showChatMenu.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
        }

    }

    /**
     * Receives the user's choice together with the message the menu was shown for.
     */
    public interface MenuSelectListener {
        void onEmojiSelect(String content, ChatMsgInfo msgInfo);

        void onMenuItemSelect(IChatMenuItem menuItem, ChatMsgInfo msgInfo);
    }

}
