/*
 * A chat message menu entry built from a fixed option type. Each option holds a string resource
 * that is turned into a label in the current language and handed to the parent as the item's text.
 * The type also picks the icon for the main menu and for the "more" menu.
 */
package im.xinda.youdu.sdk.item;

import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.utils.LanguageUtil;

public class YDChatMenuItem extends IChatMenuItem {

    public enum YDMenuType {

        OPTION_ADD_STICKER(R.string.add_to_stickers),
        OPTION_CREATE_TASK(R.string.create_task),
        OPTION_COPY(R.string.ydcopy),
        OPTION_RESEND(R.string.resend),
        OPTION_SPEAKER(R.string.play_with_speaker),
        OPTION_EAR(R.string.play_with_earpices),
        OPTION_REPOST(R.string.repost),
        OPTION_COLLECT(R.string.favorit),
        OPTION_REVOCATION(R.string.recall),
        OPTION_REPLY(R.string.reply),
        OPTION_MOVE_TO_SESSION_SPACE(R.string.move_to_group_zone),
        OPTION_DELETE(R.string.yddelete),
        OPTION_MORE(R.string.more),
        OPTION_MERGE_REPOST(R.string.merge_repost),
        OPTION_TRANSLATE(R.string.translate),
        OPTION_RESPONSE(R.string.response),
        OPTION_CLOSE(R.string.close),
        ;

        private final int resValue;

        YDMenuType(int resValue) {
            this.resValue = resValue;
        }

        /**
         * Resolves the label at call time, so it follows the language in effect at that moment.
         */
        public String getString() {
            return LanguageUtil.getString(resValue);
        }
    }

    private final YDMenuType type;

    public YDChatMenuItem(YDMenuType type) {
        // The label is fixed once, in the language active when the item is built, and does not
        // change if the language later changes.
        super(type.getString());
        this.type = type;
    }

    /**
     * Several options share an icon: speaker and earpiece use one, copy and move-to-session-space
     * use another, and reply and response a third. OPTION_MERGE_REPOST has no case and gets the
     * default, the same icon as copy.
     */
    public int getLogoRes() {
        switch (type) {
            case OPTION_SPEAKER:
                return R.drawable.a_04_012_02;
            case OPTION_EAR:
                return R.drawable.a_04_012_02;
            case OPTION_COPY:
                return R.drawable.a_01_003;
            case OPTION_MORE:
                return R.drawable.a_05_008;
            case OPTION_REPLY:
                return R.drawable.a_01_005;
            case OPTION_DELETE:
                return R.drawable.a_005_007;
            case OPTION_REPOST:
                return R.drawable.a_01_004;
            case OPTION_RESEND:
                return R.drawable.a_04_013;
            case OPTION_COLLECT:
                return R.drawable.a_005_006;
            case OPTION_REVOCATION:
                return R.drawable.a_03_009_01;
            case OPTION_ADD_STICKER:
                return R.drawable.a_04_011;
            case OPTION_CREATE_TASK:
                return R.drawable.a12000_092;
            case OPTION_MOVE_TO_SESSION_SPACE:
                return R.drawable.a_01_003;
            case OPTION_TRANSLATE:
                return R.drawable.a_05_009;
            case OPTION_CLOSE:
                return R.drawable.a_02_047;
            case OPTION_RESPONSE:
                return R.drawable.a_01_005;
            default:
                return R.drawable.a_01_003;
        }
    }

    /**
     * Only delete and merge-repost get their own icons here; every other type shares the default
     * one.
     */
    public int getMoreLogoRes() {
        switch (type) {
            case OPTION_DELETE:
                return R.drawable.a12000_090;
            case OPTION_MERGE_REPOST:
                return R.drawable.a12000_089;
            default:
                return R.drawable.a12000_091;
        }
    }

    public YDMenuType getType() {
        return type;
    }
}
