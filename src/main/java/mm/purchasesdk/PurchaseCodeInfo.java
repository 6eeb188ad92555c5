/*
 * Pairs a description and reason text, stored per code in PurchaseCode.
 */
package mm.purchasesdk;

class PurchaseCodeInfo {
    
    final String description;
    final String reason;

    PurchaseCodeInfo(String description, String reason) {
	this.description = description;
	this.reason = reason;
    }
}
