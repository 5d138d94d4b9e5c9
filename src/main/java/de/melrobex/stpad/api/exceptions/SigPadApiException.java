/*
 * A checked exception that carries a numeric error id together with a readable message. All int
 * and Error constructors go through one private constructor, which builds the text with
 * buildMessage. A custom message wins; otherwise the id is looked up in a fixed table, and a
 * non-null native source is appended as " (@source)". The wrapping constructors take the id from
 * another SigPadApiException and keep that exception as the cause.
 */
package de.melrobex.STPad.api.exceptions;

public class SigPadApiException extends Exception
{
	private static final long serialVersionUID = -23192586627507283L;

	/**
	 * Set once in each constructor. It can be any int, including ids missing from the table and
	 * the positive Error codes.
	 */
	private final int errorId;

	public SigPadApiException(int errorId, String nativeSource)
	{
		this(errorId, null, nativeSource, null);
	}

	public SigPadApiException(int errorId, String nativeSource, Throwable nestedException)
	{
		this(errorId, null, nativeSource, nestedException);
	}

	/**
	 * Here the second argument fills the custom-message slot. A non-null string therefore replaces
	 * the table text entirely and gets no "(@...)" suffix, while null selects the table text for
	 * the error's code.
	 */
	public SigPadApiException(Error error, String nativeSource)
	{
		this(error.getCode(), nativeSource, null, null);
	}

	public SigPadApiException(Error error, String nativeSource, Throwable nestedException)
	{
		this(error.getCode(), nativeSource, null, nestedException);
	}

	/**
	 * Copies the message and the id from the given exception and keeps it as the cause, so
	 * getCause() returns the wrapped exception.
	 */
	public SigPadApiException(SigPadApiException sigPadApiException)
	{
		super(sigPadApiException.getMessage(), sigPadApiException);
		this.errorId = sigPadApiException.getErrorId();
	}

	/**
	 * Like the copying constructor, but with a new message; the id still comes from the wrapped
	 * exception.
	 */
	public SigPadApiException(String message, SigPadApiException sigPadApiException)
	{
		super(message, sigPadApiException);
		this.errorId = sigPadApiException.getErrorId();
	}
	
	/**
	 * This is where errorId is assigned for every int and Error constructor. The message must be
	 * built before super is called, because Throwable's message can only be set through its
	 * constructor.
	 */
	private SigPadApiException(final int errorId_, final String customMessage, final String nativeSource, final Throwable nestedException)
	{
		super(buildMessage(errorId_, customMessage, nativeSource), nestedException);
		this.errorId = errorId_;
	}
	
	private static String buildMessage(final int errorId_, final String customMessage, final String nativeSource)
	{
		final StringBuilder loc = new StringBuilder();
		String errorMsg;

		if (customMessage == null)
		{
			// Ids 0 through -40 have text, except -35, which reaches the default branch.
			switch (errorId_)
			{
				case 0:
					errorMsg = "The function was executed successfully.";
					break;
				case -1:
					errorMsg = "A NULL pointer was passed.";
					break;
				case -2:
					errorMsg = "Internal error - 2.";
					break;
				case -3:
					errorMsg = "One of the parameters that were passed contains an invalid value.";
					break;
				case -4:
					errorMsg = "Could not open a connection to the signature pad because another application is using the device.";
					break;
				case -5:
					errorMsg = "No connection has been opened to this signature pad.";
					break;
				case -6:
					errorMsg = "A connection has already been opened.";
					break;
				case -7:
					errorMsg = "No further connections can be opened.";
					break;
				case -8:
					errorMsg = "No device with this ID is connected.";
					break;
				case -9:
					errorMsg = "The LED color that was passed cannot be set.";
					break;
				case -10:
					errorMsg = "Internal error -10.";
					break;
				case -11:
					errorMsg = "Internal error -11.";
					break;
				case -12:
					errorMsg = "The function could not be executed because the signature capture process is running.";
					break;
				case -13:
					errorMsg = "No further hotpots can be added.";
					break;
				case -14:
					errorMsg = "The coordinates are overlapping with the signature window or one of the hotspots already set.";
					break;
				case -15:
					errorMsg = "The function cannot be executed because no signature capture area has been set.";
					break;
				case -16:
					errorMsg = "Internal error - 16.";
					break;
				case -17:
					errorMsg = "The function cannot be executed because no signature capture process was started.";
					break;
				case -18:
					errorMsg = "An error occurred while attempting to reserve memory.";
					break;
				case -19:
					errorMsg = "An error occurred while initialising a system resource.";
					break;
				case -20:
					errorMsg = "An error occurred while communicating with the signature pad.";
					break;
				case -21:
					errorMsg = "The rectangle that was passed is too small.";
					break;
				case -22:
					errorMsg = "No compatible devices connected or the connection to a device has been cut.";
					break;
				case -23:
					errorMsg = "Internal error -23.";
					break;
				case -24:
					errorMsg = "The image that was passed is too large (in bytes), the image must contain enough areas of the same colour for a sufficient compression.";
					break;
				case -25:
					errorMsg = "Could not store image because the store has not been erased.";
					break;
				case -26:
					errorMsg = "Could not store image because the store is protected.";
					break;
				case -27:
					errorMsg = "An error occurred when saving the key or certificate.";
					break;
				case -28:
					errorMsg = "The required key and/or certificate or CSR is not available.";
					break;
				case -29:
					errorMsg = "The transferred field (byte array) is the wrong size.";
					break;
				case -30:
					errorMsg = "An internal error occurred in the signing pad during calculation.";
					break;				
				case -31:
					errorMsg = "The transferred data is too large for the key stored in the signing pad.";
					break;
				case -32:
					errorMsg = "Data was lost when transferring signature data from the signature device.";
					break;
				case -33:
					errorMsg ="The function could not be executed because a legally admissible signature process is being carried out.";
					break;
				case -34:
					errorMsg = "The key could not be overwritten because it is password protected.";
					break;
				case -36:
					errorMsg = "The option could not be changed because it is password protected and no password was entered, or the password that was entered was incorrect.";
					break;
				case -37:
					errorMsg = "The process was cancelled by another thread.";
					break;
				case -38:
					errorMsg = "The pen-controlled scrolling can not be turned on because at least one signature area was set.";
					break;
				case -39:
					errorMsg = "The signature area can not be set because the pen-controlled scrolling is turned on.";
					break;
				case -40:
					errorMsg = "The function could not be executed because the device doesn't have a built-in NFC reader.";
					break;

				default:
					// A positive id yields an empty text, so the message is only the suffix, or ""
					// with no source. Any other unlisted id, such as -35 or -41, gets the generic
					// unknown-id text.
					errorMsg = (errorId_ > 0) ? "" : "Unknown Error Id - please contact the software producer!";
			}
		}
		else
		{
			errorMsg = customMessage;
		}
		// The suffix is added whichever branch chose errorMsg, including for a custom message.
		loc.append(errorMsg).append((nativeSource != null) ? " (@" + nativeSource + ")" : "");

		return loc.toString();
	}

	public int getErrorId()
	{
		return errorId;
	}
}
