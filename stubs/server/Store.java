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
import java.util.Collection;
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
 * message gets the revoke marker {"msgType":20}; one's own message can be revoked for revokeMsgTime seconds
 * (data "messages"), the data file's messages were sent minutesAgo (0 if not given). A resent request (same X-Youdu-Request-Id) gets the
 * first answer.</li>
 * <li>Push: each user has a queue read by /v3/api/jgcore/push.poll {cursor, wait} (long poll from the
 * cursor the login answered; cursor 0 answers the current one). Types: msg {sessionId, msgId, sessionVer}, session {sessionId,
 * sessionVer}, read {sessionId, msgId} (to the reader's devices), notice {dataType, content}
 * (4 events, 5 immediate events {type, content}: 6 a receipt message read {sessionId, msgId, gid, version},
 * 11 a reaction {sessId, msgId, content, type 0 sent / 1 cancelled, sender}, 9 common config {key}),
 * kickout {operator, reason, desc} (an event with a token goes to that session's poll only).</li>
 * <li>Events (jginfo/event.list, notice dataType 4): 10 @mention, 11 revoke, 13 removed from a session.</li>
 * <li>Reactions: the reaction host's calls (/v4/reaction/send|cancel {sessId, msgId, content}; the app's own
 * go to a fixed https address, so only another device's calls come here), kept per message and announced to
 * the session's members by notice 5 type 11. User states: 1 on a PC, 4 on a phone only, 0 offline.</li>
 * <li>Favourite messages and the frequent-contact / department / session lists each have a version
 * raised by every change; common config is one key-value store with versions (6001 unchanged,
 * 6002 no such key, 6000 stale version), written by a user for himself (gid), a session's members
 * (sessionId) or anyone. Its versions come from one sequence over all keys: the later change has the
 * higher version, by which the app weighs a chat's setting against the global one.</li>
 * <li>Files (uploads, avatars) are kept by fileId = MD5 of their bytes and downloaded by it.</li>
 * <li>org.db: the org database file (SQLite, written by OrgDbFile from the users and departments:
 * t_user, t_dept, t_deptuser and the search table t_search), kept as a file by its fileId, which the
 * app downloads whole (download.org) at login, made at once; until the app has it, it builds the tree by
 * dept.expand.</li>
 * <li>Contacts: online state follows login/logout (push "state" to the users who followed it with
 * user.state.follow; a watcher of watch.user.add gets notice dataType 5 {type 0, content {gid}}), the
 * related enterprises of the data file ("rca", jgrca/rcalist, deptexpand, gidlist, userdetail; a chat with
 * their users: jgrca/sessionopen, a single session of type 10, and jgrca/msgsend, their side's messages
 * handed on by rcaSend),
 * invitations (invite.get, invite.smssend; the Felo V4 /v4/share/link and /userportal/email_invite,
 * authorized by /v4/security/jwt.token.get and jginfo/identify.gen, both the session token).</li>
 * </ul>
 * Refusals: 401 no session (HTTP 401), 404 path not served (HTTP 404), 102 unknown buin,
 * 103 wrong account or password, 105 an unknown login type, 106 wrong SMS code, 107 invalid login key,
 * 108 no user of a mobile, 311 an SMS code needed (answered with the masked mobile), 1007 no such
 * session or not a member, 1008 no such message, 1009 no such user, 1010 not allowed, 1011 past the
 * time to revoke, 1043 wrong password, 1103 no such file, 2001 no such department, 3104 no such app,
 * 4004 already a favourite.
 */
final class Store {
    private static final int MAX_QUEUE = 1000;
    /**
     * the Youdu server version the stand-in answers as, the newest the app knows (2.6: receipts; 3.0: the
     * phone-notification switch of the client manager; 3.1: groups kept among the frequent ones; 202.7.73:
     * group admins)
     */
    private static final int SERVER_VERSION = 20207073;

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
    private long configSeq;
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
        /** the admins besides the initiator, and what members may do (SessionInfo.RIGHT_*: 1 edit, 2 add, 4 exit, 8 upload) */
        final List<Long> admins = new ArrayList<>();
        int right;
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
        accountUsers();
        JSONArray ss = data.getJSONArray("sessions");
        for (int i = 0; ss != null && i < ss.size(); i++) {
            JSONObject sd = ss.getJSONObject(i);
            JSONArray members = sd.getJSONArray("members");
            boolean single = sd.getString("title") == null;
            Session s = newSession(single ? members.getLong(0) + "-" + members.getLong(1) : sd.getString("id"), single ? 0 : 1, members.getLong(0));
            s.isGroup = !single;
            s.title = single ? "" : sd.getString("title");
            s.right = sd.getIntValue("right");
            s.admins.addAll(sd.getJSONArray("admins") == null ? List.of() : sd.getJSONArray("admins").toJavaList(Long.class));
            for (int j = 0; j < members.size(); j++) {
                s.members.add(members.getLong(j));
            }
            JSONArray msgs = sd.getJSONArray("messages");
            for (int j = 0; msgs != null && j < msgs.size(); j++) {
                Msg m = new Msg();
                m.msgId = s.maxMsgId() + 1;
                m.sender = msgs.getJSONObject(j).getLongValue("sender");
                m.sendTime = s.activeTime + j - msgs.getJSONObject(j).getLongValue("minutesAgo") * 60000;
                JSONObject text = JSON.parseObject("{\"msgType\":0,\"text\":[{}]}");
                text.getJSONArray("text").getJSONObject(0).put("txt", msgs.getJSONObject(j).getString("text"));
                m.content = Base64.getEncoder().encodeToString(text.toJSONString().getBytes(StandardCharsets.UTF_8));
                s.msgs.add(m);
                mark(m.sender, s.id).lastRead = m.msgId;
            }
            s.activeTime += s.msgs.size();
        }
        appsData();
        specialSessions();
        channelsData();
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
        if (ACCOUNT_OPEN.contains(p)) {
            return accountOpen(c);
        }
        if (p.startsWith("/download/apk/")) {
            return apk(p);
        }
        if (p.equals("/v4/security/jwt.token.get")) {
            return jwt(c.body);
        }
        if (p.startsWith("/api/felo-minutes/anonymous/")) {
            return meetingOpen(c);
        }
        Long gid = c.token == null ? null : tokens.containsKey(c.token) ? tokens.get(c.token) : identifies.get(c.token);
        if (gid == null) {
            throw new Refusal(401, "not logged in", 401);
        }
        c.gid = gid;
        switch (p) {
            case "/v3/api/jgcore/relogin": return loginAnswer(gid, c.token);
            case "/v3/api/jgcore/logout": tokens.remove(c.token); stateChanged(gid); return null;
            case "/v3/api/jgcore/push.poll": return poll(gid, c.token, c.body.getLongValue("cursor"), c.body.getIntValue("wait"));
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

            // ---- account and login ----
            case "/web/mobile-bind": users.get(gid).put("mobile", c.body.getString("mobile")); return null; // the binding page, once the user confirms
            case "/v3/api/jginfo/loginkey.gen": return answer("loginKey", newLoginKey(gid));
            case "/v3/api/jginfo/login.devicelist": return deviceList(gid);
            case "/v3/api/jginfo/device.setwipe": return setWipe(c);
            case "/v3/api/jgpush/logindevices.list": return onlineDevices(gid);
            case "/v3/api/jginfo/kickout.mine": return kickOutMine(c);
            case "/v3/api/jgpush/pushmode/msgalways.get": return answer("on", msgAlways.getOrDefault(gid, true));
            case "/v3/api/jgpush/pushmode/msgalways.set": msgAlways.put(gid, c.body.getBooleanValue("on")); return null;
            case "/v3/api/jginfo/get.changepwd.switch": return answer("value", users.get(gid).getBooleanValue("mustChangePassword"));
            case "/v3/api/jgorg/authinfo.update": return changePassword(c);
            case "/v3/api/jgapp/app.url.get": return appUrl(c.body.getString("appId"), c.body.getString("params"));

            // ---- chat: show and send ----

            // ---- messages: act on them ----
            case "/v4/reaction/send": return react(c, true);
            case "/v4/reaction/cancel": return react(c, false);

            // ---- groups and conversation settings ----
            case "/v3/api/jgmsg/session.updateadmin": return updateAdmins(c);
            case "/v3/api/jgmsg/session.updateright": return updateRight(c);
            case "/v3/api/jgmsg/session.exit": return exitSession(c);
            case "/v3/api/jgmsg/session.destroy": return destroySession(c);
            case "/v3/api/jgpush/pushmode/set.android": return pushModeSet(c);
            case "/v3/api/jgpush/pushmode/get.android": return (JSONObject) pushMode(gid).clone();
            case "/v3/api/ydnetdisk/session.file.search": return spaceSearch(c);
            case "/v3/api/ydnetdisk/session.file.upload": return spaceUpload(c);
            case "/v3/api/ydnetdisk/session.file.download": return spaceDownload(c);
            case "/v3/api/ydnetdisk/file.moveto.session": return spaceMoveTo(c);

            // ---- special sessions ----
            case "/v4/channel/create": return channelCreate(c);
            case "/v4/channel/info": return answer("data", channelJson(channel(c.body.getString("sessionId"), 0), c.gid));
            case "/v4/channel/channel_info": return channelByUuid(c);
            case "/v4/channel/update": return channelUpdate(c);
            case "/v4/channel/share": return answer("data", answer("link", "https://felo.me/joinchannel/" + channels.get(session(c.body.getString("sessionId"), c.gid).id) + "/"));
            case "/v4/channel/subscribe": return channelMember(c, true);
            case "/v4/channel/unsubscribe": return channelMember(c, false);
            case "/v4/channel/revoke": return revoke(c);
            case "/v4/channel/comment/create": return commentSession(c);
            case "/v4/channel/comment/count_list": return commentCounts(c);
            case "/v4/channel/comment/get_channel": return answer("data", channelJson(channel(commentOf.get(c.body.getString("commentSessionId")).split("#")[0], 0), c.gid));
            case "/v3/api/jgmsg/appsession.open": return openApp(c);
            case "/v3/api/jgmsg/appsession.send": return send(c);
            case "/v3/api/jgapp/ent.app.menumsg.get": return appMenuClick(c);
            case "/v3/api/jgapp/chatext/get": return chatExts(c.body.getLongValue("version"));
            case "/v3/api/jgapp/export/upload.complex.zip": return exportMessages(c);
            case "/v3/api/jgapp/export/list": return answer("messages", exports.getOrDefault(gid, new JSONArray()));
            case "/v3/api/jghelper/session.info": return answer("rsp", deskInfo(desk(c)));
            case "/v3/api/jghelper/message.list": return answer("rsp", deskMessages(desk(c), c.req().getLongValue("from"), c.req().getLongValue("count")));
            case "/v3/api/jghelper/message.send":
            case "/v3/api/jghelper/message.send.extend": return answer("rsp", deskSend(desk(c), c.req().getString("content")));
            case "/v3/api/jghelper/set.has.read": desk(c).lastRead = Math.max(desk(c).lastRead, c.req().getLongValue("msgId")); return null;

            // ---- contacts, search, files ----
            case "/v4/share/link": return shareLink(c);
            case "/userportal/email_invite": return emailInvite(c);
            case "/v3/api/jginfo/invite.get": return invitationConfig();
            case "/v3/api/jginfo/invite.smssend": return smsInvite(c);
            case "/v3/api/jgrca/rcalist": return rcaList();
            case "/v3/api/jgrca/deptexpand": return rcaExpand(c.body.getIntValue("entId"), c.body.getLongValue("deptId"));
            case "/v3/api/jgrca/gidlist": return rcaUserList(c.body.getJSONArray("gids"));
            case "/v3/api/jgrca/userdetail": return rcaUserDetail(c.body.getLongValue("gid"));
            case "/v3/api/jgrca/sessionopen": return openSingle(c);
            case "/v3/api/jgrca/msgsend": return send(c);
            case "/v3/api/jginfo/watch.user.get": return answer("rsp", answer("gids", kept(gid, "watch").items));
            case "/v3/api/jginfo/watch.user.add": return watch(c, true);
            case "/v3/api/jginfo/watch.user.rem": return watch(c, false);

            // ---- favourites, profile, settings ----
            case "/v3/api/jginfo/ent.common.cfg.get": return answer("cfg", data.getJSONObject("entCommonCfg"));
            case "/v3/api/jgorg/userinfo.update": return updateUser(c);
            case "/v3/api/jginfo/sign": return setSign(c);
            case "/v3/api/jginfo/sign.list": return signList(c.body.getJSONArray("gidList"));
            case "/v3/api/jginfo/usercfg.set": userCfg(gid).putAll(c.body); return null;
            case "/v3/api/jginfo/usercfg.get": return (JSONObject) userCfg(gid).clone();
            case "/v3/api/jginfo/get.help.list": return answer("helpList", data.getJSONArray("helpList"));
            case "/v3/api/jgupgrade/get.upgrade.info": return upgradeInfo(c);
            case "/v3/api/jgview/feedback/add": return feedback(c, "feedback", "files");
            case "/v3/api/jgview/feedback/list": return answer("list", sent.getOrDefault("feedback/" + gid, new JSONArray()));
            case "/v3/api/jgstatisc/crash.feedback": feedback(c, "crash", "file1"); return null;
            case "/v3/api/jgstatisc/crash.list": return answer("list", sent.getOrDefault("crash/" + gid, new JSONArray()));
            case "/v3/api/jginfo/identify.gen": return answer("secret", identify(gid));

            // ---- calls, meetings, apps, QR, notifications ----
            case "/v3/api/jgstatisc/version.check": sent.computeIfAbsent("statis/" + gid, k -> new JSONArray()).add(c.body.getString("data")); return null;
            case "/v3/api/jgstatisc/statis.list": return answer("list", sent.getOrDefault("statis/" + gid, new JSONArray()));
            case "/v3/api/jgapp/ent.app.notice": return answer("notices", appNotices(gid));
            case "/v3/api/jgapp/ent.app.open": return appOpened(gid, c.body.getString("appId"));
            case "/v3/api/jginfo/qrcode.scan": return qrLogin(gid, c.body.getString("uuid"), "scanned");
            case "/v3/api/jginfo/qrcode.confirm": return qrLogin(gid, c.req().getString("uuid"), c.req().getIntValue("action") == 1 ? "confirmed" : "cancelled");
            case "/v3/api/jginfo/qrcode.state": return qrState(c.body.getString("uuid"));
            case "/v3/api/jginfo/client.voip.cfg": return answer("rsp", data.getJSONObject("voip"));
            case "/v3/api/jgmsg/client.voip.session.invite": return voipInvite(c);
            case "/v3/api/jgmsg/client.voip.session.join": return voipEvent(c, voipRoom(c, true), 2);
            case "/v3/api/jgmsg/client.voip.session.close": return voipEvent(c, voipRoom(c, true), c.req().getIntValue("reason") == 2 ? 1 : 3);
            case "/v3/api/jgmsg/client.voip.session.change": return voipChange(c);
            case "/v3/api/jgmsg/client.voip.session.info": return answer("rsp", voipRoom(c, false));
            case "/v3/api/jgmsg/client.voip.session.myinfo": return answer("rsp", myVoipRoom(gid));
            case "/v3/api/jgmsg/client.voip.session.related": return voipSessions(gid);
            case "/v3/api/ydrtc/conference.start": return conferenceStart(c);
            case "/api/felo-minutes/public/meet/meetCreate": return meetCreate(gid, c.body.getString("title"));
            case "/api/felo-minutes/public/meet/join": return meetJoin(gid, c.body.getString("meetId"));
            case "/api/felo-minutes/public/meet/leave":
            case "/api/felo-minutes/public/meet/meetEnd": return meetLeave(gid, c.path.endsWith("meetEnd"), c.body.getString("meetId"));
            case "/api/felo-minutes/public/meet/meetSelfListQuery": return meetList(gid);
            case "/api/felo-minutes/public/meet/joinerList": return meetJoiners(c.body.getString("meetId"));
            case "/api/felo-minutes/public/meet/currentJoinerQuery": return meetJoiners(c.body.getString("meetId"));
            case "/api/felo-minutes/public/meet/meetSelfDetailQuery": return meetAnswer(meeting(c.body.getString("meetId")));
            case "/api/felo-minutes/public/agora/getRtcToken": return meetRtcToken(gid, c.body.getString("meetId"));
            case "/api/felo-minutes/public/felo/feloSendMessageMeetInvite": return meetInvite(c);
            case "/api/felo-minutes/public/meet/minutes/thirdIssueToken/apply": return meetAnswer("ms-speech-" + newToken(gid));
            case "/api/felo-minutes/public/meet/minutes/syncTranscribe/init": return transcribeInit(c);
            case "/api/felo-minutes/public/meet/minutes/syncTranscribe/resultUp": return transcribeUp(c);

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
            return otherLogin(b);
        }
        if (b.getIntValue("buin") != buin) {
            throw new Refusal(102, "unknown enterprise " + b.getIntValue("buin"));
        }
        for (JSONObject user : users.values()) {
            if (user.getString("account").equals(b.getString("userName"))) {
                if (!passwordOk(user, b.getString("password"))) {
                    break;
                }
                JSONObject needsCode = smsSecondFactor(user, b);
                if (needsCode != null) {
                    return needsCode;
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, user.getLong("gid"));
                loggedIn(user.getLong("gid"), token, b);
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
        statis(gid);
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
    private JSONObject poll(long gid, String token, long cursor, int wait) {
        long deadline = System.currentTimeMillis() + Math.min(Math.max(wait, 0), 30) * 1000L;
        JSONArray found = new JSONArray();
        while (cursor > 0 && !closed) {
            for (JSONObject event : pushes.getOrDefault(gid, new ArrayList<>())) {
                if (event.getLongValue("seq") > cursor && (!event.containsKey("token") || event.getString("token").equals(token))) {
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
            state.put("state", state(gids.getLong(i)));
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
        json.put("adminList", new ArrayList<>(s.admins));
        json.put("right", s.right);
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
            if (!users.containsKey(result[i]) && (result[i] < 1000000000L || rcaUser(result[i]) == null)) {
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
            // type 10 with a related enterprise's user (jgrca/sessionopen)
            s = newSession(id, users.containsKey(other[0]) ? 0 : 10, c.gid);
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
        if (s.type != 1 && s.type != 7) {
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
        // a group muted by its owner or an admin (common config "mute:<sessionId>": {mute, gids allowed to speak})
        JSONObject muteCfg = config.get("mute:" + s.id);
        JSONObject mute = muteCfg == null ? null : JSON.parseObject(muteCfg.getString("value"));
        if (mute != null && mute.getBooleanValue("mute") && !isAdmin(s, c.gid)
                && (mute.getJSONArray("gids") == null || !mute.getJSONArray("gids").toJavaList(Long.class).contains(c.gid))) {
            throw new Refusal(1001705, "the session is muted");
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
        if (admin && !isAdmin(s, c.gid)) {
            throw new Refusal(1010, "only the sender or the session's admins can revoke");
        }
        if (!admin && System.currentTimeMillis() - m.sendTime > revokeSeconds() * 1000L) {
            throw new Refusal(1011, "past the time to revoke");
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
            receiptNotice(s, m, reader);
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
        configSeq = Math.max(configSeq, version) + 1;
        value.put("version", configSeq);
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
        return userInfo(users.get(gid));
    }

    /** a user record (this enterprise's or a related one's) as userinfo answers give it */
    private JSONObject userInfo(JSONObject u) {
        JSONObject json = answer("gid", u.getLongValue("gid"));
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
        return deptAck(depts.values(), users.values(), deptId);
    }

    /** dept.expand's answer: the departments and users (with their relation) directly under deptId */
    private JSONObject deptAck(Collection<?> allDepts, Collection<?> allUsers, long deptId) {
        JSONArray dept = new JSONArray();
        for (Object d : allDepts) {
            if (((JSONObject) d).getLongValue("pid") == deptId) {
                dept.add(d);
            }
        }
        JSONArray user = new JSONArray();
        JSONArray relation = new JSONArray();
        for (Object o : allUsers) {
            JSONObject u = (JSONObject) o;
            if (u.getLongValue("dept") == deptId) {
                user.add(userInfo(u));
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
        return userListAck(gids, users::get);
    }

    /** userinfo.list's answer: the users that find knows, the other gids absent */
    private JSONObject userListAck(JSONArray gids, java.util.function.LongFunction<JSONObject> find) {
        JSONArray user = new JSONArray();
        JSONArray absence = new JSONArray();
        for (int i = 0; gids != null && i < gids.size(); i++) {
            JSONObject u = find.apply(gids.getLongValue(i));
            if (u != null) {
                user.add(userInfo(u));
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

    /* ---- account and login ---- */

    /*
     * Login by mobile + SMS code (sms.send issues a code for a user's mobile, kept until the next one; the
     * phone's SMS is smsCodes), by a one-time key that another client of the user got (loginkey.gen, the
     * "other app" of a reverse login), and the SMS second factor of an account login for the users of
     * accountUsers with "smsLogin" (code 311 with the masked mobile the code goes to). ent.list and
     * server.info find the enterprises of a mobile and the servers of an enterprise name, this one and the
     * "otherEnterprises" of the data file (those have no server here). Each login records its device
     * (deviceId, deviceName, deviceType: a login without them is a desktop client, type 0); a login ends
     * the session of the user's other device of the same kind (phone or the same desktop type): that device's
     * poll gets a kickout event. kickout.mine ends one of the caller's other devices. device.setwipe orders
     * the wipe of one of the caller's devices: device.wipelist (no session needed) names {buin, gid} to
     * wipe on a deviceId until device.loginwiped reports it done. authinfo.update checks the old password
     * (MD5, code 1043) and keeps the new one's MD5; it ends the "mustChangePassword" switch
     * (get.changepwd.switch). app.url.get answers the system apps of "appUrls" (paths on this server).
     */

    /** calls served without a session */
    private static final Set<String> ACCOUNT_OPEN = Set.of("/v3/api/jgcore/sms.send", "/v3/api/jgcore/sms.verify",
            "/v3/api/jgcore/ent.list", "/v3/api/jgcore/server.info", "/v3/api/jginfo/device.wipelist",
            "/v3/api/jginfo/device.loginwiped");
    /** the phones' device types (iPhone, Android and the Android makers'); the others are desktop and web clients */
    private static final Set<Integer> PHONE_TYPES = Set.of(1, 3, 7, 9, 10, 11);

    /** the port the stand-in listens on (YouduServer sets it): the address server.info and app.url.get answer */
    volatile int port;
    /** the last SMS code sent to each mobile */
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Long> loginKeys = new HashMap<>();
    /** each user's devices by deviceId: deviceId, deviceName, deviceLabel, type, version, loginTime (s), flag (1 wipe ordered, 2 wiped), token */
    private final Map<Long, Map<String, JSONObject>> devices = new HashMap<>();
    /** the wipes ordered, by deviceId: {buin, gid} */
    private final Map<String, List<JSONObject>> wipes = new HashMap<>();
    private final Map<Long, Boolean> msgAlways = new HashMap<>();

    /** the users of the account jobs (accountUsers: outside the departments shown) join the users */
    private void accountUsers() {
        JSONArray u = data.getJSONArray("accountUsers");
        for (int i = 0; u != null && i < u.size(); i++) {
            users.put(u.getJSONObject(i).getLong("gid"), u.getJSONObject(i));
        }
    }

    /** the SMS text sent to the mobile: the code */
    synchronized String sms(String mobile) {
        return smsCodes.get(mobile);
    }

    /** the push token the user's phone set last (apntoken.set) */
    synchronized JSONObject pushToken(long gid) {
        return pushTokens.get(gid);
    }

    private Object accountOpen(Call c) {
        JSONObject b = c.body;
        switch (c.path) {
            case "/v3/api/jgcore/sms.send": return smsSend(b);
            case "/v3/api/jgcore/sms.verify":
                if (!codeOk(b.getString("mobile"), b.getString("smsCode"))) {
                    throw new Refusal(106, "wrong verification code");
                }
                return null;
            case "/v3/api/jgcore/ent.list": return enterprises(b.getString("mobile"));
            case "/v3/api/jgcore/server.info": return servers(b.getString("name"));
            case "/v3/api/jginfo/device.wipelist": return answer("items", wipes.getOrDefault(b.getString("deviceId"), new ArrayList<>()));
            default: return wiped(b.getLongValue("gid"), b.getString("deviceId"));
        }
    }

    private JSONObject userBy(String key, String value) {
        for (JSONObject user : users.values()) {
            if (value != null && value.length() > 0 && value.equals(user.getString(key))) {
                return user;
            }
        }
        return null;
    }

    private boolean passwordOk(JSONObject user, String password) {
        return user.containsKey("passwordMd5") ? user.getString("passwordMd5").equalsIgnoreCase(md5(password))
                : user.getString("password").equals(password);
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean codeOk(String mobile, String code) {
        return mobile != null && code != null && code.equals(smsCodes.get(mobile));
    }

    private JSONObject smsSend(JSONObject b) {
        if (b.getIntValue("buin") != buin) {
            throw new Refusal(102, "unknown enterprise " + b.getIntValue("buin"));
        }
        JSONObject user = "account".equals(b.getString("type")) ? userBy("account", b.getString("userName")) : userBy("mobile", b.getString("mobile"));
        if (user == null || user.getString("mobile") == null) {
            throw new Refusal(108, "no user of this mobile number");
        }
        smsCodes.put(user.getString("mobile"), String.format("%06d", java.util.concurrent.ThreadLocalRandom.current().nextInt(1000000)));
        JSONObject json = answer("ttl", 60);
        json.put("buin", buin);
        return json;
    }

    /** an account login of a user with "smsLogin" needs the code sent to his mobile: code 311 and the masked mobile */
    private JSONObject smsSecondFactor(JSONObject user, JSONObject b) {
        String mobile = user.getString("mobile");
        if (!user.getBooleanValue("smsLogin") || codeOk(mobile, b.getString("smsCode"))) {
            return null;
        }
        if (b.getString("smsCode") != null) {
            throw new Refusal(106, "wrong verification code");
        }
        JSONObject status = answer("code", 311);
        status.put("msg", "an SMS verification code is needed");
        JSONObject json = answer("status", status);
        json.put("mobile", mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4));
        return json;
    }

    private JSONObject otherLogin(JSONObject b) {
        if (b.getIntValue("buin") != buin) {
            throw new Refusal(102, "unknown enterprise " + b.getIntValue("buin"));
        }
        JSONObject user;
        if ("mobile".equals(b.getString("type"))) {
            user = userBy("mobile", b.getString("mobile"));
            if (user == null || !codeOk(b.getString("mobile"), b.getString("smsCode"))) {
                throw new Refusal(106, "wrong verification code");
            }
        } else if ("key".equals(b.getString("type"))) {
            Long gid = loginKeys.remove(b.getString("loginKey"));
            if (gid == null) {
                throw new Refusal(107, "invalid or used login key");
            }
            user = users.get(gid);
        } else {
            throw new Refusal(105, "no login of type " + b.getString("type"));
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.getLong("gid"));
        loggedIn(user.getLong("gid"), token, b);
        stateChanged(user.getLong("gid"));
        return loginAnswer(user.getLong("gid"), token);
    }

    private String newLoginKey(long gid) {
        String key = UUID.randomUUID().toString().replace("-", "");
        loginKeys.put(key, gid);
        return key;
    }

    private static boolean sameKind(int type1, int type2) {
        return PHONE_TYPES.contains(type1) ? PHONE_TYPES.contains(type2) : type1 == type2;
    }

    private boolean online(JSONObject device) {
        return device.getString("token") != null && tokens.containsKey(device.getString("token"));
    }

    /** records the login's device; the session of the user's other device of the same kind ends */
    private void loggedIn(long gid, String token, JSONObject b) {
        int type = b.getIntValue("deviceType");
        String deviceId = b.getString("deviceId") != null ? b.getString("deviceId") : "desktop-" + token.substring(0, 8);
        String name = b.getString("deviceName") != null ? b.getString("deviceName") : "PC";
        Map<String, JSONObject> mine = devices.computeIfAbsent(gid, k -> new LinkedHashMap<>());
        for (JSONObject other : mine.values()) {
            if (!other.getString("deviceId").equals(deviceId) && sameKind(type, other.getIntValue("type")) && online(other)) {
                kick(gid, other, 1, "Your account has logged in on another device (" + name + ")");
            }
        }
        JSONObject device = mine.computeIfAbsent(deviceId, k -> answer("deviceId", k));
        device.put("deviceName", name);
        device.put("deviceLabel", name);
        device.put("type", type);
        device.put("version", b.getString("clientVer") != null ? b.getString("clientVer") : "");
        device.put("loginTime", System.currentTimeMillis() / 1000);
        device.putIfAbsent("flag", 0);
        device.put("token", token);
        if (PHONE_TYPES.contains(type)) {
            phoneTokens.add(token);
        }
    }

    /** ends the device's session: its poll gets the kickout, its token no longer serves */
    private void kick(long gid, JSONObject device, int reason, String desc) {
        String token = device.getString("token");
        tokens.remove(token);
        device.remove("token");
        JSONObject kickout = answer("type", "kickout");
        kickout.put("token", token);
        kickout.put("operator", gid);
        kickout.put("reason", reason);
        kickout.put("desc", desc);
        push(gid, kickout);
        stateChanged(gid);
    }

    private JSONObject deviceList(long gid) {
        JSONArray items = new JSONArray();
        for (JSONObject device : devices.getOrDefault(gid, new LinkedHashMap<>()).values()) {
            JSONObject item = (JSONObject) device.clone();
            item.remove("token");
            items.add(item);
        }
        return answer("items", items);
    }

    private JSONObject onlineDevices(long gid) {
        JSONArray list = new JSONArray();
        for (JSONObject device : devices.getOrDefault(gid, new LinkedHashMap<>()).values()) {
            if (online(device)) {
                JSONObject item = answer("devId", device.getString("deviceId"));
                item.put("type", device.getIntValue("type"));
                item.put("state", 1);
                item.put("version", device.getString("version"));
                item.put("ontime", device.getLongValue("loginTime"));
                list.add(item);
            }
        }
        return answer("devices", list);
    }

    private JSONObject myDevice(Call c) {
        JSONObject device = devices.getOrDefault(c.gid, new LinkedHashMap<>()).get(c.body.getString("deviceId"));
        if (device == null) {
            throw new Refusal(1010, "not a device of this user");
        }
        return device;
    }

    private JSONObject kickOutMine(Call c) {
        JSONObject device = myDevice(c);
        if (!online(device) || device.getString("token").equals(c.token)) {
            throw new Refusal(1010, "not another online device of this user");
        }
        kick(c.gid, device, 2, "Logged out from your phone");
        return null;
    }

    private JSONObject setWipe(Call c) {
        JSONObject device = myDevice(c);
        if (device.getIntValue("flag") == 0) {
            device.put("flag", 1);
            JSONObject wipe = answer("buin", buin);
            wipe.put("gid", c.gid);
            wipes.computeIfAbsent(device.getString("deviceId"), k -> new ArrayList<>()).add(wipe);
        }
        return null;
    }

    private JSONObject wiped(long gid, String deviceId) {
        List<JSONObject> ordered = wipes.getOrDefault(deviceId, new ArrayList<>());
        if (!ordered.removeIf(w -> w.getLongValue("gid") == gid)) {
            throw new Refusal(1010, "no wipe ordered for this device");
        }
        JSONObject device = devices.getOrDefault(gid, new LinkedHashMap<>()).get(deviceId);
        if (device != null) {
            device.put("flag", 2);
        }
        return null;
    }

    private JSONObject enterprises(String mobile) {
        JSONArray accounts = new JSONArray();
        JSONObject user = userBy("mobile", mobile);
        if (user != null) {
            JSONObject account = answer("buin", buin);
            account.put("account", user.getString("account"));
            account.put("name", user.getString("name"));
            account.put("entName", entName);
            accounts.add(account);
        }
        JSONArray others = data.getJSONArray("otherEnterprises");
        for (int i = 0; others != null && i < others.size(); i++) {
            JSONArray theirs = others.getJSONObject(i).getJSONArray("accounts");
            for (int j = 0; j < theirs.size(); j++) {
                if (theirs.getJSONObject(j).getString("mobile").equals(mobile)) {
                    JSONObject account = answer("buin", others.getJSONObject(i).getIntValue("buin"));
                    account.put("account", theirs.getJSONObject(j).getString("account"));
                    account.put("name", theirs.getJSONObject(j).getString("name"));
                    account.put("entName", others.getJSONObject(i).getString("name"));
                    accounts.add(account);
                }
            }
        }
        return answer("accounts", accounts);
    }

    private JSONObject servers(String name) {
        JSONArray found = new JSONArray();
        JSONObject here = answer("buin", buin);
        here.put("name", entName);
        here.put("addr", "127.0.0.1");
        here.put("port", port);
        List<JSONObject> all = new ArrayList<>(List.of(here));
        JSONArray others = data.getJSONArray("otherEnterprises");
        for (int i = 0; others != null && i < others.size(); i++) {
            all.add(others.getJSONObject(i));
        }
        for (JSONObject server : all) {
            if (name != null && name.length() > 0 && server.getString("name").toLowerCase().contains(name.toLowerCase())) {
                JSONObject item = answer("buin", server.getIntValue("buin"));
                item.put("name", server.getString("name"));
                item.put("addr", server.getString("addr"));
                item.put("port", server.getIntValue("port"));
                found.add(item);
            }
        }
        return answer("servers", found);
    }

    private JSONObject changePassword(Call c) {
        JSONObject req = c.req();
        JSONObject user = users.get(c.gid);
        if (req.getLongValue("gid") != c.gid) {
            throw new Refusal(1010, "another user's password");
        }
        String current = user.containsKey("passwordMd5") ? user.getString("passwordMd5") : md5(user.getString("password"));
        if (!current.equalsIgnoreCase(req.getString("oldStdPwd"))) {
            throw new Refusal(1043, "wrong password");
        }
        user.put("passwordMd5", req.getString("newStdPwd").toLowerCase());
        user.put("mustChangePassword", false);
        return null;
    }

    /** app.url.get {appId, params}: the web page of one of the server's own apps (data file appUrls: a path on this host, or an address), with the caller's params */
    private JSONObject appUrl(String appId, String params) {
        JSONObject urls = data.getJSONObject("appUrls");
        if (urls == null || urls.getString(appId) == null) {
            throw new Refusal(3104, "no such app " + appId);
        }
        String url = urls.getString(appId);
        url = url.startsWith("/") ? "http://127.0.0.1:" + port + url : url;
        return answer("url", params == null ? url : url + (url.contains("?") ? "&" : "?") + "params=" + params);
    }

    /* ---- chat: show and send ---- */

    /* ---- messages: act on them ---- */

    /**
     * the reactions to messages, as the reaction host keeps them (https://api.chatapp.example/v4/reaction/*, a
     * fixed address the app can't be pointed at: only another device's calls come here): "sessionId/msgId" ->
     * content -> the users who reacted so
     */
    private final Map<String, Map<String, Set<Long>>> reactions = new HashMap<>();

    /** a reaction {sessId, msgId, content} sent or cancelled; the session's members hear of it (notice 5, type 11) */
    private JSONObject react(Call c, boolean send) {
        Session s = session(c.body.getString("sessId"), c.gid);
        Msg m = message(s, c.body.getLongValue("msgId"));
        String content = c.body.getString("content");
        Map<String, Set<Long>> ofMsg = reactions.computeIfAbsent(s.id + "/" + m.msgId, k -> new LinkedHashMap<>());
        if (send) {
            ofMsg.computeIfAbsent(content, k -> new LinkedHashSet<>()).add(c.gid);
        } else if (ofMsg.containsKey(content)) {
            ofMsg.get(content).remove(c.gid);
        }
        JSONObject reaction = answer("sessId", s.id);
        reaction.put("msgId", m.msgId);
        reaction.put("content", content);
        reaction.put("type", send ? 0 : 1);
        reaction.put("sender", c.gid);
        for (long member : s.members) {
            JSONObject event = answer("type", 11);
            event.put("content", reaction);
            JSONObject notice = answer("type", "notice");
            notice.put("dataType", 5);
            notice.put("content", event);
            push(member, notice);
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Set<Long>> e : ofMsg.entrySet()) {
            JSONObject item = answer("content", e.getKey());
            item.put("users", new ArrayList<>(e.getValue()));
            list.add(item);
        }
        return answer("data", answer("reactions", list));
    }

    /** the sender hears at once that reader has read his receipt message: notice 5 (immediate event) of type 6 */
    private void receiptNotice(Session s, Msg m, long reader) {
        JSONObject read = answer("sessionId", s.id);
        read.put("msgId", m.msgId);
        read.put("gid", reader);
        read.put("version", receiptSeq);
        JSONObject event = answer("type", 6);
        event.put("content", read);
        JSONObject notice = answer("type", "notice");
        notice.put("dataType", 5);
        notice.put("content", event);
        push(m.sender, notice);
    }

    /** the enterprise's time to revoke one's own message (data "messages".revokeMsgTime, seconds; the app's default 120) */
    private int revokeSeconds() {
        JSONObject mine = data.getJSONObject("messages");
        return mine == null || !mine.containsKey("revokeMsgTime") ? 120 : mine.getIntValue("revokeMsgTime");
    }

    /* ---- groups and conversation settings ---- */

    private boolean isAdmin(Session s, long gid) {
        return s.initiator == gid || s.admins.contains(gid);
    }

    /** a group the caller administers (its initiator or one of its admins) */
    private Session administered(String sessionId, long gid) {
        Session s = session(sessionId, gid);
        if (s.type != 1 || !isAdmin(s, gid)) {
            throw new Refusal(1010, "only the group's owner or admins can do this");
        }
        return s;
    }

    private JSONObject changed(Session s) {
        s.version++;
        pushAll(s, "session", 0);
        return answer("commSession", commSession(s));
    }

    /** {initiator}: the owner hands the group on (or a member takes a group whose owner has left); {addAdminList, delAdminList} */
    private JSONObject updateAdmins(Call c) {
        JSONObject req = c.req();
        Session s = session(req.getString("sessionId"), c.gid);
        if (req.containsKey("initiator")) {
            long next = req.getLongValue("initiator");
            boolean ownerless = !s.members.contains(s.initiator) && next == c.gid;
            if (s.type != 1 || (s.initiator != c.gid && !ownerless) || !s.members.contains(next)) {
                throw new Refusal(1010, "only the owner hands the group on, to a member");
            }
            s.initiator = next;
            s.admins.remove(next);
            return changed(s);
        }
        administered(s.id, c.gid);
        for (long gid : gids(req.getJSONArray("addAdminList"))) {
            if (!s.members.contains(gid)) {
                throw new Refusal(1010, "an admin is one of the members");
            }
            if (gid != s.initiator && !s.admins.contains(gid)) {
                s.admins.add(gid);
            }
        }
        for (long gid : gids(req.getJSONArray("delAdminList"))) {
            s.admins.remove(gid);
        }
        return changed(s);
    }

    private JSONObject updateRight(Call c) {
        Session s = administered(c.req().getString("sessionId"), c.gid);
        s.right = c.req().getIntValue("right");
        return changed(s);
    }

    /** a member leaves (the owner hands the group on first); the others see the members change */
    private JSONObject exitSession(Call c) {
        Session s = session(c.req().getString("sessionId"), c.gid);
        if (s.type != 1 || s.initiator == c.gid || (!isAdmin(s, c.gid) && (s.right & 4) == 0)) {
            throw new Refusal(1010, "not allowed to leave this group");
        }
        s.members.remove(c.gid);
        s.admins.remove(c.gid);
        changed(s);
        return null;
    }

    /** a user's push mode: {detail (content in notifications), sleep (do not disturb), ssnList (muted sessions)} */
    private final Map<Long, JSONObject> pushModes = new HashMap<>();

    private JSONObject pushMode(long gid) {
        return pushModes.computeIfAbsent(gid, k -> JSON.parseObject("{\"detail\":true,\"sleep\":false,\"ssnList\":[]}"));
    }

    /** the whole push mode, as the client sends it; the user's devices hear of each session muted or unmuted (notice 6) */
    private JSONObject pushModeSet(Call c) {
        JSONObject mode = pushMode(c.gid);
        JSONArray before = mode.getJSONArray("ssnList");
        JSONArray after = c.body.getJSONArray("ssnList") == null ? new JSONArray() : c.body.getJSONArray("ssnList");
        mode.put("detail", c.body.getBooleanValue("detail"));
        mode.put("sleep", c.body.getBooleanValue("sleep"));
        mode.put("ssnList", after);
        Set<Object> changed = new LinkedHashSet<>(before);
        changed.addAll(after);
        for (Object sessionId : changed) {
            if (before.contains(sessionId) != after.contains(sessionId)) {
                JSONObject content = answer("sessionId", sessionId);
                content.put("on", after.contains(sessionId));
                JSONObject notice = answer("type", "notice");
                notice.put("dataType", 6);
                notice.put("content", Base64.getEncoder().encodeToString(content.toJSONString().getBytes(StandardCharsets.UTF_8)));
                push(c.gid, notice);
            }
        }
        return null;
    }

    /** each group's file space: its files {fileGuid, fileId, name, size, uploader, time}, newest last */
    private final Map<String, List<JSONObject>> spaces = new HashMap<>();

    private JSONObject spaceFile(Session s, String fileId, String name) {
        for (JSONObject file : spaces.computeIfAbsent(s.id, k -> new ArrayList<>())) {
            if (file.getString("fileId").equals(fileId) && file.getString("name").equals(name)) {
                return file;
            }
        }
        return null;
    }

    private JSONObject spaceAdd(Session s, String fileId, String name, long uploader) {
        JSONObject file = spaceFile(s, fileId, name);
        if (file == null) {
            file = answer("fileGuid", UUID.randomUUID().toString());
            file.put("fileId", fileId);
            file.put("name", name);
            file.put("size", files.get(fileId).length);
            file.put("uploader", uploader);
            file.put("time", System.currentTimeMillis());
            spaces.get(s.id).add(file);
        }
        return answer("fileGuid", file.getString("fileGuid"));
    }

    /** is the file (by its content's id and name) in the group's space already? */
    private JSONObject spaceSearch(Call c) {
        Session s = session(c.body.getString("bucketId"), c.gid);
        JSONObject file = spaceFile(s, c.body.getString("fileId"), c.body.getString("fileName"));
        JSONObject json = answer("exist", file != null);
        if (file != null) {
            json.put("fileGuid", file.getString("fileGuid"));
        }
        return json;
    }

    private JSONObject spaceUpload(Call c) {
        Session s = session(c.text("sessionId"), c.gid);
        String fileId = upload(c).getString("fileId");
        return spaceAdd(s, fileId, c.text("name") == null ? c.fileNames.get("file") : c.text("name"), c.gid);
    }

    /** a file of a space by its fileGuid, for the members of its group */
    private byte[] spaceDownload(Call c) {
        for (Map.Entry<String, List<JSONObject>> space : spaces.entrySet()) {
            for (JSONObject file : space.getValue()) {
                if (file.getString("fileGuid").equals(c.body.getString("fileId"))) {
                    session(space.getKey(), c.gid);
                    return download(file.getString("fileId"));
                }
            }
        }
        throw new Refusal(1103, "no such file");
    }

    /** a file sent in a chat put into the group's space */
    private JSONObject spaceMoveTo(Call c) {
        Session s = session(c.body.getString("bucketId"), c.gid);
        if (!s.isGroup) {
            throw new Refusal(1010, "only a group has a file space");
        }
        download(c.body.getString("fileId"));
        return spaceAdd(s, c.body.getString("fileId"), c.body.getString("fileName"), c.gid);
    }

    /** the owner dismisses the group: it is gone for every member (event 13) */
    private JSONObject destroySession(Call c) {
        Session s = session(c.req().getString("sessionId"), c.gid);
        if (s.type != 1 || s.initiator != c.gid) {
            throw new Refusal(1010, "only the owner dismisses the group");
        }
        sessions.remove(s.id);
        for (long member : s.members) {
            event(member, 13, answer("sessionId", s.id));
        }
        return null;
    }

    /* ---- special sessions ---- */

    /**
     * channels (Felo V4 /v4/channel/...): a channel is a session of type 7 whose members are its subscribers,
     * which its subscribers may leave (right 4), with a description and the uuid of its share link (https://felo.me/joinchannel/uuid/); the comments on
     * a channel message are a session of type 8 (members: the channel's initiator and the subscribers who opened it), its
     * message count the message's comment count. The data file's "channels": id, uuid, title, description,
     * initiator, members, messages {sender, text}
     */
    private final Map<String, String> channels = new LinkedHashMap<>();
    private final Map<String, String> channelDescriptions = new HashMap<>();
    /** comment session id by "channelId#msgId", and back */
    private final Map<String, String> comments = new HashMap<>();
    private final Map<String, String> commentOf = new HashMap<>();

    private synchronized void channelsData() {
        JSONArray cs = data.getJSONArray("channels");
        for (int i = 0; cs != null && i < cs.size(); i++) {
            JSONObject cd = cs.getJSONObject(i);
            Session s = newSession(cd.getString("id"), 7, cd.getLongValue("initiator"));
            s.isGroup = true;
            s.title = cd.getString("title");
            s.right = 4;
            s.members.addAll(cd.getJSONArray("members").toJavaList(Long.class));
            channels.put(s.id, cd.getString("uuid"));
            channelDescriptions.put(s.id, cd.getString("description"));
            JSONArray msgs = cd.getJSONArray("messages");
            for (int j = 0; msgs != null && j < msgs.size(); j++) {
                JSONObject text = JSON.parseObject("{\"msgType\":0,\"text\":[{}]}");
                text.getJSONArray("text").getJSONObject(0).put("txt", msgs.getJSONObject(j).getString("text"));
                addMessage(s, msgs.getJSONObject(j).getLongValue("sender"), text, s.activeTime + 1);
            }
        }
    }

    /** the channel, when gid (0: anyone) subscribes to it */
    private Session channel(String sessionId, long gid) {
        Session s = sessionId == null ? null : sessions.get(sessionId);
        if (s == null || s.type != 7 || gid != 0 && !s.members.contains(gid)) {
            throw new Refusal(1007, "no such channel");
        }
        return s;
    }

    private JSONObject channelJson(Session s, long gid) {
        JSONObject json = answer("sessionId", s.id);
        json.put("title", s.title);
        json.put("description", channelDescriptions.get(s.id));
        json.put("count", s.members.size());
        json.put("inGroup", s.members.contains(gid));
        return answer("channel", json);
    }

    private JSONObject channelCreate(Call c) {
        if (c.body.getString("title") == null || c.body.getString("title").trim().isEmpty()) {
            throw new Refusal(1010, "a channel needs a title");
        }
        Session s = newSession(UUID.randomUUID().toString(), 7, c.gid);
        s.isGroup = true;
        s.title = c.body.getString("title");
        s.right = 4;
        s.members.add(c.gid);
        channels.put(s.id, UUID.randomUUID().toString().substring(0, 8));
        channelDescriptions.put(s.id, c.body.getString("description"));
        pushAll(s, "session", 0);
        return answer("data", channelJson(s, c.gid));
    }

    /** channel_info {uuid}: the channel of a share link, with inGroup; an unknown link has expired */
    private JSONObject channelByUuid(Call c) {
        for (Map.Entry<String, String> e : channels.entrySet()) {
            if (e.getValue().equals(c.body.getString("uuid"))) {
                JSONObject json = channelJson(sessions.get(e.getKey()), c.gid);
                json.putAll(json.getJSONObject("channel"));
                return answer("data", json);
            }
        }
        throw new Refusal(1007, "link expired");
    }

    /** update {sessionId, title, description}: by the channel's initiator or an admin */
    private JSONObject channelUpdate(Call c) {
        Session s = channel(c.body.getString("sessionId"), c.gid);
        if (s.initiator != c.gid && !s.admins.contains(c.gid)) {
            throw new Refusal(1010, "only the channel's admins edit it");
        }
        s.title = c.body.getString("title");
        channelDescriptions.put(s.id, c.body.getString("description"));
        s.version++;
        pushAll(s, "session", 0);
        return answer("data", channelJson(s, c.gid));
    }

    /** subscribe / unsubscribe {sessionId}: the user joins or leaves the channel's members */
    private JSONObject channelMember(Call c, boolean join) {
        Session s = channel(c.body.getString("sessionId"), join ? 0 : c.gid);
        if (join && !s.members.contains(c.gid)) {
            s.members.add(c.gid);
            mark(c.gid, s.id).lastRead = s.maxMsgId();
        } else if (!join) {
            s.members.remove(c.gid);
        }
        s.version++;
        pushAll(s, "session", 0);
        return answer("data", channelJson(s, c.gid));
    }

    /** comment/create {sessionId, msgId}: the comment session of a channel message (made on first call), the caller among its members */
    private JSONObject commentSession(Call c) {
        Session channel = channel(c.body.getString("sessionId"), c.gid);
        if (c.body.getLongValue("msgId") < 1 || c.body.getLongValue("msgId") > channel.maxMsgId()) {
            throw new Refusal(1008, "no such message");
        }
        String key = channel.id + "#" + c.body.getLongValue("msgId");
        Session s = sessions.get(comments.get(key));
        if (s == null) {
            s = newSession(UUID.randomUUID().toString(), 8, channel.initiator);
            s.isGroup = true;
            s.title = channel.title;
            s.members.add(channel.initiator);
            comments.put(key, s.id);
            commentOf.put(s.id, key);
        }
        if (!s.members.contains(c.gid)) {
            s.members.add(c.gid);
            pushAll(s, "session", 0);
        }
        return answer("data", answer("commentSessionId", s.id));
    }

    /** comment/count_list {sessionId, minMsgId, maxMsgId}: [{msgId, count}], count the messages of the comment session */
    private JSONObject commentCounts(Call c) {
        Session channel = channel(c.body.getString("sessionId"), c.gid);
        JSONArray list = new JSONArray();
        for (long id = c.body.getLongValue("minMsgId"); id <= Math.min(c.body.getLongValue("maxMsgId"), channel.maxMsgId()); id++) {
            Session s = sessions.get(comments.get(channel.id + "#" + id));
            JSONObject count = answer("msgId", id);
            count.put("count", s == null ? 0 : s.msgs.size());
            list.add(count);
        }
        return answer("data", list);
    }

    /**
     * the help desk (jghelper): each user's conversation with the vendor's desk, by its sessId (Base64 of
     * "buin-account"); it opens with the desk's two welcome messages (the app shows its own in their place),
     * then what the user and the desk ("helpDesk" of the data file: the desk's answers by account) wrote
     */
    private static final class Desk {
        final String account;
        final List<JSONObject> msgs = new ArrayList<>();
        long lastRead;

        Desk(String account) {
            this.account = account;
        }
    }

    private final Map<String, Desk> desks = new HashMap<>();

    private Desk desk(Call c) {
        String sessId = c.req().getString("sessId");
        String account = sessId == null ? "" : new String(Base64.getDecoder().decode(sessId), StandardCharsets.UTF_8);
        if (!account.equals(buin + "-" + users.get(c.gid).getString("account"))) {
            throw new Refusal(1010, "not the caller's desk conversation");
        }
        return desks.computeIfAbsent(account, k -> {
            Desk desk = new Desk(users.get(c.gid).getString("account"));
            for (int i = 0; i < 2; i++) {
                deskAdd(desk, "helpdesk", JSON.parseObject("{\"msgType\":0,\"text\":[{\"txt\":\"Welcome to the help desk\"}]}"));
            }
            desk.lastRead = 2;
            JSONArray answers = data.getJSONObject("helpDesk") == null ? null : data.getJSONObject("helpDesk").getJSONArray(desk.account);
            for (int i = 0; answers != null && i < answers.size(); i++) {
                deskAdd(desk, "helpdesk", answers.getJSONObject(i));
            }
            return desk;
        });
    }

    private JSONObject deskAdd(Desk desk, String sender, Object content) {
        JSONObject m = answer("msgId", desk.msgs.size() + 1);
        m.put("sender", sender);
        m.put("content", content instanceof JSONObject
                ? Base64.getEncoder().encodeToString(((JSONObject) content).toJSONString().getBytes(StandardCharsets.UTF_8)) : content);
        m.put("time", System.currentTimeMillis() / 1000);
        desk.msgs.add(m);
        return m;
    }

    private JSONObject deskInfo(Desk desk) {
        JSONObject info = answer("firstMsgId", 2);
        info.put("maxMsgId", desk.msgs.size());
        info.put("lastReadMsgId", desk.lastRead);
        info.put("activeTime", desk.msgs.get(desk.msgs.size() - 1).getLongValue("time"));
        return info;
    }

    private JSONArray deskMessages(Desk desk, long from, long count) {
        JSONArray list = new JSONArray();
        for (long id = Math.max(from, 1); id < from + count && id <= desk.msgs.size(); id++) {
            list.add(desk.msgs.get((int) id - 1));
        }
        return list;
    }

    private JSONObject deskSend(Desk desk, String content) {
        if (decode(content) == null) {
            throw new Refusal(1010, "content is not Base64 JSON");
        }
        JSONObject m = deskAdd(desk, desk.account, content);
        desk.lastRead = m.getLongValue("msgId");
        return m;
    }

    /** the chat extensions of the data file ("chatExts": the vote app's entrance), version 1 */
    private JSONObject chatExts(long version) {
        if (version == 1) {
            throw new Refusal(6001, "unchanged");
        }
        JSONObject ext = answer("version", 1);
        ext.put("chatexts", data.getJSONObject("chatExts") == null ? new JSONObject() : data.getJSONObject("chatExts"));
        return answer("extInfo", ext);
    }

    /**
     * the messages each user handed to a chat-menu app (export/upload.complex.zip: their messages.json);
     * export/list is the menu app's page reading what the user handed it (the page is not the app's code)
     */
    private final Map<Long, JSONArray> exports = new HashMap<>();

    private JSONObject exportMessages(Call c) {
        byte[] zip = c.parts.get("file");
        session(c.text("sessionId"), c.gid);
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip == null ? new byte[0] : zip))) {
            for (java.util.zip.ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (e.getName().equals("messages.json")) {
                    exports.computeIfAbsent(c.gid, k -> new JSONArray()).addAll(JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                    return null;
                }
            }
        } catch (java.io.IOException e) {
            throw new Refusal(1010, "not a zip: " + e.getMessage());
        }
        throw new Refusal(1010, "no messages.json in the upload");
    }

    private JSONObject specialApp(String appId) {
        JSONArray apps = data.getJSONArray("specialApps");
        for (int i = 0; apps != null && i < apps.size(); i++) {
            if (apps.getJSONObject(i).getString("appId").equals(appId)) {
                return apps.getJSONObject(i);
            }
        }
        throw new Refusal(3104, "no such app " + appId);
    }

    /** the user's session with an app ("appId-gid"), opened when it is not there yet */
    private JSONObject openApp(Call c) {
        String appId = c.req().getString("appId");
        specialApp(appId);
        Session s = sessions.get(appId + "-" + c.gid);
        if (s == null) {
            s = newSession(appId + "-" + c.gid, 6, c.gid);
            s.activeTime = SPECIAL_SINCE;
            s.members.add(c.gid);
            pushAll(s, "session", 0);
        }
        return answer("sessInfo", sessInfo(s, c.gid));
    }

    /** a click on a key of an app's button bar: the app answers in the user's session with it */
    private JSONObject appMenuClick(Call c) {
        JSONObject req = c.req();
        JSONObject replies = specialApp(req.getString("appId")).getJSONObject("replies");
        JSONObject reply = replies == null ? null : replies.getJSONObject(req.getString("key"));
        if (reply == null) {
            throw new Refusal(3105, "the app has no menu key " + req.getString("key"));
        }
        addMessage(session(req.getString("appId") + "-" + c.gid, c.gid), 0, reply, System.currentTimeMillis());
        return null;
    }


    /**
     * the system (type 3), broadcast (2) and app (6, "appId-gid") sessions of the data file
     * ("specialSessions": id, type, members (all users when none are named), messages {sender, content}
     * with the content JSON as the app reads it); the apps of "specialApps" join the enterprise's app
     * list (common config entAppList:buin), each app's "menu" (its chat's button bar) is common config
     * appMenu:appId, its "replies" are what the app answers to a click of a menu key
     */
    /** the special sessions were active until a day before the stand-in started (an app's session opened with no message too) */
    private static final long SPECIAL_SINCE = System.currentTimeMillis() - 24 * 3600 * 1000L;

    private synchronized void specialSessions() {
        JSONArray apps = data.getJSONArray("specialApps");
        JSONObject old = config.get("entAppList:" + buin);
        JSONArray list = old == null ? new JSONArray() : JSON.parseArray(old.getString("value"));
        for (int i = 0; apps != null && i < apps.size(); i++) {
            JSONObject app = (JSONObject) apps.getJSONObject(i).clone();
            if (app.containsKey("menu")) {
                JSONObject menu = answer("value", app.getJSONObject("menu").toJSONString());
                menu.put("version", 1);
                config.put("appMenu:" + app.getString("appId"), menu);
            }
            app.remove("menu");
            app.remove("replies");
            list.add(app);
        }
        JSONObject value = answer("value", list.toJSONString());
        value.put("version", old == null ? 1 : old.getLongValue("version") + 1);
        config.put("entAppList:" + buin, value);
        if (data.getJSONArray("chatMsgMenu") != null) {
            JSONObject menu = answer("value", data.getJSONArray("chatMsgMenu").toJSONString());
            menu.put("version", 1);
            config.put("chatMsgMenuCfg", menu);
        }
        JSONArray ss = data.getJSONArray("specialSessions");
        for (int i = 0; ss != null && i < ss.size(); i++) {
            JSONObject sd = ss.getJSONObject(i);
            Session s = newSession(sd.getString("id"), sd.getIntValue("type"), 0);
            s.activeTime = SPECIAL_SINCE;
            s.title = sd.getString("title") == null ? "" : sd.getString("title");
            JSONArray members = sd.getJSONArray("members");
            for (int j = 0; j < (members == null ? users.size() : members.size()); j++) {
                s.members.add(members == null ? new ArrayList<>(users.keySet()).get(j) : members.getLong(j));
            }
            JSONArray msgs = sd.getJSONArray("messages");
            for (int j = 0; msgs != null && j < msgs.size(); j++) {
                addMessage(s, msgs.getJSONObject(j).getLongValue("sender"), msgs.getJSONObject(j).getJSONObject("content"), s.activeTime + 1);
            }
        }
    }

    /** a message the server itself puts into a session at time when (system notices, broadcasts, app messages), announced to its members */
    private Msg addMessage(Session s, long sender, JSONObject content, long when) {
        Msg m = new Msg();
        m.msgId = s.maxMsgId() + 1;
        m.sender = sender;
        m.sendTime = Math.max(when, s.activeTime + 1);
        m.content = Base64.getEncoder().encodeToString(content.toJSONString().getBytes(StandardCharsets.UTF_8));
        s.msgs.add(m);
        s.activeTime = m.sendTime;
        pushAll(s, "msg", m.msgId);
        return m;
    }

    /* ---- contacts, search, files ---- */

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
     * the org database of the users and departments (org.db {orgId, version}): {fileId} of the file made
     * at once (the app would wait for the org-update notice after {"wait":true})
     */
    private JSONObject orgDb() {
        if (orgDbFileId == null) {
            orgDbFileId = buildOrgDb();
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

    private JSONObject rcaExpand(int entId, long deptId) {
        JSONObject ent = rca(entId);
        return deptAck(ent.getJSONArray("depts"), ent.getJSONArray("users"), deptId);
    }

    private JSONObject rcaUserList(JSONArray gids) {
        return userListAck(gids, this::rcaUser);
    }

    /** a message that a related enterprise's user sent to a chat with our users, handed on by his server: sent as msgsend sends */
    synchronized long rcaSend(long gid, String sessionId, String content) {
        JSONObject req = answer("sessionId", sessionId);
        req.put("content", content);
        Call c = new Call("/v3/api/jgrca/msgsend", answer("req", req), null, null, null, null);
        c.gid = gid;
        return send(c).getJSONObject("result").getLongValue("msgId");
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
        JSONObject detail = answer("userInfo", userInfo(u));
        detail.put("positions", List.of(position));
        detail.put("deleted", false);
        return answer("userDetail", detail);
    }

    /* ---- favourites, profile, settings ---- */

    /** each user's signature with its version (jginfo/sign, sign.list) */
    private final Map<Long, JSONObject> signs = new HashMap<>();

    /** the profile fields a user may change himself, each under the enterprise config (entCommonCfg) that allows it */
    private static final String[][] PROFILE_FIELDS = {{"name", "nameModify"}, {"mobile", "mobileModify"},
            {"phone", "phoneModify"}, {"email", "emailModify"}, {"gender", "sexModify"}};

    private boolean allowed(String config) {
        JSONObject cfg = data.getJSONObject("entCommonCfg").getJSONObject(config);
        return cfg != null && cfg.getIntValue("onoff") == 1;
    }

    /** userinfo.update {req:{gid, name|mobile|phone|email|gender|positions}}: 1045 where the config forbids it */
    private JSONObject updateUser(Call c) {
        JSONObject req = c.req();
        if (req.getLongValue("gid") != c.gid) {
            throw new Refusal(1010, "another user's profile");
        }
        JSONObject user = users.get(c.gid);
        JSONObject changed = new JSONObject();
        for (String[] field : PROFILE_FIELDS) {
            if (req.containsKey(field[0])) {
                if (!allowed(field[1])) {
                    throw new Refusal(1045, field[0] + " may not be modified");
                }
                changed.put(field[0], req.get(field[0]));
            }
        }
        JSONArray positions = req.getJSONArray("positions");
        for (int i = 0; positions != null && i < positions.size(); i++) {
            if (!allowed("positionModify") || positions.getJSONObject(i).getLongValue("deptId") != user.getLongValue("dept")) {
                throw new Refusal(1045, "position may not be modified");
            }
            changed.put("position", positions.getJSONObject(i).getString("position"));
        }
        user.putAll(changed);
        return null;
    }

    /** the logins of phones (the app's own and other phones: PHONE_TYPES) */
    private final Set<String> phoneTokens = new java.util.HashSet<>();

    /** a user's state: 1 PC online (a login of another device), 4 mobile online (only the phone app's), 0 offline */
    private int state(long gid) {
        int state = 0;
        for (Map.Entry<String, Long> login : tokens.entrySet()) {
            if (login.getValue() == gid) {
                state = phoneTokens.contains(login.getKey()) && state != 1 ? 4 : 1;
            }
        }
        return state;
    }

    /** each user's client settings (usercfg.*: the language) */
    private final Map<Long, JSONObject> userCfgs = new HashMap<>();
    /** what users sent to the vendor's desks, by kind/gid: feedback (jgview) and crash reports (jgstatisc) */
    private final Map<String, JSONArray> sent = new HashMap<>();
    /** the identify tokens (jginfo/identify.gen) and JWTs (v4 jwt.token.get) handed out, to their users */
    private final Map<String, Long> identifies = new HashMap<>();

    private JSONObject userCfg(long gid) {
        return userCfgs.computeIfAbsent(gid, k -> new JSONObject());
    }

    /** the newest version of the app the administrator published (none at first) */
    private JSONObject latest;

    synchronized void publish(JSONObject version) {
        latest = version;
    }

    /** get.upgrade.info {info:{cVer, ...}}: the published newer version when the client's is older; its APK on this host (url, and hisUrl, the version's page) */
    private JSONObject upgradeInfo(Call c) {
        JSONObject rsp = new JSONObject();
        rsp.put("hasNewVersion", latest != null && c.body.getJSONObject("info").getIntValue("cVer") < latest.getIntValue("verCode"));
        if (latest == null) {
            return answer("rsp", rsp);
        }
        rsp.put("verStr", latest.getString("verStr"));
        rsp.put("isForce", latest.getBooleanValue("isForce"));
        rsp.put("upDesc", latest.getString("upDesc"));
        rsp.put("url", "http://" + c.host + "/download/apk/youdu-" + latest.getString("verStr") + ".apk");
        rsp.put("hisUrl", rsp.getString("url"));
        rsp.put("descUrl", "");
        return answer("rsp", rsp);
    }

    /** the APK of the newer version (the upgrade answer's url, fetched without a login): apkSize bytes */
    private byte[] apk(String path) {
        if (latest == null || !path.equals("/download/apk/youdu-" + latest.getString("verStr") + ".apk")) {
            throw new Refusal(404, "no such package", 404);
        }
        // Only the first two bytes of a ZIP signature, then zeros: the size is right, but no ZIP
        // or APK reader can open it, unlike a real package.
        byte[] apk = new byte[latest.getIntValue("apkSize")];
        apk[0] = 'P';
        apk[1] = 'K';
        return apk;
    }

    /** a multipart report (content, a file: a zip's entries are listed) kept for its sender under kind; the desk answers {"code":0} */
    private JSONObject feedback(Call c, String kind, String filePart) {
        if (c.text("content") == null || c.text("content").trim().isEmpty()) {
            throw new Refusal(1010, "no content");
        }
        JSONObject report = answer("content", c.text("content"));
        if (c.parts.containsKey(filePart)) {
            report.put("file", c.fileNames.get(filePart));
            report.put("size", c.parts.get(filePart).length);
            if (c.fileNames.get(filePart).endsWith(".zip")) {
                report.put("entries", zipEntries(c.parts.get(filePart)));
            }
        }
        sent.computeIfAbsent(kind + "/" + c.gid, k -> new JSONArray()).add(report);
        return answer("code", 0);
    }

    private static JSONArray zipEntries(byte[] zip) {
        JSONArray names = new JSONArray();
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
            for (java.util.zip.ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        } catch (java.io.IOException e) {
            throw new Refusal(1010, "not a zip: " + e);
        }
        return names;
    }

    private String identify(long gid) {
        String secret = "identify-" + UUID.randomUUID();
        identifies.put(secret, gid);
        return secret;
    }

    /** v4 jwt.token.get {header:{requestId, token}}: the core's HTTP token (the login's) buys a JWT */
    private JSONObject jwt(JSONObject body) {
        JSONObject header = body.getJSONObject("header");
        Long gid = header == null ? null : tokens.get(header.getString("token"));
        if (gid == null) {
            throw new Refusal(401, "not logged in", 401);
        }
        // An opaque key, not a JWT of three dot-separated Base64url parts: it only serves as a
        // lookup key in identifies, and no claims can be read out of it.
        String jwt = "jwt-" + UUID.randomUUID();
        identifies.put(jwt, gid);
        return answer("jwtToken", jwt);
    }

    private JSONObject setSign(Call c) {
        JSONObject sign = signs.computeIfAbsent(c.gid, k -> answer("version", 0L));
        sign.put("value", c.body.getString("sign"));
        sign.put("version", sign.getLongValue("version") + 1);
        return answer("version", sign.getLongValue("version"));
    }

    /** sign.list {gidList:[{gid, version}]}: the signatures newer than the versions asked with */
    private JSONObject signList(JSONArray gidList) {
        JSONArray items = new JSONArray();
        for (int i = 0; gidList != null && i < gidList.size(); i++) {
            long gid = gidList.getJSONObject(i).getLongValue("gid");
            JSONObject sign = signs.get(gid);
            if (sign != null && sign.getLongValue("version") > gidList.getJSONObject(i).getLongValue("version")) {
                JSONObject item = answer("gid", gid);
                item.put("value", sign.getString("value"));
                item.put("version", sign.getLongValue("version"));
                items.add(item);
            }
        }
        return answer("itemList", items);
    }

    /* ---- calls, meetings, apps, QR, notifications ---- */

    /** each user's logins, which the server's statistics count */
    private final Map<Long, Integer> logins = new HashMap<>();

    /**
     * a login counted: the user's statistics (push "statis" {data}) go to his client, which relays them to the
     * statistics service (jgstatisc/version.check {data}, kept per user, statis.list reads them back)
     */
    private void statis(long gid) {
        JSONObject data = answer("gid", gid);
        data.put("logins", logins.merge(gid, 1, Integer::sum));
        JSONObject event = answer("type", "statis");
        event.put("data", data.toJSONString());
        push(gid, event);
    }

    /*
     * The data file's "apps": the enterprise's apps ("list": the app list of the workbench, common config
     * entAppList:<buin>; the web apps' pages are in "appUrls", which app.url.get answers),
     * the workbench banner ("banner", common config ydEntAppWorkPanel) and the unread notices of each user's
     * apps ("notices" by gid: appId, count, tip; ent.app.notice). Opening an app (ent.app.open) reads its
     * notices: the user's devices hear of it (transmit dataType 0 with the notice).
     */

    /** the unread notices of each user's apps */
    private final Map<Long, List<JSONObject>> appNotices = new HashMap<>();

    private void appsData() {
        JSONObject apps = data.getJSONObject("apps");
        if (apps == null) {
            return;
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < apps.getJSONArray("list").size(); i++) {
            list.add(apps.getJSONArray("list").getJSONObject(i));
        }
        JSONObject value = answer("value", list.toJSONString());
        value.put("version", 1);
        config.put("entAppList:" + buin, value);
        if (apps.getJSONObject("banner") != null) {
            value = answer("value", apps.getJSONObject("banner").toJSONString());
            value.put("version", 1);
            config.put("ydEntAppWorkPanel", value);
        }
        JSONObject notices = apps.getJSONObject("notices");
        for (String gid : notices == null ? Set.<String>of() : notices.keySet()) {
            List<JSONObject> mine = new ArrayList<>();
            for (int i = 0; i < notices.getJSONArray(gid).size(); i++) {
                mine.add(notices.getJSONArray(gid).getJSONObject(i));
            }
            appNotices.put(Long.parseLong(gid), mine);
        }
    }

    private JSONObject app(String appId) {
        JSONArray list = data.getJSONObject("apps") == null ? null : data.getJSONObject("apps").getJSONArray("list");
        for (int i = 0; list != null && i < list.size(); i++) {
            if (list.getJSONObject(i).getString("appId").equals(appId)) {
                return list.getJSONObject(i);
            }
        }
        throw new Refusal(3104, "no such app " + appId);
    }

    private JSONArray appNotices(long gid) {
        return new JSONArray(new ArrayList<>(appNotices.getOrDefault(gid, new ArrayList<>())));
    }

    private JSONObject appOpened(long gid, String appId) {
        app(appId);
        for (JSONObject notice : appNotices.getOrDefault(gid, new ArrayList<>())) {
            if (notice.getString("appId").equals(appId) && notice.getIntValue("count") > 0) {
                notice.put("count", 0);
                JSONObject transmit = answer("type", "transmit");
                transmit.put("dataType", 0);
                transmit.put("content", notice.toJSONString());
                push(gid, transmit);
            }
        }
        return null;
    }


    /*
     * QR logins: the login pages of the desktop and web clients waiting with a QR code (the data file's
     * "qrLogins": uuid, ctype). qrcode.scan marks one scanned by the caller, qrcode.confirm {req:{uuid, action}}
     * confirms (action 1: the page's client gets a session of the caller's) or cancels it; an unknown or used
     * uuid is refused (1051: the code expired). qrcode.state {uuid} is what the waiting page polls.
     */

    /** each waiting login page's state by uuid: state (waiting, scanned, confirmed, cancelled), gid, token */
    private final Map<String, JSONObject> qrLogins = new HashMap<>();

    private JSONObject qrPage(String uuid) {
        if (qrLogins.isEmpty() && data.getJSONArray("qrLogins") != null) {
            for (int i = 0; i < data.getJSONArray("qrLogins").size(); i++) {
                JSONObject page = (JSONObject) data.getJSONArray("qrLogins").getJSONObject(i).clone();
                page.put("state", "waiting");
                qrLogins.put(page.getString("uuid"), page);
            }
        }
        return uuid == null ? null : qrLogins.get(uuid);
    }

    private JSONObject qrLogin(long gid, String uuid, String state) {
        JSONObject page = qrPage(uuid);
        boolean scanning = "scanned".equals(state);
        if (page == null || (scanning ? !"waiting".equals(page.getString("state"))
                : !"scanned".equals(page.getString("state")) || page.getLongValue("gid") != gid)) {
            throw new Refusal(1051, "the QR code expired");
        }
        page.put("state", state);
        page.put("gid", gid);
        if ("confirmed".equals(state)) {
            page.put("token", newToken(gid));
        }
        return null;
    }

    private JSONObject qrState(String uuid) {
        JSONObject page = qrPage(uuid);
        if (page == null) {
            throw new Refusal(1051, "the QR code expired");
        }
        return (JSONObject) page.clone();
    }

    /*
     * Voice and video calls (the Agora channel itself is the engine's, not the server's): a call is a room of a
     * session, with the invited members, those who joined, its type (0 voice, 1 video) and the caller's device.
     * invite opens it (1104: the session already has a call), join / close (reason 2 refuse, else leave) /
     * change are told to all the members by an event of type 15 {sessionId, voipType, members, joined, active,
     * sender, action (0 invite, 1 refuse, 2 join, 3 leave, 4 type change), devId}. A room ends (active false)
     * when its last one leaves, a one-to-one call when either side hangs up or refuses.
     * The data file's "voip" is the Agora app id and certificate (client.voip.cfg); "audiovideoShow" of its
     * "entCommonCfg" turns calls on.
     */

    private final Map<String, JSONObject> voipRooms = new HashMap<>();

    private JSONObject voipInvite(Call c) {
        Session s = session(c.req().getString("sessionId"), c.gid);
        JSONObject room = voipRooms.get(s.id);
        if (room != null && room.getBooleanValue("active")) {
            throw new Refusal(1104, "the session already has a call");
        }
        room = answer("sessionId", s.id);
        JSONArray members = new JSONArray();
        members.add(c.gid);
        for (long gid : gids(c.req().getJSONArray("members"))) {
            if (s.members.contains(gid) && !members.contains(gid)) {
                members.add(gid);
            }
        }
        room.put("members", members);
        room.put("joined", new JSONArray(new ArrayList<>(List.of(c.gid))));
        room.put("voipType", c.req().getIntValue("voipType"));
        room.put("active", true);
        room.put("devId", c.body.getString("deviceId"));
        voipRooms.put(s.id, room);
        return voipEvent(c, room, 0);
    }

    private JSONObject voipRoom(Call c, boolean active) {
        JSONObject room = voipRooms.get(session(c.req().getString("sessionId"), c.gid).id);
        if (room == null || (active && !room.getBooleanValue("active"))) {
            throw new Refusal(1105, "no call in the session");
        }
        return room;
    }

    private JSONObject voipChange(Call c) {
        JSONObject room = voipRoom(c, true);
        room.put("voipType", c.req().getIntValue("voipType"));
        return voipEvent(c, room, 4);
    }

    /** the caller's action on the room, told to its members */
    private JSONObject voipEvent(Call c, JSONObject room, int action) {
        JSONArray joined = room.getJSONArray("joined");
        if (action == 2 && !joined.contains(c.gid)) {
            joined.add(c.gid);
        } else if (action == 1 || action == 3) {
            joined.remove(c.gid);
            if (joined.isEmpty() || room.getJSONArray("members").size() <= 2) {
                room.put("active", false);
                joined.clear();
            }
        }
        JSONObject content = (JSONObject) room.clone();
        content.put("sender", c.gid);
        content.put("action", action);
        for (int i = 0; i < room.getJSONArray("members").size(); i++) {
            event(room.getJSONArray("members").getLongValue(i), 15, content);
        }
        return answer("rsp", room);
    }

    private JSONObject myVoipRoom(long gid) {
        for (JSONObject room : voipRooms.values()) {
            if (room.getBooleanValue("active") && room.getJSONArray("joined").contains(gid)) {
                return room;
            }
        }
        return null;
    }

    private JSONObject voipSessions(long gid) {
        JSONArray list = new JSONArray();
        for (JSONObject room : voipRooms.values()) {
            if (room.getBooleanValue("active") && room.getJSONArray("members").contains(gid)) {
                list.add(room.getString("sessionId"));
            }
        }
        return answer("sessList", list);
    }

    /*
     * The meeting server (the app's MeetingHttpUtil, at YDURL.MEETING_SERVER, which a run points here): the
     * paths under /api/felo-minutes, answers {code:200, result} (refusals {code, message:{message}} with HTTP
     * 200; no token: HTTP 401, and the app comes back with header minutesToken). anonymous/feloConfigQuery
     * names the meeting app's client id, anonymous/auth2/feloAuth2 trades an identify secret (identify.gen) for a
     * minutes token, anonymous/meet/meetSimpleQuer tells a meeting's title. A meeting (the data file's
     * "meetings": meetId, title, creator, status UNDER_WAY | FINISHED, gmtCreate, joined, minutesId) is listed
     * to its creator and those who joined; meetCreate opens one (its creator in it), join adds the caller,
     * meetEnd finishes it (its minutes made). feloSendMessageMeetInvite puts the meeting's invitation into
     * sessions as a message of the caller's. Live transcription: syncTranscribe/init opens a transcript of a
     * meeting, resultUp adds a recognised sentence to it (kept as the meeting's "transcript").
     */

    private final Map<String, JSONObject> meetings = new LinkedHashMap<>();
    private final Map<String, JSONObject> transcripts = new HashMap<>();

    private static JSONObject meetAnswer(Object result) {
        JSONObject json = answer("code", 200);
        json.put("result", result);
        return json;
    }

    private static JSONObject meetRefusal(int code, String message) {
        JSONObject json = answer("code", code);
        json.put("message", answer("message", message));
        return json;
    }

    private JSONObject meeting(String meetId) {
        if (meetings.isEmpty() && data.getJSONArray("meetings") != null) {
            for (int i = 0; i < data.getJSONArray("meetings").size(); i++) {
                JSONObject m = (JSONObject) data.getJSONArray("meetings").getJSONObject(i).clone();
                meetings.put(m.getString("meetId"), m);
            }
        }
        return meetId == null ? null : meetings.get(meetId);
    }

    private synchronized JSONObject meetingOpen(Call c) {
        switch (c.path) {
            case "/api/felo-minutes/anonymous/feloConfigQuery": return meetAnswer(answer("appId", "standin-meet"));
            case "/api/felo-minutes/anonymous/auth2/feloAuth2": {
                Long gid = c.body.getString("identifyToken") == null ? null : identifies.get(c.body.getString("identifyToken"));
                return gid == null ? meetRefusal(401, "invalid identify token") : meetAnswer(answer("minutesToken", newToken(gid)));
            }
            case "/api/felo-minutes/anonymous/meet/meetSimpleQuer": {
                JSONObject m = meeting(c.body.getString("meetId"));
                if (m == null) {
                    return meetRefusal(404, "no such meeting");
                }
                JSONObject simple = answer("meetId", m.getString("meetId"));
                simple.put("title", m.getString("title"));
                return meetAnswer(simple);
            }
            default:
                throw new Refusal(404, "not served by the stand-in: " + c.path, 404);
        }
    }

    private JSONObject meetCreate(long gid, String title) {
        meeting(null);
        JSONObject m = answer("meetId", String.valueOf(870200 + meetings.size()));
        m.put("title", title == null ? "" : title);
        m.put("creator", gid);
        m.put("status", "UNDER_WAY");
        m.put("gmtCreate", java.time.Instant.now().toString().replace("Z", "+0000").replaceAll("\\.(\\d{3})\\d*", ".$1"));
        m.put("joined", new JSONArray(new ArrayList<>(List.of(gid))));
        meetings.put(m.getString("meetId"), m);
        return meetAnswer(answer("meetId", m.getString("meetId")));
    }

    private JSONObject meetJoin(long gid, String meetId) {
        JSONObject m = meeting(meetId);
        if (m == null || !"UNDER_WAY".equals(m.getString("status"))) {
            return meetRefusal(404, "no such meeting going on: " + meetId);
        }
        if (!m.getJSONArray("joined").toJavaList(Long.class).contains(gid)) {
            m.getJSONArray("joined").add(gid);
        }
        return meetAnswer(answer("meetId", meetId));
    }

    private JSONObject meetLeave(long gid, boolean end, String meetId) {
        JSONObject m = meeting(meetId);
        if (m == null) {
            return meetRefusal(404, "no such meeting");
        }
        if (end) {
            m.put("status", "FINISHED");
            m.put("minutesGen", true);
            m.put("minutesId", "m-" + meetId);
        }
        return meetAnswer(null);
    }

    private JSONObject meetList(long gid) {
        meeting(null);
        JSONArray records = new JSONArray();
        for (JSONObject m : meetings.values()) {
            if (m.getLongValue("creator") == gid || m.getJSONArray("joined").toJavaList(Long.class).contains(gid)) {
                JSONObject record = (JSONObject) m.clone();
                record.remove("transcript");
                records.add(record);
            }
        }
        return meetAnswer(answer("records", records));
    }

    private JSONObject meetJoiners(String meetId) {
        JSONObject m = meeting(meetId);
        if (m == null) {
            return meetRefusal(404, "no such meeting");
        }
        JSONArray joiners = new JSONArray();
        for (int i = 0; i < m.getJSONArray("joined").size(); i++) {
            long gid = m.getJSONArray("joined").getLongValue(i);
            JSONObject joiner = answer("meetId", meetId);
            joiner.put("joinerId", String.valueOf(gid));
            joiner.put("joinerName", users.get(gid).getString("name"));
            joiner.put("joinerType", "USER");
            joiners.add(joiner);
        }
        return meetAnswer(joiners);
    }

    /** the Agora channel of the meeting and a token for it (what the meeting page's engine would join with) */
    private JSONObject meetRtcToken(long gid, String meetId) {
        JSONObject m = meeting(meetId);
        if (m == null) {
            return meetRefusal(404, "no such meeting");
        }
        JSONObject rtc = answer("meetId", meetId);
        rtc.put("channelName", meetId);
        rtc.put("uid", gid);
        rtc.put("rtcToken", "rtc-" + meetId + "-" + gid);
        rtc.put("appId", data.getJSONObject("voip").getString("appId"));
        return meetAnswer(rtc);
    }

    private JSONObject meetInvite(Call c) {
        JSONObject m = meeting(c.body.getString("meetId"));
        if (m == null) {
            return meetRefusal(404, "no such meeting");
        }
        JSONArray sessionIds = c.body.getJSONArray("sessionIds");
        for (int i = 0; sessionIds != null && i < sessionIds.size(); i++) {
            Session s = session(sessionIds.getString(i), c.gid);
            JSONObject text = JSON.parseObject("{\"msgType\":0,\"text\":[{}]}");
            text.getJSONArray("text").getJSONObject(0).put("txt", users.get(c.gid).getString("name") + " invites you to the meeting \""
                    + m.getString("title") + "\" (ID " + m.getString("meetId") + ")");
            Msg msg = new Msg();
            msg.msgId = s.maxMsgId() + 1;
            msg.sender = c.gid;
            msg.sendTime = Math.max(System.currentTimeMillis(), s.activeTime + 1);
            msg.content = Base64.getEncoder().encodeToString(text.toJSONString().getBytes(StandardCharsets.UTF_8));
            s.msgs.add(msg);
            s.activeTime = msg.sendTime;
            pushAll(s, "msg", msg.msgId);
        }
        return meetAnswer(null);
    }

    private JSONObject transcribeInit(Call c) {
        JSONObject m = meeting(c.body.getString("meetId"));
        if (m == null) {
            return meetRefusal(404, "no such meeting");
        }
        String id = "sync-" + m.getString("meetId") + "-" + (transcripts.size() + 1);
        transcripts.put(id, m);
        m.putIfAbsent("transcript", new JSONArray());
        return meetAnswer(answer("syncResultId", id));
    }

    private JSONObject transcribeUp(Call c) {
        JSONObject m = transcripts.get(c.body.getString("syncResultId"));
        if (m == null) {
            return meetRefusal(404, "no such transcript");
        }
        JSONObject result = JSON.parseObject(c.body.getString("thirdTranscribeResult"));
        m.getJSONArray("transcript").add(result.getString("DisplayText"));
        return meetAnswer(null);
    }

    /*
     * Scheduled web conferences (the OpenVidu/YDRtc conference site, which can't be had, calls this): when one
     * starts (ydrtc/conference.start {title, members, stayDuration}) its invited members get a reminder, an event
     * of type 16 {contentType "url", content: the conference page, stayDuration (s)}.
     */

    private int conferences;

    private JSONObject conferenceStart(Call c) {
        String id = "c" + (++conferences);
        JSONObject reminder = answer("contentType", "url");
        reminder.put("content", "https://rtc.standin.example/conference/" + id);
        reminder.put("stayDuration", c.body.getIntValue("stayDuration"));
        for (long gid : gids(c.body.getJSONArray("members"))) {
            if (users.containsKey(gid) && gid != c.gid) {
                event(gid, 16, reminder);
            }
        }
        return answer("url", reminder.getString("content"));
    }

    /** a new token of gid's session */
    private String newToken(long gid) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, gid);
        return token;
    }
}
