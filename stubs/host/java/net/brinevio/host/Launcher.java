package net.brinevio.host;

import android.app.QueuedWork;

import com.google.android.gms.games.q;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Host stand-in: the device's launcher. Starts the program on the Device, plays the input script
 * named by the system property "input" and prints what the screen shows. Script, one command a
 * line: wait N (frames), tap X Y, drag X1 Y1 X2 Y2, fling X1 Y1 X2 Y2, key NAME (BACK, MENU,
 * DPAD_UP, ENTER, SPACE, A..Z, ...), stick LX LY RX RY, show. Run with:
 * mvn -q test -Dtest=Launcher -Dinput=FILE [-Ddata=DIR] [-Dcloud=DIR] [-Dfeatures=12,3,!14]
 * "data" keeps the app's data folder (files, settings) in DIR across runs, "cloud" the Play
 * stand-in's saved games; both are read before the start and written at the stop. "features"
 * turns the build's features on (N) or off (!N) before the start.
 */
public class Launcher extends Device {
    @Test
    public void run() throws Exception {
        String data = System.getProperty("data");
        String cloud = System.getProperty("cloud");
        File appData = RuntimeEnvironment.getApplication().getDataDir();
        if (data != null) {
            copy(Paths.get(data), appData.toPath());
        }
        if (cloud != null) {
            for (Path file : list(Paths.get(cloud))) {
                q.saved.put(file.getFileName().toString(), Files.readAllBytes(file));
            }
        }
        for (String f : System.getProperty("features", "").split(",")) {
            if (!f.isEmpty()) {
                feature(Integer.parseInt(f.replace("!", "")), !f.startsWith("!"));
            }
        }
        start();
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
                String[] a = line.trim().split("\\s+");
                switch (a[0]) {
                    case "wait": waitFrames(Integer.parseInt(a[1])); break;
                    case "tap": tap(Integer.parseInt(a[1]), Integer.parseInt(a[2])); break;
                    case "drag": drag(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4])); break;
                    case "fling": fling(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4])); break;
                    case "key": key(a[1]); break;
                    case "stick": stick(Float.parseFloat(a[1]), Float.parseFloat(a[2]), Float.parseFloat(a[3]), Float.parseFloat(a[4])); break;
                    case "show": show(); break;
                    default: break;
                }
            }
        } catch (Ended e) {
            System.out.println("== " + e.getMessage());
        }
        stop();
        QueuedWork.waitToFinish(); // the settings' pending writes
        if (data != null) {
            copy(appData.toPath(), Paths.get(data));
        }
        if (cloud != null) {
            Files.createDirectories(Paths.get(cloud));
            synchronized (q.saved) {
                for (Map.Entry<String, byte[]> game : q.saved.entrySet()) {
                    Files.write(Paths.get(cloud, game.getKey()), game.getValue());
                }
            }
        }
    }

    /** Copies the files under from (when it exists) to the same places under to. */
    private static void copy(Path from, Path to) throws IOException {
        Files.createDirectories(to);
        for (Path file : list(from)) {
            Path target = to.resolve(from.relativize(file));
            Files.createDirectories(target.getParent());
            Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The files under dir, none when it does not exist. */
    private static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(Files::isRegularFile).collect(Collectors.toList());
        }
    }
}
