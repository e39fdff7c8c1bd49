package com.nordafen.miwidgets.clock;

import android.app.Activity;

import com.nordafen.common.StringCodec;
import com.nordafen.common.log.TaggedLogger;

import org.a.a.a.af;
import org.a.a.a.an;
import org.a.a.a.w;

public class ClockWidgetPurchaser  {
	
	private static TaggedLogger log = new TaggedLogger("ClockWidgetPurchaser");

	public interface PurchaseCallback {
		void onPurchaseResult(ClockWidgetPurchaser purchaser, Boolean purchased);
	}
	
	public final Activity activity;
	public final org.a.a.a.a billing;

	/**
	 * Tri-state field: true once owned, null after a failed or unsupported purchase, and null
	 * until the first result arrives.
	 */
	private Boolean purchased;
	private w billingClient;

	public ClockWidgetPurchaser(Activity activity) {
		this.activity = activity;
		// This throws ClassCastException unless the application is a ClockMainApplication.
		this.billing = ((ClockMainApplication) activity.getApplication()).getActivityDelegate(activity);
	}

	public void isPurchased2(final PurchaseCallback callback) {
		// The client is created on first use and reused by later queries.
		if ( billingClient == null ) {
			billingClient = billing.e();			
		}
		
		billingClient.a(w.d.b().a("inapp").a("inapp","com.nordafen.miwidgets.clock.round"), new w.a() {
			@Override
			public void a(w.c responseList) {
				// Every response is logged before the "inapp" one is read.
				for ( w.b response : responseList ) {
					log.write("isPurchased(): PRODUCTS "+response.a_4);
					log.write("isPurchased(): SKUS "+response.b().toString());
					log.write("isPurchased(): PURCHASES "+response.a().toString());
				}
				w.b response = responseList.a("inapp");
				purchased = response.a("com.nordafen.miwidgets.clock.round");
				log.write("isPurchased(): "+purchased);
				callback.onPurchaseResult(ClockWidgetPurchaser.this, purchased);							
			}

		});

	}

	public void doPurchase2(final PurchaseCallback callback) {
	    log.write("doPurchase(): SCHEDULING");
		billing.b(new org.a.a.a.m.a() {
			@Override
			public void a(org.a.a.a.g request) {
                log.write("doPurchase(): PERFORMING");
				if ( billing.a("inapp") ) {
					billing.a(new an<af>() {
						@Override
						public void a(af result) {
                            // billing.b() runs before the callback on both the success and failure
                            // paths.
                            billing.b();
							log.write("doPurchase(): SUCCESSFUL");
							purchased = true;
							callback.onPurchaseResult(ClockWidgetPurchaser.this, true);
						}
						@Override
						public void a(int response, Exception e) {
                            billing.b();
							log.write("doPurchase(): FAILED - "+response+", "+e.getMessage());
							// 7: item already owned
							if ( response == 7 ) {
								purchased = true;
								callback.onPurchaseResult(ClockWidgetPurchaser.this, true);
							} else {
								// The field becomes null rather than false while the callback
								// still receives false.
								purchased = null;
								callback.onPurchaseResult(ClockWidgetPurchaser.this, false);
							}
						}
					});

					request.a("inapp", "com.nordafen.miwidgets.clock.round", StringCodec.decode("O4jGHFMf2Y8RHD/IZK+Ol2ovJ11BMzCmqzjWZPFA7rfL4Uo5uC09AshYyC7ZDiupDeB92oW/bm8US1MzlzMQlVYEXBVaUsFuGP6u8UwaKnYQvTwL1Sb/UA3AdkSo/1Ppzfoy2kDnRJoaH8EkbxJGZ3veWX17/KOFwnAiM/AwfRLlli+nNr5D/XqREi6tYYxMXO0mZeb5/NGi9liCbb/OTcxShhtu06j82Mlur7PjSBCWPSOpQq82GRaGAj0Zk7Nv2kKEqh/zdaNlmE08RcvDnWaX760cH883sPiMsrne09gux+dyTw6iOst7FwbdatYbd/ortxckygakqFxz6ptcAsYtYS5bRs1NBOjwynSR0LA/llu04DmwAyW356U9VLIzHEiEfyNT"), billing.c());
                } else {
                    // The callback gets false here, the same as for a failed purchase.
                    log.write("doPurchase(): NOT SUPPORTED");
                    purchased = null;
                    callback.onPurchaseResult(ClockWidgetPurchaser.this, false);
                }
			}
		});
	}
	
}
