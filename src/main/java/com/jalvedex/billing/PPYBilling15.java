/*
 * Stubs the generic billing interface and handles Amazon in-app purchasing callbacks. The support
 * checks return false, the lookup methods return null, most other methods do nothing, and
 * purchases that name an item only show the bill_nopurchase message. AmazonObserver receives the
 * SDK callbacks and passes each response to a matching AsyncTask. The Amazon user ID and the
 * latest purchase details build up in the shared amazonIAPData. A successful purchase is stored in
 * _adb, and for SUCCESSFUL or ALREADY_ENTITLED the data is posted to the server through
 * sendRequest. The AmazonObserver constructor creates amazonIAPData and _adb, so both are null
 * until an observer has been built.
 */
package com.jalvedex.billing;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.amazon.AmazonIAPData;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.web.UrlConnection;
import com.jalvedex.web.UrlRequest;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

public class PPYBilling15 implements UrlRequest.RequestDelegate{

	AmazonObserver observer;
	/**
	 * Shared by all observer callbacks: onGetUserIdResponse sets the Amazon user ID,
	 * onPurchaseResponse sets the purchase fields, and PurchaseAsyncTask reads it back; it stays
	 * null until an AmazonObserver is constructed.
	 */
	AmazonIAPData amazonIAPData =null;
	private String appID;
	/**
	 * Purchase history store, one database file per Papaya user ID; the AmazonObserver constructor
	 * creates it, and PurchaseAsyncTask and deletePurchase use it.
	 */
	PPYPurchaseDatabase _adb = null;
	public PPYBilling15(){};

	public void clean(){

	}

	/**
	 * None of the three support checks probes anything; each one returns false.
	 */
	public boolean checkSupport(){
		return false;
	}

	public boolean billingSupported() {
		return false;
	}

	public boolean billingV2Supported() {
		return false;
	}

	public void purchase(Context context, final PPYBilling.BillingDelegate delegate) {
	}


	public void purchase(Context context, final PPYBilling.BillingDelegate delegate,
			final String itemId) {
		// No purchase is ever started here; the user only sees the localized bill_nopurchase
		// message, and the confirm overload below behaves the same way.
		PPYActivityManager.showInfo(Papaya.getString("bill_nopurchase"));
	}


	public void purchase(Context context, final PPYBilling.BillingDelegate delegate,
			final String itemId, boolean confirm) {
		PPYActivityManager.showInfo(Papaya.getString("bill_nopurchase"));
	}

	/**
	 * Receives Amazon purchasing SDK callbacks; each callback logs the response and hands it to
	 * its own AsyncTask, so the processing runs off the callback.
	 */
	public class AmazonObserver extends BasePurchasingObserver {
		
		int PapayaUID;
		private static final String  TAG = "Amazon-IAP";
		
		/**
		 * Replaces the outer amazonIAPData and _adb and clears appID, so building a second
		 * observer discards what the first one gathered. The database is opened for the Papaya
		 * session's current user ID, which is also kept in PapayaUID for purchase records.
		 */
		public AmazonObserver(Context context){
			 super(context);
			 amazonIAPData =new AmazonIAPData();
			 appID = null ;
			 PapayaUID=Papaya.getSession().getUserID();
			 _adb = new PPYPurchaseDatabase(PapayaUID);
		}
		@Override
		public void onSdkAvailable(boolean isSandboxMode) {
			
				Log.v(TAG,"onSdkAvailable recieved: Response -" + isSandboxMode);
				// SDK readiness starts the rest of the flow; the user ID request answers through
				// onGetUserIdResponse.
				PurchasingManager.initiateGetUserIdRequest();
		}
		@Override
		public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
			
			Log.v(TAG,"onGetUserIdResponse recieved: Response -" + getUserIdResponse);
			Log.v(TAG,"RequestId:" + getUserIdResponse.getRequestId());
			Log.v(TAG,"IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
			
			// The Amazon user ID is stored before the request status is checked, so a failed
			// request still overwrites it with whatever the response carries.
			amazonIAPData.setAmz_userID(getUserIdResponse.getUserId());
	       
	        new GetUserIdAsyncTask().execute(getUserIdResponse);
				
		}
		@Override
		public void onItemDataResponse(ItemDataResponse itemDataResponse) {
			Log.v(TAG,"onItemDataResponse recieved");
			Log.v(TAG,"ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
			Log.v(TAG,"ItemDataRequestId" + itemDataResponse.getRequestId());
			
			
		    new ItemDataAsyncTask().execute(itemDataResponse);
				
		}
		@Override
		public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
			LogUtils.w("onpurchase response !");
			
			// The request ID and Papaya user ID are recorded for every response, but token, item
			// type and SKU only when a receipt is present; appID is copied as it currently stands,
			// which is null unless it is reassigned.
			amazonIAPData.setRequestID(purchaseResponse.getRequestId());

			amazonIAPData.setUserID(PapayaUID);
			
			if(purchaseResponse.getReceipt()!=null){
			
			amazonIAPData.setToken(purchaseResponse.getReceipt().getPurchaseToken());
			amazonIAPData.setItemType(purchaseResponse.getReceipt().getItemType());
			amazonIAPData.setSKU(purchaseResponse.getReceipt().getSku());
			}
			
			amazonIAPData.setAppid(appID);
			
		    new PurchaseAsyncTask().execute(purchaseResponse);
				
		}
		@Override
		public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {	
		
			Log.v(TAG,"onPurchaseUpdatesRecived recieved: Response -" + purchaseUpdatesResponse);
			Log.v(TAG,"PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
			Log.v(TAG,"RequestID:" + purchaseUpdatesResponse.getRequestId());
			
			
			new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
		
		}
		
		
		//Processes the response from the purchase service asynchronously
		private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
		
		

		@Override
		protected Boolean doInBackground(PurchaseResponse... purchaseResponse) {
			 
			// Runs on a background thread, so the database insert does not block the UI.
			PurchaseResponse details = purchaseResponse[0];
			
		    boolean valid = false;
		    	
            // SUCCESSFUL stores the purchase and returns true; ALREADY_ENTITLED returns true
            // without storing; FAILED, INVALID_SKU and any status not listed return false.
            switch (details.getPurchaseRequestStatus()){
            case SUCCESSFUL :
                valid = true;
                
                _adb.insertPurchase(amazonIAPData);
        	    Receipt receipt = details.getReceipt();
        	    
        	    // Only consumables are logged; subscriptions and entitlements take no extra step
        	    // here.
        	    switch (receipt.getItemType()){
        	    case CONSUMABLE:
        	    	Log.i(TAG, "consumable");
        	        break;
        	    case SUBSCRIPTION:
        	    	break;
        	    case ENTITLED:
        	    	break;
        	    	}
        	    
        	    printReceipt(details.getReceipt());
                break;
            case FAILED :
                valid = false;
                break;
            case ALREADY_ENTITLED:
            	@SuppressWarnings("unused")
				String requestId = details.getRequestId();
            	valid = true;
                break;
            case INVALID_SKU:
            	valid = false;
                break;
            }
            return valid;
		  	}
		
		@Override
	    protected void onPostExecute(Boolean result) {
	        super.onPostExecute(result);
	        if(result){
	        	 Log.v(TAG,"update1");
				sendRequest(amazonIAPData);
	        }
	    }
		}
	
		/**
		 * Logs the receipt's item type, SKU and subscription period on one line; both purchase and
		 * update processing use it.
		 */
		private void printReceipt(Receipt receipt){
			Log.v(TAG,String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s", receipt.getItemType(), receipt.getSku(), receipt.getSubscriptionPeriod()));
		}
	
		//Processes the purchase updates response asynchronously
		private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean>{

			@Override
			protected Boolean doInBackground(PurchaseUpdatesResponse... purchaseUpdatesResponse) {
				
				// Logs any revoked SKUs, then on SUCCESSFUL scans the receipts and pages through
				// further updates; FAILED and every other status return false.
				PurchaseUpdatesResponse updateDetails = purchaseUpdatesResponse[0];
				
				boolean valid = false;
				for(String revokedSku : updateDetails.getRevokedSkus()){
					Log.v(TAG, "Revoked Sku:" +revokedSku);
				}
                
				switch (updateDetails.getPurchaseUpdatesRequestStatus()){
                case SUCCESSFUL:
                    // Keeps only the subscription periods with the latest start date: a later
                    // start clears the list and an equal start is appended. For periods starting
                    // on days 3, 7 and 7, the list ends up holding the two day-7 periods.
                    SubscriptionPeriod latestSubscriptionplan = null;
                    LinkedList<SubscriptionPeriod> subscriptionPeriods = new LinkedList<SubscriptionPeriod>();
                    valid=true;
                    for(Receipt receipt : updateDetails.getReceipts()){
                    	receipt.getSku();
                            switch(receipt.getItemType()){
                            case SUBSCRIPTION:
                                SubscriptionPeriod period = receipt.getSubscriptionPeriod();
                                // Despite its name, endDate holds the start date, and every
                                // comparison in this loop is between start dates.
                                Date endDate = period.getStartDate();
                                if(latestSubscriptionplan == null || endDate.after(latestSubscriptionplan.getStartDate())){
                                    subscriptionPeriods.clear();
                                    latestSubscriptionplan = period;
                                    subscriptionPeriods.add(latestSubscriptionplan);
                                }
                                else if(endDate.equals(latestSubscriptionplan.getStartDate())){
                                    subscriptionPeriods.add(receipt.getSubscriptionPeriod());
                                }
                                break;
                                
                                default:
                            }
                    	
                        printReceipt(receipt);
                    }
                    if(latestSubscriptionplan != null){
                        for(SubscriptionPeriod periods : subscriptionPeriods){
                            if(periods.getEndDate()!=null){
                                break;
                            }
                        }
                    }
                    
                    // When isMore is true, another request is sent from the returned offset; its
                    // result comes back through onPurchaseUpdatesResponse and a new task, so the
                    // pages are processed one after another.
                    Offset newOffset = updateDetails.getOffset();
                    if(updateDetails.isMore()){
                        Log.v(TAG, "Initiating Another Purchase Updates with offset: " + newOffset.toString());
                        PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
                    }
                    valid=true;
                    break;
                    
                  case FAILED:
                	  valid=false;
                      break;
                      
                  default:
                	  valid=false;
                      break;
                }
				return valid;
				
			}
			
			@Override
		    protected void onPostExecute(Boolean result) {
		        super.onPostExecute(result);
				// A successful update only logs; nothing is sent to the server.
				if(result){
					Log.v(TAG,"update2");
				}
			}
			
		}
		
		
		private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void>{

			@Override
			protected Void doInBackground(ItemDataResponse... itemDetailsDetails) {
				
				// Only logs the item data, and the task returns nothing.
				ItemDataResponse details = itemDetailsDetails[0];
				
            	
                switch( details.getItemDataRequestStatus()){
                // Unavailable SKUs are logged, then control falls through so the available items
                // are logged too; other statuses log nothing.
                case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                	for(String s : details.getUnavailableSkus()){
                		Log.v(TAG,"Unavailable SKU:"+ s);
                	}
                    //Fall through
                	
                case SUCCESSFUL:
                    Map<String, Item> items = details.getItemData();
                    for(String key : items.keySet()){
                      Item i = items.get(key);
                      Log.v(TAG,String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", i.getTitle(), i.getItemType(), i.getSku(), i.getPrice(), i.getDescription()));
                    }
                    break;
                 }
                

				return null;
			}
			
		}
	
		
		//Processes the user ID response asynchronously

		private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {
		
		
			
		@Override
		protected Boolean doInBackground(GetUserIdResponse... getUserIdResponse) {
		 
			// Returns true only for SUCCESSFUL; onGetUserIdResponse has already stored the user
			// ID, and onPostExecute does nothing with the result.
			GetUserIdResponse details = getUserIdResponse[0];
			
		    boolean valid = false;
		    if(details.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL){
				details.getUserId();
				valid = true;
		    }
		    else{
		    	Log.v(TAG,"onGetUserIdResponse: Unable to get user ID.");
		    }
		    
            return valid;
		  	}
		
		@Override
	    protected void onPostExecute(Boolean result) {
	        super.onPostExecute(result);
	        if(result){
	        }
	    }
		}

		
		
	}

	public void sendItemsRequest() {
		
	}

	public void setItems(Vector s) {
		
	}

	public String getItemId(String key) {
		return null;
	}


	public synchronized void register(PPYBilling.BillingDelegate controller) {
		
	}

	public synchronized void unregister(PPYBilling.BillingDelegate controller) {
		
	}
	
	public void setPurchaseDetail(String productid,PPYPayment ppypayment){
		
	}

	public void sendRequest(AmazonIAPData amz_IAP) {
		// Posts a new AmazonIAPData built from the given one, so the request holds its own object
		// rather than the shared amazonIAPData.
		AmazonIAPData amz_IAP1=new AmazonIAPData(amz_IAP);
		LogUtils.w("Amazon-IAP  %s",amz_IAP1.getURL()+"");
		
		
		
		PPYInappPurchaseRequest request=new PPYInappPurchaseRequest(amz_IAP1);
		// This class receives the result, but requestFailed and requestFinished are empty, so the
		// outcome of the post is not acted on.
		request.setDelegate(this);
		request.start(true);
	}

	@Override
	public void requestFailed(UrlRequest failRequest, int statusCode) {
		
	}

	

	@Override
	public void requestFinished(UrlRequest finishedRequest) {
		
	}
	public void initPurchaseDB(int userID){
		
		}
	/**
	 * _adb is assigned by PPYBilling.initPurchaseDB (Amazon source) or the AmazonObserver constructor.
	 * The rows deleted belong to the signed-in user, the one sendPurchaseRequest read them for.
	 */
	public void deletePurchase(){
		
		// Rows are matched on the userid column; _adb must already exist, or this call throws
		// NullPointerException.
		_adb.deletePurchase(SocialSessionInternal.getInstance().getUID());
	}
	public PurchaseObserver getObserver() {
		return null;
	}

	public void verifyPurchases(String data, String signature,
			ArrayList purchase_ids) {
		
	}
	public void connectionFailed(@CheckForNull UrlConnection urlconnection,
			int i) {
		
	}
	public void connectionFinished(@CheckForNull UrlConnection urlconnection) {
		
	}

}
