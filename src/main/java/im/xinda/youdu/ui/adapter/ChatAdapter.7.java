package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;

import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.AppInfo;
import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.sdk.item.CustomChatMenuItem;
import im.xinda.youdu.sdk.item.IChatMenuItem;
import im.xinda.youdu.sdk.item.UIAppLinkInfo;
import im.xinda.youdu.sdk.item.UIEmailInfo;
import im.xinda.youdu.sdk.item.YDChatMenuItem;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.ApiWrapper;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.sdk.model.YDURL;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.presenter.MessageViewPresenter;
import im.xinda.youdu.ui.widget.ChatMenuPopup;
import im.xinda.youdu.ui.widget.LikeItemView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener, ChatMenuPopup.MenuSelectListener {
    private final Context context;
    private List<ChatMsgInfo> list;

    private OnItemClickListener onItemClickListener;

    private Type type = Type.Chat;

    private HashSet<Long> selectedMsgSet;
    private boolean isMultiSelected;
    private boolean isCreateTask;
    private int selectedTextLen;

    public List<IChatMenuItem> getChatMenuItems(ChatMsgInfo info) {
        List<IChatMenuItem> menuList = new ArrayList<>();
        SessionInfo sessionInfo = info == null ? null : YDApiClient.INSTANCE.getModelManager().getSessionModel().findSessionInfo(info.getSessionId());

        if (info != null) {
            if (isChatType()) {
                if (((ChatActivity) context).canAddSticker(info)) {
                    menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_ADD_STICKER));
                }

                if (info.canCreateTask() && ((ChatActivity) context).canCreateTask()) {
                    menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_CREATE_TASK));
                }

                if (info.getMsgType() == 0 || info.getMsgType() == 7 || info.getMsgType() == 5) {
                    menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_COPY));
                }

                if (info.getMsgState() == MessageInfo.MsgState.MSG_FAIL.getValue()) {
                    menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_RESEND));
                }//重发

                if (!info.isInvalid()) {
                    if (info.getMsgType() == 3) {
                        YDChatMenuItem.YDMenuType type = YDApiClient.INSTANCE.getModelManager().getSettingModel().isEarphoneMode() ? YDChatMenuItem.YDMenuType.OPTION_SPEAKER : YDChatMenuItem.YDMenuType.OPTION_EAR;
                        menuList.add(new YDChatMenuItem(type));
                    }
                    if (info.canShowRepostMenu()) {
                        menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_REPOST));
                    }
                    if (info.canCollect()) {
                        menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_COLLECT));
                    }
                    if (info.isRevocable()) {
                        menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_REVOCATION));
                    }

                    if (info.canReply()) {
                        menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_REPLY));
                    }

                    if (info.canMoveToSessionSpace()) {
                        menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_MOVE_TO_SESSION_SPACE));
                    }
                }
            } else if (isChannelType()) {
                if (((ChatActivity) context).canAddSticker(info)) {
                    menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_ADD_STICKER));
                }

                if (info.getMsgType() == 0 || info.getMsgType() == 100 || info.getMsgType() == 7) {
                    menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_COPY));
                }


                if (info.canShowRepostMenu()) {
                    menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_REPOST));
                }

                if (info.getMsgState() == MessageInfo.MsgState.MSG_FAIL.getValue()) {
                    menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_RESEND));
                }//重发

                if (!info.isInvalid()) {
                    if (info.getMsgType() == 3) {
                        YDChatMenuItem.YDMenuType type = YDApiClient.INSTANCE.getModelManager().getSettingModel().isEarphoneMode() ? YDChatMenuItem.YDMenuType.OPTION_SPEAKER : YDChatMenuItem.YDMenuType.OPTION_EAR;
                        menuList.add(new YDChatMenuItem(type));
                    }
                    if (info.canCollect()) {
                        menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_COLLECT));
                    }
                    if (info.isRevocable()) {
                        menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_REVOCATION));
                    }
                    if (info.canReply() && sessionInfo.isChannelComment()) {
                        menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_REPLY));
                    }
                }
            } else {

                if (info.getMsgType() == 0 || info.getMsgType() == 100) {
                    menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_COPY));
                }

                if (info.getMsgState() == MessageInfo.MsgState.MSG_FAIL.getValue()) {
                    menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_RESEND));
                }//重发

                if (!info.isInvalid() && (info.canShowRepostMenu()) && isAppType() && YDLoginModel.isAuthed()) {
                    menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_REPOST));
                }
            }

            if(!isChannelType()) {
                menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_DELETE));
                menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_MORE));
            }

            addCustomMenuForChatMsg(info, menuList);

            if (context instanceof ChatActivity) {
                ((ChatActivity) context).closeKeyBoardAnd(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
        return menuList;
    }

    private void addCustomMenuForChatMsg(ChatMsgInfo info, List<IChatMenuItem> menuList) {
        if (info.canUploadToThirdPart()) {
            List<IChatMenuItem> customChatMenuItems = YDApiClient.INSTANCE.getModelManager().getSettingModel().getCustomChatMenuItems();
            if (!(customChatMenuItems == null || customChatMenuItems.isEmpty())) {
                for (int i = 0; i < customChatMenuItems.size(); i++) {
                    if (((CustomChatMenuItem) customChatMenuItems.get(i)).isCompatible(CustomChatMenuItem.convertMsgType(info.getMsgType()))) {
                        menuList.add(customChatMenuItems.get(i));
                    }
                }
            }
        }
    }

    public ArrayList<Long> getSelectedMsgList() {
        ArrayList<Long> list = new ArrayList<>();
        for (Long l : selectedMsgSet) {
            if (l < 0 && l > -10000) {
                l = l / 10000;
            }

            list.add(l);
        }

        return list;
    }

    private int getTextLen(long sendId) {
        int position = MessageViewPresenter.getPositionForSendId(list, sendId);

        if (position != -1) {
            ChatMsgInfo info = list.get(position);
            int size = 0;

            for (int i = 0; i < 3; i++) {
                if (info.getUiTextInfo(i).getContent() != null) {
                    size += info.getUiTextInfo(i).getContent().length();
                }
            }
            return size;
        }

        return 0;
    }

    public void addSelectedMsg(long msgId, long sendId) {
        if (selectedMsgSet.size() >= 100) {
            ((BaseActivity) context).showHint(LanguageUtil.getString(R.string.msg_selection_reach_limit), false);
            return;
        }
        if (isChatType()) {
            int textLen = getTextLen(sendId);

            if (!isCreateTask && selectedTextLen + textLen > 4000) {
                ((BaseActivity) context).showHint(LanguageUtil.getString(R.string.msg_selection_reach_limit), false);
                return;
            }

            selectedTextLen += textLen;
        }

        if (selectedMsgSet.size() == 0) {
            ((ChatActivity) context).setShowMoreBar(true);
        }

        selectedMsgSet.add(toSetId(msgId, sendId));
    }

    public void removeSelectedMsg(long msgId, long sendId) {
        if (isChatType()) {
            selectedTextLen -= getTextLen(sendId);
        }

        selectedMsgSet.remove(toSetId(msgId, sendId));

        if (selectedMsgSet.size() == 0) {
            ((ChatActivity) context).setShowMoreBar(false);
        }
    }

    private void playVoice(View view, int position) {
        ImageView imageView1;
        ImageView imageView2 = null;

        if (view != null) {
            imageView1 = (ImageView) view.getTag(R.id.tag_second);
            if (imageView1 != null) {
                imageView1.setVisibility(View.GONE);
            }

            imageView2 = (ImageView) view.getTag(R.id.tag_third);
        }

        if (ChatActivity.mediaPlayer != null && list != null && list.get(position) != null) {
            ChatActivity.mediaPlayer.setView(list.get(position).getUiAudioInfo().getId(), imageView2, list.get(position).isMine());

            ChatActivity.mediaPlayer.setOnCompletionListener((!list.get(position).isRead() && !list.get(position).isMine()) ? () -> {
                playIfHasUnreadVoice(position);
                Logger.info("play next");
            } : null);

            list.get(position).setIsRead(true);
            onItemClickListener.onItemClick(position, 0, null);
        }
    }

    private void playIfHasUnreadVoice(int lastPosition) {
        int nextPosition = lastPosition + 1;

        if (nextPosition >= getItemCount()) {
            return;
        } else if (list.get(nextPosition).getMsgType() != 3 || list.get(nextPosition).isMine() || list.get(nextPosition).isRead()) {
            // not an unread incoming voice message, keep looking further down
            playIfHasUnreadVoice(nextPosition);
            return;
        }

        int firstIndex = ((ChatActivity) context).getFirstVisiblePosition();
        View nextView = nextPosition >= firstIndex && nextPosition <= ((ChatActivity) context).getLastVisiblePosition() ? ((ChatActivity) context).getListView().getChildAt(nextPosition - firstIndex).findViewById(R.id.chat_voice_rl) : null;

        playVoice(nextView, nextPosition);
    }

    @Override
    public void onClick(View v) {
        if (onItemClickListener == null) {
            return;
        }

        ChatMsgInfo msgInfo = (ChatMsgInfo) v.getTag(R.id.tag_first);


        if (isMultiSelected) {
            if (!isCreateTask || msgInfo.canCreateTask()) {
                if (isSelected(msgInfo.getMsgId(), msgInfo.getSendId())) {
                    removeSelectedMsg(msgInfo.getMsgId(), msgInfo.getSendId());
                } else {
                    addSelectedMsg(msgInfo.getMsgId(), msgInfo.getSendId());
                }

                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getMsgId() == msgInfo.getMsgId()) {
                        notifyItemChanged(i);
                    }
                }
            }
            return;
        }

        Integer position = getPositionWithChatMsgInfo(msgInfo);

        int id = v.getId();
        if (id == R.id.chat_file_ll) {
            if (isChatType() || isAppType()) {
                onItemClickListener.onItemClick(position, 0, null);
            }
        } else if (id == R.id.chat_voice_rl) {
            playVoice(v, position);
        } else if (id == R.id.img || id == R.id.translate_img) {
            onItemClickListener.onItemClick(position, 0, v);
        } else if (id == R.id.img1 || id == R.id.translate_img1) {
            onItemClickListener.onItemClick(position, 1, v);
        } else if (id == R.id.warn) {
            if (context instanceof ChatActivity) {
                ((ChatActivity) context).showResendDialog(position);
            }
        } else if (id == R.id.head_imageview) {
            if (isChatType()) {
                ActivityDispatcher.gotoUser(context, msgInfo.getSender(), 4, 0L);
            } else if (msgInfo.isMine()) {
                if (msgInfo.getSender() > 1) {
                    ActivityDispatcher.gotoUser(context, msgInfo.getSender(), 4, 0L);
                }
            } else if (isAppType()) {
                ActivityDispatcher.gotoApplicationDetail(context, msgInfo.getSessionId());
            }
        } else if (id == R.id.reference_content) {
            ((ChatActivity) context).locationMsgIdForReference(msgInfo.getUIReferenceInfo().getSessionId(), msgInfo.getUIReferenceInfo().getMsgId());
        } else if (id == R.id.chat_record_ll) {
            onItemClickListener.onItemClick(position, 0, null);
        } else if (id == R.id.video_img) {
            onItemClickListener.onItemClick(position, 0, null);
        } else if (id == R.id.cancel) {
            // clicks on the cancel view are ignored here
        } else if (id == R.id.chat_vote_ll) {
            onItemClickListener.onItemClick(position, 0, null);
        } else if (id == R.id.voip_ll) {
            onItemClickListener.onItemClick(position, 0, null);
        } else if (id == R.id.location_rl) {
            onItemClickListener.onItemClick(position, 0, null);
        } else if (id == R.id.receipt || id == R.id.icReceipt) {
            if (msgInfo.isMine() && SessionInfo.getOtherGid(msgInfo.getSessionId()) == 0) {
                ActivityDispatcher.gotoReceiptStatus(context, msgInfo.getSessionId(), msgInfo.getMsgId());
            }
        } else if (id == R.id.email_all) {
            if (context instanceof ChatActivity) {
                ((ChatActivity) context).handleHome();
            }
            UIEmailInfo emailInfo = msgInfo.getUIEmailInfo();
            requestAppWebUrlWithParam(msgInfo.getSessionId(), emailInfo.getParams());
        } else if (id == R.id.chat_single_link_content_ll
                || id == R.id.app_multi_link_item1
                || id == R.id.app_multi_link_item2
                || id == R.id.app_multi_link_item3
                || id == R.id.app_multi_link_item4
                || id == R.id.app_multi_link_item5
                || id == R.id.app_multi_link_item6
                || id == R.id.app_multi_link_item7
                || id == R.id.chat_app_multi_link_header_rl
                || id == R.id.chat_app_multi_link_header_ll) {
            Integer index = ((Integer) v.getTag(R.id.tag_second));
            if (index < msgInfo.getAppLinkInfos().size()) {
                UIAppLinkInfo appLinkInfo = msgInfo.getAppLinkInfos().get(index);

                if (!StringUtils.isEmptyOrNull(appLinkInfo.getArticleId())) {
                    String url = YDURL.AppSession.GetArticle.getUrl();
                    url = "http://$ip:port$" + url + "?sessionId=" + msgInfo.getSessionId() + "&articleId=" + appLinkInfo.getArticleId();
                    ActivityDispatcher.gotoYouduWeb(context, url, 1, UIModel.getTitleName(msgInfo.getSessionId()), false);
                } else {
                    String link = appLinkInfo.getUrl();
                    if (StringUtils.isEmptyOrNull(link)) {
                        if (isAppType()) {
                            requestAppWebUrlWithParam(msgInfo.getSessionId(), appLinkInfo.getParams());
                            return;
                        }
                    }

                    if (isAppType()) {
                        String ip = ApiWrapper.getInstance().getServerAddr("jgapp");
                        if ("".equals(ip)) {
                            requestAppWebUrlWithParam(msgInfo.getSessionId(), appLinkInfo.getParams());
                            return;
                        } else {
                            ip = ip.lastIndexOf("/") == ip.length() - 1 && ip.length() != 0 ? ip.substring(0, ip.length() - 1) : ip;
                        }

                        link = String.format("%s/v3/api/jgapp/openurl?redirect=%s&devtype=mobile&appver=$appVer$", ip, Utils.toURLEncoded(link));
                    }

                    ActivityDispatcher.gotoYouduWeb(context, link, 0, "",
                            !(isAppType() && AppInfo.hideMenu(msgInfo.getSessionId())));
                }
            }
        } else if (v instanceof LikeItemView) {
            String reactionType = ((LikeItemView) v).getType();
            YDApiClient.INSTANCE.getModelManager().getReactionModel()
                    .reactionOnMessage(msgInfo.getSessionId(), msgInfo.getMsgId(), reactionType, new TaskCallback<Boolean>() {
                        @Override
                        public void onFinished(Boolean aBoolean) {
                            if (aBoolean && itemRefreshable(msgInfo)) {
                                int position = getPositionWithChatMsgInfo(msgInfo);
                                notifyItemChanged(position);
                                scrollToBottomIfNeeded();
                            }
                        }
                    });
        }
    }

    private void requestAppWebUrlWithParam(String sessionId, String param) {
        AppInfo appInfo = YDApiClient.INSTANCE.getModelManager().getCollectionModel().findAppInfo(SessionInfo.getAppId(sessionId), false);
        appInfo.setParam(param);
        ActivityDispatcher.gotoRequestWebApp(context, appInfo, null);
    }

    @Override
    public void onMenuItemSelect(IChatMenuItem iChatMenuItem, ChatMsgInfo msgInfo) {
        int position = getPositionWithChatMsgInfo(msgInfo);
        if (position == -1) {
            return;
        }

        if (context instanceof ChatActivity) {
            if (iChatMenuItem instanceof YDChatMenuItem) {
                YDChatMenuItem.YDMenuType type = ((YDChatMenuItem) iChatMenuItem).getType();
                if (type == YDChatMenuItem.YDMenuType.OPTION_RESEND) {
                    ((ChatActivity) context).showResendDialog(position);
                } else {
                    ((ChatActivity) context).onItemLongClick(msgInfo, type);
                }
            } else if (iChatMenuItem instanceof CustomChatMenuItem) {
                ((ChatActivity) context).onItemLongClickForCustomMenu(msgInfo, iChatMenuItem);
            }
        }
    }

    @Override
    public void onEmojiSelect(String emojiKey, ChatMsgInfo msgInfo) {
        YDApiClient.INSTANCE.getModelManager().getReactionModel()
                .reactionOnMessage(msgInfo.getSessionId(), msgInfo.getMsgId(), emojiKey, new TaskCallback<Boolean>() {
                    @Override
                    public void onFinished(Boolean aBoolean) {
                        if (aBoolean && itemRefreshable(msgInfo)) {
                            int position = getPositionWithChatMsgInfo(msgInfo);
                            notifyItemChanged(position);
                            scrollToBottomIfNeeded();
                        }
                    }
                });
    }

    private void scrollToBottomIfNeeded() {
        if (((ChatActivity) context).getLastVisiblePosition() == getItemCount() - 1) {
            ((ChatActivity) context).scrollToBottom();
        }
    }
}
