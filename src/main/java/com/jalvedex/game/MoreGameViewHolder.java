/*
 * Binds one list row to a MoreGameManager.GameItem and handles taps on that row. The constructor
 * looks up the row's views once. setItem fills the text and resets every image to a placeholder.
 * setImageData then loads the icon and up to five player avatars from URLs; it reads the item
 * stored by setItem, so it must be called after it. onClick sends an analytics event, then opens a
 * player's home page for an avatar tap, or the market page of the game's package for any other
 * tap.
 */
package com.jalvedex.game;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.CardImageView;
import com.jalvedex.view.LazyImageView;

/**
 *
 * Classname: MoreGameViewHolder	<br><br>
 *
 * Description:More Game view holder.
 */
public class MoreGameViewHolder implements View.OnClickListener {

 // / The item.
    private MoreGameManager.GameItem item;

 // / The logo image.
    private LazyImageView logoImage;

 // / The cardImage
    private CardImageView[] cardImage;

 // / The title text.
    private TextView titleText;

 // / The downloads text.
    private TextView downloadsText;

 // / The desc text.
    private TextView descText;

 // / The innerlayout
    private RelativeLayout innerlayout;

 // / The bottom line
    protected View bottomLine;

 // / The position.
    private int position;

    /**
     * Instantiates a new more game view holder.
     *
     * @param view the item view
     */
    public MoreGameViewHolder(View view) {
        logoImage = (LazyImageView) ViewUtils.find(view, "logo");
        logoImage.setMaxAnimationCount(0);
        titleText = (TextView) ViewUtils.find(view, "title");
        descText = (TextView) ViewUtils.find(view, "desc");
        downloadsText = (TextView) ViewUtils.find(view, "downloads");
        bottomLine = ViewUtils.find(view, "bottomline");
        innerlayout = (RelativeLayout) ViewUtils.find(view, "innerlayout");
        // The five avatar slots come from ids "player0" to "player4". Each one is cast and used
        // without a null check, so the row layout must contain all five.
        cardImage = new CardImageView[5];
        for (int i = 0; i < cardImage.length; i++) {
            cardImage[i] = (CardImageView) ViewUtils.find(view, "player" + i);
            cardImage[i].setMaxAnimationCount(0);
        }
        // On screens with density at most 1.0, the layout params of the bottom line are replaced.
        // It gets a fixed height of 2 pixels, the parent's full width, and alignment to the
        // parent's bottom.
        if (view.getContext().getResources().getDisplayMetrics().density <= 1.f) {
            RelativeLayout.LayoutParams ly =new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 2);
            ly.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottomLine.setLayoutParams(ly);
        }
    }

    /**
     * Sets the item.
     *
     * @param item the new item
     */
    public void setItem(MoreGameManager.GameItem item, int position) {
        this.item = item;
        this.position = position;
        // The icon and avatars are reset to defaults with a null URL, so a reused holder does not
        // show the previous item's pictures until setImageData supplies the real URLs.
        logoImage.setDefaultDrawable(Papaya.getBitmapDrawable("more_game_default"));
        logoImage.setImageUrl(null);
        titleText.setText(item.title);
        // A slot is shown only when its index is below users.size(). For example, two recent users
        // make slots 0 and 1 visible and slots 2 to 4 GONE; a seventh user never gets a slot.
        for (int i = 0; i < cardImage.length; i++) {
            if (i < item.users.size()) {
                cardImage[i].setDefaultDrawable(Papaya.getBitmapDrawable("avatar_unknown"));
                cardImage[i].setVisibility(View.VISIBLE);
                cardImage[i].setImageUrl(null);
            }else {
                cardImage[i].setVisibility(View.GONE);
            }
        }
        // The chest icon's resource id is written into the img src. The ImageGetter parses it back
        // into an int and sizes the drawable to its intrinsic bounds, so the icon is drawn inline
        // before the download count from intToUnitString.
        downloadsText.setText(Html.fromHtml(
                "<img src='" + RR.drawableID("more_game_chest18") + "'/>" + LangUtils.intToUnitString(item.downloads),
                new Html.ImageGetter() {
                    @Override
                    public Drawable getDrawable(String source) {
                        int id = Integer.parseInt(source);
                        Drawable d = Papaya.getApplicationContext().getResources().getDrawable(id);
                        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                        return d;
                    }
                },
                null));
        descText.setText(LangUtils.format(Papaya.getString("more_game_players"), item.players));
        // The logo and the row body both lead to the market page. Avatar listeners are attached
        // only in setImageData.
        logoImage.setOnClickListener(this);
        innerlayout.setOnClickListener(this);
    }

    /**
     * Sets the image data.
     */
    public void setImageData() {
        logoImage.setImageUrl(item.iconUrl);
        for (int i = 0; i < cardImage.length; i++) {
            if (i < item.users.size()) {
                cardImage[i].setImageUrl((String) item.users.get(i).get("thumb"));
                // The tag holds the user's id as an Integer, which onClick unboxes. A missing id
                // in the JSON gives 0.
                cardImage[i].setTag(item.users.get(i).get("id"));
                cardImage[i].setOnClickListener(this);
            }
        }
    }

    /*
    * (non-Javadoc)
    *
    * @see android.view.View.OnClickListener#onClick(android.view.View)
    */
    @Override
    public void onClick(View v) {
        if (v instanceof CardImageView) {
            // This cast relies on the tag that setImageData set for this avatar.
            int uid = (Integer) v.getTag();
            GATrackWrapperBase.trackEvent("client_papayaplay_game", "click_list_portrait", "", 0);
            PPYActivityManager.openPRIALink(Papaya.getApplicationContext(), "static_user_home?uid="+ uid);
        }else {
            if (v == logoImage) {
                // The label is position + 1, so the first row is reported as "1".
                GATrackWrapperBase.trackEvent("client_papayaplay_game", "click_list_icon", String.valueOf(position + 1), 0);
            }else {
                GATrackWrapperBase.trackEvent("client_papayaplay_game", "click_list_detail", String.valueOf(position + 1), 0);
            }
            ViewUtils.openMarketPriority(item.packageName);
        }
    }

    /**
     * Sets the background resource.
     *
     * @param rid the new background resource
     */
    public void setBackgroundResource(int rid) {
        // The background is applied to the inner layout, not to the view passed to the
        // constructor.
        innerlayout.setBackgroundResource(rid);
    }
}
