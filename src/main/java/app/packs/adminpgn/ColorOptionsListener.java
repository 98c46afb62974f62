/*
 * Applies picks from a board display options list by index. 0 flips the board, 1 toggles a board
 * option flag, 2 toggles coordinates, 3 opens a square color theme dialog, 4 toggles tap
 * navigation and 5 opens settings. Each branch changes fields on PrincipalActivity or its board
 * view. The theme dialog builds eleven ColorItem entries, marks the current one, and passes the
 * list and its adapter to a ThemeItemClickListener that handles picks.
 */
package app.packs.adminpgn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Path;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

final class ColorOptionsListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;

    ColorOptionsListener(PrincipalActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        ColorItem colorItem1;
        switch (which) {
        case 0:
            activity.toggleBoardFlip();
            break;
        case 1:
            // Only the flag flips in this branch; nothing is redrawn.
            activity.boardOptionEnabled = !activity.boardOptionEnabled;
            break;
        case 2:
            activity.showCoordinates = !activity.showCoordinates;
            if (activity.showCoordinates) {
                // Coordinates are hidden by drawing them in a transparent color, not by removing
                // them.
                activity.boardView.setColorCoordenadas(activity.coordinatesColor);
            } else {
                activity.boardView.setColorCoordenadas(Color.TRANSPARENT);
            }
            // With zero arrows, both analysis arrow paths and their heads are reset. With one
            // arrow, only the second pair is reset and the first is kept. Any other count leaves
            // every path as it is. The invalidate call that follows redraws the board with the
            // change.
            if (activity.arrowCount==0 || activity.arrowCount==1) {
                ((Path)activity.boardView.analysisPaths.get(1)).reset();
                ((Path)activity.boardView.analysisHeadPaths.get(1)).reset();
                if (activity.arrowCount==0) {
                    ((Path)activity.boardView.analysisPaths.get(0)).reset();
                    ((Path)activity.boardView.analysisHeadPaths.get(0)).reset();
                }
            }
            activity.boardView.invalidate();
            break;
        case 3:
            // Temas disponibles
            ArrayList<ColorItem> aColores = new ArrayList<ColorItem>();
            colorItem1 = new ColorItem();
            colorItem1.name=activity.getString(R.string.rec_definido_usuario);
            colorItem1.imageResId= R.drawable.casilla_definida_usuario;
            colorItem1.selected= false;
            aColores.add(colorItem1);
            ColorItem colorItem2 = new ColorItem();
            colorItem2.name="Ori";
            colorItem2.imageResId= R.drawable.casilla_ori;
            colorItem2.selected= false;
            aColores.add(colorItem2);
            ColorItem colorItem3 = new ColorItem();
            colorItem3.name=activity.getString(R.string.rec_color_naranja);
            colorItem3.imageResId= R.drawable.casilla_naranja;
            colorItem3.selected= false;
            aColores.add(colorItem3);
            ColorItem colorItem4 = new ColorItem();
            colorItem4.name=activity.getString(R.string.rec_color_verde);
            colorItem4.imageResId= R.drawable.casilla_verde_hueso;
            colorItem4.selected=false;
            aColores.add(colorItem4);
            ColorItem colorItem5 = new ColorItem();
            colorItem5.name=activity.getString(R.string.rec_color_azul);
            colorItem5.imageResId= R.drawable.casilla_azul;
            colorItem5.selected= false;
            aColores.add(colorItem5);
            ColorItem colorItem6 = new ColorItem();
            colorItem6.name=activity.getString(R.string.rec_color_marron);
            colorItem6.imageResId= R.drawable.casilla_marron_hueso;
            colorItem6.selected= false;
            aColores.add(colorItem6);
            ColorItem colorItem7 = new ColorItem();
            colorItem7.name=activity.getString(R.string.rec_color_gris);
            colorItem7.imageResId= R.drawable.casilla_gris;
            colorItem7.selected= false;
            aColores.add(colorItem7);
            ColorItem colorItem8 = new ColorItem();
            colorItem8.name=activity.getString(R.string.rec_color_madera);
            colorItem8.imageResId= R.drawable.casilla_madera;
            colorItem8.selected= false;
            aColores.add(colorItem8);
            ColorItem colorItem9 = new ColorItem();
            colorItem9.name=activity.getString(R.string.rec_color_marmol);
            colorItem9.imageResId= R.drawable.casilla_marmol_mio;
            colorItem9.selected=false;
            aColores.add(colorItem9);
            ColorItem colorItem10 = new ColorItem();
            colorItem10.name=activity.getString(R.string.rec_color_hierba);
            colorItem10.imageResId= R.drawable.casilla_hierba;
            colorItem10.selected=false;
            aColores.add(colorItem10);
            ColorItem colorItem11 = new ColorItem();
            colorItem11.name=activity.getString(R.string.rec_color_pared);
            colorItem11.imageResId= R.drawable.casilla_pared;
            colorItem11.selected= false;
            aColores.add(colorItem11);
            // Exactly one entry starts selected. A squareTheme outside 0 to 10 throws
            // IndexOutOfBoundsException here.
            aColores.get(activity.squareTheme).selected=(true);
            LinearLayout contenedor = new LinearLayout(activity);
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            contenedor.setOrientation(LinearLayout.VERTICAL);
            contenedor.setLayoutParams(lp);

            final ListView themeList = new ListView(activity);
            final ColorAdapter themeAdapter =  new ColorAdapter(activity, aColores);
            themeList.setAdapter(themeAdapter);
            // The click listener gets this listener, the same list and the adapter that displays
            // it.
            themeList.setOnItemClickListener(new ThemeItemClickListener(this, aColores, themeAdapter));
            contenedor.addView(themeList);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.rec_color_casillas));
            builder.setCancelable(true);
            builder.setView(contenedor);
            // The OK button only gets a DismissDialogListener2 bound to this listener. Because the
            // dialog is cancelable, the back key closes it too.
            builder.setPositiveButton(activity.getString(android.R.string.ok), new DismissDialogListener2(this));
            builder.create().show();
            break;
        case 4:
            // BoardTouchListener reads this flag to choose between tap navigation and gesture
            // handling.
            activity.tapNavigation=!activity.tapNavigation;
            break;
        case 5:
            activity.openSettings();

            break;
    }
    }
}
