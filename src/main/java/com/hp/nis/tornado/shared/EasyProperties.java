package com.hp.nis.tornado.shared;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

/*
 * Reads individual key=value pairs from a text file. Lines starting with
 * "//" are skipped; keys and values are trimmed.
 *
 */


public class EasyProperties implements java.io.Serializable
{

	public EasyProperties ()
	{
		m_hashTable = new Hashtable<String, String> ();
	}
	public EasyProperties (String fileName) throws java.io.FileNotFoundException
	{
		this ();
		processFile (fileName);
	}
	private void processFile (String fileName) throws java.io.FileNotFoundException
	{

		BufferedReader br = new BufferedReader(new FileReader (fileName));
		boolean bDone = false;
		m_filename = fileName;
		while (!bDone )
		{
			try
			{
			String s = br.readLine();
			if (s != null)
			{
				// Only lines beginning exactly with "//" are skipped, so "  //x=1" is still read
				// as a pair.
				if (s.startsWith("//") == false)
				{
					int idx = s.indexOf('=');
					// A line with no '=' or with '=' first is ignored. Only the first '=' splits,
					// so "a=b=c" gives key "a" and value "b=c".
					if (idx > 0)
					{
						String key = s.substring(0,idx).trim();
						String val = s.substring(idx+1).trim();
						// If a key appears twice, the later line wins.
						m_hashTable.put(key, val);
					}
				}
			}
			else
			{
				bDone = true;
			}
			}
			catch (IOException e)
			{
				// A read error keeps the pairs read so far, but getFilename then returns null.
				bDone = true;
				m_filename = null;
			}
		}
		try
		{
			br.close();
		}
		catch (IOException e)
		{
			
		}
	}
	public EasyProperties (EasyProperties pd)
	{
		m_hashTable = (Hashtable<String, String>)pd.m_hashTable.clone();
	}
	public boolean containsKey (String key)
	{
	    return m_hashTable.containsKey (key);
	}
	public String getStringValue (String key)
	{
		return  m_hashTable.get(key);
	}
	public boolean isEmpty()
	{
		return m_hashTable.size () == 0;
	}
	/** Get a string value for a particular key, using a default value if no key found. if default is null and there is no key, return null
	 * 
	 * @param key	The name of the property to return the string value for.
	 * @param defVal	the string value to return if no key found
	 * @return	the string value for the key, or the value supplied for default if no key exists.
	 */
	public String getStringValue (String key, String defVal)
	{
		String s = m_hashTable.get (key);
		if (s == null)
			return defVal;
		return s;
	}
	public int getIntValue (String key, int defVal)
	{
		String s = m_hashTable.get (key);
		if (s == null)
			return defVal;
		Integer i = null;
		try
		{
			// Values from the file are trimmed, but ones set in code are not. Text like "4.2" or
			// "3000000000" falls back to defVal.
			i = new Integer(s);
		}
		catch (NumberFormatException e)
		{
			return defVal;
		}
		return i.intValue();
	}
	
	/** Get a boolean value for a particular key, using a default value if no key found. Returns the default value if there is no key
	 * 
	 * @param key	The name of the property to return the boolean value for.
	 * @param defVal	the value to return if no key found
	 * @return	the boolean value for the key, or the value supplied for default if no key exists.
	 */
	public boolean getBooleanValue (String key, boolean defVal)
	{
		String s = m_hashTable.get (key);
		if (s == null)
			return defVal;
		// Any present value other than "true" (case ignored) gives false, not defVal.
		Boolean b = new Boolean (s);
		return b.booleanValue ();
	}
	/** Set a boolean value for a given key in the property set. If the key already exists, its value be overwritten
	 * 
	 * @param key	the key to use
	 * @param value	the boolean value to set for the key
	 */
	public void setBooleanValue (String key, boolean value)
	{
		m_hashTable.put (key, ""+value);
	}
	/** Set a string value for a given key in the property set. If the key already exists, its value will be overwritten
	 * 
	 * @param key	the key to use
	 * @param value	the string value to set for the key
	 */
	public void setStringValue (String key, String value)
	{
		// Hashtable rejects null, so a null value throws NullPointerException.
		m_hashTable.put (key, value);
	}
	/** Set an integer value for a given key in the property set. If the key already exists, its value be overwritten
	 * 
	 * @param key	the key to use
	 * @param value	the Integer value to set for the key
	 */
	public void setIntValue (String key, int value)
	{
		m_hashTable.put (key, ""+value);
	}
	public Enumeration keys()
	{
		return m_hashTable.keys();
	}
	public boolean contains (EasyProperties pd)
	{
		Enumeration tgtKeys = pd.keys();
		while (tgtKeys.hasMoreElements ())
		{
			String tgtKey = (String)tgtKeys.nextElement();
			String tgtValue = pd.m_hashTable.get (tgtKey);
			String value = m_hashTable.get (tgtKey);
			if (value != null && value.equals (tgtValue))
			{
				continue;
			}
			else
			{
				return false;
			}
		}
		return true;
	}
	public String getFilename ()
	{
		return m_filename;
	}
	public void removeKey (String key)
	{
		m_hashTable.remove (key);
	}
	public void dump()
	{
		System.out.println ("EasyProperties::dump ---------------------------");
		Enumeration keys = m_hashTable.keys();
		while (keys.hasMoreElements ())
		{
			String key = (String)keys.nextElement();
			String val = m_hashTable.get (key);
			System.out.println ("\tKey="+key+": \tValue="+val);
		}
	}
	public String toString()
	{
		String s = "EasyProperties\n";
		Enumeration keys = m_hashTable.keys();
		while (keys.hasMoreElements ())
		{
			String key = (String)keys.nextElement();
			String val = m_hashTable.get (key);
			s = s + "   Key="+key+":\t";
			// Keys of up to 10 characters get two extra tabs and keys of 11 to 15 get one, to line
			// up the values.
			if (key.length() <= 10)
				s = s + "\t";
			if (key.length() <= 15)
				s = s + "\t";
			s = s +   "Value="+val+"\n";
		}
		return s;
	}
	public int hashCode ()
	{
		// This agrees with equals(), since equal objects hold equal tables.
		return m_hashTable.hashCode();
	}
	public boolean equals (Object obj)
	{
		if (obj instanceof EasyProperties)
		{
			EasyProperties pd = (EasyProperties)obj;
			if (contains (pd))
			{
				// contains() confirms every pair of pd is here with an equal value, so equal sizes
				// mean both tables hold the same mappings.
				return m_hashTable.size () == pd.m_hashTable.size ();
			}
		}
		return false;
	}
	/** Store the current properties in the hashtable into a file as "key = value" lines. No comments are generated.
	 * 
	 * @param fileName	the name of the file to store the properties in
	 * @exception IOException	something went wrong in writing the properties to the file
	 */
	public void store (String fileName) throws IOException
	{
		PrintWriter outf = new PrintWriter (new BufferedWriter (new FileWriter(fileName)));
		Enumeration keys = m_hashTable.keys();
		while (keys.hasMoreElements ())
		{
			String key = (String)keys.nextElement();
			String val = m_hashTable.get (key);
			// Lines come out in table order, and the spaces are trimmed again on reload.
			outf.println (key + " = " + val);
		}
		outf.close ();
		// PrintWriter does not throw on write failures, so errors are only seen through checkError
		// after close has flushed.
		if (outf.checkError ())
			throw new IOException ("Unable to write file: " + fileName);
	}

	protected volatile Hashtable<String,String> m_hashTable = null;
	protected String m_filename = null;
}
