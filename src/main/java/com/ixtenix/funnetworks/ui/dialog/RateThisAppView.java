package com.ixtenix.funnetworks.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.QueueDispatcher;
import com.ixtenix.funnetworks.util.RESTClient;

/**
 * The rate dialog's content. The user picks one to five stars and confirms; the stars are sent to
 * the rate-app service. Four or five stars then ask to rate the app in its store (the rate URL),
 * fewer ask what the user did not like and send that text.
 */
public class RateThisAppView extends LinearLayout {

	/** Sent with each rating as the service's devel flag. */
	public static boolean debugMode = false;

	private static final int[] STAR_IDS = {R.id.rate_star1, R.id.rate_star2, R.id.rate_star3, R.id.rate_star4, R.id.rate_star5};

	private int stars;

	public RateThisAppView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void init(final Activity activity, final Dialog dialog, final String rateUrl) {
		for (int i = 0; i < STAR_IDS.length; i++) {
			final int starCount = i + 1;
			findViewById(STAR_IDS[i]).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					setStars(starCount);
				}
			});
		}
		findViewById(R.id.rateMainButton).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				send(FunNetworks.getRateAppUrl(FunNetworks.isApps2(activity), stars), null);
				findViewById(R.id.rateMainLayout).setVisibility(View.GONE);
				findViewById(stars >= 4 ? R.id.rateGoodRatingLayout : R.id.rateBadRatingLayout).setVisibility(View.VISIBLE);
			}
		});
		findViewById(R.id.rateGoodRatingButton).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				ActionUtils.openUri(activity, Uri.parse(rateUrl));
			}
		});
		findViewById(R.id.rateBadRatingButton).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				send(FunNetworks.getRateAppUrl(FunNetworks.isApps2(activity), stars),
						((EditText) findViewById(R.id.rateBadRatingEditText)).getText().toString());
				Toast.makeText(activity, R.string.rate_thanks, Toast.LENGTH_SHORT).show();
				dialog.dismiss();
			}
		});
		findViewById(R.id.rateButtonClose).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	private void setStars(int stars) {
		this.stars = stars;
		int face = stars >= 4 ? R.drawable.rate_star_happy : stars == 3 ? R.drawable.rate_star_neutral : R.drawable.rate_star_sad;
		for (int i = 0; i < STAR_IDS.length; i++) {
			((ImageView) findViewById(STAR_IDS[i])).setImageResource(i < stars ? face : R.drawable.rate_star);
		}
		findViewById(R.id.rateMainButton).setEnabled(true);
	}

	/** A GET of url, or a POST of text to it, off the UI thread; a failure is only printed. */
	private static void send(final String url, final String text) {
		QueueDispatcher.getInstance().post(new Runnable() {
			public void run() {
				try {
					if (text == null) {
						RESTClient.get(url);
					} else {
						RESTClient.postText(url, text);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
