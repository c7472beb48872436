/*
 * Stand-in version adapter, not a real one: QuickplayAccess over the stand-in game. A command goes
 * to the server of the joined world and prints as the player would type it; the active world is
 * the joined one.
 */
package standin.adapter;

import java.nio.file.Path;

import neutron.spi.port.QuickplayAccess;

final class QuickplayPort extends Port implements QuickplayAccess {
    QuickplayPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void sendCommand(String command) {
        say("/" + command);
    }

    @Override
    public Path gameDirectory() {
        return mc.gameDirectory.toPath();
    }

    @Override
    public Object activeWorld() {
        return mc.level;
    }
}
