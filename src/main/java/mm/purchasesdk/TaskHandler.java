/*
 * Runs on TaskThread's looper and turns each request message into the matching TaskThread call,
 * taking the PurchaseCallback from obj.
 */
package mm.purchasesdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import mm.purchasesdk.j.d;

class TaskHandler extends Handler {

    final TaskThread taskThread;

    TaskHandler(TaskThread t, Looper l) {
        super(l);
        taskThread = t;
    }

    @Override
    public void handleMessage(Message msg) {
        PurchaseCallback callback = (PurchaseCallback) msg.obj;
        // Logs the thread id and name, which show that the work runs on the task thread rather
        // than on the caller's.
        d.a("TaskThread", "ReqHandler Handler id:" + Thread.currentThread().getId());
        d.a("TaskThread", "ReqHandler Handler name:" + Thread.currentThread().getName());
        switch (msg.what) {
            case 0:
                taskThread.initTask(callback);
                break;
            case 1:
                taskThread.queryOrder(callback);
                break;
            case 2:
                // For what=2, an arg1 of 0 means the auth step posted by
                // PurchaseInternal.notifyCallback. Any other arg1 means an order result held in
                // the message's Bundle.
                int code = msg.arg1;
                Bundle data = msg.getData();
                if (code == 0) {
                    taskThread.doAuth(callback);
                } else {
                    taskThread.handleOrderResult(callback, data);
                }
                break;
            case 3:
                taskThread.runDeviceTask(callback);
                break;
            case 4:
                taskThread.checkLicense(callback);
                break;
            default:
                break;
        }
        super.handleMessage(msg);
    }
}
