/*
 * Registers a HUD element that shows the pack chosen by RenderAccess.PackDisplay.topPack,
 * optionally with its icon, brackets and its description as a second row. onTick polls the pack
 * every tick but rebuilds the cleaned name and description only when the pack reference changes.
 * drawHud reads only those cached fields to size, place and draw the panel each frame. onDisable
 * puts the cache back to the "Default" state, so the first tick after re-enabling rebuilds
 * everything.
 */
package neutron.core.module.mods.packdisplay;

import java.awt.image.BufferedImage;

import neutron.core.features.packdisplay.PackText;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFont;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.hud.HudStyle;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

public final class PackDisplayModule extends HudElement {
   private static final float ICON_SIZE = 16.0F;
   private static final float ICON_GAP = 6.0F;
   private static final float MAX_TEXT_WIDTH = 320.0F;
   private final RenderAccess.PackDisplay packs;
   private final PackIcon icon = new PackIcon();
   private final BoolSetting packIcon;
   private final BoolSetting packDescription;
   private final BoolSetting packExtension;
   private final BoolSetting moveTitleDown;
   private final BoolSetting ignoreServerPack;
   private final BoolSetting brackets;
   private final ColorSetting bracketColor;
   private final ColorSetting descriptionColor;
   private final NumberSetting backgroundHeight;
   private final HudFormat display;
   /**
    * The last pack reference seen by onTick. It is compared by identity, so the text is recomputed
    * only when a different object comes back.
    */
   private Object activePack;
   private BufferedImage activeIcon;
   private String name;
   /**
    * Kept next to name so drawHud can switch on Pack Extension without recomputing either string.
    */
   private String nameWithoutExtension;
   private String description;

   private PackDisplayModule(GameAccess game, RenderAccess.PackDisplay packs) {
      super(game, "Pack Display", "Shows the highest-priority active resource pack.", Category.HUD, 95.0F, 70.0F, HudLayout.Anchor.RIGHT, -24.0F, 100.0F, 16777215, HudStyle.Panel.LEGACY_BYTE_COUNTER, 8, 4);
      this.packIcon = (BoolSetting)this.register(new BoolSetting("Pack Icon", true));
      this.packDescription = (BoolSetting)this.register(new BoolSetting("Pack Description", false));
      this.packExtension = (BoolSetting)this.register(new BoolSetting("Pack Extension", false));
      this.moveTitleDown = (BoolSetting)this.register(new BoolSetting("Move Title Down", true));
      this.ignoreServerPack = (BoolSetting)this.register(new BoolSetting("Ignore Server Pack", false));
      this.brackets = (BoolSetting)this.register(new BoolSetting("Brackets", true));
      this.bracketColor = (ColorSetting)this.register(new ColorSetting("Bracket Color", 16777215));
      this.descriptionColor = (ColorSetting)this.register(new ColorSetting("Description Replacement Color", 16777215));
      this.backgroundHeight = (NumberSetting)this.register(new NumberSetting("Background Height", 12.0D, 64.0D, 1.0D, 24.0D));
      this.display = new HudFormat(this, this.style, "", "{label}{value}", "Title and description rows: {label} prefix, {value} row text, {name} pack name, {description} pack description");
      this.name = "Default";
      this.nameWithoutExtension = "Default";
      this.description = "";
      this.packs = packs;
   }

   public static void register(ModuleManager modules, GameAccess game) {
      RenderAccess.PackDisplay packs = game == null ? null : game.packDisplay();
      // With no game, the module is still registered, with null packs. With a game that offers no
      // pack display, nothing is registered.
      if (game == null || packs != null) {
         modules.register(new PackDisplayModule(game, packs));
      }
   }

   public void onTick() {
      // Outside a world pack is null, so the cached strings become whatever packs reports for
      // null.
      Object pack = this.game.isInWorld() ? this.packs.topPack(this.ignoreServerPack.isOn()) : null;
      if (pack != this.activePack) {
         this.name = displayName(this.packs.name(pack), true);
         // Derived from the already cleaned name, so both variants share the same formatting
         // cleanup.
         this.nameWithoutExtension = displayName(this.name, false);
         this.description = plainText(this.packs.description(pack));
         this.activePack = pack;
      }

      // Turning Pack Icon off yields null. That differs from a cached image, so it clears the
      // PackIcon as well.
      BufferedImage image = this.packIcon.isOn() ? this.packs.icon(pack) : null;
      if (image != this.activeIcon) {
         this.icon.clear();
         this.activeIcon = image;
      }

   }

   protected void onDisable() {
      this.icon.clear();
      this.activePack = null;
      this.activeIcon = null;
      this.name = "Default";
      this.nameWithoutExtension = "Default";
      this.description = "";
   }

   protected void drawHud(Renderer r, int width, int height, float partialTicks) {
      HudFont font = this.style.font(r, r.caption);
      BufferedImage image = this.packIcon.isOn() ? this.activeIcon : null;
      // 22 is ICON_SIZE plus ICON_GAP (16 + 6).
      float iconSpace = image == null ? 0.0F : 22.0F;
      float bracketSpace = this.brackets.isOn() ? font.width("[") + font.width("]") : 0.0F;
      // Text width is capped by MAX_TEXT_WIDTH and by the narrower of the box and the scaled
      // screen, minus padding and icon. With boxWidth 95, a wide screen, padX 8 and an icon, that
      // gives 95 - 16 - 22 = 57.
      float availableWidth = Math.min(320.0F, Math.min(this.boxWidth.getFloat(), (float)width / this.placement.scale().getFloat()) - 2.0F * this.style.padX() - iconSpace);
      String packName = this.packExtension.isOn() ? this.name : this.nameWithoutExtension;
      // The bracket widths are taken off first, so the ellipsized title plus both brackets still
      // fits in availableWidth.
      HudFormat.Line title = this.display.row("", packName, new String[]{"name", packName, "description", this.description}).ellipsis(font, availableWidth - bracketSpace);
      HudFormat.Line detail = this.packDescription.isOn() && !this.description.isEmpty() ? this.display.row("", this.description, new String[]{"name", packName, "description", this.description}).ellipsis(font, availableWidth) : null;
      boolean showDetail = detail != null && !detail.text().isEmpty();
      float titleWidth = title.width(font);
      // The panel is as wide as the widest row, with the title counted together with its brackets.
      float panelWidth = this.placement.layoutWidth(2.0F * this.style.padX() + iconSpace + Math.max(titleWidth + bracketSpace, showDetail ? detail.width(font) : 0.0F));
      float textHeight = this.lineHeight(font, showDetail ? 2 : 1);
      float contentHeight = Math.max(image == null ? 0.0F : 16.0F, textHeight);
      float panelHeight = contentHeight + 2.0F * this.style.padY();
      if (this.style.framed()) {
         // Framed styles never shrink below Background Height. For example, a 9 px single row with
         // padY 4 gives 17, which is raised to the default 24.
         panelHeight = Math.max(panelHeight, this.backgroundHeight.getFloat());
      }

      this.placement.begin(width, height, panelWidth, panelHeight);

      // begin and end bracket all drawing, and finally ensures end runs even if a draw call
      // throws.
      try {
         this.plate(r, panelWidth, panelHeight);
         if (image != null) {
            // The icon is centred vertically; a 24 px panel puts it at y = 4.
            this.icon.draw(image, this.style.padX(), (panelHeight - 16.0F) / 2.0F, 16.0F);
         }

         float textX = this.style.padX() + iconSpace;
         // Move Title Down centres the text block in the panel; otherwise the block starts at the
         // top padding.
         float textY = this.style.textY(0.0F, panelHeight, textHeight, this.moveTitleDown.isOn() ? (panelHeight - textHeight) / 2.0F : this.style.padY());
         float textArea = panelWidth - iconSpace;
         float titleX = this.style.textX(iconSpace, textArea, titleWidth + bracketSpace, textX);
         if (this.brackets.isOn()) {
            this.label(r, font, "[", titleX, textY, (Integer)this.bracketColor.get());
            // The title starts after the opening bracket, and the closing bracket sits right after
            // the title's measured width.
            titleX += font.width("[");
            this.label(r, font, "]", titleX + titleWidth, textY, (Integer)this.bracketColor.get());
         }

         this.display.draw(r, font, title, titleX, textY, this.color());
         if (showDetail) {
            // The description row sits one font drawHeight plus 2 px below the title and uses its
            // own colour.
            this.display.draw(r, font, detail, this.style.textX(iconSpace, textArea, detail.width(font), textX), textY + (float)font.drawHeight + 2.0F, (Integer)this.descriptionColor.get());
         }
      } finally {
         this.placement.end();
      }

   }

   static String displayName(String name, boolean keepExtension) {
      return PackText.displayName(name, keepExtension);
   }

   static String plainText(String value) {
      return PackText.plainText(value);
   }
}
