// Part of the Youdu server stand-in (see YouduServer): the in-memory store behind it.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import server.YouduServer.Call;
import server.YouduServer.Refusal;

/**
 * The stand-in's data and its calls, all in memory and under this object's lock.
 * <ul>
 * <li>Users, departments, the service terms (jginfo/term.ios, asked before login) and the sessions
 * with their first messages come from the data file; a login (account + password + buin) gets a token.</li>
 * <li>Sessions: single ("gid1-gid2", type 0) and multiple (a UUID, type 1) with members, title and a
 * version raised by each change; per member the last read message, the message removed up to
 * (client.session.remove) and the first visible one (a member added later sees from then on).</li>
 * <li>Messages: ids 1, 2, ... per session; content is the client's Base64 JSON, kept as sent; a revoked
 * message gets the revoke marker {"msgType":20}. A resent request (same X-Youdu-Request-Id) gets the
 * first answer.</li>
 * <li>Push: each user has a queue read by /v3/api/jgcore/push.poll {cursor, wait} (long poll from the
 * cursor the login answered; cursor 0 answers the current one). Types: msg {sessionId, msgId, sessionVer}, session {sessionId,
 * sessionVer}, read {sessionId, msgId} (to the reader's devices), notice {dataType, content}
 * (4 events, 9 common config {key}).</li>
 * <li>Events (jginfo/event.list, notice dataType 4): 10 @mention, 11 revoke, 13 removed from a session.</li>
 * <li>Favourite messages and the frequent-contact / department / session lists each have a version
 * raised by every change; common config is one key-value store with versions (6001 unchanged,
 * 6002 no such key, 6000 stale version), written by a user for himself (gid), a session's members
 * (sessionId) or anyone.</li>
 * <li>Files (uploads, avatars) are kept by fileId = MD5 of their bytes and downloaded by it.</li>
 * <li>org.db: the org database file (SQLite, written by OrgDbFile from the users and departments:
 * t_user, t_dept, t_deptuser and the search table t_search), kept as a file by its fileId, which the
 * app downloads whole (download.org). The first call only starts making it ({"wait":true}); until the
 * app has it, it builds the tree by dept.expand.</li>
 * <li>Contacts: online state follows login/logout (push "state" to the users who followed it with
 * user.state.follow; a watcher of watch.user.add gets notice dataType 5 {type 0, content {gid}}), the
 * related enterprises of the data file ("rca", jgrca/rcalist, deptexpand, gidlist, userdetail),
 * invitations (invite.get, invite.smssend; the Felo V4 /v4/share/link and /userportal/email_invite,
 * authorized by /v4/security/jwt.token.get and jginfo/identify.gen, both the session token).</li>
 * </ul>
 * Refusals: 401 no session (HTTP 401), 404 path not served (HTTP 404), 102 unknown buin,
 * 103 wrong account or password, 105 a login other than by account, 1007 no such session or not
 * a member, 1008 no such message, 1009 no such user, 1010 not allowed, 1103 no such file,
 * 2001 no such department, 4004 already a favourite.
 */
final class Store {
    private static final int MAX_QUEUE = 1000;
    /** the Youdu server version the stand-in answers as (2.6: receipts; 3.1: groups kept among the frequent ones) */
    private static final int SERVER_VERSION = 301000;

    final int buin;
    private final int orgId;
    private final String entName;
    /** the service terms and privacy policy shown before the first login */
    private final String terms;
    private final Map<Long, JSONObject> users = new LinkedHashMap<>();
    private final Map<Long, JSONObject> depts = new LinkedHashMap<>();

    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, Mark> marks = new HashMap<>();
    private final Map<String, JSONObject> answered = new HashMap<>();

    /** the newest push's seq; starts at 1 so that a login's cursor is never 0 ("from now") */
    private long pushSeq = 1;
    private final Map<Long, List<JSONObject>> pushes = new HashMap<>();
    private long eventSeq;
    private final Map<Long, List<JSONObject>> events = new HashMap<>();
    private long receiptSeq;
    private final Map<Long, List<JSONObject>> receiptChanges = new HashMap<>();

    private final Map<String, Kept> kept = new HashMap<>();
    private final Map<String, JSONObject> config = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<Long, String> avatars = new HashMap<>();
    private final Map<String, String> sessionAvatars = new HashMap<>();
    private final Map<Long, JSONObject> pushTokens = new HashMap<>();
    private final Map<Long, Object> hotContacts = new HashMap<>();
    private boolean closed;

    private static final class Session {
        String id;
        int type;
        boolean isGroup;
        String title = "";
        long initiator;
        int version = 1;
        long activeTime;
        final List<Long> members = new ArrayList<>();
        final List<Msg> msgs = new ArrayList<>();

        long maxMsgId() {
            return msgs.size();
        }
    }

    private static final class Msg {
        long msgId;
        long sender;
        long sendTime;
        String content;
        JSONObject receipt;
        final Set<Long> readBy = new LinkedHashSet<>();
    }

    /** a member's marks in a session */
    private static final class Mark {
        long lastRead;
        boolean removed;
        long removedAt;
        long firstMsgId;
    }

    /** a versioned list of a user */
    private static final class Kept {
        long version;
        final List<Object> items = new ArrayList<>();
    }

    /** the whole data file: each area reads its own part of it */
    final JSONObject data;

    Store(JSONObject data) {
        this.data = data;
        buin = data.getIntValue("buin");
        orgId = data.getIntValue("orgId");
        entName = data.getString("name");
        JSONArray d = data.getJSONArray("depts");
        for (int i = 0; i < d.size(); i++) {
            depts.put(d.getJSONObject(i).getLong("id"), d.getJSONObject(i));
        }
        JSONArray u = data.getJSONArray("users");
        for (int i = 0; i < u.size(); i++) {
            users.put(u.getJSONObject(i).getLong("gid"), u.getJSONObject(i));
        }
        terms = data.getString("terms");
        JSONArray ss = data.getJSONArray("sessions");
        for (int i = 0; ss != null && i < ss.size(); i++) {
            JSONObject sd = ss.getJSONObject(i);
            JSONArray members = sd.getJSONArray("members");
            boolean single = sd.getString("title") == null;
            Session s = newSession(single ? members.getLong(0) + "-" + members.getLong(1) : sd.getString("id"), single ? 0 : 1, members.getLong(0));
            s.isGroup = !single;
            s.title = single ? "" : sd.getString("title");
            for (int j = 0; j < members.size(); j++) {
                s.members.add(members.getLong(j));
            }
            JSONArray msgs = sd.getJSONArray("messages");
            for (int j = 0; msgs != null && j < msgs.size(); j++) {
                Msg m = new Msg();
                m.msgId = s.maxMsgId() + 1;
                m.sender = msgs.getJSONObject(j).getLongValue("sender");
                m.sendTime = s.activeTime + j;
                JSONObject text = JSON.parseObject("{\"msgType\":0,\"text\":[{}]}");
                text.getJSONArray("text").getJSONObject(0).put("txt", msgs.getJSONObject(j).getString("text"));
                m.content = Base64.getEncoder().encodeToString(text.toJSONString().getBytes(StandardCharsets.UTF_8));
                s.msgs.add(m);
                mark(m.sender, s.id).lastRead = m.msgId;
            }
            s.activeTime += s.msgs.size();
        }
    }

    synchronized void close() {
        closed = true;
        notifyAll();
    }

    synchronized Object serve(Call c) {
        String p = c.path;
        if (p.equals("/v3/api/jgcore/login")) {
            return login(c.body);
        }
        if (p.equals("/v3/api/jginfo/term.ios")) {
            return answer("term", terms);
        }
        Long gid = c.token == null ? null : tokens.get(c.token);
        if (gid == null) {
            throw new Refusal(401, "not logged in", 401);
        }
        c.gid = gid;
        switch (p) {
            case "/v3/api/jgcore/relogin": return loginAnswer(gid, c.token);
            case "/v3/api/jgcore/logout": tokens.remove(c.token); stateChanged(gid); return null;
            case "/v3/api/jgcore/push.poll": return poll(gid, c.body.getLongValue("cursor"), c.body.getIntValue("wait"));
            case "/v3/api/jgcore/user.state.follow": return follow(gid, c.body.getJSONArray("gids"));
            case "/v3/api/jgcore/user.state.unfollow": return null;
            case "/v3/api/jgpush/apntoken.set": pushTokens.put(gid, c.body); return null;

            case "/v3/api/jgmsg/client.session.open.single": return openSingle(c);
            case "/v3/api/jgmsg/client.session.open.multiple": return openMultiple(c);
            case "/v3/api/jgmsg/client.session.info.list": return infoList(c);
            case "/v3/api/jgmsg/client.session.unread.list.snippet": return snippets(c, true);
            case "/v3/api/jgmsg/client.session.history.snippet": return snippets(c, false);
            case "/v3/api/jgmsg/client.session.update.info": return updateTitle(c);
            case "/v3/api/jgmsg/client.session.update.member": return updateMembers(c);
            case "/v3/api/jgmsg/client.session.remove": return removeSessions(c);
            case "/v3/api/jgmsg/client.message.send":
            case "/v3/api/jgmsg/client.message.at.send": return send(c);
            case "/v3/api/jgmsg/client.message.list": return listMessages(c);
            case "/v3/api/jgmsg/client.message.list.lasts": return lastMessages(c);
            case "/v3/api/jgmsg/client.message.set.has.read": return setRead(c);
            case "/v3/api/jgmsg/client.message.revoke": return revoke(c);
            case "/v3/api/jgmsg/receipt.status": return receiptStatus(c);
            case "/v3/api/jgmsg/receipt.mset": return receiptRead(c);
            case "/v3/api/jgmsg/receipt.new": return receiptNew(c);

            case "/v3/api/jginfo/event.list": return eventList(gid);
            case "/v3/api/jginfo/event.read": return eventRead(gid, c.body.getLongValue("id"));
            case "/v3/api/jginfo/collect.msg.list": return favList(gid);
            case "/v3/api/jginfo/collect.msg.add": return favAdd(c);
            case "/v3/api/jginfo/collect.msg.rem": return favRemove(c);
            case "/v3/api/jginfo/freqcontact.list": return keptList(gid, "contact", "gids");
            case "/v3/api/jginfo/freqcontact.add": return keptChange(c, "contact", true);
            case "/v3/api/jginfo/freqcontact.rem": return keptChange(c, "contact", false);
            case "/v3/api/jginfo/freqdept.list": return keptList(gid, "dept", "depts");
            case "/v3/api/jginfo/freqdept.add": return keptChange(c, "dept", true);
            case "/v3/api/jginfo/freqdept.rem": return keptChange(c, "dept", false);
            case "/v3/api/jginfo/favosession.list": return keptList(gid, "session", "ssnes");
            case "/v3/api/jginfo/favosession.add": return keptChange(c, "session", true);
            case "/v3/api/jginfo/favosession.rem": return keptChange(c, "session", false);
            case "/v3/api/jginfo/freqsession.list": return frequentSessions(gid);
            case "/v3/api/jginfo/hotcontacts/add": hotContacts.put(gid, c.body.get("info")); return null;
            case "/v3/api/jginfo/hotcontacts/get": return answer("info", hotContacts.get(gid));
            case "/v3/api/jginfo/get.common.cfg":
            case "/v3/api/jginfo/get.ent.common.cfg.single": return configGet(c);
            case "/v3/api/jginfo/set.common.cfg": return configSet(c);
            case "/v3/api/jginfo/get.ent.shortname": return answer("name", entName);
            case "/v3/api/jginfo/get.avatar.switch": return answer("switch", 1);
            case "/v3/api/jginfo/serverinfo": return answer("ack", JSON.parseObject("{\"type\":\"stand-in\",\"version\":" + SERVER_VERSION + "}"));

            case "/v3/api/jgorg/dept.expand": return expand(c.req().getLongValue("deptId"));
            case "/v3/api/jgorg/userinfo.list": return userList(c.body.getJSONArray("gids"));
            case "/v3/api/jgorg/user.detail": return userDetail(c.body.getLongValue("gid"));
            case "/v3/api/jgorg/org.db": return orgDb();

            case "/v3/api/jgfile/upload.file":
            case "/v3/api/jgfile/upload.original.image":
            case "/v3/api/jgfile/upload.audio":
            case "/v3/api/jgfile/upload.client.avatar":
            case "/v3/api/jgfile/upload.session.avatar": return upload(c);
            case "/v3/api/jgfile/search.file":
            case "/v3/api/jgfile/search.image":
            case "/v3/api/jgfile/search.audio": return answer("exist", files.containsKey(c.body.getString("fileId")));
            case "/v3/api/jgfile/avatar.fileid.list": return avatarList(c.body.getJSONArray("gids"));
            case "/v3/api/jgfile/get.session.avatar": return sessionAvatar(c);

            // ---- account and login (issue 10) ----

            // ---- chat: show and send (issue 11, J18-J27) ----

            // ---- messages: act on them (issue 11, J28-J35) ----

            // ---- groups and conversation settings (issue 12, J36-J43) ----

            // ---- special sessions (issue 12, J44-J50) ----

            // ---- contacts, search, files (issue 13, J51-J60) ----
            case "/v3/api/jginfo/identify.gen": return answer("secret", c.token);
            case "/v4/security/jwt.token.get": return answer("jwtToken", c.token);
            case "/v4/share/link": return shareLink(c);
            case "/userportal/email_invite": return emailInvite(c);
            case "/v3/api/jginfo/invite.get": return invitationConfig();
            case "/v3/api/jginfo/invite.smssend": return smsInvite(c);
            case "/v3/api/jgrca/rcalist": return rcaList();
            case "/v3/api/jgrca/deptexpand": return rcaExpand(c.body.getIntValue("entId"), c.body.getLongValue("deptId"));
            case "/v3/api/jgrca/gidlist": return rcaUserList(c.body.getJSONArray("gids"));
            case "/v3/api/jgrca/userdetail": return rcaUserDetail(c.body.getLongValue("gid"));
            case "/v3/api/jginfo/watch.user.get": return answer("rsp", answer("gids", kept(gid, "watch").items));
            case "/v3/api/jginfo/watch.user.add": return watch(c, true);
            case "/v3/api/jginfo/watch.user.rem": return watch(c, false);

            // ---- favourites, profile, settings (issue 13, J61-J70) ----

            // ---- calls, meetings, apps, QR, notifications (issue 14) ----

            default:
                if (p.startsWith("/v3/api/jgfile/download.")) {
                    return download(c.body.getString("fileId"));
                }
                throw new Refusal(404, "not served by the stand-in: " + p, 404);
        }
    }

    private static JSONObject answer(String key, Object value) {
        JSONObject json = new JSONObject();
        json.put(key, value);
        return json;
    }

    /* ---- login and push ---- */

    private JSONObject login(JSONObject b) {
        if (!"account".equals(b.getString("type"))) {
            throw new Refusal(105, "the stand-in serves account logins only");
        }
        if (b.getIntValue("buin") != buin) {
            throw new Refusal(102, "unknown enterprise " + b.getIntValue("buin"));
        }
        for (JSONObject user : users.values()) {
            if (user.getString("account").equals(b.getString("userName"))) {
                if (!user.getString("password").equals(b.getString("password"))) {
                    break;
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, user.getLong("gid"));
                stateChanged(user.getLong("gid"));
                return loginAnswer(user.getLong("gid"), token);
            }
        }
        throw new Refusal(103, "wrong account or password");
    }

    private JSONObject loginAnswer(long gid, String token) {
        JSONObject u = users.get(gid);
        JSONObject json = new JSONObject();
        json.put("token", token);
        json.put("gid", gid);
        json.put("buin", buin);
        json.put("orgId", orgId);
        json.put("userName", u.getString("account"));
        json.put("identifyToken", token);
        json.put("serverType", "stand-in");
        json.put("serverVer", SERVER_VERSION);
        json.put("cursor", pushSeq);
        json.put("user", userInfo(gid));
        return json;
    }

    private void push(long gid, JSONObject event) {
        event.put("seq", ++pushSeq);
        List<JSONObject> queue = pushes.computeIfAbsent(gid, k -> new ArrayList<>());
        queue.add(event);
        if (queue.size() > MAX_QUEUE) {
            queue.remove(0);
        }
        notifyAll();
    }

    private void pushAll(Session s, String type, long msgId) {
        for (long member : s.members) {
            JSONObject event = new JSONObject();
            event.put("type", type);
            event.put("sessionId", s.id);
            event.put("sessionVer", s.version);
            if (msgId > 0) {
                event.put("msgId", msgId);
            }
            push(member, event);
        }
    }

    /** long poll: the user's push events after cursor, waiting up to wait seconds for one */
    private JSONObject poll(long gid, long cursor, int wait) {
        long deadline = System.currentTimeMillis() + Math.min(Math.max(wait, 0), 30) * 1000L;
        JSONArray found = new JSONArray();
        while (cursor > 0 && !closed) {
            for (JSONObject event : pushes.getOrDefault(gid, new ArrayList<>())) {
                if (event.getLongValue("seq") > cursor) {
                    found.add(event);
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (!found.isEmpty() || left <= 0) {
                break;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        JSONObject json = answer("events", found);
        json.put("cursor", pushSeq);
        return json;
    }

    private JSONObject states(JSONArray gids) {
        JSONArray list = new JSONArray();
        for (int i = 0; gids != null && i < gids.size(); i++) {
            JSONObject state = answer("gid", gids.getLong(i));
            state.put("state", tokens.containsValue(gids.getLong(i)) ? 1 : 0);
            list.add(state);
        }
        return answer("users", list);
    }

    /** an event of event.list, announced by a notice of dataType 4 */
    private void event(long gid, int type, JSONObject content) {
        JSONObject event = answer("id", ++eventSeq);
        event.put("eventType", type);
        event.put("content", content);
        events.computeIfAbsent(gid, k -> new ArrayList<>()).add(event);
        JSONObject notice = answer("type", "notice");
        notice.put("dataType", 4);
        notice.put("content", "{}");
        push(gid, notice);
    }

    private JSONObject eventList(long gid) {
        return answer("events", new JSONArray(new ArrayList<>(events.getOrDefault(gid, new ArrayList<>()))));
    }

    private JSONObject eventRead(long gid, long id) {
        events.getOrDefault(gid, new ArrayList<>()).removeIf(e -> e.getLongValue("id") <= id);
        return null;
    }

    /* ---- sessions ---- */

    private Mark mark(long gid, String sessionId) {
        return marks.computeIfAbsent(gid + "/" + sessionId, k -> new Mark());
    }

    /** the session, when gid is one of its members */
    private Session session(String sessionId, long gid) {
        Session s = sessionId == null ? null : sessions.get(sessionId);
        if (s == null || !s.members.contains(gid)) {
            throw new Refusal(1007, "no such session");
        }
        return s;
    }

    private JSONObject commSession(Session s) {
        JSONObject json = new JSONObject();
        json.put("sessionId", s.id);
        json.put("type", s.type);
        json.put("isGroup", s.isGroup);
        json.put("maxMsgId", s.maxMsgId());
        json.put("activeTime", s.activeTime);
        json.put("version", s.version);
        json.put("title", s.title);
        json.put("initiator", s.initiator);
        json.put("adminList", new JSONArray());
        json.put("right", 0);
        json.put("withExtraData", false);
        json.put("member", new ArrayList<>(s.members));
        return json;
    }

    private JSONObject sessInfo(Session s, long gid) {
        Mark mark = mark(gid, s.id);
        JSONObject json = answer("commSession", commSession(s));
        json.put("lastReadMsgId", mark.lastRead);
        json.put("firstMsgId", mark.firstMsgId);
        json.put("sessionRight", 0);
        json.put("visibility", 0);
        return json;
    }

    private long[] gids(JSONArray array) {
        long[] result = new long[array == null ? 0 : array.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.getLongValue(i);
            if (!users.containsKey(result[i])) {
                throw new Refusal(1009, "no such user " + result[i]);
            }
        }
        return result;
    }

    private Session newSession(String id, int type, long initiator) {
        Session s = new Session();
        s.id = id;
        s.type = type;
        s.initiator = initiator;
        s.activeTime = System.currentTimeMillis();
        sessions.put(id, s);
        return s;
    }

    private JSONObject openSingle(Call c) {
        long[] other = gids(c.req().getJSONArray("member"));
        if (other.length != 1 || other[0] == c.gid) {
            throw new Refusal(1010, "a single session is with one other user");
        }
        String id = Math.min(c.gid, other[0]) + "-" + Math.max(c.gid, other[0]);
        Session s = sessions.get(id);
        if (s == null) {
            s = newSession(id, 0, c.gid);
            s.members.add(Math.min(c.gid, other[0]));
            s.members.add(Math.max(c.gid, other[0]));
            pushAll(s, "session", 0);
        }
        return answer("sessInfo", sessInfo(s, c.gid));
    }

    private JSONObject openMultiple(Call c) {
        JSONObject req = c.req();
        Set<Long> members = new LinkedHashSet<>();
        members.add(c.gid);
        for (long gid : gids(req.getJSONArray("member"))) {
            members.add(gid);
        }
        if (members.size() < 2) {
            throw new Refusal(1010, "a session needs another member");
        }
        Session s = newSession(UUID.randomUUID().toString(), 1, c.gid);
        s.isGroup = req.getBooleanValue("isGroup");
        s.title = req.getString("title") == null ? "" : req.getString("title");
        s.members.addAll(members);
        pushAll(s, "session", 0);
        return answer("sessInfo", sessInfo(s, c.gid));
    }

    private JSONObject infoList(Call c) {
        JSONArray ids = c.req().getJSONArray("sessionIds");
        JSONArray list = new JSONArray();
        for (int i = 0; ids != null && i < ids.size(); i++) {
            Session s = sessions.get(ids.getString(i));
            if (s != null && s.members.contains(c.gid)) {
                list.add(sessInfo(s, c.gid));
            }
        }
        return answer("sessList", list);
    }

    /** the user's sessions, newest first: the unread ones, or the history (count from before time from) */
    private JSONObject snippets(Call c, boolean unreadOnly) {
        JSONObject req = c.req();
        long from = req.getLongValue("from");
        int count = req.containsKey("count") ? req.getIntValue("count") : Integer.MAX_VALUE;
        List<Session> mine = new ArrayList<>();
        for (Session s : sessions.values()) {
            Mark mark = mark(c.gid, s.id);
            boolean removed = mark.removed && mark.removedAt >= s.maxMsgId();
            boolean unread = mark.lastRead < s.maxMsgId();
            if (s.members.contains(c.gid) && !removed && (!unreadOnly || unread) && (unreadOnly || from <= 0 || s.activeTime < from)) {
                mine.add(s);
            }
        }
        mine.sort(Comparator.comparingLong((Session s) -> s.activeTime).reversed());
        JSONArray list = new JSONArray();
        for (Session s : mine.subList(0, Math.min(count, mine.size()))) {
            Mark mark = mark(c.gid, s.id);
            JSONObject json = new JSONObject();
            json.put("sessionId", s.id);
            json.put("maxMsgId", s.maxMsgId());
            json.put("activeTime", s.activeTime);
            json.put("version", s.version);
            json.put("lastReadMsgId", mark.lastRead);
            json.put("firstMsgId", mark.firstMsgId);
            json.put("visibility", 0);
            json.put("withExtraData", false);
            if (mark.removed && mark.removedAt > 0) {
                json.put("remMsgId", mark.removedAt);
            }
            list.add(json);
        }
        return answer("sessList", list);
    }

    private JSONObject updateTitle(Call c) {
        Session s = session(c.req().getString("sessionId"), c.gid);
        if (s.type != 1) {
            throw new Refusal(1010, "a single session has no title");
        }
        s.title = c.req().getString("title") == null ? "" : c.req().getString("title");
        s.version++;
        pushAll(s, "session", 0);
        return answer("commSession", commSession(s));
    }

    private JSONObject updateMembers(Call c) {
        JSONObject req = c.req();
        Session s = session(req.getString("sessionId"), c.gid);
        if (s.type != 1) {
            throw new Refusal(1010, "members of a single session are fixed");
        }
        List<Long> before = new ArrayList<>(s.members);
        for (long gid : gids(req.getJSONArray("add"))) {
            if (!s.members.contains(gid)) {
                s.members.add(gid);
                Mark mark = mark(gid, s.id);
                mark.firstMsgId = s.maxMsgId();
                mark.lastRead = s.maxMsgId();
            }
        }
        for (long gid : gids(req.getJSONArray("rem"))) {
            if (s.members.remove(gid)) {
                event(gid, 13, answer("sessionId", s.id));
            }
        }
        if (s.members.size() < 2) {
            s.members.clear();
            s.members.addAll(before);
            throw new Refusal(1010, "a session keeps two members at least");
        }
        s.version++;
        pushAll(s, "session", 0);
        return answer("commSession", commSession(s));
    }

    private JSONObject removeSessions(Call c) {
        JSONArray list = c.body.getJSONArray("session");
        for (int i = 0; list != null && i < list.size(); i++) {
            Session s = session(list.getJSONObject(i).getString("id"), c.gid);
            Mark mark = mark(c.gid, s.id);
            mark.removed = true;
            mark.removedAt = Math.max(mark.removedAt, Math.min(list.getJSONObject(i).getLongValue("msgId"), s.maxMsgId()));
        }
        return null;
    }

    /* ---- messages ---- */

    private JSONObject msgJson(Session s, Msg m) {
        JSONObject json = new JSONObject();
        json.put("buin", buin);
        json.put("sessionId", s.id);
        json.put("sender", m.sender);
        json.put("msgId", m.msgId);
        json.put("sendTime", m.sendTime);
        json.put("content", m.content);
        if (m.receipt != null) {
            json.put("receipt", m.receipt);
        }
        return json;
    }

    private JSONObject send(Call c) {
        if (c.requestId != null && answered.containsKey(c.requestId)) {
            return answered.get(c.requestId);
        }
        JSONObject req = c.req();
        Session s = session(req.getString("sessionId"), c.gid);
        String content = req.getString("content");
        JSONObject decoded = decode(content);
        if (decoded == null) {
            throw new Refusal(1010, "content is not Base64 JSON");
        }
        Msg m = new Msg();
        m.msgId = s.maxMsgId() + 1;
        m.sender = c.gid;
        m.sendTime = Math.max(System.currentTimeMillis(), s.activeTime + 1);
        m.content = content;
        m.receipt = req.getJSONObject("receipt");
        s.msgs.add(m);
        s.activeTime = m.sendTime;
        mark(c.gid, s.id).lastRead = m.msgId;
        JSONArray at = decoded.getJSONArray("atUser");
        JSONObject reference = decoded.getJSONObject("reference");
        for (int i = 0; at != null && i < at.size(); i++) {
            long gid = at.getLongValue(i);
            if (gid != c.gid && s.members.contains(gid)) {
                JSONObject content10 = answer("sessionId", s.id);
                content10.put("msgId", m.msgId);
                content10.put("reply", reference != null && reference.getLongValue("sender") == gid);
                event(gid, 10, content10);
            }
        }
        pushAll(s, "msg", m.msgId);
        JSONObject result = answer("msgId", m.msgId);
        result.put("timex", m.sendTime);
        JSONObject json = answer("result", result);
        if (c.requestId != null) {
            answered.put(c.requestId, json);
        }
        return json;
    }

    private static JSONObject decode(String base64) {
        try {
            Object json = JSON.parse(new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8));
            return json instanceof JSONObject ? (JSONObject) json : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private JSONObject listMessages(Call c) {
        JSONObject req = c.req();
        Session s = session(req.getString("sessionId"), c.gid);
        long from = Math.max(Math.max(req.getLongValue("from"), 1), mark(c.gid, s.id).firstMsgId + 1);
        long to = Math.min(req.getLongValue("to"), s.maxMsgId());
        JSONArray list = new JSONArray();
        for (long id = from; id <= to; id++) {
            list.add(msgJson(s, s.msgs.get((int) id - 1)));
        }
        return answer("msgList", list);
    }

    private JSONObject lastMessages(Call c) {
        JSONArray ids = c.body.getJSONArray("sessions");
        JSONArray list = new JSONArray();
        for (int i = 0; ids != null && i < ids.size(); i++) {
            Session s = sessions.get(ids.getString(i));
            if (s != null && s.members.contains(c.gid) && s.maxMsgId() > mark(c.gid, s.id).firstMsgId) {
                list.add(msgJson(s, s.msgs.get(s.msgs.size() - 1)));
            }
        }
        return answer("ack", answer("msgs", list));
    }

    private JSONObject setRead(Call c) {
        JSONObject req = c.req();
        Session s = session(req.getString("sessionId"), c.gid);
        long msgId = Math.min(req.getLongValue("msgId"), s.maxMsgId());
        Mark mark = mark(c.gid, s.id);
        if (msgId > mark.lastRead) {
            mark.lastRead = msgId;
            if (!req.getBooleanValue("keepReceipt")) {
                for (Msg m : s.msgs.subList(0, (int) msgId)) {
                    readReceipt(s, m, c.gid);
                }
            }
            JSONObject read = answer("type", "read");
            read.put("sessionId", s.id);
            read.put("msgId", msgId);
            push(c.gid, read);
        }
        return null;
    }

    private Msg message(Session s, long msgId) {
        if (msgId < 1 || msgId > s.maxMsgId()) {
            throw new Refusal(1008, "no such message");
        }
        return s.msgs.get((int) msgId - 1);
    }

    private JSONObject revoke(Call c) {
        JSONObject req = c.req();
        Session s = session(req.getString("sessionId"), c.gid);
        Msg m = message(s, req.getLongValue("msgId"));
        boolean admin = m.sender != c.gid;
        if (admin && s.initiator != c.gid) {
            throw new Refusal(1010, "only the sender or the session's initiator can revoke");
        }
        JSONObject marker = answer("msgType", 20);
        marker.put("text", new JSONArray());
        marker.put("adminRevoke", admin);
        m.content = Base64.getEncoder().encodeToString(marker.toJSONString().getBytes(StandardCharsets.UTF_8));
        for (long member : s.members) {
            JSONObject content = answer("sessionId", s.id);
            content.put("msgId", m.msgId);
            content.put("adminRevoke", admin);
            event(member, 11, content);
        }
        return null;
    }

    private void readReceipt(Session s, Msg m, long reader) {
        if (m.receipt != null && m.sender != reader && m.readBy.add(reader)) {
            JSONObject change = answer("seq", ++receiptSeq);
            change.put("sessionId", s.id);
            change.put("msgId", m.msgId);
            receiptChanges.computeIfAbsent(m.sender, k -> new ArrayList<>()).add(change);
        }
    }

    private JSONObject receiptStatus(Call c) {
        Session s = session(c.body.getString("sessionId"), c.gid);
        return answer("read", new ArrayList<>(message(s, c.body.getLongValue("msgId")).readBy));
    }

    private JSONObject receiptRead(Call c) {
        Session s = session(c.body.getString("sessionId"), c.gid);
        JSONArray ids = c.body.getJSONArray("msgIds");
        for (int i = 0; ids != null && i < ids.size(); i++) {
            readReceipt(s, message(s, ids.getLongValue(i)), c.gid);
        }
        return null;
    }

    /** the reads of the caller's receipt messages since version */
    private JSONObject receiptNew(Call c) {
        long version = c.body.getLongValue("version");
        long newest = version;
        Map<String, JSONObject> changed = new LinkedHashMap<>();
        for (JSONObject change : receiptChanges.getOrDefault(c.gid, new ArrayList<>())) {
            if (change.getLongValue("seq") > version) {
                newest = Math.max(newest, change.getLongValue("seq"));
                Session s = sessions.get(change.getString("sessionId"));
                JSONObject item = answer("sessionId", s.id);
                item.put("msgId", change.getLongValue("msgId"));
                item.put("read", new ArrayList<>(message(s, change.getLongValue("msgId")).readBy));
                changed.put(s.id + "/" + item.getLongValue("msgId"), item);
            }
        }
        JSONObject json = answer("version", newest);
        json.put("list", new ArrayList<>(changed.values()));
        return json;
    }

    /* ---- favourites, frequent lists, config ---- */

    private Kept kept(long gid, String kind) {
        return kept.computeIfAbsent(kind + "/" + gid, k -> new Kept());
    }

    private JSONObject favList(long gid) {
        Kept favs = kept(gid, "fav");
        JSONObject json = answer("version", favs.version);
        json.put("list", favs.items);
        return json;
    }

    private JSONObject favAdd(Call c) {
        Kept favs = kept(c.gid, "fav");
        JSONArray add = c.body.getJSONArray("add");
        for (int i = 0; add != null && i < add.size(); i++) {
            JSONObject item = add.getJSONObject(i);
            Session s = session(item.getString("sessionId"), c.gid);
            message(s, item.getLongValue("msgId"));
            for (Object old : favs.items) {
                JSONObject o = (JSONObject) old;
                if (o.getString("sessionId").equals(s.id) && o.getLongValue("msgId") == item.getLongValue("msgId")) {
                    throw new Refusal(4004, "already a favourite");
                }
            }
            favs.items.add(item);
        }
        return answer("version", ++favs.version);
    }

    private JSONObject favRemove(Call c) {
        Kept favs = kept(c.gid, "fav");
        JSONArray rem = c.body.getJSONArray("rem");
        for (int i = 0; rem != null && i < rem.size(); i++) {
            JSONObject item = rem.getJSONObject(i);
            favs.items.removeIf(o -> ((JSONObject) o).getString("sessionId").equals(item.getString("sessionId"))
                    && ((JSONObject) o).getLongValue("msgId") == item.getLongValue("msgId"));
        }
        return answer("version", ++favs.version);
    }

    private JSONObject keptList(long gid, String kind, String key) {
        Kept list = kept(gid, kind);
        JSONObject json = answer("version", list.version);
        json.put(key, list.items);
        return json;
    }

    private JSONObject keptChange(Call c, String kind, boolean add) {
        Kept list = kept(c.gid, kind);
        JSONArray items = c.body.getJSONArray(add ? "add" : "rem");
        for (int i = 0; items != null && i < items.size(); i++) {
            Object item = kind.equals("session") ? items.getString(i) : (Object) items.getLong(i);
            if (kind.equals("contact")) {
                gids(new JSONArray(List.of(item)));
            } else if (kind.equals("dept") && !depts.containsKey((Long) item)) {
                throw new Refusal(2001, "no such department " + item);
            } else if (kind.equals("session")) {
                session((String) item, c.gid);
            }
            list.items.remove(item);
            if (add) {
                list.items.add(item);
            }
        }
        return answer("version", ++list.version);
    }

    /** the sessions the user has written in, most messages first */
    private JSONObject frequentSessions(long gid) {
        Map<String, Integer> counts = new HashMap<>();
        for (Session s : sessions.values()) {
            for (Msg m : s.msgs) {
                if (m.sender == gid && s.members.contains(gid)) {
                    counts.merge(s.id, 1, Integer::sum);
                }
            }
        }
        List<String> ids = new ArrayList<>(counts.keySet());
        ids.sort((a, b) -> counts.get(b) - counts.get(a));
        JSONObject json = answer("version", 1);
        json.put("ssnes", ids.subList(0, Math.min(10, ids.size())));
        return json;
    }

    /** common config: one namespace of keys (the keys carry their scope, e.g. "mute:<sessionId>") */
    private JSONObject configGet(Call c) {
        JSONObject value = config.get(c.body.getString("key"));
        if (value == null) {
            throw new Refusal(6002, "no such key");
        }
        if (value.getLongValue("version") == c.body.getLongValue("version")) {
            throw new Refusal(6001, "unchanged");
        }
        return (JSONObject) value.clone();
    }

    /** a value written with a gid is that user's, with a sessionId its members'; they hear of the change (notice 9) */
    private JSONObject configSet(Call c) {
        JSONObject b = c.body;
        List<Long> concerned = new ArrayList<>(users.keySet());
        if (b.getString("sessionId") != null) {
            concerned = session(b.getString("sessionId"), c.gid).members;
        } else if (b.containsKey("gid")) {
            if (b.getLongValue("gid") != c.gid) {
                throw new Refusal(1010, "another user's setting");
            }
            concerned = List.of(c.gid);
        }
        JSONObject old = config.get(b.getString("key"));
        long version = old == null ? 0 : old.getLongValue("version");
        if (b.getLongValue("version") < version) {
            throw new Refusal(6000, "stale version " + b.getLongValue("version") + " < " + version);
        }
        JSONObject value = answer("value", b.getString("value"));
        value.put("version", version + 1);
        config.put(b.getString("key"), value);
        for (long gid : concerned) {
            JSONObject notice = answer("type", "notice");
            notice.put("dataType", 9);
            notice.put("content", answer("key", b.getString("key")).toJSONString());
            push(gid, notice);
        }
        return answer("version", version + 1);
    }

    /* ---- org ---- */

    private JSONObject userInfo(long gid) {
        JSONObject u = users.get(gid);
        JSONObject json = answer("gid", gid);
        json.put("account", u.getString("account"));
        json.put("chsName", u.getString("name"));
        json.put("engName", u.getString("engName"));
        json.put("gender", u.getIntValue("gender"));
        json.put("email", u.getString("email"));
        json.put("mobile", u.getString("mobile"));
        json.put("phone", u.getString("phone"));
        return json;
    }

    private JSONObject expand(long deptId) {
        if (deptId != 0 && !depts.containsKey(deptId)) {
            throw new Refusal(2001, "no such department " + deptId);
        }
        JSONArray dept = new JSONArray();
        for (JSONObject d : depts.values()) {
            if (d.getLongValue("pid") == deptId) {
                dept.add(d);
            }
        }
        JSONArray user = new JSONArray();
        JSONArray relation = new JSONArray();
        for (JSONObject u : users.values()) {
            if (u.getLongValue("dept") == deptId) {
                user.add(userInfo(u.getLongValue("gid")));
                JSONObject r = answer("gid", u.getLongValue("gid"));
                r.put("position", u.getString("position"));
                r.put("weight", 0);
                r.put("sortId", relation.size());
                relation.add(r);
            }
        }
        JSONObject ack = answer("dept", dept);
        ack.put("user", user);
        ack.put("relation", relation);
        return answer("deptExpandAck", ack);
    }

    private JSONObject userList(JSONArray gids) {
        JSONArray user = new JSONArray();
        JSONArray absence = new JSONArray();
        for (int i = 0; gids != null && i < gids.size(); i++) {
            if (users.containsKey(gids.getLong(i))) {
                user.add(userInfo(gids.getLong(i)));
            } else {
                absence.add(gids.getLong(i));
            }
        }
        JSONObject ack = answer("user", user);
        ack.put("absence", absence);
        ack.put("deleteList", new JSONArray());
        return answer("userInfoListAck", ack);
    }

    private JSONObject userDetail(long gid) {
        JSONObject u = users.get(gid);
        if (u == null) {
            throw new Refusal(1009, "no such user " + gid);
        }
        JSONObject position = answer("deptId", u.getLongValue("dept"));
        JSONObject dept = depts.get(u.getLong("dept"));
        position.put("deptName", dept == null ? "" : dept.getString("name"));
        position.put("position", u.getString("position"));
        position.put("weight", 0);
        JSONObject detail = answer("userInfo", userInfo(gid));
        detail.put("positions", List.of(position));
        detail.put("deleted", false);
        return answer("userDetail", detail);
    }

    /* ---- files ---- */

    private JSONObject upload(Call c) {
        byte[] data = c.parts.get("file");
        if (data == null) {
            throw new Refusal(1010, "no file part");
        }
        String fileId;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            fileId = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        files.put(fileId, data);
        if (c.path.endsWith("upload.client.avatar")) {
            avatars.put(c.gid, fileId);
        } else if (c.path.endsWith("upload.session.avatar")) {
            sessionAvatars.put(session(c.text("sessionId"), c.gid).id, fileId);
        }
        byte[] preview = c.parts.get("preview");
        if (preview != null && c.text("previewId") != null) {
            files.put(c.text("previewId"), preview);
        }
        return answer("fileId", fileId);
    }

    private byte[] download(String fileId) {
        byte[] data = fileId == null ? null : files.get(fileId);
        if (data == null) {
            throw new Refusal(1103, "no such file");
        }
        return data;
    }

    private JSONObject avatarList(JSONArray gids) {
        JSONArray list = new JSONArray();
        for (int i = 0; gids != null && i < gids.size(); i++) {
            String fileId = avatars.get(gids.getLong(i));
            if (fileId != null) {
                JSONObject item = answer("gid", gids.getLong(i));
                item.put("fileId", fileId);
                list.add(item);
            }
        }
        return answer("list", list);
    }

    private JSONObject sessionAvatar(Call c) {
        Session s = session(c.body.getString("sessionId"), c.gid);
        return answer("fileId", sessionAvatars.getOrDefault(s.id, ""));
    }

    /* ---- account and login (issue 10) ---- */

    /* ---- chat: show and send (issue 11, J18-J27) ---- */

    /* ---- messages: act on them (issue 11, J28-J35) ---- */

    /* ---- groups and conversation settings (issue 12, J36-J43) ---- */

    /* ---- special sessions (issue 12, J44-J50) ---- */

    /* ---- contacts, search, files (issue 13, J51-J60) ---- */

    /** the invitation link of each user (/v4/share/link {path, reset}), a new one on reset */
    private final Map<Long, JSONObject> shareLinks = new HashMap<>();
    /** the e-mail addresses invited (/userportal/email_invite {emails}), by the inviting user */
    final Map<Long, List<String>> emailInvites = new HashMap<>();

    private JSONObject shareLink(Call c) {
        JSONObject link = shareLinks.get(c.gid);
        if (link == null || c.body.getBooleanValue("reset")) {
            String key = UUID.randomUUID().toString().substring(0, 8);
            link = answer("linkUrl", "https://join.felo.me/" + key);
            link.put("expireTime", System.currentTimeMillis() / 1000 + 7 * 24 * 3600);
            link.put("buin", buin);
            link.put("path", c.body.getString("path"));
            link.put("inviteGid", c.gid);
            link.put("inviteName", users.get(c.gid).getString("name"));
            link.put("entName", entName);
            link.put("data", key);
            JSONObject extra = answer("teamCode", String.format("%06d", Math.abs(key.hashCode()) % 1000000));
            extra.put("teamName", entName);
            link.put("extraData", extra);
            shareLinks.put(c.gid, link);
        }
        return answer("data", link);
    }

    /** the SMS invitations sent (invite.smssend {gids, content}): the mobile numbers with the text, by the inviting user */
    final Map<Long, List<String>> smsInvites = new HashMap<>();

    /** invite.get: invitations by SMS are on, with the enterprise's template and link */
    private JSONObject invitationConfig() {
        JSONObject json = answer("enable", true);
        json.put("enableSms", true);
        json.put("template", "Join " + entName + " on Youdu: https://join.felo.me/" + buin);
        json.put("url", "https://join.felo.me/" + buin);
        return json;
    }

    private JSONObject smsInvite(Call c) {
        JSONArray gids = c.body.getJSONArray("gids");
        if (gids == null || gids.isEmpty() || c.body.getString("content") == null) {
            throw new Refusal(1010, "no one to invite or no text");
        }
        for (int i = 0; i < gids.size(); i++) {
            JSONObject u = users.get(gids.getLong(i));
            if (u == null) {
                throw new Refusal(1009, "no such user " + gids.get(i));
            }
            smsInvites.computeIfAbsent(c.gid, k -> new ArrayList<>()).add(u.getString("mobile") + ": " + c.body.getString("content"));
        }
        return null;
    }

    private JSONObject emailInvite(Call c) {
        JSONArray emails = c.body.getJSONArray("emails");
        if (emails == null || emails.isEmpty()) {
            throw new Refusal(1010, "no e-mail address");
        }
        emailInvites.computeIfAbsent(c.gid, k -> new ArrayList<>()).addAll(emails.toJavaList(String.class));
        return answer("data", answer("count", emails.size()));
    }

    /** the org database file made by the last org.db call, which the next one hands out */
    private String orgDbFileId;

    /**
     * the org database of the users and departments (org.db {orgId, version}): the server makes the
     * file when asked and answers {"wait":true} meanwhile; a later call gets {fileId} of the file made
     */
    private JSONObject orgDb() {
        if (orgDbFileId == null) {
            orgDbFileId = buildOrgDb();
            return answer("wait", true);
        }
        String fileId = orgDbFileId;
        orgDbFileId = buildOrgDb();
        return answer("fileId", fileId);
    }

    private String buildOrgDb() {
        OrgDbFile.Table user = new OrgDbFile.Table("t_user", "CREATE TABLE t_user (gid INTEGER PRIMARY KEY, account TEXT, chsName TEXT,"
                + " engName TEXT, gender INTEGER, mobile TEXT, email TEXT, phone TEXT, deleted INTEGER)");
        OrgDbFile.Table dept = new OrgDbFile.Table("t_dept", "CREATE TABLE t_dept (deptId INTEGER PRIMARY KEY, parentId INTEGER,"
                + " deptName TEXT, sortId INTEGER)");
        OrgDbFile.Table deptUser = new OrgDbFile.Table("t_deptuser", "CREATE TABLE t_deptuser (deptId INTEGER NOT NULL, gid INTEGER NOT NULL,"
                + " position TEXT NOT NULL, posWeight INTEGER NOT NULL, sortId INTEGER NOT NULL, PRIMARY KEY (deptId, gid))", 0, 1);
        OrgDbFile.Table search = new OrgDbFile.Table("t_search", "CREATE TABLE t_search (gid INTEGER, stype INTEGER, value TEXT)");
        for (JSONObject d : depts.values()) {
            dept.add(d.getLongValue("id"), null, d.getLongValue("pid"), d.getString("name"), d.getIntValue("sortId"));
        }
        for (JSONObject u : users.values()) {
            long gid = u.getLongValue("gid");
            user.add(gid, null, u.getString("account"), u.getString("name"), u.getString("engName"), u.getIntValue("gender"),
                    u.getString("mobile"), u.getString("email"), u.getString("phone"), 0);
            deptUser.add(deptUser.rows.size() + 1, u.getLongValue("dept"), gid, u.getString("position"), 0, deptUser.rows.size());
            String[] values = {u.getString("account"), u.getString("engName"), u.getString("name")};
            for (int stype = 0; stype < values.length; stype++) {
                search.add(search.rows.size() + 1, gid, stype, values[stype]);
            }
        }
        byte[] db = OrgDbFile.write(List.of(user, dept, deptUser, search));
        String fileId = "org-" + Integer.toHexString(java.util.Arrays.hashCode(db));
        files.put(fileId, db);
        return fileId;
    }

    /** the users who follow a user's online state (user.state.follow), by the followed gid */
    private final Map<Long, Set<Long>> followers = new HashMap<>();

    private JSONObject follow(long follower, JSONArray gids) {
        for (int i = 0; gids != null && i < gids.size(); i++) {
            followers.computeIfAbsent(gids.getLong(i), k -> new LinkedHashSet<>()).add(follower);
        }
        return states(gids);
    }

    /**
     * a login or logout of gid: its followers get its state (push "state"), and on a login the users
     * watching it (watch.user.add) an online notice (notice dataType 5, type 0)
     */
    private void stateChanged(long gid) {
        JSONObject state = (JSONObject) states(new JSONArray(List.of(gid))).getJSONArray("users").get(0);
        for (long follower : followers.getOrDefault(gid, new LinkedHashSet<>())) {
            JSONObject event = answer("type", "state");
            event.put("users", List.of(state));
            push(follower, event);
        }
        if (state.getIntValue("state") == 0) {
            return;
        }
        for (long watcher : users.keySet()) {
            if (watcher != gid && kept(watcher, "watch").items.contains(gid)) {
                JSONObject online = answer("type", 0);
                online.put("content", answer("gid", gid));
                JSONObject notice = answer("type", "notice");
                notice.put("dataType", 5);
                notice.put("content", online.toJSONString());
                push(watcher, notice);
            }
        }
    }

    /** "notify me when online": the caller's watch list */
    private JSONObject watch(Call c, boolean add) {
        Kept list = kept(c.gid, "watch");
        JSONArray gids = c.req().getJSONArray("gids");
        for (int i = 0; gids != null && i < gids.size(); i++) {
            gids(new JSONArray(List.of(gids.getLong(i))));
            list.items.remove(gids.getLong(i));
            if (add) {
                list.items.add(gids.getLong(i));
            }
        }
        list.version++;
        return null;
    }

    /** the related enterprises of the data file ("rca": entId, name, depts, users with gids entId * 10^9 + n) */
    private JSONObject rca(int entId) {
        JSONArray all = data.getJSONArray("rca");
        for (int i = 0; all != null && i < all.size(); i++) {
            if (all.getJSONObject(i).getIntValue("entId") == entId) {
                return all.getJSONObject(i);
            }
        }
        throw new Refusal(1010, "no related enterprise " + entId);
    }

    private JSONObject rcaList() {
        JSONArray lst = new JSONArray();
        JSONArray all = data.getJSONArray("rca");
        for (int i = 0; all != null && i < all.size(); i++) {
            JSONObject item = answer("entId", all.getJSONObject(i).getIntValue("entId"));
            item.put("name", all.getJSONObject(i).getString("name"));
            item.put("show", true);
            lst.add(item);
        }
        return answer("lst", lst);
    }

    private JSONObject rcaUser(long gid) {
        JSONArray us = rca((int) (gid / 1000000000L)).getJSONArray("users");
        for (int i = 0; i < us.size(); i++) {
            if (us.getJSONObject(i).getLongValue("gid") == gid) {
                return us.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject rcaUserInfo(JSONObject u) {
        JSONObject json = answer("gid", u.getLongValue("gid"));
        json.put("account", u.getString("account"));
        json.put("chsName", u.getString("name"));
        json.put("engName", u.getString("engName"));
        json.put("gender", u.getIntValue("gender"));
        json.put("email", u.getString("email"));
        json.put("mobile", u.getString("mobile"));
        return json;
    }

    private JSONObject rcaExpand(int entId, long deptId) {
        JSONObject ent = rca(entId);
        JSONArray dept = new JSONArray();
        for (Object d : ent.getJSONArray("depts")) {
            if (((JSONObject) d).getLongValue("pid") == deptId) {
                dept.add(d);
            }
        }
        JSONArray user = new JSONArray();
        JSONArray relation = new JSONArray();
        for (Object o : ent.getJSONArray("users")) {
            JSONObject u = (JSONObject) o;
            if (u.getLongValue("dept") == deptId) {
                user.add(rcaUserInfo(u));
                JSONObject r = answer("gid", u.getLongValue("gid"));
                r.put("position", u.getString("position"));
                r.put("weight", 0);
                r.put("sortId", relation.size());
                relation.add(r);
            }
        }
        JSONObject ack = answer("dept", dept);
        ack.put("user", user);
        ack.put("relation", relation);
        return answer("deptExpandAck", ack);
    }

    private JSONObject rcaUserList(JSONArray gids) {
        JSONArray user = new JSONArray();
        JSONArray absence = new JSONArray();
        for (int i = 0; gids != null && i < gids.size(); i++) {
            JSONObject u = rcaUser(gids.getLongValue(i));
            if (u != null) {
                user.add(rcaUserInfo(u));
            } else {
                absence.add(gids.getLong(i));
            }
        }
        JSONObject ack = answer("user", user);
        ack.put("absence", absence);
        ack.put("deleteList", new JSONArray());
        return answer("userInfoListAck", ack);
    }

    private JSONObject rcaUserDetail(long gid) {
        JSONObject u = rcaUser(gid);
        if (u == null) {
            throw new Refusal(1009, "no such user " + gid);
        }
        JSONObject position = answer("deptId", u.getLongValue("dept"));
        for (Object d : rca((int) (gid / 1000000000L)).getJSONArray("depts")) {
            if (((JSONObject) d).getLongValue("id") == u.getLongValue("dept")) {
                position.put("deptName", ((JSONObject) d).getString("name"));
            }
        }
        position.put("position", u.getString("position"));
        position.put("weight", 0);
        JSONObject detail = answer("userInfo", rcaUserInfo(u));
        detail.put("positions", List.of(position));
        detail.put("deleted", false);
        return answer("userDetail", detail);
    }

    /* ---- favourites, profile, settings (issue 13, J61-J70) ---- */

    /* ---- calls, meetings, apps, QR, notifications (issue 14) ---- */
}
