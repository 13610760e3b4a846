/*
 * Builds a MovingAnimation from an inline movingAnim element with one "tap" frame, a 100x100 size
 * and a duration of 1, varying only the position attributes. It calls update with a step of 0.1
 * and reads x, y and isEnded.
 */
package com.norlaren.android.advisor.animations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertTrue;

/** Where a moving animation starts and which way it goes, on a 720x1280 screen. */
@RunWith(RobolectricTestRunner.class)
public class MovingAnimationTest {

    private MovingAnimation moving(String attributes) throws Exception {
        // Only the attributes vary between cases; size, duration and frame stay the same.
        String xml = "<movingAnim width=\"100\" height=\"100\" duration=\"1\" " + attributes + "><frame img=\"tap\"/></movingAnim>";
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
        // The scale is set before the animation is built, and init is then given the same 720x1280
        // size.
        BitmapLoader.initScale(720, 1280);
        MovingAnimation animation = new MovingAnimation(root, RuntimeEnvironment.getApplication());
        animation.init(720, 1280);
        return animation;
    }

    @Test
    public void cyclicAnimationsMoveTowardsTheirEnd() throws Exception {
        MovingAnimation toLeft = moving("start_rel=\"rightCenter\" rel=\"leftCenter\" distance=\"100\"");
        int x = toLeft.x;
        toLeft.update(0.1f);
        assertTrue(toLeft.x + " < " + x, toLeft.x < x);

        MovingAnimation up = moving("start_rel=\"centerBottom\" rel=\"centerTop\" distance=\"100\"");
        int y = up.y;
        up.update(0.1f);
        assertTrue(up.y + " < " + y, up.y < y);

        // Both ends given: the path is widened to whole steps on both sides, so it starts off screen.
        MovingAnimation toRight = moving("start_rel=\"leftCenter\" rel=\"rightCenter\" distance=\"100\" start_x=\"0\" start_y=\"0\" end_x=\"0\" end_y=\"0\"");
        // A negative x means the first position lies left of the screen edge.
        assertTrue(toRight.x + " < 0", toRight.x < 0);

        // A span shorter than one step is still one cycle.
        MovingAnimation shortSpan = moving("start_rel=\"center\" rel=\"leftCenter\" distance=\"1000\"");
        shortSpan.update(0.1f);
        // 360 is half of 720: after one step a path starting at the centre has moved left, but not
        // to or past the left edge.
        assertTrue(shortSpan.x + " in (0, 360)", shortSpan.x > 0 && shortSpan.x < 360);
    }

    @Test
    public void anEndThatStaysOffScreenEndsTheAnimation() throws Exception {
        // Both ends lie left of the screen, at -500 and -900, with distance 0.
        MovingAnimation offScreen = moving("start_rel=\"leftCenter\" rel=\"rightCenter\" distance=\"0\" start_x=\"-500\" start_y=\"0\" end_x=\"-900\" end_y=\"0\"");
        offScreen.update(0.1f);
        assertTrue(offScreen.isEnded());
    }
}
