/*
 * Stand-in for tapping the app's icon on a phone: starts the app through Phone, prints the texts on
 * its screen and saves a screenshot (target/screenshot.png, or the file that -Dscreenshot names).
 * -Ddemos=FOLDER first copies that folder's files into BlackBoneDemos on the external storage.
 * Run it with: mvn -B test -Dtest=PhoneLauncher
 */
package one.blackb.demo.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneLauncher {

    @Test
    public void tapIcon() throws Exception {
        String demos = System.getProperty("demos");
        if (demos != null && !demos.isEmpty())
            Phone.copyToDemos(new File(demos));
        Phone phone = Phone.start();

        View screen = phone.activity.getWindow().getDecorView();
        printTexts(screen);
        System.out.println("service state: " + phone.service.getState() + ", source: " + phone.service.getDataSource());

        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File file = new File(System.getProperty("screenshot", "target/screenshot.png"));
        try (OutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            System.out.println("text: " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
