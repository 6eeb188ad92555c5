/*
 * Public entry point for the purchase flow, kept as one lazily created instance. Its constructor
 * starts two handler threads. Requests go to the TaskThread's handler as what=0 messages that
 * carry a PurchaseCallback, and TaskThread posts its results to a PurchaseHandler running on the
 * response thread. init, order and query each validate their arguments, pass a gate value of 0, 1
 * or 2 to c.a and store request state through mm.purchasesdk.j.c. They post their callback only if
 * setup returns 0. init must come before order or query, because only init loads payCode from
 * AppConfig; without it they pass null.
 */
package mm.purchasesdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import mm.purchasesdk.f.b;
import mm.purchasesdk.j.c;
import mm.purchasesdk.j.d;
import mm.purchasesdk.j.f;
import mm.purchasesdk.ui.s;

public class Purchase {

    public final static String TAG = Purchase.class.getSimpleName();
    private static Purchase instance;
    private String payCode = null;
    Handler responseHandler;
    Handler taskHandler;
    private HandlerThread responseThread;
    private TaskThread taskThread;

    private Purchase() {
        this.payCode = null;
        // The task thread is started before createRequestHandler because the handler is built on
        // its looper. setResponseHandler runs before taskHandler is exposed, so TaskThread has a
        // target for its results before any request arrives.
        this.taskThread = new TaskThread("purchase-task");
        taskThread.start();
        taskThread.createRequestHandler();
        responseThread = new HandlerThread("Response-thread");
        responseThread.start();
        responseHandler = new PurchaseHandler(this, responseThread.getLooper());
        taskThread.setResponseHandler(responseHandler);
        taskHandler = taskThread.getRequestHandler();
    }

    public static String getDescription(int code) {
        return PurchaseCode.getDescription(code);
    }

    public static Purchase getInstance() {
        // The first call builds the instance and starts its two threads; later calls return the
        // same object.
        if (instance == null)
            instance = new Purchase();
        return instance;
    }

    public static String getReason(int code) {
        return PurchaseCode.getReason(code);
    }

    private int loadAppConfig() {
        int ret;
        AppConfig config = new AppConfig();
        // Returns 0 only when the XML parsed and setAppInfo accepted the id and key. A parse
        // failure passes on AppConfig's 200, and a null or blank id or key also gives 200. payCode
        // is stored and handed to c.a even when setAppInfo then fails.
        if ((ret = config.parseConfig()) == 0) {
            String appId = config.getAppId();
            String appKey = config.getAppKey();
            this.payCode = config.getPayCode();
            c.a(this.payCode);
            try {
                setAppInfo(appId, appKey);
            } catch (Exception e) {
                e.printStackTrace();
                d.c(TAG, "setAppInfo error");
                ret = 200;
            }
        }
        return ret;
    }

    private void setAppInfo(String appid, String appkey) throws Exception {
        // Both values are trimmed before the blank check and before being passed on, so " abc " is
        // stored as "abc".
        if (appid == null || appkey == null ||
                appid.trim().length() == 0 || appkey.trim().length() == 0)
            throw new Exception("invalid app parameter, pls check it");
        d.a();
        mm.purchasesdk.j.c.a(appid.trim(), appkey.trim());
    }

    public void clearCache(Context context) throws Exception {
        if (context == null || (!(context instanceof Activity)))
            throw new Exception("Context Object is null or Context Object is not instance of Activity");
        new b().b(context);
    }

    public void enableCache(boolean cache) {
        c.a(cache);
    }

    public String getSDKVersion(Context context) throws Exception {
        if (context == null || (!(context instanceof Activity)))
            throw new Exception("Context Object is null or Context Object is not instance of Activity");
        String version = mm.purchasesdk.f.d.a(context);
        if (version == null)
            version = "unknown";
        return version.trim();
    }

    public void init(Context context, OnPurchaseListener listener) {
        try {
            if (context == null || (!(context instanceof Activity)))
                throw new Exception("Context Object is null or Context Object is not instance of Activity");
            else if (listener == null) {
                throw new Exception("OnPurchaseListener Object is null");
            } else if (c.a(0)) {
                mm.purchasesdk.j.c.a(context);
                PurchaseCallback callback = new PurchaseCallback(listener, this.taskHandler, this.responseHandler);
                int ret = loadAppConfig();
                if (ret != 0) {
                    // A config failure goes straight to the callback on the calling thread, and
                    // nothing is posted to the task thread.
                    callback.b(ret);
                } else {
                    PurchaseInternal.init(context);
                    Message m = taskHandler.obtainMessage();
                    m.what = 0;
                    m.obj = callback;
                    m.sendToTarget();
                }
            } else {
                throw new Exception("Another request is processing");
            }
        } catch (Throwable t) {
            // rethrow lets the original checked Exception escape even though init declares no
            // throws clause, so callers see the message above rather than a wrapper.
            throw rethrow(t);
        }
    }

    public String order(Context context, int count, OnPurchaseListener listener) {
        return order(context, count, false, listener);
    }

    public String order(Context context, int count, boolean monthlyOrder, OnPurchaseListener listener) {
        try {
            String orderID = null;
            if (context == null || (!(context instanceof Activity)))
                throw new Exception("Context Object is null or Context Object is not instance of Activity");
            else if (listener == null) {
                throw new Exception("OnPurchaseListener Object is null");
            } else if (count <= 0)
                throw new Exception("orderCout must be greater than 0 ");
            else {
                if (c.a(2)) {
                    mm.purchasesdk.j.c.a(this.payCode);
                    mm.purchasesdk.j.c.a(context);
                    mm.purchasesdk.j.c.b(count);
                    mm.purchasesdk.j.c.b(Boolean.valueOf(monthlyOrder));
                    s.a().b();
                    PurchaseCallback callback = new PurchaseCallback(listener, this.taskHandler, this.responseHandler);
                    int ret = PurchaseInternal.init(context);
                    if (ret != 0) {
                        // When setup fails, the returned orderID stays null and the failure goes
                        // to the callback instead.
                        callback.b(ret, null);
                    } else {
                        // The order ID is generated and stored before the task is queued, so it
                        // can be returned to the caller at once while the result arrives later
                        // through the listener.
                        orderID = mm.purchasesdk.j.c.r();
                        mm.purchasesdk.j.c.f(orderID);
                        Message m = taskHandler.obtainMessage();
                        m.what = 0;
                        m.obj = callback;
                        m.sendToTarget();
                    }
                    return orderID;
                } else {
                    throw new Exception("Another request is processing");
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public String order(Context context, OnPurchaseListener listener) {
        return order(context, 1, false, listener);
    }

    public void query(Context context, String orderId, OnPurchaseListener listener) throws Exception {
        if (context == null || (!(context instanceof Activity)))
            throw new Exception("Context Object is null or Constext Objext is not instanse of Activity");
        else if (listener == null) {
            throw new Exception("OnPurchaseListener Object is null!");
        } else if (c.a(1)) {
            mm.purchasesdk.j.c.a(context);
            mm.purchasesdk.j.c.a(this.payCode);

            // A null or blank orderId stores an empty order ID with a false flag. Any other value
            // is stored untrimmed with a true flag. query(Context, listener) always takes the
            // blank path.
            if (orderId == null || orderId.trim().length() == 0) {
                mm.purchasesdk.j.c.f("");
                mm.purchasesdk.j.c.a(Boolean.valueOf(false));
            } else {
                mm.purchasesdk.j.c.f(orderId);
                mm.purchasesdk.j.c.a(Boolean.valueOf(true));
            }
            PurchaseCallback callback = new PurchaseCallback(listener, this.taskHandler, this.responseHandler);
            int ret = PurchaseInternal.init(context);
            if (ret != 0) {
                callback.a(ret, null);
            } else {
                Message m = taskHandler.obtainMessage();
                m.what = 0;
                m.obj = callback;
                m.sendToTarget();
            }
        } else {
            throw new Exception("Another request is processing");
        }
    }

    public void query(Context context, OnPurchaseListener listener) throws Exception {
        query(context, "", listener);
    }

    public void setTimeout(int connecttimeout, int readtimeout) {
        f.a(connecttimeout, readtimeout);
    }

    // Rethrows a checked exception from a method that does not declare it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
