/*
 * Runs on Purchase's response thread and routes each result message by its what value, either to
 * PurchaseInternal or to the callback in obj, with the result code in arg1.
 */
package mm.purchasesdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class PurchaseHandler extends Handler {

    final Purchase purchase;

    PurchaseHandler(Purchase purchase, Looper looper) {
        super(looper);
        this.purchase = purchase;
    }

    @Override
    public void handleMessage(Message msg) {
        int arg = msg.arg1;
        PurchaseCallback callback = (PurchaseCallback) msg.obj;
        switch (msg.what) {
            case 0:
                PurchaseInternal.notifyCallback(purchase.taskHandler, callback, arg);
                break;
            case 1:
                PurchaseInternal.notifyListener(callback, arg);
                break;
            case 2:
                PurchaseInternal.handleResult(purchase.taskHandler, purchase.responseHandler, callback, arg);
                break;
            // Case 4 does not read the callback, which matches TaskThread.checkLicense posting
            // this message without an obj.
            case 4:
                PurchaseInternal.startAuthUi();
                break;
            case 5:
                callback.c();
                break;
            // The what=3 message from TaskThread.runDeviceTask has no case here and reaches this
            // branch.
            default:
                break;
        }
        super.handleMessage(msg);
    }
}
