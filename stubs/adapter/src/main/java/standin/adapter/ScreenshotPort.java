/*
 * Stand-in version adapter, not a real one: ScreenshotAccess over the stand-in game's F2
 * screenshots. While a policy is installed it picks the folder of each screenshot; once the file is
 * saved it may copy it to the clipboard (the stand-in clipboard holds text, so it takes the file's
 * path) and may replace the game's chat line with its own notice.
 */
package standin.adapter;

import java.io.File;

import neutron.spi.port.ScreenshotAccess;
import standin.game.Hooks;

final class ScreenshotPort extends Port implements ScreenshotAccess, Hooks {
    private Policy policy;

    ScreenshotPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void policy(Policy policy) {
        listen(policy != null);
        this.policy = policy;
    }

    @Override
    public boolean guiHidden() {
        return mc.hideGui;
    }

    @Override
    public File screenshotFolder(File folder) {
        File chosen = policy.directory(folder.toPath()).toFile();
        if (!chosen.equals(folder)) say("folder " + chosen);
        return chosen;
    }

    @Override
    public boolean screenshotSaved(File file) {
        if (policy.copyAutomatically()) {
            mc.clipboard = file.getPath();
            say("copied " + file.getName());
        }
        boolean replaced = policy.replaceSuccess();
        if (replaced) say("saved " + file.getName() + " without a chat line");
        return replaced;
    }
}
