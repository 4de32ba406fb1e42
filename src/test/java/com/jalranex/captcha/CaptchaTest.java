/*
 * Checks with JUnit 4 the challenge text's alphabet and length, the image's size and contrast, and
 * how isValid treats right, wrong and null answers. Each test makes its own Captcha, and
 * getRandomText reads the current text so a test can compare it before and after a call.
 */
package com.jalranex.captcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Tests the challenge text, its image and the check of an answer.
 *
 */
public class CaptchaTest {

    @Test
    public void textIsFourToSevenLettersWithoutOLOrIAndResetReplacesIt() {
        Captcha captcha = new Captcha();
        Set<String> texts = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            String text = captcha.getRandomText();
            assertTrue(text, text.matches("[a-z&&[^oli]]{4,7}"));
            texts.add(text);
            captcha.reset();
        }
        // Reset runs in every round, so a set holding only one distinct value would mean reset
        // never changes the text.
        assertTrue(texts.size() > 1);
    }

    @Test
    public void imageIsDarkTextAndLinesOverLightBackground() {
        BufferedImage image = new Captcha().generateImage();
        assertEquals(180, image.getWidth());
        assertEquals(60, image.getHeight());
        boolean dark = false;
        boolean light = false;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // Masking with 0xff keeps only the blue channel, so its 0 to 255 value is what the
                // two thresholds test.
                int tone = image.getRGB(x, y) & 0xff;
                dark |= tone < 70;
                light |= tone >= 150;
            }
        }
        assertTrue(dark);
        assertTrue(light);
    }

    @Test
    public void rightAnswerInAnyCaseIsAcceptedOnce() {
        Captcha captcha = new Captcha();
        String answer = captcha.getRandomText().toUpperCase();
        assertTrue(captcha.isValid(answer));
        // The same answer fails a second time, so one correct answer cannot be reused.
        assertFalse(captcha.isValid(answer));
    }

    @Test
    public void wrongAnswerIsRefusedAndReplacesText() {
        Captcha captcha = new Captcha();
        String text = captcha.getRandomText();
        assertFalse(captcha.isValid(text + "x"));
        assertNotEquals(text, captcha.getRandomText());
    }

    @Test
    public void nullAnswerIsRefusedAndKeepsText() {
        Captcha captcha = new Captcha();
        String text = captcha.getRandomText();
        assertFalse(captcha.isValid(null));
        // A null answer leaves the current text in place, unlike a wrong answer.
        assertEquals(text, captcha.getRandomText());
    }
}
