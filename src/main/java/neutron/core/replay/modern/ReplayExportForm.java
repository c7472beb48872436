/*
 * Draws and edits a six-row export dialog that writes straight into a shared ExportSettings
 * object. The first four rows are choice strips for resolution, rate, format and camera. The last
 * two are single-line text fields backed by a TextBuffer. click uses the same FIRST/STEP row
 * geometry as draw, taking x and y relative to the form's top-left. key and type edit the buffer
 * and copy its value back into the settings after every change, while draw recomputes the caret
 * each frame.
 */
package neutron.core.replay.modern;

import neutron.core.portable.ui.TextBuffer;
import neutron.core.replay.export.ExportSettings;
import neutron.spi.Canvas;
import neutron.spi.port.TextEditor;

final class ReplayExportForm {
   final ExportSettings options;
   private static final String[] RESOLUTIONS = {
      "1280x720", "1920x1080", "2560x1440", "3840x2160"
   };
   private static final String[] RATES = { "24", "30", "60", "120" };
   private static final String[] FORMATS = { "H.264 MP4", "PNG sequence" };
   private static final String[] PATH = { "Recorded view", "Camera path" };
   private static final String[] ROWS = {
      "Resolution", "Frame rate", "Format", "Camera", "Directory", "FFmpeg"
   };
   /**
    * Row r's text baseline is FIRST + r × STEP below the form's top; click inverts this formula.
    */
   private static final float FIRST = 33f;
   private static final float STEP = 21f;
   /**
    * -1 means no text field is being edited; otherwise it is row 4 or 5.
    */
   private int field = -1;
   private TextBuffer text;
   private TextEditor.Caret caret;

   ReplayExportForm(ExportSettings options) { this.options = options; }
   boolean editing() { return text != null; }
   TextEditor.Caret caret() { return caret; }
   void blur() { text = null; field = -1; caret = null; }

   void draw(Canvas c, float left, float top, float width) {
      // The label column is at most 93 and otherwise 27% of the width, and a 12 margin is kept on
      // the right. At width 300, controls is 81 and available is 207, so each of four choices gets
      // 51.75.
      float controls = Math.min(93f, width * 0.27f);
      float available = Math.max(1f, width - controls - 12f);
      caret = null;
      for (int row = 0; row < ROWS.length; row++) {
         float y = top + FIRST + row * STEP;
         c.text("regular", 13, ROWS[row], left + 12, y, -1, -1);
         if (row < 4) {
            String[] choices = choices(row);
            for (int i = 0; i < choices.length; i++) {
               float x = left + controls + available * i / choices.length;
               float w = available / choices.length;
               // The highlight matches by string, so a resolution outside RESOLUTIONS highlights
               // nothing.
               if (chosen(row).equals(choices[i]))
                  c.rounded(x, y - 2, w - 2, 18, 3, 0xff334559);
               c.pushClip(x, y - 3, w, 20);
               try { c.text("regular", 12, choices[i], x + 3, y, -1, -1); }
               finally { c.popClip(); }
            }
         } else {
            float x = left + controls;
            String value = row == 4 ? options.outputDirectory : options.ffmpegTemplate;
            boolean edit = field == row;
            // The FFmpeg field is greyed out for PNG output, which click also refuses to open for
            // editing.
            int color = row == 5 && options.codec
               == ExportSettings.Codec.PNG_SEQUENCE ? 0xff9a9da1 : -1;
            c.rect(x, y - 2, available, 18, 0xff202833);
            c.pushClip(x, y - 2, available, 19);
            try {
               float cursor = edit ? c.textWidth("regular", 12,
                  value.substring(0, text.caret())) : 0f;
               // Scrolls the text left just enough to keep the caret 7 units inside the box. With
               // the caret at 250 and available at 207, the text shifts left by 50.
               float start = x + 3 - Math.max(0, cursor + 7 - available);
               if (edit && text.start() < text.end()) {
                  float a = c.textWidth("regular", 12, value.substring(0, text.start()));
                  float b = c.textWidth("regular", 12, value.substring(0, text.end()));
                  c.rect(start + a, y - 1, b - a, 15, 0xff425b77);
               }
               // The placeholder shows only for an empty directory that is not being edited.
               c.text("regular", 12, value.isEmpty() && !edit && row == 4
                  ? "Default export directory" : value, start, y, color, -1);
               if (edit) {
                  // Recorded here so the host editor can position its input caret; it is reset to
                  // null at the start of every draw.
                  caret = new TextEditor.Caret(start + cursor, y, 14);
                  c.rect(start + cursor, y, 1, 14, -1);
               }
            } finally {
               c.popClip();
            }
         }
      }
      c.text("regular", 13, "Cancel", left + 12, top + 169, -1, -1);
      c.text("regular", 13, "Start export", left + width / 2, top + 169, -1, -1);
   }

   private static String[] choices(int row) {
      return row == 0 ? RESOLUTIONS : row == 1 ? RATES : row == 2 ? FORMATS : PATH;
   }

   /**
    * Produces strings in exactly the format of the choice arrays, so draw's equality test can find
    * the active choice.
    */
   private String chosen(int row) {
      return row == 0 ? options.width + "x" + options.height
         : row == 1 ? String.valueOf(options.fps)
         : row == 2 ? FORMATS[options.codec == ExportSettings.Codec.PNG_SEQUENCE ? 1 : 0]
         : PATH[options.useCameraPath ? 1 : 0];
   }

   /**
    * blur runs first, so any click ends the current edit. The row is floor((y − 31) / 21), so y =
    * 60 gives row 1. The choice index is clamped to the last entry; at width 300 and x = 200, (119
    * / 207) × 4 = 2.3, which selects "2560x1440".
    */
   void click(float x, float y, float width) {
      blur();
      int row = (int) Math.floor((y - FIRST + 2) / STEP);
      float controls = Math.min(93f, width * 0.27f);
      if (row < 0 || row >= ROWS.length || x < controls || x >= width - 12) return;
      if (row < 4) {
         String[] choices = choices(row);
         int i = Math.min(choices.length - 1,
            (int) ((x - controls) / (width - controls - 12) * choices.length));
         switch (row) {
            case 0 -> {
               String[] size = choices[i].split("x");
               options.width = Integer.parseInt(size[0]);
               options.height = Integer.parseInt(size[1]);
            }
            case 1 -> options.fps = Integer.parseInt(choices[i]);
            case 2 -> options.codec = i == 0 ? ExportSettings.Codec.H264_MP4
               : ExportSettings.Codec.PNG_SEQUENCE;
            default -> options.useCameraPath = i == 1;
         }
      } else if (row == 4 || options.codec != ExportSettings.Codec.PNG_SEQUENCE) {
         field = row;
         // Length limits are 256 for the directory and 512 for the command. The whole value is
         // selected, so the first keystroke replaces it.
         text = new TextBuffer(
            row == 4 ? options.outputDirectory : options.ffmpegTemplate,
            row == 4 ? 256 : 512, false);
         text.selectAll();
      }
   }

   void key(int key, int modifiers) {
      if (text == null) return;
      // Modifier bits 2 and 1 are passed to the buffer as its two flags.
      text.key(key, (modifiers & 2) != 0, (modifiers & 1) != 0);
      syncText();
   }

   void type(int codePoint) {
      if (text == null) return;
      text.typeCodePoint(codePoint);
      syncText();
   }

   /**
    * Any field other than 4 is treated as the FFmpeg template.
    */
   private void syncText() {
      if (field == 4) options.outputDirectory = text.value();
      else options.ffmpegTemplate = text.value();
   }
}
