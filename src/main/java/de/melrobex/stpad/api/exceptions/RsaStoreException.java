/*
 * Fixed to code -27, so the message is the table text for -27 followed by the given string as "
 * (@...)".
 */
package de.melrobex.STPad.api.exceptions;

public class RsaStoreException extends SigPadApiException
{
	private static final long serialVersionUID = -1664972484674477216L;

	public RsaStoreException(String message)
	{
		super(-27, message);
	}
}
