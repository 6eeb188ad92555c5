package com.jalvedex.chat;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ProgressBar;

import com.jalvedex.Papaya;
import com.jalvedex.base.Session;
import com.jalvedex.utils.AbstractDataStateProvider;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.Serializable;

/**
 * Base for anything that can be chatted with. It holds its message list, presence state and block
 * flags, and orders cards for display.
 */
public abstract class Card extends AbstractDataStateProvider implements
        Serializable, Comparable<Card> {
    public static final int STATE_OFFLINE = 0;

    public static final int STATE_ONLINE = 1;

    public static final int STATE_IDLE = 2;

    public static final int STATE_BUSY = 3;

    /**
     * Created on the first added or inserted message, so null means nothing has been received or
     * sent yet.
     */
    public @CheckForNull
    ChatMessageList messages;

    protected int state;

    protected boolean chatActive = false;

    private boolean endLog = false;

    /**
     * -1 until set. It is passed as is to the chat-record request.
     */
    private long logTime = -1;

    private boolean isBlocked = false;

    private boolean isBlockedMe = false;

    private ProgressBar pb = null;

    private int color = Color.WHITE;

    /**
     * An unknown state yields an empty string.
     */
    public static String getStateString(int state) {
        String string = "";
        switch (state) {
            case STATE_OFFLINE:
                string = Papaya.getString("state_offline");
                break;
            case STATE_ONLINE:
                string = Papaya.getString("state_online");
                break;
            case STATE_BUSY:
                string = Papaya.getString("state_busy");
                break;
            case STATE_IDLE:
                string = Papaya.getString("state_idle");
                break;
        }
        return string;

    }

    public boolean isBlockedMe() {
        return isBlockedMe;
    }

    public void setBlockedMe(boolean isBlockedMe) {
        this.isBlockedMe = isBlockedMe;
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    public void setBlocked(boolean isBlocked) {
        this.isBlocked = isBlocked;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setPb(ProgressBar pb) {
        this.pb = pb;
    }

    public void showPB() {
        if (pb != null) {
            pb.setVisibility(View.VISIBLE);
        }
    }

    public void dismissPB() {
        if (pb != null) {
            pb.setVisibility(View.GONE);
        }
    }

    public long getLogTime() {
        return logTime;
    }

    public void setLogTime(long logTime) {
        this.logTime = logTime;
    }

    public boolean isEndLog() {
        return endLog;
    }

    public void setEndLog(boolean endLog) {
        this.endLog = endLog;
    }

    public void getChatRecord() {
        Papaya.getSession().requestChatRecord(this, logTime);
    }

    public @CheckForNull
    CharSequence getSubtitle() {
        return null;
    }

    public @CheckForNull
    String getImageUrl() {
        return null;
    }

    abstract public @CheckForNull
    String getTitle();

    abstract public @CheckForNull
    String getTimeLabel();

    public boolean isChatActive() {
        return chatActive;
    }

    /**
     * Opening the chat clears the unread count. Closing it leaves the count as it is.
     */
    public void setChatActive(boolean chatActive) {
        this.chatActive = chatActive;
        if (chatActive && messages != null) {
            messages.setUnread(0);
        }
    }

    abstract public boolean isGrayScaled();

    public int getState() {
        return state;
    }

    public void setState(int state) {
        // A group card is expected to stay offline, so any other state is logged as an error.
        if (this instanceof ChatGroupCard && state != STATE_OFFLINE) {
            LogUtils.e("change to online name  = %S", getTitle());
        }
        this.state = state;
    }

    public @CheckForNull
    Drawable getDefaultDrawable() {

        return null;
    }

    public ChatMessage addSelfMessage(CharSequence msg, long time) {
        return addSubSelfChatMessage(msg, time, 0);
    }

    public ChatMessage addSelfPicMessage(Bitmap b, int id) {
        ChatMessage m = new ChatMessage(ChatMessage.TYPE_SELF,
                Session.SELF_CARD, "", b, id);
        addMessage(m);
        return m;
    }

    public ChatMessage addChatPicMessage(Card c, Bitmap b, int id,
            CharSequence msg) {
        ChatMessage m = new ChatMessage(ChatMessage.TYPE_OTHER, c, msg, b, id);
        addMessage(m);
        // Unread counts and the indicator are raised only when this chat is not open.
        if (!chatActive) {
            if (messages != null) {
                messages.increaseUnread();
            }
            ChatMessageIndicatorService.indicateUnread(c, msg);
        }
        return m;
    }

    public ChatMessage addChatMessage(CharSequence msg, Card c, int appID,
            long time) {
        ChatMessage m = new ChatMessage(ChatMessage.TYPE_OTHER, c, msg, appID,
                time, 0);
        addMessage(m);
        if (!chatActive) {
            if (messages != null) {
                messages.increaseUnread();
            }
            ChatMessageIndicatorService.indicateUnread(c, msg);
        }
        return m;
    }

    public ChatMessage addSystemMessage(CharSequence msg) {
        ChatMessage m = new ChatMessage(ChatMessage.TYPE_SYSTEM, null, msg, 0,
                0, 0);
        addMessage(m);
        return m;
    }

    public ChatMessage addAdminMessage(CharSequence msg, String url, Card c,
            long time, boolean insert) {
        ChatMessage m = new ChatMessage(ChatMessage.TYPE_ADMIN, c, msg, 0,
                time, 0);
        m.setUrl(url);
        // An inserted admin message neither counts as unread nor triggers the indicator.
        if (insert) {
            insertMessage(m);
        } else {
            addMessage(m);
            if (!chatActive) {
                if (messages != null) {
                    messages.increaseUnread();
                }
                ChatMessageIndicatorService.indicateUnread(c, msg);
            }
        }
        return m;
    }

    public ChatMessage addAdminPicMessage(Card c, Bitmap b, int id,
            CharSequence msg, String url, boolean insert) {
        ChatMessage m = new ChatMessage(ChatMessage.TYPE_ADMIN, c, msg, b,
                id);
        m.setUrl(url);
        if (insert) {
            insertMessage(m);
        } else {
            addMessage(m);
            if (!chatActive) {
                if (messages != null) {
                    messages.increaseUnread();
                }
                ChatMessageIndicatorService.indicateUnread(c, msg);
            }
        }
        return m;
    }

    public ChatMessage addSubSelfChatMessage(CharSequence msg, long time,
            int subType) {
        ChatMessage m = new ChatMessage(ChatMessage.TYPE_SELF,
                Session.SELF_CARD, msg, 0, time, subType);
        m.type_self = subType;
        addMessage(m);
        return m;
    }

    /**
     * Appending also puts this card in the chattings list and moves it to the top of the
     * all-friends list.
     */
    public void addMessage(ChatMessage m) {
        if (messages == null)
            messages = new ChatMessageList();
        messages.add(m);
        Papaya.getSession().getChattings().add(this);
        Papaya.getSession().getFriendsAllList().topWithoutSelf(this);
    }

    public ChatMessage insertSelfMessage(CharSequence msg, long time) {
        ChatMessage m = new ChatMessage(ChatMessage.TYPE_SELF,
                Session.SELF_CARD, msg, 0, time, 0);
        insertMessage(m);
        return m;
    }

    public ChatMessage insertChatMessage(CharSequence msg, Card c, int appID,
            long time) {
        ChatMessage m = new ChatMessage(ChatMessage.TYPE_OTHER, c, msg, appID,
                time, 0);
        insertMessage(m);
        return m;
    }

    public ChatMessage insertSystemMessage(CharSequence msg) {
        ChatMessage m = new ChatMessage(ChatMessage.TYPE_SYSTEM, null, msg, 0,
                0, 0);
        insertMessage(m);
        return m;
    }

    public ChatMessage insertSelfPicMessage(Bitmap b, int id) {
        ChatMessage m = new ChatMessage(ChatMessage.TYPE_SELF,
                Session.SELF_CARD, "", b, id);
        insertMessage(m);
        return m;
    }

    public ChatMessage insertChatPicMessage(Card c, Bitmap b, int id) {
        ChatMessage m = new ChatMessage(ChatMessage.TYPE_OTHER, c, "", b, id);
        insertMessage(m);
        return m;
    }

    /**
     * Inserting touches only the chattings list and never counts as unread or reorders the friends
     * list.
     */
    public void insertMessage(ChatMessage m) {
        if (messages == null)
            messages = new ChatMessageList();
        messages.insert(m);
        Papaya.getSession().getChattings().insert(this);
    }

    /**
     * Removes only the first message with this picture ID, and stops iterating right after the
     * removal.
     */
    public void removeMessageByPicId(int picId) {
        if (messages != null) {
            for (ChatMessage m : messages) {
                if (m.getPicId() == picId) {
                    removeMesssge(m);
                    return;
                }
            }
        }
    }

    public void removeMesssge(ChatMessage m) {
        if (messages != null) {
            messages.remove(m);
        }
    }

    /**
     * Returns the first message in list order whose type_self equals sub, or null if there is
     * none.
     */
    public ChatMessage lastSubSelfMessage(int sub) {
        if (messages != null) {
            for (ChatMessage m : messages) {
                if (m.type_self == sub) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * A negative result places this card before other.
     */
    @Override
    public int compareTo(Card other) {
        if (this == other)
            return 0;

        if (this.messages != null) {
            if (this.messages.getUnread() > 0) {
                if (other.messages == null || other.messages.getUnread() <= 0)
                    return -1;
            }
        } else {
            if (other.messages != null && other.messages.getUnread() > 0)
                return 1;
        }

        // Every non-offline state ranks ahead of offline, so online, idle and busy all tie here.
        if (this.state == STATE_OFFLINE) {
            if (other.state != STATE_OFFLINE)
                return 1;
        } else if (other.state == STATE_OFFLINE) {
            return -1;
        }

        String t1 = getTitle();
        String t2 = other.getTitle();

        // The final tie-break is the title, ignoring case, with a null title treated as empty.
        return LangUtils.nullAsEmpty(t1).compareToIgnoreCase(
                LangUtils.nullAsEmpty(t2));
    }
}
