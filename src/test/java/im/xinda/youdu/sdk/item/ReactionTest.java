/*
 * Checks how Reaction reads a server JSON object: the users array becomes Long values and the
 * content picks a drawable, with a fallback icon when the content is not known.
 */
package im.xinda.youdu.sdk.item;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;

import im.xinda.youdu.sdk.R;

import java.util.Arrays;

import org.junit.Test;

public class ReactionTest {

    @Test
    public void reactionFromServerJsonKeepsUsersAndPicksItsIcon() {
        Reaction reaction = new Reaction(JSON.parseObject(
                "{\"id\":3,\"content\":\"\u2705\",\"sessionId\":\"1-2\",\"msgId\":42,\"users\":[7,9]}"));
        assertEquals(Arrays.asList(7L, 9L), reaction.getUsers());
        assertEquals(R.drawable.a_02_029, reaction.getDrawable());
    }

    @Test
    public void unknownReactionFallsBackToTheFirstIcon() {
        Reaction reaction = new Reaction(JSON.parseObject("{\"content\":\"?\"}"));
        // With no users field, the result is an empty list rather than a failure.
        assertEquals(0, reaction.getUsers().size());
        assertEquals(R.drawable.a_02_024, reaction.getDrawable());
    }
}
