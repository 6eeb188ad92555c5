/*
 * Checked exception that carries a numeric result code in its public code field.
 */
package mm.purchasesdk;

public class PurchaseException extends Exception {
    public int code;

    public PurchaseException(int code) {
        this.code = code;
    }
}
