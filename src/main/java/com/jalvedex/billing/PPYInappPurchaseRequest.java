/*
 * Wraps an AmazonIAPData in a URL request to that data's own URL, marked as requiring a session
 * ID; getIAP hands the data back to the delegate.
 */
package com.jalvedex.billing;

import com.jalvedex.amazon.AmazonIAPData;
import com.jalvedex.web.UrlRequest;

public class PPYInappPurchaseRequest  extends UrlRequest {

	private	AmazonIAPData amazonIAPData;

	public PPYInappPurchaseRequest(AmazonIAPData amz_IAP) {
		super(amz_IAP.getURL(), false);
		this.amazonIAPData=amz_IAP;
		this.setRequireSid(true);
	}
	
	public AmazonIAPData getIAP(){
		return amazonIAPData;
	}

}
