/*
 * One test per job of "Neutron Badges", each through the program as the user starts it
 * with the module enabled and its "Service URL" on the stand-in badge service, which also serves
 * the game's sign-in (the game's sessionService). What the service was sent is its log; what the
 * game was asked to show are the "[BadgePresence]" and "[PlayerWearables]" lines.
 */
package neutron.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BadgesJobsTest {
    /**
     * The same uuid keys the players.json record and the player entity spawned in the world, so
     * the service's data and the in-game player match.
     */
    static final String ALEX = "00000000-0000-0000-0000-00000000a1e5";

    @TempDir
    Path home;

    /** The stand-in service on its own data: players.json when given, and one asset blob. */
    static Service service(Path data, String players, String digest, byte[] blob) throws Exception {
        // The assets directory is created even without a blob. A null players or digest argument
        // leaves that file out, giving a service with no players or no asset.
        Files.createDirectories(data.resolve("assets"));
        if (players != null) Files.writeString(data.resolve("players.json"), players);
        if (digest != null) Files.write(data.resolve("assets").resolve(digest), blob);
        return new Service("BadgeServer", data.toString());
    }

    /** The program with Neutron Badges on the given Service URL, more module preferences, and signed in there. */
    static Program start(Path home, String url, String modules) throws Exception {
        // The preferences are written before the program starts. Neutron Badges is always enabled
        // on the given URL, and the modules text is spliced in as further JSON members, so an
        // empty string adds nothing.
        Path config = Files.createDirectories(home.resolve(".config/neutron/standalone/1.21.4")).resolve("config.json");
        Files.writeString(config, "{\"modules\": {\"Neutron Badges\": {\"enabled\": true, \"settings\": {\"Service URL\": \""
                + url + "\"}}" + (modules.isEmpty() ? "" : ", " + modules) + "}}");
        // The game's sessionService points at the same URL, so the game signs in through the badge
        // service.
        return Program.start(home).send("set sessionService " + url);
    }

    /** Waits up to 20 s for the service to log a line starting with the text. */
    static void logged(Service service, String start) throws InterruptedException {
        // 400 polls 50 ms apart give the 20 s limit. The assertion after the loop repeats the
        // check, so a timeout fails with the whole log in the message.
        for (int i = 0; i < 400 && service.log().stream().noneMatch(line -> line.startsWith(start)); i++) Thread.sleep(50);
        assertTrue(service.log().stream().anyMatch(line -> line.startsWith(start)), start + " not in " + service.log());
    }

    @Test
    void playerSignsInAndHeartbeats() throws Exception {
        // try-with-resources closes in reverse order, so the program shuts down before the
        // service, which still receives the final hidden heartbeat.
        try (Service service = service(home.resolve("service"), null, null, null);
                Program program = start(home, service.address(), "")) {
            program.send("join");
            logged(service, "heartbeat Player visible");
            // Lookup and watch lines are dropped and any trailing nb1 or visible part is cut. The
            // first four remaining lines must then be, in order, challenge, join, auth and
            // heartbeat.
            assertEquals(List.of("challenge Player", "join Player", "auth Player", "heartbeat Player"), service.log().stream()
                    .filter(line -> !line.startsWith("lookup") && !line.startsWith("watch"))
                    .map(line -> line.replaceFirst(" (nb1|visible).*", "")).limit(4).toList());
            // While key 15 is held, the game must be asked to show the player's own tab row with
            // the neutron badge.
            program.send("key 15 down", "tick 2").await("[BadgePresence] tab Player neutron");
            program.quit();
            logged(service, "heartbeat Player hidden");
        }
    }

    @Test
    void anotherPlayerShowsItsBadgeAndEquipment() throws Exception {
        String alex = "{\"" + ALEX + "\": {\"name\": \"Alex\", \"badge\": \"gold\", \"visible\": true, "
                + "\"cosmetics\": {\"head\": \"cap\", \"wings\": \"fin\"}}}";
        try (Service service = service(home.resolve("service"), alex, null, null);
                Program program = start(home, service.address(), "\"Cosmetics\": {\"enabled\": true}")) {
            program.send("join", "entity " + ALEX + " player 3 64 2 20 Alex", "tick 20");
            program.await("[BadgePresence] tab Alex gold").await("[BadgePresence] head Alex gold")
                    .await("[PlayerWearables] Alex HEAD vertices=216").await("[PlayerWearables] Alex BODY vertices=552");
            program.quit();
        }
    }

    @Test
    void aChangedOutfitReachesTheService() throws Exception {
        try (Service service = service(home.resolve("service"), null, null, null);
                Program program = start(home, service.address(), "")) {
            // These are the same menu clicks as CosmeticsJobsTest.wardrobe, enabling Cosmetics
            // from the outfit panel, so the first heartbeat carries an empty outfit. Picking the
            // head card then must send head=cap.
            program.send("join", "key 54 press", "tick 2", "click 365 434", "tick 2", "click 747 134", "tick 2");
            logged(service, "heartbeat Player visible cosmetics={}");
            program.send("click 365 84", "tick 1", "click 391 235", "tick 2");
            logged(service, "heartbeat Player visible cosmetics={head=cap}");
            program.quit();
        }
    }

    @Test
    void aRefusedServiceUrlSendsNothing() throws Exception {
        try (Service service = service(home.resolve("service"), null, null, null);
                Program program = start(home, "http://badges.invalid/", "\"Cosmetics\": {\"enabled\": true, "
                        + "\"settings\": {\"Head\": \"ribbon\"}}")) {
            program.send("set sessionService " + service.address(), "join", "key 15 down", "tick 60");
            String output = program.quit();
            assertTrue(output.contains("[BadgePresence] configure tab=true head=true"), output);
            assertTrue(service.log().isEmpty(), service.log().toString());
            assertTrue(!output.contains("[BadgePresence] tab") && !output.contains("local HEAD"), output);
        }
    }

    @Test
    void nickHiderHidesTheRealNameInTheOwnBadgeRow() throws Exception {
        try (Service service = service(home.resolve("service"), null, null, null);
                Program program = start(home, service.address(), "\"Nick Hider\": {\"enabled\": true}")) {
            program.send("join", "key 15 down", "tick 2");
            program.await("[BadgePresence] configure tab=true head=true nickHider=true").await("[BadgePresence] tab You neutron");
            // With Nick Hider on, the own row shows You, and the real name Player must never
            // appear in a tab row.
            assertTrue(!program.quit().contains("[BadgePresence] tab Player"));
        }
    }
}
