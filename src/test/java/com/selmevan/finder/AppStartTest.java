/*
 * Smoke test of app start. It puts three small files into folders of the test storage, starts the
 * app through AppTestBase, and draws the window's decor view into a bitmap saved as
 * target/start.png. It then prints every visible non-empty text and asserts that the folder page
 * is shown.
 */
package com.selmevan.finder;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the real MainActivity with the real MainApplication through the activity
 * lifecycle, saves a picture of the screen to target/start.png and prints the texts it shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestBase {

    @Test
    public void appOpensOnTheFolderPage() throws Exception {
        write("DCIM/Camera/photo.jpg", "not really a photo");
        write("Music/song.mp3", "not really a song");
        write("Download/notes.txt", "notes");
        startApp();
        View root = activity.getWindow().getDecorView();
        // Math.max(1, ...) keeps createBitmap from getting a zero size, which it rejects, when the
        // decor view has no laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so the target directory must already exist.
        try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Screen texts:\n" + texts);
        assertTrue(activity.getFolderPage().isShown());
    }

    /**
     * Walks the view tree depth-first; a view that is not VISIBLE is skipped together with all of
     * its children.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.append("  ").append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }
}
