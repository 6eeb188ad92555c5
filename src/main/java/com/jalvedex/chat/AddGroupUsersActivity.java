/*
 * Lets the user pick friends, either to start a new chat group with one friend (isSingle) or to
 * add members to an existing group (id names the group). A candidate list is built once from the
 * session's friends, and typing in the search box filters it by name prefix. Checked friends
 * appear as a three-column grid of removable chips. The done button sends the chosen user ids to
 * the server. requestFinished then updates the session's group card and closes the activity.
 */
package com.jalvedex.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.base.ClientTitleActivity;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles chip delete and done clicks, search-box edits, and the server reply for
 * whichever request onClick started.
 */
public class AddGroupUsersActivity extends ClientTitleActivity implements View.OnClickListener,
        TextWatcher, UrlRequest.RequestDelegate {

    private EditText editText;

    private ListView listView;

    private TextView bottomText;

    /**
     * Candidates are built once by initFriendsList; each search result is a new list filtered from
     * this one, never from an earlier result.
     */
    private FriendCardList friendsList;

    /**
     * Kept in selection order; a chip's position here is also its view id minus 1000, which
     * onClick relies on.
     */
    private ArrayList<UserCard> selectedList;

    private RelativeLayout selectedRL;

    private ScrollView scroll;

    /**
     * The adapter currently shown, which may be a filtered one; the scroll listener reads this
     * field on every call, so it follows filter changes.
     */
    GroupAddUsersAdapter adapter;

    /**
     * The unfiltered adapter, restored when the search text becomes empty.
     */
    GroupAddUsersAdapter allAdapter;

    /**
     * Stays null in single mode until a create request succeeds; in group mode it is the existing
     * group looked up by id.
     */
    ChatGroupCard group;

    /**
     * In single mode a friend's user id: that friend is left out of the list and added to the new
     * group's members. In group mode it is the group id sent to the server.
     */
    private int id;

    private boolean isSingle;

    @Override
    public int myLayout() {
        return RR.layoutID("chat_add_users");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.id = getIntent().getIntExtra("id", 0);
        this.isSingle = getIntent().getBooleanExtra("isSingle", true);
        if (!this.isSingle) {
            this.group = Papaya.getSession().getChatGroups()
                    .findByGroupID(this.id);
        }
        selectedRL = (RelativeLayout) ViewUtils.find(this, "layout");
        scroll = (ScrollView) ViewUtils.find(this, "scroll");
        listView = (ListView) ViewUtils.find(this, "friendlist");
        editText = (EditText) ViewUtils.find(this, "input");
        editText.addTextChangedListener(this);
        LinearLayout layoutFooter = (LinearLayout) View.inflate(this,
                RR.layoutID("friends_list_footer"), null);
        bottomText = (TextView) ViewUtils.find(layoutFooter, "noresult");
        listView.addFooterView(layoutFooter);
        bottomText.setVisibility(View.GONE);

        // Must run after the group lookup above, because group mode leaves out users who are
        // already members.
        initFriendsList(isSingle, id);
        adapter = allAdapter = new GroupAddUsersAdapter(this, friendsList);
        adapter.setActivity(this);
        setAdapter(adapter);
        // The adapter is told scrolling is on once the first visible row is past index 0. Every
        // scroll-state change turns it off, and on reaching idle each visible row's holder gets
        // setImage.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                adapter.setScroll(false);
                if (scrollState == SCROLL_STATE_IDLE) {
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        GroupAddUsersViewHolder holder = null;
                        // Children without a holder tag, such as the footer, yield null and are
                        // skipped.
                        if (listView.getChildAt(i) == null) {
                            holder = null;
                        } else {
                            holder = (GroupAddUsersViewHolder) listView
                                    .getChildAt(i).getTag();
                        }
                        if (holder != null) {
                            holder.setImage();
                        }
                    }
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem > 0) {
                    adapter.setScroll(true);
                }
            }
        });
        selectedList = new ArrayList<UserCard>();
        button[0].setImageText(Papaya.getString("done"), null, this);
        setTitle(Papaya.getString("chat_select_friend"));
    }

    /**
     * 添加一个选中的好友
     */
    public void addSelectedCard(UserCard card) {
        // Duplicates are ignored, so a friend checked twice still gets only one chip.
        if (!selectedList.contains(card)) {
            if (selectedList.add(card)) {
                updateView();
            }
        }
    }

    /**
     * 删除一个选中的好友
     */
    public void removeSelectedCard(UserCard card) {
        if (selectedList.remove(card)) {
            updateView();
        }
    }

    /**
     * Rebuilds every chip from scratch, three per row. Default gaps are rp(8) at the edges and
     * rp(4) between chips. On screens wider than 480, the width left over after three rp(98) chips
     * is split into four equal gaps. For example, WIDTH 720 with rp(98) returning 200 gives space
     * 120 and every gap 30.
     */
    private void updateView() {
        selectedRL.removeAllViews();
        int size = selectedList.size();
        int outMargin = ViewUtils.rp(8);
        int innerMargin = ViewUtils.rp(4);
        if (SysUtils.WIDTH > 480) {
            int space = (SysUtils.WIDTH - ViewUtils.rp(98) * 3);
            innerMargin = space / 4;
            outMargin = innerMargin;
        }
        for (int j = 0; j < size; j++) {
            selectedUnit unit = new selectedUnit(this);
            RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Ids 1000, 1001 and so on let later chips refer to earlier ones. RIGHT_OF uses id-1
            // and BELOW uses id-3, for example j=4 sits right of 1003 and below 1001.
            unit.setId(1000 + j);
            int index = j % 3;
            switch (index) {
                case 0:
                    para.leftMargin = outMargin;
                    para.rightMargin = innerMargin;
                    para.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    break;
                case 1:
                    para.rightMargin = innerMargin;
                    para.addRule(RelativeLayout.RIGHT_OF, unit.getId() - 1);
                    break;
                case 2:
                    para.rightMargin = outMargin;
                    para.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    break;

                default:
                    break;
            }
            para.topMargin = ViewUtils.rp(10);
            if (j >= 3) {
                para.addRule(RelativeLayout.BELOW, unit.getId() - 3);
            }

            UserCard card = selectedList.get(j);
            if (card != null) {

                unit.setName(card.getTitle());
            }
            // The tag carries the chip id so onClick can recover the list index as tag minus 1000.
            unit.getButton().setTag(unit.getId());
            unit.getButton().setOnClickListener(this);
            selectedRL.addView(unit, para);
            LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams) scroll
                    .getLayoutParams();
            // getHeight reflects the last layout pass, not the chip just added. The box is capped
            // at rp(150) only once that earlier height already exceeds it.
            if (scroll.getHeight() > ViewUtils.rp(150)) {
                scrollParams.height = ViewUtils.rp(150);
                ((LinearLayout) scroll.getParent()).updateViewLayout(scroll,
                        scrollParams);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // An ImageButton is a chip's delete button. The index is valid because updateView
        // renumbers chips in list order after every change. Checks are resynced so the list row
        // for that friend clears too.
        if (v instanceof ImageButton) {// 删除
            int index = (Integer) v.getTag() - 1000;
            selectedList.remove(index);
            adapter.synchroChecked(selectedList);
            adapter.notifyDataSetChanged();
            updateView();
        } else if (v instanceof TextView) {// 确定
            // With nothing selected, done just closes without a request.
            if (selectedList != null && selectedList.size() > 0) {
                if (!isSingle) {
                    // Group mode sends the group id plus a JSON array of the selected user ids,
                    // built from the last selected to the first.
                    JSONArray array = new JSONArray();
                    for (int j = selectedList.size() - 1; j >= 0; j--) {
                        UserCard c = selectedList.get(j);
                        if (c != null) {
                            array.put(c.getUserID());
                        }
                    }
                    UrlRequest r = new UrlRequest(WebUtils.createURL("json_addfriends_chatgroup?gid="
                            + id + "&fids=" + array.toString()), false);
                    r.setDelegate(this);
                    r.start(true);
                } else {
                    // Single mode's member array holds the selected ids in reverse, then the
                    // friend's id, then the current user's own id.
                    JSONArray array = new JSONArray();
                    for (int j = selectedList.size() - 1; j >= 0; j--) {
                        UserCard c = selectedList.get(j);
                        if (c != null) {
                            array.put(c.getUserID());
                        }
                    }
                    array.put(id);
                    array.put(Papaya.getSession().getUserID());
                    UrlRequest r = new UrlRequest(WebUtils.createURL("json_createchatgroup?memids="
                            + array.toString()), false);
                    r.setDelegate(this);
                    r.start(true);
                }
                // The progress dialog shown here is dismissed in both requestFailed and
                // requestFinished.
                showPd();
            } else {
                finish();
            }
        }
    }

    @Override
    public void requestFailed(UrlRequest failRequest, int statusCode) {
        dismissPd();
        ViewUtils.showConnectionErrorAlert(this);

    }

    @Override
    public void requestFinished(UrlRequest finishedRequest) {
        dismissPd();
        // A response that is not valid JSON throws below and is only logged; the dialog is already
        // gone and the activity stays open.
        String con = LangUtils.utf8String(finishedRequest.getData(), "");
        try {
            JSONObject json = new JSONObject(con);
            // The URL tells which request this reply belongs to: a create-group call or an
            // add-members call.
            if (finishedRequest.getUrl().toString()
                    .contains("json_createchatgroup")) {
                // An id of 0 means the group was not created; the server's info text is shown
                // instead.
                int gid = WebUtils.getJsonInt(json, "id", 0);
                if (gid != 0) {

                    String name = WebUtils.getJsonString(json, "name", "");

                    // The member ids are copied into a Vector because setAvatarList takes one.
                    final JSONArray arr = (JSONArray) WebUtils.getJsonValue(
                            json, "memids");
                    Vector<Object> list = new Vector<Object>();
                    for (int j = 0; j < arr.length(); j++) {
                        list.add(arr.get(j));
                    }
                    // An existing card for this id is reused. Otherwise a new card is inserted
                    // into both the chat-group list and the all-friends list before its fields are
                    // filled in below.
                    this.group = Papaya.getSession().getChatGroups()
                            .findByGroupID(gid);
                    if (this.group == null) {
                        this.group = new ChatGroupCard();
                        Papaya.getSession().getChatGroups()
                                .insertSort(this.group);
                        Papaya.getSession().getFriendsAllList()
                                .insertSort(this.group);
                    }
                    for (int j = 0; j < selectedList.size(); j++) {
                        UserCard c = selectedList.get(j);
                        this.group.addUserCard(c.getUserID(), c.getTitle(),
                                null);
                    }
                    // The original friend becomes a member only if the session's friends list
                    // still has that user id.
                    UserCard card = Papaya.getSession().getFriends()
                            .findByUserID(id);
                    if (card != null) {
                        group.addUserCard(card.getUserID(), card.getTitle(),
                                null);
                    }

                    this.group.groupID = gid;
                    this.group.isAdmin = true;
                    this.group.name = name;
                    this.group.setAvatarList(list);
                    Intent intent = new Intent();
                    intent.putExtra("id", gid);
                    // The caller gets result code 1 with the new group's id under "id".
                    setResult(1, intent);
                    finish();
                } else {
                    String msg = WebUtils.getJsonString(json, "info", "");
                    ViewUtils.showConnectionErrorAlert(this, msg);
                }

            } else {
                int ret = WebUtils.getJsonInt(json, "result", -1);
                // A result of 0 means the members were added, and they are mirrored into the local
                // group card. Any other value shows the server's msg text.
                if (ret == 0) {
                    for (int j = 0; j < selectedList.size(); j++) {
                        UserCard c = selectedList.get(j);
                        this.group.addUserCard(c.getUserID(), c.getTitle(),
                                null);
                    }
                    finish();
                } else {
                    String msg = WebUtils.getJsonString(json, "msg", "");
                    ViewUtils.showConnectionErrorAlert(this, msg);
                }
            }
        } catch (JSONException e) {
            LogUtils.w(e, "json error");
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Matching is a case-insensitive prefix test on each card's title. Each keystroke builds a new
     * adapter, and setAdapter resyncs its checks with selectedList so choices survive filtering.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String t = s.toString();
        if (LangUtils.isEmpty(t)) {
            adapter = allAdapter;
            setAdapter(adapter);
            listView.setDividerHeight(ViewUtils.rp(1));
            bottomText.setVisibility(View.GONE);
        } else {
            FriendCardList matcherList = new FriendCardList();
            for (int i = 0; i < friendsList.size(); i++) {
                UserCard card = friendsList.get(i);
                if (card != null) {
                    String toFind = card.getTitle().toLowerCase();
                    if (toFind.startsWith(t.toLowerCase())) {
                        matcherList.add(card);
                    }
                }
            }
            listView.setDividerHeight(ViewUtils.rp(1));
            // With no matches, the "noresult" footer is shown and dividers are set to zero height.
            if (matcherList.size() <= 0) {
                bottomText.setVisibility(View.VISIBLE);
                listView.setDividerHeight(ViewUtils.rp(0));
            } else {
                bottomText.setVisibility(View.GONE);
                listView.setDividerHeight(ViewUtils.rp(1));
            }
            adapter = new GroupAddUsersAdapter(this, matcherList);
            adapter.setActivity(this);
            setAdapter(adapter);
        }
    }

    /**
     * Single mode leaves out the friend whose user id is id. Group mode leaves out users whose ids
     * are keys in the group's cached user cards. If the group was not found, the list stays empty
     * and unsorted.
     */
    private void initFriendsList(boolean isSingle, int id) {
        friendsList = new FriendCardList();
        FriendCardList list = Papaya.getSession().getFriends();
        if (isSingle) {
            for (int i = 0; i < list.size(); i++) {
                UserCard c = list.get(i);
                if (c != null) {
                    if (c.getUserID() == id) {
                        continue;
                    } else {
                        friendsList.addWithoutSelf(c);
                    }
                }
            }
        } else {
            if (group == null) {
                return;
            }
            for (int i = 0; i < list.size(); i++) {
                UserCard c = list.get(i);
                if (c != null) {
                    if (group.getCachedUserCards().indexOfKey(c.getUserID()) >= 0) {
                        continue;
                    } else {
                        friendsList.addWithoutSelf(c);
                    }
                }
            }

        }
        friendsList.sort();
    }

    /**
     * Syncing before attaching makes the new adapter show the current selection on its first draw.
     */
    private void setAdapter(GroupAddUsersAdapter a) {
        a.synchroChecked(selectedList);
        listView.setAdapter(a);
    }

    /**
     * A chip: the friend's name, a one-unit grey divider and a delete button. All are sized to
     * rp(34) tall, with rp(71) for the name and rp(26) for the button.
     */
    private class selectedUnit extends LinearLayout {

        private TextView text;

        private ImageButton button;

        private View lineView;

        public selectedUnit(Context context) {
            super(context);
            setBackgroundDrawable(Papaya.getDrawable("chat_friends_list_bg"));
            setOrientation(LinearLayout.HORIZONTAL);
            text = new TextView(context);
            text.setGravity(Gravity.CENTER);
            text.setEllipsize(TextUtils.TruncateAt.END);
            text.setTextColor(Color.BLACK);
            text.setTextSize(14);
            button = new ImageButton(context);
            button.setBackgroundColor(0);
            button.setScaleType(ImageView.ScaleType.CENTER_CROP);
            button.setPadding(ViewUtils.rp(10), ViewUtils.rp(10), ViewUtils.rp(10), ViewUtils.rp(10));
            // updateView sets this same listener again on each chip's button.
            button.setOnClickListener(AddGroupUsersActivity.this);
            button.setImageDrawable(Papaya.getDrawable("chat_delete_friends"));
            lineView = new View(context);
            lineView.setBackgroundColor(0xFFB6B6B6);
            addView();
        }

        public void setName(CharSequence t) {
            text.setText(t);
        }

        public ImageButton getButton() {
            return button;
        }

        /**
         * This private no-argument overload is separate from LinearLayout's addView(View, ...)
         * methods, which it calls to add the three parts from left to right.
         */
        private void addView() {
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    ViewUtils.rp(71), ViewUtils.rp(34));
            textParams.gravity = Gravity.CENTER;
            addView(text, textParams);
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                    ViewUtils.rp(1), ViewUtils.rp(34));
            addView(lineView, lineParams);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    ViewUtils.rp(26), ViewUtils.rp(34));
            addView(button, buttonParams);

        }

    }
}
