/*
 * When the button is tapped, a list dialog shows the titles of the actions added so far, in the
 * order they were added. The picked entry is passed, with the button itself, to the delegate.
 * Tapping with no actions only logs a warning.
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LogUtils;

import java.util.ArrayList;

/**
 * A button that opens a menu of actions; the chosen one goes to the delegate. payload carries
 * whatever the menu is about, for the delegate to read.
 */
public class ActionsImageButton extends ImageButton implements View.OnClickListener {
	public interface Delegate {
		void onActionSelected(ActionsImageButton btn, Action action);
	}

	public Object payload;
	private Delegate actionDelegate;
	private ArrayList<Action> actions = new ArrayList<Action>();

	public ActionsImageButton(Context context) {
		super(context);
		setImageDrawable(Papaya.getDrawable("accessory_manage"));
		setBackgroundColor(Color.TRANSPARENT);
		setOnClickListener(this);
	}

	public void setActionDelegate(Delegate delegate) {
		actionDelegate = delegate;
	}

	public void addAction(Action action) {
		actions.add(action);
	}

	@Override
	public void onClick(View v) {
		if (actions.isEmpty()) {
			LogUtils.w("no actions to show");
			return;
		}
		// The copy keeps the dialog's which index pointing at the same Action, even if addAction
		// runs while the dialog is open.
		final ArrayList<Action> shown = new ArrayList<Action>(actions);
		CharSequence[] titles = new CharSequence[shown.size()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = shown.get(i).title;
		}
		new CustomDialog.Builder(getContext()).setItems(titles, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The delegate is read when an item is picked, so a delegate set or cleared after
				// the dialog opened is the one that counts.
				if (actionDelegate != null) {
					actionDelegate.onActionSelected(ActionsImageButton.this, shown.get(which));
				}
			}
		}).show();
	}
}
