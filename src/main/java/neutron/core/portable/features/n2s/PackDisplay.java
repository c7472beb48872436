/*
 * Draws the same pack panel as PackDisplayModule but keeps no cached state. Every draw call asks
 * SelectedPackAccess for the top pack, cleans its name and description, sizes the panel, then
 * hands the drawing to placement.drawBox as a callback. Settings are declared by name in the
 * constructor and read back by the same names through on, color and number, so renaming one means
 * changing every string that uses it.
 */
package neutron.core.portable.features.n2s;

import neutron.core.features.packdisplay.PackText;
import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.port.SelectedPackAccess;

final class PackDisplay extends Panel {
   private final SelectedPackAccess access;
   private static final float ICON_SIZE = 16.0F;
   private static final float ICON_GAP = 6.0F;
   private static final float MAX_TEXT_WIDTH = 320.0F;

   PackDisplay(SelectedPackAccess access) {
      super("Pack Display", SelectedPackAccess.class, Panel.Plate.BYTE_COUNTER, HudLayout.Anchor.RIGHT, -24, 100, 95, 70, 8, 4, -1, "{label}{value}");
      this.access = access;
      this.define("Pack Icon", true);
      this.define("Pack Description", false);
      this.define("Pack Extension", false);
      this.define("Move Title Down", true);
      this.define("Ignore Server Pack", false);
      this.define("Brackets", true);
      this.define("Bracket Color", -1);
      this.define("Description Replacement Color", -1);
      this.define("Background Height", 24);
   }

   void draw(Canvas r, Frame frame) {
      HudFont font = this.font(r, UiFont.CAPTION);
      // The pack is queried on every frame, so a change shows up on the next draw without any
      // tick.
      SelectedPackAccess.Pack pack = this.access.topPack(this.on("Ignore Server Pack"));
      // An icon needs the setting on, a pack present and hasIcon true; otherwise no icon space is
      // reserved.
      boolean icon = this.on("Pack Icon") && pack != null && pack.hasIcon();
      String description = pack == null ? "" : plainText(pack.description());
      float iconSpace = !icon ? 0.0F : 16.0F + 6.0F;
      float bracketSpace = this.on("Brackets") ? font.width("[") + font.width("]") : 0.0F;
      float availableWidth = Math.min(320.0F, Math.min(this.placement.boxWidth(0.0F), (float)frame.pixelWidth() / (float)this.placement.scale()) - 2.0F * this.padX() - iconSpace);
      // With no pack the title is "Default". The Pack Extension flag is applied directly rather
      // than choosing between two cached names.
      String packName = pack == null ? "Default" : displayName(pack.name(), this.on("Pack Extension"));
      HudFormat.Line title = this.format.row("", packName, new String[]{"name", packName, "description", description}).ellipsis(font, availableWidth - bracketSpace);
      HudFormat.Line detail = this.on("Pack Description") && !description.isEmpty() ? this.format.row("", description, new String[]{"name", packName, "description", description}).ellipsis(font, availableWidth) : null;
      boolean showDetail = detail != null && !detail.text().isEmpty();
      float titleWidth = title.width(font);
      float panelWidth = 2.0F * this.padX() + iconSpace + Math.max(titleWidth + bracketSpace, showDetail ? detail.width(font) : 0.0F);
      float textHeight = this.lineHeight(font, showDetail ? 2 : 1);
      float contentHeight = Math.max(!icon ? 0.0F : 16.0F, textHeight);
      float panelHeight = contentHeight + 2.0F * this.padY();
      if (this.framed()) {
         // Background Height is read with bounds 12 to 64 and step 1, and only framed plates use
         // it.
         panelHeight = Math.max(panelHeight, this.number("Background Height", 12.0D, 64.0D, 1.0D));
      }

      // The lambda may capture only effectively final locals. panelHeight was reassigned above, so
      // it is copied into h, and the laid-out width goes into w.
      float w = this.placement.layoutWidth(panelWidth);
      float h = panelHeight;
      this.placement.drawBox(r, frame, w, h, () -> {
         this.plate(r, w, h);
         if (icon) {
            // The pack draws its own icon, centred vertically in the panel.
            pack.drawIcon(r, this.padX(), (h - 16.0F) / 2.0F, 16.0F);
         }

         float textX = this.padX() + iconSpace;
         float textY = this.textY(0.0F, h, textHeight, this.on("Move Title Down") ? (h - textHeight) / 2.0F : this.padY());
         float textArea = w - iconSpace;
         float titleX = this.textX(iconSpace, textArea, titleWidth + bracketSpace, textX);
         if (this.on("Brackets")) {
            this.label(r, font, "[", titleX, textY, this.color("Bracket Color"));
            // The title is shifted past the opening bracket, so the closing bracket lands right
            // after the title width.
            titleX += font.width("[");
            this.label(r, font, "]", titleX + titleWidth, textY, this.color("Bracket Color"));
         }

         this.format.draw(r, font, title, titleX, textY, this.color());
         if (showDetail) {
            // The description row sits one font drawHeight plus 2 px below the title.
            this.format.draw(r, font, detail, this.textX(iconSpace, textArea, detail.width(font), textX), textY + (float)font.drawHeight + 2.0F, this.color("Description Replacement Color"));
         }

      });
   }

   static String displayName(String name, boolean keepExtension) {
      return PackText.displayName(name, keepExtension);
   }

   static String plainText(String value) {
      return PackText.plainText(value);
   }
}
