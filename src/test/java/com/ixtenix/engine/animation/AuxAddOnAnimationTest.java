/*
 * Writes an add-on's frames and coordinate files for the tom character into the assets directory,
 * enables the add-on for tom, and checks where a talk animation places the overlay on each frame.
 * Coordinates are given in iPad units and mapped onto the animation's frames. A "def" line makes a
 * frame fall back to the default overlay image.
 */
package com.ixtenix.engine.animation;

import static org.junit.Assert.assertEquals;

import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.addon.AddOn;
import com.ixtenix.tomformessenger.Main;
import com.ixtenix.tomformessenger.animation.LowAuxAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * An add-on installed into the data directory, as the downloader leaves it, is worn by the
 * character it fits.
 */
@RunWith(RobolectricTestRunner.class)
public class AuxAddOnAnimationTest {

    private static void write(String path, String text) throws IOException {
        // Paths are relative to the application's assets directory; missing parent directories are
        // created first.
        File file = new File(TalkingFriendsApplication.getAssetsDirectory(), path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private static void assertFrame(List<BitmapProxy> frames, String path, int x, int y) {
        // Each frame carries exactly one overlay; its placement is read back from sourceWidth and
        // sourceHeight.
        assertEquals(1, frames.size());
        assertEquals(path, frames.get(0).path);
        assertEquals(x, frames.get(0).sourceWidth);
        assertEquals(y, frames.get(0).sourceHeight);
    }

    @Test
    public void overlayIsPlacedFromItsCoordinates() throws IOException {
        Main main = Robolectric.buildActivity(Main.class).create().get();
        write("animations/tom_talk/hat/00.png.sd", "");
        write("animations/tom_talk/hat/01.png.sd", "");
        // One line per talk frame: the first and third give a position, the second is "def", and
        // the third line's fifth field is the layer.
        write("animations/tom_talk/hat/coordsIpad.csv", "253,100\ndef\n553,300,a,b,7\n");
        write("animations/default/hat/hat.png", "");
        write("animations/default/hat/coordsIpad.csv", "400,50\n");
        AddOn hat = new AddOn("hat", null, null, 0, null, null, null, null, null, null, null, null, null, 0, null,
                null, null, null, 0, 0, 5, null, "tom", null, null, null);
        // Enabled, with tom as the current character, so the talk animation picks the hat up.
        main.addOnManager.enabledAddOns.add(hat);
        main.characterManager.currentCharacterId = "tom";

        LowAuxAnimation talk = new LowAuxAnimation() {
            {
                setImageDir("tom_talk");
                addAllImages();
            }
        };

        // iPad coordinates: 43 off on x, then 1024 wide scaled to the 320-wide frames
        assertFrame(talk.getAddOnFrames(0), "animations/tom_talk/hat/00.png", 66, 31);
        assertFrame(talk.getAddOnFrames(1), "animations/default/hat/hat.png", 112, 16);
        // The second tom_talk hat file serves frame 2 because frame 1 used the default: (553 - 43)
        // * 320 / 1024 = 159.4 gives 159, and 300 * 320 / 1024 = 93.75 gives 94.
        assertFrame(talk.getAddOnFrames(2), "animations/tom_talk/hat/01.png", 159, 94);
        // The layer 7 from the third coordinate line ends up on frame 2's mapped element.
        assertEquals(7, talk.auxAnimations.get(0).getMappedElement(2).layer);
    }
}
