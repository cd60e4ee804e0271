/*
 * Exercises EasyProperties by writing key = value files under a TemporaryFolder, reading them back
 * and comparing the result with objects built through the setters. It checks parsing rules, typed
 * getters that fall back to defaults, the store and reload round trip, one-way containment,
 * equality and hash codes.
 */
package com.hp.nis.tornado.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EasyPropertiesTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	@Test
	public void readsKeyValueFile() throws Exception
	{
		File f = m_tmp.newFile( "a.properties" );
		FileWriter w = new FileWriter( f );
		// The expected object at 78 has no entry for the // line or for "=nokey", so both must be
		// skipped. It also requires the spaces around "some value" to be trimmed.
		w.write( "// skipped = yes\n=nokey\nname =  some value  \nport=80x\ncount = 3\non = TRUE\n" );
		w.close();
		EasyProperties p = new EasyProperties( f.getPath() );
		EasyProperties expected = new EasyProperties();
		expected.setStringValue( "name", "some value" );
		expected.setStringValue( "port", "80x" );
		expected.setStringValue( "count", "3" );
		expected.setStringValue( "on", "TRUE" );
		assertEquals( expected, p );
		assertEquals( "d", p.getStringValue( "missing", "d" ) );
		assertEquals( 3, p.getIntValue( "count", 0 ) );
		// "80x" is not a whole integer, so the default 7 must come back rather than a partial 80.
		assertEquals( 7, p.getIntValue( "port", 7 ) );
		assertTrue( p.getBooleanValue( "on", false ) );
		assertTrue( p.getBooleanValue( "missing", true ) );

		try
		{
			// Opening a path that does not exist must raise FileNotFoundException, and the empty
			// catch is the passing case.
			new EasyProperties( new File( m_tmp.getRoot(), "none" ).getPath() );
			fail();
		}
		catch( FileNotFoundException e )
		{
		}
	}

	@Test
	public void storesAndComparesProperties() throws Exception
	{
		EasyProperties p = new EasyProperties();
		p.setStringValue( "s", "text" );
		p.setIntValue( "i", 4 );
		p.setBooleanValue( "b", true );
		p.setStringValue( "gone", "x" );
		p.removeKey( "gone" );
		String file = new File( m_tmp.getRoot(), "out.properties" ).getPath();
		p.store( file );
		EasyProperties back = new EasyProperties( file );
		assertEquals( p, back );
		assertFalse( back.containsKey( "gone" ) );
		// On systems that have /dev/full, every write there fails for lack of space, so store must
		// report an IOException.
		if( new File( "/dev/full" ).exists() )
		{
			try
			{
				p.store( "/dev/full" );
				fail();
			}
			catch( IOException e )
			{
			}
		}

		// Only the copy gains "extra", so containment holds one way: copy contains back, back does
		// not contain copy, and the two are not equal.
		EasyProperties copy = new EasyProperties( back );
		copy.setStringValue( "extra", "1" );
		assertTrue( copy.contains( back ) );
		assertFalse( back.contains( copy ) );
		assertFalse( back.equals( copy ) );

		// Equal pairs put in another order give the same hash code.
		EasyProperties al = new EasyProperties();
		al.setStringValue( "a", "1" );
		al.setStringValue( "l", "2" );
		EasyProperties la = new EasyProperties();
		la.setStringValue( "l", "2" );
		la.setStringValue( "a", "1" );
		assertEquals( al, la );
		assertEquals( al.hashCode(), la.hashCode() );
	}
}
