/*
 * One test per job of account switching: each starts the program through the launcher stand-in
 * (bundle, session-request.json and accounts.json for Steve, offline and signed in, and Alex, a
 * Microsoft account), opens the menu's Accounts page (the rail's last link at (737, 434); the rows
 * at y 90 and 127, one row lower once a status line shows) and checks the session files, the
 * frame and the stand-in game's user.
 */
package neutron.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccountsJobsTest {
    @TempDir
    Path home;

    private Path session() {
        return home.resolve("bundle/session-1");
    }

    /** The uuid the launcher gave an account. */
    private String id(String name) throws Exception {
        List<?> accounts = (List<?>) Program.json(session().resolve("accounts.json")).get("accounts");
        return accounts.stream().map(Map.class::cast).filter(account -> name.equals(account.get("name")))
                .map(account -> (String) account.get("id")).findFirst().orElseThrow();
    }

    /** Started by the launcher stand-in; the menu opened with its key, on the title screen or in a world; the Accounts page. */
    private Program accountsPage(boolean inWorld) throws Exception {
        Program program = Program.launched(home, "Steve", "Alex:microsoft");
        if (inWorld) program.send("join", "tick 2", "key 54 press");
        else program.send("key 54 down", "tick 2", "key 54 up");
        return program.send("tick 2", "click 737 434", "tick 2");
    }

    @Test
    void writesHelloForTheAcceptedRequest() throws Exception {
        try (Program program = Program.launched(home, "Steve")) {
            Map<String, Object> hello = Program.json(session().resolve("hello.json"));
            assertEquals("Hello", hello.get("type"));
            assertEquals(2, ((Number) hello.get("protocolVersion")).intValue());
            assertEquals(Program.json(session().resolve("accounts.json")).get("bundleId"), hello.get("bundleId"));
            assertEquals("verified", hello.get("supportTier"));
            program.quit();
        }
    }

    @Test
    void menuKeyOpensTheMenuOnTheTitleScreen() throws Exception {
        try (Program program = Program.launched(home, "Steve")) {
            program.send("key 54 down", "tick 2", "key 54 up").await("[ScreenFactory] open CLICK_GUI");
            program.quit();
        }
    }

    @Test
    void accountsPageListsTheLaunchersAccountsAndMarksTheCurrent() throws Exception {
        try (Program program = accountsPage(false)) {
            BufferedImage page = program.frame();
            assertNotEquals(page.getRGB(300, 250), page.getRGB(300, 127));
            assertNotEquals(page.getRGB(58, 127), page.getRGB(58, 90));
            program.quit();
        }
    }

    @Test
    void switchingWhileDisconnectedChangesTheUser() throws Exception {
        try (Program program = accountsPage(false)) {
            int ring = program.frame().getRGB(58, 90);
            program.send("click 400 127", "tick 20", "state").await("user=Alex/" + id("Alex"));
            assertEquals(ring, program.frame().getRGB(58, 165));
            program.send("key 1 press", "tick 2", "join", "state").await("LocalPlayer name=Alex uuid=" + id("Alex"));
            program.quit();
        }
    }

    @Test
    void switchingInAWorldIsRefused() throws Exception {
        try (Program program = accountsPage(true)) {
            BufferedImage before = program.frame();
            program.send("click 400 127", "tick 10", "state");
            assertTrue(Program.changed(before, program.frame(), 57, 75, 300, 30) > 100);
            assertTrue(program.quit().contains("user=Steve/" + id("Steve")));
        }
    }
}
