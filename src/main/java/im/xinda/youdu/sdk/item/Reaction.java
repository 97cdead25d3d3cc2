/*
 * Models one quick reaction on a message: its content string, the session and message it belongs
 * to, and the gids of users who sent it. The JSON constructor fills it from an object, and
 * getDrawable maps the content to an icon through two parallel arrays.
 */
package im.xinda.youdu.sdk.item;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息快应答类型，包含消息体和相应用户GID列表
 */
public class Reaction {
    /**
     * REACTION_STRINGS and REACTION_ICONS are parallel: index i of one belongs with index i of the
     * other. Both need the same length and order.
     */
    public static final String[] REACTION_STRINGS = {"\uD83D\uDC4D", "\uD83C\uDD97", "+1", "❤\uFE0F", "\uD83D\uDC4F", "✅", "\uD83D\uDC40"};
    public static final int[] REACTION_ICONS = {
            R.drawable.a_02_024, R.drawable.a_02_025, R.drawable.a_02_026,
            R.drawable.a_02_027, R.drawable.a_02_028, R.drawable.a_02_029,
            R.drawable.a_02_030};
    private int reactionId;
    private String content;
    private List<Long> users;
    private String sessionId;
    private long msgId;

    public Reaction() {

    }

    /**
     * Missing "id" or "msgId" read as 0, and a missing "users" array gives an empty list, never
     * null.
     */
    public Reaction(JSONObject data) {
        setReactionId(data.getIntValue("id"));
        setContent(data.getString("content"));
        setSessionId(data.getString("sessionId"));
        setMsgId(data.getLongValue("msgId"));
        JSONArray userJson = data.getJSONArray("users");
        users = new ArrayList<>();
        if (userJson != null) {
            for (int i = 0; i < userJson.size(); i++) {
                users.add(userJson.getLongValue(i));
            }
        }
    }

    public int getReactionId() {
        return reactionId;
    }

    public void setReactionId(int reactionId) {
        this.reactionId = reactionId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Creates an empty list when none is set, so callers can add to the result directly.
     */
    public List<Long> getUsers() {
        if (users == null) {
            users = new ArrayList<>();
        }
        return users;
    }

    public void setUsers(List<Long> users) {
        this.users = users;
    }

    /**
     * Compares case-insensitively with each known string. Content that matches none, including
     * null, falls back to the first icon.
     */
    public int getDrawable() {
        for (int i = 0; i < REACTION_STRINGS.length; i++) {
            if (REACTION_STRINGS[i].equalsIgnoreCase(content)) {
                return REACTION_ICONS[i];
            }

        }
        return REACTION_ICONS[0];
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }
}
