/*
 * Runs the song screen under Robolectric at a 411x731 dp size with native graphics. It prints the
 * toolbar title, each row's shown texts and the control bar, then draws the window into
 * target/screenshot.png.
 */
package com.music.ParmishVermaSongs;

import android.graphics.*;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;

/** The start (README): runs the screen with AppHost, prints it, writes target/screenshot.png */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        try (AppHost host = AppHost.install()) {
            Audio522385 screen = host.launch().get();
            RecyclerView list = screen.findViewById(R.id.recycler);
            // Waits only for the first child, so the rows printed are those already laid out at
            // that moment.
            host.waitFor(() -> list.getChildCount() > 0);
            System.out.println("Toolbar: " + screen.getSupportActionBar().getTitle());
            for (int i = 0; i < list.getChildCount(); i++)
                System.out.println("Row:" + texts(list.getChildAt(i)));
            System.out.println("Controls:" + texts(screen.findViewById(R.id.music_controls))
                    + (screen.findViewById(R.id.play).isShown() ? " | play" : " | pause") + " shows");
            View root = screen.getWindow().getDecorView();
            // The decor view must already be laid out; a zero width or height makes createBitmap
            // throw IllegalArgumentException.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target directory must exist, or FileOutputStream throws FileNotFoundException.
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static String texts(View view) {
        // Walks the tree depth-first and adds " | text" for each TextView whose isShown is true.
        // Children of a hidden group are still visited but fail isShown, so they add nothing.
        String texts = view instanceof TextView && view.isShown() ? " | " + ((TextView)view).getText() : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
            texts += texts(((ViewGroup)view).getChildAt(i));
        return texts;
    }
}
