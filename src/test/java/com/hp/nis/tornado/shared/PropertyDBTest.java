/*
 * Tests PropertyDB, a tree of named blocks holding name=value pairs and nested subkeys that is
 * addressed by dotted key paths. The cases cover parsing, including comments and error messages,
 * typed getters with defaults, subkey editing, storing to files and streams, and loading drop-in
 * files from a folder. They also cover variable substitution, dirty tracking, deep copies and
 * combining drop-ins into the main file. The write helper creates files and any needed folders
 * under a TemporaryFolder, and assertParseError requires the exception message to contain a given
 * line tag.
 */
package com.hp.nis.tornado.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertyDBTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/** Writes text into a file under the temporary folder. */
	private File write( String name, String text ) throws IOException
	{
		File f = new File( m_tmp.getRoot(), name );
		// The folder is created first so that names such as "drop/p1.pdb" can be written.
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter( f );
		w.write( text );
		w.close();
		return f;
	}

	/** Parsing the text must fail with a message naming the line. */
	private void assertParseError( String text, String line ) throws IOException
	{
		try
		{
			new PropertyDB( new StringReader( text ) );
			fail( "parsed: " + text );
		}
		catch( DBParseException e )
		{
			// The message is passed as the assertion text so that a failure shows what was
			// actually reported.
			assertTrue( e.getMessage(), e.getMessage().contains( line ) );
		}
	}

	@Test
	public void parsesNestedKeysAndCommentsAndRejectsBadInput() throws Exception
	{
		// This text expects several rules to hold. The outer block name becomes the DB name, a
		// trailing "// kept" stays part of the value, a multi-line block comment hides x=1, and
		// comments outside the block are ignored.
		PropertyDB db = new PropertyDB( new StringReader(
			"// head\nmain {\n  name=demo // kept\n  /* block\n  x=1 */\n  net {\n    timeout=30\n  }\n}\n/* tail */ // end\n" ) );
		assertEquals( "main", db.getDBName() );
		assertEquals( "demo // kept", db.getString( null, "name" ) );
		assertFalse( db.existsName( "x" ) );
		assertEquals( "30", db.getString( "net", "timeout" ) );

		assertParseError( "a {\n  b {\n  c=1\n}\n", "Line=5" );
		// Text after the closing brace of the root block is rejected.
		assertParseError( "a {\n}\nx\n", "Line=3" );
		// A name containing a space is rejected, and this message is expected to use a lowercase
		// "line=".
		assertParseError( "a {\n  my key=1\n}\n", "line=2" );
		assertParseError( "a {\n  /* open\n}\n", "Line=4" );
	}

	@Test
	public void readsAndSetsValuesByKeyPath() throws Exception
	{
		// "big" exceeds the int range, and "x1" is not a number, so the int and long getters must
		// fall back to their defaults for it.
		File f = write( "main.pdb", "main {\n  net {\n    http {\n      timeout= 30\n      big=12345678901\n      on=TRUE\n      bad=x1\n    }\n  }\n}\n" );
		PropertyDB db = new PropertyDB( f );
		assertEquals( 30, db.getInteger( "net.http", "timeout", 5 ) );
		assertEquals( 5, db.getInteger( "net.http", "bad", 5 ) );
		assertEquals( 7, db.getInteger( "net.http", "missing", 7 ) );
		assertEquals( 12345678901L, db.getLong( "net.http", "big", 0 ) );
		assertEquals( 9L, db.getLong( "net.http", "bad", 9 ) );
		assertTrue( db.getBoolean( "net.http", "on", false ) );
		assertTrue( db.getBoolean( "nokey", "on", true ) );
		assertEquals( "d", db.getString( "net", "missing", "d" ) );

		// The path "a.b" does not exist yet, so setString must create both levels, as 228 reads
		// them back.
		db.setString( "a.b", "c", "v" );
		assertEquals( "v", db.getSubkeyDB( "a.b" ).getString( null, "c" ) );
		// Both \n and \r\n must survive the store and reload unchanged (232).
		db.setMultiLineString( "net", "text", "one\ntwo\r\nthree" );
		db.store( true );
		PropertyDB back = new PropertyDB( f );
		assertEquals( "one\ntwo\r\nthree", back.getMultiLineString( "net", "text" ) );
		assertEquals( "v", back.getString( "a.b", "c" ) );
	}

	@Test
	public void managesSubkeys()
	{
		PropertyDB db = new PropertyDB( "root" );
		db.addSubkey( "a" );
		db.getSubkeyDB( "a" ).addSubkey( "b" );
		db.setString( null, "n", "1" );
		assertTrue( db.existsKey( "a" ) );
		assertTrue( db.existsName( "n" ) );
		// getSubkeys lists only direct children, so "b" appears under "a" but not under the root.
		assertEquals( Arrays.asList( "a" ), db.getSubkeys( null ) );
		assertEquals( Arrays.asList( "b" ), db.getSubkeys( "a" ) );
		assertEquals( Arrays.asList( "n" ), db.getNames( null ) );
		assertSame( db, db.getSubkeyDB( "a.b" ).getRoot() );

		// Renaming keeps the children of the subkey (253) and changes the subkey's own name (252).
		db.renameSubkey( "a", "c" );
		assertFalse( db.existsKey( "a" ) );
		assertEquals( "c", db.getSubkeyDB( "c" ).getDBName() );
		assertNotNull( db.getSubkeyDB( "c.b" ) );

		db.removeSubkey( "c" );
		db.removeName( "n" );
		assertFalse( db.existsKey( "c" ) );
		assertFalse( db.existsName( "n" ) );
		try
		{
			db.addSubkey( "has space" );
			fail();
		}
		catch( IllegalArgumentException e )
		{
		}
	}

	@Test
	public void storesIntoFilesAndStreams() throws Exception
	{
		File main = write( "main.pdb", "main {\n  x=1\n}\n" );
		File drop = write( "drop/p1.pdb", "p1 {\n  y=2\n}\n" );
		PropertyDB db = new PropertyDB( main );
		// The return value counts files that failed to load, and here there are none; "drop" is
		// resolved beside main.pdb.
		assertEquals( 0, db.scanFilespec( "drop", ".pdb" ) );
		db.setString( null, "x", "10" );
		// After the store, this change must land in drop/p1.pdb, and main.pdb must gain no p1 key
		// (281).
		db.setString( "p1", "y", "20" );
		db.store( true );
		PropertyDB back = new PropertyDB( main );
		assertEquals( "10", back.getString( null, "x" ) );
		assertFalse( back.existsKey( "p1" ) );
		assertEquals( "20", new PropertyDB( drop ).getString( null, "y" ) );

		try
		{
			// A DB built from a bare name has no file to store into, so store must fail.
			new PropertyDB( "nofile" ).store( true );
			fail();
		}
		catch( IOException e )
		{
		}

		File copy = m_tmp.newFile( "copy.pdb" );
		// The copy file is expected to include the drop-in subkey p1 itself (295).
		db.store( copy, false );
		assertEquals( "20", new PropertyDB( copy ).getString( "p1", "y" ) );
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		db.store( os, false );
		assertEquals( "10", new PropertyDB( new ByteArrayInputStream( os.toByteArray() ) ).getString( null, "x" ) );

		// A write that fails, here on a full device, must be reported.
		File full = new File( "/dev/full" );
		if( full.exists() )
		{
			try
			{
				db.store( full, false );
				fail();
			}
			catch( IOException e )
			{
			}
		}

		// A file-backed subkey that cannot be stored fails the whole store.
		db.setString( "p1", "y", "30" );
		// Removing the drop-in file and its folder makes the store of p1 fail. The whole store
		// must then throw and leave the root dirty, while main.pdb still reads 10.
		assertTrue( drop.delete() && drop.getParentFile().delete() );
		try
		{
			db.store( true );
			fail();
		}
		catch( IOException e )
		{
		}
		assertTrue( db.isDirty( true ) );
		assertEquals( "10", new PropertyDB( main ).getString( null, "x" ) );
	}

	@Test
	public void scansDropInFolderBesideRootFile() throws Exception
	{
		File main = write( "main.pdb", "main {\n}\n" );
		write( "drop/p1.PDB", "p1 {\n}\n" );
		write( "drop/p2.cfg", "p2 {\n}\n" );
		write( "drop/p3.txt", "p3 {\n}\n" );
		write( "drop/broken.pdb", "broken {\n" );
		PropertyDB db = new PropertyDB( main );
		List<String> errors = new ArrayList<String>();
		// Extensions are matched without regard to case and split at commas, so .txt is skipped.
		// The unparsable file is counted once and its name is added to the errors list.
		assertEquals( 1, db.scanFilespec( "drop", ".pdb, .cfg", errors ) );
		assertEquals( Arrays.asList( "broken.pdb" ), errors );
		assertTrue( db.existsKey( "p1" ) );
		assertTrue( db.existsKey( "p2" ) );
		assertFalse( db.existsKey( "p3" ) );
	}

	@Test
	public void scanFromSubkeyMadeBySetStringLooksBesideRootFile() throws Exception
	{
		// The plugins subkey is created by setString and has no file of its own, yet its scan must
		// still find "drop" beside main.pdb.
		PropertyDB db = new PropertyDB( write( "main.pdb", "main {\n}\n" ) );
		write( "drop/p1.pdb", "p1 {\n}\n" );
		db.setString( "plugins", "on", "true" );
		PropertyDB plugins = db.getSubkeyDB( "plugins" );
		plugins.scanFilespec( "drop", ".pdb" );
		assertTrue( plugins.existsKey( "p1" ) );
	}

	@Test
	public void substitutesVariableAtEveryLevel()
	{
		PropertyDB db = new PropertyDB( "root" );
		db.setString( null, "home", "$HOME/a" );
		db.setString( "x.y", "path", "$HOME/b $HOME" );
		// Each occurrence is replaced, at the root and in nested subkeys alike.
		db.substituteVariable( "$HOME", "/h" );
		assertEquals( "/h/a", db.getString( null, "home" ) );
		assertEquals( "/h/b /h", db.getString( "x.y", "path" ) );
	}

	@Test
	public void tracksDirtyState() throws Exception
	{
		PropertyDB db = new PropertyDB( write( "main.pdb", "main {\n  net {\n    t=1\n  }\n}\n" ) );
		assertFalse( db.isDirty( true ) );
		db.getSubkeyDB( "net" ).setString( null, "t", "2" );
		assertTrue( db.isDirty( true ) );
		// The change lives in the net subkey, so a check limited to the root level reports clean.
		assertFalse( db.isDirty( false ) );
		db.store( true );
		assertFalse( db.isDirty( true ) );

		db.getSubkeyDB( "net" ).removeName( "t" );
		// clearDirty must reset the flags in subkeys too, without writing anything.
		db.clearDirty();
		assertFalse( db.isDirty( true ) );
	}

	@Test
	public void copiesAndCombinesFiles() throws Exception
	{
		File main = write( "main.pdb", "main {\n  net {\n    t=1\n  }\n}\n" );
		write( "drop/p1.pdb", "p1 {\n  y=2\n}\n" );
		PropertyDB db = new PropertyDB( main );
		db.scanFilespec( "drop", ".pdb" );
		// The copy is deep. Changing it leaves db unchanged (393), and the copied subkeys point to
		// the copy as their parent.
		PropertyDB copy = new PropertyDB( db );
		copy.setString( "net", "t", "9" );
		assertEquals( "1", db.getString( "net", "t" ) );
		assertSame( copy, copy.getSubkeyDB( "net" ).getParent() );

		// After combining, p1 is expected to be written into main.pdb itself (398).
		db.combineFiles( true );
		db.store( true );
		assertEquals( "2", new PropertyDB( main ).getString( "p1", "y" ) );
	}
}
