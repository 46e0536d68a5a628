package it.jalsanor.firmadigitale;

/**
 * Exceptions relativa al periodo di validita' della firma.
 *
 */
public class FirmaDigitaleValidityException extends FirmaDigitaleException {

	/**
	 * Costruttore vuoto.
	 *
	 */
	public FirmaDigitaleValidityException() {
		super();
	}

	/**
	 * Costruttore con una stringa di descrizione.
	 *
	 * @param msg stringa di descrizione
	 */
	public FirmaDigitaleValidityException(String msg) {
		super(msg);
	}
}
