// Stand-in for the app's Amazon Appstore billing provider, which needs the Amazon In-App
// Purchasing SDK (not available here). It answers unpaid, as UnavailableBilling does.
package com.alsaro.billing;

import android.content.Context;

public class AmazonBillingProvider extends UnavailableBilling
{
	public AmazonBillingProvider(Context context)
	{
	}
}
