/*
 * Runs the chat screen for the session's list of open chats: it shows the active card's messages
 * through ChatAdapter, sends text, emoticons and photos to that card, and offers menus whose
 * actions depend on whether the card is a user, a chat group, a chat room or a private chat.
 * activeCard is the state nearly every handler reads, and most of them check its kind with
 * instanceof before acting. Two DataStateMonitor callbacks keep the view current: chattingMonitor
 * watches the session's chattings list, and cardMonitor watches the active card, with
 * refreshWithCard moving it from card to card. Dialogs are built once per id in onCreateDialog and
 * filled from activeCard in onPrepareDialog each time they open. onDestroy unregisters the
 * monitors that onCreate and refreshWithCard registered.
 */
package com.jalvedex.chat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.ClientTitleActivity;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.utils.DataStateMonitor;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.Action;
import com.jalvedex.view.ActionsImageButton;
import com.jalvedex.view.ChatGroupUserListView;
import com.jalvedex.view.ChatRoomUserListView;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.EmoticonPanelView;
import com.jalvedex.web.UrlRequest;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the room-member list's delegate through onChatroomUserSelected. It also receives the
 * HTTP callbacks for the chat-group invite list request started by the group button.
 */
public class ChatActivity extends ClientTitleActivity implements ChatRoomUserListView.Delegate, UrlRequest.RequestDelegate {
    /**
     * Dialog ids passed to showDialog. onCreateDialog builds the dialog for each id, and
     * onPrepareDialog fills in the parts that depend on the active card.
     */
    public static final int DIALOG_EMOTICON = 0;
    public static final int DIALOG_PHOTO = 1;
    public static final int DIALOG_ROOM_USERS = 2;
    public static final int DIALOG_CHAT_GROUP_USERS = 3;
    public static final int DIALOG_CHAT_GROUP_LEAVE = 4;
    public static final int DIALOG_REMOVE_FRIEND = 5;
    public static final int DIALOG_BLOCK = 6;
    public static final int DIALOG_BLOCKED_ME = 7;

    /**
     * Action ids carried by Action objects. actionsDelegate handles the ids that showActions adds,
     * and chatRoomUserActionsDelegate handles HOME, PRIVATE_CHAT and KICK for a selected room
     * member, so ACTION_HOME is shared by both menus.
     */
    public static final int ACTION_CLOSE = 0;
    public static final int ACTION_HOME = 1;
    public static final int ACTION_PRIVATE_CHAT = 2;
    public static final int ACTION_DELETE_USER = 3;
    public static final int ACTION_KICK = 4;
    public static final int ACTION_ROOM_USERS = 5;
    public static final int ACTION_DISALLOW_PRIVATE_CHAT = 6;
    public static final int ACTION_ALLOW_PRIVATE_CHAT = 7;
    public static final int ACTION_CHAT_GROUP_LEAVE = 8;
    public static final int ACTION_CHAT_GROUP_MANAGE = 9;
    public static final int ACTION_CHAT_GROUP_USERS = 10;
    public static final int ACTION_CHAT_GROUP_BLOCK = 11;
    public static final int ACTION_CHAT_GROUP_UNBLOCK = 12;

    /**
     * Request codes given to the camera and gallery activities and matched again in
     * onActivityResult.
     */
    public static final int INTENT_REQUEST_CAMERA = 1;
    public static final int INTENT_REQUEST_GALLERY = 2;

    /**
     * Intent extra holding an index into the session's chattings list. onCreate opens that chat
     * only when the index lies in range, and it defaults to 0 when absent.
     */
    public static final String EXTRAS_INT_ACTIVE = "active";
    public static boolean CHAT_CHANGE_BLOCK = false;

    /**
     * The chat currently on screen, or null until one is chosen. Whichever card this holds is the
     * one cardMonitor is registered on and the one marked chat-active.
     */
    private Card activeCard;
    private Button cameraButton;
    private ProgressBar pb;
    private ListView listView;
    private EditText inputView;
    private Button emoticonButton;
    private Button sendButton;
    private ChatAdapter adapter;
    /**
     * Member menu for chat rooms, built once in onCreate. Its payload is set to the tapped room
     * member just before the menu opens, so the delegate knows which user the chosen action
     * targets.
     */
    private ActionsImageButton chatRoomActionsButton;

    /**
     * Appends the chosen emoticon text to the end of the input and closes the panel, so one tap
     * inserts one emoticon.
     */
    private EmoticonPanelView.Delegate emoticonPanelDelegate = new EmoticonPanelView.Delegate() {
        @Override
        public void onEmoticonSelected(EmoticonPanelView panelView, int index, String emoticonString) {
            inputView.append(emoticonString);
            dismissDialog(DIALOG_EMOTICON);
        }
    };

    /**
     * Does nothing for an empty list. Otherwise, if no card is active, the first one is taken. If
     * the active card has left the list, the chat is closed; if not, only the title is refreshed.
     * This path selects the first card through refreshWithCard.
     */
    private DataStateMonitor<ChattingCardList> chattingMonitor = new DataStateMonitor<ChattingCardList>() {
        @Override
        public boolean onDataStateChanged(ChattingCardList chattings) {
            if (chattings.size() != 0) {
                if (activeCard == null)
                    refreshWithCard(chattings.get(0), true);
                if (!chattings.contains(activeCard))
                    closeActiveChat();
                else
                    refreshChattingBar(chattings);
            }

            return false;
        }
    };

    /**
     * Any change on the active card re-runs refreshWithCard with that same card. The card-switch
     * branch is skipped, so only the chat-active flag, the title and the adapter are refreshed.
     */
    private DataStateMonitor<Card> cardMonitor = new DataStateMonitor<Card>() {
        @Override
        public boolean onDataStateChanged(Card card) {
            refreshWithCard(card, false);
            return false;
        }
    };

    private ActionsImageButton.Delegate actionsDelegate = new ActionsImageButton.Delegate() {
        @Override
        public void onActionSelected(ActionsImageButton btn, Action action) {
            // Every action is wrapped in this try, so a failure such as a bad cast is logged
            // instead of ending the activity.
            try {
                Session session = Papaya.getSession();

                switch (action.id) {
                    case ACTION_CLOSE:
                        if (activeCard != null) {
                            closeActiveChat();
                        }
                        break;

                    case ACTION_ROOM_USERS:
                        if (activeCard instanceof ChatRoomCard)
                            showDialog(DIALOG_ROOM_USERS);
                        break;

                    case ACTION_CHAT_GROUP_USERS:
                        showDialog(DIALOG_CHAT_GROUP_USERS);
                        break;

                    case ACTION_CHAT_GROUP_MANAGE:
                        if (activeCard instanceof ChatGroupCard)
                            PPYActivityManager.openPRIALink(ChatActivity.this, "static_manage_chatgroup?gid=" + ((ChatGroupCard) activeCard).groupID);
                        break;

                    case ACTION_CHAT_GROUP_LEAVE:
                        showDialog(DIALOG_CHAT_GROUP_LEAVE);
                        break;

                    case ACTION_CHAT_GROUP_BLOCK:
                        if (activeCard instanceof ChatGroupCard) {
                            ChatGroupCard group = (ChatGroupCard) activeCard;
                            // Local state is changed right after the send, so the menu reflects
                            // the new setting without waiting for anything else.
                            Papaya.send(315, group.groupID, 1);
                            // Bit index 0 is the bit showActions tests with memberAttribute & 1,
                            // so after this the menu offers unblock instead of block.
                            group.memberAttribute = LangUtils.bitSet(group.memberAttribute, 0, 1);
                            // Notifies the group's monitors, cardMonitor among them, so the screen
                            // refreshes.
                            group.fireDataStateChanged();
                        }
                        break;

                    case ACTION_CHAT_GROUP_UNBLOCK:
                        if (activeCard instanceof ChatGroupCard) {
                            ChatGroupCard group = (ChatGroupCard) activeCard;
                            Papaya.send(315, group.groupID, 0);
                            group.memberAttribute = LangUtils.bitSet(group.memberAttribute, 0, 0);
                            group.fireDataStateChanged();
                        }
                        break;

                    case ACTION_HOME:
                        if (activeCard instanceof UserCard) {
                            UserCard c = (UserCard)activeCard;
                            PPYActivityManager.openHome(ChatActivity.this, c.getUserID());
                        }
                        break;

                    case ACTION_DELETE_USER:
                        if (activeCard instanceof UserCard) {
                            showDialog(DIALOG_REMOVE_FRIEND);
                        }
                        break;

                    case ACTION_ALLOW_PRIVATE_CHAT:
                        if (activeCard instanceof ChatRoomCard) {
                            ChatRoomCard room = (ChatRoomCard) activeCard;
                            // Allowing private chat in a room adds a system message, sets the flag
                            // and whitelists the users in room.users at this moment; users who
                            // join later are not added by this loop.
                            room.addSystemMessage(Papaya.getString("privateon_info"));
                            room.allowPrivateChat = true;
                            for (int i = 0; i < room.users.size(); i++)
                                session.getPrivateChatWhiteList().add(room.users.get(i).userID);
                            room.fireDataStateChanged();
                        } else if (activeCard instanceof PrivateChatUserCard) {
                            activeCard.addSystemMessage(Papaya.getString("chat_msg_sys_private_chat_on"));
                            session.getPrivateChatWhiteList().add(((PrivateChatUserCard) activeCard).userID);
                            activeCard.fireDataStateChanged();
                        }
                        break;

                    case ACTION_DISALLOW_PRIVATE_CHAT:
                        // Mirrors the allow case, removing the same ids from the whitelist and
                        // clearing the room flag.
                        if (activeCard instanceof ChatRoomCard) {
                            ChatRoomCard room = (ChatRoomCard) activeCard;
                            room.addSystemMessage(Papaya.getString("privateoff_info"));
                            room.allowPrivateChat = false;
                            for (int i = 0; i < room.users.size(); i++)
                                session.getPrivateChatWhiteList().remove(room.users.get(i).userID);
                            room.fireDataStateChanged();
                        } else if (activeCard instanceof PrivateChatUserCard) {
                            activeCard.addSystemMessage(Papaya.getString("chat_msg_sys_private_chat_off"));
                            session.getPrivateChatWhiteList().remove(((PrivateChatUserCard) activeCard).userID);
                            activeCard.fireDataStateChanged();
                        }
                        break;

                    default:
                        LogUtils.e("unknown action: " + action.id);
                }
            } catch (Exception e) {
                LogUtils.e(e, "Error occurred in onActionSelected");
            }
        }
    };

    /**
     * Handles the member menu of a chat room. The targeted member is read from the button's
     * payload, which onChatroomUserSelected sets.
     */
    public ActionsImageButton.Delegate chatRoomUserActionsDelegate = new ActionsImageButton.Delegate() {
        @Override
        public void onActionSelected(ActionsImageButton btn, Action action) {
            Session session = Papaya.getSession();

            try {
                // If the payload is not a ChatRoomUserCard, the cast throws and the catch below
                // logs it.
                ChatRoomUserCard c = (ChatRoomUserCard) btn.payload;
                switch (action.id) {
                    case ACTION_HOME:
                        // Each branch closes the member list first, so the dialog is not left over
                        // the screen that opens next.
                        dismissDialog(DIALOG_ROOM_USERS);
                        PPYActivityManager.openHome(ChatActivity.this, c.userID);
                        break;

                    case ACTION_PRIVATE_CHAT:
                        dismissDialog(DIALOG_ROOM_USERS);
                        // The user is whitelisted before the card is looked up, so the private
                        // chat is allowed as soon as it opens.
                        session.getPrivateChatWhiteList().add(c.userID);

                        // Looks for an existing card to reuse: first a friend card by user id,
                        // then an earlier private chat by sid. Only when both are missing is a new
                        // PrivateChatUserCard built and stored among the private chats.
                        Card card = session.getFriends().findByUserID(c.userID);
                        if (card == null)
                            card = session.getPrivateChats().findBySID(c.sid);
                        if (card == null) {
                            PrivateChatUserCard tmp = new PrivateChatUserCard();
                            tmp.nickname = c.nickname;
                            tmp.userID = c.userID;
                            tmp.sid = c.sid;
                            card = tmp;
                            session.getPrivateChats().add(tmp);
                        }

                        // The card is added to the open chats and made active. Then the card and
                        // the session are both fired so that their monitors refresh.
                        session.getChattings().add(card);
                        refreshWithCard(card, false);
                        card.fireDataStateChanged();
                        session.fireDataStateChanged();
                        break;

                    case ACTION_KICK:
                        dismissDialog(DIALOG_ROOM_USERS);
                        if (activeCard instanceof ChatRoomCard)
                            Papaya.send(48, ((ChatRoomCard) activeCard).roomID, c.userID);
                        break;

                    default:
                        LogUtils.e("unknown action id: " + action.id);
                }
            } catch (Exception e) {
                LogUtils.e(e, "Failed in onActionSelected");
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        // Any other ChatActivity found by PPYActivityManager is finished before this one sets
        // itself up.
        ChatActivity existing = PPYActivityManager.findActivity(ChatActivity.class);
        if (existing != null && existing != this)
            existing.finish();
        super.onCreate(savedInstanceState);
        // button[1] shows the block dialog for a user chat and the leave dialog for a group chat.
        // For other kinds it does nothing.
        button[1].setImageText(Papaya.getString("chat_block"), null, new View.OnClickListener() {
            public void onClick(View v) {
                if (activeCard instanceof UserCard) {
                    showDialog(DIALOG_BLOCK);
                } else if (activeCard instanceof ChatGroupCard) {
                    showDialog(DIALOG_CHAT_GROUP_LEAVE);
                }
            }
        });
        // For a user chat, GroupManagerActivity opens at once with isSingle true. For a group, the
        // invited list is fetched first, and requestFinished opens the manager with isSingle false
        // after parsing it.
        button[0].setImageText(null, Papaya.getDrawable("chat_icon_group"), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (activeCard instanceof UserCard) {
                    startGourpManagerActvity(true);
                } else if (activeCard instanceof ChatGroupCard) {
                    // The spinner shown here is dismissed by requestFinished or requestFailed.
                    showPd();
                    UrlRequest r = new UrlRequest(WebUtils.createURL("json_listinvited_chtgroup?gid=" + ((ChatGroupCard) activeCard).groupID), false);

                    r.setDelegate(ChatActivity.this);
                    r.start(true);
                }
            }
        });
        button[2].setImageText(null, Papaya.getDrawable("accessory_manage"), new View.OnClickListener() {
            public void onClick(View v) {
                showActions();
            }
        });
        pb = (ProgressBar) ViewUtils.find(this, "record_progress");
        listView = (ListView) ViewUtils.find(this, "messages");
        adapter = new ChatAdapter(this);
        listView.setAdapter(adapter);
        // When scrolling stops with the first row visible, or with an empty list, older records
        // are requested from the card unless isEndLog reports that none are left.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int size = view.getCount();
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
                        (view.getFirstVisiblePosition() == 0 || size == 0)) {
                    if (!activeCard.isEndLog()) {
                        if (LogUtils.D)
                            LogUtils.d("if not englog  reload the record!!");
                        activeCard.getChatRecord();
                    }
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // do nothing
            }
        });

        // The send button is looked up under the view id "photo".
        sendButton = (Button) ViewUtils.find(this, "photo");
        TextPaint tp = sendButton.getPaint();
        tp.setFakeBoldText(true);

        emoticonButton = (Button) ViewUtils.find(this, "emoticon");
        // These touch listeners only swap the pressed and normal backgrounds. They return false,
        // so the click listeners still receive the tap.
        emoticonButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(RR.drawableID("chat_icon_face_press"));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(RR.drawableID("chat_icon_face"));
                }
                return false;
            }

        });

        inputView = (EditText) ViewUtils.find(this, "input");

        sendButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(RR.drawableID("chat_btn_send_press"));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(RR.drawableID("chat_btn_send"));
                }
                return false;
            }
        });

        cameraButton = (Button) ViewUtils.find(this, "camera");
        cameraButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(RR.drawableID("chat_icon_camera_pressed"));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(RR.drawableID("chat_icon_camera"));
                }
                return false;
            }
        });
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(DIALOG_PHOTO);
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendText();
            }
        });

        // The IME send action sends the text. Returning true consumes every editor action, not
        // only send.
        inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendText();
                }

                return true;
            }
        });

        // onKey runs for both the down and the up event of Enter. The second sendText finds the
        // input already cleared by the first and sends nothing; it returns false so the key still
        // reaches the EditText.
        inputView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    sendText();
                }

                return false;
            }
        });

        emoticonButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_EMOTICON);
            }
        });

        // The room-member menu gets its three actions once here, and onChatroomUserSelected
        // reopens it for each member.
        chatRoomActionsButton = new ActionsImageButton(this);
        chatRoomActionsButton.setActionDelegate(chatRoomUserActionsDelegate);
        addAction(chatRoomActionsButton, ACTION_HOME, "action_visit_home");
        addAction(chatRoomActionsButton, ACTION_PRIVATE_CHAT, "action_private_chat");
        addAction(chatRoomActionsButton, ACTION_KICK, "action_kick");

        Session session = Papaya.getSession();
        ChattingCardList chattings = session.getChattings();
        // The monitor is registered before any card is chosen, so the fire below reaches it.
        chattings.registerMonitor(chattingMonitor);

        // Opens the chat at the requested index, with refreshWithCard registering cardMonitor and
        // setting the title.
        int active = getIntent().getIntExtra(EXTRAS_INT_ACTIVE, 0);
        if (active >= 0 && active < chattings.size())
            refreshWithCard(chattings.get(active), false);

        // Firing chattings runs chattingMonitor, which picks the first chat when no card became
        // active above. For example, an extra of 5 with 3 open chats selects none at this point,
        // and the monitor's handler then takes index 0.
        session.getChattings().fireDataStateChanged();
        session.fireDataStateChanged();
        // A chat you blocked opens the block dialog, where you may unblock. A chat that blocked
        // you opens a dialog whose OK finishes the activity. Only otherwise does the card get the
        // progress bar and load its first records.
        if (activeCard != null) {
            if (activeCard.isBlocked()) {
                showDialog(DIALOG_BLOCK);
            } else if (activeCard.isBlockedMe()) {
                showDialog(DIALOG_BLOCKED_ME);
                //popup alert "you are blocked", finish self after click.
            } else {
                activeCard.setPb(pb);
                // A log time of -1 triggers the first record load; otherwise records were fetched
                // before.
                if (activeCard.getLogTime() == -1)
                    activeCard.getChatRecord();
            }
            if (activeCard instanceof UserCard) {
                // For a user id that Session.getAdmin reports, the group and block buttons are
                // hidden, and sendText also refuses to send to such a user.
                if (Session.getAdmin(((UserCard) activeCard).getUserID())) {
                    button[0].setVisibility(View.GONE);
                    button[1].setVisibility(View.GONE);
                } else {
                    button[1].setVisibility(View.VISIBLE);
                    button[0].setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter's paused flag follows the activity's pause and resume.
        adapter.setPaused(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        adapter.setPaused(true);
    }

    /**
     * Undoes onCreate and refreshWithCard: it dismisses the spinner, marks the card inactive and
     * removes both monitors.
     */
    public void onDestroy() {
        super.onDestroy();
        dismissPd();

        if (activeCard != null) {
            activeCard.setChatActive(false);
            activeCard.unregisterMonitor(cardMonitor);
        }

        Session session = Papaya.getSession();
        session.getChattings().unregisterMonitor(chattingMonitor);
    }

    public void onChatroomUserSelected(ChatRoomUserListView v, ChatRoomUserCard c) {
        // Tapping your own entry does nothing. Any other member is stored as the payload and the
        // member menu is opened.
        if (c.userID != Session.SELF_CARD.getUserID()) {
            chatRoomActionsButton.payload = c;
            chatRoomActionsButton.onClick(chatRoomActionsButton);
        }
    }

    protected int myLayout() {
        return RR.layoutID("new_chats");
    }

    /**
     * Android builds each dialog id once and reuses it, so nothing that depends on activeCard is
     * set here; onPrepareDialog fills that in before each showing.
     */
    protected Dialog onCreateDialog(int id) {
        CustomDialog dlg = null;
        switch (id) {
            case DIALOG_EMOTICON:
                EmoticonPanelView panel = new EmoticonPanelView(this);
                panel.setDelegate(emoticonPanelDelegate);
                dlg = new CustomDialog.Builder(this).setView(panel).create();
                break;

            case DIALOG_PHOTO:
                dlg = new CustomDialog.Builder(this).setItems(new CharSequence[]{Papaya.getString("web_up_photo_camera"),
                        Papaya.getString("web_up_photo_pictures")},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Item 0 is the camera; every other item opens the gallery.
                                if (which == 0) {
                                    ViewUtils.startCameraActivity(ChatActivity.this, INTENT_REQUEST_CAMERA);
                                } else {
                                    ViewUtils.startGalleryActivity(ChatActivity.this, INTENT_REQUEST_GALLERY);
                                }
                            }
                        }).create();
                break;

            case DIALOG_ROOM_USERS:
                ChatRoomUserListView v = new ChatRoomUserListView(this);
                // This activity is the list's delegate, so tapping a member calls
                // onChatroomUserSelected.
                v.setDelegate(this);
                dlg = new CustomDialog.Builder(this).setView(v).create();
                break;

            case DIALOG_CHAT_GROUP_USERS:
                ChatGroupUserListView cv = new ChatGroupUserListView(this);

                dlg = new CustomDialog.Builder(this).setView(cv).create();
                break;

            case DIALOG_CHAT_GROUP_LEAVE:
                dlg = new CustomDialog.Builder(this).setPositiveButton(Papaya.getString("btn_leave"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The group is captured first because closeActiveChat moves
                                // activeCard to another card. closeActiveChat runs before the
                                // group leaves the session lists, while the group is still in
                                // chattings, so its index is found.
                                if (activeCard instanceof ChatGroupCard) {
                                    ChatGroupCard group = (ChatGroupCard) activeCard;
                                    closeActiveChat();
                                    Papaya.getSession().getChatGroups().remove(group);
                                    Papaya.getSession().getFriendsAllList().remove(group);
                                    Papaya.getSession().fireDataStateChanged();
                                    // The leave request is sent with command 303 and the group id,
                                    // and the progress spinner is shown after the local removal.
                                    Papaya.send(303, group.groupID);
                                    showPd();
                                }
                            }
                        }).setNegativeButton(Papaya.getString("btn_cancel"), null).create();
                break;

            case DIALOG_REMOVE_FRIEND:
                dlg = new CustomDialog.Builder(this).setPositiveButton(Papaya.getString("btn_remove"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (activeCard instanceof UserCard) {
                                    UserCard c = (UserCard) activeCard;
                                    // The friend is removed locally, the revision is bumped, and
                                    // the removal is sent with the contactID; the chat then closes
                                    // and a neighbour becomes active.
                                    Papaya.getSession().removeUserCard(c);
                                    Papaya.getSession().increaseRevision();
                                    Papaya.send(19, c.contactID);
                                    closeActiveChat();

                                }
                            }
                        }).setNegativeButton(Papaya.getString("btn_cancel"), null).create();
                break;

            case DIALOG_BLOCK:
                // Built empty because its text and buttons depend on whether the card is blocked,
                // which onPrepareDialog decides each time. It cannot be cancelled with the back
                // key.
                dlg = new CustomDialog.Builder(this).create();
                dlg.setCancelable(false);
                break;
            case DIALOG_BLOCKED_ME:
                // The only way out is OK, which finishes the activity, so a user who blocked you
                // cannot be chatted with from here.
                dlg = new CustomDialog.Builder(this).setPositiveButton(RR.stringID("base_ok"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create();
                dlg.setCancelable(false);
                break;
            default:
                LogUtils.e("unknown dialog id: " + id);
        }

        if (dlg != null) {
            // Both block dialogs ignore touches outside them; every other dialog closes on an
            // outside touch.
            if (id == DIALOG_BLOCK || id == DIALOG_BLOCKED_ME) {
                dlg.setCanceledOnTouchOutside(false);
            } else {
                dlg.setCanceledOnTouchOutside(true);
            }
        }

        return dlg;
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_ROOM_USERS:
                if (activeCard instanceof ChatRoomCard) {
                    // getCustomView returns the list view passed to setView in onCreateDialog,
                    // which is then refreshed with the current room's members.
                    ChatRoomUserListView v = (ChatRoomUserListView) ((CustomDialog) dialog).getCustomView();
                    v.refreshWithCard((ChatRoomCard) activeCard);
                }
                break;

            case DIALOG_CHAT_GROUP_USERS:
                if (activeCard instanceof ChatGroupCard) {
                    ChatGroupUserListView v = (ChatGroupUserListView) ((CustomDialog) dialog).getCustomView();
                    // The group list is refilled from the active group each time it opens.
                    v.refreshWithGroup((ChatGroupCard) activeCard);
                }
                break;

            case DIALOG_CHAT_GROUP_LEAVE:
                if (activeCard instanceof ChatGroupCard) {
                    ChatGroupCard group = (ChatGroupCard) activeCard;
                    ((CustomDialog) dialog).setMessage(LangUtils.format(Papaya.getString("alert_chatgroup_leave_confirm"),
                            group.name));
                }
                break;

            case DIALOG_REMOVE_FRIEND:
                if (activeCard instanceof UserCard) {
                    ((CustomDialog) dialog).setMessage(LangUtils.format(Papaya.getString("alert_remove_friend"),
                            ((UserCard) activeCard).getName()));
                }
                break;
            case DIALOG_BLOCKED_ME:
                // The message names the card by its title; it is set only for user cards.
                String text = Papaya.getString("chat_blockme");
                text = LangUtils.format(text, activeCard.getTitle());
                if (activeCard instanceof UserCard) {
                    ((CustomDialog) dialog).setMessage(text);
                }
                break;
            case DIALOG_BLOCK:
                String text_id;
                String button_id;
                // The text and button depend on the current state. When blocked, the dialog offers
                // unblock, and cancel finishes the activity. When not blocked, it offers block,
                // and cancel only closes the dialog.
                if (activeCard.isBlocked()) {
                    text_id = Papaya.getString("chat_unblock_sb");
                    button_id = Papaya.getString("chat_unblock");
                } else {
                    text_id = Papaya.getString("chat_block_sb");
                    button_id = Papaya.getString("chat_block");
                }
                // The title is passed twice so format strings that name the card twice are both
                // filled.
                text_id = LangUtils.format(text_id, activeCard.getTitle(), activeCard.getTitle());
                    if (activeCard instanceof UserCard) {
                        ((CustomDialog) dialog).setMessage(text_id);
                        if (activeCard.isBlocked()) {
                            ((CustomDialog) dialog).setPositiveButton(button_id, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Both branches call the same blockSB; which way the state
                                    // changes is left to Session.blockSB.
                                    blockSB(activeCard);

                                }
                            });
                            ((CustomDialog) dialog).setNegativeButton(Papaya.getString("base_cancel"), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                        } else {
                            ((CustomDialog) dialog).setPositiveButton(button_id, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    blockSB(activeCard);
                                    showPd();

                                }
                            });
                            ((CustomDialog) dialog).setNegativeButton(Papaya.getString("base_cancel"), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                        }
                    }
                    break;
        }
    }

    /**
     * Turns a camera or gallery result into a JPEG and sends it to the active chat. Both paths ask
     * ViewUtils for 960 by 960, and compression uses quality 80.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {

            Bitmap bm = null;
            if (resultCode == RESULT_OK) {
                if (requestCode == INTENT_REQUEST_CAMERA) {
                    bm = ViewUtils.getCameraBitmap(this, data, 960, 960, true);
                } else if (requestCode == INTENT_REQUEST_GALLERY) {
                    bm = ViewUtils.createScaledBitmap(getContentResolver(), data.getData(), 960, 960, true);
                }
                if (bm != null) {
                    byte[] bytes = ViewUtils.compressBitmap(bm, Bitmap.CompressFormat.JPEG, 80);
                    // Only non-empty bytes are sent. The bitmap is recycled after compression
                    // whether or not a send took place.
                    if (bytes != null && bytes.length > 0) {

                        Papaya.getSession().sendPhoto(activeCard, bytes, "jpg");
                    }
                    bm.recycle();
                }

            }
        } catch (Exception e) {
            // Any failure here, such as a missing data intent, is logged and the photo is dropped.
            LogUtils.e(e, "Failed to send photo");
        }
    }

    /**
     * The action menu of the active chat, with the actions actionsDelegate takes for its kind.
     */
    private void showActions() {
        // A fresh button is built for each opening, so the actions always match the card's current
        // state, such as the block bit or allowPrivateChat.
        ActionsImageButton actions = new ActionsImageButton(this);
        actions.setActionDelegate(actionsDelegate);
        if (activeCard instanceof UserCard) {
            addAction(actions, ACTION_HOME, "action_visit_home");
            addAction(actions, ACTION_DELETE_USER, "action_remove_friend");
        } else if (activeCard instanceof ChatGroupCard) {
            ChatGroupCard group = (ChatGroupCard) activeCard;
            addAction(actions, ACTION_CHAT_GROUP_USERS, "action_chatgroup_users");
            if (group.isAdmin)
                addAction(actions, ACTION_CHAT_GROUP_MANAGE, "action_chatgroup_manage");
            // Bit 0 of memberAttribute decides which of block or unblock is offered.
            if ((group.memberAttribute & 1) == 0)
                addAction(actions, ACTION_CHAT_GROUP_BLOCK, "action_chatgroup_block");
            else
                addAction(actions, ACTION_CHAT_GROUP_UNBLOCK, "action_chatgroup_unblock");
            addAction(actions, ACTION_CHAT_GROUP_LEAVE, "action_chatgroup_leave");
        } else if (activeCard instanceof ChatRoomCard) {
            addAction(actions, ACTION_ROOM_USERS, "action_chatroom_users");
            boolean allowed = ((ChatRoomCard) activeCard).allowPrivateChat;
            addAction(actions, allowed ? ACTION_DISALLOW_PRIVATE_CHAT : ACTION_ALLOW_PRIVATE_CHAT,
                    allowed ? "action_disallow_private_chat" : "action_allow_private_chat");
        } else if (activeCard instanceof PrivateChatUserCard) {
            boolean allowed = Papaya.getSession().getPrivateChatWhiteList().contains(((PrivateChatUserCard) activeCard).userID);
            addAction(actions, allowed ? ACTION_DISALLOW_PRIVATE_CHAT : ACTION_ALLOW_PRIVATE_CHAT,
                    allowed ? "action_disallow_private_chat" : "action_allow_private_chat");
        }
        // Calling onClick directly opens the menu without a tap.
        actions.onClick(actions);
    }

    /**
     * The label is a string key resolved through Papaya.getString.
     */
    private static void addAction(ActionsImageButton button, int id, String label) {
        button.addAction(new Action(id, Papaya.getString(label)));
    }

    /**
     * Hands the card to the session; the block dialog's buttons call this.
     */
    public void blockSB(Card c) {

        Papaya.getSession().blockSB(c);

    }

    /**
     * Sets the title to the active card's title, or to the hinted title when no card is active.
     */
    private void refreshChattingBar(ChattingCardList chattings) {
        int index = chattings.indexOf(activeCard);
        if (index == -1) {
        }

        if (activeCard != null)
            setTitle(activeCard.getTitle());
        else
            setTitle(getHintedTitle());
    }

    /**
     * When the card changes, the old card loses its chat-active flag and cardMonitor, and the new
     * one moves to the top of the friends list and gains the monitor. With cancelCardBarRefresh
     * true the title is skipped, as chattingMonitor refreshes it itself right after.
     */
    private void refreshWithCard(Card c, boolean cancelCardBarRefresh) {
        try {
            if (activeCard != c) {
                if (activeCard != null) {
                    activeCard.setChatActive(false);
                    activeCard.unregisterMonitor(cardMonitor);
                }

                activeCard = c;

                Papaya.getSession().getFriendsAllList().topReplaceWithoutSelf(c);
                activeCard.registerMonitor(cardMonitor);
            }

            // Runs on every call, including the same-card refreshes from cardMonitor.
            activeCard.setChatActive(true);

            if (!cancelCardBarRefresh)
                refreshChattingBar(Papaya.getSession().getChattings());
            // The adapter is pointed at the active card on every call, so new messages appear
            // after each fire.
            adapter.refreshWithCard(activeCard);
        } catch (Exception e) {
            // Errors, for example a null card passed in, are logged and the screen keeps its
            // earlier state.
            LogUtils.e(e, "failed to refresh card");
        }
    }

    private void goNext() {
        ChattingCardList chattings = Papaya.getSession().getChattings();
        // When the active card is not in the list, indexOf gives -1 and this becomes 0, so the
        // first chat is selected. On the last chat nothing changes.
        int index = chattings.indexOf(activeCard) + 1;

        if (index < chattings.size())
            refreshWithCard(chattings.get(index), false);
    }

    private void goPrevious() {
        ChattingCardList chattings = Papaya.getSession().getChattings();
        // The index is clamped at 0, so going back from the first chat selects that chat again.
        int index = chattings.indexOf(activeCard) - 1;
        if (index < 0)
            index = 0;

        if (index < chattings.size())
            refreshWithCard(chattings.get(index), false);
    }

    private void sendText() {
        // Messages to a user that Session.getAdmin reports are not sent.
        if (activeCard instanceof UserCard
                && Session.getAdmin(((UserCard) activeCard).getUserID()))
            return;
        Editable text = inputView.getText();
        final String msg = text == null ? null : text.toString();
        final long time = getSendTime();
        if (!LangUtils.isEmpty(msg) && activeCard != null) {
            // The group prefix is added only to the local copy; sendChatMessage receives the plain
            // text with the same time.
            if (activeCard instanceof ChatGroupCard)
                activeCard.addSelfMessage(Papaya.getString("chat_msg_prefix") + msg, time);
            else
                activeCard.addSelfMessage(msg, time);
            Papaya.getSession().sendChatMessage(activeCard, msg, time);
            activeCard.fireDataStateChanged();
            // Clearing the input after a send makes a repeated call find nothing to send.
            inputView.setText(null);
        }
    }

    /**
     * Time from the device clock in milliseconds; the same value stamps the local copy and the
     * sent message.
     */
    private long getSendTime() {
        Calendar calendar = Calendar.getInstance();
        long localTime = calendar.getTimeInMillis();
        return localTime;
    }

    /**
     * Removes the active card and selects its neighbour. The card that slides into the same index
     * is chosen, or the previous one if the last was closed. With [A,B,C], closing C gives index
     * 2, which is now equal to size 2, so it becomes 1 and selects B. Closing A selects B at index
     * 0. Closing the only card leaves nothing to select, so activeCard stays on the removed card. If
     * the active card was already gone from the list, the first card is selected.
     */
    private void closeActiveChat() {
        Session session = Papaya.getSession();
        ChattingCardList chattings = session.getChattings();
        int index = chattings.indexOf(activeCard);

        chattings.remove(activeCard);

        if (index >= chattings.size())
            index--;
        if (index < 0)
            index = 0;

        // Fired while activeCard still names the removed card, before refreshWithCard moves
        // cardMonitor off it.
        activeCard.fireDataStateChanged();

        if (index >= 0 && index < chattings.size()) {
            refreshWithCard(chattings.get(index), false);
        }

        // Firing the list last lets chattingMonitor see the removal and refresh the title.
        chattings.fireDataStateChanged();
    }

    @Override
    public void requestFailed(UrlRequest failRequest, int statusCode) {
        // The spinner shown for the invite-list request is removed before the error alert.
        dismissPd();
        ViewUtils.showConnectionErrorAlert(this);
    }

    @Override
    public void requestFinished(UrlRequest finishedRequest) {
        // The response body is decoded as UTF-8, with "" used when there is no body. If the active
        // card is no longer a group, the response is ignored and only the spinner goes.
        String con = LangUtils.utf8String(finishedRequest.getData(), "");
        if (activeCard instanceof ChatGroupCard) {
            ChatGroupCard group = (ChatGroupCard) activeCard;
            try {
                JSONObject json = new JSONObject(con);
                int isAdmin = WebUtils.getJsonInt(json, "is_admin", 0);
                // is_admin of 1 makes the user the group admin, which adds the manage action to
                // the menu; any other value, or a missing key read as 0, clears it.
                group.isAdmin = isAdmin == 1 ? true : false;

                JSONArray arr = WebUtils.getJsonArray(json, "friends");
                // The friends array is loaded into the group before GroupManagerActivity opens, so
                // the manager sees it.
                group.generateFriends(arr);
                startGourpManagerActvity(false);
            } catch (JSONException e) {
                LogUtils.w("json parse error");
                ViewUtils.showConnectionErrorAlert(this);
            }
        }
        dismissPd();
    }

    /**
     * Passes isSingle and an id to GroupManagerActivity. For a user chat "userId" holds the user's
     * id along with the name; for a group it holds the groupID and no name is passed.
     */
    private void startGourpManagerActvity(boolean isSingle) {
        Intent intent = new Intent(this, GroupManagerActivity.class);
        intent.putExtra("isSingle", isSingle);
        if (activeCard instanceof UserCard) {
            intent.putExtra("userId", ((UserCard) activeCard).getUserID());
            intent.putExtra("name", activeCard.getTitle());
        } else if (activeCard instanceof ChatGroupCard) {
            intent.putExtra("userId", ((ChatGroupCard) activeCard).groupID);
        }
        PPYActivityManager.startActivity(intent);
    }
}
