/*
 * Fetches the user's papaya balance and a list of purchasable bundles from the server, then opens
 * the dialog that fits that balance, the region and the distribution source. The constructor shows
 * a progress dialog and starts a UrlRequest with this object as its delegate; requestFinished or
 * requestFailed later dismisses it. When the balance covers the payment's papaya cost, a
 * registration step runs and then a payment dialog opens. Otherwise a charge screen (China region)
 * or a PurchasePapayasOverlayDialog offering a top-up is shown. The payment sits in a static field
 * that the callbacks read.
 */
package com.jalvedex.social.internal.purchase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.registration.RegistrationDialog;
import com.jalvedex.web.UrlRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreatePaymentOverlayDialog implements UrlRequest.RequestDelegate {
  private Context ctx;
  /**
   * Balance parsed from the response, clamped to zero; the dialogs opened later capture it.
   */
  private int credit;
  private final String IAB_LIST = "iab_list";
  private final String IAB_PAPAYAS = "papayas";
  private final String IAB_ITEM = "item";
  private final String IAP_ITEM = "sku";
  private final String IAP_LIST = "iap_list";
  private boolean showMorePapayasButton;
  /**
   * Static, so each new instance replaces the payment that any earlier pending request will read.
   */
  public static PPYPayment payment;
  /**
   * Assigned only when a request is sent, so it is non-null in both delegate callbacks.
   */
  private ProgressDialog dlg;

  public CreatePaymentOverlayDialog(Context context, PPYPayment payment, boolean showMorePapayasButton) {
    ctx = context;
    CreatePaymentOverlayDialog.payment = payment;
    this.showMorePapayasButton = showMorePapayasButton;
    // A negative amount only logs an error: no progress dialog is shown and no request is sent.
    if (payment.getAmount() < 0) {
      LogUtils.e("the number you want to buy is negative!");
    } else {
      // The two trailing arguments make the progress dialog indeterminate and cancelable.
      ProgressDialog dialog = ProgressDialog.show(context, "", Papaya.getString("web_loading"), true, true);
      dlg = dialog;
      URL requestUrl;
      // The Amazon source asks for its own item list; every other source asks for the credit and
      // in-app billing list.
      if ("amazon".equals(PapayaConfigBase.SOURCE)) {
        requestUrl = WebUtils.createURL("json_get_amazon_items");
      } else {
        requestUrl = WebUtils.createURL("json_get_credit_and_iab_list");
      }
      LogUtils.d("send request: %s", requestUrl.toString());
      UrlRequest request = new UrlRequest(requestUrl, false);
      request.setDelegate(this);
      request.start(true);
    }
  }

  @Override
  public void requestFailed(UrlRequest request, int statusCode) {
    dlg.dismiss();
    ViewUtils.showToast(Papaya.getString("toast_failpay"), Toast.LENGTH_LONG);
    LogUtils.w("connectionFailed: %d", statusCode);
  }

  @Override
  public void requestFinished(UrlRequest request) {

    try {
      dlg.dismiss();
      PPYActivityManager.hideAllOverlayDialogs();
      String json = new String(request.getData());
      LogUtils.w("IAP request finished %s", json);
      JSONObject response = new JSONObject(json);
      // A negative balance becomes 0, for example -5 gives 0, while 120 stays 120.
      credit = (response.getInt(IAB_PAPAYAS) >= 0) ? response.getInt(IAB_PAPAYAS) : 0;
      //if it is amazon
      JSONArray spread;
      // Amazon responses carry bundles under iap_list, others under iab_list; a missing key throws
      // a JSONException, which is only logged, and no dialog opens.
      if ("amazon".equals(PapayaConfigBase.SOURCE)) {
        spread = response.getJSONArray(IAP_LIST);
      }
      // if it is market
      else {
        spread = response.getJSONArray(IAB_LIST);
      }

      // Enough balance, for example credit 120 against a cost of 100, leads to the payment dialogs
      // once registration finishes.
      if (credit >= payment.getPapayas()) {
        RegistrationDialog.PPYRegisterDelegate del = new RegistrationDialog.PPYRegisterDelegate() {

          @Override
          public void onRegisterFinish(int ret) {
            // A result code of 5 ends the flow without opening a payment dialog.
            if (ret != 5) {
              // showMorePapayasButton chooses PaymentOverlayDialog; otherwise
              // NewPaymentOverlayDialog is used.
              if (showMorePapayasButton) {
                GATrackWrapperBase.trackEvent("Client_SDK_payment", "dialog_buyitem_display", Papaya.getApplicationContext().getPackageName(),
                        1);
                ViewUtils.runInHandlerThread(new Runnable() {

                  @Override
                  public void run() {
                    PaymentOverlayDialog pdlg = new PaymentOverlayDialog(ctx, payment,
                            credit);
                    pdlg.show();
                  }
                });
              } else {
                ViewUtils.runInHandlerThread(new Runnable() {

                  @Override
                  public void run() {
                    NewPaymentOverlayDialog pdlg = new NewPaymentOverlayDialog(ctx, payment, credit);
                    pdlg.show();
                  }
                });
              }
            }
          }
        };
        // The payment dialogs open only from the delegate above, after showRegister reports a
        // result.
        ViewUtils.showRegister(ctx, 2, false, del);
      } else {
        LogUtils.w("Region = %s  ", SocialInternalBase.getInstance().getSocialConfig().getSNSRegion());
        // In the China region the user is charged directly, unless the source appears in the ban
        // entry of the config asset.
        if ((SocialInternalBase.getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.CHINA) && !isBlockSource(PapayaConfigBase.SOURCE)) {
          // ctx must be an Activity here, or the cast throws a ClassCastException.
          ViewUtils.showCharge((Activity) ctx, (String) payment.getName(), payment.getUnitPrice(), payment.getAmount(), credit);
        } else {
          // The Amazon path applies only in the GLOBAL region and only when the bundle list is
          // non-empty.
          if (!isSpreadWrong(spread) && PapayaConfigBase.SOURCE.equals("amazon")
                  && (SocialInternalBase.getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.GLOBAL)) {
            // Offers the first bundle whose papayas plus the balance cover the cost, or the last
            // bundle if none does. For example, credit 30, cost 100, bundles 50 and 100: 80 falls
            // short, 130 covers it, so the second bundle is chosen.
            for (int i = 0; i < spread.length(); i++) {
              JSONObject spreadTable = spread.getJSONObject(i);
              final int papayas = spreadTable.getInt(IAB_PAPAYAS);
              final String desc = spreadTable.getString(IAP_ITEM);
              if (spreadTable.getInt(IAB_PAPAYAS) + credit >= payment.getPapayas() || i + 1 == spread.length()) {
                LogUtils.w("get papayas via IAP desc = %s", desc);
                ViewUtils.runInHandlerThread(new Runnable() {

                  @Override
                  public void run() {
                    PurchasePapayasOverlayDialog pdlg = new PurchasePapayasOverlayDialog(ctx, payment, papayas, desc, credit);
                    pdlg.show();
                  }
                });
                return;
              }
            }
            return;
          } else if (!isSpreadWrong(spread) && PapayaConfigBase.SOURCE.equals("market") && PPYBillingManager.getBilling().billingSupported()) {

            for (int i = 0; i < spread.length(); i++) {
              JSONObject spreadTable = spread.getJSONObject(i);
              final int papayas = spreadTable.getInt(IAB_PAPAYAS);
              final String desc = spreadTable.getString(IAB_ITEM);
              if (spreadTable.getInt(IAB_PAPAYAS) + credit >= payment.getPapayas() || i + 1 == spread.length()) {
                GATrackWrapperBase.trackEvent("Client_SDK_payment", "dialog_buypapayas_IAB_display", Papaya.getApplicationContext().getPackageName(),
                        1);
                ViewUtils.runInHandlerThread(new Runnable() {

                  @Override
                  public void run() {
                    PurchasePapayasOverlayDialog pdlg = new PurchasePapayasOverlayDialog(ctx, payment, papayas, desc, credit);
                    pdlg.show();
                  }
                });
                return;
              }
            }
            return;
          } else {
            GATrackWrapperBase.trackEvent("Client_SDK_payment", "dialog_buypapayas_No_IAB_display", Papaya.getApplicationContext().getPackageName(),
                    1);
            ViewUtils.runInHandlerThread(new Runnable() {

              @Override
              public void run() {
                PurchasePapayasOverlayDialog pdlg = new PurchasePapayasOverlayDialog(ctx, payment, credit);
                pdlg.show();
              }
            });
          }
        }
      }
    } catch (JSONException e) {
      LogUtils.e(e, "create payment error");
    }
  }

  /**
   * A null or empty list sends the flow to the fallback dialog.
   */
  private boolean isSpreadWrong(JSONArray spread) {
    return spread == null || spread.length() == 0;
  }

  /**
   * Loads the papaya.cfg asset into a map through IOUtils.mapFromStream on every call. ban is
   * matched by substring, so a source is blocked whenever its name appears anywhere in that value.
   */
  private boolean isBlockSource(String source) {
    Map<String, String> map = new HashMap<String, String>();
    try {
      InputStream is = Papaya.getApplicationContext().getAssets().open("papaya.cfg");
      IOUtils.mapFromStream(is, map);
      is.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return map.containsKey("ban") && map.get("ban").indexOf(source) != -1;
  }
}
