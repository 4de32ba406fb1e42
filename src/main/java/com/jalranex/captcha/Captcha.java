/*
 * Generates a text challenge and renders it as a distorted image, then checks a user's answer
 * against it. The constructor creates the first text. generateImage draws a shaded, line-covered,
 * rippled background and lays separately rippled text over it. isValid compares an answer and then
 * replaces the text, so each image can be answered once. The text is the only state the public
 * methods share.
 */
package com.jalranex.captcha;

import com.jhlabs.image.RippleFilter;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.Random;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * A Captcha implementation
 *
 */
public class Captcha {

    private static final int width = 180;
    private static final int height = 60;

    /**
     * Used only for picking text characters; tones, line spacing and ripple settings use
     * Math.random.
     */
    private final Random random;
    private String randomText;

    public Captcha() {
        random = new SecureRandom();
        randomText = generateRandomText();
    }

    public String getRandomText() {
        return randomText;
    }

    public BufferedImage generateImage() {
        // Background tones fall in 150..219 and the text tone in 0..69, so dark text sits on a
        // light gray gradient.
        int bgColorToneFrom = (int)(150+Math.random()*70);
        int bgColorToneTo = (int)(150+Math.random()*70);
        Paint bgPaint = new GradientPaint(0,0,new Color(bgColorToneFrom,bgColorToneFrom,bgColorToneFrom),width,height,new Color(bgColorToneTo,bgColorToneTo,bgColorToneTo));
        int fgColorTone = (int)(Math.random()*70);
        Color fgColor = new Color(fgColorTone,fgColorTone,fgColorTone);

        BufferedImage bgImage = createBgImage(bgPaint, fgColor);
        BufferedImage textImage = createTextImage(fgColor);

        Graphics2D g2d = bgImage.createGraphics();
        // The text layer is transparent outside its glyphs, so only the letters cover the
        // background.
        g2d.drawImage(textImage, 0, 0, null);

        return bgImage;
    }

    public boolean isValid(String entry) {
        if ( entry == null ) {
            return false;
        }
        // The text is lowercase and the comparison ignores case, so "AbCd" matches "abcd".
        final boolean test = randomText.equalsIgnoreCase( entry );
        //A captcha string must be used only once.
        reset();
        return test;
    }

    public void reset() {
        randomText = generateRandomText();
    }

    private String generateRandomText() {
        // Length is 4 to 7, since 4 + [0,4) truncates to 4..7.
        final int len = (int)(4+Math.random()*4);
        // Holds twice as many random bytes as needed; the outer loop refills it until enough bytes
        // pass the filter.
        byte[] buf = new byte[len*2];
        char[] text = new char[len];
        for(int c=0; c < text.length; ) {
            random.nextBytes(buf);
            for(byte b : buf) {
            	// Keeps ASCII letters except o, l and i in either case.
            	if ((((b>='a' && b<='z') || (b>='A' && b<='Z')) && (b!='O' && b!='o' && b!='l' && b!='L' && b!='i' && b!='I'))) {
					text[c++] = (char) b;
					if (c >= text.length) {
						break;
					}
            	}
            }
        }
        return new String(text).toLowerCase();
    }

    private BufferedImage createBgImage(Paint bgPaint, Color fgColor) {
        BufferedImage bgImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = bgImage.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setPaint(bgPaint);
        g2d.fillRect(0, 0, width, height);

        drawLines(fgColor, g2d);

        rippleImage(bgImage);
        return bgImage;
    }

    private BufferedImage createTextImage(Color fgColor) {
        BufferedImage textImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = textImage.createGraphics();
        Font font = new Font("serif", Font.BOLD, 35);
        g2d.setFont(font);
        g2d.setColor(fgColor);
        //centralize text
        Rectangle2D textBounds = font.getStringBounds(randomText, g2d.getFontRenderContext());
        // Centers horizontally: for a text 100 wide, x = 90 - 50 = 40; the baseline is lowered by
        // half the text height, less the descent and 5 pixels.
        g2d.drawString(randomText, (int)(width/2 - textBounds.getWidth()/2), (int)(height/2 + textBounds.getHeight()/2 - g2d.getFontMetrics().getDescent() - 5));

        rippleImage(textImage);
        return textImage;
    }

    private void drawLines(Color color, Graphics2D g2d) {
        g2d.setColor(color);
        int i = 0;
        do {
            // Steps are 0..29 pixels, so a line may be drawn twice; the last line can fall at or
            // past the edge.
            i += (int)(Math.random()*30);
            g2d.drawLine(0, i, width, i);
        } while(i<height);
        i = 0;
        do {
            i += (int)(Math.random()*30);
            g2d.drawLine(i, 0, i, height);
        } while(i<width);
    }

    private void rippleImage(BufferedImage image) {
        //use jhlab's RippleFilter for distortion of the background and text
        RippleFilter rippleFilter = new RippleFilter();
        rippleFilter.setWaveType(RippleFilter.SINE);

        float xAmplitude = 5 + (float)(Math.random()*5);
        float xWavelength = 5 + (float)(Math.random()*5);
        float yAmplitude = 10 + (float)(Math.random()*5);
        float yWavelength = 20 + (float)(Math.random()*5);

        // Keeps amplitude no larger than wavelength: x amplitude 8.2 with wavelength 6.1 becomes
        // 6.1 and 8.2.
        if ( xAmplitude>xWavelength ) {
            float tmp = xAmplitude;
            xAmplitude = xWavelength;
            xWavelength = tmp;
        }
        if ( yAmplitude>yWavelength ) {
            float tmp = yAmplitude;
            yAmplitude = yWavelength;
            yWavelength = tmp;
        }

        rippleFilter.setXAmplitude(xAmplitude);
        rippleFilter.setXWavelength(xWavelength);
        rippleFilter.setYAmplitude(yAmplitude);
        rippleFilter.setYWavelength(yWavelength);
        // WRAP fills pixels shifted past an edge from the opposite side.
        rippleFilter.setEdgeAction(RippleFilter.WRAP);
        rippleFilter.filter(image, image);
    }

    /**
     * Returns the first audio type whose extension matches the file's, or null if none matches.
     */
    private AudioFileFormat.Type getAudioType(String file) {
        AudioFileFormat.Type[] types = AudioSystem.getAudioFileTypes();
        final String extension = getExtension(file);
        for(int i = 0; i < types.length; i++) {
            if(types[i].getExtension().equals(extension)) {
                return types[i];
            }
        }
        return null;
    }

    private String getExtension(String file) {
        // With no dot, lastIndexOf gives -1, so the whole name is returned.
        return file.substring(file.lastIndexOf('.')+1);
    }

    private static String getBasename(String path) {
        // Cuts at the last dot: "clip.wav" gives "clip"; a name with no dot is returned as is.
        int index = path.lastIndexOf(".");
        if ( index==-1 ) {
            return path;
        }
        return path.substring(0, index);
    }
}
