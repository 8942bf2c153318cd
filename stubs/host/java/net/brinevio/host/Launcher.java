package net.brinevio.host;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * Host stand-in: the device's launcher. Starts the program on the Device, plays the input script
 * named by the system property "input" and prints what the screen shows. Script, one command a
 * line: wait N (frames), tap X Y, drag X1 Y1 X2 Y2, key NAME (BACK, MENU, DPAD_UP, ENTER, SPACE,
 * A..Z, ...), show. Run with: mvn -q test -Dtest=Launcher -Dinput=FILE
 */
public class Launcher extends Device {
    @Test
    public void run() throws Exception {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
            String[] a = line.trim().split("\\s+");
            switch (a[0]) {
                case "wait": waitFrames(Integer.parseInt(a[1])); break;
                case "tap": tap(Integer.parseInt(a[1]), Integer.parseInt(a[2])); break;
                case "drag": drag(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4])); break;
                case "key": key(a[1]); break;
                case "show": show(); break;
                default: break;
            }
        }
        stop();
    }
}
