/*
 * Runnable that onResume posts after adDelayMs to count one ad resume. On the first resume it
 * resumes the ad manager, and if exactly one showAds request is pending it reveals the ad layout
 * and shows ads.
 */
package com.ixtenix.talkingfriends;

import android.view.View;

class MainProxy$16 implements Runnable
{
    MainProxy proxy;

    @Override
    public void run()
    {
        MainProxy.isAdDebugMode();

        if (proxy.adManager != null)
        {
            proxy.adResumeCount++;

            if (proxy.adResumeCount == 1)
            {
                proxy.adManager.onResume();

                if (proxy.adShowCount == 1)
                {
                    View adLayout = proxy.findViewById(R.id.adLayout);
                    if (adLayout != null)
                    {
                        adLayout.setVisibility(View.VISIBLE);
                    }
                    proxy.adManager.showAds();
                }
            }
        }
    }

    MainProxy$16()
    {

    }
}
