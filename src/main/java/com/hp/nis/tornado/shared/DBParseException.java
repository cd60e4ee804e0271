package com.hp.nis.tornado.shared;

/**
 * Thrown when the text of a PropertyDB cannot be interpreted.
 */
public class DBParseException extends Exception
{
	/**
	 * Constructor.
	 *
	 * @param message	What could not be parsed, and on which line.
	 */
	public DBParseException( String message )
	{
		// Tests match this text, so it must keep the failing line.
		super( message );
	}
}
