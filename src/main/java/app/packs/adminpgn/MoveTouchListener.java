/*
 * Turns a tap on a move list shown in a TextView into a selected ply on the JugadasActivity passed
 * in. When the finger lifts, onTouch maps the tap to a character offset and widens it to the
 * surrounding word. It then reads the move number before the nearest dot, writes selectedPly,
 * selectionStart, selectionEnd and cursorPosition, and calls highlightSelection. It reads the
 * activity's commentRanges and variationRanges and fills its commentStarts and commentEnds lists.
 * Every path returns true, so the view never handles the touch itself.
 */
package app.packs.adminpgn;

import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

final class MoveTouchListener implements View.OnTouchListener{
	
	/**
	 * Shared with the caller: onTouch reads its range tables and writes its selection fields.
	 */
	final JugadasActivity activity;
	
	MoveTouchListener(JugadasActivity activity){
		
		this.activity = activity;
	}
	
	@Override
	public final boolean onTouch(View v, MotionEvent event){

		if (v instanceof TextView){

			TextView tv = (TextView) v;	
			int posicion = -1;
			int i, moveNumber;
			String c_texto = tv.getText().toString();
			// Empty text and scroll events select nothing, but the event is still consumed.
			if(!c_texto.equals("") && event.getAction() != MotionEvent.ACTION_SCROLL){

				if(event.getAction() == MotionEvent.ACTION_UP){

					String cadena = "";
					Layout layout = tv.getLayout();
					int x = (int)event.getX();
					int y = (int)event.getY();

					if(layout!=null){

						int line = layout.getLineForVertical(y);
						posicion = layout.getOffsetForHorizontal(line, x);
						// On the last line the offset can equal the text length, one past the last
						// character, so it is clamped to keep the charAt calls below in range.
						if(posicion > c_texto.length()-1) posicion = c_texto.length()-1;
	
						// Se ignoran las pulsaciones sobre comentarios y variantes
						if(activity.ignoreCommentTouches){
							
							if(c_texto.charAt(posicion) == '{' || c_texto.charAt(posicion) == '}' ||
									c_texto.charAt(posicion) == '(' || c_texto.charAt(posicion) == ')'){
								
								return true;
							}
							boolean enLlave = false, enParentesis = false;
							i = 0;				
							// Each range is keyed by its start and maps to its end, and both ends
							// are inclusive, so a tap on any character from start to end counts as
							// inside.
							while(i<activity.commentRanges.size() && !enLlave){

								int start = activity.commentRanges.keyAt(i);
								int end = activity.commentRanges.get(start);
								if(posicion>=start && posicion<=end){
							    
									enLlave = true;
								}
								i++; 
							}
							if(!enLlave){
									
								i = 0;
								while(i<activity.variationRanges.size() && !enParentesis){
	
									int start = activity.variationRanges.keyAt(i);
									int end = activity.variationRanges.get(start);
									if(posicion>=start && posicion<=end){
								
										enParentesis = true;
									}
									i++; 
								}
							}
							if(enLlave || enParentesis){
									
								return true;
							}
						}
						i = 0;
						while(i < activity.commentRanges.size()){

							// Starts and ends are added in the same order, so an index into
							// commentEnds finds the matching start in commentStarts, as the
							// backward dot search relies on.
							activity.commentStarts.add(activity.commentRanges.keyAt(i));
							activity.commentEnds.add(activity.commentRanges.valueAt(i));
							i++;
						}
						// Se recorre la palabra pulsada hacia delante
						boolean encontrado = false, encontradoLlave = false;
						String token = "";
						int proximo = posicion;
						// Collects characters from the tap forward up to a space or newline. If
						// the word runs straight into '{', '(' or a comment start, encontradoLlave
						// is set and the tap selects nothing.
						while(proximo < tv.length() && !encontrado && !encontradoLlave){

							if(c_texto.charAt(proximo) != ' ' && c_texto.charAt(proximo) != '\n' &&
									c_texto.charAt(proximo) != '{' && (activity.commentStarts.size()<=0 || activity.commentStarts.indexOf(proximo)<0) &&
									c_texto.charAt(proximo) != '('){
								
								cadena += c_texto.charAt(proximo);
								proximo++;
							}
							else{
						
								if(c_texto.charAt(proximo) == ' ' || c_texto.charAt(proximo) == '\n'){
								
									encontrado = true;
								}
								else{
								
									encontradoLlave = true;
								}
							}
						}
						if(!encontradoLlave){
							
							if(!encontrado && proximo == tv.length()){
								
								proximo = tv.length();
							}
							// Se recorre la palabra pulsada hacia atrás
							encontradoLlave = false;
							encontrado = false;
							int anterior = posicion - 1;
							// Prepends characters before the tap until a space or newline, which
							// sets encontradoLlave. If it meets '}', ')' or a comment end first,
							// it sets encontrado and nothing is selected. When whitespace stops
							// the scan, the word starts at anterior + 1.
							while(anterior >= 0 && !encontradoLlave && !encontrado){

								if(c_texto.charAt(anterior) != ' ' && c_texto.charAt(anterior) != '\n' &&
										c_texto.charAt(anterior) != '}' && (activity.commentEnds.size()<=0 || activity.commentEnds.indexOf(anterior)<0) &&
										c_texto.charAt(anterior) != ')'){
								
									token = c_texto.charAt(anterior) + token;
									anterior--;
								}
								else{
								
									if(c_texto.charAt(anterior) == ' ' || c_texto.charAt(anterior) == '\n'){
									
										encontradoLlave = true;
									}
									else{
									
										encontrado = true;
									}
								}
							}
							if(!encontrado){
								
								int n;
								if(!encontradoLlave && anterior == 0){
									
									n = 0;
								}
								else{

									if(anterior>0){
							
										n = anterior + 1;
									}
									else{
								
										n = 0;
									}
								}
								if(n<=proximo){
								
									activity.selectedPly = -1;  // -1 si no es una posición asignada; si no, 2n o 2n-1, con n el número de jugada
					  				token = token + cadena;
					  				if(!token.equals("") && !token.equals("\n")){

										activity.cursorPosition = posicion;
										if(token.indexOf("...")>=0){

											activity.selectionStart = n;
											activity.selectionEnd = proximo;
											activity.cursorPosition = proximo - 1;
											activity.highlightSelection();
											// A token such as "12...Nf6" selects ply 12*2 = 24. A word such
											// as "so..." is no move number and selects no ply.
											try {
												activity.selectedPly = Integer.valueOf(token.substring(0,token.indexOf("."))).intValue()*2;
											} catch (NumberFormatException e) {
												activity.selectedPly = -1;
											}
											return true;
										}
										// Game result markers are not moves, so a tap on one
										// selects nothing.
										if(!token.equals("*") && !token.equals("1-0") &&
											!token.equals("1/2-1/2") && !token.equals("\u00bd-\u00bd") && !token.equals("0-1")){

											boolean encontradoPunto = (token.indexOf(".")>=0);
											if(!encontradoPunto){

												// Se busca hacia atrás el punto del número de jugada
												encontradoPunto = false;
												// A move without its own number takes the number
												// from the nearest dot before it. Tapping "e5" in
												// "1.e4 e5" scans back from offset 5 and finds the
												// dot at 1. The digits before that dot read "1", and
												// since "e5" has no dot the ply is 2*1 = 2.
												while(posicion>0 && !encontradoPunto){
													
													if(c_texto.charAt(posicion) == '.'){
														
														encontradoPunto = true;
													}
													else{
														
														if(c_texto.charAt(posicion) == '}'){
															
															 // Jumps over a closed comment to its opening brace,
															 // so dots inside comment text are never taken as the
															 // move number's dot.
															 posicion = c_texto.lastIndexOf('{', posicion-1);
														}
														// A tracked comment end moves the scan to its start,
														// and the decrement then steps past it.
														if(activity.commentRanges.size()>0 && activity.commentEnds.indexOf(posicion)>=0){
						
															posicion = activity.commentStarts.get(activity.commentEnds.indexOf(posicion));
														}
														posicion--;
													}
												}
											}
											else{
												
												encontradoPunto = true;
												// The number sits in the tapped word itself, so the
												// digit scan below runs over the token, not the
												// whole text.
												c_texto = token;
												posicion = token.indexOf(".");
											}
											if(encontradoPunto){

												String nummex = "";
												posicion--;
												boolean encontradoInicio = false;
												while(posicion >=0 && !encontradoInicio){

													if(c_texto.charAt(posicion) != ' ' && c_texto.charAt(posicion) != '\n'){
				
														nummex = c_texto.charAt(posicion) + nummex;
														posicion--;
													}
													else{
							
														encontradoInicio = true;
													}
												}
												// The text before the dot is the move number.
												// "12.e4" gives 2*12-1 = 23. A bare "e5" found
												// after "12." gives 2*12 = 24. Text that is no
												// number, such as "e.p.", selects nothing.
												try {
													moveNumber = Integer.parseInt(nummex);
												} catch (NumberFormatException e) {
													moveNumber = -1;
												}
												if(moveNumber >= 0){
						  
													// A token holding its own dot is a white move and
													// gets the odd ply. A bare move found after a number
													// is black's reply and gets the even ply.
													if(token.indexOf(".") >= 0){
			    
														activity.selectedPly = 2*moveNumber-1;
													}
													else{
		
														activity.selectedPly = 2*moveNumber;
													}
													activity.selectionStart = n;
													activity.selectionEnd = proximo;
													activity.cursorPosition = proximo - 1;
													activity.highlightSelection();
												}
												return true;
											}
											else{

												return true;
											}
										}
										else{

											return true;
										}
									}
									else{
									
										return true;
									}
								}
								else{
								
									return true;
								}
							}
							else{
							
								return true;
							}
						}
						else{
						
							return true;
						}
					}
					else{
					
						return true;
					}
				}
				else{
				
					return true;
				}
			}
			else{
		
				return true;
			}
		}
		else{
			
			return true;
		}
	}
}
