/*
 * Runs the app as a console session. main runs the single test through JUnitCore, prints each
 * failure's trace, and exits with 0 on success and 1 otherwise. The test launches the app through
 * Host and prints the screen. It then passes each input line to Host, reprinting after every
 * command, until quit or end of input, and finally closes all activities.
 */
package start;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app under Robolectric against the stand-in server and reads one
 * command a line from standard input: click <id|text>, type <id> <text>, pick <id> <index>,
 * back, quit. After each it prints what is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        // Going through JUnitCore lets the RobolectricTestRunner named in @RunWith set up the
        // Android environment that Host needs.
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host host = new Host(System.out);
        host.launch();
        host.print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // The limit of 3 keeps spaces in the last part: "type edt_name John Smith" gives w[2]
            // = "John Smith".
            String[] w = line.trim().split(" ", 3);
            try {
                if (w[0].equals("quit")) {
                    break;
                } else if (w[0].equals("click")) {
                    // Everything after "click " (six characters) is the key, so a text with spaces
                    // works. A bare "click" throws and is reported below.
                    host.click(line.trim().substring(6));
                } else if (w[0].equals("type")) {
                    host.type(w[1], w.length > 2 ? w[2] : "");
                } else if (w[0].equals("pick")) {
                    host.pick(w[1], Integer.parseInt(w[2]));
                } else if (w[0].equals("back")) {
                    host.back();
                } else if (!w[0].isEmpty()) {
                    System.out.println("commands: click <id|text>, type <id> <text>, pick <id> <index>, back, quit");
                    continue;
                }
            } catch (RuntimeException e) {
                // A bad id, a missing word or a non-number index is reported, and the loop goes on
                // to reprint.
                System.out.println("!! " + e);
            }
            host.print();
        }
        // Reached after quit or end of input; it ends every activity still open.
        host.close();
    }
}
