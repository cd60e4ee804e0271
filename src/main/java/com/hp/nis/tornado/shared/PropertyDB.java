package com.hp.nis.tornado.shared;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Container for strings arranged in a nested hierarchy of keys
 */
public class PropertyDB implements Serializable
{
	static final long serialVersionUID = 2858822384842153879L;
	
	/**
	 * Separates path components in key arguments. For example, "a.b" names subkey b inside subkey
	 * a.
	 */
	public final static char KEY_SEPARATOR = '.';
	protected final static String indentString = "  ";

	private final static char BEGIN_KEY = '{';
	private final static char END_KEY = '}';
	private final static char NAME_VALUE_SEPARATOR = '=';
	/**
	 * Only the initial capacity of the token buffer in readTo. Longer tokens still work.
	 */
	private final static int AVERAGE_LINE_LENGTH = 64;

	/**
	 * Stored in place of each '\n' by setMultiLineString, because the file format ends a value at
	 * the end of its line. Any value that already contains this text will come back from
	 * getMultiLineString as a newline.
	 */
	private final static String NEWLINE_ESCAPE = "_n3wl1n3_";
	private final static String CARRIAGE_ESCAPE = "_carr1ag3r3turn_";

	/** Default construction is principle job of derived classes */
	protected PropertyDB()
	{
		m_subkeys = new Hashtable<String, PropertyDB>();
		m_names = new Hashtable<String, String>();
		m_name = "Untitled";
		m_dirty = false;
	}

        /**
	 * Makes a new PropertyDB cloned from the one given.
	 *
	 * @param pdb        The PropertyDB to clone.
	 */
	public PropertyDB( PropertyDB pdb )
	{
		// Shares the field setup of the default constructor. The clone gets no parent; m_parent
		// stays null until a caller sets one.
		this();
		m_name = pdb.m_name;
		// The file association is copied, so storing a file-backed clone writes to the same path
		// as the source.
		m_filecamefrom = pdb.m_filecamefrom;
		m_isfile = pdb.m_isfile;

		Enumeration<String> en = pdb.m_names.keys();
		while( en.hasMoreElements() )
		{
			String name = en.nextElement();
			String value = pdb.m_names.get( name );
			m_names.put( name, value );
		}
		// Clone the subkeys by creating a clone at the appropriate level of the hierarchy
		Enumeration<String> ek = pdb.m_subkeys.keys();
		while( ek.hasMoreElements() )
		{
			String key = ek.nextElement();
			PropertyDB db = pdb.m_subkeys.get( key );
			PropertyDB copydb = new PropertyDB(db);
			copydb.setParent( this );
			m_subkeys.put( key, copydb );
		}
		m_dirty = false;
	}
	/**
	 * Creates a new empty PropertyDB object with given name.
	 *
	 * @param name This PropertyDB object's name.
	 */
	public PropertyDB( String name )
	{
		this();
		m_name = verifyName(name);
		m_dirty = false;
	}

	/**
	 * Constructor - reads PropertyDB rep from given file.
	 *
	 * @param file		The file to create the PropertyDB object from.
	 *
	 * @exception DBParseException The stream cannot be interpreted.
	 * @exception IOException An I/O error occurred while reading the stream.
	 */
	public PropertyDB(File file) throws DBParseException, IOException
	{
		this();
		String fname = file.getAbsolutePath();
		BufferedReader br = new BufferedReader( new FileReader( file ) );
		// Parsing goes through addSubkey and setString, which mark nodes dirty. The clearDirty
		// below resets the freshly loaded tree to clean.
		load( br );
		// Set only after a successful load. Only this constructor marks the DB as file-backed.
		m_isfile = true;
		m_filecamefrom = fname;
		br.close();
		clearDirty();

	}

	/**
	 * Constructor - reads PropertyDB rep from given stream.
	 *
	 * @param stream		The stream to read from
	 *
	 * @exception DBParseException The stream cannot be interpreted.
	 * @exception IOException An I/O error occurred while reading the stream.
	 */
	public PropertyDB( InputStream stream ) throws DBParseException, IOException
	{
		this();
		 InputStreamReader isr = new InputStreamReader( stream );
		 BufferedReader br = new BufferedReader( isr );
		 load( br );
		 // Closing the reader also closes the caller's stream.
		 isr.close();
		 clearDirty();
	}


	/**
	 * Constructor - reads PropertyDB rep from given reader.
	 *
	 * @param reader A buffered reader
	 *
	 * @exception DBParseException The stream cannot be interpreted.
	 * @exception IOException An I/O error occurred while reading the stream.
	 */
	public PropertyDB(Reader reader) throws DBParseException, IOException
	{
		this();
		 BufferedReader br = new BufferedReader(reader);
		 load( br );
		 // The caller's reader is closed here.
		 reader.close();
		 clearDirty();
	}

	/**
	 * Replaces every literal occurrence of sVarName with sVal, not as a regex, in this node's
	 * values and then in all descendants. Only the values that change are rewritten, so only those
	 * nodes become dirty. getNames and getSubkeys return snapshot Vectors, so calling setString
	 * inside the loop does not disturb the iteration.
	 */
	public void substituteVariable(String sVarName,String sVal)
	{
		 Iterator<String> i = (getNames(null)).iterator();
		 while(i.hasNext())
		 {
		 	String sName = i.next();
		 	String sValue = getString(null,sName);
		 	if (sValue != null && sValue.contains(sVarName))
		 	{
		 		sValue = sValue.replace(sVarName,sVal);
		 		setString(null,sName,sValue);
		 	}
		 }

		 Iterator<String> iK = (getSubkeys(null)).iterator();
		 while(iK.hasNext())
		 {
		 	String sKey = iK.next();
		 	PropertyDB db = getSubkeyDB(sKey);
		 	db.substituteVariable(sVarName,sVal);
		 }
	}

	/**
	 * Dynamically scans for files having certain filename extensions and adds
	 *  them as subkeys. This is a one-time operation without further periodic
	 *  checks for new files.
	 *
	 * @param dir The subdirectory from which to scan for the files.  If the root
	 *  PropertyDB comes from a file, the scan is relative to that file's directory;
	 *  otherwise dir is used as given, or the current directory if dir is null.
	 * @param filespecList A comma seperated list of file extensions.
	 *
	 * @return The number of failed files.
	 */
	public int scanFilespec(String dir, String filespecList)
	{
		List<String> errList = new LinkedList<String>();
		return scanFilespec(dir, filespecList, errList);
	}

	/**
	 * Dynamically scans for files having certain filename extensions and adds
	 *  them as subkeys. This is a one-time operation without further periodic
	 *  checks for new files.
	 *
	 * @param dir The subdirectory from which to scan for the files.  If the root
	 *  PropertyDB comes from a file, the scan is relative to that file's directory;
	 *  otherwise dir is used as given, or the current directory if dir is null.
	 * @param filespecList A comma seperated list of file extensions.
	 * @param errList A List to return the file names that were not parsed.
	 *
	 * @return The number of failed files and places the names of the files not parsed into the errList List.
	 */
	public int scanFilespec(String dir, String filespecList, List<String> errList)
	{
		int iFailures = 0;
		if (filespecList == null)
			return iFailures;

		String scandir;
		PropertyDB root = getRoot();
		String fn = root.getFilename();
		// The scan is relative to the directory of the root's file, even when this node is deeper
		// in the tree.
		if (fn != null)
		{
			File rootFile = new File(fn);
			if (dir != null)
				scandir = rootFile.getParent() + File.separatorChar + dir;
			else
				scandir = rootFile.getParent();
		}
		else if (dir != null)
			scandir = dir;
		else
			scandir = ".";

		File f = new File(scandir);
		// list returns null when scandir is not a readable directory. In that case the method
		// returns 0 failures.
		String[] s = f.list(new DropInFilter(filespecList));
		if (s != null)
		{
			for (int i = 0; i < s.length; ++i)
			{
				try
				{
				// Each loaded file becomes file-backed, so a later store(boolean) writes it back
				// to its own file instead of inlining it here.
				PropertyDB pdb = new PropertyDB(new File(scandir + File.separatorChar + s[i]));
				pdb.setParent(this);
				// The subkey is registered under the name declared inside the file, not under the
				// file name. A file that declares an existing name replaces the earlier subkey.
				// This node's dirty flag is not set.
				m_subkeys.put(pdb.getDBName(), pdb);
				}
				catch(DBParseException dbpe)
				{
					++iFailures;
					// Only the bare file name is recorded, without the directory.
					errList.add(s[i]);
				}
				catch (IOException ioe)
				{
					++iFailures;
					errList.add(s[i]);
				}
			}
		}
		return iFailures;
	}

	/**
	 * Matches by case-insensitive suffix. For example, a spec of "xml, .cfg" accepts "A.XML", and
	 * "xml" also accepts "fooxml". A spec with no tokens accepts nothing.
	 */
	private class DropInFilter implements FilenameFilter
	{
		public DropInFilter(String spec)
		{
		 if (spec == null)
			 m_len = 0;
		 else
		 {
			 // Tokens may be separated by spaces, commas or both. They are lowercased once here so
			 // accept only has to lowercase the file name.
			 StringTokenizer parser = new StringTokenizer(spec, " ,");
			 m_len = parser.countTokens();
			 m_specList = new String[m_len];
			 int count = 0;
			 while (parser.hasMoreTokens())
			 {
			 	if (count < m_len)
			 		m_specList[count] = parser.nextToken().toLowerCase();
			 	++count;
			 }
		 }
		}

		public boolean accept(File file, String name)
		{
			for (int idx = 0; idx < m_len; ++idx)
				if (name.toLowerCase().endsWith(m_specList[idx]))
					return true;
			return false;
		}

		private String[] m_specList = null;
		private int m_len = 0;
	}

	/**
	 * Adds a subkey PropertyDB to this one.
	 *
	 * @param db	The new PropertyDB object to be added as a subkey.
	 */
	public void addSubkey( PropertyDB db )
	{
		db.setParent( this );
		m_subkeys.put( db.getDBName(), db );
		m_dirty = true;
	}

	/**
	 * Adds a new subkey PropertyDB to this one.
	 *
	 * @param subkey	The new subkey PropertyDB object to be added to
	 *			this PropertyDB.
	 */
	public void addSubkey( String subkey )
	{
		PropertyDB db = new PropertyDB( verifyName(subkey) );
		addSubkey( db );
	}

	/**
	 * Gets this object's name.
	 *
	 * @return This PropertyDB's name.
	 */
	public synchronized String getDBName()
	{
		return m_name;
	}

	/**
	 * Sets this object's name.  New name is validated before setting.
	 *
	 * @param newName	The new name of this PropertyDB object.
	 */
	public synchronized void setDBName( String newName )
	{
		m_name = verifyName( newName );
		m_dirty = true;
	}

	/**
	 * Returns true if this PropertyDB or any of its subkeys have been
	 * modified since the last time they were stored to disk.
	 *
	 * @return true or false, accordingly.
	 */
	public boolean isDirty(boolean recursive)
	{
		// With recursive set, the search stops at the first dirty descendant.
		if (!recursive)
			return m_dirty;
		else
		{
			if (m_dirty)
				return true;

			Enumeration<String> e = m_subkeys.keys();
			boolean dirty = false;
			PropertyDB tmpDB = null;
			String tmpName = null;
			while (e.hasMoreElements() && !dirty)
			{
				tmpName = e.nextElement();
				tmpDB = getSubkeyDB(tmpName);
				dirty = tmpDB.isDirty(true);
			}
			return dirty;
		}
	}

	/**
	 * Clears the dirty bit of this PropertyDB and all of its subkeys
	 */
	public synchronized void clearDirty()
	{
		m_dirty = false;
		Enumeration<String> eSubs = m_subkeys.keys();
		while( eSubs.hasMoreElements() )
		{
			String subkey = eSubs.nextElement();
			PropertyDB db = m_subkeys.get( subkey );
			db.clearDirty();
		}
	}

	/**
	 * Tests if named subkey PropertyDB exists.
	 *
	 * @param subkey	The subkey to test for existence.
	 *
	 * @return	Whether the subkey exists.
	 */
	public boolean existsKey( String subkey )
	{
		// Checks only direct subkeys. A dotted name such as "a.b" is one valid token, so it is
		// looked up literally and not walked as a path. An invalid or null name throws
		// IllegalArgumentException rather than returning false.
		String s = verifyName( subkey );
		if( s == null ) { return false; }

		Object db = null;
		try
		{
			db = m_subkeys.get( s );
		}
		catch(Exception e)
		{
		}
		return( db != null );
	}

	/**
	 * Tests if named value exists.
	 *
	 * @param name		The value to test for existence.
	 *
	 * @return	Whether the name exists.
	 */
	public boolean existsName( String name )
	{
		Object val = m_names.get( name );
		return( val != null );
	}

	/**
	 * Removes a subkey PropertyDB from this one.
	 *
	 * @param subkey	The subkey to remove from this PropertyDB.
	 */
	public void removeSubkey( String subkey )
	{
		m_subkeys.remove( verifyName(subkey) );
		m_dirty = true;
	}

	/**
	 * Removes the specified name from this PropertyDB object.
	 *
	 * @param name The name to remove from the PropertyDB
	 */
	public void removeName( String name )
	{
		m_names.remove( verifyName(name) );
		m_dirty = true;
	}

	/**
	 * Renames a subkey.
	 *
	 * @param oldKey	The old name of the key.
	 * @param newKey	The new name of the key.
	 */
	public void renameSubkey( String oldKey, String newKey )
	{
		PropertyDB db = m_subkeys.remove( verifyName(oldKey) );
		if( db != null )
		{
			db.setDBName( newKey );
			m_subkeys.put( newKey, db );
		}
		// Marked dirty even when oldKey did not exist.
		m_dirty = true;
	}


	/**
	 * Gets a subkey of this PropertyDB.
	 *
	 * @param subkey	The key of the subkey to retrieve.
	 *
	 * @return The subkey PropertyDB object with the given key, if it can be
	 *  found.
	 */
	public PropertyDB getSubkeyDB( String subkey )
	{
		// Walks a dotted path one level at a time. "a.b.c" finds a, then b inside it, then c. Each
		// component is trimmed and validated, so an empty component, as in "a..b", throws
		// IllegalArgumentException.
		if( subkey == null ) { return null; }
		KeyPair pair = parseTopKey( subkey );

		if( pair.subKey != null )
		{
			// Still subkeys to search -- recurse
			PropertyDB subDB = m_subkeys.get( verifyName(pair.topKey) );
			if( subDB == null ) { return null; }		// no such
			return subDB.getSubkeyDB( pair.subKey );
		}
		else
		{
			return m_subkeys.get( verifyName(subkey) );
		}
	}

	/**
	 * Checks that the name passed is a valid key identifier (i.e. no spaces, control chars, etc.)
	 *
	 * @param name The name to verify.
	 *
	 * @return true or value, if valid or not.
	 */
	public static boolean validName(String name)
	{
		if (name == null) { return false; }
		try
		{
			// The line number only feeds the exception message, which is discarded here.
			validateIdentifier( name, new LineNumber(1) );
		}
		catch( DBParseException e )
		{
			return( false );
		}
		return( true );
	}

	/**
	 * Returns Vector of names of subkeys in hierarchy under currentgroup.
	 *
	 * @param key The key to test.  If null, it tests all subkeys.
	 *
	 * @return A Vector of the subkeys.
	 */
	public Vector<String> getSubkeys( String key )
	{
		// Null or empty key lists this node's direct subkeys. Otherwise the dotted path is walked,
		// and null is returned when any component is missing. Components are looked up as given,
		// without trimming.
		if( key == null || key.length() == 0 )
		{
			Enumeration<String> e = m_subkeys.keys();
			Vector<String> v = new Vector<String>( m_subkeys.size() );
			while( e.hasMoreElements() )
			{
				v.addElement( e.nextElement() );
			}
			return v;
		}

		KeyPair pair = parseTopKey( key );

		PropertyDB db = m_subkeys.get( pair.topKey );
		if( db == null ) { return null; }

		return db.getSubkeys( pair.subKey );
	}

	/**
	 * Returns Vector of names that are within this key hierarchy.
	 *
	 * @param key The key to test.  If null, this key is tested.
	 *
	 * @return A Vector of the names.
	 */
	public Vector<String> getNames( String key )
	{
		if( key == null || key.length() == 0 )
		{
			// The key was null, so we want the names listed from this PropertyDB
			Enumeration<String> e = m_names.keys();
			Vector<String> v = new Vector<String>( m_names.size() );
			while( e.hasMoreElements() )
			{
				v.addElement( e.nextElement() );
			}
			return v;
		}

		// Key was not null, so find the requested key and return it's names
		KeyPair pair = parseTopKey( key );

		PropertyDB db = m_subkeys.get( pair.topKey );
		if( db == null )
			return null;

		return db.getNames( pair.subKey );
	}

	/**
	 * Stores this nested hierarchy of PropertyDB objects into file it came from.
	 * Subkeys that are backed by their own files are stored into those files.
	 *
	 * @param clearDirty flag. True = clear the dirty flag after storing.
	 */
	public void store( boolean clearDirty ) throws IOException
	{
		if (isFile())
		{
			String tempFilename = makeTempFilename(m_filecamefrom);
			File tempFile = new File(tempFilename);
			FileWriter fw = new FileWriter( tempFile );
			BufferedWriter bw = new BufferedWriter( fw );
			PrintWriter out = new PrintWriter( bw );
			try
			{
				write( out, "", clearDirty );
			}
			catch(IOException ioe)
			{
				out.close();
				tempFile.delete();
				throw ioe;
			}
			out.close();
			// PrintWriter swallows I/O errors, so checkError is the only way to detect a failed
			// write.
			if (out.checkError())
			{
				tempFile.delete();
				throw new IOException("Unable to write temp file: " + tempFile.getName());
			}
			if (tempFile.length() > 0)
			{
				// We now have a temp file that is OK. We need to move it into place.
				File real = new File(m_filecamefrom);
				if (real.exists() && (!real.delete()))
				{
					tempFile.delete();
					throw new IOException("Unable to delete original file: " + real.getName());
				}
			
				if (!tempFile.renameTo(real))
					throw new IOException("Unable to rename temp file to the original file name: orig=" + real.getName() + "  temp=" + tempFile.getName());
				// Runs after the file-backed subkeys have already handled their own flags during
				// write. This pass clears the whole tree.
				if (clearDirty)
					clearDirty();
				return;
			}
			// Did nothing, leave the original file alone.
		}
		else
			throw new IOException("Cannot store a PropertyDB that is not associated with a file. db name=" + m_name);
	}
	
	private String makeTempFilename(String filename)
	{
		boolean Ok = false;
		int n = 0;
		while (!Ok && n < 100)
		{
			String nname = filename + "$" + n;
			File f = new File(nname);
			Ok = !f.exists();
			if (Ok)
				return nname;
			n++;
		}
		return filename + "$$-ZZ-$$123";
	}

	/**
	 * Stores this nested hierarchy of PropertyDB objects into file specified.
	 *
	 * @param file		The file to store this PropertyDB in.  Assumed  ready for write access.
	 * @param clearDirty flag. True = clear the dirty flag after storing.
	 *
	 * @exception IOException I/O error occurred while storing into the file.
	 */
	public void store( File file, boolean clearDirty ) throws IOException
	{
		FileWriter fw = new FileWriter( file );
		BufferedWriter bw = new BufferedWriter( fw );
		PrintWriter out = new PrintWriter( bw );
		write( out, "" );
		out.close();
		if( out.checkError() )
			throw new IOException( "Unable to write file: " + file.getName() );
		if( clearDirty )
		{
			clearDirty();
		}
	}
	
	/**
	 * Fills in the PropertyDB with all defined files and their contents, then
	 * marks all the subfiles as not files... in essence it makes one file out
	 * of what is original seperate files.
	 */
	public void combineFiles(boolean keepRootFile)
	{
		// Clearing m_isfile on every descendant makes the next store(boolean) inline them into the
		// root's file. keepRootFile only decides whether this node itself stays file-backed.
		if (keepRootFile == false)
			m_isfile = false;
		Vector<String> v = getSubkeys(null);
		Iterator<String> i = v.iterator();
		while (i.hasNext())
		{
			PropertyDB pdb = getSubkeyDB(i.next());
			pdb.combineFiles(false);
		}
	}

	/**
	 * Stores this nested hierarchy of PropertyDB objects to an output stream in the form
	 * of the file entry itself.
	 *
	 * @param os The stream to write into.
	 * @param clearDirty An option to clear the dirty flag after writing.
	 *
	 * @exception IOException An error occurred while writing into the stream.
	 */
	public void store(OutputStream os, boolean clearDirty) throws IOException
	{
		OutputStreamWriter osw = new OutputStreamWriter(os);
		BufferedWriter bw = new BufferedWriter(osw);
		// As with store(File), the whole tree is written inline, and os is closed afterwards.
		PrintWriter out = new PrintWriter(bw);
		write(out,"");
		out.close();
		if (out.checkError())
			throw new IOException("Unable to write into the stream");
		if (clearDirty)
			clearDirty();
	}

	/**
	 * Returns an in-memory String that represents the same format as if it had been written
	 * to a file.
	 */
	public String toString()
	{
		// Uses the same text format as the files, with file-backed subkeys inlined.
		try
		{
			StringWriter sw = new StringWriter();
			write( sw, "" );
			sw.close();
			return sw.toString();
		}
		catch( IOException e )
		{
			return "Unable to convert to string: + " + e;
		}
	}

	/**
	 * Gets the named string, if available.
	 *
	 * @param key	The key that contains the desired name.
	 * @param name	The name of the string value to retrieve.
	 *
	 * @return The retreived string, if found.
	 */
	public synchronized String getString(String key, String name)
	{
		// Null or empty key reads from this node. Otherwise the first path component picks a
		// direct subkey and the rest is resolved there. "a." resolves name in subkey a, because
		// the remainder is "".
		if( key == null || key.length() == 0 )
		{
			return m_names.get( verifyName(name));
		}

		KeyPair pair = parseTopKey( key );
		PropertyDB db = m_subkeys.get( pair.topKey );
		if( db == null ) { return null; }
		return db.getString( pair.subKey, name );
	}

	/**
	 * getMultiLineString is almost identical to getString, except for the fact that it adds
	 * the control characters that were removed in the setMultiLineString function.  If these
	 * two functions are used exclusively, then the data returned should contain all the exact
	 * control characters that were set for each string.  the behavior of this function should
	 * always be considered unreliable for strings that were set with the setString function.
	 * 
	 * @param key  The key to reference for the string value.
	 * @param name The name of the string (within the selected key).
	 * @return     The retrieved string, if found.
	 */
	public synchronized String getMultiLineString( String key, String name )
	{
		String retVal = getString( key, name );
		return addControlChars( retVal );
	}

	/**
	 * Gets the named string from the specified key, if available.
	 *
	 * @param key	The key that contains the desired name.
	 * @param name	The name of the string value to retrieve.
	 * @param defValue	The default String value to return if no value is found in the database.
	 *
	 * @return The retreived String, if found.
	 */
	public String getString(String key, String name, String defValue)
	{
		String s = getString(key, name);
		if (s == null)
			return defValue;
		else
			return s;
	}

	/**
	 * getMultiLineString is almost identical to getString, except for the fact that it adds
	 * the control characters that were removed in the setMultiLineString function.  If these
	 * two functions are used exclusively, then the data returned should contain all the exact
	 * control characters that were set for each string.  the behavior of this function should
	 * always be considered unreliable for strings that were set with the setString function.
	 *
	 * @param key	The key to get the multi-line string from.
	 * @param name  The name (within the given key) of the multi-line string to retrieve.
	 * @param defValue	The default String value to return if no value is found in the database.
	 *
	 * @return  If the string does not exist, return the String given as defValue, otherwise
	 *    return the appropriate string from the database if it exists.
	 */
	public String getMultiLineString( String key, String name, String defValue )
	{
		// When the name is missing, defValue is returned by getString and then also passes through
		// addControlChars.
		String s = getString( key, name, defValue );
		if( s == null )
		{
			return defValue;
		}
		else
		{
			return addControlChars( s );
		}
	}

	/**
	 * Sets the string in the specified key path with the specified name.
	 *
	 * @param key	The key that will contain the name.
	 * @param name	The name that will contain the string value.
	 * @param value	The value of the named string.
	 */
	public void setString( String key, String name, String value )
	{
		// This node is marked dirty even when the value lands in a descendant. Every node along
		// the path gets marked by its own setString call.
		m_dirty = true;
		if( key == null || key.length() == 0 )
		{
			// Hashtable rejects null, so value must not be null.
			m_names.put( verifyName(name), value );
		}
		else
		{
			PropertyDB db;
			KeyPair pair = parseTopKey( key );

			// Missing intermediate subkeys are created here, so setString("a.b", "n", v) builds a
			// and b as needed. Creation is synchronized so two callers do not both create the same
			// subkey.
			synchronized(this)
			{
			db = m_subkeys.get( pair.topKey );
			if( db == null )
			{
				db = new PropertyDB(pair.topKey);
				db.setParent(this);
				m_subkeys.put(pair.topKey,db);
			}
			}
			db.setString( pair.subKey, name, value );
		}
	}

	/**
	 * setMultiLineString is almost identical to setString, except for the fact that it
	 * remove any control character (carriage return, newline, etc.) from the String before
	 * it is written to the database.  This allows the strings and values to be written in
	 * a single database entry.  The two handling mechanisms should not be mixed
	 * however.  The getMultiLineString function must be used to return a string that was
	 * set by the setMultiLineString function.  May cause incorrect results if you try to get
	 * the string using a different method.  Also, make sure to use getMultiLineString to
	 * get the values back out.  Otherwise, the returned string value may not be the same
	 * as the value that was set.
	 * 
	 * @param key   The Name to reference for the string value.
	 * @param name  The name of the string (within the selected key)
	 * @param value The string to enter into the database.
	 */
	public void setMultiLineString( String key, String name, String value )
	{
		// Newlines and carriage returns become escape text, so the value fits on one line of the
		// file.
		String s = removeControlChars( value );
		setString( key, name, s );
	}

	/**
	 * Returns PropertyDB file that was loaded. Null if none.
	 */
	public String getFilename()
	{
		return m_filecamefrom;
		
	}
	
	public void setFilename(String s)
	{
		m_filecamefrom = s;
	}

	/**
	 * Returns the parent PropertyDB of this PropertyDB.
	 * Returns null if the PropertyDB does not have a parent.
	 * @return the parent PropertyDB
	 */
	public PropertyDB getParent()
	{
		return m_parent;
	}

	/**
	 * Returns the top-level, root, PropertyDB of this PropertyDB.
	 * As such, the behavior of this function depends on the structure of the DB.
	 * @return the top-level PropertyDB. This is "this" if it has no parent or if not,
	 * the latter's root-level parent.
	 */
	public PropertyDB getRoot()
	{
		if (m_parent != null)
			return m_parent.getRoot();
		else
			return this;

	}

	/**
	 * Sets the parent of this PropertyDB.
	 * @param db the object to be the parent PropertyDB
	 */
	public void setParent(PropertyDB db)
	{
		m_parent = db;
	}

	/**
	 * Returns whether this PropertyDB is backed by a file or not.
	 * @return true or false, depending on whether this Property is.
	 */
	public boolean isFile()
	{
		return m_isfile;
	}

	/**
	 * Sets the "isFile" property of this object (default value of false)
	 *
	 * @param isFile value to set isFile property to (true/false).
	 */
	public void setIsFile(boolean isFile)
	{
		m_isfile = isFile;
	}

	/**
	 * An integer version of getString method above.
	 *
	 * @param key		Subkey group
	 * @param name		Name of int.
	 * @param defValue	A default value if it cannot be found.
	 *
	 * @return The retrieved integer.
	 */
	public int getInteger(String key, String name, int defValue)
	{
		String s = getString(key, name);
		if (s == null)
		   return defValue;
		// Surrounding whitespace is ignored. For example, " 42 " gives 42, while "4.2" or a value
		// out of int range gives defValue.
		s = s.trim();
		try
		{
			return Integer.parseInt(s);
		}
		catch(NumberFormatException e)
		{
			return defValue;
		}
	}

	/**
	 * An integer version of setString method above.
	 *
	 * @param key		Key hierarchy contianing the value
	 * @param name		Name of int (in db).
	 * @param value		Integer value to store in db
	 */
	public void setInteger(String key, String name, int value)
	{
		setString(key, name, Integer.toString(value));
	}

	/**
	 * An long version of getString method above.
	 *
	 * @param key		Subkey group
	 * @param name		Name of long.
	 * @param defValue	A default value if it cannot be found.
	 *
	 * @return The retrieved long.
	 */
	public long getLong(String key, String name, long defValue)
	{
		String s = getString(key, name);
		if (s == null)
		   return defValue;
		s = s.trim();
		try
		{
			return Long.parseLong(s);
		}
		catch(NumberFormatException e)
		{
			return defValue;
		}
	}

	/**
	 * An long version of setString method above.
	 *
	 * @param key		Key hierarchy contianing the value
	 * @param name		Name of long (in db).
	 * @param value		Long value to store in db
	 */
	public void setLong(String key, String name, long value)
	{
		setString(key, name, Long.toString(value));
	}


	/**
	 * A boolean version of getString method above.
	 *
	 * @param key		Subkey group
	 * @param name		Name of boolean.
	 * @param defValue	A default value if it cannot be found.
	 *
	 * @return the value of the given key->name pair in PropertyDB or defValue if name is not found.
	 */
	public boolean getBoolean(String key, String name, boolean defValue)
	{
		String s = getString(key, name);
		if (s == null)
		   return defValue;
		// Only "true", in any case, gives true. Any other present value, such as "yes" or "1",
		// gives false, not defValue.
		s = s.trim();
		Boolean b = new Boolean(s);
		return b.booleanValue();
	}

	/**
	 * A boolean version of setString method above
	 *
	 * @param key Key hierarchy to contain the boolean
	 * @param name Name of boolean (in db).
	 * @param value Boolean value to store in db
	 */
	public void setBoolean(String key, String name, boolean value)
	{
		setString(key, name, (new Boolean(value)).toString());
	}

	/**
	 * Ensures the name is valid, throwing an exception if it is not.
	 *
	 * @param name The name to verify.
	 *
	 * @return The trimmed name.
	 */
	protected String verifyName(String name)
	{
		if (name == null)
		{
			throw new IllegalArgumentException("Null PropertyDB name");
		}
		// Names are trimmed and must be exactly one whitespace-free token. An empty or blank name
		// fails.
		String n = name.trim();
		if (!validName(n))
		{
			throw new IllegalArgumentException("Bad PropertyDB name: \"" + name + "\"");
		}
		return n;
	}


	/**
	 * Performs the real work of writing the file.
	 */
	protected synchronized void write( Writer wr, String indent ) throws IOException
	{
		// Output shape: "name {", then "  key=value" lines, then nested blocks indented two more
		// spaces, then "} ". Hashtable enumeration order is unspecified, so entries are not
		// written in insertion order.
		wr.write(indent + m_name + " " + BEGIN_KEY + "\n");

		String subIndent = indent + indentString;
		Enumeration<String> eVals = m_names.keys();
		while( eVals.hasMoreElements() )
		{
			String key = eVals.nextElement();
			String val = m_names.get( key );
			// Values are written raw. Text after '=' is read back verbatim up to the end of the
			// line, so a value containing a line break would not survive a round trip.
			wr.write(subIndent + key + NAME_VALUE_SEPARATOR + val + "\n");
		}

		Enumeration<String> eSubs = m_subkeys.keys();
		while( eSubs.hasMoreElements() )
		{
			String subkey = eSubs.nextElement();
			PropertyDB db = m_subkeys.get( subkey );
			db.write( wr, subIndent );
		}

		wr.write(indent + END_KEY + " "+ "\n");
	}


	/**
	 * Overloaded write function that allows the option of whether or not to store files as files.
	 */
	protected synchronized void write( Writer wr, String indent, boolean clearDirty ) throws IOException
	{
		wr.write(indent + m_name + " " + BEGIN_KEY + "\n");

		String subIndent = indent + indentString;
		Enumeration<String> eVals = m_names.keys();
		while( eVals.hasMoreElements() )
		{
			String key = eVals.nextElement();
			String val = m_names.get( key );
			wr.write(subIndent + key + NAME_VALUE_SEPARATOR + val + "\n");
		}

		Enumeration<String> eSubs = m_subkeys.keys();
		while( eSubs.hasMoreElements() )
		{
			String subkey = eSubs.nextElement();
			PropertyDB db = m_subkeys.get( subkey );
			if (db.isFile())
			{
				// A file-backed subkey is written to its own file and leaves no trace in this
				// writer's output.
				db.store(clearDirty);
			}
			else
				db.write( wr, subIndent, clearDirty );
		}

		wr.write(indent + END_KEY + " "+ "\n");
	}

	/**
	 * Mutable line counter used while parsing.
	 */
	private static class LineNumber
	{
		/** Counter for the line number */
		public int i;

		/** Constructor.  Initializes counter to zero. */
		LineNumber()
		{
		}

		/** Constructor.
		 * @param initialValue value to initialize counter to.
		 */
		LineNumber(int initialValue)
		{
			i = initialValue;
		}

		/** Increment counter.
		 */
		public void inc() { i++; }

		/** @return counter value. */
		public int getInt() { return i; }
		public String toString() { return String.valueOf(i); }
	}

	/**
	 * Core function that loads a PropertyDB from a set of characters (Reader).
	 */
	protected synchronized void load( BufferedReader reader ) throws DBParseException, IOException
	{
		LineNumber linenum = new LineNumber(1);
		// The root name is everything before the first '{', with comments removed.
		String key = readTo( reader, linenum, BEGIN_KEY );
		key = validateIdentifier( key, linenum );
		m_name = key; // except for root, all DBs must be declared as name {
		readDB(this, reader, linenum );

		// Check for final EOF
		boolean done = false;
		// After the root's closing '}', only whitespace and comments may follow. Anything else is
		// a parse error.
		do
		{
			int thisChar = reader.read();
			if( thisChar < 0 )
			{
				done = true;
			}
			else if ( ((char) thisChar) == '/')
			{
				int nextChar = reader.read();
				if ( ((char) nextChar) == '/')
				{
					//comment. ignore the rest of the line
					reader.readLine();
					linenum.inc();
				}
				else if ( ((char) nextChar) == '*')
				{
					skipPastSlashStarCommentEnd( reader, linenum );
				}
				else
				{
					throw new DBParseException( "Extra characters when End Of File expected. Line=" + linenum );
				}
			}
			else if( !Character.isWhitespace( (char) thisChar ) )
			{
				throw new DBParseException( "Extra characters when End Of File expected. Line=" + linenum );
			}
			else
			{
				incIfNewline( thisChar, linenum, reader );
			}
		}
		while( !done );
	}

	/**
	 * Trims the identifier and checks that it is a single whitespace-free token.
	 */
	protected static String validateIdentifier( String ident, LineNumber linenum ) throws DBParseException
	{
		if( ident == null )
		{
			throw new DBParseException( "Invalid identifier at line=" + linenum + " : null. " );
		}

		String rtn = ident.trim();
		// For example, " name " becomes "name", while "my name" has two tokens and is rejected.
		StringTokenizer st = new StringTokenizer(rtn);
		if( st.countTokens() != 1 )
		{
			throw new DBParseException( "Invalid identifier at line=" + linenum + " : " + rtn );
		}
		return rtn;
	}

	private String removeControlChars( String value )
	{
		if( value == null )
		{
			return null;
		}

		// The escape strings contain only letters, digits and underscores, so treating them as
		// regex patterns matches them literally.
		String valCopy = value.replaceAll( "\n", NEWLINE_ESCAPE );
		return valCopy.replaceAll( "\r", CARRIAGE_ESCAPE );
	}


	private String addControlChars( String value )
	{
		if( value == null )
		{
			return null;
		}

		String retVal = value.replaceAll( CARRIAGE_ESCAPE, "\r" );
		return retVal.replaceAll( NEWLINE_ESCAPE, "\n" );
	}

	/**
	 * Advance linenum if the current character is a newline
	 */
	private static void incIfNewline(int ch, LineNumber linenum, BufferedReader reader) throws IOException
	{
		if( ch == '\n' )
		{
			linenum.inc();
		}
		else if( ch == '\r' )
		{
			if( reader.markSupported() )
			{
				reader.mark( 1 );
				int peek = reader.read();
				if( peek != '\n' )
				{
					reader.reset();
				}
			}
			linenum.inc();
		}
	}

	private static void skipPastSlashStarCommentEnd( BufferedReader reader, LineNumber linenum ) throws DBParseException, IOException
	{
		int thisChar = reader.read();
		incIfNewline( thisChar, linenum, reader );
		int prevChar;
		do
		{
			prevChar = thisChar;
			thisChar = reader.read();
			if( thisChar < 0 )
			{
				throw new DBParseException( "Reached end of stream before close of slash-star comment. Line=" + linenum );
			}
			incIfNewline( thisChar, linenum, reader );
		}
		while( !new String( new char[] {(char)prevChar, (char)thisChar } ).equals("*/") );
	}

	/**
	 * Returns true if val is in delims.
	 */
	private static boolean arrayContains(char[] delims, char val)
	{
		for(int i=0; i<delims.length; i++)
		{
			if( val == delims[i] ) { return true; }
		}
		return( false );
	}

	/**
	 * Read stream until a delimiting token is found. All characters before the delimiter,
	 * including whitespace, are collected into a string; comments are skipped.
	 *
	 * @param reader The reader with which to read the data.
	 * @param linenum LineNumber for every newline read.
	 * @param delims The array of delimiting characters.  These must be returned in the
	 *   output array of Srtings (hence the reason for returning an array of Strings
	 *   instead of just a string).
	 *
	 * @return An array of strings, where array element [0] contains the string of data immediately
	 *  before the delimiting characters.  Array element [1] is a one-character long string containing
	 *  the delimiting character found.  Reaching end-of-file before a delimiter throws a
	 *  DBParseException.  Comments are stripped out of the data found (i.e. // and slash-star).
	 */
	private static String[] readTo(BufferedReader reader, LineNumber linenum, char[] delims)
		throws DBParseException, IOException
	{
		boolean found = false;
		int val;
		StringBuffer buf = new StringBuffer( AVERAGE_LINE_LENGTH );
		String[] rtn = new String[2];

		while( !found )
		{
			val = reader.read();
			if( val == -1 )
			{
				throw new DBParseException( "Unexpected End of File. Line=" + linenum );
			}
			incIfNewline( val, linenum, reader );

			// Line counting runs before the delimiter test, so newlines inside tokens are still
			// counted.
			if( arrayContains(delims,(char)val) )
			{
				rtn[0] = buf.toString(); rtn[1] = String.valueOf((char)val);
				found = true;
			}
			else if( val == '/' )	// First char of potential comment start
			{
				int peek = reader.read();
				if( peek == '/' )	// single-line comment
				{
					reader.readLine();	// throw away rest of line
					linenum.inc();
				}
				else if( peek == '*' )	// slash-star comment
				{
					skipPastSlashStarCommentEnd( reader, linenum );
				}
				else
				{
					// not a comment, so both chars are valid data
					incIfNewline( peek, linenum, reader );
					// A lone '/' is ordinary data. The character after it is also checked as a
					// possible delimiter, so it is not lost.
					buf.append((char)val);
					val = peek;

					if( arrayContains(delims,(char)peek) )
					{
						rtn[0] = buf.toString(); rtn[1] = String.valueOf((char)peek);
						found = true;
					}
					else
					{
						buf.append((char)val);
					}
				}
			}
			else
			{
				buf.append((char)val);
			}
		}
		return rtn;
	}

	/**
	 * Convenience function for single-character delimiters.
	 */
	private static String readTo(BufferedReader reader, LineNumber linenum, char delim) throws DBParseException, IOException
	{
		String[] sa = readTo( reader, linenum, new char[] {delim} );
		return sa[0];
	}

	/**
	 * Recursively reads the contents of the current DB.
	 * Called recursively when a subkey is found.
	 */
	protected static void readDB( PropertyDB db, BufferedReader reader, LineNumber linenum )
		throws DBParseException, IOException
	{
		boolean endkey = false;
		while( !endkey )		// until end of this key
		{
			String[] tokens = readTo( reader, linenum, new char[] {BEGIN_KEY, END_KEY, NAME_VALUE_SEPARATOR} );
			if( tokens[1].equals(String.valueOf(BEGIN_KEY)) )	// beginning of new subkey
			{
				String key = validateIdentifier( tokens[0], linenum );
				PropertyDB newdb = new PropertyDB(key);
				readDB( newdb, reader, linenum );
				// The subkey is attached only after its whole block has been read.
				db.addSubkey( newdb );
			}
			else if( tokens[1].equals(String.valueOf(END_KEY)) )	// end of current key
			{
				endkey = true;
			}
			else if( tokens[1].equals(String.valueOf(NAME_VALUE_SEPARATOR)) )	// name = value separator. tokens[0] is name.
			{
				// The name before '=' is trimmed, but the value is the rest of the line as is. "a
				// = b" stores " b" under "a". A repeated name keeps the last value.
				String name = validateIdentifier( tokens[0], linenum );
				String value = reader.readLine();
				linenum.inc();
				db.setString( null, name, value );		// no comments are legal in a value field
			}
			else
			{
				throw new DBParseException( "Unrecognizable data: expecting '" + BEGIN_KEY + "', '" + END_KEY +
											"', or '" + NAME_VALUE_SEPARATOR + "' but received '" + tokens[1] + "'. " +
											"Line=" + linenum );
			}
		}
	}

	/**
	 * Splits the key at the first separator into the top key and the remaining subkey path.
	 */
	protected KeyPair parseTopKey( String key )
	{
		// break off the first subkey from string
		int idxDot = key.indexOf( KEY_SEPARATOR );
		KeyPair pair = new KeyPair();
		pair.subKey = null;
		pair.topKey = null;

		// "a.b.c" splits into "a" and "b.c". "a." gives an empty subKey, not null. A key without a
		// separator gives a null subKey.
		if( idxDot >= 0 )	// not the end of string
		{
			try
			{
				pair.subKey = key.substring( idxDot+1 );
			}
			catch( StringIndexOutOfBoundsException e )
			{
				pair.subKey = null;
			}
			pair.topKey = key.substring( 0, idxDot );
		}
		else
		{
			pair.topKey = key;
			pair.subKey = null;
		}

		return pair;
	}

	/**
	 * Structure for holding the first component of a key String and the rest of it.
	 */
	protected class KeyPair
	{
		/** First component of the key */
		public String topKey;
		/** Remainder after the first separator, or null if none */
		public String subKey;
	}


	/** A table of subkeys stored in this PropertyDB. */
	volatile protected Hashtable<String, PropertyDB> m_subkeys = null;

	/** A flag to determine whether this PropertyDB is backed by a file, or not. */
	protected boolean m_isfile = false;

	/** PropertyDB file that was loaded */
	protected String m_filecamefrom;

	/** A table of name-value pairs stored in this PropertyDB */
	volatile protected Hashtable<String, String> m_names = null;

	/** PropertyDB's own explicit name */
	protected String m_name;

	/** PropertyDB's parent, if any */
	protected PropertyDB m_parent = null;

	/** A flag to determine if object has modified state */
	protected boolean m_dirty;
}
