/*
 * Builds a portrait screen in code where the user picks a gender from two icons and one of four
 * skin swatches, then sends both choices to a server and returns them to the caller. onCreate
 * stacks a title, a gender panel, a skin panel and a start button in one RelativeLayout. Grid
 * listeners write the gender and skin fields, and the button calls sendInitRequest only once both
 * are set. That method disables the button, shows a progress dialog and starts a UrlRequest with
 * this activity as its delegate. requestFinished stores the gender in the session and finishes
 * with RESULT_OK; requestFailed shows a toast and re-enables the button.
 */
package com.jalvedex.avatar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;

import java.util.ArrayList;

public class AvatarInitActivity extends Activity implements UrlRequest.RequestDelegate {
	private Button startButton;
	GridView genderGrid;
	GridView skinGrid;
	ImageView genderGirlIcon;
	ImageView genderBoyIcon;
	ProgressDialog progressDialog;
	
	/**
	 * Both choices start at -1, meaning "not chosen"; the start button ignores clicks until
	 * neither is -1.
	 */
	int gender = -1;
	int skin = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, which runs at the end of
		// this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		RelativeLayout root = new RelativeLayout(this);
		root.setBackgroundColor(0xFF332F2D);
		
		ImageView title = new ImageView(this);
		// Views get ids from their hash codes so that RelativeLayout BELOW rules further down can
		// refer to them.
		title.setId(title.hashCode());
		title.setImageResource(RR.drawableID("avatar_title"));

		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		titleParams.topMargin = ViewUtils.rp(100);
		root.addView(title, titleParams);
		
		
		//GenderSection
		
		genderGirlIcon = new ImageView(this);
		StateListDrawable girlIconState = new StateListDrawable();
        // StateListDrawable uses the first state that matches, and a selected icon is also
        // enabled, so the selected state must be added before the enabled one or the selected
        // image would never show.
        girlIconState.addState(new int[] {android.R.attr.state_selected}, getResources().getDrawable(RR.drawableID("gender_g_1")));
        girlIconState.addState(new int[] {android.R.attr.state_enabled}, getResources().getDrawable(RR.drawableID("gender_g_2")));
		genderGirlIcon.setImageDrawable(girlIconState);
		genderBoyIcon = new ImageView(this);
		StateListDrawable boyIconState = new StateListDrawable();
        boyIconState.addState(new int[] {android.R.attr.state_selected}, getResources().getDrawable(RR.drawableID("gender_b_1")));
        boyIconState.addState(new int[] {android.R.attr.state_enabled}, getResources().getDrawable(RR.drawableID("gender_b_2")));
		genderBoyIcon.setImageDrawable(boyIconState);
		
		final LinearLayout genderLayout = new LinearLayout(this);
		float[] radis = {5, 5, 5, 5, 5, 5, 5, 5};
		Shape shape = new RoundRectShape(radis, null, null);
		ShapeDrawable genderLayoutDrawable = new ShapeDrawable(shape);
		genderLayoutDrawable.getPaint().setColor(0xFFB6B6B6);
		genderLayout.setBackgroundDrawable(genderLayoutDrawable);
		genderLayout.setOrientation(LinearLayout.VERTICAL);
		
		
		TextView genderTitle = new TextView(this);
		genderTitle.setId(genderTitle.hashCode());
		genderTitle.setTextColor(Color.WHITE);
		genderTitle.setText(RR.stringID("avatar_init_gender"));
		genderTitle.setTypeface(Typeface.SANS_SERIF);
		genderTitle.setTextSize(14);
		genderLayout.addView(genderTitle);
		
		genderGrid = new GridView(this);
		genderGrid.setNumColumns(2);
		// A transparent selector hides the grid's own highlight, so the choice shows only through
		// each icon's selected image.
		genderGrid.setSelector(new ColorDrawable(0));
		// The ArrayAdapter has resource -1 and an empty list, so it supplies no views itself. Its
		// overrides always report two items and hand back the two prebuilt icon views, girl at
		// position 0 and boy at position 1.
		genderGrid.setAdapter(new ArrayAdapter<ImageView>(this, -1, new ArrayList<ImageView>()) {

			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public ImageView getItem(int position) {
				if(position == 0) {
					return genderGirlIcon;
				} else if(position == 1) {
					return genderBoyIcon;
				} else {
					return null;
				}
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(position == 0) {
					return genderGirlIcon;
				} else if(position == 1) {
					return genderBoyIcon;
				} else {	
					// getCount returns 2, so the grid never asks for a position that reaches this
					// fallback.
					return super.getView(position, convertView, parent);
				}
				
			}
			
		});
		Shape genderGridShape = new RoundRectShape(radis, null, null);
		ShapeDrawable genderGridDrawable= new ShapeDrawable(genderGridShape);
		genderGridDrawable.getPaint().setColor(0xFFE8E8E8);
		genderGrid.setBackgroundDrawable(genderGridDrawable);
		genderGrid.setHorizontalSpacing(ViewUtils.rp(15));
		genderGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Both icons are cleared before the tapped one is selected, so only one gender
				// icon is highlighted at a time.
				genderGirlIcon.setSelected(false);
				genderBoyIcon.setSelected(false);
				view.setSelected(true);
				// The grid position is inverted into the stored code: tapping the girl icon
				// (position 0) gives gender 1, and the boy icon (position 1) gives gender 0.
				gender = position == 0? 1:0;
			}
			
		});
		// Keyboard or trackball selection uses the same position-to-code mapping as a tap and
		// marks the view selected.
		genderGrid.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				view.setSelected(true);
				gender = position == 0? 1:0;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				gender = -1;
			}
		});
		LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		gridParams.setMargins(ViewUtils.rp(4), ViewUtils.rp(4), ViewUtils.rp(4), ViewUtils.rp(4));
		genderLayout.addView(genderGrid, gridParams);
		genderLayout.setId(genderLayout.hashCode());
		RelativeLayout.LayoutParams genderLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		genderLayoutParams.setMargins(ViewUtils.rp(20), 0, ViewUtils.rp(20), 0);
		genderLayoutParams.addRule(RelativeLayout.BELOW, title.getId());
		genderLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		root.addView(genderLayout, genderLayoutParams);
		
		//IF GENDER SET
		if(Papaya.getSession().getGender() != -1) {
			if(Papaya.getSession().getGender() == 0) {
				
			}
			gender = Papaya.getSession().getGender();
			genderLayout.setVisibility(View.GONE);
		}
		
		//SkinSection
		
		final LinearLayout skinLayout = new LinearLayout(this);
		float[] radis2 = {5, 5, 5, 5, 5, 5, 5, 5};
		Shape skinShape = new RoundRectShape(radis2, null, null);
		ShapeDrawable skinLayoutDrawable = new ShapeDrawable(skinShape);
		skinLayoutDrawable.getPaint().setColor(0xFFB6B6B6);
		skinLayout.setBackgroundDrawable(skinLayoutDrawable);
		skinLayout.setOrientation(LinearLayout.VERTICAL);
		
		
		TextView skinTitle = new TextView(this);
		skinTitle.setId(skinTitle.hashCode());
		skinTitle.setTextColor(Color.WHITE);
		skinTitle.setText(RR.stringID("avatar_init_skin"));
		skinTitle.setTypeface(Typeface.SANS_SERIF);
		skinTitle.setTextSize(14);
		skinLayout.addView(skinTitle);
		
		skinGrid = new GridView(this);
		skinGrid.setDrawSelectorOnTop(false);
		skinGrid.setNumColumns(4);
		// The adapter reports four items and builds each swatch from the colors array, so getItem
		// and getView accept only positions 0 to 3.
		skinGrid.setAdapter(new ArrayAdapter<Integer>(this, -1, new ArrayList<Integer>()) {
			int[] colors = {0xFFAB7E6A, 0xFFC4A38C, 0xFFE0CEAE, 0xFFE5CFC0 };
			
			@Override
			public int getCount() {
				return 4;
			}

			@Override
			public Integer getItem(int position) {
				return colors[position];
			}
			
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				// Each call builds a new ImageView and ignores convertView, which is enough for a
				// fixed grid of four cells.
				ImageView skinIcon = new ImageView(getContext());
				float[] outerRadis = {5, 5, 5, 5, 5, 5, 5, 5};
				Shape outerShape = new RoundRectShape(outerRadis, null, null);
				ShapeDrawable whiteDrawable = new ShapeDrawable(outerShape);
				Paint p = whiteDrawable.getPaint();
				p.setColor(Color.WHITE);
				// LayerDrawable insets each later layer by the padding of the layers before it.
				// This 5 rp padding shrinks the colored layer inside the white one, leaving a
				// white rounded border around the swatch.
				whiteDrawable.setPadding(ViewUtils.rp(5), ViewUtils.rp(5), ViewUtils.rp(5), ViewUtils.rp(5));
				
				
				
				float[] innerRadis = {5, 5, 5, 5, 5, 5, 5, 5};
				Shape innerShape = new RoundRectShape(innerRadis, null, null);
				ShapeDrawable innerDrawable = new ShapeDrawable(innerShape);
				innerDrawable.setPadding(ViewUtils.rp(10), ViewUtils.rp(10), ViewUtils.rp(10), ViewUtils.rp(10));
				p = innerDrawable.getPaint();
				p.setColor(colors[position]);
				
				// The selected look is a white rounded frame with the skin color inset by 5 rp.
				LayerDrawable pressedIcon = new LayerDrawable(new Drawable[] {whiteDrawable, innerDrawable});
				
				StateListDrawable skinIconState = new StateListDrawable();
				skinIconState.addState(new int[] {android.R.attr.state_selected}, pressedIcon);
				
			 	outerRadis = new float[] {5, 5, 5, 5, 5, 5, 5, 5};
				outerShape = new RoundRectShape(outerRadis, null, null);
				whiteDrawable = new ShapeDrawable(outerShape);
				p = whiteDrawable.getPaint();
				// The normal look uses the same two-layer layout with a transparent outer layer.
				// The colored square keeps the same size and position, and only the border
				// disappears.
				p.setColor(Color.TRANSPARENT);
				whiteDrawable.setPadding(ViewUtils.rp(5), ViewUtils.rp(5), ViewUtils.rp(5), ViewUtils.rp(5));
				
				
				
				innerRadis = new float[] {5, 5, 5, 5, 5, 5, 5, 5};
				innerShape = new RoundRectShape(innerRadis, null, null);
				innerDrawable = new ShapeDrawable(innerShape);
				innerDrawable.setPadding(ViewUtils.rp(10), ViewUtils.rp(10), ViewUtils.rp(10), ViewUtils.rp(10));
				p = innerDrawable.getPaint();
				p.setColor(colors[position]);
				
				LayerDrawable normalIcon = new LayerDrawable(new Drawable[] {whiteDrawable, innerDrawable});
				
				skinIconState.addState(new int[] {android.R.attr.state_enabled}, normalIcon);
				skinIcon.setBackgroundDrawable(skinIconState);
				
				// Each swatch is a fixed 50 by 50 rp cell, whatever size the drawables report.
				skinIcon.setLayoutParams(new AbsListView.LayoutParams(ViewUtils.rp(50), ViewUtils.rp(50)));
				return skinIcon;
			}
		});
		skinGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The stored skin is the swatch index from 0 to 3, not the color value.
				skin = position;
				// Every visible child is cleared first, so only the tapped swatch shows its white
				// frame.
				for (int i = 0; i < parent.getChildCount(); i++) {
					parent.getChildAt(i).setSelected(false);
				}
				view.setSelected(true);
			}
			
		});
		skinGrid.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Unlike a tap, this path marks the new view selected without clearing the other
				// swatches.
				skin = position;
				view.setSelected(true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		skinGrid.setPadding(ViewUtils.rp(5), ViewUtils.rp(5), ViewUtils.rp(5), ViewUtils.rp(5));
		Shape skinGridShape = new RoundRectShape(radis2, null, null);
		ShapeDrawable skinGridDrawable = new ShapeDrawable(skinGridShape);
		skinGridDrawable.getPaint().setColor(0xFFE8E8E8);
		skinGrid.setBackgroundDrawable(skinGridDrawable);
		skinGrid.setHorizontalSpacing(ViewUtils.rp(5));
		LinearLayout.LayoutParams gridParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		gridParams2.setMargins(ViewUtils.rp(4), ViewUtils.rp(4), ViewUtils.rp(4), ViewUtils.rp(4));
		skinLayout.addView(skinGrid, gridParams2);
		skinLayout.setId(skinLayout.hashCode());
		RelativeLayout.LayoutParams skinLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		skinLayoutParams.setMargins(ViewUtils.rp(20), ViewUtils.rp(20), ViewUtils.rp(20), 0);
		// The skin panel is anchored below the gender panel, which may already be GONE if the
		// session supplied a gender.
		skinLayoutParams.addRule(RelativeLayout.BELOW, genderLayout.getId());
		skinLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		root.addView(skinLayout, skinLayoutParams);
		
		startButton  = new Button(this);
		startButton.setBackgroundResource(RR.drawableID("button_bgs"));
		startButton.setText(RR.stringID("avatar_init_start"));
		startButton.setTextColor(Color.WHITE);
		startButton.setTypeface(Typeface.DEFAULT_BOLD);
		RelativeLayout.LayoutParams startButtonParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		startButtonParams.setMargins(ViewUtils.rp(20), ViewUtils.rp(20), ViewUtils.rp(20), 0);
		startButtonParams.addRule(RelativeLayout.BELOW, skinLayout.getId());
		startButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		root.addView(startButton, startButtonParams);
		
		startButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps before both choices are made do nothing, with no message to the user.
				if(gender != -1 && skin != -1) {
					sendInitRequest();
				}
			}
		});
		setContentView(root);
	}
	
	/**
	 * Runs only after the start button has checked that gender and skin are both set.
	 */
	protected void sendInitRequest() {
		// The button stays disabled while the request is in flight so repeated taps cannot send
		// duplicates. Only requestFailed turns it back on.
		startButton.setEnabled(false);
		showProgress(getString(RR.stringID("avatar_init_progress")));
		// The choices go into the query string as decimals; for example, girl with the third
		// swatch gives avatar/json_initTNAvatar?gender=1&skin=2.
		UrlRequest request = new UrlRequest(WebUtils.createURL(LangUtils.format("avatar/json_initTNAvatar?gender=%d&skin=%d", gender, skin)), false);
		request.setDelegate(this);
		request.start(true);		
	}

	private void showProgress(CharSequence msg) {
		// A single dialog is created lazily and reused when a later attempt shows progress again.
		if(progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setMessage(msg);
		// The dialog cannot be cancelled, so the user cannot get around it while the request runs.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	private void dismissProgress() {
		// The null check covers a callback that arrives before any dialog was created.
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
	@Override
	public void requestFailed(UrlRequest failRequest, int errorCode) {
		dismissProgress();
		// The message is looked up by key through Papaya.getString, not through an RR resource id.
		ViewUtils.showToast(Papaya.getString("avatarinit_conneterror"), Toast.LENGTH_LONG);
		// Re-enabling is posted through ViewUtils.post rather than done directly. The gender and
		// skin fields keep their values, so the user can tap start again to retry.
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				startButton.setEnabled(true);
			}
		});
	}

	@Override
	public void requestFinished(UrlRequest request) {
		// The response body is not read; reaching this callback alone counts as success.
		dismissProgress();
		
		Intent data = new Intent();
		// The caller gets the chosen gender code under the "gender" extra. The skin index is not
		// returned here.
		data.putExtra("gender", gender);
		// Saving the gender in the session means a later launch of this screen skips the gender
		// panel.
		Papaya.getSession().setGender(gender);
		Papaya.getSession().setAvatarType(2);
		
		setResult(Activity.RESULT_OK, data);
		finish();
	}
}
