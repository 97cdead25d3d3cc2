/*
 * Checks how UIModel turns stored MessageInfo rows into what the chat screen and session list
 * show. A JSON text content becomes a TEXT ChatMsgInfo, and SpannableStringParser renders it with
 * one emoji ImageSpan and one URL TouchableSpan. The same message gives a session row with its own
 * emoji span and a plain-text preview. Contents that fail to parse fall back to the
 * unsupported-message string. startSdk must run before each test, because the parser and the
 * string lookups use resources from the started Application.
 */
package im.xinda.youdu.sdk.model;

import im.xinda.youdu.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.alibaba.fastjson.JSON;

import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.sdk.item.UISessionInfo;
import im.xinda.youdu.sdk.utils.SpannableStringParser;
import im.xinda.youdu.sdk.utils.TouchableSpan;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UIModelTest {

    private Application app;

    @Before
    public void startSdk() {
        // The parser receives this Application as its Context, and the R.string lookups go through
        // it too.
        app = AppRun.startApp();
    }

    private static MessageInfo message(String content) {
        // The session id, msg id and sender are fixed, so only the content differs between cases;
        // sessionRow uses the same session id "s-1".
        MessageInfo msg = new MessageInfo();
        msg.setSessionId("s-1");
        msg.setMsgId(9);
        msg.setSender(5);
        msg.setContent(content);
        return msg;
    }

    private static UISessionInfo sessionRow(MessageInfo msg) {
        SessionInfo session = new SessionInfo();
        session.setSessionId("s-1");
        session.setType(1);
        session.setTitle("Team");
        // toUISessionInfo pairs the session with its latest message, and the row's getText is the
        // preview line checked below.
        return UIModel.toUISessionInfo(session, msg);
    }

    @Test
    public void sentTextShowsEmojiAndLinkInChatAndSessionList() {
        // The text holds one emoji token and one bare domain with no scheme, which the parser must
        // still pick up as a URL.
        String text = "hi /:smile see www.youdu.im";
        // stored as MsgModel.sendMessageWithJsonObject stores it
        MessageInfo msg = message(JSON.toJSONString(MsgModel.makeTextContent(text)));

        ChatMsgInfo info = UIModel.toChatMsgInfo(msg);
        assertEquals(ChatMsgInfo.TEXT, info.getMsgType());
        assertEquals(text, info.getUiTextInfo().getContent());
        SpannableStringBuilder chat = new SpannableStringParser().mathForChat(app, info.getUiTextInfo(), info.getAtUserName());
        ImageSpan[] emoji = chat.getSpans(0, chat.length(), ImageSpan.class);
        assertEquals(1, emoji.length);
        // The image span covers exactly the emoji token, so the builder still holds the original
        // characters under the picture.
        assertEquals("/:smile", chat.subSequence(chat.getSpanStart(emoji[0]), chat.getSpanEnd(emoji[0])).toString());
        TouchableSpan[] links = chat.getSpans(0, chat.length(), TouchableSpan.class);
        assertEquals(1, links.length);
        assertEquals("www.youdu.im", links[0].content);
        assertEquals(TouchableSpan.SPAN_URL, links[0].spanType);

        UISessionInfo row = sessionRow(msg);
        SpannableStringBuilder line = row.getText();
        ImageSpan[] small = line.getSpans(0, line.length(), ImageSpan.class);
        assertEquals(1, small.length);
        // In the session row, the span starts where the token sits in the line's plain text, so
        // the preview keeps the same characters as the chat.
        assertEquals(line.toString().indexOf("/:smile"), line.getSpanStart(small[0]));
        // The NoEM form replaces the emoji token with a bracketed name instead of an image, while
        // the link stays plain text.
        assertEquals("hi [Smile] see www.youdu.im", UIModel.messageInfoToStringNoEM(msg));
    }

    @Test
    public void assistantGuideLinkIsClickableOverItsTitle() {
        // initStaticString must run before getWelcomeString1, whose result depends on the strings
        // it fills.
        AssistantModel.initStaticString();
        // the assistant's welcome message, Base64 as the server stores contents
        ChatMsgInfo info = UIModel.toChatMsgInfo(message(AssistantModel.getWelcomeString1()));
        SpannableStringBuilder chat = new SpannableStringParser().mathForChat(app, info.getUiTextInfo(), null);
        TouchableSpan[] links = chat.getSpans(0, chat.length(), TouchableSpan.class);
        assertEquals(1, links.length);
        assertEquals(app.getString(R.string.usage_guide),
                chat.subSequence(chat.getSpanStart(links[0]), chat.getSpanEnd(links[0])).toString());
        // The span's shown text is the localised title, while its content holds the target URL, so
        // the link text and the address differ.
        assertEquals(YDURL.Html.FaqIndex.getUrl(), links[0].content);
    }

    @Test
    public void malformedContentShowsAsUnsupported() {
        String unsupported = app.getString(R.string.unsupport_msg_upgrade_version);
        // The text array is cut off, so the JSON parse fails.
        MessageInfo notJson = message("{\"msgType\":0,\"text\":[");
        ChatMsgInfo info = UIModel.toChatMsgInfo(notJson);
        assertEquals(ChatMsgInfo.UNSUPPORTED, info.getMsgType());
        assertTrue(info.isInvalid());
        assertEquals(unsupported, info.getUiTextInfo().getContent());
        // For content that is not JSON at all, the plain-text form is an empty string.
        assertEquals("", UIModel.messageInfoToStringNoEM(notJson));

        // valid JSON whose text is not an array: the parse error is caught
        MessageInfo badText = message("{\"msgType\":0,\"text\":\"hi\"}");
        info = UIModel.toChatMsgInfo(badText);
        assertEquals(ChatMsgInfo.UNSUPPORTED, info.getMsgType());
        assertEquals(unsupported, info.getUiTextInfo().getContent());
        String notSupported = app.getString(R.string.msg_not_support_with_bracket);
        // For parseable JSON with a malformed text field, the plain-text form is instead the
        // bracketed not-supported string, so the two failures give different previews.
        assertEquals(notSupported, UIModel.messageInfoToStringNoEM(badText));
    }
}
