/*
 * Wraps a contact as a chat card whose fields live in an integer-keyed map: keys 0 and 1 hold the
 * family and given names, 4 to 9 phone numbers, 13 to 15 emails, REGISTER the user ID and -1 the
 * contact type. The display name, subtitle, time label and default avatar are all derived from
 * that map and the miniblog fields. An online counter drives the card's state through
 * updateOnline, and setState resets that counter when the card goes offline. Sorting puts the card
 * of Session.SELF_CARD ahead of every other card.
 */
package com.jalvedex.chat;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;
import com.jalvedex.base.Session;
import com.jalvedex.social.PPYUser;
import com.jalvedex.utils.LangUtils;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class UserCard extends Card implements PPYUser {
  public static final int CONTACT_TYPE_PHONE = 0;
  public static final int CONTACT_TYPE_NOPHONE = 1;
  /**
   * This is the map key that getType reads.
   */
  public static final int CONTACT_TYPE = -1;

  /**
   * Positions in this list match the map keys read below: 0 and 1 for the names, 4 through 9 for
   * the telephone and mobile entries, and 13 through 15 for the email entries.
   */
  public static final List<String> si = Arrays.asList("Family Name*", "Given Name*", "Company",
      "Title", "Telephone", "Telephone(Home)", "Telephone(Work)", "Mobile*", "Mobile(Home)", "Mobile(Work)", "Fax",
      "Fax(Home)", "Fax(Work)", "Email", "Email(Home)", "Email(Work)", "URL", "URL(Home)", "URL(Work)", "Birthday", "Note");

  public static final int REGISTER = 100;
  public static final int GOODFRIEND = 101;
  public static final int SESSIONID = 102;
  public static final int CREATED = 200;
  public static final int MODIFIED = 201;

  /**
   * The constructor taking a map and setUI store the caller's map by reference, and getUI returns
   * it directly, so edits made outside this class change this card.
   */
  protected HashMap<Integer, Object> ui;

  /**
   * online counts the increments and decrements made by updateOnline and is never pushed below
   * zero.
   */
  public int online, appID;
  public long miniblogTime = 0;
  public String miniblog;
  
  public boolean checked;
  
  protected int contactID;
	private boolean selectedColor = true;

  public boolean isSelectedColor() {
    
    return selectedColor;
  }

  public void setSelectedColor(boolean selectedColor) {
    this.selectedColor = selectedColor;
  }
  // True when no character lies in the Latin-1 range (e.g. CJK text), so the family name goes first without a space
  private static boolean isAsicII(String text)
  {
	  for (int i = 0; i < text.length(); i++) {
		  if (text.charAt(i) <= 255) {
			  return false;
		  }
	  }
	  return true;
  }


public UserCard() {
    ui = new HashMap<Integer, Object>(0);
  }

  public UserCard(@NonNull HashMap<Integer, Object> _fields) {
    ui = _fields;
  }

  /**
   * Stores an empty family name and puts the nickname in the given-name slot, so getName returns
   * the nickname with nothing placed before it.
   */
  public UserCard(int _userID, String _nickName) {
    this();
    setUserID(_userID);
    ui.put(0, "");
    ui.put(1, _nickName);
  }

  public int getContactID() {
    return contactID;
  }
  public void setContactID(int contactID) {
    this.contactID = contactID;
  }
  @Override
  public int getUserID() {
    return LangUtils.intValue(ui.get(REGISTER), 0);
  }

  public void setUserID(int userID) {
    ui.put(REGISTER, userID);
  }

  public String getName() {
    String fn = (String) ui.get(0), gn = (String) ui.get(1);
    if (fn == null)
      fn = "";
    if (gn == null)
      gn = "";
    String name;
    // For example, fn "Smith" and gn "John" give "John Smith". A family name made only of
    // characters above 255 is joined directly, so "王" and "小明" give "王小明". Empty names collapse
    // after trim, and if both are empty the result is "[New]".
    if (fn.length() > 0 && isAsicII(fn))
      name = fn + gn;
    else
      name = gn + " " + fn;
    name = name.trim();
    if (name.length() == 0)
      name = "[New]";
    return name;
  }

  public HashMap<Integer, Object> getUI() {
    return ui;
  }

  public void setUI(HashMap<Integer, Object> newUI) {
    this.ui = newUI;
  }

  public String getMiniblog() {
    return miniblog;
  }

  public void setMiniblog(String miniblog2) {
    this.miniblog = miniblog2;
  }

  public long getMiniblogTime() {
    return miniblogTime;
  }

  public void setMiniblogTime(long miniblogTime) {
    this.miniblogTime = miniblogTime;
  }

  @Override
  public String getNickname() {
    return getName();
  }

  @Override
  public boolean isGrayScaled() {
    // A card with user ID 0 is never grayed, whatever its state.
    return getUserID() != 0 && state == STATE_OFFLINE;
  }

  @Override
  public CharSequence getSubtitle() {
    return miniblog;
  }

  @Override
  public String getTitle() {
    return getName();
  }

  @Override
  public String getTimeLabel() {
    if (miniblogTime <= 0)
      return null;
    // miniblogTime is compared in whole seconds. A future time gives a negative delta and so
    // "currently". A delta of 7200 gives t=2 and "2 hour" plus the plural suffix plus " ago".
    // Months count as 30 days, so a delta of 90 days gives 3.
    long deltaTime = System.currentTimeMillis() / 1000 - miniblogTime;
    String result;
    if (deltaTime < 1) {
      result = Papaya.getString("currently");
    } else if (deltaTime < 60) {
      result = Papaya.getString("moment");
    } else if (deltaTime < 60 * 60) {
      int t = (int) deltaTime / 60;
      result = "" + t + ' ' + Papaya.getString("minute") + (t == 1 ? "" : Papaya.getString("plural"))
          + ' ' + Papaya.getString("ago");
    } else if (deltaTime < 60 * 60 * 24) {
      int t = (int) deltaTime / 60 / 60;
      result = "" + t + ' ' + Papaya.getString("hour") + (t == 1 ? "" : Papaya.getString("plural"))
          + ' ' + Papaya.getString("ago");
    } else if (deltaTime < 3600 * 24 * 30) {
      int t = (int) deltaTime / 3600 / 24;
      result = "" + t + ' ' + Papaya.getString("day") + (t == 1 ? "" : Papaya.getString("plural"))
          + ' ' + Papaya.getString("ago");
    } else {
      int t = (int) deltaTime / 3600 / 24 / 30;
      result = "" + t + ' ' + Papaya.getString("month") + (t == 1 ? "" : Papaya.getString("plural"))
          + ' ' + Papaya.getString("ago");
    }
    return result;
  }

  @Override
  public Drawable getDefaultDrawable() {
    // Cards with user ID 0 get the "contacts" image, and all others get the unknown-avatar bitmap.
    return (getUserID() == 0) ? Papaya.getDrawable("contacts") : Papaya
        .getBitmapDrawable("avatar_unknown");
  }

  /**
   * For example, two increases followed by one decrease leave online at 1 and state at 1. A
   * decrease at zero keeps online at 0 and sets state to 0.
   */
  public void updateOnline(boolean increase) {
    if (increase)
      online++;
    else if (online > 0)
      online--;
    if (online > 0) {
      if (state != 1)
        state = 1;
    }
    if (online == 0) {
      state = 0;
    }
  }

  @Override
  public int compareTo(Card arg0) {
    // The self check runs first, so when this card is the self card the result is -1 whatever arg0
    // is.
    if (getUserID() == Session.SELF_CARD.getUserID())
      return -1;
    if (arg0 instanceof UserCard) {
      if (((UserCard) arg0).getUserID() == Session.SELF_CARD.getUserID())
        return 1;
    }
    return super.compareTo(arg0);
  }

  public int getType() {
    Object v = ui.get(-1);
    if (v != null)
      return LangUtils.intValue(v, 0);
    else
      return CONTACT_TYPE_PHONE;
  }

  public boolean hasuserid() {
    return getUserID() > 0;
  }

  /**
   * The first pass sizes the array and the second fills it in key order. With only keys 5 and 7
   * non-empty, the result is {value5, value7}. When none is set, the result is null.
   */
  public String[] gettel() {
    int count = 0;
    String[] s = null;
    for (int i = 4; i <= 9; i++)
      if (ui.get(new Integer(i)) != null
          && ((String) ui.get(new Integer(i))).length() > 0)
        count++;
    if (count == 0)
      s = null;
    else {
      s = new String[count];
      count = 0;
      for (int i = 4; i <= 9; i++)
        if (ui.get(new Integer(i)) != null
            && ((String) ui.get(new Integer(i))).length() > 0)
          s[count++] = (String) ui.get(new Integer(i));
    }
    return s;
  }

  public @NonNull String gettel1() {
    String[] r = gettel();
    return (r == null || r.length == 0) ? "" : r[0];
  }

  public @NonNull String getemail() {
    // Each lookup casts to String, so a value of another type under key 13, 14 or 15 throws
    // ClassCastException.
    String e = (String) ui.get(new Integer(13));
    // 没有email—>没有email2->没有email3->没有,写"~"号
    if (e == null || e.length() == 0)
      e = (String) ui.get(new Integer(14));
    if (e == null || e.length() == 0)
      e = (String) ui.get(new Integer(15));
    if (e == null || e.length() == 0)
      e = "~";
    return e;
  }

@Override
public void setState(int currentState) {

	 // Entering STATE_OFFLINE clears the online counter and appID, so later updateOnline calls count
	 // from zero.
	 super.setState(currentState);
	if (currentState == STATE_OFFLINE) {
		online = 0;
		appID = 0;
	}
}   
}
