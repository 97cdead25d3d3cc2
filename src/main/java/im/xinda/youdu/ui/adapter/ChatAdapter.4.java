package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.sdk.item.UITextInfo;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.loader.ImageLoader;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.utils.ClickObserver;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.widget.ChatMenuPopup;

public class ChatAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener, ChatMenuPopup.MenuSelectListener {

    private final float fontSize;

    private final Context context;

    private void setTextImageViewHolder(TextImageViewHolder textImageViewHolder, final int position, final ChatMsgInfo msgInfo) {
        final boolean translationOnly = YDApiClient.INSTANCE.getModelManager().getSettingModel().showTranslationOnly();
        displayImageTextViewHolder(textImageViewHolder, msgInfo, false);
        //translation part
        textImageViewHolder.hideTranslate();

        if (!msgInfo.isMine() && msgInfo.translatable()) {
            if (!msgInfo.isAllEmojiOrLinks() && YDApiClient.INSTANCE.getModelManager().getSettingModel().isAutoTranslate(msgInfo.getSessionId())) {
                //no translated text yet: request it; otherwise show it directly
                if (StringUtils.isEmptyOrNull(msgInfo.getUiTranslateTextInfo().getContent()) && StringUtils.isEmptyOrNull(msgInfo.getUiTranslateTextInfo(1).getContent())
                        && StringUtils.isEmptyOrNull(msgInfo.getUiTranslateTextInfo(2).getContent())) {
                    textImageViewHolder.showTranslateLoading();
                    textImageViewHolder.hideTranslate();
                    YDApiClient.INSTANCE.getModelManager().getTranslateModel().translateMsgInfo(msgInfo, new TaskCallback<Pair<Integer, UITextInfo>>() {
                        @Override
                        public void onFinished(Pair<Integer, UITextInfo> result) {
                            if (!itemRefreshable(msgInfo)) return;
                            ChatMsgInfo tag = (ChatMsgInfo) textImageViewHolder.ll.getTag(R.id.tag_first);
                            if (result.first == 0 && result.second == null) {
                                textImageViewHolder.hideTranslateLoading();
                                return;
                            }
                            if (isSameItem(msgInfo, tag)) {
                                if (result.second != null) {
                                    textImageViewHolder.hideTranslateLoading();
                                    displayImageTextTranslation(textImageViewHolder, msgInfo, translationOnly);
                                }
                            }
                            notifyView();
                        }
                    });

                } else {//自动翻译就回现翻译
                    displayImageTextTranslation(textImageViewHolder, msgInfo, translationOnly);
                    textImageViewHolder.hideTranslateLoading();
                }
            } else {//手动翻译（只会显示手动的）
                textImageViewHolder.hideTranslate();
                textImageViewHolder.hideTranslateLoading();
            }
        }
    }

    private void displayImageTextViewHolder(TextImageViewHolder textImageViewHolder, final ChatMsgInfo msgInfo, boolean isTranslate) {
        setTextView(textImageViewHolder.content, isTranslate?msgInfo.getUiTranslateTextInfo():msgInfo.getUiTextInfo(), msgInfo.getAtUserName(), msgInfo.isMine());
        setTextView(textImageViewHolder.content1, isTranslate?msgInfo.getUiTranslateTextInfo(1):msgInfo.getUiTextInfo(1), msgInfo.getAtUserName(), msgInfo.isMine());
        setTextView(textImageViewHolder.content2, isTranslate?msgInfo.getUiTranslateTextInfo(2):msgInfo.getUiTextInfo(2), msgInfo.getAtUserName(), msgInfo.isMine());
        textImageViewHolder.content.getPaint().setFakeBoldText(msgInfo.isAnnouncement());
        textImageViewHolder.content.setTextSize(TypedValue.COMPLEX_UNIT_PX, msgInfo.isAnnouncement() ? fontSize + Utils.sp2px(context, 2) : fontSize);
        textImageViewHolder.content.setVisibility(StringUtils.isEmptyOrNull((isTranslate?msgInfo.getUiTranslateTextInfo():msgInfo.getUiTextInfo()).getContent()) ? View.GONE : View.VISIBLE);
        textImageViewHolder.content1.setVisibility(StringUtils.isEmptyOrNull((isTranslate?msgInfo.getUiTranslateTextInfo(1):msgInfo.getUiTextInfo(1)).getContent()) ? View.GONE : View.VISIBLE);
        textImageViewHolder.content2.setVisibility(StringUtils.isEmptyOrNull((isTranslate?msgInfo.getUiTranslateTextInfo(2):msgInfo.getUiTextInfo(2)).getContent()) ? View.GONE : View.VISIBLE);
        textImageViewHolder.content.setTag(R.id.tag_first, msgInfo); // textview 可以点击
        textImageViewHolder.content1.setTag(R.id.tag_first, msgInfo); // textview 可以点击
        textImageViewHolder.content2.setTag(R.id.tag_first, msgInfo); // textview 可以点击
        textImageViewHolder.ll.setTag(R.id.tag_first, msgInfo);
        ClickObserver.add(textImageViewHolder.ll, textDoubleClickAction);
        ClickObserver.add(textImageViewHolder.content, textDoubleClickAction);
        ClickObserver.add(textImageViewHolder.content1, textDoubleClickAction);
        ClickObserver.add(textImageViewHolder.content2, textDoubleClickAction);
        if (msgInfo.getUiImageInfo(0).getId() != null) {
            textImageViewHolder.img.setVisibility(View.VISIBLE);
            textImageViewHolder.img.setTag(R.id.tag_first, msgInfo);
            ImageLoader.getInstance().loadImage(textImageViewHolder.img, msgInfo.getUiImageInfo().getId(), msgInfo.getUiImageInfo().isGif(),
                    ImageLoader.Flag.CHAT);
            Point point = ImagePresenter.countUIChatSize(msgInfo.getUiImageInfo().getWidth(), msgInfo.getUiImageInfo().getHeight());
            ViewGroup.LayoutParams layoutParams = textImageViewHolder.img.getLayoutParams();
            layoutParams.width = point.x;
            layoutParams.height = point.y;
            if (point.x == 0 || point.y == 0) {
                layoutParams.width = layoutParams.height = Utils.dip2px(context, 100);
            }
            textImageViewHolder.img.setLayoutParams(layoutParams);
        } else {
            textImageViewHolder.img.setVisibility(View.GONE);
        }

        if (msgInfo.getUiImageInfo(1).getId() != null) {
            textImageViewHolder.img1.setVisibility(View.VISIBLE);
            textImageViewHolder.img1.setTag(R.id.tag_first, msgInfo);
            ImageLoader.getInstance().loadImage(textImageViewHolder.img1, msgInfo.getUiImageInfo(1).getId(), msgInfo.getUiImageInfo(1).isGif(),
                    ImageLoader.Flag.CHAT);
            Point point = ImagePresenter.countUIChatSize(msgInfo.getUiImageInfo(1).getWidth(), msgInfo.getUiImageInfo(1).getHeight());
            ViewGroup.LayoutParams layoutParams = textImageViewHolder.img1.getLayoutParams();
            layoutParams.width = point.x;
            layoutParams.height = point.y;
            if (point.x == 0 || point.y == 0) {
                layoutParams.width = layoutParams.height = Utils.dip2px(context, 100);
            }
            textImageViewHolder.img1.setLayoutParams(layoutParams);
        } else {
            textImageViewHolder.img1.setVisibility(View.GONE);
        }
    }

    //for channel
    private void displayImageTextViewHolderForChannel(ChannelTextImageViewHolder textImageViewHolder, final ChatMsgInfo msgInfo, boolean isTranslate) {
        setTextView(textImageViewHolder.content, isTranslate?msgInfo.getUiTranslateTextInfo():msgInfo.getUiTextInfo(), msgInfo.getAtUserName(), msgInfo.isMine());
        setTextView(textImageViewHolder.content1, isTranslate?msgInfo.getUiTranslateTextInfo(1):msgInfo.getUiTextInfo(1), msgInfo.getAtUserName(), msgInfo.isMine());
        setTextView(textImageViewHolder.content2, isTranslate?msgInfo.getUiTranslateTextInfo(2):msgInfo.getUiTextInfo(2), msgInfo.getAtUserName(), msgInfo.isMine());
        textImageViewHolder.content.getPaint().setFakeBoldText(msgInfo.isAnnouncement());
        textImageViewHolder.content.setTextSize(TypedValue.COMPLEX_UNIT_PX, msgInfo.isAnnouncement() ? fontSize + Utils.sp2px(context, 2) : fontSize);
        textImageViewHolder.content.setVisibility(StringUtils.isEmptyOrNull((isTranslate?msgInfo.getUiTranslateTextInfo():msgInfo.getUiTextInfo()).getContent()) ? View.GONE : View.VISIBLE);
        textImageViewHolder.content1.setVisibility(StringUtils.isEmptyOrNull((isTranslate?msgInfo.getUiTranslateTextInfo(1):msgInfo.getUiTextInfo(1)).getContent()) ? View.GONE : View.VISIBLE);
        textImageViewHolder.content2.setVisibility(StringUtils.isEmptyOrNull((isTranslate?msgInfo.getUiTranslateTextInfo(2):msgInfo.getUiTextInfo(2)).getContent()) ? View.GONE : View.VISIBLE);
        textImageViewHolder.content.setTag(R.id.tag_first, msgInfo); // textview 可以点击
        textImageViewHolder.content1.setTag(R.id.tag_first, msgInfo); // textview 可以点击
        textImageViewHolder.content2.setTag(R.id.tag_first, msgInfo); // textview 可以点击
        textImageViewHolder.ll.setTag(R.id.tag_first, msgInfo);
        ClickObserver.add(textImageViewHolder.ll, textDoubleClickAction);
        ClickObserver.add(textImageViewHolder.content, textDoubleClickAction);
        ClickObserver.add(textImageViewHolder.content1, textDoubleClickAction);
        ClickObserver.add(textImageViewHolder.content2, textDoubleClickAction);
        if (msgInfo.getUiImageInfo(0).getId() != null) {
            textImageViewHolder.img.setVisibility(View.VISIBLE);
            textImageViewHolder.img.setTag(R.id.tag_first, msgInfo);
            ImageLoader.getInstance().loadImage(textImageViewHolder.img, msgInfo.getUiImageInfo().getId(), msgInfo.getUiImageInfo().isGif(),
                    ImageLoader.Flag.CHAT);
            Point point = ImagePresenter.countUIChatSize(msgInfo.getUiImageInfo().getWidth(), msgInfo.getUiImageInfo().getHeight());
            ViewGroup.LayoutParams layoutParams = textImageViewHolder.img.getLayoutParams();
            layoutParams.width = point.x;
            layoutParams.height = point.y;
            if (point.x == 0 || point.y == 0) {
                layoutParams.width = layoutParams.height = Utils.dip2px(context, 100);
            }
            textImageViewHolder.img.setLayoutParams(layoutParams);
        } else {
            textImageViewHolder.img.setVisibility(View.GONE);
        }

        if (msgInfo.getUiImageInfo(1).getId() != null) {
            textImageViewHolder.img1.setVisibility(View.VISIBLE);
            textImageViewHolder.img1.setTag(R.id.tag_first, msgInfo);
            ImageLoader.getInstance().loadImage(textImageViewHolder.img1, msgInfo.getUiImageInfo(1).getId(), msgInfo.getUiImageInfo(1).isGif(),
                    ImageLoader.Flag.CHAT);
            Point point = ImagePresenter.countUIChatSize(msgInfo.getUiImageInfo(1).getWidth(), msgInfo.getUiImageInfo(1).getHeight());
            ViewGroup.LayoutParams layoutParams = textImageViewHolder.img1.getLayoutParams();
            layoutParams.width = point.x;
            layoutParams.height = point.y;
            if (point.x == 0 || point.y == 0) {
                layoutParams.width = layoutParams.height = Utils.dip2px(context, 100);
            }
            textImageViewHolder.img1.setLayoutParams(layoutParams);
        } else {
            textImageViewHolder.img1.setVisibility(View.GONE);
        }
    }

    private void setTranslateImageText(TextImageViewHolder textImageViewHolder, final ChatMsgInfo msgInfo) {
        setTextView(textImageViewHolder.translateContent, msgInfo.getUiTranslateTextInfo(),
                msgInfo.getAtUserName(), msgInfo.isMine());
        setTextView(textImageViewHolder.translateContent1, msgInfo.getUiTranslateTextInfo(1),
                msgInfo.getAtUserName(), msgInfo.isMine());
        setTextView(textImageViewHolder.translateContent2, msgInfo.getUiTranslateTextInfo(2),
                msgInfo.getAtUserName(), msgInfo.isMine());
        textImageViewHolder.translateContent.getPaint().setFakeBoldText(msgInfo.isAnnouncement());
        textImageViewHolder.translateContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, msgInfo.isAnnouncement() ? fontSize + Utils.sp2px(context, 2) : fontSize);
        textImageViewHolder.translateContent.setVisibility(StringUtils.isEmptyOrNull(msgInfo.getUiTranslateTextInfo().getContent()) ? View.GONE : View.VISIBLE);
        textImageViewHolder.translateContent1.setVisibility(StringUtils.isEmptyOrNull(msgInfo.getUiTranslateTextInfo(1).getContent()) ? View.GONE : View.VISIBLE);
        textImageViewHolder.translateContent2.setVisibility(StringUtils.isEmptyOrNull(msgInfo.getUiTranslateTextInfo(2).getContent()) ? View.GONE : View.VISIBLE);
        textImageViewHolder.translateContent.setTag(R.id.tag_first, msgInfo); // textview 可以点击
        textImageViewHolder.translateContent1.setTag(R.id.tag_first, msgInfo);
        textImageViewHolder.translateContent2.setTag(R.id.tag_first, msgInfo);
        ClickObserver.add(textImageViewHolder.rlTranslated, textDoubleClickAction);
        ClickObserver.add(textImageViewHolder.translateContent, textDoubleClickAction);
        ClickObserver.add(textImageViewHolder.translateContent1, textDoubleClickAction);
        ClickObserver.add(textImageViewHolder.translateContent2, textDoubleClickAction);
        if (msgInfo.getUiImageInfo(0).getId() != null) {
            textImageViewHolder.translateImg.setVisibility(View.VISIBLE);
            textImageViewHolder.translateImg.setTag(R.id.tag_first, msgInfo);
            ImageLoader.getInstance().loadImage(textImageViewHolder.translateImg, msgInfo.getUiImageInfo().getId(), msgInfo.getUiImageInfo().isGif(),
                    ImageLoader.Flag.CHAT);
            Point point = ImagePresenter.countUIChatSize(msgInfo.getUiImageInfo().getWidth(), msgInfo.getUiImageInfo().getHeight());
            ViewGroup.LayoutParams layoutParams = textImageViewHolder.translateImg.getLayoutParams();
            layoutParams.width = point.x;
            layoutParams.height = point.y;
            if (point.x == 0 || point.y == 0) {
                layoutParams.width = layoutParams.height = Utils.dip2px(context, 100);
            }
            textImageViewHolder.translateImg.setLayoutParams(layoutParams);
        } else {
            textImageViewHolder.translateImg.setVisibility(View.GONE);
        }

        if (msgInfo.getUiImageInfo(1).getId() != null) {
            textImageViewHolder.translateImg1.setVisibility(View.VISIBLE);
            textImageViewHolder.translateImg1.setTag(R.id.tag_first, msgInfo);
            ImageLoader.getInstance().loadImage(textImageViewHolder.translateImg1, msgInfo.getUiImageInfo(1).getId(), msgInfo.getUiImageInfo(1).isGif(),
                    ImageLoader.Flag.CHAT);
            Point point = ImagePresenter.countUIChatSize(msgInfo.getUiImageInfo(1).getWidth(), msgInfo.getUiImageInfo(1).getHeight());
            ViewGroup.LayoutParams layoutParams = textImageViewHolder.translateImg1.getLayoutParams();
            layoutParams.width = point.x;
            layoutParams.height = point.y;
            if (point.x == 0 || point.y == 0) {
                layoutParams.width = layoutParams.height = Utils.dip2px(context, 100);
            }
            textImageViewHolder.translateImg1.setLayoutParams(layoutParams);
        } else {
            textImageViewHolder.translateImg1.setVisibility(View.GONE);
        }
    }
    //for channel
    private void setTranslateImageTextForChannel(ChannelTextImageViewHolder textImageViewHolder, final ChatMsgInfo msgInfo) {
        setTextView(textImageViewHolder.translateContent, msgInfo.getUiTranslateTextInfo(),
                msgInfo.getAtUserName(), msgInfo.isMine());
        setTextView(textImageViewHolder.translateContent1, msgInfo.getUiTranslateTextInfo(1),
                msgInfo.getAtUserName(), msgInfo.isMine());
        setTextView(textImageViewHolder.translateContent2, msgInfo.getUiTranslateTextInfo(2),
                msgInfo.getAtUserName(), msgInfo.isMine());
        textImageViewHolder.translateContent.getPaint().setFakeBoldText(msgInfo.isAnnouncement());
        textImageViewHolder.translateContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, msgInfo.isAnnouncement() ? fontSize + Utils.sp2px(context, 2) : fontSize);
        textImageViewHolder.translateContent.setVisibility(StringUtils.isEmptyOrNull(msgInfo.getUiTranslateTextInfo().getContent()) ? View.GONE : View.VISIBLE);
        textImageViewHolder.translateContent1.setVisibility(StringUtils.isEmptyOrNull(msgInfo.getUiTranslateTextInfo(1).getContent()) ? View.GONE : View.VISIBLE);
        textImageViewHolder.translateContent2.setVisibility(StringUtils.isEmptyOrNull(msgInfo.getUiTranslateTextInfo(2).getContent()) ? View.GONE : View.VISIBLE);
        textImageViewHolder.translateContent.setTag(R.id.tag_first, msgInfo); // textview 可以点击
        textImageViewHolder.translateContent1.setTag(R.id.tag_first, msgInfo);
        textImageViewHolder.translateContent2.setTag(R.id.tag_first, msgInfo);
        ClickObserver.add(textImageViewHolder.rlTranslated, textDoubleClickAction);
        ClickObserver.add(textImageViewHolder.translateContent, textDoubleClickAction);
        ClickObserver.add(textImageViewHolder.translateContent1, textDoubleClickAction);
        ClickObserver.add(textImageViewHolder.translateContent2, textDoubleClickAction);
        if (msgInfo.getUiImageInfo(0).getId() != null) {
            textImageViewHolder.translateImg.setVisibility(View.VISIBLE);
            textImageViewHolder.translateImg.setTag(R.id.tag_first, msgInfo);
            ImageLoader.getInstance().loadImage(textImageViewHolder.translateImg, msgInfo.getUiImageInfo().getId(), msgInfo.getUiImageInfo().isGif(),
                    ImageLoader.Flag.CHAT);
            Point point = ImagePresenter.countUIChatSize(msgInfo.getUiImageInfo().getWidth(), msgInfo.getUiImageInfo().getHeight());
            ViewGroup.LayoutParams layoutParams = textImageViewHolder.translateImg.getLayoutParams();
            layoutParams.width = point.x;
            layoutParams.height = point.y;
            if (point.x == 0 || point.y == 0) {
                layoutParams.width = layoutParams.height = Utils.dip2px(context, 100);
            }
            textImageViewHolder.translateImg.setLayoutParams(layoutParams);
        } else {
            textImageViewHolder.translateImg.setVisibility(View.GONE);
        }

        if (msgInfo.getUiImageInfo(1).getId() != null) {
            textImageViewHolder.translateImg1.setVisibility(View.VISIBLE);
            textImageViewHolder.translateImg1.setTag(R.id.tag_first, msgInfo);
            ImageLoader.getInstance().loadImage(textImageViewHolder.translateImg1, msgInfo.getUiImageInfo(1).getId(), msgInfo.getUiImageInfo(1).isGif(),
                    ImageLoader.Flag.CHAT);
            Point point = ImagePresenter.countUIChatSize(msgInfo.getUiImageInfo(1).getWidth(), msgInfo.getUiImageInfo(1).getHeight());
            ViewGroup.LayoutParams layoutParams = textImageViewHolder.translateImg1.getLayoutParams();
            layoutParams.width = point.x;
            layoutParams.height = point.y;
            if (point.x == 0 || point.y == 0) {
                layoutParams.width = layoutParams.height = Utils.dip2px(context, 100);
            }
            textImageViewHolder.translateImg1.setLayoutParams(layoutParams);
        } else {
            textImageViewHolder.translateImg1.setVisibility(View.GONE);
        }
    }

    private void displayImageTextTranslation(TextImageViewHolder textImageViewHolder, ChatMsgInfo msgInfo, boolean translationOnly) {
        if (!translationOnly) {
            textImageViewHolder.showTranslate();
            setTranslateImageText(textImageViewHolder, msgInfo);
        } else {
            textImageViewHolder.hideTranslate();
            displayImageTextViewHolder(textImageViewHolder, msgInfo, true);
        }
    }
}
