/*
 * Represents one avatar shop item parsed from a positional JSON array, which createItem reads and
 * toJSONValue writes back in the same 24 slots. Display getters derive price text, colors and
 * backgrounds from the item kind, selection and purchase state. loadLargeImages queues one web
 * request per image layer and counts them in _requestCount. Each callback decrements the count,
 * and the callback that brings it to zero either wears the item and redraws through the shared
 * activity or reports a failed draw. getDrawString and largeImagesReady check the web cache so
 * drawing can use local files.
 */
package com.jalvedex.avatar.model;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.Papaya;
import com.jalvedex.avatar.AvatarActivity;
import com.jalvedex.base.RR;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class AvatarItem implements UrlRequest.RequestDelegate{
	
	protected int id, categoryid, gender;
	protected String name, smallPic;
	protected int papayas, pips;
	/**
	 * Set only by createItem; take-off items leave it null, so the methods that iterate it apply
	 * to parsed items only.
	 */
	public ArrayList<AvatarImageSrc> imageSources;
  public Drawable img;
  protected int[] conflictItems;
  protected boolean ispurchased,isgift;
  protected int order;
  protected AvatarCategory category;
  protected JSONArray savedJson;
  protected float discount;
  protected int is_discount;
  protected int is_lock;
  protected int grade;
  protected int is_sold_out;
  protected int left_date;
  protected String extra;
  
  protected int senderId;
  protected String senderName;
  protected String headerUrl;
  protected int can_try;

  public int getCategoryID(){
      return categoryid;
  }

  public int getSenderId() {
    return senderId;
  }

  public String getSenderName() {
    return senderName;
  }
  
  public String getHeaderUrl() {
    return headerUrl;
  }
  
	/**
	 * Once set, either from createItem with saveJson or by the first toJSONValue call, it is never
	 * rebuilt, so later field changes such as purchaseItem are not reflected in it.
	 */
	private JSONArray originalJson = null;
  
	public static final int NORMAL = 0;
	/**
	 * CANPIP items show the pip price view; TAKEOFF items stand for removing what is worn and show
	 * a take-off label instead of a price.
	 */
	public static final int CANPIP = 1;
	public static final int TAKEOFF = 2;
	public static final String ASSET_ITEM_NAME = "images/avatar/items/ppy_avatar_item_icon_";
  public static final String ASSET_ITEM_EXT_NAME = ".jpg";

	/**
	 * Static, so every item shares the activity from the most recent setParent call.
	 */
	protected static AvatarActivity _parent;
	protected boolean _selected;
	protected int _itemKind = NORMAL;
	protected boolean ispips;
  /**
   * Number of large-image requests still waiting for a callback.
   */
  protected int _requestCount = 0;
	
	private void drawInWebView(){
		if(_parent != null)
			_parent.drawAvatar();
	}

  public AvatarCategory getCategory() {
    return category;
  }

  public int getID(){
		return id;
	}
	
	public void setSelected(){
		_selected = !_selected;
	}
	
	public boolean isSelected(){
		return _selected;
	}
	
	public int  getItemKind(){
		return _itemKind;
	}
 public int[] getConflictItems()
 {
   return conflictItems;
 }
	
	public void setItemKind(int kind){
		_itemKind = kind;
	}

  public String getPrice()
  {
    if (_itemKind == TAKEOFF) {
      return Papaya.getString("avatar_takeoff");
    }
    return Integer.toString(papayas);
  }

  public String getPipPrice()
  {
    // TAKEOFF items fall through and show the pip count.
    if (_itemKind == NORMAL) {
      return "None";
    }
    return Integer.toString(pips);
  }
	
	public boolean isItemBought(){
		return ispurchased;
	}

  public boolean isGift() {
    return isgift;
  }

  public String getSmallPic(){
        return smallPic;
    }
	
	public int getPipViewVisibility(){
		if(_itemKind == CANPIP)
			return View.VISIBLE;
		else
			return View.GONE;
	}
	
	/**
	 * Opaque ARGB colors: one for a selected item, black otherwise.
	 */
	public int getPriceColor(){
		if(_selected)
			return 0xffe37400;
		else
			return 0xff000000;
	}

	public int getBgDrawableID(){
		// Selection takes precedence over the bought background.
		if(_selected)
			return RR.drawableID("avatar_content_bg_selected");
		else if(ispurchased)
			return RR.drawableID("avatar_content_bg_bought");
		else
			return RR.drawableID("avatar_content_bg_none");
	}

	public int[] getTakeOffParams(){
		// Fixed five-slot layout: indexes 0–2 and 4 are drawables, with 2 and 4 the same one, and
		// index 3 is a View visibility value.
		int[] rtn = new int[5];
		rtn[0] = RR.drawableID("avatar_content_bg_takeoff");
		rtn[1] = RR.drawableID("avatar_takeoff");
		rtn[2] = RR.drawableID("avatar_content_bg_takeoff_fr");
		rtn[3] = View.GONE;
		rtn[4] = RR.drawableID("avatar_content_bg_takeoff_fr");
		return rtn;
	}

	public float getDiscount() {
  	return discount;
  }

  public int isDiscount() {
  	return is_discount;
  }

  public boolean isLocked() {
    // Any positive lock value counts as locked.
    return is_lock > 0;
  }

  public int getGrade() {
    return grade;
  }

  public boolean isSoldOut() {
    return is_sold_out == 0;
  }

  public int getLeft_date() {
    return left_date;
  }

  public int getOrder() {
		return order;
	}

	public void purchaseItem(){
		ispurchased = true;
	}
	
	public void removeSelectedState(){
		if(_parent != null)
			_parent.removeSelected();
	}
	
	public void setParent(AvatarActivity activity){
		_parent = activity;
	}

  public boolean canTry() {
    return can_try > 0;
  }
	
  /**
   * The counter is raised for each request before the batch is dispatched. With no image sources
   * nothing is queued and no callback runs, so the item is never worn through this path.
   */
  public void loadLargeImages(UrlRequest.RequestDelegate delegate) {
		UrlRequest req;
		List<UrlRequest> fetchList = new ArrayList<UrlRequest>();
    for (AvatarImageSrc imgSrc : imageSources) {
      String token = imgSrc.largePic;
      req = new UrlRequest();
      LogUtils.d("kkkkkkkkkkkkk        loadLargeImages     url : %s", WebUtils.createURL(token).toString());
      req.setUrl(WebUtils.createURL(token));
      req.setCacheable(true);
      if (delegate != null) {
        req.setDelegate(delegate);
      }
      //increase the connect timeout & read timeout
      req.connectTimeout = 10000;
      req.readTimeout = 30000;
      fetchList.add(req);
      LogUtils.d("AvatarItem id:%d      loadLargeImages _requestCount:%d", id, _requestCount);
      _requestCount++;
    }
    Papaya.webDispatcher.appendRequests(fetchList);
	}
  
  public void loadLargeImages() {
    loadLargeImages(this);
  } 

	@Override
  public void requestFailed(UrlRequest failRequest, int statusCode) {
	  LogUtils.d("AvatarItem requestFailed:%d", _requestCount);
		_requestCount--;
    if (_requestCount <= 0) {
      if (_parent != null) {
        _parent.drawAvatarFailed();
      }
    }
  }

	@Override
  public void requestFinished(UrlRequest finishedRequest) {
	  LogUtils.d("AvatarItem requestFinished:%d", _requestCount);
		_requestCount--;
		if(_requestCount <=0){
      LogUtils.i("afterLoading()");
      // Runs only once every queued layer has answered, so the avatar is redrawn once per load
      // rather than once per image.
      Avatar.getInstance().wearItem(this);
      LogUtils.i("after wear()");
      drawInWebView();
		}
	}

	/**
	 * Reads slots 0–23 in order; a missing or wrongly typed slot throws JSONException. The
	 * category is looked up when the item is created, so the manager's table must already be
	 * built.
	 */
	public static AvatarItem createItem(JSONArray json, boolean saveJson) throws JSONException{
		
		AvatarItem item = new AvatarItem();
		
		item.savedJson = json;
		item.id = json.getInt(0);
		item.categoryid = json.getInt(1);
		item.gender = json.getInt(2);
		item.name = json.getString(3);
		item.smallPic = json.getString(4);
		item.papayas = json.getInt(5);
		// Only the value 1 counts as true here, as for slots 8 and 9.
		item.ispips = (json.getInt(6)==1);
		item.pips = json.getInt(7);
		item.ispurchased = json.getInt(8) == 1;
		item.isgift = json.getInt(9) == 1;
		JSONArray imagearray = json.getJSONArray(10);
		item.imageSources = new ArrayList<AvatarImageSrc>(imagearray.length());
		for(int i = 0; i < imagearray.length(); i++){
			JSONArray tmp = imagearray.getJSONArray(i);
			AvatarImageSrc img = new AvatarImageSrc(tmp.getString(0), tmp.getInt(1));
			item.imageSources.add(img);
		}
		
		JSONArray conflictarray = json.getJSONArray(11);
		item.conflictItems = new int [conflictarray.length()];
		for(int i = 0; i < conflictarray.length(); i++){
			item.conflictItems[i] = conflictarray.getInt(i);
		}
		item.order = json.getInt(12);
		item.is_lock = json.getInt(13);
		item.is_discount = json.getInt(14);
		item.discount = (float)json.getDouble(15);
		item.grade = json.getInt(16);
		item.is_sold_out = json.getInt(17);
		item.left_date = json.getInt(18);
    item.can_try = json.getInt(19);
    item.senderId = json.getInt(20);
    item.senderName = json.getString(21);
    item.headerUrl = json.getString(22);
    item.extra = json.getString(23);
		item.category = AvatarCategoryManager.getInstance().getCategory(item.categoryid);
    // The kind is decided only by the pips flag: NORMAL unless slot 6 is 1.
    item._itemKind  = NORMAL; //default reset
		if(item.ispips)
			item._itemKind = CANPIP;
		// savedJson always keeps the input, while originalJson keeps it only when asked, in which
		// case toJSONValue returns this same array.
		if(saveJson)
			item.originalJson = json;
		
		return item;
	}
	
	public static AvatarItem createItem(JSONArray json) throws JSONException{
		return createItem(json, false);
	}
	
	/**
	 * Has no id or image sources; marked purchased so its background uses the bought style unless
	 * it is selected.
	 */
	public static AvatarItem creatTakeOffItem(){
		AvatarItem item = new AvatarItem();
		item.setItemKind(TAKEOFF);
		item.ispurchased = true;
		return item;
	}
	
	/**
	 * Produces [id, [[uri-or-token, z], ...], extra]. A local cache or bundle URI is used when one
	 * exists, else the raw token. On a JSONException, the array built so far is returned.
	 */
	public JSONArray getDrawString(){
		JSONArray ret = new JSONArray();
		try {
			ret.put(0, id);
			JSONArray array1 = new JSONArray();
				for(int j = 0; j < imageSources.size(); j++){
					JSONArray imgsrc = new JSONArray();
					String file = imageSources.get(j).largePic;
					String localFile = CacheManagerBase.getWebCache().cacheOrBundleContentUri(WebUtils.createURL(file).toString(),file);
					if(localFile != null)
						imgsrc.put(0, localFile);
					else
						imgsrc.put(0, imageSources.get(j).largePic);
					imgsrc.put(1, imageSources.get(j).zcoordinate);
					array1.put(j,imgsrc);
				}
			ret.put(1, array1);
			ret.put(2, extra);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Writes the same slot positions that createItem reads, so its output can be parsed back into
	 * an equal item.
	 */
	public JSONArray toJSONValue()
	{
	  if (originalJson == null)
	  {
	    originalJson = new JSONArray();
	    try {
	      originalJson.put(0, id);
	      originalJson.put(1, categoryid);
	      originalJson.put(2, gender);
	      originalJson.put(3, name);
	      originalJson.put(4, smallPic);
	      originalJson.put(5, papayas);
	      originalJson.put(6, (ispips?1:0));
	      originalJson.put(7, pips);
	      originalJson.put(8, (ispurchased?1:0));
	      originalJson.put(9, (isgift ? 1 : 0));
	      JSONArray imgArray = new JSONArray();
	      for (AvatarImageSrc src : imageSources)
	      {
	        JSONArray tmp = new JSONArray();
	        tmp.put(0, src.largePic);
	        tmp.put(1, src.zcoordinate);
	        imgArray.put(tmp);
	      }
	      originalJson.put(10, imgArray);
	      JSONArray conflictarray = new JSONArray();
	      for (int conflictItem : conflictItems)
	        conflictarray.put(conflictItem);
	      originalJson.put(11, conflictarray);
	      originalJson.put(12, order);
	      originalJson.put(13, is_lock);
	      originalJson.put(14, is_discount);
	      originalJson.put(15, discount);
	      originalJson.put(16, grade);
	      originalJson.put(17, is_sold_out);
	      originalJson.put(18, left_date);
        originalJson.put(19, can_try);
	      originalJson.put(20, senderId);
	      originalJson.put(21, senderName);
	      originalJson.put(22, headerUrl);
	      originalJson.put(23, extra);
	    } catch (JSONException e) {
	      e.printStackTrace();
	    }
	  }
	  return originalJson;
	}


  /**
   * True when every layer is found in the cache or bundle, including when there are no layers;
   * stops at the first miss.
   */
  public boolean largeImagesReady(){
    boolean ret = true;
    for(int j = 0; j < imageSources.size(); j++){
      String file = imageSources.get(j).largePic;
      CacheFileDescriptor localFile = CacheManagerBase.getWebCache().cacheOrBundleFD(WebUtils.createURL(file).toString(),file);
      if(localFile == null){
        ret = false;
        break;
      }
    }
    return ret;
  }
}
