/*
 * A dialog built from the custom_dialog layout, with a title bar, a message or list area, an
 * optional custom view and up to three buttons. The Builder collects settings and applies them in
 * create. Buttons are addressed by the DialogInterface constants -1 positive, -2 negative and -3
 * neutral; setButton stores the listener for the matching button, and onClick dismisses the dialog
 * before passing that constant to the listener. updateVisibility settles section visibility in
 * show, from the text, list and custom view present at that moment, and later changes do not
 * re-run it.
 */
package com.jalvedex.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

public class CustomDialog extends Dialog implements DialogInterface, View.OnClickListener {

	/**
	 * Collects settings and applies them only in create; the title defaults to the app label.
	 */
	public static class Builder {
		Context ctx;
		CharSequence title = PapayaConfigBase.APP_LABEL;
		CharSequence positiveButtonText, negativeButtonText, neutralButtonText;
		boolean positivePriority, negativePriority, neutralPriority;
		CharSequence message, items[];
		Drawable iconDrawable;
		int iconID;
		ListAdapter listAdapter;
		DialogInterface.OnClickListener positiveButtonListener, negativeButtonListener, neutralButtonListener, onClickListener;
		boolean cancelable = true;
		DialogInterface.OnCancelListener onCancelListener;
		DialogInterface.OnKeyListener onKeyListener;
		View customView;
		AdapterView.OnItemSelectedListener onItemSelectedListener;
		
		public Builder(Context ctx) {
			this.ctx = ctx;
		}
		public Builder setTitle(int titleID) {
			title = ctx.getText(titleID);
			return this;
		}
		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}
		public Builder setMessage(int messageID) {
			message = ctx.getText(messageID);
			return this;
		}
		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}
		public Builder setIcon(int iconID) {
			this.iconID = iconID;
			return this;
		}
		public Builder setIcon(Drawable iconDrawable) {
			this.iconDrawable = iconDrawable;
			return this;
		}
		public Builder setPositiveButton(int textID, DialogInterface.OnClickListener listener) {
			positiveButtonText = ctx.getText(textID);
			positiveButtonListener = listener;
			return this;
		}
		public CustomDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			positiveButtonText = text;
			positiveButtonListener = listener;
			return this;
		}
		public Builder setNegativeButton(int textID, DialogInterface.OnClickListener listener) {
			negativeButtonText = ctx.getText(textID);
			negativeButtonListener = listener;
			return this;
		}
		public CustomDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			negativeButtonText = text;
			negativeButtonListener = listener;
			return this;
		}
		public Builder setNeutralButton(int textID, DialogInterface.OnClickListener listener) {
			neutralButtonText = ctx.getText(textID);
			neutralButtonListener = listener;
			return this;
		}
		public CustomDialog.Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
			neutralButtonText = text;
			neutralButtonListener = listener;
			return this;
		}
		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}
		public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
			this.onCancelListener = onCancelListener;
			return this;
		}
		public Builder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
			this.onKeyListener = onKeyListener;
			return this;
		}
		public Builder setItems(int itemsID, DialogInterface.OnClickListener listener) {
			items = ctx.getResources().getTextArray(itemsID);
			onClickListener = listener;
			return this;
		}
		public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
			this.items = items;
			onClickListener = listener;
			return this;
		}
		public Builder setAdapter(ListAdapter baseadapter, DialogInterface.OnClickListener listener) {
			listAdapter = baseadapter;
			onClickListener = listener;
			return this;
		}
		public Builder setOnItemSelectedListener(AdapterView.OnItemSelectedListener itemselectedlistener) {
			onItemSelectedListener = itemselectedlistener;
			return this;
		}
		public Builder setView(View view) {
			customView = view;
			return this;
		}
		public CustomDialog create() {
			CustomDialog dialog = new CustomDialog(ctx);
			// The title is written straight to titleView rather than through setTitle, so the
			// window title is not set.
			dialog.titleView.setText(title);
			if (iconID != 0)
				dialog.setIcon(iconID);
			if (iconDrawable != null)
				dialog.setIcon(iconDrawable);
			dialog.setView(customView);
			dialog.setMessage(message);
			if (positiveButtonText != "")
				dialog.setButton(-1, positiveButtonText, positiveButtonListener);
			else
				dialog.positiveButton.setVisibility(View.GONE);
			if (negativeButtonText != "")
				dialog.setButton(-2, negativeButtonText, negativeButtonListener);
			else
				dialog.negativeButton.setVisibility(View.GONE);
			if (neutralButtonText != "")
				dialog.setButton(-3, neutralButtonText, neutralButtonListener);
			else
				dialog.neutralButton.setVisibility(View.GONE);
			dialog.setCancelable(cancelable);
			dialog.setOnCancelListener(onCancelListener);
			if (onKeyListener != null)
				dialog.setOnKeyListener(onKeyListener);
			// Plain items become an ArrayAdapter on the platform select_dialog_item layout only
			// when no adapter was given; an explicit adapter wins.
			if ((listAdapter == null) && (items != null))
				listAdapter = new ArrayAdapter<CharSequence>(ctx, android.R.layout.select_dialog_item, android.R.id.text1, items);
			if (listAdapter != null)
				dialog.initListView(listAdapter, onClickListener, onItemSelectedListener);
			return dialog;
		}
		/**
		 * Each call builds and shows a new dialog.
		 */
		public CustomDialog show() {
			CustomDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
	
	DynamicTextView titleView, messageView;
	RelativeLayout titleContent;
	LinearLayout content;
	FrameLayout customContent;
	LinearLayout buttonContent;
	Button positiveButton, neutralButton, negativeButton;
	int iconID;
	Drawable iconDrawable;
	View customView;
	/**
	 * Set by setButton and invoked from onClick; when one is null, its button only dismisses the
	 * dialog.
	 */
	DialogInterface.OnClickListener positiveListener, negativeListener, neutralListener;
	/**
	 * Stays null until initListView; updateVisibility treats null as no list.
	 */
	ListView listView;
	
	public CustomDialog(Context ctx) {
		super(ctx, RR.styleID("DialogTheme"));
		// The no-title feature must be requested before setContentView, as the platform requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(RR.layoutID("custom_dialog"));
		titleContent = f("dialog_title_content");
		titleView = f("dialog_title");
		content = f("dialog_content");
		messageView = f("dialog_message");
		// Lets a long message scroll inside its view.
		messageView.setMovementMethod(new ScrollingMovementMethod());
		customContent = f("dialog_custom_content");
		buttonContent = f("dialog_button_content");
		positiveButton = f("dialog_button_positive");
		neutralButton = f("dialog_button_neutral");
		negativeButton = f("dialog_button_negative");
		positiveButton.setOnClickListener(this);
		neutralButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);
	}
	
	/**
	 * Logs and returns null when the id is missing. The cast to T is unchecked, so a view of the
	 * wrong type fails with ClassCastException at the caller's assignment.
	 */
	protected <T> T f(String viewName) {
		View view = findViewById(RR.id(viewName));
		if (view == null) {
			LogUtils.w("can't find view with id %s", viewName);
		}
		return (T)view;
	}
	
	public ListView getListView() {
		return listView;
	}
	@CheckForNull
	public Button getButton(int whichButton) {
		Button button = null;
		switch(whichButton) {
		case DialogInterface.BUTTON1:
			button = positiveButton;
			break;
			
		case DialogInterface.BUTTON2:
			button = negativeButton;
			break;
			
		case DialogInterface.BUTTON3:
			button = neutralButton;
			break;
		}
		return button;
	}
	/**
	 * Updates both the window title and the visible title view.
	 */
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		titleView.setText(title);
	}
	public void setMessage(CharSequence message) {
		messageView.setText(message);
	}
	public void setView(View view) {
		customView = view;
		// Clears any previous custom view first; passing null just removes it.
		customContent.removeAllViews();
		if (customView != null)
			customContent.addView(customView);
	}
	public View getCustomView() {
		return customView;
	}
	public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
		setButton(-1, text, listener);
	}
	public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
		setButton(-2, text, listener);
	}
	public void setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
		setButton(-3, text, listener);
	}
	/**
	 * The text is applied at once, but the button's visibility is only decided in show, from
	 * whether its text is empty.
	 */
	public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
		Button button = getButton(whichButton);
		if (button != null) {
			button.setText(text);
			switch(whichButton) {
			case DialogInterface.BUTTON1:
				positiveListener = listener;
				break;
				
			case DialogInterface.BUTTON2:
				negativeListener = listener;
				break;
				
			case DialogInterface.BUTTON3:
				neutralListener = listener;
				break;
			}
		}
	}
	public void setButton(int whichButton, CharSequence text, boolean priority, DialogInterface.OnClickListener listener) {
		Button button = getButton(whichButton);
		if (button != null) {
			button.setText(text);
			// A false priority leaves the current background, so it does not undo an earlier
			// priority call.
			if (priority)
				button.setBackgroundResource(RR.drawableID("friends_orange_large_buttonbg"));
			switch(whichButton) {
			case DialogInterface.BUTTON1:
				positiveListener = listener;
				break;

			case DialogInterface.BUTTON2:
				negativeListener = listener;
				break;

			case DialogInterface.BUTTON3:
				neutralListener = listener;
				break;
			}
		}
	}
	public void setButtonBackground(int whichButton, boolean priority) {
		Button button = getButton(whichButton);
		if (button != null) {
			if (priority)
				button.setBackgroundResource(RR.drawableID("friends_orange_large_buttonbg"));
		}
	}
	public void setButtonBackGround() {
		
	}
	public void setIcon(int iconID) {
		this.iconID = iconID;
	}
	public void setIcon(Drawable iconDrawable) {
		this.iconDrawable = iconDrawable;
	}
	public void setTitleBgRes(int resid) {
		titleContent.setBackgroundResource(resid);
	}
	public void setTitleColor(int color) {
		titleView.setTextColor(color);
	}
	public void initListView(ListAdapter listAdapter, final DialogInterface.OnClickListener onClickListener,
			AdapterView.OnItemSelectedListener onItemSelectedListener) {
		listView = (ListView)getLayoutInflater().inflate(RR.layoutID("list_dialog"), null);
		listView.setAdapter(listAdapter);
		// An item-selected listener takes precedence, and then the click listener is not attached
		// at all.
		if (onItemSelectedListener != null)
			listView.setOnItemSelectedListener(onItemSelectedListener);
		else if (onClickListener != null) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> aadapterview, View view, int position, long l) {
					// Dismisses before reporting the tapped position, as the buttons do.
					dismiss();
					onClickListener.onClick(CustomDialog.this, position);
				}
			});
		}
		// Whatever was inside the content area is removed, leaving the list as its only child.
		content.removeAllViews();
		content.addView(listView);
	}
	void updateVisibility() {
		// A custom view hides the content area even when a message or list is also set.
		if (customView != null) {
			customContent.setVisibility(View.VISIBLE);
			content.setVisibility(View.GONE);
		} else {
			customContent.setVisibility(View.GONE);
			// Otherwise the content area shows if there is message text or a list.
			if (LangUtils.isEmpty(messageView.getText()) && (listView == null))
				content.setVisibility(View.GONE);
			else
				content.setVisibility(View.VISIBLE);
		}
		// The button bar is hidden only when all three texts are empty. Otherwise each button is
		// shown or hidden by its own text, so setting only the positive text leaves one visible
		// button.
		if (LangUtils.isEmpty(positiveButton.getText()) && LangUtils.isEmpty(neutralButton.getText()) && LangUtils.isEmpty(negativeButton.getText()))
			buttonContent.setVisibility(View.GONE);
		else {
			buttonContent.setVisibility(View.VISIBLE);
			positiveButton.setVisibility(LangUtils.isEmpty(positiveButton.getText()) ? View.GONE : View.VISIBLE);
			negativeButton.setVisibility(LangUtils.isEmpty(negativeButton.getText()) ? View.GONE : View.VISIBLE);
			neutralButton.setVisibility(LangUtils.isEmpty(neutralButton.getText()) ? View.GONE : View.VISIBLE);
		}
	}
	@Override
	public void show() {
		// Visibility is settled before the window appears, so the first layout already reflects
		// it.
		updateVisibility();
		super.show();
	}
	@Override
	public void onClick(View v) {
		// The dialog is already dismissed when a listener runs, and the listener receives -1, -2
		// or -3, matching setButton's constants.
		dismiss();
		if (v == positiveButton) {
			if (positiveListener != null)
				positiveListener.onClick(this, -1);
		} else if (v == negativeButton) {
			if (negativeListener != null)
				negativeListener.onClick(this, -2);
		} else if (v == neutralButton) {
			if (neutralListener != null)
				neutralListener.onClick(this, -3);
		}
	}
}
