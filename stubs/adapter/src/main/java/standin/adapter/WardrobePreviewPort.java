/*
 * Stand-in version adapter, not a real one: WardrobePreview, the game renderer the menu's wardrobe
 * borrows. outfit draws the equipped parts plainly into the menu frame on an invisible player
 * (head and face on the head, cape and wings behind the body, the pet at the shoulder, the shield
 * on the back or the holding arm) and prints what it was given whenever that changes, one line a
 * part: "[WardrobePreview] outfit HEAD vertices=216 colours=… texture=null". item draws one part
 * centred, at the scale and yaw the callers pass in place of width and height. A part with the
 * texture "custom" takes the cape file registered by customCape, read from
 * <game dir>/neutron/cosmetics/capes.
 */
package standin.adapter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import neutron.core.render.UiCanvas;
import neutron.spi.Canvas;
import neutron.spi.port.CosmeticGeometry;
import neutron.spi.port.WardrobePreview;

final class WardrobePreviewPort extends Port implements WardrobePreview {
    private MeshPainter.CapeFile cape = new MeshPainter.CapeFile();
    private final Shown drawn = new Shown();

    WardrobePreviewPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public int customCape(String filename) {
        return cape.frames(mc.gameDirectory, filename);
    }

    @Override
    public void release() {
        cape = new MeshPainter.CapeFile();
        drawn.clear();
    }

    @Override
    public void outfit(Canvas canvas, List<? extends Model> models, float x, float y, float scale, float yaw) {
        MeshPainter painter = new MeshPainter();
        List<String> lines = new ArrayList<>();
        for (Model model : models) {
            float[] at = switch (model.slot()) {
                case HEAD, FACE -> new float[] {0, 0, 0, 0};
                case CAPE, WINGS -> new float[] {0, 0, 2.5f, 0};
                case PET -> new float[] {6, 0, 0, 0};
                case SHIELD -> model.onBack() ? new float[] {0, 6, 3.5f, 0}
                        : model.rightArm() ? new float[] {-1, 6, -3, 180} : new float[] {1, 6, -3, 180};
            };
            CosmeticGeometry.Part part = model.slot() == Slot.SHIELD && !model.onBack()
                    ? model.rightArm() ? CosmeticGeometry.Part.RIGHT_ARM : CosmeticGeometry.Part.LEFT_ARM
                    : CosmeticGeometry.Part.BODY;
            model.emit(painter.begin(MeshPainter.pivot(part), at[0], at[1], at[2], at[3], texture(model)));
            lines.add("outfit " + model.slot() + " " + painter.counted() + " texture="
                    + (model.localImage() != null ? "local" : model.texture()));
        }
        ((UiCanvas) canvas).nativeGui(0, 0, g -> painter.paint((Graphics2D) g, x, y, scale, yaw, false));
        drawn.update(this, lines);
    }

    /** The callers pass (x, y, scale, yaw) in place of (x, y, width, height). */
    @Override
    public void item(Canvas canvas, Model item, float x, float y, float scale, float yaw) {
        MeshPainter painter = new MeshPainter();
        item.emit(painter.begin(new float[3], 0, 0, 0, 0, texture(item)));
        ((UiCanvas) canvas).nativeGui(0, 0, g -> painter.paint((Graphics2D) g, x, y, scale, yaw, true));
    }

    @Override
    public boolean card(Canvas canvas, String texture, float x, float y, float width, float height) {
        return false;
    }

    private BufferedImage texture(Model model) {
        if (model.localImage() != null) return model.localImage();
        return "custom".equals(model.texture()) ? cape.image : MeshPainter.texture(model.texture());
    }
}
