package com.soltavia.apiarybook;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the app as the home screen would, lets the splash route
 * run, applies the user's input given in -Dstart.input, then prints the screen it shows and saves
 * it as target/start/screen.png. The app's data dir is kept in target/device between starts, as
 * on a phone; mvn clean is a fresh install. Input: steps separated by ";", each one of
 * click:viewId, type:viewId=text, menu:itemId, nav (the toolbar's drawer or up button), back,
 * wait:millis.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private static final Path DEVICE = Path.of("target", "device");

    @Test
    public void start() throws IOException {
        Path data = AppHost.app().getDataDir().toPath();
        copy(DEVICE, data);
        AppHost.backend();
        // the clock Android's own views read (the dashboard's date) starts at the epoch under Robolectric
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());

        AppHost host = AppHost.launch().wait(2000);
        for (String step : System.getProperty("start.input", "").split(";")) {
            step = step.trim();
            if (step.startsWith("click:")) {
                host.click(step.substring(6));
            } else if (step.startsWith("type:")) {
                String[] parts = step.substring(5).split("=", 2);
                host.type(parts[0], parts[1]);
            } else if (step.startsWith("menu:")) {
                host.menu(step.substring(5));
            } else if (step.equals("nav")) {
                host.nav();
            } else if (step.equals("back")) {
                host.back();
            } else if (step.startsWith("wait:")) {
                host.wait(Integer.parseInt(step.substring(5)));
            }
        }

        if (host.top() == null) {
            // the last screen finished, as the account screen's skip does after the first tour
            System.out.println("== the app closed");
        } else {
            File png = host.screenshot(new File("target/start/screen.png"));
            System.out.println("== " + host.top().getClass().getName());
            System.out.println("title: " + host.title());
            System.out.println(host.screenText());
            System.out.println("== screenshot: " + png.getPath());
        }
        copy(data, DEVICE);
    }

    private static void copy(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files.sorted(Comparator.naturalOrder())::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
