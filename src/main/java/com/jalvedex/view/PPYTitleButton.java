/*
 * Title-bar button made of an icon and a label, filled either directly by setImageText or from a
 * JSON description by updateView. updateView stores a web view and an action string, and a click
 * on either inner view then passes that action to the web view's callJS. The icon named in the
 * JSON is fetched asynchronously and applied in requestFinished. Touching either inner view swaps
 * the whole button's background between a pressed and a normal drawable. When both icon and text
 * are shown, bothImageText pulls the label left with a negative margin.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.UrlRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class PPYTitleButton extends LinearLayout implements UrlRequest.RequestDelegate, View.OnClickListener, View.OnTouchListener
{
  private ImageView imageView;
  private TextView textView;
 
  private PPYWebView web;
  private String action;
  
  public PPYTitleButton(Context context)
  {
    super(context);
    setupViews(context);
  }

  public PPYTitleButton(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);
    setupViews(context);
  }

  public PPYTitleButton(Context context, AttributeSet attributeSet, int defStyle)
  {
    super(context, attributeSet);
    setupViews(context);
  }

  public void setGone(boolean gone){
	  if(gone){
		  setVisibility(View.GONE);
	  } else {
		  setVisibility(View.VISIBLE);
	  }
  }
  
  public boolean isInnerView(View v){
	  // True only for the label or icon that setupViews looked up, so callers can tell these inner
	  // views apart from other views.
	  return ( v==textView || v==imageView ) ? true : false;
  }
  
  /**
   * Empty text hides the label and a null drawable hides the icon. On each view that is shown, the
   * given listener replaces the one setupViews installed, so clicks there no longer reach onClick
   * and callJS.
   */
  public void setImageText(String text,Drawable drawable,View.OnClickListener listener){
	  if(!LangUtils.isEmpty(text)){
		  textView.setText(text);
		  textView.setVisibility(View.VISIBLE);
		  textView.setOnTouchListener(this);
		  textView.setOnClickListener(listener);
	  } else {
		  textView.setVisibility(View.GONE);
	  }
	  
	  if(drawable!=null){
		  imageView.setVisibility(View.VISIBLE);
		  imageView.setImageDrawable(drawable);
		  imageView.setOnTouchListener(this);
		  imageView.setOnClickListener(listener);
	  } else {
		  imageView.setVisibility(View.GONE);
	  }
	  
	  this.setVisibility(View.VISIBLE);
	  
	  if(drawable!=null && !LangUtils.isEmpty(text) ){
		  bothImageText();
	  }
	  
  }
  
  public void updateView(JSONObject data,PPYWebView web) {
	  this.web = web;
	  if( data!=null  ){
		  try {
			// getString throws when "action" is missing, which skips the rest of the try block.
			// The views then keep their previous state, but the button still becomes visible
			// below.
			action = data.getString("action");
	    	String buttonText = WebUtils.getJsonString(data, "text", "");
	    	String icon       = WebUtils.getJsonString(data,"icon","");
	    	if(!LangUtils.isEmpty(buttonText)){
				  textView.setText(buttonText);
				  textView.setVisibility(View.VISIBLE);
				  textView.setOnTouchListener(this);
			  } else {
				  textView.setVisibility(View.GONE);
			  }
			  
			  if(!LangUtils.isEmpty(icon)){
				  imageView.setVisibility(View.VISIBLE);
				  imageView.setOnTouchListener(this);
				  // The icon loads asynchronously. Until requestFinished sets the bitmap, the
				  // image view keeps whatever it showed before.
				  UrlRequest request = new UrlRequest(WebUtils.createURL(icon),true);
			      request.setDelegate(this);
			      request.start(true);
			  } else {
				  imageView.setVisibility(View.GONE);
			  }
			  if(!LangUtils.isEmpty(icon) && !LangUtils.isEmpty(buttonText)){
				  bothImageText();
			  }
				
	    	} catch (JSONException e) {
				LogUtils.w("json error ");
			}
	    	setVisibility(View.VISIBLE);
		}   
  
  }

  private void setupViews(Context context)
  {
    inflate(context, RR.layoutID("title_button_layout"), this);
    this.imageView = (ImageView)ViewUtils.find(this, "image");
    this.textView = (TextView)ViewUtils.find(this, "text");
    // The default click handling routes to onClick, which forwards the JSON action to the web
    // view.
    imageView.setOnClickListener(this);
	textView.setOnClickListener(this);
  }

  public void requestFailed(UrlRequest failRequest, int statusCode) {
	LogUtils.w("title button request failed! status code = %d",statusCode);
  }

  public void requestFinished(UrlRequest finishedRequest) {
	  if( LogUtils.D ){
	    LogUtils.w("load icon finished");
	  }
	  // The bitmap is read here and handed to ViewUtils.runInHandlerThread, so the image view is
	  // updated from that runnable rather than directly in this callback.
	  final Bitmap b = finishedRequest.getBitmap();
	  ViewUtils.runInHandlerThread(new Runnable(){

		@Override
		public void run() {
			imageView.setImageBitmap(b);
		}
	});
  }
   
  public void onClick(View v) {
	  // Does nothing until updateView has supplied both a web view and a non-empty action.
	  if(web!=null && !LangUtils.isEmpty(action)){
		  web.callJS(action);
	  }
  }
  
  private void setBackground(String id){
		setBackgroundResource(RR.drawableID(id));
  }

  public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			setBackground("friends_title_pressed");
		} else if(event.getAction()==MotionEvent.ACTION_UP){
			setBackground("friends_title_tile_bg");
		}
		// Returning false leaves the event unconsumed, so the inner view's click listener still
		// runs after the background change.
		return false;
  }
  
  private void bothImageText(){
	  LayoutParams params = (LinearLayout.LayoutParams)textView.getLayoutParams();
	  // A negative left margin of ViewUtils.rp(12) pulls the label toward the icon. The parent
	  // then re-lays it out through updateViewLayout.
	  params.leftMargin = -ViewUtils.rp(12);
	  LinearLayout linear = (LinearLayout)textView.getParent();
	  linear.updateViewLayout(textView, params);
  }
  
  
}
