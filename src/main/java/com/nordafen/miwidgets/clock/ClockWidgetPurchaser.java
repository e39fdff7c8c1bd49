/*
 * Wraps the checkout library's ActivityCheckout, taken from the application object, to check for
 * and buy the single in-app product "com.nordafen.miwidgets.clock.round". Both operations are
 * asynchronous and report through PurchaseCallback. The last outcome is cached in purchased.
 * isPurchased2 sets it to the inventory's answer. doPurchase2 sets it to true on success or
 * "already owned", and to null on any other failure.
 */
package com.nordafen.miwidgets.clock;

import android.app.Activity;

import com.nordafen.common.StringCodec;
import com.nordafen.common.log.TaggedLogger;

import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.Inventory;

public class ClockWidgetPurchaser  {
	
	private static TaggedLogger log = new TaggedLogger("ClockWidgetPurchaser");

	public interface PurchaseCallback {
		void onPurchaseResult(ClockWidgetPurchaser purchaser, Boolean purchased);
	}
	
	public final Activity activity;
	public final org.solovyev.android.checkout.ActivityCheckout billing;

	private Boolean purchased;
	private Inventory billingClient;

	public ClockWidgetPurchaser(Activity activity) {
		this.activity = activity;
		// The cast requires the application to be a ClockMainApplication; any other application
		// class throws ClassCastException here.
		this.billing = ((ClockMainApplication) activity.getApplication()).getActivityDelegate(activity);
	}

	public void isPurchased2(final PurchaseCallback callback) {
		// The Inventory is created on the first call and reused by later calls on this instance.
		if ( billingClient == null ) {
			billingClient = billing.makeInventory();			
		}
		
		billingClient.load(Inventory.Request.create().loadPurchases("inapp").loadSkus("inapp","com.nordafen.miwidgets.clock.round"), new Inventory.Callback() {
			@Override
			public void onLoaded(Inventory.Products responseList) {
				// Each loaded product, with its SKUs and purchases, is only logged; the decision
				// below reads the "inapp" product alone.
				for ( Inventory.Product response : responseList ) {
					log.write("isPurchased(): PRODUCTS "+response.id);
					log.write("isPurchased(): SKUS "+response.getSkus().toString());
					log.write("isPurchased(): PURCHASES "+response.getPurchases().toString());
				}
				Inventory.Product response = responseList.get("inapp");
				purchased = response.isPurchased("com.nordafen.miwidgets.clock.round");
				log.write("isPurchased(): "+purchased);
				// The callback runs inside onLoaded, so callers get the result only after the
				// inventory has loaded.
				callback.onPurchaseResult(ClockWidgetPurchaser.this, purchased);							
			}

		});

	}

	public void doPurchase2(final PurchaseCallback callback) {
	    log.write("doPurchase(): SCHEDULING");
		// Everything below is deferred until the checkout reports ready, so doPurchase2 returns
		// before any purchase starts.
		billing.whenReady(new org.solovyev.android.checkout.Checkout.EmptyListener() {
			@Override
			public void onReady(org.solovyev.android.checkout.BillingRequests request) {
                log.write("doPurchase(): PERFORMING");
				// When in-app billing is unsupported, no flow is created, and the callback gets
				// false from the else branch.
				if ( billing.isBillingSupported("inapp") ) {
					// The flow must exist before request.purchase below, which receives it through
					// billing.getPurchaseFlow().
					billing.createPurchaseFlow(new RequestListener<Purchase>() {
						@Override
						public void onSuccess(Purchase result) {
                            // destroyPurchaseFlow() runs before the callback on both the success and failure
                            // paths.
                            billing.destroyPurchaseFlow();
							log.write("doPurchase(): SUCCESSFUL");
							purchased = true;
							callback.onPurchaseResult(ClockWidgetPurchaser.this, true);
						}
						@Override
						public void onError(int response, Exception e) {
                            billing.destroyPurchaseFlow();
							log.write("doPurchase(): FAILED - "+response+", "+e.getMessage());
							// 7: item already owned
							if ( response == 7 ) {
								purchased = true;
								callback.onPurchaseResult(ClockWidgetPurchaser.this, true);
							} else {
								purchased = null;
								callback.onPurchaseResult(ClockWidgetPurchaser.this, false);
							}
						}
					});

					// This requests the same product ID that isPurchased2 checks, passing the
					// decoded string as the third argument.
					request.purchase("inapp", "com.nordafen.miwidgets.clock.round", StringCodec.decode("O4jGHFMf2Y8RHD/IZK+Ol2ovJ11BMzCmqzjWZPFA7rfL4Uo5uC09AshYyC7ZDiupDeB92oW/bm8US1MzlzMQlVYEXBVaUsFuGP6u8UwaKnYQvTwL1Sb/UA3AdkSo/1Ppzfoy2kDnRJoaH8EkbxJGZ3veWX17/KOFwnAiM/AwfRLlli+nNr5D/XqREi6tYYxMXO0mZeb5/NGi9liCbb/OTcxShhtu06j82Mlur7PjSBCWPSOpQq82GRaGAj0Zk7Nv2kKEqh/zdaNlmE08RcvDnWaX760cH883sPiMsrne09gux+dyTw6iOst7FwbdatYbd/ortxckygakqFxz6ptcAsYtYS5bRs1NBOjwynSR0LA/llu04DmwAyW356U9VLIzHEiEfyNT"), billing.getPurchaseFlow());
                } else {
                    log.write("doPurchase(): NOT SUPPORTED");
                    // purchased is cleared to null rather than set to false, while the callback
                    // still receives false.
                    purchased = null;
                    callback.onPurchaseResult(ClockWidgetPurchaser.this, false);
                }
			}
		});
	}
	
}
