/*
 * Builds the talking part of a recording from speech-processing callbacks. Each update maps the
 * processing frame index to a recorder frame that follows the intro frames. It appends the
 * incoming samples to one Speech object and writes a background frame plus a talk frame chosen by
 * peak amplitude. When the speed-adjusted frame count exceeds the 100 ms frames that fit between
 * the recorder's start and end times, it stops recording and the listener and posts action -15 on
 * the GUI thread. After that, further calls are ignored.
 */
package com.ixtenix.tomformessenger.animation;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.Recorder;
import com.ixtenix.engine.animation.BitmapProxy;
import com.ixtenix.engine.sound.Speech;
import com.ixtenix.engine.soundProcessing.SoundProcessing;
import com.ixtenix.gamelogic.StateManager;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.animations.AddOnLessAnimation;
import com.ixtenix.talkingfriends.animations.AuxAnimation;
import com.ixtenix.tomformessenger.Main;
import com.ixtenix.tomformessenger.gamelogic.background.BackgroundInfo;
import com.ixtenix.tomformessenger.gamelogic.character.CharacterInfo;

import java.util.ArrayList;
import java.util.List;

public class CharacterTalkAnimation implements SoundProcessing.UpdateFramesCallback {

    /**
     * Shared by all instances and allocated once, on the first update that finds no recorded
     * speech.
     */
    private static short[] speechBuffer;

    private final Recorder recorder;
    private final AddOnLessAnimation addOnAnimation;
    private final AuxAnimation auxAnimation;

    /**
     * speedPercent from the character settings. A value of 0 counts frames one-to-one, and 50
     * counts each frame as 1.5.
     */
    private final float speedFactor;

    private Speech speech;
    /**
     * Subtracted from every shifted frame index so that the first talk frame lands right after the
     * intro.
     */
    private int speechOffset;
    private boolean finished;

    public CharacterTalkAnimation(Recorder rec, final BackgroundInfo background, final CharacterInfo character) {
        recorder = rec;

        this.addOnAnimation = new AddOnLessAnimation() {
            {
                resolution = 480f;
                setImageDir(background.getResourceName()+"_480");
                addImage(background.getAnimationIndex(character.isHighBackground()));
            }
        };

        this.auxAnimation = new LowAuxAnimation() {
            {
                resolution = 480f;
                setImageDir(character.getId()+"_talk");
                addAllImages();
            }
        };

        this.speedFactor = character.getSoundProcessingSettings().speedPercent;
    }

    @Override
    public void update(int frameIndex, int maxSpAmp, short[] speech, boolean peakFound) {
        if (finished) return;

        int introFrameCount = ((Main) TalkingFriendsApplication.getMainActivity()).introFrameCount;

        frameIndex += introFrameCount;

        // While no Speech is attached yet, the offset is recalculated on each call so that call
        // maps to introFrameCount. For example, introFrameCount 20 and an incoming index of 7 give
        // offset 7 and recorder frame 20.
        if (this.speech == null && frameIndex > introFrameCount) {
            speechOffset = frameIndex - introFrameCount;
        }

        frameIndex -= speechOffset;

        // No frame for speaker
        final int frames = (int)((frameIndex - introFrameCount) * ((speedFactor + 100f) / 100f));
        final int haveFrames = (int)((recorder.endTime - recorder.startTime) / 100L);

        // Timed out
        if (haveFrames < frames) {
            // The frame being processed becomes the end frame, and nothing is drawn for it.
            recorder.currentFrame = frameIndex;
            finished = true;
            recorder.endFrame = frameIndex;
            recorder.stopRecording(false, true);
            Engine.getInstance().guiHandler.post(new Runnable() {
                @Override
                public void run() {
						// The action is fired from the GUI handler rather than from this
						// callback's thread.
						StateManager.getInstance().fireAction(-15);
                }
            });                
            Engine.getInstance().listener.stop();
            Engine.getInstance().listener.clearSPBuffer();
            Engine.getInstance().listener.clear();
        }
        // Have frame for speaker
        else {
            recorder.currentFrame = frameIndex;
            // A Speech that the intro already placed on frame 0 is reused, so talk samples
            // continue the intro's buffer.
            if (this.speech == null && recorder.frameSounds[0] != null && recorder.frameSounds[0].size() != 0) // recorded speech
                this.speech = (Speech) recorder.frameSounds[0].get(0);
            if (this.speech == null) {
                if (speechBuffer == null) {
                    // The length is timeout × 1.5 truncated to whole seconds, times samplingRate.
                    // For example, 5000 ms gives 7 × 44100 = 308700 samples.
                    int length = (int)(TalkingFriendsApplication.getMainActivity().getRecorderTimeoutMs() * 1.5f / 1000.0f)
                                    * TalkingFriendsApplication.samplingRate;
                    speechBuffer = new short[length];
                }
                this.speech = new Speech(speechBuffer, 0);
                // Without intro speech, a Speech over the shared buffer starts at the current
                // frame.
                recorder.frameSounds[frameIndex] = new ArrayList<>(1);
                recorder.frameSounds[frameIndex].add(this.speech);
            }
            // Frames outside the recorder's arrays get no samples or images.
            if (frameIndex < 0 || frameIndex >= recorder.backgroundFrames.length)
                return;
            this.speech.extendSound(speech);
            // The listener turns the peak amplitude into a talk frame index, and that index
            // selects the aux frame and its add-ons.
            int i = Engine.getInstance().listener.getFrameForAmplitude(maxSpAmp);

            recorder.backgroundFrames[frameIndex] = new BitmapProxy(addOnAnimation.getElement(0).frameName);
            recorder.auxFrames[frameIndex] = createFrameProxies(i);
            try {
                recorder.encoder.update(frameIndex);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    private ArrayList<BitmapProxy> createFrameProxies(int index) {
        List<BitmapProxy> list = auxAnimation.getAddOnFrames(index);
        ArrayList<BitmapProxy> frameProxies = new ArrayList<BitmapProxy>(list.size() + 1);
        frameProxies.add(new BitmapProxy(auxAnimation.getElement(index).frameName));
        frameProxies.addAll(list);
        return frameProxies;
    }
}
