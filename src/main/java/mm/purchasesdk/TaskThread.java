/*
 * HandlerThread that does the blocking work of each request and posts the outcome to the
 * responseHandler set by Purchase. Each result is a message whose what selects the PurchaseHandler
 * step, with the code in arg1: 0 for init, 1 for query, 2 for auth and order, and 3 and 4 for the
 * device and license tasks. Several steps also record their code with PurchaseCode.setStatusCode,
 * and later steps report that stored value. authManager is static and is created on first use by
 * checkLicense or checkAuth, so getAuthManager returns null until one of them runs.
 */
package mm.purchasesdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import mm.purchasesdk.b.a;
import mm.purchasesdk.e.b;
import mm.purchasesdk.j.c;
import mm.purchasesdk.j.d;

public class TaskThread extends HandlerThread {

    private static a authManager = null;
    Handler requestHandler;
    Handler responseHandler;

    public TaskThread(String args) {
        super(args);
    }

    /**
     * 初始化MM SDK
     *
     * @param callback
     */
    void initTask(PurchaseCallback callback) {
        // Stops at the first nonzero code: first the environment check, then the b.a() license
        // code, and only then c.y() and mm.purchasesdk.c.a.a, whose code is sent whatever its
        // value. Every path sends exactly one result.
        d.a("TaskThread", "init() called");
        int code = PurchaseInternal.checkEnvironment(c.c());
        if (code != 0) {
            sendInitResult(callback, code);
        } else {
            int licenseCode = b.a();
            if (licenseCode != 0) {
                sendInitResult(callback, licenseCode);
            } else {
                c.y();
                int initCode = mm.purchasesdk.c.a.a(callback);
                c.e(b.b().b.b);
                sendInitResult(callback, initCode);
            }
        }
    }

    /**
     * 下发初始化结果
     *
     * @param callback
     * @param code
     */
    private void sendInitResult(PurchaseCallback callback, int code) {
        // responseHandler must have been set through setResponseHandler before any task runs.
        Message message = responseHandler.obtainMessage();
        message.what = 0;
        message.arg1 = code;
        message.obj = callback;
        message.sendToTarget();
    }

    /**
     * 处理鉴权及订购结果
     *
     * @param callback
     * @param data
     */
    void handleOrderResult(PurchaseCallback callback, Bundle data) {
        int code = mm.purchasesdk.b.b.a(authManager, data);
        PurchaseCode.setStatusCode(code);
        // 104 is reported onward as 102. The order ID and days left are copied from the Bundle
        // into c and into the message data; for example, a Bundle without LeftDay passes null to
        // c.g and forwards null.
        if (code == 104) {
            PurchaseCode.setStatusCode(102);
            String mmOrderId = data.getString("OrderId");
            String leftDay = data.getString("LeftDay");
            Bundle orderinfo = new Bundle();
            orderinfo.putString("OrderId", mmOrderId);
            orderinfo.putString("LeftDay", leftDay);
            c.h(mmOrderId);
            c.g(leftDay);
            Message message = responseHandler.obtainMessage();
            message.what = 2;
            message.arg1 = 102;
            message.obj = callback;
            message.setData(orderinfo);
            message.sendToTarget();
        } else {
            d.c("TaskThread", " order fail =" + code);
            Message message = responseHandler.obtainMessage();
            message.what = 2;
            // The failure code is read back from PurchaseCode, not taken directly from code.
            message.arg1 = PurchaseCode.getStatusCode();
            message.obj = callback;
            message.sendToTarget();
        }
    }

    final void queryOrder(PurchaseCallback callback) {
        mm.purchasesdk.h.a.a();
        String mmOrderId = c.v();
        // Without a stored order ID, the current status code is reported unchanged; with one, 101
        // is both stored and reported.
        if (mmOrderId == null || mmOrderId.trim().length() == 0) {
            sendQueryResult(callback, PurchaseCode.getStatusCode());
            return;
        }
        PurchaseCode.setStatusCode(101);
        sendQueryResult(callback, 101);
    }

    private void sendQueryResult(PurchaseCallback callback, int code) {
        Message message = responseHandler.obtainMessage();
        message.what = 1;
        message.arg1 = code;
        message.obj = callback;
        message.sendToTarget();
    }

    public static a getAuthManager() {
        return authManager;
    }

    final void doAuth(PurchaseCallback callback) {
        // checkAuth's return value is discarded; the result reaches the response thread as a
        // what=2 message.
        checkAuth(callback);
    }

    final void runDeviceTask(PurchaseCallback callback) {
        int code = (new mm.purchasesdk.i.a()).a();
        PurchaseCode.setStatusCode(code);
        Message message = responseHandler.obtainMessage();
        message.what = 3;
        message.arg1 = code;
        message.obj = callback;
        message.sendToTarget();
    }

    final void checkLicense(PurchaseCallback callback) {
        if (authManager == null) {
            authManager = new a();
        }
        Boolean ret = mm.purchasesdk.a.b.a(authManager);
        // Only an explicit false sets 240; true or null leaves the status code as it was before it
        // is posted.
        if (ret != null) {
            if (!ret.booleanValue()) {
                PurchaseCode.setStatusCode(240);
            }
        }
        Message message = responseHandler.obtainMessage();
        message.what = 4;
        message.arg1 = PurchaseCode.getStatusCode();
        message.sendToTarget();
    }

    private int checkAuth(PurchaseCallback callback) {
        if (authManager == null) {
            authManager = new a();
        }
        authManager.a(c.t());
        Boolean ret = mm.purchasesdk.a.b.a(authManager);
        // Every branch posts what=2 with the stored status code. Only a false result first sets it
        // to 240, which handleResult turns into the auth UI. The method returns 104 on every path.
        if(ret == null)
        {
            d.c("TaskThread", "AuthManager checkAuth ret = null.code="+PurchaseCode.getStatusCode());
            Message message = responseHandler.obtainMessage();
            message.what = 2;
            message.arg1 = PurchaseCode.getStatusCode();
            message.obj = callback;
            message.sendToTarget();
        }
        else
        {
        if (ret.booleanValue()) {
            d.a("TaskThread", "AuthManager checkAuth ret = " + PurchaseCode.getStatusCode());
            Message message = responseHandler.obtainMessage();
            message.what = 2;
            message.arg1 = PurchaseCode.getStatusCode();
            message.obj = callback;
            message.sendToTarget();
        } else {
            PurchaseCode.setStatusCode(240);
            Message message = responseHandler.obtainMessage();
            message.what = 2;
            message.arg1 = PurchaseCode.getStatusCode();
            message.obj = callback;
            message.sendToTarget();
        }
        }
        return 104;
    }

    public void createRequestHandler() {
        // Once the thread is started, getLooper() blocks until the looper exists; before start()
        // it returns null. That is why Purchase starts the thread first.
        requestHandler = new TaskHandler(this, getLooper());
    }

    public void setResponseHandler(Handler handler) {
        responseHandler = handler;
    }

    public Handler getRequestHandler() {
        if (requestHandler == null) {
            createRequestHandler();
        }
        return requestHandler;
    }
}
