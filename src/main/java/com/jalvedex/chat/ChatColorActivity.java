package com.jalvedex.chat;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.jalvedex.Papaya;
import com.jalvedex.base.ClientTitleActivity;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.ColorButtonGroup;
import com.jalvedex.web.UrlRequest;

/**
 * Lets the user choose the colour of the own chat bubbles before the first chat, then opens the
 * chat with the "userId" extra. A colour is an index into COLORS, the order of the buttons.
 */
public class ChatColorActivity extends ClientTitleActivity implements View.OnClickListener, UrlRequest.RequestDelegate {
	public static final String[] COLORS = {"blue", "darkblue", "gray", "green", "orange", "pink", "red", "yellow"};

	private ColorButtonGroup group = new ColorButtonGroup();
	private int userId;

	/**
	 * The colour name for a colour index; an unset (-1) or unknown index gives gray.
	 */
	public static String colorName(int color) {
		return color >= 0 && color < COLORS.length ? COLORS[color] : "gray";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userId = getIntent().getIntExtra("userId", 0);
		setTitle(Papaya.getString("chat_bubble_color"));
		for (String name : COLORS) {
			ImageView v = (ImageView) ViewUtils.find(this, name);
			v.setImageDrawable(Papaya.getDrawable("chat_color_" + name));
			v.setOnClickListener(this);
			group.addImageButton(v);
		}
		int color = Session.SELF_CARD.getColor();
		if (color >= 0 && color < COLORS.length)
			group.setSelected((ImageView) ViewUtils.find(this, COLORS[color]));
		Button start = (Button) ViewUtils.find(this, "start");
		start.setText(Papaya.getString("chat_color_start"));
		start.setOnClickListener(this);
	}

	@Override
	protected int myLayout() {
		return RR.layoutID("chat_color");
	}

	@Override
	public void onClick(View v) {
		if (v instanceof ImageView) {
			group.setSelected((ImageView) v);
		} else {
			// The choice is kept at once and sent to the server, which reports it back with the
			// friend list; then the chat opens.
			int color = group.getColor();
			Session.SELF_CARD.setColor(color);
			Session.SELF_CARD.setSelectedColor(true);
			UrlRequest r = new UrlRequest(WebUtils.createURL("json_setchatcolor?color=" + color), false);
			r.setDelegate(this);
			r.start(true);
			Papaya.getSession().startChat(userId, 0, 0);
			finish();
		}
	}

	@Override
	public void requestFailed(UrlRequest failRequest, int statusCode) {
		LogUtils.w("failed to save the chat color: %d", statusCode);
	}

	@Override
	public void requestFinished(UrlRequest finishedRequest) {
	}
}
