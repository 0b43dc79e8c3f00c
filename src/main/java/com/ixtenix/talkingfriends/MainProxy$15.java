/*
 * Background thread, started from onCreate after its proxy field is set, that initializes
 * superstar detection, starts the default repeating sound, then releases the proxy's
 * soundReadyLatch so startEngine can proceed.
 */
package com.ixtenix.talkingfriends;

import com.ixtenix.superstars.SuperstarDetector;
import com.ixtenix.superstars.SuperstarsSoundGenerator;

class MainProxy$15 extends Thread
{
    MainProxy proxy;

    @Override
    public void run()
    {
        SuperstarDetector.initialize();
        SuperstarsSoundGenerator.getInstance().playRepeatingSound(SuperstarsSoundGenerator.DEFAULT_BEEP);
        proxy.soundReadyLatch.countDown();
    }

    MainProxy$15()
    {

    }
}
