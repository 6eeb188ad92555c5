/*
 * Shows a slide-in side panel that lists, as a one-column grid of avatar images, the friends
 * returned by a wish-list request for one avatar item; tapping a friend passes the item and that
 * friend's JSON object to avatarActivity.sendGift. sendFriendListRequest fetches the list, and
 * UserListDelegate parses it, starts downloads for avatars missing from the web cache, then
 * refills userList in a posted Runnable and calls show() when the list is not empty. Each finished
 * avatar download comes back to this widget's own requestFinished, which refreshes the grid so
 * getView can pick up the newly cached image. show slides the panel in from the left and pops a
 * label bubble into the parent, while hide slides it out or drops it at once.
 */
package com.jalvedex.avatar.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.Papaya;
import com.jalvedex.avatar.AvatarActivity;
import com.jalvedex.avatar.model.AvatarItem;
import com.jalvedex.base.RR;
import com.jalvedex.chat.UserCard;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;
import com.jalvedex.web.UrlRequest.RequestDelegate;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PPYFriendsWishListWidget extends RelativeLayout implements RequestDelegate {
	/**
	 * Null until sendFriendListRequest stores it; the item click listener passes it to sendGift.
	 */
	private AvatarItem item=null;
	/**
	 * Column width and close-button size in pixels, set once in initViews to an eighth of the
	 * screen width.
	 */
	private int itemSize = -1;


	GridView grid;

    RelativeLayout toastLayout;

  /**
   * Backing list for the grid's adapter; the adapter's getCount and getView read this list
   * directly, so it must only change on the UI thread.
   */
  private List<JSONObject> userList;
 
	 private AnimationSet toastAnim;

    private Animation enterAnim, exitAnim;
    
    /**
     * Latest friend-list request; it is cancelled when a newer one starts.
     */
    UrlRequest recentRequest;
    
    private UserListDelegate userListDelegate;

    AvatarActivity avatarActivity;
	public PPYFriendsWishListWidget(AvatarActivity avatarActivity_,Context context) {
		super(context);
		avatarActivity=avatarActivity_;
		initViews();
	}

	public PPYFriendsWishListWidget(AvatarActivity avatarActivity_,Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		avatarActivity=avatarActivity_;
		initViews();
	}

	public PPYFriendsWishListWidget(AvatarActivity avatarActivity_,Context context, AttributeSet attrs) {
		this(avatarActivity_,context, attrs, 0);
	}
	
	
	private void initViews() {
		
		// The widget needs an id because showToast aligns the label bubble to it with ALIGN_LEFT.
		setId(hashCode());
		userListDelegate = new UserListDelegate();
		
	    setBackgroundResource(RR.drawableID("avatar_gift_leftfriendlist_bg"));
	    // The panel stays invisible until the enter animation ends, and hide and the close button
	    // act only while it is VISIBLE.
	    setVisibility(View.INVISIBLE);
	    
	    initAnims();
	    
		DisplayMetrics dm=new DisplayMetrics();
		WindowManager wm=(WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		if (wm==null)
		{
			itemSize=ViewUtils.rp(50);
		}else
		{
		  wm.getDefaultDisplay().getMetrics(dm);
		  // Example: a 720-pixel-wide display gives 90-pixel cells.
		  itemSize=dm.widthPixels/8;
		}
		
	       grid = new GridView(getContext());
		
	        grid.setNumColumns(1);
	        grid.setVerticalSpacing(ViewUtils.rp(2));
	        
	        userList =new ArrayList<JSONObject>();
            if (item!=null)
            {
            	sendFriendListRequest(item);
            }
	      	// The resource id -1 is never inflated, because getView below builds its own
	      	// ImageView.
	      	ArrayAdapter<JSONObject> adapter= new ArrayAdapter<JSONObject>(getContext(), -1,userList) {
				@Override
				public int getCount() {

					return userList.size();
				}
 
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					ImageView iv;
					if (convertView == null) {
						iv = new ImageView(getContext());
					} else {
						iv = (ImageView) convertView;
					}
					
					try {
						String url = userList.get(position).getString("avatar");
						// Only looks in the web cache; missing avatars show the default image
						// until the delegate's download finishes and requestFinished redraws the
						// grid.
						CacheFileDescriptor fd = CacheManagerBase.getWebCache().cachedFD(
								WebUtils.createURL(url).toString());
						if (fd != null) {
							
							Drawable d=ViewUtils.drawableFromFD(fd);
							if (d!=null)
							{
								iv.setImageDrawable(d);
							}else
							{
								iv.setImageResource(RR.drawableID("avatar_default"));
							}
						} else {
							iv.setImageResource(RR.drawableID("avatar_default"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Each cell is 5 rp smaller than the column, which leaves a gap around the
					// image; with itemSize 90 and rp(5) equal to 5, cells are 85 by 85.
					GridView.LayoutParams lp = new GridView.LayoutParams(
							itemSize - ViewUtils.rp(5), itemSize - ViewUtils.rp(5));
					iv.setLayoutParams(lp);
					iv.setScaleType(ScaleType.FIT_CENTER);
					return iv;
				}
			};
			
			grid.setAdapter(adapter);
	        grid.setColumnWidth(itemSize);
	        grid.setGravity(Gravity.LEFT);
	        grid.setBackgroundColor(Color.TRANSPARENT);
	        grid.setId(grid.hashCode());
	        grid.setHorizontalScrollBarEnabled(false);
	        grid.setVerticalScrollBarEnabled(false);
		 	grid.setFadingEdgeLength(0);

			grid.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					
					JSONObject obj=userList.get(position);
					if (obj!=null)
					{
						avatarActivity.sendGift(item, obj, "");
					}
				}
			});
			
	        // The grid is exactly one column wide, so itemSize fixes the panel width.
	        LayoutParams lp=new LayoutParams( itemSize,LayoutParams.WRAP_CONTENT);
	        lp.topMargin=ViewUtils.rp(5);
	        lp.addRule(CENTER_HORIZONTAL);
	        addView(grid,lp);
	        
	        // Divider placed under the grid; it gets an id so the close button can be laid out
	        // below it.
	        LinearLayout line=new LinearLayout(getContext());
	        line.setBackgroundResource(RR.drawableID("avatar_gift_leftfriendlist_line"));
	        line.setId(line.hashCode());
	        LayoutParams lp1=new LayoutParams( itemSize, ViewUtils.rp(2));
	        
	        lp1.addRule(BELOW,grid.getId());
	        lp1.topMargin=ViewUtils.rp(2);
	        addView(line,lp1);
	        
	        //close button
	        ImageView iv=new ImageView(getContext());
	        iv.setImageResource(RR.drawableID("avatar_gift_leftfriendlist_closebtn"));
	        iv.setScaleType(ScaleType.FIT_CENTER);
	        LayoutParams lp2=new LayoutParams( itemSize,itemSize);
	        lp2.addRule(CENTER_HORIZONTAL);
	        lp2.addRule(BELOW,line.getId());
	        lp2.topMargin=ViewUtils.rp(3);
	        lp2.bottomMargin=-1;
	        addView(iv,lp2);
	        
	        iv.setClickable(true);
	        iv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Taps during the enter animation are ignored, since visibility only becomes
					// VISIBLE when that animation ends.
					if (PPYFriendsWishListWidget.this.getVisibility()==View.VISIBLE)
					hide(false);
				}
			});
			
	        
	        this.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
	            LayoutParams.WRAP_CONTENT));
	        
	
	}
	
    public void sendFriendListRequest(AvatarItem item_)
    {
    	this.item=item_;
    	// Cancelling the older request, together with the identity check in UserListDelegate,
    	// keeps a slow earlier reply from overwriting the newer list.
    	if(recentRequest != null) {
	        recentRequest.cancel();
	      }
	      recentRequest = new UrlRequest();
	      
	      recentRequest.setUrl(WebUtils.createURL("avatar/json_tnwish_friends?aid="+item_.getID()));
	      recentRequest.setCacheable(false);
	      recentRequest.setDelegate(userListDelegate);
	      // The delegate accepts only a reply from the request stored here.
	      userListDelegate.request = recentRequest;
	      recentRequest.start(true);	
    }
    
    @Override
    public void requestFailed(UrlRequest failRequest, int statusCode) {
      
    }
 
    @Override
    public void requestFinished(UrlRequest finishedRequest) {
     
    	// Avatar downloads finish off the UI thread, so the refresh is posted; the redraw makes
    	// getView find the newly cached file.
    	post(new Runnable() {
			
			@Override
			public void run() {
				
				 ((ArrayAdapter<JSONObject>)grid.getAdapter()).notifyDataSetChanged();
			}
		});
	      
    	
    	
    }
	
	
	
	
	
	private void initAnims() {
	    // Moves from one full own width to the left back to the resting place.
	    enterAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
	        -1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
	        Animation.RELATIVE_TO_SELF, 0);
	    enterAnim.setDuration(400);
	    enterAnim.setRepeatCount(0);
	    enterAnim.setFillAfter(false);
	    enterAnim.setAnimationListener(new AnimationListener() {
	      
	      @Override
	      public void onAnimationStart(Animation animation) {
	    	  
	        // The label bubble appears as the slide begins, not after it.
	        showToast();
	      }
	      
	      @Override
	      public void onAnimationRepeat(Animation animation) {
	      }
	      
	      @Override
	      public void onAnimationEnd(Animation animation) {
	        setVisibility(View.VISIBLE);
	      }
	    });
	    
	    // Slides one full width to the left; fillAfter keeps the panel off-screen until
	    // onAnimationEnd sets it GONE.
	    exitAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
	        Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0,
	        Animation.RELATIVE_TO_SELF, 0);
	    exitAnim.setDuration(500);
	    exitAnim.setRepeatCount(0);
	    exitAnim.setFillAfter(true);
	    exitAnim.setAnimationListener(new AnimationListener() {
	      
	      @Override
	      public void onAnimationStart(Animation animation) {
	     
	      }
	      
	      @Override
	      public void onAnimationRepeat(Animation animation) {
	      }
	      
	      @Override
	      public void onAnimationEnd(Animation animation) {
	        setVisibility(View.GONE);
	      }
	    });
	    
	    // The bubble grows from its bottom-left corner for 300 ms, stays, then fades from 3300 ms
	    // to 3600 ms and is set GONE.
	    toastAnim = new AnimationSet(true);
	    Animation anim1 = new ScaleAnimation(0, 1, 0, 1,
	        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f);
	    anim1.setDuration(300);
	    anim1.setFillAfter(false);
	    anim1.setStartOffset(0);
	    toastAnim.addAnimation(anim1);
	    
	    Animation anim2 = new AlphaAnimation(1.0f, 0.0f);
	    anim2.setDuration(300);
	    anim2.setFillAfter(false);
	    anim2.setStartOffset(3300);
	    anim2.setAnimationListener(new AnimationListener() {
	      
	      @Override
	      public void onAnimationStart(Animation animation) {
	      }
	      
	      @Override
	      public void onAnimationRepeat(Animation animation) {
	      }
	      
	      @Override
	      public void onAnimationEnd(Animation animation) {
	        toastLayout.setVisibility(View.GONE);
	      }
	    });
	    toastAnim.addAnimation(anim2);
	  }

	 public void show() {
		    // Posted so the animation starts on the UI thread after any pending layout.
		    post(new Runnable() {
				
				@Override
				public void run() {
				     startAnimation(enterAnim);	
				}
			});
	     
	  }
	 
	 
	 /**
	  * With directly true the panel vanishes at once and a running bubble animation is stopped;
	  * otherwise the exit slide plays.
	  */
	 public void hide(boolean directly) {
		    if (getVisibility() == View.VISIBLE) {
		      if (directly) {
		        setVisibility(View.GONE);
		        if (toastLayout != null && toastLayout.getAnimation() != null) {
		        	post(new Runnable() {
						
						@Override
						public void run() {
							toastLayout.clearAnimation();
					        toastLayout.setVisibility(View.GONE);
						}
					});
		         
		        }
		      } else {
		    	  
		    	  post(new Runnable() {
						
						@Override
						public void run() {
							startAnimation(exitAnim);
						}
					});
		        
		      }
		    }
		  }
	 
	 
	 public void showToast()
	 {
		 // Built lazily on the first enter animation; it is attached only when the parent is a
		 // RelativeLayout, so otherwise it exists but is never drawn.
		 if (toastLayout == null) {
		      toastLayout = new RelativeLayout(getContext());
		      toastLayout.setVisibility(View.INVISIBLE);
		      toastLayout.setBackgroundResource(RR
		          .drawableID("avatar_gift_leftfloat"));
		      
		      TextView tv = new TextView(getContext());
		      tv.setText(RR.stringID("avatar_wishlist_friends"));
		      tv.setTextColor(Color.BLACK);
		      tv.setBackgroundColor(Color.TRANSPARENT);
		      tv.setGravity(Gravity.CENTER_VERTICAL);
		      tv.setPadding(15, 0, 0, 5);
		      RelativeLayout.LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT,
		          LayoutParams.WRAP_CONTENT);
		      lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
		      toastLayout.addView(tv, lp2);
		      
		      LayoutParams params = new LayoutParams(
		          LayoutParams.WRAP_CONTENT,
		          LayoutParams.WRAP_CONTENT);
		      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		      // Aligns to this widget's id, which initViews set.
		      params.addRule(RelativeLayout.ALIGN_LEFT, this.getId());
		      ViewParent parent = getParent();
		      if (parent instanceof RelativeLayout) {
		      
		        // Puts the bubble's bottom at this widget's top edge; example: parent 800 high,
		        // widget top 300, margin 500, so the bubble's bottom sits at y 300.
		        params.bottomMargin = ((RelativeLayout) parent).getHeight()
		            - this.getTop();
		        ((RelativeLayout) parent).addView(toastLayout, params);
		      }
		 }
		 
			 	// Replays the bubble animation on each show, including the first, after the view
			 	// is attached.
			 	post(new Runnable() {
					
					@Override
					public void run() {
							 if (toastLayout!=null)
							 toastLayout.startAnimation(toastAnim);
					}
				});
	 }
	 
	 /**
	  * Handles the friend-list reply and turns it into the grid's contents.
	  */
	 class UserListDelegate implements RequestDelegate {

		    private UrlRequest request;
		    
		    @Override
		    public void requestFailed(UrlRequest failRequest, int statusCode) {
		      failRequest.cancel();
		    }
		    
		    @Override
		    public void requestFinished(UrlRequest finishedRequest) {
		      // Replies from superseded or foreign requests are dropped.
		      if (this.request == finishedRequest) {
		        // The whole body is URL-decoded before JSON parsing.
		        String result = URLDecoder.decode(new String(finishedRequest.getData()));
		        LogUtils.d("result:%s", result);
		        // The new list starts empty. A failed parse or an error code leaves it
		        // empty, so show() is not called.
		        final List<JSONObject> newList = new ArrayList<JSONObject>();
		        try {
		          JSONArray array = new JSONArray(result);
		          
		          // The reply is an array: element 0 above zero means success and element 2 holds
		          // user objects with "avatar" and "id"; otherwise element 1 is read and
		          // discarded.
		          int errorCode=array.getInt(0);
		          if (errorCode>0)
		          {
		          JSONArray items = array.getJSONArray(2);
		          
		          
		          for (int i = 0; i < items.length(); i++) {
		            JSONObject obj = items.getJSONObject(i);
		            String url = obj.getString("avatar");
		            CacheFileDescriptor fd = CacheManagerBase.getWebCache().cachedFD(
		                WebUtils.createURL(url).toString());
		            // Uncached avatars are downloaded into the cache with this widget as delegate,
		            // so each completion triggers a grid refresh.
		            if (fd==null)
		            {
		            	UrlRequest request = new UrlRequest();
		    	        request.setUrl(WebUtils.createURL(url));
		    	        request.setCacheable(true);
		    	        request.setDelegate(PPYFriendsWishListWidget.this);
		    	        request.start(false);
		            }
		            
		            
		            // When the user is in the session's friends list, the friend's name is stored
		            // on the object under "name".
		            UserCard card=Papaya.getSession().getFriends().findByUserID(obj.getInt("id"));
		            if (card!=null)
		            {
		            obj.put("name", card.getName());
		            } 
		            newList.add(obj);
		          }
		          }else
		          {
		        	  array.getString(1);
		          }
		          
		        } catch (Exception e) {
		          e.printStackTrace();
		        }
		       
		        // The list swap and adapter notification run on the UI thread, where the grid
		        // reads userList.
		        post(new Runnable() {
		          @Override
		          public void run() {
		            userList.clear();
		            userList.addAll(newList);
		            ((ArrayAdapter<JSONObject>)grid.getAdapter()).notifyDataSetChanged();
		            // An empty result clears the grid but does not hide an already visible panel.
		            if(userList.size()>0)
		            {
		             show();
		            }
		          }
		        });
		 
		      }
		      
		    }
		    
		  }
}
