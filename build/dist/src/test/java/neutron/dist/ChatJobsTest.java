/*
 * One test per chat module (Chat, Auto Text Actions, Auto Text Hotkey), each through
 * the program as the user starts it with the module enabled in the stored preferences, in a world.
 * What the chat shows is the "[ChatAccess] row" line of its newest row; what was sent to the server
 * is the "[ChatOutput]" lines and the port's state.
 */
package neutron.dist;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatJobsTest {
    @TempDir
    Path home;

    @Test
    void chatStampsAndStacksRepeatedLines() throws Exception {
        try (Program program = Program.startWith(home, "\"Chat\": {\"enabled\": true, \"settings\": "
                + "{\"Timestamps\": true, \"Compact Duplicates\": true}}")) {
            program.send("chat hello", "tick 2", "chat hello", "tick 2").await("(x2)");
            // The § of the formatting codes is matched as any one character, whatever the output's charset.
            assertTrue(Pattern.compile("\\[ChatAccess] row .7.o\\[\\d{1,2}:\\d\\d] .rhello .7\\(x2\\)\n")
                    .matcher(program.output()).find(), program.output());
        }
    }

    @Test
    void chatBackgroundTakesAnArgbColourString() throws Exception {
        try (Program program = Program.startWith(home, "\"Chat\": {\"enabled\": true, \"settings\": "
                + "{\"Background Color\": \"#FFFF0000\", \"Background Opacity\": 0.5}}")) {
            program.send("chat hello", "tick 2").frame();
            program.await("[ChatAccess] background 80000000 -> 40ff0000");
        }
    }

    @Test
    void autoTextActionsAnswersOnlyAMatchingLine() throws Exception {
        Files.writeString(Files.createDirectories(home.resolve(".minecraft/neutron")).resolve("autotextactions.json"),
                "[{\"match\": \"^Welcome\", \"reply\": \"Hello!\"}]");
        try (Program program = Program.startWith(home, "\"Auto Text Actions\": {\"enabled\": true}")) {
            program.send("chat other", "tick 2", "state ChatOutput").await("[ChatOutput] sent=[]");
            program.send("chat Welcome!", "tick 2").await("[ChatOutput] chat Hello!");
        }
    }

    @Test
    void autoTextHotkeySendsItsMessageOnItsKey() throws Exception {
        try (Program program = Program.startWith(home, "\"Auto Text Hotkey\": {\"enabled\": true, \"settings\": "
                + "{\"Message 1\": \"hi\", \"Message 1 Key\": 35, \"Message 2\": \"/spawn\", \"Message 2 Key\": 37, "
                + "\"Message 3 Key\": 38}}")) {
            program.send("key 38 press", "tick 2", "key 35 press", "tick 2", "key 37 press", "tick 2", "state ChatOutput");
            program.await("[ChatOutput] command /spawn").await("[ChatOutput] sent=[hi, /spawn]");
        }
    }
}
