import com.jalranex.captcha.Captcha;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.imageio.ImageIO;

/**
 * Writes a challenge image as a PNG, asks for its text and checks the answer.
 *
 */
public class CaptchaExample {

    /**
     * Without an argument the image is written to captcha.png in the working directory.
     */
    public static void main(String[] args) throws Exception {
        String path = args.length > 0 ? args[0] : "captcha.png";
        Captcha captcha = new Captcha();
        ImageIO.write(captcha.generateImage(), "png", new File(path));
        System.out.println("Type the text in " + path + ":");
        // readLine returns null at end of input, and that null goes to isValid unchanged.
        String entry = new BufferedReader(new InputStreamReader(System.in)).readLine();
        System.out.println(captcha.isValid(entry) ? "valid" : "invalid");
    }
}
