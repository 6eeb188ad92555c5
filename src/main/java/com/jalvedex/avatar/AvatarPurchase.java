/*
 * Shows the dialogs for buying one avatar item, buying every pending item, or sending an item as a
 * gift, and sends the matching purchase requests to the server. Each show method first stores
 * _mode and the item or item list in fields, then builds its view from the helper builders and
 * wires buttons that start a UrlRequest with one of the delegate objects made in the constructor.
 * Those delegates parse the JSON reply, update the cached papaya and pip balances, and mark items
 * bought. They then either toast and refresh the activity's adapter, or open a shortfall prompt
 * that can reopen the right dialog based on _mode. Price text comes from localized templates whose
 * placeholders ([P], [PIP], [PAPAYA], [PAPAYA+PIP], [OR], [U]) are replaced with icon-prefixed
 * spannables. The context must be an AvatarActivity, because progress display, adapter refresh and
 * finishing all cast it to that type.
 */
package com.jalvedex.avatar;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.avatar.model.Avatar;
import com.jalvedex.avatar.model.AvatarCategoryManager;
import com.jalvedex.avatar.model.AvatarItem;
import com.jalvedex.avatar.ui.widget.CloseButtonCustomDialogBuilder;
import com.jalvedex.base.RR;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.LazyImageView;
import com.jalvedex.web.UrlRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds the state of one dialog at a time. Showing a new dialog overwrites _mode,
 * purchaseItem and purchaseItemList, and a delegate whose request is still pending reads those
 * fields when its reply arrives.
 */
public class AvatarPurchase {
	
	/**
	 * Values of _mode. They pick the price layout in getPriceSpannableBuilder, and they pick which
	 * dialog showPurchasePapayasDialog reopens after a pips shortfall.
	 */
	final static int ONEITEM = 17; 
	final static int ALLITEM = 18; 
	final static int SENDGIFT = 19; 
	
	/**
	 * Kinds passed to getPriceSpannable to choose icon and colour. PIP_KIND and BOTH_KIND are also
	 * sent as the gift request's purchaseway, formatted with %s so their numbers 1 and 2 go into
	 * the URL.
	 */
	final static int PAPAYA_KIND = 0; 
	final static int PIP_KIND    = 1;   
	final static int BOTH_KIND   = 2; 
	
	/**
	 * Values for showPurchaseAllDialog's kind. They choose the detail text in generateView, and
	 * SHOW_ALL_KIND_BACK also makes the close button finish the activity.
	 */
	final static int SHOW_ALL_KIND_PHOTO   = 0;
	final static int SHOW_ALL_KIND_BACK    = 1;
	final static int SHOW_ALL_KIND_BUYALL  = 2;
	
	/**
	 * Endpoint paths, turned into full URLs by WebUtils.createURL. The purchase, purchase-all and
	 * gift requests built here call setRequireSid(true); the account request does not.
	 */
	final static String AVATAR_PURCHASE_API              = "avatar/json_tnpurchase";
	final static String AVATAR_PURCHASE_PIPS_API         = "avatar/json_tnpurchase_pips";
	final static String AVATAR_RENEW_API                 = "avatar/json_tnrenew_papayas";
	final static String AVATAR_RENEW_PIPS_API            = "avatar/json_tnrenew_pips";
	final static String AVATAR_PURCHASE_ALL_PIPS_API     = "avatar/json_tnpurchase_all";
	final static String AVATAR_PURCHASE_ALL_PAPAYAS_API  = "avatar/json_tnpurchase_all_papayas";
	final static String AVATAR_GETACCOUNT_API            = "avatar/json_getaccount";
	final static String AVATAR_SENDAPI                   = "avatar/json_tngift_send";
	
	/**
	 * Values of the res field in purchase replies. Any value other than the ones handled by a
	 * delegate gets the error toast with the server's message.
	 */
	final static int PURCHASE_RESULT_ERROR               = 0;  
	final static int PURCHASE_RESULT_SUCCESS             = 1;
	final static int PURCHASE_RESULT_PAPAYAS_NOT_ENOUGH  = -1;
	final static int PURCHASE_RESULT_PIPS_NOT_ENOUGH     = -2;
	
	/**
	 * Gift replies report a shortfall as -1 in both currencies; the pip gift handler turns it into
	 * the pips prompt.
	 */
	final static int GIFT_RESULT_NOT_ENOUGH              = -1;
	
	/**
	 * Current dialog mode (ONEITEM, ALLITEM or SENDGIFT). It is set by each show method before any
	 * view is built, because getPriceSpannableBuilder reads it while building the text.
	 */
	private int _mode;
	private Context _ctx;
	/**
	 * Cached balances shown in the tag row. They start at 0 until GetAccountDelegate or a
	 * successful purchase reply fills them in.
	 */
	private int _userPapayas = 0;
	private int _userPips = 0;
	private GetAccountDelegate getAccountDelegate;
	private PurchaseItemDelegate purchaseItemDelegate;
	private PurchaseItemWithPipDelegate purchaseItemWithPipDelegate;
	private PurchaseAllItemsDelegate purchaseAllItemsDelegate;
	private SendGiftWithPapayaDelegate sendGiftWithPapayaDelegate;
	private SendGiftWithPipDelegate sendGiftWithPipDelegate;
	/**
	 * Item of the single purchase or gift dialog. Delegates read it when the reply comes back, so
	 * opening another dialog before then changes which item gets marked bought.
	 */
	AvatarItem purchaseItem;
	/**
	 * Reloaded from Avatar on every showPurchaseAllDialog call. PurchaseAllItemsDelegate marks
	 * each entry bought on success.
	 */
	List<AvatarItem> purchaseItemList;
	/**
	 * Adapter of the grid in the purchase-all panel, replaced each time getPanelView runs.
	 */
	private AvatarListAdapter _choosenItemAdapter;
	/**
	 * Bounds in pixels given to each currency icon drawable in getPriceSpannable.
	 */
	private final static int DRAWABLE_WIDTH = 18;
	private final static int DRAWABLE_HEIGHT = 18;
	
	/**
	 * Gift recipient and dressed list, kept so a pips shortfall prompt can reopen
	 * showSendGiftDialog with the same values.
	 */
	private String dressed;
	private JSONObject userObj;

	
	/**
	 * Creates each delegate once. Every request reuses the same delegate object, so the delegates
	 * keep no per-request state and read the outer fields instead.
	 */
	public AvatarPurchase(Context ctx) {
		_ctx = ctx;
		getAccountDelegate = new GetAccountDelegate();
		purchaseItemDelegate = new PurchaseItemDelegate();
		purchaseItemWithPipDelegate = new PurchaseItemWithPipDelegate();
		purchaseAllItemsDelegate = new PurchaseAllItemsDelegate();
		sendGiftWithPapayaDelegate = new SendGiftWithPapayaDelegate();
		sendGiftWithPipDelegate = new SendGiftWithPipDelegate();
	}

	/**
	 * Toasts the server message, then refreshes the activity's selection state and list adapter.
	 */
	private void purchaseSucceed(String msg) {
		ViewUtils.showToast(msg, 5);
		notifyAdapter();
	}
	
	private void purchaseFailed(String msg) {
		ViewUtils.showToast(msg, 0);
	}
	/**
	 * Asks the user to top up after a shortfall. For papayas, Yes opens the get-papayas link; for
	 * pips, Yes reopens the dialog for the current _mode. Any other result is logged and no dialog
	 * appears. Example: a one-item pip purchase reporting a pips shortfall reopens
	 * showPurchaseDialog(purchaseItem).
	 */
	private void showPurchasePapayasDialog(final int result) {
		final int msgID;
		if (result == PURCHASE_RESULT_PAPAYAS_NOT_ENOUGH) msgID = RR.stringID("avatar_papayas_not_enough");
		else if (result == PURCHASE_RESULT_PIPS_NOT_ENOUGH) msgID = RR.stringID("avatar_pips_not_enough");
		else {
			LogUtils.e("showPurchasePapayasDialog error parameter result:%d", result);
			return;
		}
		// msgID and result are final so the Runnable and the click listeners can capture them. The
		// dialog is built inside the Runnable handed to ViewUtils.runInHandlerThread, because
		// request delegates call this method.
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				CustomDialog.Builder builder = new CustomDialog.Builder(_ctx);
				builder.setTitle(RR.stringID("dlg_title_default"));
				builder.setMessage(msgID);
				builder.setNegativeButton(RR.stringID("base_cancel"), new DialogInterface.OnClickListener() {  
				      @Override  
				      public void onClick(DialogInterface dialog, int which) {  
				    	  dialog.dismiss();
				      }  
				    })
				.setPositiveButton(RR.stringID("base_yes"), new DialogInterface.OnClickListener() {  
				      @Override  
				      public void onClick(DialogInterface dialog, int which) {
				       dialog.dismiss();
				       if (result == PURCHASE_RESULT_PAPAYAS_NOT_ENOUGH) {
				    	  // The papaya shortfall only links out; it does not reopen any avatar
				    	  // dialog.
				    	  PPYActivityManager.openPRIALink(_ctx, "static_getpapayas");
				       } else if (result == PURCHASE_RESULT_PIPS_NOT_ENOUGH) {
				    	   // _mode is read when Yes is clicked, not when the prompt was made.
				    	   // ALLITEM falls into the last branch, which reopens the all-items
				    	   // dialog as BUYALL whatever kind it was first shown with.
				    	   if (_mode == ONEITEM) {
				    		   showPurchaseDialog(purchaseItem);  
				    	   } else if(_mode == SENDGIFT) {
				    		   // Reuses the userObj and dressed values stored by the last
				    		   // showSendGiftDialog call.
				    		   showSendGiftDialog(purchaseItem, userObj, dressed);
				    	   } else {
				    		   showPurchaseAllDialog(SHOW_ALL_KIND_BUYALL); 
				    	   }
				       }
				      }  
				    });
				builder.show();
			}
		});
	}
	
	/**
	 * Casts the context to AvatarActivity; any other context type throws ClassCastException here.
	 */
	private void showProgressDialog() {
		AvatarActivity ctx = (AvatarActivity)_ctx;
		ctx.showProgress();
	}
	
	private void hideProgressDialog() {
		AvatarActivity ctx = (AvatarActivity)_ctx;
		ctx.hideProgress();
	}
	
	/**
	 * The refresh is posted through ViewUtils.runInHandlerThread. Selection state is refreshed
	 * before the adapter is told its data changed, so rows that redraw see the new state.
	 */
	private void notifyAdapter() {
		final AvatarActivity activity = (AvatarActivity)_ctx;
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				activity.refreshSelectedStatus();
			    activity.getAdapter().notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Builds the balance row: a label, then the papaya and pip balances as icon spannables. The
	 * values are _userPapayas and _userPips as they stand when the dialog is built; a later
	 * balance update does not redraw it.
	 */
	private LinearLayout getTagView(Context ctx) {
		LinearLayout.LayoutParams p;
		LinearLayout tagView = new LinearLayout(ctx);  
		p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);  
        p.gravity = Gravity.CENTER_VERTICAL;
        TextView tagTitle = new TextView(ctx);
        tagTitle.setText(RR.stringID("avatar_purchase_tag"));  
        tagTitle.setTextColor(Color.BLACK);  
        tagTitle.setLayoutParams(p);
        
        TextView tagPapayaTxt = new TextView(ctx);
        tagPapayaTxt.setText(getPriceSpannable(PAPAYA_KIND, String.valueOf(_userPapayas)));
        p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER_VERTICAL;
        // The pip amount gets a wider left margin (20) than the papaya amount (5), which keeps the
        // two balances apart.
        p.setMargins(5, 0, 0, 0);
        tagPapayaTxt.setLayoutParams(p);
        
        TextView tagPipTxt = new TextView(ctx);
        tagPipTxt.setText(getPriceSpannable(PIP_KIND, String.valueOf(_userPips)));
        p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER_VERTICAL;
        p.setMargins(20, 0, 0, 0);
        tagPipTxt.setLayoutParams(p);
        
        // Height is overridden to a fixed 40 while width stays FILL_PARENT.
        LinearLayout.LayoutParams tagViewP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        tagViewP.height = 40;
        tagView.setBackgroundDrawable(Papaya.getDrawable(RR.drawableID("avatar_content_bg_none_flow")));
        tagView.setOrientation(LinearLayout.HORIZONTAL);
        tagView.setPadding(0, 0, 5, 0);
        tagView.addView(tagTitle);
        tagView.addView(tagPapayaTxt);
        tagView.addView(tagPipTxt);
        tagView.setLayoutParams(tagViewP);
        
        return tagView;
	}
	
	/**
	 * Builds the single-item row: a square thumbnail of purchaseItem's small picture beside detail
	 * text whose [P] placeholder is filled by getPriceSpannableBuilder. purchaseItem and _mode
	 * must already be set.
	 */
	private LinearLayout getDetailView(Context ctx) {
		LinearLayout.LayoutParams p;
		LinearLayout detailView = new LinearLayout(ctx);
		p = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.FILL_PARENT);
        p.gravity = Gravity.CENTER_VERTICAL;
        p.setMargins(30, 0, 0, 0);
        TextView detailTxt = new TextView(ctx);
        // Multi-line so the price phrase, which may include a struck original price, can wrap.
        detailTxt.setSingleLine(false);
        String str =  Papaya.getString(RR.stringID("avatar_purchase_detail"));
        detailTxt.setText(getPriceSpannableBuilder(str, _mode));  
        detailTxt.setTextColor(Color.BLACK);  
        detailTxt.setLayoutParams(p);
        
        RelativeLayout.LayoutParams p2;
        p2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        p2.addRule(RelativeLayout.CENTER_IN_PARENT);
        p2.setMargins(5, 5, 5, 5);
        LazyImageView img = new LazyImageView(ctx);
		img.setImageUrl(purchaseItem.getSmallPic());
		img.setLayoutParams(p2);
        
		LinearLayout.LayoutParams imgViewP;
		imgViewP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		RelativeLayout imgView = new RelativeLayout(ctx);
		imgViewP.width = ViewUtils.rp(62);
		imgViewP.height = ViewUtils.rp(62);
		imgView.setBackgroundDrawable(Papaya.getDrawable(RR.drawableID("avatar_content_bg_none_flow")));
		imgView.setLayoutParams(imgViewP);
		imgView.addView(img);
		
		LinearLayout.LayoutParams detailViewP;
		detailViewP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		detailViewP.setMargins(0, ViewUtils.rp(8), 0, 0);
		detailView.setOrientation(LinearLayout.HORIZONTAL);
		detailView.setLayoutParams(detailViewP);
		detailView.addView(imgView);
		detailView.addView(detailTxt);
		
        return detailView;
	}
	
	/**
	 * Builds a four-column grid of the given items with a transparent selector. When showPrice is
	 * true, a total line built by getPriceSpannableBuilder in the current _mode is added under the
	 * grid. The grid's adapter is kept in _choosenItemAdapter.
	 */
	private LinearLayout getPanelView(final Context ctx, List<AvatarItem> itemlist, boolean showPrice) {
        LinearLayout panelView = new LinearLayout(ctx);  
        LinearLayout.LayoutParams p;
        
        p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT); 
        p.setMargins(ViewUtils.rp(5), ViewUtils.rp(5), ViewUtils.rp(5), ViewUtils.rp(5));
        p.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        GridView itemsView = new GridView(ctx);
        
        _choosenItemAdapter = new AvatarListAdapter(ctx, itemlist);
        _choosenItemAdapter.setMode(1);
        itemsView.setAdapter(_choosenItemAdapter);
        itemsView.setNumColumns(4);
        itemsView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        itemsView.setSmoothScrollbarEnabled(true);
        itemsView.setVerticalScrollBarEnabled(false);
        itemsView.setHorizontalScrollBarEnabled(false);
        itemsView.setLayoutParams(p);
        
		LinearLayout.LayoutParams priceViewP;
		priceViewP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		priceViewP.setMargins(10, 10, 0, 0);
		TextView priceView = new TextView(ctx); 
    	String str =  Papaya.getString(RR.stringID("avatar_purchase_all_price"));
        priceView.setText(getPriceSpannableBuilder(str, _mode));  
        priceView.setTextColor(Color.BLACK);  
        priceView.setLayoutParams(priceViewP);
        
        panelView.setBackgroundDrawable(Papaya.getDrawable(RR.drawableID("avatar_content_bg_none_flow")));
        panelView.setOrientation(LinearLayout.VERTICAL);
        panelView.addView(itemsView);
        // The price view is built either way; it is only attached when showPrice is true.
        if (showPrice) panelView.addView(priceView);
        return panelView;
	}
	
	/**
	 * Builds the text '* N', or '* A + # B' for BOTH_KIND, where each '*' and '#' is covered by an
	 * icon ImageSpan and each amount is coloured. number[0] is the single or papaya amount and
	 * number[1] the pip amount, so BOTH_KIND needs two values. Example: BOTH_KIND with 120 and 30
	 * gives '* 120 + # 30', with the papaya icon at 0, papaya colour on ' 120 ' (1 to 6), the pip
	 * icon at 8 and pip colour from 8 to the end.
	 */
	private SpannableString getPriceSpannable(int kind , String ...number) {
		SpannableString SStext;
		String saStr;
		Drawable d;
		ImageSpan is;
		int start;
		int end;
		if (kind == BOTH_KIND) {
			saStr = "* [B] + # [B1]";
			// The placeholders are replaced before any span is set, so every span offset is
			// measured on the final text.
			saStr = saStr.replace("[B]",number[0]).replace("[B1]", number[1]);
			SStext = new SpannableString(saStr);  
	        d = Papaya.getDrawable(RR.drawableID("price_icon"));  
	        ForegroundColorSpan cSpanPapaya = new ForegroundColorSpan(0xFFE37400);
	        d.setBounds(0, 0, DRAWABLE_WIDTH, DRAWABLE_HEIGHT);  
	        is = new ImageSpan(d, "",ImageSpan.ALIGN_BASELINE);
	        start = 0;
	        end = 1;
	        SStext.setSpan(is, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
	        // The papaya colour stops at the '+', which is left uncoloured.
	        SStext.setSpan(cSpanPapaya, start+1, saStr.indexOf("+"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        
	        
	        d = Papaya.getDrawable(RR.drawableID("avatar_pip"));  
	        ForegroundColorSpan cSpanPip = new ForegroundColorSpan(0xFF4E0D01);
	        d.setBounds(0, 0, DRAWABLE_WIDTH, DRAWABLE_HEIGHT);  
	        is = new ImageSpan(d, "",ImageSpan.ALIGN_BASELINE);
	        // The '#' is found by search rather than at a fixed offset, because the length of the
	        // papaya amount varies.
	        start = saStr.indexOf("#");
	        end = saStr.indexOf("#") + "#".length();
	        SStext.setSpan(is, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
	        SStext.setSpan(cSpanPip, start, saStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			saStr = "* [B]";
			saStr = saStr.replace("[B]",number[0]);
			SStext = new SpannableString(saStr);  
			
			ForegroundColorSpan cSpan;
	        if (kind == PIP_KIND) {
		        d = Papaya.getDrawable(RR.drawableID("avatar_pip"));
		        cSpan = new ForegroundColorSpan(0xFF4E0D01);
	        } else {
	        	d = Papaya.getDrawable(RR.drawableID("price_icon")); 
	        	cSpan = new ForegroundColorSpan(0xFFE37400);
	        }
	        d.setBounds(0, 0, DRAWABLE_WIDTH, DRAWABLE_HEIGHT);  
	        is = new ImageSpan(d, "",ImageSpan.ALIGN_BASELINE);
	        start = 0;
	        end = 1;
	        SStext.setSpan(is, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
	        // In the single-currency form, the colour span runs from 0, across the icon character,
	        // to the end of the text.
	        SStext.setSpan(cSpan, 0, saStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        
		}
		return SStext;
	}
	
	/**
	 * Returns str with its [P] replaced by a price phrase from a localized template. ONEITEM uses
	 * avatar_price with [PIP], [PAPAYA] and [OR]; ALLITEM uses avatar_price_all with [PAPAYA+PIP],
	 * [PAPAYA] and [OR]. Any other mode leaves priceName null, so str comes back unchanged. Each
	 * replace shifts later offsets, so pricetext is re-read from priceName after every edit before
	 * the next indexOf.
	 */
	private SpannableStringBuilder getPriceSpannableBuilder(String str, int mode) {

		SpannableStringBuilder name = new SpannableStringBuilder(str);
		SpannableStringBuilder priceName = null;

		String pricetext;
		if (mode == ONEITEM) {
			pricetext = Papaya.getString("avatar_price");
		    priceName = new SpannableStringBuilder(pricetext);
		    String priceStr = purchaseItem.getPrice();
		    String pipPriceStr = purchaseItem.getPipPrice();
		    // papayaPriceStr is fixed at -1, so the papaya check below always takes its else
		    // branch and fills [PAPAYA] from getPrice().
		    String papayaPriceStr = "-1";
		    

		    // A pip price of 'None' or '0' removes both [OR] and [PIP], so only the papaya price
		    // shows and the later [OR] check finds nothing.
		    if (pipPriceStr.equals("None") || pipPriceStr.equals("0")) {
		    	
		    	int start = pricetext.indexOf("[OR]");
		    	priceName = priceName.replace(start, start+"[OR]".length(), "");
		    	pricetext = priceName.toString();
		    	
		    	start = pricetext.indexOf("[PIP]");
		    	priceName = priceName.replace(start, start+"[PIP]".length(), "");
		    	pricetext = priceName.toString();
		    	
		    } else {
		    	
		    	// On discount, the original price text, with its number struck through, is
		    	// inserted right after [PIP]. Once [PIP] is replaced, it therefore sits after the
		    	// discounted price.
		    	if (purchaseItem.isDiscount()==1){//show Original Pip Price
		    		String Opip = LangUtils.format(_ctx.getString(RR.stringID("avatar_origial_price")), purchaseItem.getPipPrice());
		    		SpannableString strikeStr = new SpannableString(Opip);
		    		// Only the first match of the price digits inside the formatted text gets the
		    		// strikethrough.
		    		int priceStart = Opip.indexOf(purchaseItem.getPipPrice());
		    		strikeStr.setSpan(new StrikethroughSpan(), priceStart, priceStart+ purchaseItem.getPipPrice().length(),
				    		Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		    		int start = pricetext.indexOf("[PIP]") + "[PIP]".length();
		    		priceName.insert(start, strikeStr);
				    pricetext = priceName.toString();
		    	}
		    	
		        int start = pricetext.indexOf("[PIP]");
		        int end = start + "[PIP]".length();
		        
				if (purchaseItem.isDiscount() == 1) {
					// The discounted price is truncated: 30 pips at a 0.85 discount gives
					// (int)25.5 = 25.
					pipPriceStr =  "" + (int)(Integer.valueOf(pipPriceStr) * purchaseItem.getDiscount());
				}
		        priceName = priceName.replace(start, end, getPriceSpannable(PIP_KIND, pipPriceStr));
		        pricetext = priceName.toString();
		    }

		    if (papayaPriceStr.equals("None") || papayaPriceStr.equals("0")) {
		    	int start = pricetext.indexOf("[OR]");
		    	priceName = priceName.replace(start, start+"[OR]".length(), "");
		    	pricetext = priceName.toString();
		    	
		    	start = pricetext.indexOf("[PAPAYA]");
		    	priceName = priceName.replace(start, start+"[PAPAYA]".length(), "");
		    	
		    } else {
		    	// [OR] becomes the localized 'or' only if the pip step kept it, so the word
		    	// appears only when both prices are shown.
		    	if (pricetext.contains("[OR]")) {
			    	int start = pricetext.indexOf("[OR]");
			    	priceName = priceName.replace(start, start+"[OR]".length(), Papaya.getString("avatar_or"));
			    	pricetext = priceName.toString();
		    	}
		    	
		        if (purchaseItem.isDiscount()==1){//show Original Papaya Price
		    		String Opapaya = LangUtils.format(_ctx.getString(RR.stringID("avatar_origial_price")), purchaseItem.getPrice());
		    		SpannableString strikeStr = new SpannableString(Opapaya);
		    		int priceStart = Opapaya.indexOf(purchaseItem.getPrice());
		    		strikeStr.setSpan(new StrikethroughSpan(), priceStart, priceStart+ purchaseItem.getPrice().length(),
				    		Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		    		// Same insertion as for pips: the struck original papaya price lands after the
		    		// discounted one.
		    		int start = pricetext.indexOf("[PAPAYA]") + "[PAPAYA]".length();
		    		priceName.insert(start, strikeStr);
				    pricetext = priceName.toString();
		    	}
		        int start = pricetext.indexOf("[PAPAYA]");
		        int end = start + "[PAPAYA]".length();
		        
		        
				if (purchaseItem.isDiscount() == 1) {
					priceStr = "" + (int)(Integer.valueOf(priceStr) * purchaseItem.getDiscount());
				}
		        priceName = priceName.replace(start, end, getPriceSpannable(PAPAYA_KIND, priceStr));
		        pricetext = priceName.toString();
		    }
			
		} else if (mode == ALLITEM){
			
			// Totals are summed over purchaseItemList with each item's discount applied. Every
			// item adds its papaya price to price. Items with a pip price add it to pipPrice, and
			// items whose pip price is 'None' add their papaya price to papayaPrice.
			pricetext = Papaya.getString("avatar_price_all");
		    priceName = new SpannableStringBuilder(pricetext);
		    
		    int price = 0;
		    int pipPrice = 0;
		    int papayaPrice = 0;
		    String pstr;
		    for (AvatarItem item:purchaseItemList) {
		    	float p = Integer.parseInt(item.getPrice()) * (item.isDiscount() == 1? item.getDiscount() : 1.0f) ;
		    	// Each running total is truncated after every addition, so fractions are lost item
		    	// by item. Two items of 10 papayas at 0.55: (int)5.5 = 5, then (int)(5.5 + 5) =
		    	// 10.
		    	price = (int)(p + price);
		    	pstr = item.getPipPrice();
		    	if (!pstr.equals("None")) {
		    		float pip = Integer.parseInt(pstr) * (item.isDiscount() == 1? item.getDiscount() : 1.0f) ;
		    		pipPrice = (int)(pip + pipPrice);
		    	} else {
		    		float pstrs = Integer.parseInt(item.getPrice()) * (item.isDiscount() == 1? item.getDiscount() : 1.0f) ;
		    		papayaPrice = (int)(pstrs + papayaPrice);
		    	}
		    }
		    String priceStr = Integer.toString(price);
		    String pipPriceStr = Integer.toString(pipPrice);
		    String papayaPriceStr = Integer.toString(papayaPrice);
		    
		    
		    // A zero pip total removes [OR] and the combined slot, leaving only the all-papaya
		    // total. Otherwise the slot shows the papaya total of non-pip items plus the pip total
		    // of pip items.
		    if (pipPriceStr.equals("None") || pipPriceStr.equals("0")) {
		    	
		    	int start = pricetext.indexOf("[OR]");
		    	priceName = priceName.replace(start, start+"[OR]".length(), "");
		    	pricetext = priceName.toString();
		    	
		    	start = pricetext.indexOf("[PAPAYA+PIP]");
		    	priceName = priceName.replace(start, start+"[PAPAYA+PIP]".length(), "");
		    	pricetext = priceName.toString();
		    	
		    } else {
		    	
		    	
		        // Example: items of 100 papayas (no pips) and 50 papayas/20 pips give '* 100 + #
		        // 20' here and 150 in [PAPAYA].
		        int start = pricetext.indexOf("[PAPAYA+PIP]");
		        int end = start + "[PAPAYA+PIP]".length();
		        priceName = priceName.replace(start, end, getPriceSpannable(BOTH_KIND, papayaPriceStr, pipPriceStr));
		        pricetext = priceName.toString();
		    }

		    if (priceStr.equals("None")) {
		    	
		    	if (pricetext.contains("[OR]")) {
		    	   int start = pricetext.indexOf("[OR]");
		    	   priceName = priceName.replace(start, start+"[OR]".length(), "");
		    	   pricetext = priceName.toString();
		    	}
		    	
		    	int start = pricetext.indexOf("[PAPAYA]");
		    	priceName = priceName.replace(start, start+"[PAPAYA]".length(), "");
		    	
		    } else {
		    	// If [OR] survived, because the mixed option is shown, it becomes the localized
		    	// 'or' before the all-papaya total fills [PAPAYA].
		    	if (pricetext.contains("[OR]")) {
			    	int start = pricetext.indexOf("[OR]");
			    	priceName = priceName.replace(start, start+"[OR]".length(), Papaya.getString("avatar_or"));
			    	pricetext = priceName.toString();
		    	}
		    	
		        int start = pricetext.indexOf("[PAPAYA]");
		        int end = start + "[PAPAYA]".length();
		        priceName = priceName.replace(start, end, getPriceSpannable(PAPAYA_KIND, priceStr));
		    }
		    
		}
		if (priceName != null) {
			// [P] is found in str, which is still unedited, so its offsets line up with name.
			int start = str.indexOf("[P]");
			int end   = start + "[P]".length();
			name = name.replace(start, end, priceName);
		}
		return name;
		
	}
	/**
	 * Builds the same price phrase as the ONEITEM branch, but the papaya slot uses the item's own
	 * price and is dropped when that is 'None' or '0'. [U] in str then becomes the recipient name
	 * and [P] the price phrase. Returns null for an empty name.
	 */
	private CharSequence getSendGiftDetailTextSpannableString(String str, String name) {
		
		
		if (LangUtils.isEmpty(name)) {
			return null;
		}
		SpannableStringBuilder ssb = new SpannableStringBuilder(str);
		String pricetext;
		pricetext = Papaya.getString("avatar_price");
	    SpannableStringBuilder priceName = new SpannableStringBuilder(pricetext);
	    String priceStr = purchaseItem.getPrice();
	    String pipPriceStr = purchaseItem.getPipPrice();
	    
	    // No pip price removes both [OR] and [PIP]; the papaya step below then finds no [OR] to
	    // turn into 'or'.
	    if (pipPriceStr.equals("None") || pipPriceStr.equals("0")) {
	    	
	    	int start = pricetext.indexOf("[OR]");
	    	priceName = priceName.replace(start, start+"[OR]".length(), "");
	    	pricetext = priceName.toString();
	    	
	    	start = pricetext.indexOf("[PIP]");
	    	priceName = priceName.replace(start, start+"[PIP]".length(), "");
	    	pricetext = priceName.toString();
	    	
	    } else {
	    	
	    	if (purchaseItem.isDiscount()==1){//show Original Pip Price
	    		String Opip = LangUtils.format(Papaya.getString("avatar_origial_price"), purchaseItem.getPipPrice());
	    		SpannableString strikeStr = new SpannableString(Opip);
	    		int priceStart = Opip.indexOf(purchaseItem.getPipPrice());
	    		strikeStr.setSpan(new StrikethroughSpan(), priceStart, priceStart+ purchaseItem.getPipPrice().length(),
			    		Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
	    		int start = pricetext.indexOf("[PIP]") + "[PIP]".length();
	    		priceName.insert(start, strikeStr);
			    pricetext = priceName.toString();
	    	}
   	
	        int start = pricetext.indexOf("[PIP]");
	        int end = start + "[PIP]".length();
	        
	        
			if (purchaseItem.isDiscount() == 1) {
				pipPriceStr =  "" + (int)(Integer.valueOf(purchaseItem.getPipPrice()) * purchaseItem.getDiscount());
			}
	        priceName = priceName.replace(start, end, getPriceSpannable(PIP_KIND, pipPriceStr));
	        pricetext = priceName.toString();
	    }

	    // With neither price available, both slots and [OR] are removed and the phrase is only the
	    // template's fixed text.
	    if (priceStr.equals("None") || priceStr.equals("0")) {
	    	if (pricetext.contains("[OR]")) {
		    	int start = pricetext.indexOf("[OR]");
		    	priceName = priceName.replace(start, start+"[OR]".length(), "");
		    	pricetext = priceName.toString();
	    	}
	    	
	    	int start = pricetext.indexOf("[PAPAYA]");
	    	priceName = priceName.replace(start, start+"[PAPAYA]".length(), "");
	    	
	    } else {
	    	if (pricetext.contains("[OR]")) {
		    	int start = pricetext.indexOf("[OR]");
		    	priceName = priceName.replace(start, start+"[OR]".length(), Papaya.getString("avatar_or"));
		    	pricetext = priceName.toString();
	    	}
	    	
	        if (purchaseItem.isDiscount()==1){//show Original Papaya Price
	    		String Opapaya = LangUtils.format(_ctx.getString(RR.stringID("avatar_origial_price")), purchaseItem.getPrice());
	    		SpannableString strikeStr = new SpannableString(Opapaya);
	    		int priceStart = Opapaya.indexOf(purchaseItem.getPrice());
	    		strikeStr.setSpan(new StrikethroughSpan(), priceStart, priceStart+ purchaseItem.getPrice().length(),
			    		Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
	    		int start = pricetext.indexOf("[PAPAYA]") + "[PAPAYA]".length();
	    		priceName.insert(start, strikeStr);
			    pricetext = priceName.toString();
	    	}
	        int start = pricetext.indexOf("[PAPAYA]");
	        int end = start + "[PAPAYA]".length();
	        
	        
			if (purchaseItem.isDiscount() == 1) {
				priceStr = "" + (int)(Integer.valueOf(priceStr) * purchaseItem.getDiscount());
			}
	        priceName = priceName.replace(start, end, getPriceSpannable(PAPAYA_KIND, priceStr));
	        pricetext = priceName.toString();
	    }
		
		if (name != null) {
	        // [U] is replaced using offsets from str, which match because ssb is still unedited at
	        // this point.
	        int start = str.indexOf("[U]");
	        int end = start + "[U]".length();
	        ssb.replace(start, end, name);
		}
		
	    if (str.contains("[P]")) {
	        // [P] is searched in the edited ssb, because the name's length has shifted everything
	        // after [U].
	        int start = ssb.toString().indexOf("[P]");
	        int end = start + "[P]".length();
	        ssb.replace(start, end, priceName);
	    }
	    return ssb;
	    
	}
	
	/**
	 * Shows the gift dialog for sending item to the user described by obj. obj and dress are
	 * stored before the checks. A null item, context or obj, or an obj with no avatar value,
	 * returns without showing anything.
	 */
	public void showSendGiftDialog(AvatarItem item, JSONObject obj, String dress) {    
		this.userObj = obj;
		this.dressed = dress;
		if (item == null || _ctx == null || userObj == null || userObj.optString("avatar", null) == null) {
			return;
		}
		
		// _mode and purchaseItem are set before the text is built, and before any shortfall prompt
		// reads them.
		_mode = SENDGIFT;
		purchaseItem = item;
		
		CloseButtonCustomDialogBuilder builder = new CloseButtonCustomDialogBuilder(_ctx);
		builder.setTitle(RR.stringID("dlg_title_default"));
		
		LinearLayout rootView = new LinearLayout(_ctx);
		LinearLayout tagView = getTagView(_ctx);
		
		LinearLayout detailView = new LinearLayout(_ctx);
		LinearLayout.LayoutParams p;
		p = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.FILL_PARENT);
        p.gravity = Gravity.CENTER_VERTICAL;
        p.setMargins(30, 0, 0, 0);
        TextView detailTxt = new TextView(_ctx);
        String str =  Papaya.getString(RR.stringID("avatar_send_detail"));
        String name = userObj.optString("name");
        // A recipient without a name is shown by id in brackets, for example [1234].
        if (LangUtils.isEmpty(name)) {
        	name = LangUtils.format("[%s]", userObj.optInt("id"));
        }
        
        // The price and name text is built inline here; this method does not call getDetailView.
        detailTxt.setText(getSendGiftDetailTextSpannableString(str, name));  
        detailTxt.setTextColor(Color.BLACK);  
        detailTxt.setLayoutParams(p);
        
        RelativeLayout.LayoutParams p2;
        p2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        p2.addRule(RelativeLayout.CENTER_IN_PARENT);
        p2.setMargins(5, 5, 5, 5);
        LazyImageView img = new LazyImageView(_ctx);
		img.setImageUrl(purchaseItem.getSmallPic());
		img.setLayoutParams(p2);
        
		LinearLayout.LayoutParams imgViewP;
		imgViewP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		RelativeLayout imgView = new RelativeLayout(_ctx);
		imgViewP.width = ViewUtils.rp(62);
		imgViewP.height = ViewUtils.rp(62);
		imgView.setBackgroundDrawable(Papaya.getDrawable(RR.drawableID("avatar_content_bg_none_flow")));
		imgView.setLayoutParams(imgViewP);
		imgView.addView(img);
		
		LinearLayout.LayoutParams detailViewP;
		detailViewP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		detailViewP.setMargins(0, ViewUtils.rp(8), 0, 0);
		detailView.setOrientation(LinearLayout.HORIZONTAL);
		detailView.setLayoutParams(detailViewP);
		detailView.addView(imgView);
		detailView.addView(detailTxt);
		
		LinearLayout.LayoutParams rootViewP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		// The content width is fixed, unlike the purchase dialog, whose root stays FILL_PARENT.
		rootViewP.width = ViewUtils.rp(270);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.addView(tagView);
        rootView.addView(detailView);
        rootView.setLayoutParams(rootViewP);
		
	    builder.setView(rootView);
	    
	    builder.setNeutralButton(RR.stringID("avatar_buy_with_papaya"), new DialogInterface.OnClickListener() {  
		      @Override  
		      public void onClick(DialogInterface dialog, int which) { 
		    	 // The item id is sent as the tracking label.
		    	 GATrackWrapperBase.trackEvent("NativeAvatar", "BuyWithPapayas", ""+purchaseItem.getID(), 1);
		         showProgressDialog();
		         // The papaya button sends purchaseway=2 (BOTH_KIND) with the stored dressed list.
		         // fid is the recipient's id from obj, or 0 if it is absent.
		         String url = LangUtils.format("%s?aid=%d&fid=%s&purchaseway=%s&dressed=%s", 
		        		 AVATAR_SENDAPI, purchaseItem.getID(), userObj.optInt("id"), BOTH_KIND, dressed);
					
		         UrlRequest request = new UrlRequest(WebUtils.createURL(url), false);
		         request.setRequireSid(true);
		         request.setDelegate(sendGiftWithPapayaDelegate);
		         request.start(true);
		      }  
		    });

	    // The pip button is offered only when getItemKind() is 1.
	    if (purchaseItem.getItemKind() == 1) {
		    builder.setPositiveButton(RR.stringID("avatar_buy_with_pip"), new DialogInterface.OnClickListener() {  
		      @Override  
		      public void onClick(DialogInterface dialog, int which) {
		    	  GATrackWrapperBase.trackEvent("NativeAvatar", "BuyWithPips", ""+purchaseItem.getID(), 1);
		          showProgressDialog();
		          // This local shadows the field, so the pip gift sends an empty dressed value
		          // while the papaya gift sends the stored one.
		          String dressed = "";
		          String url = LangUtils.format("%s?aid=%d&fid=%s&purchaseway=%s&dressed=%s", 
		        		  AVATAR_SENDAPI, purchaseItem.getID(), userObj.optInt("id"), PIP_KIND, dressed);
				
		          UrlRequest request = new UrlRequest(WebUtils.createURL(url), false);
		          request.setRequireSid(true);
		          request.setDelegate(sendGiftWithPipDelegate);
		          request.start(true);
		      }  
		    });
	    }
	    
	    
	    CustomDialog dialog = builder.create();
	    dialog.setButtonBackground(DialogInterface.BUTTON_NEUTRAL, true);
	    dialog.setButtonBackground(DialogInterface.BUTTON_POSITIVE, true);
	    dialog.show();
		
	}
	
	/**
	 * Shows the single-item purchase dialog: balances, thumbnail and price, a papaya button and,
	 * for items of kind 1, a pip button. Both buttons send aid and Avatar's current dressed id
	 * list, and the reply goes to the matching delegate.
	 */
	public void showPurchaseDialog(AvatarItem item) {
		if (item == null || _ctx == null) {
			return;
		}
		// Must be set before getDetailView, which reads both fields to build the price text.
		_mode = ONEITEM;
		purchaseItem = item;
		
		CloseButtonCustomDialogBuilder builder = new CloseButtonCustomDialogBuilder(_ctx);
		builder.setTitle(RR.stringID("dlg_title_default"));
		
		LinearLayout rootView = new LinearLayout(_ctx);
		LinearLayout tagView = getTagView(_ctx);
		LinearLayout detailView = getDetailView(_ctx);
		
		LinearLayout.LayoutParams rootViewP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.addView(tagView);
        rootView.addView(detailView);
        rootView.setLayoutParams(rootViewP);
		
	    builder.setView(rootView);
	    
	    CustomDialog dialog = builder.create();
	    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, Papaya.getString("avatar_buy_with_papaya"), true, new DialogInterface.OnClickListener() {  
		      @Override  
		      public void onClick(DialogInterface dialog, int which) { 
		    	 GATrackWrapperBase.trackEvent("NativeAvatar", "BuyWithPapayas", ""+purchaseItem.getID(), 1);
		         showProgressDialog();
		         // The dressed list is read when the button is clicked, not when the dialog opens.
		         String dressed = Avatar.getInstance().getDressedIDList();
		         String url = LangUtils.format("%s?aid=%d&dressed=%s", AVATAR_PURCHASE_API, purchaseItem.getID(), dressed);
					
		         UrlRequest request = new UrlRequest(WebUtils.createURL(url), false);
		         request.setRequireSid(true);
		         request.setDelegate(purchaseItemDelegate);
		         request.start(true);
		      }  
		    });
	    
	    // Buttons here are added to the created dialog rather than to the builder used by the
	    // other show methods.
	    if (purchaseItem.getItemKind() == 1) {
		    dialog.setButton(DialogInterface.BUTTON_POSITIVE, Papaya.getString("avatar_buy_with_pip"), true, new DialogInterface.OnClickListener() {  
		      @Override  
		      public void onClick(DialogInterface dialog, int which) { 
		    	  GATrackWrapperBase.trackEvent("NativeAvatar", "BuyWithPips", ""+purchaseItem.getID(), 1);
		          showProgressDialog();
		          String dressed = Avatar.getInstance().getDressedIDList();
		          String url = LangUtils.format("%s?aid=%d&dressed=%s", AVATAR_PURCHASE_PIPS_API, purchaseItem.getID(), dressed);
				
		          UrlRequest request = new UrlRequest(WebUtils.createURL(url), false);
		          request.setRequireSid(true);
		          request.setDelegate(purchaseItemWithPipDelegate);
		          request.start(true);
		      }  
		    });
	    }
	    
	    dialog.show();
	    	
	}
	
	/**
	 * 
	 * @param kind
	 * 		SHOW_ALL_KIND_PHOTO
	 * 		SHOW_ALL_KIND_BACK  - 关闭按钮会结束当前Activity
	 * 		SHOW_ALL_KIND_BUYALL
	 * @return 如果可以弹出框返回1， 如果没有弹出框返回0
	 */
	public int showPurchaseAllDialog(final int kind) {
		
		// The list is re-read from Avatar on every call, including the re-entry after locked items
		// are removed. The method returns 0 without a dialog if the context is null or nothing is
		// pending.
		purchaseItemList = Avatar.getInstance().getPurchaseItemsList();
		if (_ctx == null || purchaseItemList == null || purchaseItemList.size() == 0) {
			return 0;
		}
		// Scans items that are neither gifts nor already bought. The first locked one sets the
		// flag, while the first sold-out one ends the scan without setting it. The result depends
		// on list order: a sold-out item listed before a locked one stops the scan first.
		boolean ignoredLockedItemAlready = false;
		for (AvatarItem item: purchaseItemList) {
			if (!item.isGift() && !item.isItemBought()) {
				if (item.isLocked()) {
					ignoredLockedItemAlready = true;
					break;
				} else if (item.isSoldOut()) {
					break;
				}
			}
		}
		
		
		_mode = ALLITEM;
		// The pip button is offered if any item, bought or not, is of kind 1.
		Boolean hasPip = false;
		for (int i = 0; i < purchaseItemList.size(); i++) {
			if (purchaseItemList.get(i).getItemKind() == 1) {
				hasPip = true;
				break;
			}
		}
		
		CloseButtonCustomDialogBuilder builder = new CloseButtonCustomDialogBuilder(_ctx);
		builder.setTitle(RR.stringID("dlg_title_default"));

		// generateView relies on purchaseItemList and _mode being set above.
		builder.setView(generateView(kind));
	    
        builder.setCloseButtonOnClickListener(new DialogInterface.OnClickListener() {
        	@Override
			public void onClick(DialogInterface dialog, int which) {
        		// The listener only acts for SHOW_ALL_KIND_BACK, where it dismisses and finishes
        		// the activity; for other kinds it does nothing.
        		if (kind == SHOW_ALL_KIND_BACK) {
        			dialog.dismiss();
        			AvatarActivity activity = (AvatarActivity)_ctx;
        			activity.finish();
        		}
        	}
        });
        
        // With no locked item flagged, both buy buttons send Avatar's purchase id list as aids
        // plus the dressed list, and share purchaseAllItemsDelegate.
        if (!ignoredLockedItemAlready) {
	        builder.setNeutralButton(RR.stringID("avatar_buy_with_papayas"), new DialogInterface.OnClickListener() {  
			      @Override  
			      public void onClick(DialogInterface dialog, int which) { 
			    	 GATrackWrapperBase.trackEvent("NativeAvatar", "BuyWithPapayas", Avatar.getInstance().getPurchaseIDList(), 1);
			         showProgressDialog();
			         String dressed = Avatar.getInstance().getDressedIDList();
			         String url = LangUtils.format("%s?aids=%s&dressed=%s", AVATAR_PURCHASE_ALL_PAPAYAS_API, Avatar.getInstance().getPurchaseIDList(), dressed);
			         UrlRequest request = new UrlRequest(WebUtils.createURL(url), false);
			         
			         LogUtils.d("kkkkkkkkkkkkk        showPurchaseAllDialog  1111   url : %s", request.toString());
			         
			         request.setRequireSid(true);
			         request.setDelegate(purchaseAllItemsDelegate);
			         request.start(true);
			      }  
			    });
	
		    if (hasPip) {
			    builder.setPositiveButton(RR.stringID("avatar_buy_with_pips"), new DialogInterface.OnClickListener() {  
			      @Override  
			      public void onClick(DialogInterface dialog, int which) {
			    	  GATrackWrapperBase.trackEvent("NativeAvatar", "BuyWithPips", Avatar.getInstance().getPurchaseIDList(), 1);
			          showProgressDialog();
			          String dressed = Avatar.getInstance().getDressedIDList();
			          String url = LangUtils.format("%s?aids=%s&dressed=%s", AVATAR_PURCHASE_ALL_PIPS_API, Avatar.getInstance().getPurchaseIDList(), dressed);
			          UrlRequest request = new UrlRequest(WebUtils.createURL(url), false);
					         
					  LogUtils.d("kkkkkkkkkkkkk        showPurchaseAllDialog  2222   url : %s", request.toString());
					         
			          request.setRequireSid(true);
			          request.setDelegate(purchaseAllItemsDelegate);
			          request.start(true);
			      }  
			    });
		    }
        } else {
        	// When a locked item was flagged, OK only dismisses. The other button removes the
        	// locked items from Avatar and calls showPurchaseAllDialog again with the same kind,
        	// which re-reads the list and builds a fresh dialog.
        	builder.setPositiveButton(RR.stringID("base_ok"), new DialogInterface.OnClickListener() {  
  		      @Override  
  		      public void onClick(DialogInterface dialog, int which) { 
  		    	  dialog.dismiss();
  		      }  
  		    });
        	builder.setNeutralButton(RR.stringID("avatar_purchase_item_ignore_lockeditem"), new DialogInterface.OnClickListener() {  
  		      @Override  
  		      public void onClick(DialogInterface dialog, int which) { 
  		    	Avatar.getInstance().removeLockedItems();
  		    	// The new dialog is shown before this one is dismissed; it returns 0 and shows
  		    	// nothing if removing the locked items left the list empty.
  		    	showPurchaseAllDialog(kind);
  		    	dialog.dismiss();
  		      }  
  		    });
        }
	    
	    CustomDialog d = builder.create();
	    d.setButtonBackground(DialogInterface.BUTTON_NEUTRAL, true);
	    d.setButtonBackground(DialogInterface.BUTTON_POSITIVE, true);
	    d.show();
		return 1;
	}
	
	/**
	 * Builds the all-items body: the balance row; the detail text chosen by kind, where an unknown
	 * kind is logged and falls back to the buy-all text; a notice if any unbought non-gift item is
	 * locked; and the grid panel with the total.
	 */
	private View generateView(int kind) {
		LinearLayout.LayoutParams p;
		
		boolean ignoredLockedItemAlready = false;
		for (AvatarItem item : purchaseItemList) {
			if (!item.isGift() && !item.isItemBought() && item.isLocked()) {
				ignoredLockedItemAlready = true;
				break;
			}
		}
		
		int detailViewTextID;
		if (kind == SHOW_ALL_KIND_BACK) {
			detailViewTextID = RR.stringID("avatar_purchase_all_detail_back");
		} else if (kind == SHOW_ALL_KIND_PHOTO){
			detailViewTextID = RR.stringID("avatar_purchase_all_detail_photo");
		} else if (kind == SHOW_ALL_KIND_BUYALL){
			detailViewTextID = RR.stringID("avatar_purchase_all_detail_buyall");
		} else {
			LogUtils.e("showPurchaseAllDialog parameter error kind:%d", kind);
			detailViewTextID = RR.stringID("avatar_purchase_all_detail_buyall");
		}
		
		LinearLayout rootView = new LinearLayout(_ctx);
		LinearLayout tagView = getTagView(_ctx);
		LinearLayout panelView = getPanelView(_ctx, purchaseItemList, true);
		
		p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		p.setMargins(ViewUtils.rp(4), ViewUtils.rp(8), 0, ViewUtils.rp(8));
		TextView detailView = new TextView(_ctx);  
		detailView.setText(detailViewTextID);  
		detailView.setTextColor(Color.BLACK);  
		detailView.setLayoutParams(p);
		detailView.setLineSpacing(4, 1);
		
		rootView.setOrientation(LinearLayout.VERTICAL);
		
		rootView.addView(tagView);
		rootView.addView(detailView);
		
		if (ignoredLockedItemAlready) {
			LinearLayout.LayoutParams lockparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			// The negative top margin offsets the detail text's bottom margin of the same size, so
			// the notice sits right under it.
			lockparams.setMargins(ViewUtils.rp(4), ViewUtils.rp(-8), 0, ViewUtils.rp(8));
			TextView lockedTextView = new TextView(_ctx);
			lockedTextView.setText(RR.stringID("avatar_purchase_item_locked"));
			lockedTextView.setTextColor(Color.BLACK);
			lockedTextView.setLayoutParams(lockparams);
			lockedTextView.setLineSpacing(4, 1);
			rootView.addView(lockedTextView);
		}
			
		p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		rootView.addView(panelView);
		
		rootView.setLayoutParams(p);
		return rootView;
	}
	
	/**
	 * Fetches balances without setRequireSid and starts with start(false), while purchase requests
	 * pass true. The reply only updates the cached counts used by the next dialog built.
	 */
	public void sendGetAccountRequest() {
		UrlRequest request = new UrlRequest(WebUtils.createURL(AVATAR_GETACCOUNT_API), false);
		LogUtils.d("kkkkkkkkkkkkk        sendGetAccountRequest     url : %s", request.toString());
        request.setDelegate(getAccountDelegate);
        request.start(false);
	}
	
	/**
	 * Handles replies to the single papaya purchase. The progress indicator is hidden before
	 * parsing, so it also goes away on malformed JSON; parse errors are only printed.
	 */
	class PurchaseItemDelegate implements UrlRequest.RequestDelegate {

		@Override
		public void requestFailed(UrlRequest failRequest, int code) {
			hideProgressDialog();
			purchaseFailed(Papaya.getString("avatar_network_error"));
			LogUtils.e("PurchaseItemDelegate failed:\t code:%d", code );
		}

		@Override
		public void requestFinished(UrlRequest finishedRequest) {
			byte[] data = finishedRequest.getData();
			String content = IOUtils.decodeData(data, "UTF-8");
			
			hideProgressDialog();
			
			try {
				JSONObject obj = new JSONObject(content);
				// getInt and getString throw if a key is missing, so a reply without res or
				// message ends in the catch with no toast.
				int res = obj.getInt("res");
				String msg = obj.getString("message");
				if (res == PURCHASE_RESULT_SUCCESS) {
					// On success the toast and refresh come first. Then the item is marked bought,
					// its selection cleared, the papaya balance updated and higher-level items
					// unlocked.
					purchaseSucceed(msg);
					purchaseItem.purchaseItem();
					purchaseItem.removeSelectedState();
					_userPapayas = obj.getInt("papayas");
					AvatarCategoryManager.getInstance().unlockHigherLvlItems(purchaseItem);
				} else if (res == PURCHASE_RESULT_PAPAYAS_NOT_ENOUGH) {
					showPurchasePapayasDialog(PURCHASE_RESULT_PAPAYAS_NOT_ENOUGH);
				} else {
					purchaseFailed(msg);
				}
					
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}		
	}
	/**
	 * Handles pip purchase replies. A res of -1 (PURCHASE_RESULT_PAPAYAS_NOT_ENOUGH) is shown as
	 * the pips shortfall prompt. Success updates only the pip balance and leaves the item's
	 * selected state as it is.
	 */
	class PurchaseItemWithPipDelegate implements UrlRequest.RequestDelegate {

		@Override
		public void requestFailed(UrlRequest failRequest, int code) {
			hideProgressDialog();
			purchaseFailed(Papaya.getString("avatar_network_error"));
			LogUtils.e("PurchaseItemWithPipDelegate failed:\t code:%d", code );
		}

		@Override
		public void requestFinished(UrlRequest finishedRequest) {
			byte[] data = finishedRequest.getData();
			String content = IOUtils.decodeData(data, "UTF-8");
			
			hideProgressDialog();
			
			try {
				JSONObject obj = new JSONObject(content);
				int res = obj.getInt("res");
				String msg = obj.getString("message");
				if (res == PURCHASE_RESULT_SUCCESS) {
					purchaseSucceed(msg);
					purchaseItem.purchaseItem();
					AvatarCategoryManager.getInstance().unlockHigherLvlItems(purchaseItem);
					_userPips = obj.getInt("pips");
				} else if (res == PURCHASE_RESULT_PAPAYAS_NOT_ENOUGH) {
					showPurchasePapayasDialog(PURCHASE_RESULT_PIPS_NOT_ENOUGH);
				} else {
					purchaseFailed(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}		
	}
	/**
	 * Handles both purchase-all endpoints, with either shortfall code routed to its prompt. On
	 * success both balances update, every listed item is marked bought and unlocks higher levels,
	 * and removeSelectedState is called on the first item only.
	 */
	class PurchaseAllItemsDelegate implements UrlRequest.RequestDelegate {

		@Override
		public void requestFailed(UrlRequest failRequest, int code) {
			hideProgressDialog();
			purchaseFailed(Papaya.getString("avatar_network_error"));
			LogUtils.e("PurchaseAllItemsDelegate failed:\t code:%d", code );
		}

		@Override
		public void requestFinished(UrlRequest finishedRequest) {
			byte[] data = finishedRequest.getData();
			String content = IOUtils.decodeData(data, "UTF-8");
			
			if (LogUtils.D) LogUtils.i("PurchaseAllItemsDelegate content:%s",content);
			
			hideProgressDialog();
			
			try {
				JSONObject obj = new JSONObject(content);
				int res = obj.getInt("res");
				String msg = obj.getString("message");
				if (res == PURCHASE_RESULT_SUCCESS) {
					purchaseSucceed(msg);
					_userPapayas = obj.getInt("papayas");
					_userPips = obj.getInt("pips");
					// The loop walks purchaseItemList as it is now, which a later
					// showPurchaseAllDialog call may have replaced.
					for (AvatarItem item: purchaseItemList) { 
						item.purchaseItem();
						AvatarCategoryManager.getInstance().unlockHigherLvlItems(item);
					}
					purchaseItemList.get(0).removeSelectedState();
				} else if (res == PURCHASE_RESULT_PAPAYAS_NOT_ENOUGH) {
					showPurchasePapayasDialog(PURCHASE_RESULT_PAPAYAS_NOT_ENOUGH);
				} else if (res == PURCHASE_RESULT_PIPS_NOT_ENOUGH) {
					showPurchasePapayasDialog(PURCHASE_RESULT_PIPS_NOT_ENOUGH);
				} else {
					purchaseFailed(msg);
				}
					
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}		
	}
	/**
	 * Fills the cached balances. Failures are only logged, so the previous values remain (0 before
	 * any reply).
	 */
	class GetAccountDelegate implements UrlRequest.RequestDelegate {

		@Override
		public void requestFailed(UrlRequest failRequest, int code) {
			LogUtils.e("GetAccountDelegate connectionFailed code:%d", code);
		}

		@Override
		public void requestFinished(UrlRequest finishedRequest) {
			byte[] data = finishedRequest.getData();
			String content = IOUtils.decodeData(data, "UTF-8");
			if (LogUtils.D) LogUtils.d("GetAccountDelegate connectionFinished content:%s",content);
			try {
				JSONObject obj = new JSONObject(content);
				_userPapayas = obj.getInt("papayas");
				_userPips = obj.getInt("pips");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Handles papaya gift replies. optInt reads a missing res as 0, which goes to the failure
	 * toast with the server message formatted into avatar_send_failure. Success toasts and
	 * refetches balances; -1 shows a top-up prompt that only links to getting papayas. The
	 * progress indicator is hidden after every one of these paths.
	 */
	class SendGiftWithPapayaDelegate implements UrlRequest.RequestDelegate {

		@Override
		public void requestFailed(UrlRequest failRequest, int code) {
			hideProgressDialog();
			purchaseFailed(Papaya.getString("avatar_network_error"));
			LogUtils.e("SendGiftWithPapayaDelegate failed:\t code:%d", code );
		}

		@Override
		public void requestFinished(UrlRequest finishedRequest) {
			byte[] data = finishedRequest.getData();
			String content = IOUtils.decodeData(data, "UTF-8");
			try {
				JSONObject obj = new JSONObject(content);
				int res = obj.optInt("res");
				if (res == PURCHASE_RESULT_SUCCESS) {
					purchaseSucceed(Papaya.getString("avatar_send_success"));
					sendGetAccountRequest();
				} else if(res == GIFT_RESULT_NOT_ENOUGH){
					ViewUtils.runInHandlerThread(new Runnable() {
						@Override
						public void run() {
							CustomDialog.Builder builder = new CustomDialog.Builder(_ctx);
							builder.setTitle(RR.stringID("dlg_title_default"));
							builder.setMessage(RR.stringID("avatar_papayas_not_enough"));
							builder.setNegativeButton(RR.stringID("base_cancel"), new DialogInterface.OnClickListener() {  
							      @Override  
							      public void onClick(DialogInterface dialog, int which) {
							    	  dialog.dismiss();
							      }  
							    })
							.setPositiveButton(RR.stringID("avatar_purchase_charge"), new DialogInterface.OnClickListener() {  
							      @Override  
							      public void onClick(DialogInterface dialog, int which) {
							       dialog.dismiss();
							       PPYActivityManager.openPRIALink(_ctx, "static_getpapayas");
							      }  
							    });
							builder.show();
						}
					});
				} else {
					String errorMsg = obj.optString("message");
					String msg = LangUtils.format(Papaya.getString("avatar_send_failure"), errorMsg);
					purchaseFailed(msg);
				}
			} catch (JSONException e) {
				// Malformed JSON gets a generic error toast here, unlike the purchase delegates,
				// which only print the exception.
				purchaseFailed(Papaya.getString("avatar_purchase_error"));
			}
			hideProgressDialog();
		}		
	}
	/**
	 * Handles pip gift replies. -1 goes through showPurchasePapayasDialog as a pips shortfall,
	 * which in SENDGIFT mode reopens showSendGiftDialog with the stored recipient and dressed
	 * values.
	 */
	class SendGiftWithPipDelegate implements UrlRequest.RequestDelegate {

		@Override
		public void requestFailed(UrlRequest failRequest, int code) {
			hideProgressDialog();
			purchaseFailed(Papaya.getString("avatar_network_error"));
			LogUtils.e("SendGiftWithPipDelegate failed:\t code:%d", code);
		}

		@Override
		public void requestFinished(UrlRequest finishedRequest) {
			byte[] data = finishedRequest.getData();
			String content = IOUtils.decodeData(data, "UTF-8");
			try {
				JSONObject obj = new JSONObject(content);
				int res = obj.optInt("res");
				if (res == PURCHASE_RESULT_SUCCESS) {
					purchaseSucceed(Papaya.getString("avatar_send_success"));
				} else if (res == GIFT_RESULT_NOT_ENOUGH) {
					showPurchasePapayasDialog(PURCHASE_RESULT_PIPS_NOT_ENOUGH);
				} else {
					String errorMsg = obj.optString("message");
					String msg = LangUtils.format(Papaya.getString("avatar_send_failure"), errorMsg);
					purchaseFailed(msg);
				}
			} catch (JSONException e) {
				purchaseFailed(Papaya.getString("avatar_purchase_error"));
			}
			// Balances are refetched after every parsed or unparsed reply, not only on success.
			sendGetAccountRequest();
			hideProgressDialog();
		}		
	}
}
