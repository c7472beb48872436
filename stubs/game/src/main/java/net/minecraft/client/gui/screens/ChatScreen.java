/*
 * Stand-in, not the real game: the chat screen (T in a world): a text field at the bottom that the
 * typed characters go into; Backspace (14) deletes the last one, Enter (28) sends the line as the
 * player's chat message and closes the screen.
 */
package net.minecraft.client.gui.screens;

import java.awt.Graphics2D;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;

public class ChatScreen extends Screen {
    public final EditBox input = new EditBox(2, 0, 0, 12);

    public ChatScreen() {
        super("Chat");
    }

    @Override
    public void render(Graphics2D g, int width, int height) {
        Minecraft mc = Minecraft.getInstance();
        input.y = (int) (height / mc.guiScale) - 14;
        input.width = (int) (width / mc.guiScale) - 4;
        input.render(g, (int) mc.guiScale);
    }

    @Override
    public void charTyped(int codePoint) {
        input.insert(codePoint);
    }

    @Override
    public void keyPressed(int code) {
        Minecraft mc = Minecraft.getInstance();
        if (code == 14) input.backspace();
        else if (code == 28) {
            if (!input.value.isEmpty()) {
                mc.chat.add("<" + mc.player.name + "> " + input.value);
                System.out.println("[Game] chat sent: " + input.value);
            }
            mc.setScreen(null);
        } else super.keyPressed(code);
    }
}
