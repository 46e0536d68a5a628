package it.jalsanor.firmadigitale;

/**
 * Exceptions relativa alla revoca del certificato.
 * @see it.jalsanor.firmadigitale.FirmaDigitaleValidityException
 *
 *
 */
public class FirmaDigitaleRevokeException extends FirmaDigitaleException{
	/**
	 * Costruttore vuoto.
	 *
	 */
	public FirmaDigitaleRevokeException() {
		super();
	}

	/**
	 * Costruttore con una stringa di descrizione.
	 *
	 *  @param msg stringa di descrizione
	 */
	public FirmaDigitaleRevokeException(String msg) {
		super(msg);
	}
}
