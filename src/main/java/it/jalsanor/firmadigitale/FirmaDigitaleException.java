package it.jalsanor.firmadigitale;

/**
 * Exceptions per le varie eccezioni relative all'applicazione di verifica
 * della firma digitale.
 *
 */
public class FirmaDigitaleException extends Exception {

	/**
	 * Costruttore vuoto.
	 *
	 */
	public FirmaDigitaleException() {
		super();
	}

	/**
	 * Costruttore con una stringa di descrizione.
	 *
	 * @param msg stringa di descrizione
	 */
	public FirmaDigitaleException(String msg) {
		super(msg);
	}
}
