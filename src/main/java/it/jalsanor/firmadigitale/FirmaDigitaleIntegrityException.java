package it.jalsanor.firmadigitale;

/**
 * Exceptions relativa all'integrita' della firma digitale.
 *
 *
 */
public class FirmaDigitaleIntegrityException extends FirmaDigitaleException {

	/**
	 * Costruttore vuoto.
	 *
	 */
	public FirmaDigitaleIntegrityException() {
		super();
	}

	/**
	 * Costruttore con una stringa di descrizione.
	 *
	 * @param msg stringa di descrizione
	 */
	public FirmaDigitaleIntegrityException(String msg) {
		super(msg);
	}
}
