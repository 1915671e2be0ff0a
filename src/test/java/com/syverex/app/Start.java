package com.syverex.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start here, where Robolectric is Android: MainActivity is built as Android builds it,
 * then each line of the file named by -Dcalls ("SyverexPhone.setKey {"key":"..."}": plugin,
 * method, JSON options) is posted to the bridge as the page would, and each answer is printed.
 * Run with: mvn -q test -Dtest=Start -Dcalls=calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Page page = new Page();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] parts = line.trim().split("\\s+", 2);
            int dot = parts[0].indexOf('.');
            if (dot < 0) continue;
            System.out.println("> " + line.trim());
            for (String answer : page.call(parts[0].substring(0, dot), parts[0].substring(dot + 1),
                    parts.length > 1 ? parts[1] : "{}")) {
                System.out.println(answer);
            }
        }
    }
}
