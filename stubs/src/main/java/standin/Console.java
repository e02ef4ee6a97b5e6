/* The stand-in hosts' console: every line they print is also kept here, where tests read it. */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Console {
    private static final List<String> OUTPUT = Collections.synchronizedList(new ArrayList<>());

    /** Every line printed since the JVM started (or since a test cleared it). */
    public static List<String> output() {
        return OUTPUT;
    }

    public static void print(String line) {
        OUTPUT.add(line);
        System.out.println(line);
    }
}
