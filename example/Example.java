import java.io.File;

import com.hp.nis.tornado.shared.EasyProperties;
import com.hp.nis.tornado.shared.PropertyDB;

/**
 * Loads a PropertyDB file, reads a nested value by its dotted key, sets a value and
 * stores the result into a new file; then reads a value from a key = value file.
 *
 * Arguments: the PropertyDB file, the key = value file, the file to store into.
 */
public class Example
{
	public static void main( String[] args ) throws Exception
	{
		// args[0] is the PropertyDB file; too few arguments end in ArrayIndexOutOfBoundsException.
		PropertyDB db = new PropertyDB( new File( args[0] ) );
		// Prints the default 0 when net.http has no timeout or its value is not an integer.
		System.out.println( "net.http timeout = " + db.getInteger( "net.http", "timeout", 0 ) );

		db.setString( "net.http", "retries", "5" );
		File out = new File( args[2] );
		db.store( out, true );
		System.out.println( "stored into " + out + ":" );
		System.out.print( db );

		EasyProperties props = new EasyProperties( args[1] );
		System.out.println( "greeting = " + props.getStringValue( "greeting", "" ) );
	}
}
