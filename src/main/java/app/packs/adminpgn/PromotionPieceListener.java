/*
 * Handles the four-piece promotion dialog: it flips sideToMove, writes the chosen letter into
 * board at promotionSquare, stores that letter with its move and calls applyPromotion. With
 * autoScroll on, scrolling to the current move is posted to run 50 milliseconds later.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;
import android.os.Handler;

// diálogo con las 4 opciones de pieza
final class PromotionPieceListener implements DialogInterface.OnClickListener {
	final PrincipalActivity activity;

	PromotionPieceListener(PrincipalActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int item) {
		if (activity.sideToMove.equals("w")) {
			activity.sideToMove = "b";
		}else {
			activity.sideToMove = "w";
		}

		String sLetra;
		// The case is picked after the flip: "b" on entry becomes "w", so item 1 gives "R". Items
		// 0 to 3 are queen, rook, bishop and knight, and any other index keeps the queen.
		if (activity.sideToMove.equals("w"))
			sLetra = "Q";
		else
			sLetra = "q";

		switch (item){
			case 0:
			{
				if (activity.sideToMove.equals("w"))
					sLetra = "Q";
				else
					sLetra = "q";
				break;
			}
			case 1:
			{
				if (activity.sideToMove.equals("w"))
					sLetra = "R";
				else
					sLetra = "r";
				break;
			}
			case 2:
			{
				if (activity.sideToMove.equals("w"))
					sLetra = "B";
				else
					sLetra = "b";
				break;
			}
			case 3:
			{
				if (activity.sideToMove.equals("w"))
					sLetra = "N";
				else
					sLetra = "n";
				break;
			}
		}

		activity.board[activity.promotionSquare.row][activity.promotionSquare.col] = sLetra;

		activity.promotionPiece = sLetra;

		activity.promotionPending = false;
		// promotionMove takes editedMove, else currentMove, and keeps its old value when both are
		// empty.
		if (!activity.editedMove.equals(""))
			activity.promotionMove = activity.editedMove;
		else
			if (!activity.currentMove.equals(""))
				activity.promotionMove = activity.currentMove;
		
		
		activity.applyPromotion(activity.promotionPiece, activity.promotionSquare.row, activity.promotionSquare.col);
		
		
		if (activity.autoScroll) {
			// se ejecuta tras una breve espera
			Handler handler = new Handler();
			handler.postDelayed(new RefreshRunnable3(this), 50);
		}
	}
}
