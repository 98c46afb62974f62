/*
 * Applies the board theme picked in the colour list. It sets square colours or a texture on the
 * activity, stores the choice in squareTheme and moves the list's selection mark. It then
 * recomputes border and coordinate colours and redraws. Positions 0 to 6 are plain colour themes,
 * with 0 read from custom hex strings, and 7 to 10 are textures.
 */
package app.packs.adminpgn;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

final class ThemeItemClickListener implements AdapterView.OnItemClickListener {

   final ColorOptionsListener colorsDialog;
   private final ArrayList items;
   private final ColorAdapter adapter;

   ThemeItemClickListener ( ColorOptionsListener colorsDialog, ArrayList colorItemArrayList ,
                            ColorAdapter colorAdapter)
   {
      this.colorsDialog = colorsDialog;
      this.items = colorItemArrayList;
      this.adapter = colorAdapter;
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long idb)
   {
      PrincipalActivity activity = colorsDialog.activity;
      // Sin la version completa solo quedan disponibles los temas 2, 4 y 7
      if ( (!activity.premiumUnlocked) || (!activity.isPremiumValid()) ) {
         // A non-premium pick is clamped to a free theme; for example, position 5 becomes 4, 9
         // becomes 7 and 1 becomes 2.
         if (position > 6) {
            position = 7;
         }
         else if (position > 3) {
            position = 4;
         }
         else {
            position = 2;
         }
      }
      switch (position) {
         case 0: {
            try {
               // substring(2) skips the first two characters of the stored hex string. Parsing as
               // a long lets values such as "FF408008" exceed the int range before the cast
               // narrows them to the same 32-bit ARGB bits. A parse failure falls back to theme
               // 1's colours.
               activity.lightSquareColor = (int)Long.parseLong (activity.lightSquareColorHex .substring(2), 16);
            }
            catch (NumberFormatException nfe) { activity.lightSquareColor = 0xFFFFF0F0; }
            try {
               activity.darkSquareColor = (int)Long.parseLong (activity.darkSquareColorHex.substring(2), 16);
            }
            catch (NumberFormatException nfe) { activity.darkSquareColor = 0xFF408008; }
            // boardImage -1 marks a plain-colour theme, which the later border and coordinate
            // checks test for.
            activity.boardImage = -1; activity.boardImageTone = 0;
            break;
         }

         case 1: {
            activity.darkSquareColor = 0xFF408008; activity.lightSquareColor = 0xFFFFF0F0;
            activity.boardImage = -1; activity.boardImageTone = 0;
            break;
         }
         case 2: {
            activity.darkSquareColor = 0xFFCC8855; activity.lightSquareColor = 0xFFF3E3C3;
            activity.boardImage = -1; activity.boardImageTone = 0;
            break;
         }
         case 3: {
            activity.darkSquareColor = 0xFF699966; activity.lightSquareColor = 0xFFF6F6DD;
            activity.boardImage = -1; activity.boardImageTone = 0;
            break;
         }
         case 4: {
            activity.darkSquareColor = 0xFF88A6D6; activity.lightSquareColor = 0xFFFFFFFA;
            activity.boardImage = -1; activity.boardImageTone = 0;
            break;
         }
         case 5: {
            activity.darkSquareColor = 0xFF996959; activity.lightSquareColor = 0xFFF6F6DD;
            activity.boardImage = -1; activity.boardImageTone = 0;
            break;
         }
         case 6: {
            activity.darkSquareColor = 0xFF7F7F7F; activity.lightSquareColor = 0xFFE0E0E0;
            activity.boardImage = -1; activity.boardImageTone = 0;
            break;
         }
         case 7: {
            // Texture themes set boardImage to their own position and leave the square colours as
            // they were; the tone later picks white or black coordinates.
            activity.boardImage = 7; activity.boardImageTone = 1;
            break;
         }
         case 8: {
            activity.boardImage = 8; activity.boardImageTone = 2;
            break;
         }
         case 9: {
            activity.boardImage = 9; activity.boardImageTone = 1;
            break;
         }
         case 10: {
            activity.boardImage = 10; activity.boardImageTone = 1;
            break;
         }
      }

      ((ColorItem) items.get(activity.squareTheme)).selected = false;
      // The old mark is cleared before squareTheme changes. Both indexes must be valid in items.
      activity.squareTheme = position;
      activity.saveSquareTheme();
      ((ColorItem) items.get(activity.squareTheme)).selected = true;

      // The previous coordinate colour is kept so that coordinatesColorMode 2 can restore it at
      // the end, overriding everything computed below.
      int colorCoorAux = activity.coordinatesColor;   // coordinatesColor guarda el color de la zona de las coordenadas

      if (activity.borderEnabled) {
         // Style 2 gives the border the dark square colour and the coordinates the light one, and
         // style 3 the reverse. With a texture, only the coordinate colour changes: white, or
         // black for image 8, in style 2, and black in style 3.
         if (activity.borderStyle == 2) {
            if (activity.boardImage == -1) {
               activity.borderColor = activity.darkSquareColor; activity.coordinatesColor = activity.lightSquareColor;
            }
            else {
               activity.coordinatesColor = Color.WHITE;
               if (activity.boardImage == 8) activity.coordinatesColor = Color.BLACK;
            }
         }
         else if (activity.borderStyle == 3) {
            if (activity.boardImage == -1) {
               activity.borderColor = activity.lightSquareColor;
               activity.coordinatesColor = activity.darkSquareColor;
            }
            else
               activity.coordinatesColor = Color.BLACK;
         }
         else if (activity.borderStyle == 4) {
            // Style 4 uses gray at alpha 48 of 255 for the border, and picks black or white
            // coordinates from the brightness and text-colour-mode test.
            activity.borderColor = Color.argb(48, Color.red(Color.GRAY),
                    Color.green(Color.GRAY), Color.blue(Color.GRAY));
            if ((activity.textColorMode == 0 && activity.backgroundBrightness > 100.0) || activity.textColorMode == 2)
               activity.coordinatesColor = Color.BLACK;
            else
               activity.coordinatesColor = Color.WHITE;
         }
      }

      if (!activity.borderEnabled) activity.borderColor = 0xFFCEADA7;

      if (null != activity.borderView) activity.borderView.setBackgroundColor(activity.borderColor);

      // Plain themes pass both square colours; textures pass the image plus borderStyle, or the
      // constant 0xFFFFFFFF when the border is off.
      if (position < 7) {
         ChessBoardView.setBoardColors (activity.boardView, activity.lightSquareColor, activity.darkSquareColor, activity.borderStyle);
      }
      else {
         if (activity.borderEnabled) {
            ChessBoardView.setBoardTexture(activity.boardView, activity.boardImage, activity.borderStyle);
         }
         else {
            ChessBoardView.setBoardTexture(activity.boardView, activity.boardImage, 0xFFFFFFFF);
         }
      }

      if (!activity.borderEnabled) {
         // With the border off, boardImage below 7 includes -1, so plain themes get black
         // coordinates for themes 2 and 5 and red otherwise; textures get white for tone 1, black
         // for tone 2, else 0.
         if (activity.boardImage < 7) {
            if ( (position == 2) || (position == 5) )
               activity.coordinatesColor = Color.BLACK;
            else
               activity.coordinatesColor = Color.RED;
         }
         else {
            if (activity.boardImageTone == 1) activity.coordinatesColor = Color.WHITE;
            else if (activity.boardImageTone == 2) activity.coordinatesColor = Color.BLACK;
            else activity.coordinatesColor = 0;
         }
      }

      // Color coordenadas
      if (activity.coordinatesColorMode == 2) activity.coordinatesColor = colorCoorAux;
      if (activity.showCoordinates) activity.boardView.setColorCoordenadas(activity.coordinatesColor);

      activity.boardView.invalidate();
      // notifyDataSetChanged redraws the list so the moved selection mark appears.
      adapter.notifyDataSetChanged();
   }
}
