/*
 * Keeps the signed-in user's chat state (friends, contacts, chat rooms, chat groups, private chats
 * and IM accounts) in step with the server, along with the session ID that marks a login. Outgoing
 * actions such as login, sendChatMessage, sendPhoto, requestChatRecord and blockSB go out through
 * Papaya.send with numeric command codes. Replies come back through handleServerResponse, which
 * switches on args[0], updates the matching cards and lists, and fires data-state notifications on
 * the cards, the lists and this object. initialize must run after construction so the codes are
 * registered and cardLists is built, and the reply to login's command 600 is what sets sessionID
 * and makes isLoggedIn true. The static SELF_CARD carries the current user's ID and state for
 * every instance; logout, quit and onConnectionLost each tear down a different amount of this
 * state.
 */
package com.jalvedex.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.PPYInterfaceBase;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.PPYEventHandlerBase;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.chat.Card;
import com.jalvedex.chat.CardList;
import com.jalvedex.chat.ChatActivity;
import com.jalvedex.chat.ChatGroupCard;
import com.jalvedex.chat.ChatGroupCardList;
import com.jalvedex.chat.ChatGroupUserCard;
import com.jalvedex.chat.ChatMessage;
import com.jalvedex.chat.ChatMessageIndicatorService;
import com.jalvedex.chat.ChatRoomCard;
import com.jalvedex.chat.ChatRoomCardList;
import com.jalvedex.chat.ChatRoomUserCard;
import com.jalvedex.chat.ChattingCardList;
import com.jalvedex.chat.ContactCardList;
import com.jalvedex.chat.FriendCardList;
import com.jalvedex.chat.IMAccountList;
import com.jalvedex.chat.IMCardList;
import com.jalvedex.chat.IMUserCard;
import com.jalvedex.chat.NewFriendsActivity;
import com.jalvedex.chat.NewFriendsAdapter;
import com.jalvedex.chat.PrivateChatCardList;
import com.jalvedex.chat.PrivateChatUserCard;
import com.jalvedex.chat.UserCard;
import com.jalvedex.chat.UserCardList;
import com.jalvedex.facebook.FacebookWrapper;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.utils.AbstractDataStateProvider;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WeakArrayList;
import com.jalvedex.utils.util;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;

/**
 * Registered with Papaya.papaya as a connection delegate in the constructor and as the command
 * handler in registerCommands. UI listeners subscribe through the AbstractDataStateProvider base,
 * and session-ID listeners subscribe through addSessionDelegate.
 */
public class Session extends AbstractDataStateProvider implements CmdHandler, MainThreadCallback,PotpConnectionDelegate {
    /**
     * A single static card shared by all Session instances that stands for the current user. login
     * sets its user ID, command 600 sets it online, onConnectionLost sets it offline and
     * clearSessionData resets the ID to 0; its name comes from the localized "me" string, not from
     * server data.
     */
    public static final UserCard SELF_CARD = new UserCard() {
        public String getName() {
            return Papaya.getString("me");
        }
    };
    public static final int GENDER_TYPE_UNKNOWN = -1;
    private String sessionID;
    /**
     * Contact-store revision. It is -1 until loadCards reads one or increaseRevision bumps it,
     * saveCards writes it as the first stored element, and clearSessionData puts it back to -1.
     */
    private int revision = -1;
    /**
     * Filled only by loadCards from the first block of the stored contact file; saveCards writes
     * that block's count as 0.
     */
    private UserCardList oldUsers = new UserCardList();
    /**
     * Holds every stored user card. insertUserCard and loadCards also file each card into friends
     * or contacts by its user ID, so this list is the union of those two.
     */
    private UserCardList allContacts = new UserCardList();
    private FriendCardList friends = new FriendCardList();
    private ContactCardList contacts = new ContactCardList();
    private ChattingCardList chattings = new ChattingCardList();
    private ChatRoomCardList chatRooms = new ChatRoomCardList();
    private ChatGroupCardList chatGroups = new ChatGroupCardList();
    private PrivateChatCardList privateChats = new PrivateChatCardList();
    private IMAccountList ims = new IMAccountList();
    /**
     * Mixed list of friend cards and chat group cards. updateAllList rebuilds it in full, and the
     * server handlers, startChat and startGroupChat edit it in place so that it tracks friends and
     * chatGroups.
     */
    private CardList<Card> friendsAllList = new CardList<Card>();//general
    public FriendCardList appFriends = new FriendCardList();//app friend
    public FriendCardList nonappFriends = new FriendCardList();//non app friend

    /**
     * Ordered view built by refreshCardLists. Each IM account is its own entry, so the view must
     * be rebuilt whenever ims gains, loses or reloads accounts.
     */
    private List<CardList> cardLists = new ArrayList<CardList>();
    /**
     * User IDs whose private chat messages are accepted. Command 37 answers any sender outside
     * this set with command 62 and drops the message.
     */
    private HashSet<Integer> privateChatWhiteList = new HashSet<Integer>(100);
    private HashSet<Integer> acceptedChatRoomRules = new HashSet<Integer>(4);
    public HashMap<Integer, Integer> displayGuide = new HashMap<Integer, Integer>();

    private UserCardList waitAdds = new UserCardList();
    private List<List> updates = new ArrayList<List>();
    private String dispname;
    private String birthDay;
    private int gender;

    /**
     * Delegates told about session ID changes. firePotpSessionUpdated skips entries that read back
     * as null.
     */
    private WeakArrayList<PotpSessionDelegate> sessionDelegates = new WeakArrayList<PotpSessionDelegate>(4);
    /**
     * Stays -1 until command 604 or setAvatarType supplies a value.
     */
    private int avatarType = -1;


    public CardList<Card> getFriendsAllList() {
        return friendsAllList;
    }
    public int getAvatarType() {
        return this.avatarType;
    }
    /**
     * Papaya.papaya must already exist here, because the connection delegate is added at
     * construction time; quit removes it again.
     */
    public Session() {
        Papaya.papaya.addConnectionDelegate(this);
    }

    /**
     * Registers the command codes first so that server replies reach handleServerResponse, then
     * builds the initial cardLists view.
     */
    public void initialize() {
        registerCommands();
        refreshCardLists();
    }

    /**
     * Rebuilds the view in a fixed order: chattings, one entry per IM account, chatGroups,
     * chatRooms, then friends. With two IM accounts the list holds six entries, with the accounts
     * at positions 1 and 2.
     */
    public void refreshCardLists() {
        cardLists.clear();
        cardLists.add(chattings);
        cardLists.addAll(ims);
        cardLists.add(chatGroups);
        cardLists.add(chatRooms);
        cardLists.add(friends);
    }

    /**
     * Null delegates are ignored, so callers can pass an optional listener without checking it.
     */
    public void addSessionDelegate(@CheckForNull PotpSessionDelegate d) {
        if (d != null) {
            sessionDelegates.add(d);
        }
    }

    public void removeSessionDelegate(@CheckForNull PotpSessionDelegate d) {
        if (d != null) {
            sessionDelegates.remove(d);
        }
    }
    /**
     * Persists cards and IM accounts only when a session ID exists; otherwise it reports a
     * "sessionquit" event instead. In both cases it unregisters the connection delegate added by
     * the constructor, if Papaya.papaya is still set.
     */
    public void quit() {
        if (isLoggedIn()) {
            saveData();
        } else {
            PPYEventHandlerBase.getInstance().onEvent("sessionquit", null);
        }
        if (Papaya.papaya != null) {
            Papaya.papaya.removeConnectionDelegate(this);
        }
    }
    public String getDispname() {
        return this.dispname;
    }

    public void setDispname(String dispname) {
        this.dispname = dispname;
    }
    public UserCardList getAllContacts() {
        return allContacts;
    }
    public FriendCardList getFriends() {
        return friends;
    }
    public FriendCardList getAppFriends() {
        return appFriends;
    }
    public FriendCardList getNonappFriends() {
        return nonappFriends;
    }
    public ContactCardList getContacts() {
        return contacts;
    }
    public ChattingCardList getChattings() {
        return chattings;
    }
    public ChatRoomCardList getChatRooms() {
        return chatRooms;
    }
    public ChatGroupCardList getChatGroups() {
        return chatGroups;
    }
    public IMAccountList getIms() {
        return ims;
    }
    public PrivateChatCardList getPrivateChats() {
        return privateChats;
    }
    public List<CardList> getCardLists() {
        return cardLists;
    }
    public HashSet<Integer> getPrivateChatWhiteList() {
        return privateChatWhiteList;
    }
    public HashSet<Integer> getAcceptedChatRoomRules() {
        return acceptedChatRoomRules;
    }
    public UserCardList getWaitAdds() {
        return waitAdds;
    }
    /**
     * A session counts as logged in only while sessionID is non-empty. Command 600 sets it and
     * clearSessionData nulls it.
     */
    public boolean isLoggedIn() {
        return !LangUtils.isEmpty(sessionID);
    }
    /**
     * Reads the ID from the shared SELF_CARD, so it returns 0 after logout until login sets it
     * again.
     */
    public int getUserID() {

        return SELF_CARD.getUserID();
    }
    /**
     * Sends a text through the command that matches the card's type and also moves the card's log
     * time back if this message is earlier. Message times are passed as decimal strings, and the
     * chat room branch sends no time at all.
     */
    public void sendChatMessage(Card c, String msg, long time) {
        // The log time keeps the earliest timestamp seen, with -1 meaning unset. For example, a
        // card at 1000 sending at 900 drops to 900, while a send at 1100 leaves it at 1000.
        if (c.getLogTime() == -1 || c.getLogTime() > time) {
            c.setLogTime(time);
        }
        LogUtils.w("send chat message length = %d msg = %s", msg.length(), msg);
        String t = String.valueOf(time);
        // The order of the instanceof checks decides the command. UserCard sends -1 in the IM
        // slot, IM cards send their account's imID and username, rooms use command 22, private
        // chats use command 32 with the session ID, and groups use command 308.
        if (c instanceof UserCard) {
            Papaya.send(6, -1, ((UserCard) c).getUserID(), msg, t);
        } else if (c instanceof IMUserCard) {
            Papaya.send(6, ((IMUserCard) c).im.imID, ((IMUserCard) c).username, msg);
        } else if (c instanceof ChatRoomCard) {
            Papaya.send(22, ((ChatRoomCard) c).roomID, msg);
        } else if (c instanceof PrivateChatUserCard) {
            Papaya.send(32, ((PrivateChatUserCard) c).sid, msg, t);
        } else if (c instanceof ChatGroupCard) {
            Papaya.send(308, ((ChatGroupCard) c).groupID, msg, t);
        } else {
            LogUtils.e("Unknown card to send text: " + c);
        }
    }


    /**
     * Asks the server for chat history before a given time and shows the card's progress indicator
     * until command 800 (users) or 802 (groups) answers and dismisses it. Card types other than
     * UserCard and ChatGroupCard send nothing.
     */
    public void requestChatRecord(Card c, long time) {
        // Non-negative times are lowered by one before sending, so a log time of 5000 is requested
        // as 4999, while -1 passes through unchanged.
        if (time >= 0) {
            time -= 1;
        }

        if (c instanceof UserCard) {
            if (LogUtils.D) {
                LogUtils.d("c instanc of Usercard request Record ");
            }
            Papaya.send(800, ((UserCard) c).getUserID(), time);
            // The progress indicator is touched only inside runInHandlerThread, because the
            // request may be made off the UI thread.
            ViewUtils.runInHandlerThread(new Runnable() {
                public void run() {
                    ((UserCard) c).showPB();
                }
            });
        } else if (c instanceof ChatGroupCard) {
            Papaya.send(802, ((ChatGroupCard) c).groupID, time);
            ViewUtils.runInHandlerThread(new Runnable() {
                public void run() {
                    ((ChatGroupCard) c).showPB();
                }
            });
        }


    }

    /**
     * Only user cards can be blocked here; the result arrives as command 801.
     */
    public void blockSB(Card c) {
        if (c instanceof UserCard) {
            Papaya.send(801, ((UserCard) c).getUserID());
        }
    }

    /**
     * Sends image bytes under command 804, using the same marker scheme as command 11's reply: -1
     * with a user ID, an IM account's imID with a username, or -2 with a group ID.
     */
    public void sendPhoto(Card c, byte[] bytes, String format) {
        boolean sent = true;
        if (c instanceof UserCard) {
            Papaya.send(804, -1, ((UserCard) c).getUserID(), bytes, format);
        } else if (c instanceof IMUserCard) {
            Papaya.send(804, ((IMUserCard) c).im.imID, ((IMUserCard) c).username, bytes, format);
        } else if (c instanceof ChatGroupCard) {
            Papaya.send(804, -2, ((ChatGroupCard) c).groupID, bytes, format);
        } else {
            sent = false;
        }
        // A "sending" placeholder is added as a sub-self message of kind 1 only when something was
        // sent. Command 11 later finds it through lastSubSelfMessage(1) and puts the real
        // thumbnail into it.
        if (sent) {
            c.addSubSelfChatMessage(Papaya.getString("chat_msg_sending"), 0, 1);
            c.fireDataStateChanged();
        }
    }

    /**
     * Does nothing unless both the main connection is running and the social session is connected,
     * so callers may invoke it early without effect.
     */
    public void login() {
        if (!(Papaya.papaya.isRunning() && SocialSessionInternal.getInstance().isConnected())) {
            return;
        }
        SocialInternalBase social = SocialInternalBase.getInstance();
        // The self ID must be set before the send because getUserID, which reads SELF_CARD, is
        // part of the command 600 payload; the reply under the same code then sets sessionID.
        SELF_CARD.setUserID(SocialSessionInternal.getInstance().getUID());
        Papaya.send(600, PapayaConfigBase.CHAT_MODEL, 150, SysUtils.ANDROID_ID,
                social.getApiKey(), SysUtils.WIDTH, PapayaConfigBase.PACKAGE_NAME, SysUtils.HEIGHT,
                PapayaConfigBase.LANG, getUserID(), SocialSessionInternal.getInstance().getSessionKey(),
                PapayaConfigBase.FAST_LOGIN ? 1 : 0);
        PPYEventHandlerBase.getInstance().loginStart(""+getUserID());
        PPYInterfaceBase.getInstance().resumeGame();
    }
    /**
     * Clears the login whether or not a session is active. The stored marker and credential file
     * go first, then the Facebook session, then the stored keys, then the in-memory lists.
     */
    public void logout() {
        if (isLoggedIn()) {
            LogUtils.i("Logging out papaya!");
        }
        // A failure while writing the logout marker or deleting the credential file is only
        // logged; the remaining logout steps still run.
        try {
            util.write("papayaaccountlogout", util.dumps(1));
            File f = new File(Papaya.getApplicationContext().getFilesDir(), SocialConfigBase.FILE_CREDENTIAL);
            IOUtils.deleteFile(f);
        } catch (Exception e) {
            LogUtils.e(e, "Failed save logout");
        }

        //Logout from facebook
        FacebookWrapper.logout();
        // Stored data is deleted before memory is cleared, so a later loadCards cannot bring back
        // the old contacts.
        clearRMSData();
        clearSessionData();
    }
    /**
     * Dispatches one server message by its command code in args[0]. Each case reads its fields by
     * position, updates cards and lists, and fires change notifications. Handlers read positions
     * through the LangUtils getters, and some cast those results straight to the expected type.
     */
    public void handleServerResponse(Vector<Object> args) {
        int cmd = LangUtils.sgetInt(args, 0);
        switch (cmd) {
            // These registered codes are accepted and deliberately ignored.
            case 0:
            case 1:
            case 2:
            case 17:
            case 57:
            case 58:
            case 200:
            case 10001:
                break;
            // Incoming one-to-one chat. The fields are args[1] sender (a String for a stranger, an
            // Integer user ID otherwise), [2] text, [3] an int passed to addChatMessage, [4] time
            // as a string, [5] color, [6] image bytes, [7] picture ID and [8] an extra string used
            // for admin messages.
            case 3: {
                String message = LangUtils.sget(args, 2, "");
                int uid = 0;
                UserCard c = null;
                // A stranger's message only raises a toast while no ChatActivity is active; uid
                // stays 0 and c stays null, so nothing is stored.
                if (args.get(1) instanceof String) {
                    if (!(PPYActivityManager.getActiveActivity() instanceof ChatActivity)) {
                        ViewUtils.showToast(LangUtils.format("%s : %s", "stranger", message), Toast.LENGTH_LONG);
                    }

                } else if (args.get(1) instanceof Integer) {
                    uid = LangUtils.sgetInt(args, 1, 0);
                    c = friends.findByUserID(uid);
                }
                int color = LangUtils.sgetInt(args, 5, 0);
                // When the sender is the admin ID and not yet a friend, a generated "Papaya Admin"
                // card is added to friends and friendsAllList.
                if (c == null && getAdmin(uid)) {
                    c = generateUserCard(uid, "Papaya Admin");
                    friends.add(c);
                    friendsAllList.addWithoutSelf(c);
                }

                if (c != null) {
                    // The color is applied only while the card still has the unset value -1, so
                    // the first color received sticks.
                    if (c.getColor() == -1) {
                        c.setColor(color);
                    }
                    String t = LangUtils.sget(args, 4, "");
                    long time = LangUtils.longValue(t, 0);

                    if (c.getLogTime() == -1) {
                        c.setLogTime(time);
                    } else if (c.getLogTime() > time) {
                        c.setLogTime(time);
                    }
                    // Non-empty image bytes produce a rounded thumbnail and a picture message;
                    // otherwise a text message is added. Admin senders use the admin variants,
                    // which also take args[8].
                    byte[] bytes = (byte[]) LangUtils.sget(args, 6);

                    int picId = LangUtils.sgetInt(args, 7, 0);
                    Bitmap bitmap = getThumbnailBitmap(bytes);
                    if (bitmap != null) {
                        if (Session.getAdmin(c.getUserID())) {
                            c.addAdminPicMessage(c, bitmap, picId, message, LangUtils.sget(args, 8, ""), false);
                        } else {
                            c.addChatPicMessage(c, bitmap, picId, message);
                        }
                    } else {
                        if (Session.getAdmin(c.getUserID())) {
                            c.addAdminMessage(message, LangUtils.sget(args, 8, ""), c, time, false);
                        } else {
                            c.addChatMessage(
                                    message, c, LangUtils.sgetInt(args, 3, 0), time);
                        }
                    }
                    // The toast is skipped only when a ChatActivity is in front and this card's
                    // chat is the active one. For images the toast shows the localized image label
                    // instead of the text.
                    if (!(PPYActivityManager.getActiveActivity() instanceof ChatActivity) || !c.isChatActive()) {
                        LogUtils.d("show toast for chat ! %s", LangUtils.format("%s : %s", c.getName(), message));
                        ViewUtils.showToast(LangUtils.format("%s : %s", c.getName(),
                                (bitmap != null) ? Papaya.getString("chat_toast_image") : message), Toast.LENGTH_LONG);
                    }
                    // The card is added to chattings before notifying, so listeners of the chat
                    // list, this session and the card all see the new message.
                    chattings.add(c);
                    chattings.fireDataStateChanged();
                    fireDataStateChanged();
                    c.fireDataStateChanged();
                }
            }
            break;
            // IM account login result. The fields are args[1] new imID, [2] protocol and [3]
            // username, matched through findIM(protocol, username).
            case 5: {
                IMCardList im = findIM(LangUtils.sgetInt(args, 2), (String) LangUtils.sget(args, 3));
                if (im != null) {
                    im.imID = LangUtils.sgetInt(args, 1);
                    // A positive imID marks the account online (state 3). Otherwise it goes
                    // offline (state 1), and a failure notice is shown only if the account was
                    // still in the connecting state 2 that addIMAccount set.
                    if (im.imID > 0) {
                        im.setImState(3);//online
                    } else {
                        if (im.getImState() == 2) {//failed to connect im
                            PPYActivityManager.showInfo(LangUtils.format(Papaya.getString("info_im_failed_login"), im.username));
                        }
                        im.setImState(1);//offline
                    }
                    fireDataStateChanged();
                }
            }
            break;
            // IM contact presence. The fields are args[1] imID, [2] username, [3] display name and
            // [4] state, plus an optional status text at [5] that is read only when present.
            case 6: {
                IMCardList im = findIM(LangUtils.sgetInt(args, 1));
                if (im != null) {
                    IMUserCard c = im.getIMUser((String) args.get(2));
                    c.displayName = (String) LangUtils.sget(args, 3);
                    c.setState(LangUtils.sgetInt(args, 4));
                    if (args.size() > 5) {
                        c.imStatus = (String) LangUtils.sget(args, 5);
                    }
                    c.fireDataStateChanged();
                    fireDataStateChanged();
                }
            }
            break;
            case 7: {
                updates.add((List) args.get(1));
            }
            break;
            // Incoming IM text. The fields are args[1] imID, [2] username and [3] text; the
            // message is stored with 0 for both the int field and the time.
            case 8: {
                IMCardList im = findIM(LangUtils.sgetInt(args, 1));
                if (im != null) {
                    IMUserCard c = im.getIMUser((String) args.get(2));
                    c.addChatMessage((String) args.get(3), c, 0, 0);
                    c.fireDataStateChanged();
                    fireDataStateChanged();
                }
            }
            break;
            // Acknowledges a photo sent through sendPhoto. args[1] selects the target as in that
            // method: -1 means a friend ID, -2 means a group ID, and any other value is an IM
            // account's imID with a username in args[2].
            case 11: {
                int imID = LangUtils.sgetInt(args, 1);

                Card c = null;
                if (imID == -1) {
                    c = friends.findByUserID(LangUtils.sgetInt(args, 2));
                } else if (imID == -2) {
                    c = chatGroups.findByGroupID(LangUtils.sgetInt(args, 2));
                } else {
                    IMCardList im = findIM(imID);
                    if (im != null) {
                        c = im.getIMUser((String) args.get(2));
                    }
                }

                byte[] bytes = (byte[]) LangUtils.sget(args, 3);
                int picId = LangUtils.sgetInt(args, 4, 0);
                Bitmap bitmap = getThumbnailBitmap(bytes);

                if (c != null) {
                    // If sendPhoto's "sending" placeholder is still present, its image is filled
                    // in; otherwise a new self picture message is added.
                    ChatMessage message = c.lastSubSelfMessage(1);
                    if (message != null) {
                        message.setImage(bitmap, picId);
                    } else {
                        if (c instanceof UserCard) {
                            c.addSelfPicMessage(bitmap, picId);
                        } else {
                            c.addSelfPicMessage(bitmap, picId);
                        }

                    }
                    c.fireDataStateChanged();
                }
            }
            break;
            // Friends coming online. Every argument after the code is a user ID; unknown IDs are
            // skipped, and both friends and friendsAllList are updated so the mixed list stays in
            // step.
            case 13: {
                for (int i = 1; i < args.size(); i++) {
                    UserCard c = friends.findByUserID(LangUtils.sgetInt(args, i));
                    if (c != null) {
                        c.updateOnline(true);
                        friends.topReplaceWithoutSelf(c);
                        friendsAllList.topReplaceWithoutSelf(c);
                        c.fireDataStateChanged();
                    }
                }
                friends.fireDataStateChanged();
                fireDataStateChanged();
            }
            break;
            // Mirror of the previous case for friends going offline, with the same argument
            // layout.
            case 14: {
                for (int i = 1; i < args.size(); i++) {
                    UserCard c = friends.findByUserID(LangUtils.sgetInt(args, i));
                    if (c != null) {
                        c.updateOnline(false);
                        friends.topReplaceWithoutSelf(c);
                        friendsAllList.topReplaceWithoutSelf(c);
                        c.fireDataStateChanged();
                    }
                }
                friends.fireDataStateChanged();
                fireDataStateChanged();
            }
            break;
            // A single miniblog update. args[1] is the user ID and args[3] is the text, and the
            // time is stamped as the current epoch second.
            case 15: {
                UserCard c = friends.findByUserID(LangUtils.sgetInt(args, 1));
                if (c != null) {
                    c.setMiniblog((String) args.get(3));
                    c.setMiniblogTime(System.currentTimeMillis() / 1000);
                    friends.fireDataStateChanged();
                    fireDataStateChanged();
                }
            }
            break;
            // Bulk miniblogs in a flat list with a stride of 4: [i] user ID, [i+2] text and [i+3]
            // age in seconds. The time is now minus the age; for example, an age of 60 at
            // 1,000,000 gives 999,940.
            case 16:
                List blogs = (List) LangUtils.sget(args, 1);
                for (int i = 0; i < blogs.size(); i += 4) {
                    UserCard c = friends.findByUserID(LangUtils.sgetInt(blogs, i));
                    if (c != null) {
                        c.setMiniblog((String) blogs.get(i + 2));
                        c.setMiniblogTime(System.currentTimeMillis() / 1000 - LangUtils.sgetInt(blogs, i + 3));
                    }
                    friends.fireDataStateChanged();
                    fireDataStateChanged();
                }
                friends.fireDataStateChanged();
                break;
            // Chat room presence. args[1] is the room ID and args[2] is a list of [0] action, [1]
            // user ID, [3] name, [4] sid and [5] admin flag. Only "login" and "logout" are acted
            // on, and an unknown room ends the case early.
            case 25: {
                ChatRoomCard c2 = chatRooms.findByRoomID(LangUtils.sgetInt(args, 1));
                if (c2 == null) {
                    break;
                }
                List content = (List) LangUtils.sget(args, 2);
                String action = (String) LangUtils.sget(content, 0);
                int userID = LangUtils.sgetInt(content, 1);
                String name = (String) LangUtils.sget(content, 3);
                if ("login".equals(action)) {
                    ChatRoomUserCard user = new ChatRoomUserCard();
                    user.userID = userID;
                    user.sid = LangUtils.sgetInt(content, 4);
                    user.nickname = name;
                    user.myFriend = friends.isFriend(userID);
                    user.admin = LangUtils.sgetInt(content, 5) > 0;
                    c2.addUser(user);
                    c2.addSystemMessage(LangUtils.format(Papaya.getString("chat_msg_sys_enter"), name));
                } else if ("logout".equals(action)) {
                    c2.removeUser(userID);
                    c2.addSystemMessage(LangUtils.format(Papaya.getString("chat_msg_sys_left"), name));
                } else {
                    LogUtils.e("unknown chatroom action: %s", action);
                }
                c2.fireDataStateChanged();
                fireDataStateChanged();
            }
            break;
            // Chat room message. A negative user ID in args[2] makes args[3] a system message.
            // Otherwise the sender is looked up in the room, and the text at [4], an int at [5]
            // and a time at [6] are added.
            case 26: {
                int roomID = LangUtils.sgetInt(args, 1);
                int userID = LangUtils.sgetInt(args, 2);
                ChatRoomCard c3 = chatRooms.findByRoomID(roomID);
                if (c3 != null) {
                    if (userID < 0) {
                        c3.addSystemMessage((String) LangUtils.sget(args, 3));
                    } else {
                        ChatRoomUserCard user = c3.findUser(userID);
                        // An unknown sender gets a temporary card with the nickname from args[3];
                        // it is used only for this message and is not added to the room's user
                        // list.
                        if (user == null) {
                            user = new ChatRoomUserCard();
                            user.userID = userID;
                            user.nickname = (String) LangUtils.sget(args, 3);
                        }
                        c3.addChatMessage((String) LangUtils.sget(args, 4), user, LangUtils.sgetInt(args, 5, 0), LangUtils.sgetLong(args, 6, 0));
                    }
                    c3.fireDataStateChanged();
                    fireDataStateChanged();
                }
            }
            break;
            case 27: {
                ChatRoomCard c4 = chatRooms.findByRoomID(LangUtils.sgetInt(args, 1));
                if (c4 != null) {
                    // The user list is cleared first so a repeated join list does not duplicate
                    // members. STATE_ONLINE marks the room as joined.
                    c4.users.clear();
                    c4.setState(Card.STATE_ONLINE);
                    List<List> users = (List) LangUtils.sget(args, 2);
                    for (int i = 0; i < users.size(); i++) {
                        // Each member row holds [0] user ID, [2] nickname, [4] sid and [5] admin
                        // flag, and the friend flag is computed from the current friends list.
                        List arr = users.get(i);
                        ChatRoomUserCard u = new ChatRoomUserCard();
                        u.userID = LangUtils.sgetInt(arr, 0);
                        u.sid = LangUtils.sgetInt(arr, 4);
                        u.myFriend = friends.isFriend(u.userID);
                        u.nickname = (String) LangUtils.sget(arr, 2);
                        u.admin = LangUtils.sgetInt(arr, 5) > 0;
                        c4.addUser(u);
                    }
                    c4.addSystemMessage(Papaya.getString("chat_msg_sys_you_joined") + c4.name);
                    c4.fireDataStateChanged();
                    fireDataStateChanged();
                }
            }
            break;
            case 28: {
                // Starts at index 1 to skip the command code. Every listed friend gets STATE_IDLE
                // here; the next case sets STATE_ONLINE and case 72 sets STATE_BUSY.
                for (int i = 1; i < args.size(); i++) {
                    UserCard c5 = friends.findByUserID(LangUtils.intValue(args.get(i)));
                    if (c5 != null) {
                        c5.setState(Card.STATE_IDLE);
                    }
                }
                fireDataStateChanged();
            }
            break;
            case 29: {
                for (int i = 1; i < args.size(); i++) {
                    UserCard c6 = friends.findByUserID(LangUtils.intValue(args.get(i)));
                    if (c6 != null) {
                        c6.setState(Card.STATE_ONLINE);
                    }
                }
                fireDataStateChanged();
            }
            break;
            // The server removed the user from a room; the room card is logged out and the
            // server's text in args[3] is shown as a system message.
            case 34: {
                ChatRoomCard c7 = chatRooms.findByRoomID(LangUtils.sgetInt(args, 1));
                if (c7 != null) {
                    c7.logout();
                    c7.addSystemMessage((String) LangUtils.sget(args, 3));
                    c7.fireDataStateChanged();
                    fireDataStateChanged();
                }
            }
            break;
            // Private chat message. The fields are args[1] session ID, [2] user ID, [3] nickname,
            // [4] a content list of [0] type and [1] text, [5] an int and [6] a time.
            case 37: {
                int sid = LangUtils.sgetInt(args, 1);
                int uid = LangUtils.sgetInt(args, 2);
                String name = (String) LangUtils.sget(args, 3);
                List content = (List) LangUtils.sget(args, 4);
                if (!privateChatWhiteList.contains(uid)) {
                    Papaya.send(62, sid);
                } else {
                    PrivateChatUserCard c = privateChats.findBySID(sid);
                    // The first message of a session creates its card and registers it in both
                    // chattings and privateChats; later messages find it by session ID.
                    if (c == null) {
                        c = new PrivateChatUserCard();
                        c.sid = sid;
                        c.userID = uid;
                        c.nickname = name;
                        chattings.add(c);
                        privateChats.add(c);
                        chattings.fireDataStateChanged();
                        fireDataStateChanged();
                    }
                    if (c != null) {
                        int type = LangUtils.sgetInt(content, 0);
                        String msg = (String) LangUtils.sget(content, 1);
                        // A content type of -1 is a normal chat line, and any other type is shown
                        // as a system message.
                        if (type == -1) {
                            c.addChatMessage(
                                    msg, c, LangUtils.sgetInt(args, 5), LangUtils.sgetLong(args, 6, 0));
                        } else {
                            c.addSystemMessage(msg);
                        }
                        c.fireDataStateChanged();
                        fireDataStateChanged();
                    }
                }
            }
            break;
            // Kick result. args[1] is [room ID, username, result] and args[3] is the kicked user
            // ID; a positive result removes that user from the room, and anything else reports
            // failure.
            case 56: {
                List arr = (List) LangUtils.sget(args, 1);
                int roomID = LangUtils.sgetInt(arr, 0);
                String username = (String) LangUtils.sget(arr, 1);
                int result = LangUtils.sgetInt(arr, 2);
                int userID = LangUtils.sgetInt(args, 3);
                ChatRoomCard c8 = chatRooms.findByRoomID(roomID);
                if (c8 != null) {
                    if (result > 0) {
                        c8.removeUser(userID);
                        c8.addSystemMessage(username + Papaya.getString("base_kickout"));
                    } else {
                        //failed to kick
                        c8.addSystemMessage(Papaya.getString("chat_msg_sys_fail_kick") + username);
                    }
                    c8.fireDataStateChanged();
                    fireDataStateChanged();
                }
            }
            break;
            // Same handling as command 34, but the system message is the local "base_meout" string
            // instead of server text.
            case 59: {
                int roomID = LangUtils.sgetInt(args, 1);
                ChatRoomCard c9 = chatRooms.findByRoomID(roomID);
                if (c9 != null) {
                    c9.logout();
                    c9.addSystemMessage(Papaya.getString("base_meout"));
                    c9.fireDataStateChanged();
                    fireDataStateChanged();
                }
            }
            break;
            case 72: {
                for (int i = 1; i < args.size(); i++) {
                    UserCard c10 = friends.findByUserID(LangUtils.intValue(args.get(i)));
                    if (c10 != null) {
                        c10.setState(Card.STATE_BUSY);
                    }
                }
                fireDataStateChanged();
            }
            break;
            // Miniblog triples in args[1]: user ID, text and an int, passed straight to
            // friends.updateMiniblog.
            case 80: {
                List miniblogs = (List) args.get(1);
                for (int i = 0; i < miniblogs.size(); i += 3) {
                    friends.updateMiniblog(LangUtils.intValue(miniblogs.get(i)), (String) miniblogs.get(i + 1), LangUtils.intValue(miniblogs.get(i + 2)));
                }
                fireDataStateChanged();
            }
            break;
            // Replaces the whole room list. Each row holds [0] ID, [1] name, [2] active users, [3]
            // capacity, [4] attribute, [5] admin flag and [6] rule text.
            case 90:
                chatRooms.clear();
                List content = (List) args.get(1);
                for (int i = 0; i < content.size(); i++) {
                    List row = (List) LangUtils.sget(content, i);
                    ChatRoomCard c11 = new ChatRoomCard();
                    c11.roomID = LangUtils.sgetInt(row, 0);
                    c11.name = (String) LangUtils.sget(row, 1);
                    c11.activeUserCount = LangUtils.sgetInt(row, 2);
                    c11.capacity = LangUtils.sgetInt(row, 3);
                    c11.attribute = LangUtils.sgetInt(row, 4);
                    c11.admin = LangUtils.sgetInt(row, 5) > 0;
                    c11.rule = (String) LangUtils.sget(row, 6);
                    chatRooms.add(c11);
                }
                fireDataStateChanged();
                break;
            // Room ID and count pairs start at index 1, and only odd indexes begin a pair. For
            // [91, 5, 12, 8, 3], room 5 gets 12 active users and room 8 gets 3; unknown rooms are
            // skipped.
            case 91:
                for (int i = 0; i < args.size(); i++) {
                    if (i % 2 == 1) {
                        int roomID = LangUtils.sgetInt(args, i);
                        ChatRoomCard c12 = chatRooms.findByRoomID(roomID);
                        if (c12 != null) {
                            c12.activeUserCount = LangUtils.sgetInt(args, i + 1);
                            c12.fireDataStateChanged();
                        }
                    }
                }
                fireDataStateChanged();
                break;
            // Room ID and rule-text pairs in the same odd-index layout. Only the changed room
            // cards are notified, not the session.
            case 92:
                for (int i = 1; i < args.size(); i++) {
                    if (i % 2 == 1) {
                        int roomID = LangUtils.sgetInt(args, i);
                        String rule = (String) LangUtils.sget(args, i + 1);
                        ChatRoomCard c13 = chatRooms.findByRoomID(roomID);
                        if (c13 != null) {
                            c13.rule = rule;
                            c13.fireDataStateChanged();
                        }
                    }
                }
                break;
            // Profile data: args[1] gender and args[2] birthday, converted to a string.
            case 93:
                gender = LangUtils.sgetInt(args, 1);
                birthDay = LangUtils.stringValue(LangUtils.sget(args, 2));
                break;
            // Full group list. Existing groups are dropped, the new rows are added, and
            // friendsAllList is rebuilt from friends and groups.
            case 300:
                chatGroups.clear();
                addChatGroups(args);
                updateAllList();
                break;
            // Leave-group result in args[2]. A value of 0 closes an open ChatActivity and returns
            // at once; any other value shows args[3], or a default failure text when that is
            // missing.
            case 303:
                if (LangUtils.sgetInt(args, 2) == 0) {
                    ChatActivity.CHAT_CHANGE_BLOCK = true;
                    Activity activity = PPYActivityManager.getActiveActivity();
                    if (activity instanceof ChatActivity) {
                        activity.finish();
                    }
                    return;
                }
                String msg = (String) LangUtils.sget(args, 3);
                if (msg == null) {
                    msg = Papaya.getString("alert_chatgroup_failed_leave");
                }
                PPYActivityManager.showInfo(msg);
                break;
            case 306://chatgroup remove
                int groupID = LangUtils.sgetInt(args, 1);
                removeChatGroup(groupID);
                break;
            case 307:
                int g_id = LangUtils.sgetInt(args, 1);
                removeChatGroup(g_id);
                break;
            // Group chat messages. args[1] is the group ID and each later argument is one message
            // row; an unknown group gets a placeholder card before the rows are applied.
            case 309: {
                int gid = LangUtils.sgetInt(args, 1);
                ChatGroupCard c = chatGroups.findByGroupID(gid);
                if (c == null) {
                    if (LogUtils.D) {
                        LogUtils.w("c == null create a new grouo chat ");
                    }
                    // The placeholder name is "group_" plus the ID, so group 42 shows as
                    // "group_42" until a rename or a full list arrives.
                    c = generateGroupCard(gid, "group_" + gid);
                    chatGroups.add(c);
                    friendsAllList.insertSort(c);
                }
                if (c != null) {
                    for (int i = 2; i < args.size(); i++) {
                        List<Object> data = (List<Object>) LangUtils.sget(args, i);
                        // Each row holds [0] user ID, [1] name, [2] text, [3] color, [4] time as a
                        // string, [5] image bytes and [6] picture ID. The member card is fetched
                        // from the group by ID and name and marked online.
                        ChatGroupUserCard u = c.getUserCard(LangUtils.sgetInt(data, 0), (String) data.get(1));
                        u.setState(Card.STATE_ONLINE);
                        String t = LangUtils.sget(data, 4, "");
                        long time = LangUtils.longValue(t, 0);
                        if (c.getLogTime() == -1) {
                            c.setLogTime(time);
                        } else if (c.getLogTime() > time) {
                            c.setLogTime(time);
                        }
                        int color = LangUtils.sgetInt(data, 3);
                        if (u.getColor() == -1) {
                            u.setColor(color);
                        }

                        // Group text is shown with the sender's title in front, for example "Ann:
                        // hi".
                        String msg1 = (String) LangUtils.sget(data, 2);
                        msg1 = u.getTitle() + ": " + msg1;
                        Bitmap bitmap = getThumbnailBitmap((byte[]) LangUtils.sget(data, 5));
                        int picId = LangUtils.sgetInt(data, 6, 0);
                        if (bitmap != null) {
                            c.addChatPicMessage(u, bitmap, picId, msg1);
                        } else {
                            c.addChatMessage(msg1, u, 0, time);
                        }
                    }
                    chattings.add(c);
                    chattings.fireDataStateChanged();
                }
                c.fireDataStateChanged();
                fireDataStateChanged();
            }
            break;
            // Upserts group details. Each argument is a row of [0] ID, [1] admin flag (1 means
            // admin), [2] attribute, [3] name, [4] active users, [5] size, [6] description and [7]
            // member attribute; groups not yet known are created and added.
            case 312:
                for (int i = 1; i < args.size(); i++) {
                    List l = (List) LangUtils.sget(args, i);
                    ChatGroupCard c12 = chatGroups.findByGroupID(LangUtils.sgetInt(l, 0));
                    if (c12 == null) {
                        c12 = new ChatGroupCard();
                        c12.groupID = LangUtils.sgetInt(l, 0);
                        chatGroups.add(c12);
                    }
                    c12.isAdmin = LangUtils.sgetInt(l, 1) == 1;
                    c12.attribute = LangUtils.sgetInt(l, 2);
                    c12.name = (String) LangUtils.sget(l, 3);
                    c12.activeUserCount = LangUtils.sgetInt(l, 4);
                    c12.size = LangUtils.sgetInt(l, 5);
                    c12.description = (String) LangUtils.sget(l, 6);
                    c12.memberAttribute = LangUtils.sgetInt(l, 7);
                    c12.fireDataStateChanged();
                }
                fireDataStateChanged();
                break;
            // Appends groups without clearing, unlike command 300, and does not rebuild
            // friendsAllList.
            case 313:
                addChatGroups(args);
                break;
            case 314:
                int gid1 = LangUtils.sgetInt(args, 1);
                removeChatGroup(gid1);
                break;
            // Group system notice: args[1] is the group ID and args[2] the text.
            case 317:
                ChatGroupCard c13 = chatGroups.findByGroupID(LangUtils.sgetInt(args, 1));
                if (c13 != null) {
                    c13.addSystemMessage((String) args.get(2));
                    c13.fireDataStateChanged();
                }
                break;
            // Login accepted. Storing args[1] as sessionID makes isLoggedIn true, and the old and
            // new IDs are passed to the session delegates.
            case 600: {
                String old = this.sessionID;
                this.sessionID = (String) LangUtils.sget(args, 1);
                firePotpSessionUpdated(old, this.sessionID);
                SELF_CARD.setState(Card.STATE_ONLINE);
                SELF_CARD.fireDataStateChanged();
                // The self card is removed and reinserted with insertSort after its state changes,
                // so its place in friends is recomputed.
                UserCard c = friends.findByUserID(SELF_CARD.getUserID());
                if (c != null) {
                    friends.remove(c);
                    friends.insertSort(c);
                }
                // Follow-up requests after login: command 82 with no arguments and the billing
                // item list; overlay dialog 5 is then removed.
                Papaya.send(82, new Object[0]);
                PPYBillingManager.getBilling().sendItemsRequest();
                PPYActivityManager.removeOverlayDialog(5);
                break;
            }
            case 502:
                PPYBillingManager.getBilling().setItems(args);
                break;
            // args[1] is the gender and args[2] the avatar type.
            case 604:
                setGender(LangUtils.sgetInt(args, 1));
                this.avatarType = LangUtils.sgetInt(args, 2);
                break;
            // One-to-one history reply to requestChatRecord. The fields are args[1] user ID, [2]
            // message rows, [3] the oldest time as a string and [4] color; the progress indicator
            // is dismissed on the handler thread.
            case 800: {
                int uid1 = LangUtils.sgetInt(args, 1, 0);
                final int color = LangUtils.sgetInt(args, 4, 0);
                final UserCard card = friends.findByUserID(uid1);
                Vector<Vector<Object>> l = (Vector<Vector<Object>>) LangUtils.sget(args, 2);
                String t = LangUtils.sget(args, 3, "");
                final long time = LangUtils.longValue(t, 0);
                if (card != null) {
                    ViewUtils.runInHandlerThread(new Runnable() {
                        public void run() {
                            card.dismissPB();
                        }
                    });
                    // -1 means there is no older history, so the log is marked ended and the
                    // stored time is kept. A reply carrying the time already stored is skipped, so
                    // a repeated reply is not inserted twice.
                    if (time == -1) {
                        card.setEndLog(true);
                    } else if (card.getLogTime() != time) {
                        if (card.getLogTime() == -1) {
                            card.setLogTime(time);
                        } else if (card.getLogTime() >= time) {
                            card.setLogTime(time);
                        }
                        if (card.getColor() == -1) {
                            card.setColor(color);
                        }

                        // A page of fewer than 20 rows is taken to be the last one; for example,
                        // 12 rows mark the log ended so no further request is needed.
                        if (l.size() < 20) {
                            card.setEndLog(true);
                        }
                        // Each row holds [0] direction (1 is received, anything else is self), [1]
                        // text, [2] time as a string, [3] image bytes and [4] picture ID. Rows are
                        // inserted into the card's history rather than appended.
                        for (Vector<Object> i : l) {
                            if (card != null) {
                                String _t = LangUtils.sget(i, 2, "");
                                long _time = LangUtils.longValue(_t, 0);
                                byte[] bytes = (byte[]) LangUtils.sget(i, 3);
                                int picId = LangUtils.sgetInt(i, 4, 0);
                                Bitmap bitmap = getThumbnailBitmap(bytes);
                                if (bitmap != null) {
                                    if (LangUtils.sgetInt(i, 0, 0) == 1) {
                                        card.insertChatPicMessage(card, bitmap, picId);
                                    } else {
                                        card.insertSelfPicMessage(bitmap, picId);
                                    }
                                } else {
                                    if (LangUtils.sgetInt(i, 0, 0) == 1) {//receive msg
                                        if (Session.getAdmin(card.getUserID())) {
                                            card.addAdminMessage(LangUtils.sget(i, 1, ""), "", card, _time, true);
                                        } else {
                                            card.insertChatMessage(LangUtils.sget(i, 1, ""), card, 0, _time);
                                        }
                                    } else {
                                        card.insertSelfMessage(LangUtils.sget(i, 1, ""), _time);
                                    }
                                }
                                chattings.add(card);
                                chattings.fireDataStateChanged();
                                card.fireDataStateChanged();
                            }
                        }
                    }
                }
            }
            break;
            // Block or unblock result for args[1]. args[2] of -1 is a failure, 1 means now
            // blocked, and any other value means unblocked; the toast is shown only for known
            // friends.
            case 801: {
                UserCard c = friends.findByUserID(LangUtils.sgetInt(args, 1, 0));
                int result = LangUtils.sgetInt(args, 2);
                String msg2 = "";
                if (c != null) {
                    if (result == -1) {
                        if (c.isBlocked()) {
                            msg2 = Papaya.getString("chat_block_failed");
                        } else {
                            msg2 = Papaya.getString("chat_block_failed");
                        }
                    } else {
                        boolean block;
                        if (result == 1) {
                            block = true;
                        } else {
                            block = false;
                        }
                        // The flag is raised on any success; the blocking branch finishes an open
                        // ChatActivity.
                        ChatActivity.CHAT_CHANGE_BLOCK = true;
                        if (!block) {
                            msg2 = Papaya.getString("chat_unblock_succ");
                            Activity activity = PPYActivityManager.getActiveActivity();
                            // After an unblock, dialog 7 is shown only if this friend has also
                            // blocked the user and their chat is the active one.
                            if (activity instanceof ChatActivity && c.isBlockedMe() && c.isChatActive()) {
                                activity.showDialog(7);
                            }
                        } else if (block){
                            msg2 = Papaya.getString("chat_block_succ");
                            Activity activity = PPYActivityManager.getActiveActivity();
                            if (activity instanceof ChatActivity) {
                                activity.finish();
                            }
                        }
                        // The chosen localized string is a format pattern filled with the friend's
                        // title.
                        msg2 = LangUtils.format(msg2, c.getTitle());
                        c.setBlocked(block);
                    }
                    ViewUtils.showToast(msg2, Toast.LENGTH_LONG);
                }
            }
            break;
            // Group history reply. The fields are args[1] group ID, [2] rows, [3] the oldest time;
            // the end and log-time rules match command 800.
            case 802: {
                int groupid = LangUtils.sgetInt(args, 1, 0);
                ChatGroupCard group = chatGroups.findByGroupID(groupid);
                Vector<Vector<Object>> g_l = (Vector<Vector<Object>>) LangUtils.sget(args, 2);
                String g_t = LangUtils.sget(args, 3, "");
                long g_time = LangUtils.longValue(g_t, 0);
                if (group != null) {
                    ViewUtils.runInHandlerThread(new Runnable() {
                        public void run() {
                            group.dismissPB();
                        }
                    });
                    if (g_time == -1) {
                        group.setEndLog(true);
                    } else if (group.getLogTime() != g_time) {
                        if (group.getLogTime() == -1) {
                            group.setLogTime(g_time);
                        } else if (group.getLogTime() > g_time) {
                            group.setLogTime(g_time);
                        }
                        if (g_l.size() < 20) {
                            group.setEndLog(true);
                        }
                        // Each row holds [0] color, [1] sender ID, [2] name, [3] text, [4] time as
                        // a string, [5] image bytes and [6] picture ID.
                        for (Vector<Object> i : g_l) {
                            int g_color = LangUtils.sgetInt(i, 0, 0);
                            int g_uid = LangUtils.sgetInt(i, 1, 0);
                            String g_name = LangUtils.sget(i, 2, "");
                            CharSequence g_mgs = (CharSequence) LangUtils.sget(i, 3, "");
                            String _t = LangUtils.sget(i, 4, "");
                            long m_time = LangUtils.longValue(_t, 0);
                            ChatGroupUserCard g_c = group.getUserCard(g_uid, g_name);
                            if (g_c != null) {
                                if (g_c.getColor() == -1) {
                                    g_c.setColor(g_color);
                                }
                                byte[] bytes = (byte[]) LangUtils.sget(i, 5);
                                int picId = LangUtils.sgetInt(i, 6, 0);
                                Bitmap bitmap = getThumbnailBitmap(bytes);
                                // Rows sent by the current user take the local "chat_msg_prefix"
                                // string, and rows from others take the sender's title and ": ".
                                if (g_uid != SELF_CARD.getUserID()) {//other chat message
                                    g_mgs = g_c.getTitle() + ": " + g_mgs;
                                    if (bitmap != null) {
                                        group.insertChatPicMessage(g_c, bitmap, picId);
                                    } else {
                                        group.insertChatMessage(g_mgs, g_c, 0, m_time);
                                    }
                                } else {//self message
                                    g_mgs = Papaya.getString("chat_msg_prefix") + g_mgs;
                                    if (bitmap != null) {
                                        group.insertSelfPicMessage(bitmap, picId);
                                    } else {
                                        group.insertSelfMessage(g_mgs, m_time);
                                    }
                                }
                            }
                            chattings.fireDataStateChanged();
                            group.fireDataStateChanged();
                        }
                    }
                }
            }
            break;
            // Friend count badge. Only a positive count is pushed to the "friends" tab of an open
            // EntryActivity.
            case 803: {
                int size = LangUtils.sgetInt(args, 1, 0);
                if (size > 0) {
                    setFriendValue("friends", String.valueOf(size));
                }
            }
            break;
            // Picture removal. args[1] selects a user (1) or group (0) chat, [2] is the ID and [3]
            // the picture ID; only the group case removes a message here.
            case 805: {
                int isSingle = LangUtils.sgetInt(args, 1, -1);
                int id = LangUtils.sgetInt(args, 2, 0);
                int picId = LangUtils.sgetInt(args, 3, 0);
                if (isSingle == 1) {
                } else if (isSingle == 0) {
                    ChatGroupCard cg = chatGroups.findByGroupID(id);
                    if (cg != null) {
                        cg.removeMessageByPicId(picId);
                    }
                }
            }
            break;
            // Adds or removes a friend or group. args[1] 1 means user and 0 means group; args[2] 1
            // means add and 0 means remove; args[3] is the ID; args[6] is a user's contact id.
            case 806: {
                ChatActivity.CHAT_CHANGE_BLOCK = true;
                int single = LangUtils.sgetInt(args, 1, -1);
                int add = LangUtils.sgetInt(args, 2, -1);
                int userId = LangUtils.sgetInt(args, 3, 0);
                String name = LangUtils.sget(args, 4, "");
                int online = LangUtils.sgetInt(args, 5, 0);
                if (single == 1) {//add or remove user
                    // A user not in friends gets a generated card whose contact ID comes from
                    // args[6], so both adding and removing work with a card object.
                    UserCard uc = friends.findByUserID(userId);
                    if (uc == null) {
                        uc = generateUserCard(userId, name);
                        uc.setContactID(LangUtils.sgetInt(args, 6, 0));
                    }
                    if (add == 1) {
                        if (uc != null) {
                            uc.setState(online);
                            friends.insertSort(uc);
                            friendsAllList.insertSort(uc);
                        }

                    } else if (add == 0) {
                        // Removing the friend whose chat is active finishes the ChatActivity
                        // first, then the card leaves friends, friendsAllList and chattings.
                        if (uc.isChatActive() && PPYActivityManager.getActiveActivity() instanceof ChatActivity) {
                            PPYActivityManager.getActiveActivity().finish();
                        }
                        friends.remove(uc);
                        friendsAllList.remove(uc);
                        chattings.remove(uc);
                    }
                } else if (single == 0) {//add or remove group
                    ChatGroupCard gc = chatGroups.findByGroupID(userId);
                    if (gc == null) {
                        gc = generateGroupCard(userId, name);
                    }
                    if (add == 1) {
                        if (gc != null) {
                            chatGroups.insertSort(gc);
                            friendsAllList.insertSort(gc);
                        }
                    } else if (add == 0) {
                        chatGroups.remove(gc);
                        chattings.remove(gc);
                        friendsAllList.remove(gc);
                    }
                }
                // The unread indicator is refreshed because a removed chat may have held unread
                // messages.
                ChatMessageIndicatorService.refreshUnread();
                friends.fireDataStateChanged();
                chatGroups.fireDataStateChanged();
                fireDataStateChanged();
            }
            break;
            // args[1] is the user ID and args[2] the flag: 1 marks that this friend blocked the
            // user, and any other value clears it.
            case 807: {
                ChatActivity.CHAT_CHANGE_BLOCK = true;
                UserCard u_c = friends.findByUserID(LangUtils.sgetInt(args, 1, 0));
                int ret = LangUtils.sgetInt(args, 2, 0);
                if (u_c != null) {
                    u_c.setBlockedMe(ret == 1);
                }
            }
            break;
            // Group rename: args[1] is the ID and args[2] the new name. An unknown ID gets a
            // generated card that is not added to any list.
            case 808: {
                int id_g = LangUtils.sgetInt(args, 1, 0);
                String name_g = LangUtils.sget(args, 2, "");
                ChatGroupCard gc = chatGroups.findByGroupID(id_g);
                if (gc == null) {
                    gc = generateGroupCard(id_g, name_g);
                }
                gc.name = name_g;
            }
            break;
            default:
                LogUtils.e("Unknown cmd: " + cmd);
        }

    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getGender() {
        return gender;
    }

    /**
     * Runs on the handler thread because it touches an Activity. When no EntryActivity is open,
     * the value is dropped.
     */
    private void setFriendValue(final String tabName, final String value) {
        ViewUtils.runInHandlerThread(new Runnable() {
            public void run() {
                EntryActivity a = PPYActivityManager.findActivity(EntryActivity.class);
                if (LogUtils.D) {
                    LogUtils.d("setFriendValue EntryActivity = %s value = %s", a, value);
                }
                if (a != null) {
                    a.setLocalBadgeValue(tabName, value);
                    a.refreshBadgeValues();
                }

            }
        });
    }

    public void onConnectionEstablished() {

    }
    /**
     * On disconnect, chattings and chatGroups are emptied, IM accounts go to state 1, and the self
     * card, rooms and friends go to STATE_OFFLINE. Listeners are then notified.
     */
    public void onConnectionLost() {
        chattings.clear();
        for (int i = 0; i < ims.size(); i++) {
            ims.get(i).setImState(1);
        }
        SELF_CARD.setState(Card.STATE_OFFLINE);
        chatGroups.clear();
        chatRooms.setCardStates(Card.STATE_OFFLINE);
        friends.setCardStates(Card.STATE_OFFLINE);
        ChatMessageIndicatorService.refreshUnread();
        chattings.fireDataStateChanged();
        SELF_CARD.fireDataStateChanged();
        fireDataStateChanged();
    }

    /**
     * A user ID of 0 marks a phone contact, and any other ID marks a friend; the card leaves
     * allContacts in both cases.
     */
    public void removeUserCard(@CheckForNull UserCard c) {
        if (c != null) {
            allContacts.remove(c);
            if (c.getUserID() != 0) {
                friends.remove(c);
                friendsAllList.remove(c);
            } else {
                contacts.remove(c);
            }
        }
    }

    /**
     * Changes only the in-memory value; saveCards is what persists it.
     */
    public void increaseRevision() {
        revision++;
    }

    /**
     * The counterpart of removeUserCard with the same ID rule, using sorted inserts so list order
     * is preserved.
     */
    public void insertUserCard(@CheckForNull UserCard c) {
        if (c != null) {
            allContacts.insertSort(c);
            if (c.getUserID() != 0) {
                friends.insertSort(c);
            } else {
                contacts.insertSort(c);
            }
        }
    }

    /**
     * Linear search by the server-assigned imID, which is positive only once command 5 reports the
     * account online.
     */
    @CheckForNull
    public IMCardList findIM(int imID) {
        IMCardList im;
        for (int i = 0; i < ims.size(); i++) {
            im = ims.get(i);
            if (im.imID == imID) {
                return im;
            }
        }
        return null;
    }

    /**
     * Matches an account by protocol and username, as needed before an imID is known.
     */
    @CheckForNull
    public IMCardList findIM(int protocol, String username) {
        IMCardList im;
        for (int i = 0; i < ims.size(); i++) {
            im = ims.get(i);
            if (im.protocal == protocol && LangUtils.equal(im.username, username)) {
                return im;
            }
        }
        return null;
    }

    /**
     * Adding an existing protocol and username pair is a no-op. Otherwise the account is added,
     * cardLists is rebuilt, the login command 4 is sent, and the account list is saved.
     */
    public void addIMAccount(int protocol, String username, String password) {
        if (findIM(protocol, username) == null) {
            IMCardList im = new IMCardList();
            im.protocal = protocol;
            im.username = username;
            im.password = password;

            ims.add(im);

            refreshCardLists();
            Papaya.send(4, protocol, username, password);
            // State 2 marks the account as connecting; command 5 checks it so that a failure
            // notice appears only for a login that was attempted.
            im.setImState(2);
            fireDataStateChanged();
            ims.saveToFile("papayaim1");
        }
    }

    /**
     * The account's contacts leave the chat list and the account goes to state 1; the account
     * stays in ims and cardLists.
     */
    public void closeIM(IMCardList im) {
        for (IMUserCard c : im.toList()) {
            chattings.remove(c);
        }

        im.setImState(1);
        chattings.fireDataStateChanged();
        fireDataStateChanged();
    }

    /**
     * Opens a one-to-one chat. The block and block_me parameters are not read, and only friends or
     * the admin ID can be opened.
     */
    public void startChat(int uid, int block, int block_me) {
        UserCard c = friends.findByUserID(uid);
        // The admin ID gets the same generated "Papaya Admin" card as in command 3 when it is not
        // yet a friend.
        if (c == null && getAdmin(uid)) {
            c = generateUserCard(uid, "Papaya Admin");
            friends.add(c);
            friendsAllList.addWithoutSelf(c);
        }
        if (c != null) {
            chattings.add(c);
            // The ChatActivity receives the card's index in chattings as the "active" extra, so
            // the card must be added to chattings first.
            PPYActivityManager.startActivity(new Intent(Papaya.getApplicationContext(), ChatActivity.class).putExtra("active", chattings.indexOf(c)));
        }
    }

    /**
     * Opens a group chat, creating and registering a card for an unknown group ID. A non-empty
     * name replaces the card's current name.
     */
    public void startGroupChat(int groupid, String name) {
        ChatGroupCard c = chatGroups.findByGroupID(groupid);
        if (c == null) {
            if (LogUtils.D) {
                LogUtils.w("c == null create a new group chat ");
            }
            c = generateGroupCard(groupid, name);
            chatGroups.add(c);
            friendsAllList.add(c);
        }
        if (c != null) {
            if (!LangUtils.isEmpty(name)) {
                c.name = name;
            }
            chattings.add(c);
            PPYActivityManager.startActivity(new Intent(Papaya.getApplicationContext(), ChatActivity.class).putExtra("active", chattings.indexOf(c)));
        }
    }
    /**
     * Rebuilds the friend lists from a JSON array. Index 1 holds app friends and index 2 non-app
     * friends, and both are merged into friends; index 3 holds block triples and indexes 4 and 5
     * hold the self color.
     */
    public void reupdateFriendList(JSONArray cmd) {
        friends.clear();
        appFriends.clear();
        nonappFriends.clear();
        friends.addUserFromJSON(cmd.optJSONArray(1), 0);
        appFriends.addUserFromJSON(cmd.optJSONArray(1), 0);
        friends.addUserFromJSON(cmd.optJSONArray(2), 0);
        nonappFriends.addUserFromJSON(cmd.optJSONArray(2), 0);
        if (LogUtils.D) {
            LogUtils.d("friends updated: friend %d, app_friend %d, nonapp_friend %d", friends.size(), appFriends.size(), nonappFriends.size());
        }
        setBlockValue(cmd.optJSONArray(3));
        // A 1 at index 4 means the user picked a color, read from index 5, which defaults to 0.
        if (cmd.optInt(4, 0) == 1) {
            SELF_CARD.setSelectedColor(true);
            SELF_CARD.setColor(cmd.optInt(5, 0));
        } else {
            SELF_CARD.setSelectedColor(false);
        }
        friends.fireDataStateChanged();
        fireDataStateChanged();
    }
    public synchronized void loadCoreData() {
        if (loadLogin()) {
            loadCards();
        }

    }
    /**
     * Reloads IM accounts from storage key "papayaim1" and rebuilds cardLists to include them. A
     * load failure is logged and leaves the lists as they were.
     */
    public void loadMiscData() {
        try {
            ims.loadFromFile("papayaim1");
            refreshCardLists();
            fireDataStateChanged();
        } catch (Exception e) {
            LogUtils.e(e, "Failed in loadMiscData");
        }
    }
    public void saveLogin() {
    }

    public void saveGameGuide() {
    }
    /**
     * Writes only while logged in: contacts to "papayacontact1" and IM accounts to "papayaim1".
     */
    public void saveData() {
        if (isLoggedIn()) {
            saveCards();
            saveGameGuide();
            ims.saveToFile("papayaim1");
        }
    }
    public void showFriendsInGame(Context context) {
        Intent intent = new Intent(context, NewFriendsActivity.class);
        intent.putExtra("isGame", true);
        PPYActivityManager.startActivity(context, intent);
    }

    /**
     * isSingle 1 looks up a friend by user ID, and any other value looks up a group. Cards without
     * a message list are left alone.
     */
    public void markChatRead(int isSingle, int id) {
        LogUtils.d("mark Chat Read isSingle = %d  id = %d", isSingle, id);
        Card c;
        if (isSingle == 1) {
            c = friends.findByUserID(id);
        } else {
            c = chatGroups.findByGroupID(id);
        }

        if (c != null && c.messages != null) {
            LogUtils.d("mark Chat Read c != null && c.messages != null set unread == 0");
            c.messages.setUnread(0);
        }
    }

    /**
     * Returns true at the first card in chattings with unread messages, and false for an empty
     * chat list.
     */
    public boolean hasUnreadChatMsg() {
        boolean ret = false;
        Card c = null;
        LogUtils.d("hasUnreadChatMsg  chatting size = %d", chattings.size());
        for (int i = 0; i < chattings.size(); i++) {
            c = chattings.get(i);
            if (c.messages != null && c.messages.getUnread() > 0) {
                ret = true;
                break;
            }
        }

        return ret;
    }
    /**
     * Stored layout: revision, 0 (an empty old-user block), contact count, then four values per
     * contact: contact ID, UI map, null and 0. Two contacts therefore give 3 + 8 = 11 elements.
     */
    private void saveCards() {
        try {
            Vector v = new Vector();
            v.add(revision);
            v.add(0);
            v.add(allContacts.size());
            for (int i = 0; i < allContacts.size(); i++) {
                UserCard c = allContacts.get(i);
                v.add(c.getContactID());
                v.add(c.getUI());
                v.add(null);
                v.add(0);
            }
            util.write("papayacontact1", util.dumps(v));
        } catch (Exception e) {
            LogUtils.e(e, "Failed in saveCards");
        }
    }

    /**
     * Reads the layout written by saveCards and repopulates oldUsers, allContacts, friends and
     * contacts. Any parse error is logged after the lists may already have been cleared.
     */
    private void loadCards() {
        try {
            List data = (List) IOUtils.loadPotpStorage("papayacontact1");
            if (data != null) {
                oldUsers.clear();
                allContacts.clear();
                friends.clear();
                contacts.clear();
                revision = (Integer) data.get(0);
                // The old-user block uses pairs of contact ID and UI map; saveCards writes a count
                // of 0, so this loop is skipped for files it writes.
                int total = (Integer) data.get(1);
                int j = 2;
                for (int i = 0; i < total; i++) {
                    UserCard card = new UserCard((HashMap) data.get(j + 1));
                    card.setContactID((Integer) data.get(j));
                    oldUsers.add(card);
                    j += 2;
                }
                // With an empty old-user block, index 2 holds the contact count and j moves to 3.
                // Each contact then starts four elements after the previous one, matching
                // saveCards.
                total = (Integer) data.get(j);
                j++;
                for (int i = 0; i < total; i++) {
                    UserCard card = new UserCard((HashMap) data.get(j + 1));
                    card.setContactID((Integer) data.get(j));
                    allContacts.add(card);
                    // Here a positive user ID makes a friend, whereas insertUserCard and
                    // removeUserCard test for a non-zero ID.
                    if (card.getUserID() > 0) {
                        friends.add(card);
                    } else {
                        contacts.add(card);
                    }
                    j += 4;
                }
                friends.sort();
                contacts.sort();
                LogUtils.i("load storage: old %d, all %d, friends %d, contacts %d", oldUsers.size(), allContacts.size(), friends.size(), contacts.size());
            }
        } catch (Exception e) {
            LogUtils.e(e, "Failed to load cards from storage");
        }
    }

    private boolean loadLogin() {
        return false;
    }

    /**
     * Subscribes this object to every server code it handles. Codes registered here without a
     * matching case reach the default branch, which logs them.
     */
    private void registerCommands() {
        Papaya.papaya.registerCmds(this, 0, 1, 2, 3, 5, 6, 7, 8, 11, 13, 14, 15, 16, 17, 25, 26, 27, 28, 29, 34, 37, 56,
                57, 58, 59, 72, 80, 90, 91, 92, 93, 200, 300, 303, 305, 306, 307, 309, 310, 311, 312, 313, 314, 317,
                502, 600, 601, 604, 800, 801, 802, 803, 805, 806, 807, 808, 10001
        );
    }
    /**
     * Appends one group per argument after the code. Each row holds [0] ID, [1] admin flag, [2]
     * attribute, [3] name, [4] active users, [5] size, [6] description, [7] member attribute and
     * [8] avatar list; no de-duplication against existing groups is done.
     */
    public void addChatGroups(@NonNull List<Object> args) {
        for (int i = 1; i < args.size(); i++) {
            List<Object> l = (List<Object>) LangUtils.sget(args, i);
            ChatGroupCard c = new ChatGroupCard();
            c.groupID = LangUtils.sgetInt(l, 0);
            c.isAdmin = (LangUtils.sgetInt(l, 1) == 1);
            c.attribute = LangUtils.sgetInt(l, 2);
            c.name = (String) LangUtils.sget(l, 3);
            c.activeUserCount = LangUtils.sgetInt(l, 4);
            c.size = LangUtils.sgetInt(l, 5);
            c.description = (String) LangUtils.sget(l, 6);
            c.memberAttribute = LangUtils.sgetInt(l, 7);
            Vector<Object> v = (Vector<Object>) LangUtils.sget(l, 8);
            c.setAvatarList(v);
            chatGroups.add(c);
        }
        chatGroups.fireDataStateChanged();
        fireDataStateChanged();
    }

    /**
     * Drops the group from chattings, chatGroups and friendsAllList; an unknown ID does nothing
     * and fires nothing.
     */
    private void removeChatGroup(int groupID) {
        ChatGroupCard group = chatGroups.findByGroupID(groupID);
        if (group != null) {
            chattings.remove(group);
            chatGroups.remove(group);
            friendsAllList.remove(group);
            chattings.fireDataStateChanged();
            fireDataStateChanged();
        }
    }
    /**
     * Empties every list, rebuilds cardLists for the now empty ims, and resets the revision, the
     * session ID and the self ID so that isLoggedIn returns false.
     */
    private void clearSessionData() {
        allContacts.clear();
        friends.clear();
        appFriends.clear();
        nonappFriends.clear();
        contacts.clear();
        chattings.clear();
        chatGroups.clear();
        chatRooms.clear();
        privateChats.clear();
        privateChatWhiteList.clear();
        ims.clear();
        refreshCardLists();

        revision = -1;
        sessionID = null;
        friendsAllList.clear();
        SELF_CARD.setUserID(0);
    }
    /**
     * Deletes each storage key this session uses, including the contact and IM files written by
     * saveData.
     */
    private void clearRMSData() {
        util.del("papayacontact1");
        util.del("papayaaccount1");
        util.del("papayaim1");
        util.del("papayafact");
        util.del("papayacontactorder");
        util.del("papayaregister");
    }

    /**
     * The size is read once before the loop. Delegates that also implement MainThreadCallback are
     * called on the handler thread, and the rest are called on the current thread.
     */
    private void firePotpSessionUpdated(final String old, final String newID) {
        int size = sessionDelegates.size();
        for (int i = 0; i < size; i++) {
            final PotpSessionDelegate d = sessionDelegates.get(i);
            if (d != null) {
                if (d instanceof MainThreadCallback) {
                    ViewUtils.runInHandlerThread(new Runnable() {
                        public void run() {
                            d.onPotpSessionUpdated(old, newID);
                        }
                    });
                } else {
                    d.onPotpSessionUpdated(old, newID);
                }
            }
        }
    }

    /**
     * Only user ID 55 is treated as the admin; commands 3 and 800 use this to choose the admin
     * message variants.
     */
    public static boolean getAdmin(int uid) {
        return uid == 55;
    }

    /**
     * Null or empty bytes give null, which callers use to pick a text message. Otherwise the image
     * is decoded and its corners rounded with radius rp(5).
     */
    private Bitmap getThumbnailBitmap(byte[] bytes) {
        Bitmap bitmap = null;
        if(bytes != null && bytes.length !=0){
            bitmap = ViewUtils.createBitmapFromBytes(bytes);
            bitmap = ViewUtils.getRoundedCornerBitmap(bitmap, ViewUtils.rp(5));
        }
        return bitmap;
    }
    /**
     * Builds a minimal card from a UI map with an empty head picture and the given name; the
     * caller decides which lists it joins.
     */
    private UserCard generateUserCard(int id, String name) {
        HashMap<Integer, Object> ui = new HashMap<Integer, Object>();
        ui.put(0, ""); //headpic
        ui.put(1, name); //name
        UserCard c = new UserCard(ui);
        c.setUserID(id);
        return c;
    }
    /**
     * Creates a detached group card; callers such as commands 309 and 806 and startGroupChat add
     * it to lists themselves.
     */
    private ChatGroupCard generateGroupCard(int id, String name) {
        ChatGroupCard c = new ChatGroupCard();
        c.groupID = id;
        c.name = name;
        return c;
    }

    /**
     * Rebuilds the mixed list from friends, added without the self card, and all groups, then
     * sorts it and sets the adapter's update flag before notifying listeners.
     */
    private void updateAllList() {
        friendsAllList.clear();
        int i = 0;
        for (i = 0; i < friends.size(); i++) {
            friendsAllList.addWithoutSelf(friends.get(i));
        }
        for (i = 0; i < chatGroups.size(); i++) {
            friendsAllList.add(chatGroups.get(i));
        }
        friendsAllList.sort();
        NewFriendsAdapter.UPDATE_FINISHED = true;
        fireDataStateChanged();
    }
    /**
     * Reads triples of user ID, blocked flag and blocked-me flag, where 1 means true. For example,
     * [7, 1, 0] blocks friend 7 without the reverse flag; unknown IDs are skipped.
     */
    private void setBlockValue(JSONArray array) {
        for (int i = 0; i < array.length(); i += 3) {
            UserCard c = friends.findByUserID(array.optInt(i, 0));
            if (c != null) {
                c.setBlocked(array.optInt(i + 1, -1) == 1);
                c.setBlockedMe(array.optInt(i + 2, -1) == 1);
            }
        }
    }
    public void setAvatarType(int i) {
        avatarType = i;
    }
}
