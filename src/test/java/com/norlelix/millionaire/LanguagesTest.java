package com.norlelix.millionaire;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The device's language picks the strings and the questions. */
public class LanguagesTest extends GameTestBase {

	@Override
	public void launch() {
		// Each test starts the Activity itself, after it has set the language.
	}

	void play(int splash, String newGame, String question) throws Exception {
		controller = StartGame.launch();
		await(() -> GameGraphics.currentState == splash, 5);
		toMenu();
		assertEquals(newGame, GameGraphics.getString(11));
		tap(240, 300);
		await(() -> GameGraphics.currentState == 3, 5);
		assertEquals(question, field(MillionaireGame.class, "question"));
	}

	@Test
	@Config(qualifiers = "de-w480dp-h320dp-land-mdpi")
	public void germanStartsOnItsOwnSplash() throws Exception {
		play(1, "Neues Spiel", "Welche Farbe entsteht aus Blau und Gelb?");
	}

	@Test
	public void frenchItalianAndSpanish() throws Exception {
		String[][] languages = {
				{"fr", "Nouveau jeu", "Quelle couleur obtient-on avec du bleu et du jaune ?"},
				{"it", "Nuova partita", "Che colore si ottiene mescolando blu e giallo?"},
				{"es", "Nuevo juego", "¿Qué color sale al mezclar azul y amarillo?"}};
		Locale device = Locale.getDefault();
		try {
			for (String[] language : languages) {
				Locale.setDefault(new Locale(language[0]));
				play(0, language[1], language[2]);
				StartGame.close(controller);
				// The next language starts afresh, not in the game this one left.
				MainActivity.instance.deleteFile("Millionaire_MCF");
			}
			controller = null;
		} finally {
			Locale.setDefault(device);
		}
	}
}
