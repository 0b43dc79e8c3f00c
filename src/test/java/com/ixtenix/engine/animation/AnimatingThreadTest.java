/*
 * Drives real animations on the engine's message looper thread and records the frames they hand
 * out, by overriding nextElement to note each element's frameName. setUp starts the looper thread
 * and installs a state whose getAnimatingThread builds a new recording idle animation on every
 * call. The idles list therefore shows how often the engine fell back to the state's animation.
 * Tests post animations to the looper's handler, poll with await until a playing flag or a
 * recorded frame count holds, and then ask the handler which animation is current.
 */
package com.ixtenix.engine.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.MessageLooperThread;
import com.ixtenix.gamelogic.State;
import com.ixtenix.gamelogic.StateManager;
import com.ixtenix.talkingfriends.animations.AddOnLessAnimation;
import com.ixtenix.talkingfriends.animations.SpeechAnimation;
import com.ixtenix.tomformessenger.Main;
import com.ixtenix.tomformessenger.animation.CharacterIdleAnimation;
import com.ixtenix.tomformessenger.gamelogic.background.ParameterizedBackgroundInfo;
import com.ixtenix.tomformessenger.gamelogic.character.CharacterSpeechEffect;
import com.ixtenix.tomformessenger.gamelogic.character.ParameterizedCharacterInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Animations run on the engine's message looper thread as Engine.begin starts it, for the main
 * activity as it is created; the surface is left out, so frames are followed through the elements
 * the thread shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimatingThreadTest {
    private Engine engine;
    /**
     * Synchronized because the looper thread adds to it through the state's getAnimatingThread
     * while the test thread reads it in await.
     */
    private final List<Recording> idles = Collections.synchronizedList(new ArrayList<Recording>());
    private State state;

    /** The character's idle animation, noting the frames it shows. */
    private class Recording extends CharacterIdleAnimation {
        /**
         * Filled on the looper thread as elements are taken and read from the test thread, hence
         * the synchronized list.
         */
        final List<String> shown = Collections.synchronizedList(new ArrayList<String>());

        Recording() {
            // Built against the test's state, so a Recording can only be made once setUp has
            // assigned state.
            super(StateManager.getInstance(), state, new ParameterizedBackgroundInfo("beach"),
                    new ParameterizedCharacterInfo("tom", "Tom", false, true, 5, 15, CharacterSpeechEffect.NONE), true);
        }

        @Override
        public AnimationElt nextElement(boolean check) {
            AnimationElt elt = super.nextElement(check);
            // A null element is not noted, so shown holds only frames that were actually handed
            // out.
            if (elt != null) {
                shown.add(elt.frameName);
            }
            return elt;
        }
    }

    /** The engine built here lacks the program's parts: the next test starts from a new one. */
    @After
    public void tearDown() {
        Engine.killEngine();
    }

    @Before
    public void setUp() throws InterruptedException {
        // Clears any engine left by an earlier test before Main's creation builds the next one.
        Engine.killEngine();
        Robolectric.buildActivity(Main.class).create();
        engine = Engine.getInstance();
        engine.messageLooperThread = new MessageLooperThread("MessageLooper");
        // Starting and waiting inside the thread's monitor means a notify it sends once running
        // cannot slip by before wait begins; post reads the thread's handler only after that.
        synchronized (engine.messageLooperThread) {
            engine.messageLooperThread.start();
            engine.messageLooperThread.wait();
        }
        // Every getAnimatingThread call adds a new Recording to idles, so idles.get(0) is the
        // first idle the engine asked for.
        state = new State() {
            @Override
            public State resolveState(int action) {
                return this;
            }

            @Override
            public AnimatingThread getAnimatingThread() {
                Recording idle = new Recording();
                idles.add(idle);
                return idle;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public SpeechAnimation getSpeechAnimation() {
                return null;
            }
        };
        // Made current so the engine turns to this state when it needs the state's animation.
        StateManager.getInstance().setCurrentState(state);
    }

    private void post(ActionThread action) {
        // Sends message what 0 with the animation as its object; the looper thread's handler
        // decides whether to play it.
        engine.messageLooperThread.handler.sendMessage(engine.messageLooperThread.handler.obtainMessage(0, action));
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Fails with "timed out" after 5 s; between checks it runs pending main-looper work, in
        // case the tested code posts back to the main thread.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void animationPlaysItsFramesInOrderThenTheStatesAnimationResumes() throws Exception {
        final List<String> shown = Collections.synchronizedList(new ArrayList<String>());
        // The instance initializer loads every image of the tom_nono directory as this animation's
        // frames.
        final AnimatingThread nono = new AddOnLessAnimation() {
            {
                setImageDir("tom_nono");
                addAllImages();
            }

            @Override
            public AnimationElt nextElement(boolean check) {
                AnimationElt elt = super.nextElement(check);
                if (elt != null) {
                    shown.add(elt.frameName);
                }
                return elt;
            }
        };
        post(nono);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The idle only starts playing once nono has ended and the engine has asked the
                // state for its animation.
                return !idles.isEmpty() && idles.get(0).playing;
            }
        });

        // The three tom_nono frames, each shown once, in directory order.
        assertEquals(Arrays.asList("animations/tom_nono/00.png", "animations/tom_nono/01.png",
                "animations/tom_nono/02.png"), shown);
        assertFalse(nono.playing);
        // The first idle the state supplied is now the handler's current animation.
        assertTrue(engine.messageLooperThread.handler.isCurrent(idles.get(0)));
    }

    @Test
    public void idleLoopsUntilAHigherPriorityAnimationPreemptsIt() throws Exception {
        // Taken straight from the state, so it is also idles.get(0).
        final Recording idle = (Recording) state.getAnimatingThread();
        post(idle);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return idle.shown.size() >= 4;
            }
        });
        assertTrue(idle.playing);
        // However many loops have passed, the idle has shown nothing but the beach background
        // frame.
        assertEquals(Collections.singleton("animations/bg_beach/00.png"), new java.util.HashSet<String>(idle.shown));

        final AnimatingThread clip = new AddOnLessAnimation() {
            {
                setImageDir("tom_intro");
                addAllImages();
                // Looping frames 0 to 3 with repeatCount 10 keeps the clip running while the rest
                // of the test checks it.
                loopStart = 0;
                loopEnd = 3;
                repeatCount = 10;
            }
        };
        post(clip);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The clip took over and the idle stopped playing.
                return clip.playing && !idle.playing;
            }
        });

        // An array so the anonymous class can set it; await's condition reads it back.
        final boolean[] refused = new boolean[1];
        AnimatingThread lower = new AddOnLessAnimation() {
            @Override
            public void onRefuse() {
                refused[0] = true;
            }
        };
        // Posted while the clip plays, this animation is turned away: onRefuse runs and the clip
        // stays current.
        lower.withPriority(20);
        post(lower);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return refused[0];
            }
        });
        assertTrue(engine.messageLooperThread.handler.isCurrent(clip));
        // Ends the looping clip before tearDown kills the engine.
        clip.quit();
    }
}
