package alvivik.actualizador;

import alvivik.updater.UpdateHelper;

/** Entry point that delegates to the updater helper. */
public final class Ayudante {
	private Ayudante() {
	}

	/**
	 * Arguments are passed through unchanged; UpdateHelper.main defines their order.
	 */
	public static void main(String[] args) throws Exception {
		UpdateHelper.main(args);
	}
}
